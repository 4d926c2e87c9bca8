/*
 * A fragment that decodes barcodes either from the live camera preview or from an image picked in
 * the gallery, and turns each hit into a stored and displayed result. onCreate builds the
 * CameraPreview and its format list, and onCreateView binds the buttons and listeners. onResume
 * then places the preview into the content frame and opens the selected camera. Camera hits arrive
 * in handleResult and gallery picks in onActivityResult. Both set the shared barcodeFormat and
 * scanResultText fields, then call saveResult, which gives feedback, updates the history lists in
 * preferences and finally calls showResult. Flash state lives both in the flashOn field and in the
 * "flash" preference, and scanningActive decides whether camera results are handled at all.
 */
package app.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.galtator.barcodescanner.pro.R;

import app.actions.BarcodeImageSaver;
import app.actions.CameraFrameSaver;
import app.actions.CameraPreview;
import app.actions.PositionedString;
import app.actions.ResultActions;
import app.actions.ResultNavigator;
import app.prefs.PrefsManager;
import app.result.type.ResultType;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanFragment extends Fragment implements ZXingScannerView.ResultHandler {

    private ViewGroup            contentFrame;
    private CameraPreview        scannerView;
    private TextView             bulkModeText;
    private FloatingActionButton flashButton;
    private FloatingActionButton galleryButton;
    private FloatingActionButton cameraButton;
    private SeekBar              zoomSeekBar;
    /**
     * Last bitmap decoded for a gallery scan; buildBinaryBitmap overwrites it on every rotation
     * attempt, so after a successful decode it holds the rotated image whose coordinates the
     * result points refer to.
     */
    private Bitmap               scannedBitmap;
    private Context              context;
    private Activity             activity;
    private MediaPlayer          mediaPlayer;
    /**
     * Camera that restartPreview opens; it starts as backCameraId and is switched by toggleCamera.
     */
    private int                  cameraId;
    /**
     * -1 means no camera of this facing has been found yet; findCameras relies on that marker to
     * keep only the first match.
     */
    private int                  frontCameraId;
    private int                  backCameraId;
    /**
     * Normalized text of the latest scan, possibly prefixed with "isbn:" or "barcode:";
     * copyToClipboard reads it, so it must be set before saveResult runs.
     */
    private String               scanResultText;
    /**
     * Format of the latest decode; computeCropRect picks its margins from it.
     */
    private BarcodeFormat        barcodeFormat;
	private boolean              flashOn;
    /**
     * While false, handleResult drops camera results; setUserVisibleHint sets it.
     */
    private boolean              scanningActive;
    /**
     * Indices into ZXingScannerView.ALL_FORMATS that setupFormats turns into the enabled format
     * list.
     */
    private ArrayList<Integer>   formatIndices;


    /**
     * Starts with flash off and scanning active, and marks both camera ids as not found so that
     * findCameras can fill them.
     */
    public ScanFragment() {
        flashOn = false;
        scanningActive = true;
        frontCameraId = -1;
        backCameraId = -1;
    }

    /**
     * Reattaches the preview to the content frame and opens cameraId with this fragment as result
     * handler. It then resets the flash to off in the icon, the preference and the field, and sets
     * zoom back to 0, so the controls match the reopened camera. Any failure is reported with a
     * toast or logged, never thrown.
     */
    private void restartPreview() {
        try {
            // Failures here are ignored so the restart goes on even when no camera was open.
            scannerView.stopCamera();
        } catch (Exception ignored) {
        }
        try {

            if (scannerView != null) {
                // An Android view may have only one parent; adding it while still attached
                // elsewhere would throw.
                if (scannerView.getParent() != null) {
                    ((ViewGroup) scannerView.getParent()).removeView(scannerView);
                }
                try {
                    // Clearing the layout transition makes the removal and re-adding take effect
                    // at once, without animation.
                    contentFrame.setLayoutTransition(null);
                    contentFrame.removeAllViews();
                } catch (Exception er) {
                }
                contentFrame.addView(scannerView);
                try {
                    scannerView.startCamera(cameraId);
                    scannerView.resumeCameraPreview(this);
                    flashButton.setImageResource(R.drawable.ic_flash_on);
                    PrefsManager.getInstance(context).putBoolean("flash", false);
                    flashOn = false;
                    zoomSeekBar.setProgress(0);
                } catch (Exception e) {
                    Toast.makeText(context, getResources().getString(R.string.error_restart_app), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the scan in a viewer only when the caller's flag is set and the parsed type is
     * TYPE_WEB; the parsed text, not the raw prefixed string, becomes the URI.
     */
    private void openUrlIfNeeded(boolean open, String result) {
        PositionedString parseResult = ResultActions.parseResult(result, activity);
        int type = parseResult.getIndex();
        if (type == ResultType.TYPE_WEB && open) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(parseResult.getText()));
            startActivity(intent);
        }
    }

    /**
     * Decodes the image bytes, rotates them by the given angle and wraps the ARGB pixels for ZXing
     * through RGBLuminanceSource and HybridBinarizer. A 640x480 image needs 307200 ints, and a 90
     * degree rotation turns it into 480x640 first. The rotated bitmap is also stored in
     * scannedBitmap.
     */
    private BinaryBitmap buildBinaryBitmap(byte[] imageBytes, int rotation) {
        scannedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (rotation != 0) {
            scannedBitmap = rotateBitmap(scannedBitmap, rotation);
        }
        int[] intArray = new int[scannedBitmap.getWidth() * scannedBitmap.getHeight()];
        scannedBitmap.getPixels(intArray, 0, scannedBitmap.getWidth(), 0, 0, scannedBitmap.getWidth(), scannedBitmap.getHeight());

        LuminanceSource source = new RGBLuminanceSource(scannedBitmap.getWidth(), scannedBitmap.getHeight(), intArray);
        return new BinaryBitmap(new HybridBinarizer(source));
    }

    /**
     * Does nothing unless the "copy" preference passed in by saveResult is on.
     */
    private void copyToClipboard(boolean copy) {
        if (copy) {
            // Copies the parsed text as the result screen shows it, not the raw prefixed text
            // stored in history.
            String text = ResultActions.toSpanned(ResultActions.parseResult(scanResultText, activity).getText()).toString();
            ResultActions.copyToClipboard(context, text);
        }
    }

    /**
     * Request code 1 must match the case handled in onActivityResult.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Builds the area of scannedBitmap to save around a decoded code. For QR codes ZXing reports
     * the finder patterns as bottom-left, top-left and top-right, and the box pads them by 100 px:
     * points (50,400), (50,100) and (350,100) give Rect(-50, 0, 450, 500). Other formats use only
     * point 0, reaching 70 px left, 440 px right and 220 px up and down. So (100,300) gives
     * Rect(30, 80, 540, 520).
     */
    private Rect computeCropRect(Result rawResult) {
        int left, top, right, bottom;
        if (barcodeFormat == BarcodeFormat.QR_CODE) {
            bottom = (int) rawResult.getResultPoints()[0].getY() + 100;
            top = (int) rawResult.getResultPoints()[1].getY() - 100;
            left = (int) rawResult.getResultPoints()[1].getX() - 100;
            right = (int) rawResult.getResultPoints()[2].getX() + 100;
        } else {
            bottom = (int) rawResult.getResultPoints()[0].getY() + 220;
            top = (int) rawResult.getResultPoints()[0].getY() - 220;
            left = (int) rawResult.getResultPoints()[0].getX() - 70;
            right = (int) rawResult.getResultPoints()[0].getX() + 440;
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * Shows ic_flash_off while the flash is on and ic_flash_on while it is off, the same mapping
     * used by toggleFlash and setUserVisibleHint.
     */
    private void updateFlashIcon() {
        if (flashOn) {
            flashButton.setImageResource(R.drawable.ic_flash_off);
        } else {
            flashButton.setImageResource(R.drawable.ic_flash_on);
        }
    }

    /**
     * Needs both the views from bindViews and the scannerView from initScanner, so it runs after
     * both.
     */
    private void setListeners() {
        flashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleFlash();
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleCamera();
            }
        });
        // Routes every decoded camera frame to handleResult.
        scannerView.setResultHandler(this);
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar position is passed straight through as the zoom level.
                scannerView.setCameraZoom(progress);
            }
        });
    }

    /**
     * Stores the activity and its application context, which later calls use for preferences and
     * toasts. It restores the last flash state, creates the preview with a square viewfinder and
     * selects the back camera.
     */
    private void initScanner() {
        context = (activity = getActivity()).getApplicationContext();
        flashOn = PrefsManager.getInstance(context.getApplicationContext()).getBoolean("flash", false);
        scannerView = new CameraPreview(activity);
        scannerView.setSquareViewFinder(true);

        findCameras();
        cameraId = backCameraId;
    }

    /**
     * Reads the "bulk_mode" preference through context, so initScanner must already have run;
     * onCreate does that before onCreateView.
     */
    private void bindViews(View view) {
        contentFrame = view.findViewById(R.id.content_frame);
        flashButton = view.findViewById(R.id.flash);
        galleryButton = view.findViewById(R.id.gallery);
        cameraButton = view.findViewById(R.id.camera);
        zoomSeekBar = view.findViewById(R.id.seekBar);
        bulkModeText = view.findViewById(R.id.bulk_scan_mode_is_on);
        if (PrefsManager.getInstance(context).getBoolean("bulk_mode", false)) {
            bulkModeText.setVisibility(View.VISIBLE);
        }
        // Tints the seek bar's progress track with the accent color.
        zoomSeekBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        // Uses the flashOn value restored from preferences in initScanner.
        updateFlashIcon();
    }

    /**
     * Keeps the first front and the first back camera index, so later matches are ignored. For
     * cameras [back, front, back] it gives back 0 and front 1. The back id is stored under
     * "cam_id" and stays -1 when no back camera exists.
     */
    private void findCameras() {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId == -1) {
                frontCameraId = i;
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCameraId == -1) {
                backCameraId = i;
            }
        }
        PrefsManager.getInstance(context).putInt("cam_id", backCameraId);
    }

    /**
     * In bulk mode only a toast with the parsed text appears; otherwise ResultNavigator opens the
     * result screen with the image path, store flag and color. The URL check runs after either
     * branch.
     */
    private void showResult(String finalResult, String imagePath, String saveImages, String colorString) {
        boolean openUrl = PrefsManager.getInstance(context).getBoolean("open_url", false);
        // if bulk_mode is on, only show a short Toast instead of a new screen with the result
        // otherwise open a new screen and show the result
        if (PrefsManager.getInstance(context).getBoolean("bulk_mode", false)) {
            Spanned spanned_result = ResultActions.toSpanned(ResultActions.parseResult(finalResult, activity).getText());
            Toast.makeText(context, String.valueOf(spanned_result), Toast.LENGTH_SHORT).show();
        } else {
            ResultNavigator.getInstance().openResult(activity, 0, finalResult, imagePath, saveImages, colorString);
        }
        openUrlIfNeeded(openUrl, finalResult);
    }

    /**
     * Rotates around the origin with filtering; for angles that are not multiples of 90 the new
     * bitmap is the bounding box of the rotated image, so a 100x100 bitmap at 45 degrees becomes
     * about 142x142.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Gives feedback first (vibration, beep, clipboard), then records the scan in history if
     * enabled, then shows it. The ordering means feedback happens even when history saving or
     * display later fails.
     */
    private void saveResult(String finalResult, String barcodeImagePathString) {
        boolean copy = PrefsManager.getInstance(context).getBoolean("copy", false);
        boolean sound = PrefsManager.getInstance(context).getBoolean("sound", false);
        boolean vibrate = PrefsManager.getInstance(context).getBoolean("vibrate", true);
        boolean saveHistory = PrefsManager.getInstance(context).getBoolean("save_history", true);

        vibrate(vibrate);
        playBeep(sound);
        copyToClipboard(copy);

        // Day comes before month, except in the US locale, where month and day swap.
        String dateTimeString = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(Calendar.getInstance().getTime());
        if (Locale.getDefault().equals(Locale.US)) {
            dateTimeString = new SimpleDateFormat("MM.dd.yyyy HH:mm").format(Calendar.getInstance().getTime());
        }

        // Stored as the string "true" or "false", because every history list holds strings.
        String saveImages = String.valueOf(PrefsManager.getInstance(activity.getApplicationContext()).getBoolean("store_images", true));
        // Each new entry gets Color.BLACK, written as its int string, as its color.
        String noColorString = Integer.toString(Color.BLACK);
        // add the result to the history only if saving the history is enabled
        if (saveHistory) {
            // Seven parallel lists make up the history, where index k in each list describes the
            // same scan. Every change below must remove or append in all of them together to keep
            // them aligned.
            ArrayList<String> titleListOfScanned = PrefsManager.getInstance(context).getStringList("title_list_of_scanned");
            ArrayList<String> resultListOfScanned = PrefsManager.getInstance(context).getStringList("result_list_of_scanned");
            ArrayList<String> dateListOfScanned = PrefsManager.getInstance(context).getStringList("date_list_of_scanned");
            ArrayList<String> colorListOfScanned = PrefsManager.getInstance(context).getStringList("color_list_of_scanned");
            ArrayList<String> saveImagesListOfScanned = PrefsManager.getInstance(context).getStringList("store_images_list_of_scanned");
            ArrayList<String> isFavoriteOfScanned = PrefsManager.getInstance(context).getStringList("is_favorite_of_scanned");
            ArrayList<String> imageBitmapOfScanned = PrefsManager.getInstance(context).getStringList("image_data_of_scanned");

            // -1000 marks "no earlier entry". The loop keeps the last index whose result equals
            // the new text.
            int entrySpot = -1000;
            try {
                for (int k = 0; k < resultListOfScanned.size(); k++) {
                    if ((resultListOfScanned.get(k)).equals(finalResult)) {
                        entrySpot = k;
                    }
                }
                // A repeated scan is removed and then appended again, so it moves to the end with
                // a new date. Its title, color and favorite flag are reset, e.g. results [a, b, c]
                // become [a, c, b] when b is scanned again.
                if (entrySpot != -1000) {
                    titleListOfScanned.remove(entrySpot);
                    resultListOfScanned.remove(entrySpot);
                    dateListOfScanned.remove(entrySpot);
                    colorListOfScanned.remove(entrySpot);
                    saveImagesListOfScanned.remove(entrySpot);
                    isFavoriteOfScanned.remove(entrySpot);
                    imageBitmapOfScanned.remove(entrySpot);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each list is appended and written back at once; "empty" is the placeholder title,
            // just as "empty" is the image path when no image was saved.
            titleListOfScanned.add("empty");
            PrefsManager.getInstance(context).putStringList("title_list_of_scanned", titleListOfScanned);
            resultListOfScanned.add(finalResult);
            PrefsManager.getInstance(context).putStringList("result_list_of_scanned", resultListOfScanned);
            dateListOfScanned.add(dateTimeString);
            PrefsManager.getInstance(context).putStringList("date_list_of_scanned", dateListOfScanned);
            colorListOfScanned.add(noColorString);
            PrefsManager.getInstance(context).putStringList("color_list_of_scanned", colorListOfScanned);
            saveImagesListOfScanned.add(saveImages);
            PrefsManager.getInstance(context).putStringList("store_images_list_of_scanned", saveImagesListOfScanned);
            isFavoriteOfScanned.add("false");
            PrefsManager.getInstance(context).putStringList("is_favorite_of_scanned", isFavoriteOfScanned);
            imageBitmapOfScanned.add(barcodeImagePathString);
            PrefsManager.getInstance(context).putStringList("image_data_of_scanned", imageBitmapOfScanned);
        }
        // show the result, then open it if requested
        showResult(finalResult, barcodeImagePathString, saveImages, noColorString);
    }

    /**
     * Turns formatIndices into BarcodeFormat values in index order and hands them to the preview.
     * It relies on initScanner having created scannerView first, which onCreate ensures.
     */
    private void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<>();
        // A null or empty selection means all formats in ZXingScannerView.ALL_FORMATS are enabled,
        // in their listed order.
        if (formatIndices == null || formatIndices.isEmpty()) {
            formatIndices = new ArrayList<>();
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                formatIndices.add(i);
            }
        }
        for (int index : formatIndices) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }
        if (scannerView != null) {
            scannerView.setFormats(formats);
        }
    }

    /**
     * The mediaPlayer field only ever refers to the most recent player.
     */
    private void playBeep(boolean playSound) {
        if (playSound) {
            // A new player is created for each beep and released when the beep has played.
            mediaPlayer = MediaPlayer.create(activity, R.raw.beep);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mediaPlayer.start();
        }
    }

    /**
     * Switches between the back and front ids found by findCameras. The flash is forced off before
     * restartPreview reopens the camera.
     */
    private void toggleCamera() {
        if (cameraId == backCameraId) {
            cameraId = frontCameraId;
        } else {
            cameraId = backCameraId;
        }
        flashButton.setImageResource(R.drawable.ic_flash_on);
        PrefsManager.getInstance(context).putBoolean("flash", false);
        flashOn = false;

        restartPreview();
    }

    /**
     * Flips the flash, updates the icon, persists the new state under "flash" and applies it to
     * the camera.
     */
    private void toggleFlash() {
        if (flashOn) {
            flashOn = false;
            flashButton.setImageResource(R.drawable.ic_flash_on);
        } else {
            flashOn = true;
            flashButton.setImageResource(R.drawable.ic_flash_off);
        }
        PrefsManager.getInstance(context).putBoolean("flash", flashOn);
        scannerView.setFlash(flashOn);
    }

    /**
     * A short 100 ms pulse, only when the "vibrate" preference is on.
     */
    private void vibrate(boolean vibrate) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrate) {
            v.vibrate(100);
        }
    }

    /**
     * Handles the gallery pick started by openGallery. The image is decoded, re-encoded as PNG,
     * and tried at eight rotations. The text is normalized like a camera scan, a crop may be
     * saved, and the result goes through saveResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = result.getData();
                    InputStream imageStream;
                    InputStream imageStream2;
                    try {
                        // Two streams are opened because decoding consumes a stream; the first
                        // sets the sample size and the second gives the downsampled bitmap.
                        imageStream = activity.getContentResolver().openInputStream(selectedImage);
                        imageStream2 = activity.getContentResolver().openInputStream(selectedImage);
                    } catch (FileNotFoundException e) {
                        Toast.makeText(context, getResources().getString(R.string.error_file), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        break;
                    }

                    try {
                        // decode once to get the width for the sample size
                        Bitmap bitmap = BitmapFactory.decodeStream(imageStream);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Aims for about 500 px wide: 2000 px gives 4. Widths below 1000 give 0 or
                        // 1, which BitmapFactory treats as no downsampling, and the decoder may
                        // round other values down to a power of two.
                        options.inSampleSize = bitmap.getWidth() / 500;

                        scannedBitmap = BitmapFactory.decodeStream(imageStream2, null, options);

                        Result scanResult = null;
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Lossless PNG bytes let buildBinaryBitmap decode the same pixels again
                        // for each rotation.
                        scannedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        Reader reader = new MultiFormatReader();
                        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                        // TRY_HARDER makes ZXing search more thoroughly at the cost of speed,
                        // which suits a single still image.
                        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                        // try eight rotations in steps of 45 degrees
                        for (int i = 0; i < 8; i++) {
                            BinaryBitmap binaryBitmap = buildBinaryBitmap(byteArray, i * 45);
                            try {
                                scanResult = reader.decode(binaryBitmap, hints);
                                break;
                            } catch (NotFoundException nfe) {
                                if (i == 7) {
                                    Toast.makeText(context, getResources().getString(R.string.error_nothing_find), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        barcodeFormat = scanResult.getBarcodeFormat();
                        // special handling of formats with additional information ("isbn:", "barcode:")
                        if (barcodeFormat == BarcodeFormat.AZTEC || barcodeFormat == BarcodeFormat.PDF_417 || barcodeFormat == BarcodeFormat.DATA_MATRIX || barcodeFormat == BarcodeFormat.QR_CODE) {
                            scanResultText = scanResult.getText();
                        } else if (barcodeFormat == BarcodeFormat.EAN_13 && scanResult.getText().length() == 13 && (scanResult.getText().startsWith("978") || scanResult.getText().startsWith("979"))) {
                            scanResultText = "isbn:" + scanResult.getText();
                        } else {
                            scanResultText = "barcode:" + scanResult.getText();
                        }
                        // try to capture a image of the found barcode
                        String barcodeImagePathString = "empty";
                        boolean capture = PrefsManager.getInstance(context).getBoolean("take_photo", true);
                        boolean saveImages = PrefsManager.getInstance(context).getBoolean("store_images", true);
                        // An image is saved only when both "take_photo" and "store_images" are on;
                        // otherwise the path stays "empty".
                        if (capture && saveImages) {
                            try {
                                // The crop refers to scannedBitmap as rotated in the successful
                                // attempt, which matches the result point coordinates.
                                Rect cropRect = computeCropRect(scanResult);
                                barcodeImagePathString = new BarcodeImageSaver(scannedBitmap, cropRect, scanResultText, activity).saveCapture();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        saveResult(scanResultText, barcodeImagePathString);
                    } catch (ChecksumException checksumException) {
                        Toast.makeText(context, getResources().getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                        checksumException.printStackTrace();
                    } catch (FormatException formatException) {
                        Toast.makeText(context, getResources().getString(R.string.error_format), Toast.LENGTH_SHORT).show();
                        formatException.printStackTrace();
                    } catch (Exception ex) {
                        Toast.makeText(context, getResources().getString(R.string.error_nothing_find), Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    } finally {
                        // Both streams are closed on every path that got past opening them.
                        try {
                            imageStream.close();
                            imageStream2.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
        }
    }

    /**
     * Applies the same normalization as the gallery flow to a live scan and saves the current
     * camera frame if enabled. Through saveResult it then records and shows the scan. Resuming the
     * preview at the end lets the next code be delivered.
     */
    @Override
    public void handleResult(final Result result) {
        if (scanningActive) {
            barcodeFormat = result.getBarcodeFormat();
            if (barcodeFormat == BarcodeFormat.AZTEC || barcodeFormat == BarcodeFormat.PDF_417 || barcodeFormat == BarcodeFormat.DATA_MATRIX || barcodeFormat == BarcodeFormat.QR_CODE) {
                scanResultText = result.getText();
            } else {
                // special handling of formats with additional information ("isbn:", "barcode:")
                if (barcodeFormat == BarcodeFormat.EAN_13 && result.getText().length() == 13 && (result.getText().startsWith("978") || result.getText().startsWith("979"))) {
                    scanResultText = "isbn:" + result.getText();
                } else {
                    scanResultText = "barcode:" + result.getText();
                }
            }
            // try to capture a image of the scanned image
            String barcodeImagePathString = "empty";
            boolean capture = PrefsManager.getInstance(context).getBoolean("take_photo", true);
            boolean saveImages = PrefsManager.getInstance(context).getBoolean("store_images", true);
            if (capture && saveImages) {
                CameraFrameSaver cameraFrameSaver = new CameraFrameSaver(scannerView, activity);
                barcodeImagePathString = cameraFrameSaver.captureFrame();
            }
            saveResult(scanResultText, barcodeImagePathString);
            scannerView.resumeCameraPreview(this);
        }
    }

    /**
     * initScanner must run before setupFormats, which hands its list to the scannerView created
     * there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScanner();
        setupFormats();
    }

    /**
     * Views are bound before listeners are set, since setListeners attaches to the bound buttons
     * and seek bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        bindViews(view);
        setListeners();
        return view;
    }

    /**
     * When the page is hidden, the torch and icon go off and results are dropped, but flashOn is
     * kept. On becoming visible the saved state is re-applied to the camera and icon. The
     * bulk-mode label is refreshed each time the page shows; the catch covers calls that arrive
     * before onCreateView has bound it.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        if (scannerView != null) {
            if (visible) {
                scannerView.setFlash(flashOn);
                if (flashOn) {
                    flashButton.setImageResource(R.drawable.ic_flash_off);
                } else {
                    flashButton.setImageResource(R.drawable.ic_flash_on);
                }
                scanningActive = true;
            } else {
                scannerView.setFlash(false);
                flashButton.setImageResource(R.drawable.ic_flash_on);
                scanningActive = false;
            }
        }
        if (visible) {
            try {
                if (PrefsManager.getInstance(context).getBoolean("bulk_mode", false)) {
                    bulkModeText.setVisibility(View.VISIBLE);
                } else {
                    bulkModeText.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the camera whenever the fragment pauses; onResume reopens it through
     * restartPreview, which also resets flash and zoom.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (scannerView != null) {
                scannerView.stopCamera();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        restartPreview();
    }
}
