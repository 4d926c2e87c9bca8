package com.galtator.barcodescanner.pro;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galtator.barcodescanner.pro.activity.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, which plays the Android device: it grants the camera
 * permission, registers one back camera, launches MainActivity as the launcher does and prints
 * what the main screen shows. Run it with the start command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = AppTestSupport.startMain().get();

        ViewPager pager = activity.findViewById(R.id.viewpager);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        System.out.println("Main screen pages:");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            Fragment page = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            System.out.println("  " + i + ": " + navigation.getMenu().getItem(i).getTitle() + " ("
                    + (page == null ? "not created" : page.getClass().getSimpleName()) + ")");
        }
        System.out.println("Selected: " + navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle()
                + ", page " + pager.getCurrentItem());
    }
}
