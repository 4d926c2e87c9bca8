/*
 * Starts the result screen with a scan result and its display options packed into intent extras.
 */
package app.actions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galtator.barcodescanner.pro.activity.ResultActivity;

public class ResultNavigator {

    private static ResultNavigator instance;

    /**
     * Created lazily on the first call; the navigator holds no fields of its own.
     */
    public static ResultNavigator getInstance(){
        if(instance == null)
            instance = new ResultNavigator();
        return  instance;
    }

    public void openResult(Activity context, int position, String result, String imagePath, String storeImage, String currentColor){
        Intent intent = new Intent(context, ResultActivity.class);
        Bundle bundle = new Bundle();
        // These keys, including their trailing underscores, must match the keys the receiving
        // activity reads; storeImage is sent as a string, not a boolean.
        bundle.putInt("position", position);
        bundle.putString("resultStr_", result);
        bundle.putString("imageFile_", imagePath);
        bundle.putString("isStoreImage_", storeImage);
        bundle.putString("currentColor_", currentColor);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
