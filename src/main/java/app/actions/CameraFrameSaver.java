/*
 * Captures the current camera preview frame, turns it a quarter turn, stores it as a
 * timestamp-named JPEG in internal storage and crops that file to the scanner's framing rectangle.
 * captureFrame runs the steps in order: convert the raw preview bytes, rotate, and save at quality
 * 100. cropAndSave then reopens the saved file with a region decoder and overwrites it with the
 * cropped region at quality 80.
 */
package app.actions;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import com.galtator.barcodescanner.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraFrameSaver {

    private CameraPreview preview;
    private Activity activity;

    public CameraFrameSaver(CameraPreview preview, Activity activity) {
        this.preview = preview;
        this.activity = activity;
    }

    /**
     * Turns raw preview bytes into a Bitmap: it wraps them in a YuvImage with the camera's preview
     * size and format, compresses the whole frame to an in-memory JPEG at quality 100, and decodes
     * that JPEG.
     */
    private static Bitmap toBitmap(byte[] data, Camera camera) {
        Camera.Parameters cameraParameters = camera.getParameters();

        int width = cameraParameters.getPreviewSize().width;
        int height = cameraParameters.getPreviewSize().height;

        YuvImage yuv = new YuvImage(data, cameraParameters.getPreviewFormat(), width, height, null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuv.compressToJpeg(new android.graphics.Rect(0, 0, width, height), 100, out);

        byte[] bytes = out.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        return bmp;
    }

    private void cropAndSave(String filePath, Bitmap bitmap) {
        try {
            BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(filePath, true);

            int width = preview.getPreviewWidth();
            int height = preview.getPreviewHeight();

            Log.d("Www", "getFramingRectInPreview: previewWidth = " + width);
            Log.d("Hhh", "getFramingRectInPreview: previewHeight = " + height);



            // Maps preview coordinates to bitmap coordinates using the larger ratio. For example,
            // a 1080x1920 preview over a 720x1280 bitmap gives ratios of 1.5 and 1.5, so scale is
            // 1.5 and a framing left edge of 270 becomes 180.
            float widthRatio = (float) width / (float) bitmap.getWidth();
            float heightRatio = (float) height / (float) bitmap.getHeight();
            float scale = Math.max(widthRatio, heightRatio);


            // A copy: the scanner keeps this rectangle as the region it decodes from.
            Rect regionRect = new Rect(preview.getFramingRectInPreview(width, height));
            regionRect.left = (int) (regionRect.left / scale);
            regionRect.right = (int) (regionRect.right / scale);
            regionRect.top =  (int) (regionRect.top / scale);
            regionRect.bottom = (int) (regionRect.bottom / scale);

            // Decodes only the mapped rectangle from the file; an IOException here or earlier
            // leaves the full, uncropped quality-100 file in place.
            Bitmap scaledBitmap = brd.decodeRegion(regionRect, null);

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

        return filePath;
    }


    public String captureFrame(){


        // Fallback image: if reading the frame throws a RuntimeException, this placeholder is
        // rotated and saved instead.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.qr_placehoder);

        try {
            bitmap = toBitmap(preview.getImageData(), preview.getCamera());
        }catch(RuntimeException e){
            e.printStackTrace();
        }

        Matrix matrix = new Matrix();

        // The quarter turn swaps width and height, and the crop scale in cropAndSave is computed
        // against these swapped dimensions.
        matrix.postRotate(90);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);

        String filePath = saveToInternal(bitmap);

        cropAndSave(filePath, bitmap);

        return filePath;
    }
}
