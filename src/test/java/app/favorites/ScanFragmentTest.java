/*
 * Robolectric tests of the scan page: live camera scans fed as synthetic NV21 frames, picture
 * scans through the gallery picker, and the flash, camera-switch and zoom controls. setUp adds
 * camera 1 as a front camera, starts MainActivity and takes the scan fragment from pager slot 0.
 * The live-scan tests use native graphics and a YuvImage shadow, so that the saved photo is a real
 * JPEG that can be decoded back to the code's text. Results are checked through the ResultActivity
 * intent, through toasts, and through the scanned lists in PrefsManager.
 */
package app.favorites;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galtator.barcodescanner.pro.AppTestSupport;
import com.galtator.barcodescanner.pro.R;
import com.galtator.barcodescanner.pro.activity.MainActivity;
import com.galtator.barcodescanner.pro.activity.ResultActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.actions.CameraPreview;
import app.prefs.PrefsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {
    private static final String URL = "https://example.com/scan";
    /**
     * A 13-digit ISBN with a valid EAN-13 check digit, so the EAN_13 writer accepts it.
     */
    private static final String ISBN = "9780306406157";

    private MainActivity activity;
    private ScanFragment fragment;
    private PrefsManager prefs;

    /** Robolectric has no YUV encoder; this one turns the luminance plane into a grey JPEG. */
    @Implements(YuvImage.class)
    public static class ShadowYuvImage {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
            int[] pixels = new int[r.width() * r.height()];
            for (int j = 0; j < r.height(); j++)
                for (int i = 0; i < r.width(); i++) {
                    // Only the Y plane is read, at row r.top + j and column r.left + i of the full
                    // frame width, so the JPEG is grey. The & 0xff turns a signed byte into 0 to
                    // 255.
                    int l = real.getYuvData()[(r.top + j) * real.getWidth() + r.left + i] & 0xff;
                    pixels[j * r.width() + i] = Color.rgb(l, l, l);
                }
            // Returns compress's success flag, as compressToJpeg would.
            return Bitmap.createBitmap(pixels, r.width(), r.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    @Before
    public void setUp() {
        // Camera id 1 faces front; the camera-switch test expects it to be the one opened by the
        // first switch.
        AppTestSupport.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        activity = AppTestSupport.startMain().get();
        fragment = (ScanFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        prefs = PrefsManager.getInstance(activity);
    }

    private CameraPreview preview() {
        // The CameraPreview is the first child of content_frame.
        return (CameraPreview) ((ViewGroup) fragment.getView().findViewById(R.id.content_frame)).getChildAt(0);
    }

    private static BitMatrix encode(String text, BarcodeFormat format, int w, int h) throws Exception {
        return new MultiFormatWriter().encode(text, format, w, h);
    }

    /** The text of the code in a stored image file. */
    private static String decode(String file) throws Exception {
        Bitmap image = BitmapFactory.decodeFile(file);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    /**
     * Shows the preview as a device does once its surface exists (Robolectric never creates it),
     * so the camera takes the scanner's preview size; draws the code into the finder of the upright
     * image and turns it back as the camera delivers it.
     */
    private void scan(BitMatrix code) {
        CameraPreview preview = preview();
        // The first child of CameraPreview is the library's surface preview.
        me.dm7.barcodescanner.core.CameraPreview surface = (me.dm7.barcodescanner.core.CameraPreview) preview.getChildAt(0);
        surface.surfaceCreated(surface.getHolder());
        surface.showCameraPreview();
        Camera camera = preview.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The upright image is the camera size turned by a quarter, so width and height swap; for
        // example, a 640x480 preview gives w 480 and h 640, the sizes the first test passes to
        // getFramingRectInPreview.
        int w = size.height, h = size.width;
        Rect r = preview.getFramingRectInPreview(w, h);
        byte[] y = new byte[w * h];
        // A white frame, with each set module of the code written as 0 (black) from the finder's
        // top-left corner; the code must fit inside both the finder and the frame.
        Arrays.fill(y, (byte) 255);
        for (int j = 0; j < code.getHeight(); j++)
            for (int i = 0; i < code.getWidth(); i++)
                if (code.get(i, j)) y[(r.top + j) * w + r.left + i] = 0;
        // Each pass turns the image a quarter clockwise. The decoder turns frames getRotationCount
        // quarters, so 4 minus that count here brings the code back upright; with a count of 0,
        // the four passes make a full turn.
        for (int n = 0; n < 4 - preview.getRotationCount(); n++) {
            byte[] out = new byte[y.length];
            for (int j = 0; j < h; j++)
                for (int i = 0; i < w; i++) out[i * h + h - j - 1] = y[i + j * w];
            y = out;
            int t = w; w = h; h = t;
        }
        // NV21 is the w*h Y plane followed by w*h/2 bytes of interleaved chroma. copyOf pads with
        // zeros, and the fill sets the chroma to 128, which carries no colour.
        byte[] nv21 = Arrays.copyOf(y, w * h * 3 / 2);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        // Passing the frame through CameraPreview records it and its camera for the photo saver
        // before the decoder runs.
        preview.onPreviewFrame(nv21, camera);
        // Runs the decoding and the result handling that the frame queued.
        AppTestSupport.idleAll();
    }

    private List<String> list(String key) {
        return prefs.getStringList(key);
    }

    private Intent nextResult() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Native graphics: the legacy BitmapRegionDecoder shadow fails on null options (CameraFrameSaver). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowYuvImage.class)
    public void liveScanOfQrCodeSavesCroppedPhotoAndOpensResult() throws Exception {
        // A 140 by 140 QR code drawn into the finder.
        scan(encode(URL, BarcodeFormat.QR_CODE, 140, 140));

        Intent result = nextResult();
        assertEquals(URL, result.getStringExtra("resultStr_"));
        String photo = result.getStringExtra("imageFile_");
        Bitmap crop = BitmapFactory.decodeFile(photo);
        // The crop is as large as the finder in the 480 by 640 frame's units, so the saver kept
        // exactly the finder's area.
        Rect finder = preview().getFramingRectInPreview(480, 640);
        assertEquals(finder.width(), crop.getWidth());
        assertEquals(finder.height(), crop.getHeight());
        // Decoding the saved crop shows that it holds the scanned code.
        assertEquals(URL, decode(photo));
        assertEquals(Collections.singletonList(URL), list("result_list_of_scanned"));
        assertEquals(Collections.singletonList(photo), list("image_data_of_scanned"));
        // A new scan is stored with no title ("empty") and is not starred.
        assertEquals(Collections.singletonList("empty"), list("title_list_of_scanned"));
        assertEquals(Collections.singletonList("false"), list("is_favorite_of_scanned"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowYuvImage.class)
    public void liveScanOfIsbnInBulkModeToastsAndRepeatMovesToEnd() throws Exception {
        // With bulk mode on, a scan shows a toast instead of opening the result screen.
        prefs.putBoolean("bulk_mode", true);
        BitMatrix isbn = encode(ISBN, BarcodeFormat.EAN_13, 140, 100);

        scan(isbn);
        // The toast shows the bare ISBN, while the stored result has "isbn:" in front.
        assertEquals(ISBN, ShadowToast.getTextOfLatestToast());
        scan(encode(URL, BarcodeFormat.QR_CODE, 140, 140));
        // Scanning the ISBN again moves it to the end. The lists keep two entries, and the ISBN's
        // photo is the one from this scan.
        scan(isbn);

        // No screen was started in bulk mode.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(URL, "isbn:" + ISBN), list("result_list_of_scanned"));
        assertEquals(2, list("date_list_of_scanned").size());
        List<String> photos = list("image_data_of_scanned");
        assertEquals(2, photos.size());
        assertNotEquals(photos.get(0), photos.get(1));
        assertEquals(URL, decode(photos.get(0)));
        assertEquals(ISBN, decode(photos.get(1)));
    }

    private Uri png(String name, BitMatrix code) throws Exception {
        // A 400 by 400 white picture with the code drawn 50 pixels in from the top and left, so a
        // 300-pixel code keeps a white margin; a null code gives a blank picture.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (code != null)
            for (int j = 0; j < code.getHeight(); j++)
                for (int i = 0; i < code.getWidth(); i++)
                    if (code.get(i, j)) bitmap.setPixel(i + 50, j + 50, Color.BLACK);
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file uri into the cache directory, which the picker's result hands back.
        return Uri.fromFile(file);
    }

    private void pick(Uri picture) {
        fragment.getView().findViewById(R.id.gallery).performClick();
        // Both reads return the chooser: the first from the started-activity list, the second,
        // with its request, from the for-result list.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser wraps a GET_CONTENT request for images.
        Intent content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        AppTestSupport.idleAll();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureScanDecodesSavesAndOpensResultOrToastsNothingFound() throws Exception {
        pick(png("qr.png", encode(URL, BarcodeFormat.QR_CODE, 300, 300)));

        Intent result = nextResult();
        assertEquals(URL, result.getStringExtra("resultStr_"));
        String image = result.getStringExtra("imageFile_");
        assertEquals(URL, decode(image));
        assertEquals(Collections.singletonList(URL), list("result_list_of_scanned"));
        assertEquals(Collections.singletonList(image), list("image_data_of_scanned"));

        // A blank picture gives the "nothing found" toast, opens no screen and adds nothing to the
        // history.
        pick(png("blank.png", null));
        assertEquals(activity.getString(R.string.error_nothing_find), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, list("result_list_of_scanned").size());
    }

    private int icon(int id) {
        return shadowOf(((ImageView) fragment.getView().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void flashButtonTogglesIconPreferenceAndCamera() {
        // The camera is taken before the clicks so that its parameters show the flash mode that
        // each click sets.
        Camera camera = preview().getCamera();
        fragment.getView().findViewById(R.id.flash).performClick();
        // With the torch on, the button shows ic_flash_off, and the preference is stored as true.
        assertEquals(R.drawable.ic_flash_off, icon(R.id.flash));
        assertTrue(prefs.getBoolean("flash", false));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        fragment.getView().findViewById(R.id.flash).performClick();
        assertEquals(R.drawable.ic_flash_on, icon(R.id.flash));
        // Asserted with a default of true, so it passes only if false is stored.
        assertTrue(!prefs.getBoolean("flash", true));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void cameraButtonRestartsOnOtherCameraWithFlashOff() {
        Camera back = preview().getCamera();
        // Flash is turned on before the switch, to show that the restart turns it off.
        fragment.getView().findViewById(R.id.flash).performClick();

        fragment.getView().findViewById(R.id.camera).performClick();
        AppTestSupport.idleAll();

        Camera front = preview().getCamera();
        assertNotSame(back, front);
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // After the restart, the icon, the preference and the new camera's flash mode all read
        // off.
        assertEquals(R.drawable.ic_flash_on, icon(R.id.flash));
        assertTrue(!prefs.getBoolean("flash", true));
        assertTrue(!Camera.Parameters.FLASH_MODE_TORCH.equals(front.getParameters().getFlashMode()));

        fragment.getView().findViewById(R.id.camera).performClick();
        AppTestSupport.idleAll();
        // A second switch goes back to camera 0 and releases the front camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
    }

    @Test
    public void zoomBarSetsCameraZoomUpToItsMaximum() {
        Camera.Parameters parameters = preview().getCamera().getParameters();
        // The zoom support and maximum are set on the parameters without setParameters; the test
        // relies on the camera's later getParameters showing them.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 30);
        SeekBar bar = fragment.getView().findViewById(R.id.seekBar);

        // A progress of 12 is at or below the maximum, so the camera gets zoom 12.
        bar.setProgress(12);
        assertEquals(12, preview().getCamera().getParameters().getZoom());
        // setCameraZoom caps 80 at the camera's max-zoom, 30.
        bar.setProgress(80);
        assertEquals(30, preview().getCamera().getParameters().getZoom());
    }
}
