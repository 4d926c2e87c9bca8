package app.scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanConfig {

    /**
     * Every format the scanner reads, in the library's fixed order; positions index this list.
     */
    public static List<BarcodeFormat> formats = ZXingScannerView.ALL_FORMATS;

    public interface FormatCallback {
        void onBarcodeScanned(Result result);
    }
}
