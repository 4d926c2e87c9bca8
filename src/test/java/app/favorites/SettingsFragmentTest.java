package app.favorites;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.CompoundButton;

import androidx.viewpager.widget.ViewPager;

import com.galtator.barcodescanner.pro.AppTestSupport;
import com.galtator.barcodescanner.pro.R;
import com.galtator.barcodescanner.pro.activity.MainActivity;
import com.galtator.barcodescanner.pro.activity.ResultActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.prefs.PrefsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static final String[] KEYS = {"vibrate", "sound", "copy", "open_url", "bulk_mode", "save_history", "store_images", "take_photo"};
    private static final int[] SWITCHES = {R.id.vibrate_switch, R.id.sound_switch, R.id.copy_switch, R.id.open_url_switch,
            R.id.bulk_mode_switch, R.id.save_history_switch, R.id.store_images_switch, R.id.take_photo_switch};
    private static final boolean[] DEFAULTS = {true, false, false, false, false, true, true, true};

    private static View settingsPage(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3, false);
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3").getView();
    }

    private static void scan(MainActivity activity, String text) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        ((ScanFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0"))
                .handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        ShadowLooper.idleMainLooper();
    }

    private static long vibrated(MainActivity activity) {
        return shadowOf((Vibrator) activity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private static String clipboard(MainActivity activity) {
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String settingsTitle(MainActivity activity) {
        return ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu().findItem(R.id.nav_setting).getTitle().toString();
    }

    private static PrefsManager prefs(MainActivity activity) {
        return PrefsManager.getInstance(activity.getApplicationContext());
    }

    @Test
    public void switchesStartFromTheReadersDefaultsAndStoreTheirValue() {
        View page = settingsPage(AppTestSupport.startMain().get());
        MainActivity activity = (MainActivity) page.getContext();
        for (int i = 0; i < KEYS.length; i++) {
            CompoundButton toggle = page.findViewById(SWITCHES[i]);
            assertEquals(KEYS[i], DEFAULTS[i], toggle.isChecked());
            toggle.performClick();
            assertEquals(KEYS[i], !DEFAULTS[i], prefs(activity).getBoolean(KEYS[i], DEFAULTS[i]));
        }
    }

    @Test
    public void scanFollowsTheSwitches() {
        final List<DataSource> beeps = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                beeps.add(source);
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        MainActivity activity = AppTestSupport.startMain().get();
        View page = settingsPage(activity);
        page.findViewById(R.id.take_photo_switch).performClick();

        scan(activity, "http://example.com/a");
        assertEquals("http://example.com/a", prefs(activity).getString("result_list_of_scanned"));
        assertEquals("empty", prefs(activity).getString("image_data_of_scanned"));
        assertEquals(ResultActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(100, vibrated(activity));
        assertTrue(beeps.isEmpty());

        for (int id : new int[]{R.id.vibrate_switch, R.id.sound_switch, R.id.copy_switch, R.id.open_url_switch,
                R.id.bulk_mode_switch, R.id.store_images_switch}) {
            page.findViewById(id).performClick();
        }
        ShadowVibrator.reset();
        scan(activity, "http://example.com/b");
        assertEquals("http://example.com/a‼http://example.com/b", prefs(activity).getString("result_list_of_scanned"));
        assertEquals("true‼false", prefs(activity).getString("store_images_list_of_scanned"));
        assertEquals("http://example.com/b", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/b", opened.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://example.com/b", clipboard(activity));
        assertEquals(1, beeps.size());
        // The beep's player is released once it has played.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(0, vibrated(activity));

        page.findViewById(R.id.save_history_switch).performClick();
        scan(activity, "http://example.com/c");
        assertEquals("http://example.com/a‼http://example.com/b", prefs(activity).getString("result_list_of_scanned"));
        scan(activity, "Line one\nLine two");
        assertEquals("Line one\nLine two", clipboard(activity));
    }

    @Test
    public void choosingALanguageBringsTheMainScreenBackOnSettings() {
        Locale deviceLocale = Locale.getDefault();
        ActivityController<MainActivity> controller = AppTestSupport.startMain();
        settingsPage(controller.get()).findViewById(R.id.language).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        try {
            MainActivity recreated = controller.get();
            assertEquals("de", prefs(recreated).getString("language"));
            assertEquals("de", Locale.getDefault().getLanguage());
            assertEquals(3, ((ViewPager) recreated.findViewById(R.id.viewpager)).getCurrentItem());
            assertEquals("Einstellungen", settingsTitle(recreated));

            settingsPage(recreated).findViewById(R.id.language).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ShadowLooper.idleMainLooper();
            assertEquals("Settings", settingsTitle(controller.get()));
        } finally {
            Locale.setDefault(deviceLocale);
        }
    }

    @Test
    public void shareEntrySharesTheApp() {
        MainActivity activity = AppTestSupport.startMain().get();
        settingsPage(activity).findViewById(R.id.share_app).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(activity.getString(R.string.app_name)) && text.endsWith("id=" + activity.getPackageName()));
    }
}
