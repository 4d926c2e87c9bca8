package com.galtator.barcodescanner.pro.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.viewpager.widget.ViewPager;

import com.galtator.barcodescanner.pro.AppTestSupport;
import com.galtator.barcodescanner.pro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.actions.ResultActions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("qr_bar", Context.MODE_PRIVATE);
    }

    @Test
    public void grantedCameraShowsFourPagesAndBottomBarFollowsPager() {
        MainActivity activity = AppTestSupport.startMain().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals(4, pager.getAdapter().getCount());

        int[] items = {R.id.nav_scan, R.id.nav_history, R.id.nav_favorites, R.id.nav_setting};
        for (int page : new int[]{3, 1, 2, 0}) {
            navigation.setSelectedItemId(items[page]);
            assertEquals(page, pager.getCurrentItem());
        }
        for (int page : new int[]{2, 3, 1, 0}) {
            pager.setCurrentItem(page, false);
            assertEquals(items[page], navigation.getSelectedItemId());
        }
    }

    @Test
    public void deniedCameraShowsNoPagesAndAToast() {
        AppTestSupport.resetPrefs();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(445, new String[]{android.Manifest.permission.CAMERA}, new int[]{-1});

        assertNull(((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter());
        assertEquals(activity.getString(R.string.permission_not_granted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startFillsTheEntryListsToTheResultsLength() {
        prefs().edit().putString("result_list_of_scanned", "a‼b").putString("result_list_of_created", "c").commit();
        AppTestSupport.startMain();

        assertEquals("empty‼empty", prefs().getString("image_data_of_scanned", null));
        assertEquals("true‼true", prefs().getString("store_images_list_of_scanned", null));
        assertEquals("true", prefs().getString("store_images_list_of_created", null));
        assertEquals("empty‼empty", prefs().getString("title_list_of_scanned", null));
        assertEquals("empty", prefs().getString("title_list_of_created", null));
        assertEquals("false‼false", prefs().getString("is_favorite_of_scanned", null));
        assertEquals("false", prefs().getString("is_favorite_of_created", null));
    }

    @Test
    public void deviceLanguageIsUsedWhenListedElseTheFirstCode() {
        Locale.setDefault(Locale.GERMANY);
        AppTestSupport.startMain();
        assertEquals("de", Locale.getDefault().getLanguage());

        Locale.setDefault(Locale.JAPAN);
        AppTestSupport.startMain();
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    /** The last back press is kept in a static field, on the wall clock. */
    private static void forgetLastBackPress() {
        try {
            Field last = ResultActions.class.getDeclaredField("lastBackPressTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void backAsksForARatingUntilAnsweredThenTwoBacksClose() {
        MainActivity activity = AppTestSupport.startMain().get();
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            forgetLastBackPress();
            activity.onBackPressed();
        }
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rating);
        assertNotNull(rating.findViewById(R.id.ratingbar));
        assertFalse(activity.isFinishing());

        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, prefs().getInt("rate_dialog_value", -1));
        ShadowAlertDialog.reset();

        forgetLastBackPress();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.tapAgain), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
