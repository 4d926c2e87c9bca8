/*
 * Writes a given bitmap to the app's internal files directory as a JPEG named by timestamp and
 * returns its path. saveCapture first saves at quality 100 so that the file exists, then
 * cropAndCompress reads that same file back and overwrites it at quality 80. The frame and content
 * passed to the constructor are consulted only in a size check inside cropAndCompress.
 */
package app.actions;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BarcodeImageSaver {

    private Bitmap bitmap;
    private Activity activity;
    private Rect frame;
    private String content;

    public BarcodeImageSaver(Bitmap bitmap, Rect frame, String content, Activity activity) {
        this.bitmap = bitmap;
        this.activity = activity;
        this.frame = frame;
        this.content = content;
    }


    /**
     * Works on the file on disk, not on the bitmap argument; the outcome is the same path
     * rewritten as a quality-80 JPEG of the full image.
     */
    private void cropAndCompress(String filePath, Bitmap bitmap) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;



            // Throws IOException when the file cannot be opened as an image; control then jumps to
            // the outer catch and the quality-100 file stays in place.
            BitmapRegionDecoder.newInstance(filePath, true);


            // the frame check has no effect; the whole file is recompressed below
            if((imageWidth >= frame.width() || imageHeight >= frame.height()) && frame.width() < imageWidth && frame.height() > imageHeight
                    && !content.contains("barcode")){
                content.contains("isbn");
            }

            Bitmap scaledBitmap = BitmapFactory.decodeFile(filePath, null);

            try{
                FileOutputStream out = new FileOutputStream(filePath);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
            }catch (IOException e){
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private String saveToInternal(Bitmap bitmap) {

        // A 24-hour clock to the millisecond, so that every save gets its own file.
        String fileName = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss_SSS", Locale.US).format(new Date());
        FileOutputStream fos;
        File file = new File(activity.getFilesDir(), fileName +".jpg");
        String filePath = file.getAbsolutePath();
        Log.d("SAVED", "saveToInternal: filepath = " + filePath );
        try{
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        // The path is returned even when writing failed, because errors are only printed.
        return filePath;
    }


    public String saveCapture(){
        String filePath = saveToInternal(bitmap);
        cropAndCompress(filePath, bitmap);
        return filePath;
    }
}
