/*
 * Hosts a four-page ViewPager kept in step with a bottom navigation bar, where page indexes 0 to 3
 * stand for scan, history, favorites and settings. On creation it applies the stored or device
 * language before inflating the layout, then checks camera permission. The pager only gets its
 * adapter once that permission is held, either at once or in the permission callback. It also pads
 * stored per-result preference lists with defaults, may show a rate dialog on back press, and on
 * resume jumps to the settings page when a one-shot preference flag is set.
 */
package com.galtator.barcodescanner.pro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import app.actions.ResultActions;
import app.adapter.ResultPagerAdapter;
import app.prefs.PrefsManager;
import com.galtator.barcodescanner.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Application context used for every preference lookup and for toasts; set in initFields
     * before anything else reads it.
     */
    private Context appContext;
    private Activity activity;
    private ViewPager viewPager;
    private BottomNavigationView bottomNavigation;
    /**
     * Page titles in page-index order, filled in setupViewPager and handed to the adapter.
     */
    private ArrayList<String> pageTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: checkCameraPermission reads activity and may call setupViewPager, which
        // appends to pageTitles.
        initFields();
        // Views must exist before the permission check, since an already granted permission builds
        // the pager on viewPager right away.
        initViews();
        initPermissions();
        setupNavigation();
        initDefaultLists();

    }

    private void initFields() {
        activity = this;
        appContext = getApplicationContext();
        pageTitles = new ArrayList<String>();
    }

    private void initViews() {
        // The locale is set before setContentView so strings in the inflated layout resolve in the
        // chosen language.
        setupLanguage();
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.viewpager);
        // With four pages, a limit of 3 keeps every page other than the current one retained, so
        // none is destroyed when switching tabs.
        viewPager.setOffscreenPageLimit(3);
        bottomNavigation = findViewById(R.id.navigation);
    }

    private void initPermissions() {
        checkCameraPermission();
    }

    private void setupNavigation() {
        // Maps each tab to its page index; onPageSelected maps the same indexes back, so tabs and
        // pages stay in sync whichever one the user touches.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_scan:
                        viewPager.setCurrentItem(0, true);
                        return true;
                    case R.id.nav_history:
                        viewPager.setCurrentItem(1, true);
                        return true;

                    case R.id.nav_favorites:
                        viewPager.setCurrentItem(2, true);
                        return true;
                    case R.id.nav_setting:
                        viewPager.setCurrentItem(3, true);
                        return true;
                }
                // Unknown item ids still return true, so the tapped item shows as selected even
                // though the page does not change.
                return true;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Selecting the tab here fires the navigation listener above, which asks for the
                // same page again; indexes outside 0 to 3 leave the tab unchanged.
                if (i == 0) {
                    bottomNavigation.setSelectedItemId(R.id.nav_scan);
                } else if (i == 1) {
                    bottomNavigation.setSelectedItemId(R.id.nav_history);
                } else if (i == 2) {
                    bottomNavigation.setSelectedItemId(R.id.nav_favorites);
                } else if (i == 3) {
                    bottomNavigation.setSelectedItemId(R.id.nav_setting);
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onBackPressed() {

        // While the rate dialog has not been answered, it is shown on about half of the back presses
        if (PrefsManager.getInstance(appContext).getInt("rate_dialog_value") == -1) {
            // Math.random() lies in [0, 1), so doubling and truncating gives 0 or 1: 0.73 becomes
            // 1 and shows the dialog, 0.4 becomes 0 and falls through.
            int result = (int) (Math.random() * 2);
            if (result == 1) {
                ResultActions.showRateDialog(activity);
                // Returning here means this back press only shows the dialog and is not passed on
                // to handleBackPress.
                return;
            }
        }
        ResultActions.handleBackPress(activity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request code passed in checkCameraPermission.
            case 445:
                // permissions and grantResults are parallel arrays; if the request interaction was
                // interrupted both are empty and the loop does nothing.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];

                    if (permission.equals(android.Manifest.permission.CAMERA)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            setupViewPager();
                        } else {
                            // On denial the pager gets no adapter, so its pages stay empty until a
                            // later check finds the permission granted.
                            ResultActions.showToast(appContext, getString(R.string.permission_not_granted));
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returns true and builds the pager at once when the permission is already held; otherwise
     * returns false and leaves building to onRequestPermissionsResult.
     */
    private boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, 445);
            return false;
        } else {
            setupViewPager();
            return true;
        }
    }

    private void setupLanguage() {
        String languageToLoad = PrefsManager.getInstance(getApplicationContext()).getString("language");
        // With no stored choice, the first entry of languages_codes is the fallback, replaced by
        // the device language if that code appears in the array: with codes en and de, a de device
        // gets de and a fr device gets en.
        if (languageToLoad == null) {
            String[] languages_codes = this.getResources().getStringArray(R.array.languages_codes);
            languageToLoad = languages_codes[0];
            String locale = Locale.getDefault().getLanguage();
            for (String code : languages_codes) {
                if (code.equals(locale)) {
                    languageToLoad = locale;
                    break;
                }
            }
        }
        // An empty code skips the locale change and keeps the current configuration.
        if (languageToLoad != null && !languageToLoad.equals("")) {
            try {
                // Only the language comes from the setting; the device's country is kept.
                Locale locale = new Locale(languageToLoad, Locale.getDefault().getCountry());
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
            } catch (Exception e) {
            }
        }
    }

    private void setupViewPager() {
        // Titles are added in page-index order, matching the indexes used by both navigation
        // listeners.
        pageTitles.add(getString(R.string.menu_scan));
        pageTitles.add(getString(R.string.menu_history));
        pageTitles.add(getString(R.string.menu_favorite));
        pageTitles.add(getString(R.string.menu_setting));
        androidx.viewpager.widget.PagerAdapter adapter =
                new ResultPagerAdapter(getSupportFragmentManager(), pageTitles);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    // Fills missing per-entry lists with default values so they match the stored results
    private void initDefaultLists() {
        // Each list below is filled only when it is empty and its results list is not; a list that
        // is non-empty but shorter is left as is. Scanned lists take their size from the scanned
        // results, created lists from the created results.
        ArrayList<String> raw_result_list_of_scanned = PrefsManager.getInstance(appContext).getStringList("result_list_of_scanned");
        ArrayList<String> raw_result_list_of_created = PrefsManager.getInstance(appContext).getStringList("result_list_of_created");
        ArrayList<String> image_data_of_scanned = PrefsManager.getInstance(appContext).getStringList("image_data_of_scanned");
        if (image_data_of_scanned.isEmpty() && (!raw_result_list_of_scanned.isEmpty())) {
            // The results are copied only to give the list the right size, then every slot is
            // overwritten: three scanned results become three entries of "empty".
            image_data_of_scanned.addAll(raw_result_list_of_scanned);
            Collections.fill(image_data_of_scanned, "empty");
            PrefsManager.getInstance(appContext).putStringList("image_data_of_scanned", image_data_of_scanned);
        }

        ArrayList<String> store_images_list_of_scanned = PrefsManager.getInstance(appContext).getStringList("store_images_list_of_scanned");
        if (store_images_list_of_scanned.isEmpty() && (!raw_result_list_of_scanned.isEmpty())) {
            store_images_list_of_scanned.addAll(raw_result_list_of_scanned);
            Collections.fill(store_images_list_of_scanned, "true");
            PrefsManager.getInstance(appContext).putStringList("store_images_list_of_scanned", store_images_list_of_scanned);
        }

        ArrayList<String> store_images_list_of_created = PrefsManager.getInstance(appContext).getStringList("store_images_list_of_created");
        if (store_images_list_of_created.isEmpty() && (!raw_result_list_of_created.isEmpty())) {
            store_images_list_of_created.addAll(raw_result_list_of_created);
            Collections.fill(store_images_list_of_created, "true");
            PrefsManager.getInstance(appContext).putStringList("store_images_list_of_created", store_images_list_of_created);
        }

        ArrayList<String> title_list_of_scanned = PrefsManager.getInstance(appContext).getStringList("title_list_of_scanned");
        if (title_list_of_scanned.isEmpty() && (!raw_result_list_of_scanned.isEmpty())) {
            title_list_of_scanned.addAll(raw_result_list_of_scanned);
            Collections.fill(title_list_of_scanned, "empty");
            PrefsManager.getInstance(appContext).putStringList("title_list_of_scanned", title_list_of_scanned);
        }
        ArrayList<String> title_list_of_created = PrefsManager.getInstance(appContext).getStringList("title_list_of_created");
        if (title_list_of_created.isEmpty() && (!raw_result_list_of_created.isEmpty())) {
            title_list_of_created.addAll(raw_result_list_of_created);
            Collections.fill(title_list_of_created, "empty");
            PrefsManager.getInstance(appContext).putStringList("title_list_of_created", title_list_of_created);
        }
        ArrayList<String> is_favorite_of_scanned = PrefsManager.getInstance(appContext).getStringList("is_favorite_of_scanned");
        if (is_favorite_of_scanned.isEmpty() && (!raw_result_list_of_scanned.isEmpty())) {
            is_favorite_of_scanned.addAll(raw_result_list_of_scanned);
            Collections.fill(is_favorite_of_scanned, "false");
            PrefsManager.getInstance(appContext).putStringList("is_favorite_of_scanned", is_favorite_of_scanned);
        }
        ArrayList<String> is_favorite_of_created = PrefsManager.getInstance(appContext).getStringList("is_favorite_of_created");
        if (is_favorite_of_created.isEmpty() && (!raw_result_list_of_created.isEmpty())) {
            is_favorite_of_created.addAll(raw_result_list_of_created);
            Collections.fill(is_favorite_of_created, "false");
            PrefsManager.getInstance(appContext).putStringList("is_favorite_of_created", is_favorite_of_created);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared right after use so later resumes stay on whatever page is showing.
        if (PrefsManager.getInstance(getApplicationContext()).getBoolean("dark_switched", false)) {
            // Page 3 is the settings page, the same index nav_setting selects.
            viewPager.setCurrentItem(3, true);
            PrefsManager.getInstance(appContext).putBoolean("dark_switched", false);
        }
    }
}
