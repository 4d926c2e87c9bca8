package com.galtator.barcodescanner.pro;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import com.galtator.barcodescanner.pro.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.prefs.PrefsManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for tests and the start: camera permission, one back camera, the main screen
 * launched as the launcher does, and the static state that would outlive one Robolectric test.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** PrefsManager keeps the first application's preferences; each test has a new application. */
    public static void resetPrefs() {
        try {
            Field instance = PrefsManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Grants the camera, registers a back camera and starts MainActivity up to resumed. */
    public static ActivityController<MainActivity> startMain() {
        resetPrefs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleAll();
        return controller;
    }

    /** Runs what the camera thread and then the main thread have queued. */
    public static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
