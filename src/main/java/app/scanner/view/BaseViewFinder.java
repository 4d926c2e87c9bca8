package app.scanner.view;

import android.content.Context;

import me.dm7.barcodescanner.core.ViewFinderView;

/**
 * The scanner's finder frame: the library's view finder, which draws the mask, the border and
 * the laser that ViewfinderView configures.
 */
public class BaseViewFinder extends ViewFinderView {

    public BaseViewFinder(Context context) {
        super(context);
    }
}
