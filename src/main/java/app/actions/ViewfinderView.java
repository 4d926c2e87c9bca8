/*
 * Scanner viewfinder overlay that draws a square frame with a laser line, with its border in the
 * theme's primary colour.
 */
package app.actions;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.TypedValue;

import com.galtator.barcodescanner.pro.R;

import me.dm7.barcodescanner.core.ViewFinderView;

public class ViewfinderView extends ViewFinderView {

    private Context context;

    public ViewfinderView(Context context) {
        super(context);
        this.context = context;
        setupViewfinder();
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);

    }

    private void setupViewfinder(){

        // From Lollipop on, the app's R.attr constant is used directly; older versions look up the
        // attribute named colorPrimary by name in the app package.
        int resourceId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                R.attr.colorPrimary : getResources().getIdentifier("colorPrimary", "attr", context.getPackageName());

        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so typedValue.data holds the final colour value rather than a
        // reference.
        context.getTheme().resolveAttribute(resourceId, typedValue, true);
        setSquareViewFinder(true);
        setBorderColor(typedValue.data);
        setLaserEnabled(true);
    }
}
