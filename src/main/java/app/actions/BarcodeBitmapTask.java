/*
 * Renders text as a QR code or a one-dimensional barcode bitmap on a background thread and hands
 * the result to a listener on the main thread. A caller picks the symbology with setQrContent or
 * setBarcodeContent, attaches a listener, then executes the task. doInBackground dispatches on the
 * stored mode to one of two encoders, each mapping ZXing's bit matrix to foreground or white
 * pixels, and any failure reaches the listener as a null bitmap.
 */
package app.actions;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

public class BarcodeBitmapTask extends  AsyncTask<Void, Void, Bitmap> {

    public interface BitmapListener{
        void onBitmapReady(Bitmap bitmap);
    }

    private BitmapListener listener;
    private String content;
    /**
     * Each task keeps its own mode, so a task set up after it does not change its encoder.
     */
    private int mode;
    /**
     * Fixed selector values; an int field starts at 0, which equals qrMode, so a task on which no
     * content setter was called encodes as QR.
     */
    private static int qrMode = 0, barcodeMode = 1;

    /**
     * Static: a colour set here applies to every later image, not to one task.
     */
    private static int foregroundColor = Color.BLACK;

    /**
     * The colour is read inside doInBackground, so a change made while a task is running may or
     * may not reach that task's image.
     */
    public static void setForegroundColor(int color){
        foregroundColor = color;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        // Any exception from either encoder, such as a WriterException, is printed and becomes a
        // null result for the listener.
        try {
            if(mode == qrMode)
                return encodeQr(content);
            else
                return encodeBarcode(content);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setBarcodeContent(String content){
        this.content = content;
        this.mode = barcodeMode;
    }

    public void setQrContent(String content){
        this.content = content;
        this.mode = qrMode;
    }

    private Bitmap encodeBarcode(String contents) throws WriterException {

        // Every occurrence of the two prefixes is removed, so "isbn:9780306406157" becomes the
        // 13-digit "9780306406157".
        contents = contents.replace("barcode:","").replace("isbn:","");
        MultiFormatWriter writer = new MultiFormatWriter();

        // A height of 1 gives a single-row matrix; only row 0 is read below, and each column is
        // stretched to 640 pixels.
        BitMatrix bitMatrix = writer.encode(contents, BarcodeFormat.CODE_128, 1080, 1);

        // Thirteen characters starting with 978 or 979 replace the CODE_128 matrix with an EAN-13
        // one; the example above qualifies, while "12345" stays CODE_128.
        if(contents.length() == 13 && (contents.startsWith("978") || contents.startsWith("979")))
            bitMatrix = writer.encode(contents, BarcodeFormat.EAN_13, 1080, 1);

        int width = bitMatrix.getWidth();
        int height = 640;

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {

            int[] column = new int[height];
            Arrays.fill(column, bitMatrix.get(x, 0) ? foregroundColor : Color.WHITE);
            bmp.setPixels(column, 0, 1, x, 0, 1, height);
        }
        return bmp;
    }

    private Bitmap encodeQr(String contents) throws WriterException {

        Map<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, 1080,
                    1080, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Row-major fill: pixel (x, y) goes to index y * width + x.
                pixels[offset + x] = result.get(x, y) ? foregroundColor : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 1080, 0, 0, width, height);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // With no listener attached, the finished bitmap is dropped.
        if(listener != null)
            listener.onBitmapReady(bitmap);
    }

    public void setListener(BitmapListener listener) {
        this.listener = listener;
    }
}
