/*
 * Builds and shows a themed AlertDialog whose positive button runs a caller's callback; the public
 * method forwards to the private builder unchanged.
 */
package app.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galtator.barcodescanner.pro.R;

public class DialogHelper {
    public interface ConfirmListener{
        void onConfirm();
    }

    /**
     * Does nothing for a null activity and leaves out the title when it is null. Both buttons are
     * added only when a listener is given, so with a null listener the dialog has only its message
     * and closes only by cancelling, if isCancellable allows that.
     */
    private static void showDialog(Activity context, String title, String message, String positiveText, String negativeText, boolean isCancellable, final ConfirmListener listener) {
        if(context != null) {
            AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(context, R.style.DialogTheme);

            if (title != null)
                builder.setTitle(title);

            builder.setMessage(message);
            builder.setCancelable(isCancellable);
            if (listener != null) {
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is cancelled before onConfirm runs, so it is already closing
                        // when the callback starts.
                        dialog.cancel();
                        listener.onConfirm();
                    }
                });
            }
            if (listener != null) {
                builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            }

            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    public static void showConfirmDialog(Activity context, String title, String message, String positiveText, String negativeText, boolean isCancellable,  ConfirmListener listener) {
        showDialog(context, title, message, positiveText, negativeText, isCancellable, listener);
    }
}
