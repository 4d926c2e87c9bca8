package app.actions;

import android.content.Context;
import android.hardware.Camera;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The camera preview with its zxing decoder. It shows the app's ViewfinderView as its finder and
 * keeps the last preview frame and its camera so that CameraFrameSaver can save the frame.
 */
public class CameraPreview extends ZXingScannerView {

    private byte[] imageData;
    private Camera camera;

    public CameraPreview(Context context) {
        super(context);
    }

    @Override
    protected IViewFinder createViewFinderView(Context context) {
        return new ViewfinderView(context);
    }

    @Override
    public void setupCameraPreview(CameraWrapper cameraWrapper) {
        // The camera is kept from the start, so zoom and the frame size work before the first
        // frame arrives. A null wrapper clears it.
        camera = cameraWrapper == null ? null : cameraWrapper.mCamera;
        super.setupCameraPreview(cameraWrapper);
    }

    @Override
    public void stopCamera() {
        // With no camera, the sides fall back to the view's size and setCameraZoom does nothing
        // until the next start.
        camera = null;
        // The library would hand its flash state on to the next camera; a restart starts without flash.
        setFlash(false);
        super.stopCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        imageData = data;
        this.camera = camera;
        super.onPreviewFrame(data, camera);
    }

    public byte[] getImageData() {
        return imageData;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * The size of the last frame as the decoder turns it, the units of getFramingRectInPreview, so
     * that CameraFrameSaver crops the finder's area of the frame; the view's size before a frame.
     */
    public int getPreviewWidth() {
        return frameSide(true);
    }

    public int getPreviewHeight() {
        return frameSide(false);
    }

    /**
     * Frame sides are read from the camera's preview size, so they follow whatever camera is open
     * now.
     */
    private int frameSide(boolean width) {
        if (camera == null) {
            return width ? getWidth() : getHeight();
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An odd turn count swaps the sides. For example, a 640x480 preview with one turn gives
        // width 480 and height 640.
        return (getRotationCount() % 2 == 1) == width ? size.height : size.width;
    }

    /**
     * Zoom steps above the camera's maximum are set to the maximum.
     */
    public void setCameraZoom(int zoom) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            // For example, with a maximum of 30, a request of 80 sets 30.
            parameters.setZoom(Math.min(zoom, parameters.getMaxZoom()));
            camera.setParameters(parameters);
        }
    }
}
