/*
 * Robolectric tests of the history page, plus static helpers that FavoritesFragmentTest also uses.
 * Each test writes histories straight into the "qr_bar" preferences as '‼'-joined lists, one list
 * per key and suffix, oldest first, and then starts MainActivity. The tests move through the
 * bottom navigation, force a layout on the RecyclerView to reach its rows, confirm dialogs, and
 * read the lists back through PrefsManager. They check newest-first order, the tabs, opening an
 * entry, deleting one entry or all, renaming, starring, a repeated scan and CSV export, and that
 * the favourites lists and is_favorite flags stay in step with each change.
 */
package app.favorites;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galtator.barcodescanner.pro.AppTestSupport;
import com.galtator.barcodescanner.pro.R;
import com.galtator.barcodescanner.pro.activity.MainActivity;
import com.galtator.barcodescanner.pro.activity.ResultActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import app.prefs.PrefsManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    /**
     * The order of these keys fixes the positions in every entry array: result, title, date,
     * colour, store-images flag, favourite flag and image path. "empty" stands for no title or no
     * image.
     */
    static final String[] KEYS = {"result_list", "title_list", "date_list", "color_list",
            "store_images_list", "is_favorite", "image_data"};
    /**
     * HELLO is not starred. SITE is starred and also seeded into favourites. MADE has six values,
     * so the created history gets no image_data list.
     */
    static final String[] HELLO = {"hello world", "empty", "01.02.2020 10:11", "-16777216", "true", "false", "empty"};
    static final String[] SITE = {"http://example.com", "Site", "02.02.2020 12:30", "-65536", "false", "true", "/data/img1.png"};
    static final String[] MADE = {"made text", "empty", "03.02.2020 09:00", "-16777216", "true", "false"};

    MainActivity activity;

    /** Writes the lists of one history oldest first, each entry giving one value per key. */
    static void seed(String suffix, String[]... entries) {
        // Mode 0 is MODE_PRIVATE. The file name must be the one PrefsManager reads, because the
        // tests read the lists back through it.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("qr_bar", 0).edit();
        // The number of keys comes from the first entry, so six-value entries leave image_data
        // unwritten, and every later entry needs at least as many values.
        for (int k = 0; k < entries[0].length; k++) {
            StringBuilder joined = new StringBuilder();
            for (String[] entry : entries) {
                joined.append(joined.length() == 0 ? "" : "‼").append(entry[k]);
            }
            editor.putString(KEYS[k] + "_of_" + suffix, joined.toString());
        }
        // commit writes at once, so the lists are stored before the activity that reads them is
        // started.
        editor.commit();
    }

    static List<String> list(String key) {
        return PrefsManager.getInstance(RuntimeEnvironment.getApplication()).getStringList(key);
    }

    /** Asserts the seven lists of one history, oldest first. */
    static void assertLists(String suffix, String[]... entries) {
        for (int k = 0; k < KEYS.length; k++) {
            String[] expected = new String[entries.length];
            for (int i = 0; i < entries.length; i++) {
                expected[i] = entries[i][k];
            }
            // The key is the assertion message, so a failure names the list that differs.
            assertEquals(KEYS[k] + "_of_" + suffix, Arrays.asList(expected), list(KEYS[k] + "_of_" + suffix));
        }
    }

    static void idle() {
        // Runs the tasks queued on the paused main looper, such as page changes and dialog
        // actions, so their effects are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment page(MainActivity activity, int navId, int index) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(navId);
        idle();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<index>"; the callers
        // use index 0 for scan, 1 for history and 2 for favourites.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + index);
    }

    static View row(Fragment fragment, int position) {
        RecyclerView recycler = fragment.getView().findViewById(R.id.recycler_view);
        // The RecyclerView is measured and laid out at an exact 1000 by 2000 so that its visible
        // rows are bound. Without this step, findViewHolderForAdapterPosition has no holder to
        // return.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static int rows(Fragment fragment) {
        // Reads the adapter's count, so this works without a layout pass.
        return ((RecyclerView) fragment.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.result)).getText().toString();
    }

    static int image(View row, int id) {
        // Identifies the drawable by the resource it was created from, so icons can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void confirm() {
        // Presses the positive button of the newest framework AlertDialog, then runs what it
        // queued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Confirms the export, answers the document picker with a registered stream and returns what was written. */
    static String export(MainActivity activity, Fragment fragment, String fileName) {
        // The export asks for confirmation, then for write permission, then opens a document
        // picker; each step below answers one of these in that order.
        menuButton(fragment, R.id.export_btn).performClick();
        confirm();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted in the shadow and the result is passed to the activity by
        // hand, as if the user had allowed it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/csv", picker.getType());
        assertEquals(fileName, picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = Uri.parse("content://docs/" + fileName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Once this stream is registered, opening an output stream on this uri through the content
        // resolver writes into out.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        // Answers the picker with RESULT_OK and the chosen uri, which starts the write.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // The "Done" toast shows that the write has finished, so out holds the whole file.
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        return out.toString();
    }

    /** Opens the page's menu with the choose button and returns one of the buttons it shows. */
    static View menuButton(Fragment fragment, int id) {
        // The menu buttons only appear after choose_btn is pressed, which is why each button's
        // visibility is asserted before it is clicked.
        fragment.getView().findViewById(R.id.choose_btn).performClick();
        idle();
        View button = fragment.getView().findViewById(id);
        assertEquals(View.VISIBLE, button.getVisibility());
        return button;
    }

    Fragment history() {
        return page(activity, R.id.nav_history, 1);
    }

    @Before
    public void start() {
        AppTestSupport.resetPrefs();
        seed("scanned", HELLO, SITE);
        seed("favorites", SITE);
        seed("created", MADE);
        activity = AppTestSupport.startMain().get();
    }

    @Test
    public void listsNewestFirstAndTabsSwitchHistories() {
        Fragment history = history();
        assertEquals(2, rows(history));
        // SITE was seeded second and so is the newest, which puts it in row 0 with HELLO in row 1.
        View site = row(history, 0), hello = row(history, 1);
        assertEquals("Site", text(site));
        assertEquals("02.02.2020 12:30", ((TextView) site.findViewById(R.id.date)).getText().toString());
        // The action icon follows the result type: the URL gets ic_web and the plain text gets
        // ic_plain_text.
        assertEquals(R.drawable.ic_web, image(site, R.id.actionIcon));
        assertEquals(R.drawable.ic_star_on, image(site, R.id.starButton));
        assertEquals("hello world", text(hello));
        assertEquals(R.drawable.ic_plain_text, image(hello, R.id.actionIcon));
        assertEquals(R.drawable.ic_star_off, image(hello, R.id.starButton));

        // The tab buttons change which history the same fragment lists, without changing the page.
        history.getView().findViewById(R.id.created_res_btn).performClick();
        assertEquals(1, rows(history));
        assertEquals("made text", text(row(history, 0)));
        history.getView().findViewById(R.id.scanned_res_btn).performClick();
        assertEquals(2, rows(history));
    }

    /** Asserts that the result screen was started with the entry's text, image and colour. */
    static void assertOpened(Activity activity, String[] entry) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // checked only once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(entry[0], intent.getStringExtra("resultStr_"));
        assertEquals(entry[6], intent.getStringExtra("imageFile_"));
        // The flag and the colour are passed on as the stored strings, not as parsed values.
        assertEquals(entry[4], intent.getStringExtra("isStoreImage_"));
        assertEquals(entry[3], intent.getStringExtra("currentColor_"));
    }

    @Test
    public void openingAnEntryShowsItsResult() {
        row(history(), 0).performClick();
        assertOpened(activity, SITE);
    }

    @Test
    public void deletingOneEntryKeepsListsAndFavoritesInStep() {
        Fragment history = history();
        // Deleting SITE, which is starred, also removes it from favourites, including its image
        // path.
        row(history, 0).findViewById(R.id.deleteButton).performClick();
        confirm();
        assertEquals(1, rows(history));
        assertLists("scanned", HELLO);
        assertEquals(0, list("result_list_of_favorites").size());
        assertEquals(0, list("image_data_of_favorites").size());
    }

    @Test
    public void deletingAllClearsTheHistoryAndItsFavorites() {
        Fragment history = history();
        menuButton(history, R.id.deleteAll_btn).performClick();
        confirm();
        assertEquals(View.VISIBLE, history.getView().findViewById(R.id.noResultView).getVisibility());
        for (String key : KEYS) {
            assertEquals(0, list(key + "_of_scanned").size());
            assertEquals(0, list(key + "_of_favorites").size());
        }
        // Deleting all of the scanned history leaves the created history as it was.
        assertEquals(Arrays.asList("made text"), list("result_list_of_created"));
    }

    @Test
    public void editingTheTitleAlsoRenamesTheFavorite() {
        Fragment history = history();
        row(history, 0).findViewById(R.id.editButton).performClick();
        // The edit dialog is an androidx AlertDialog, which ShadowAlertDialog does not return, so
        // it is taken as the latest Dialog and its button is pressed directly.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The text field is found by its type, searching depth first from the dialog's decor view.
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("Site", input.getText().toString());
        // A cleared title is stored as "empty", the same value as an untitled entry, and the row
        // then shows the result text instead.
        input.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("empty", "empty"), list("title_list_of_scanned"));
        assertEquals(Arrays.asList("empty"), list("title_list_of_favorites"));
        assertEquals("http://example.com", text(row(history, 0)));
    }

    @Test
    public void starringAddsToFavoritesAndUnstarringRemoves() {
        Fragment history = history();
        // Row 1 is HELLO. Starring it needs no confirmation and appends it to favourites with its
        // flag set to true and "empty" as the image.
        row(history, 1).findViewById(R.id.starButton).performClick();
        assertEquals(Arrays.asList("true", "true"), list("is_favorite_of_scanned"));
        assertLists("favorites", SITE, new String[]{"hello world", "empty", "01.02.2020 10:11", "-16777216", "true", "true", "empty"});
        Fragment favorites = page(activity, R.id.nav_favorites, 2);
        assertEquals(2, rows(favorites));
        assertEquals("hello world", text(row(favorites, 0)));

        history = history();
        // Row 0 is SITE. Unstarring from History takes effect at once, with no confirmation.
        row(history, 0).findViewById(R.id.starButton).performClick();
        assertEquals(R.drawable.ic_star_off, image(row(history, 0), R.id.starButton));
        assertEquals(Arrays.asList("true", "false"), list("is_favorite_of_scanned"));
        assertEquals(Arrays.asList("hello world"), list("result_list_of_favorites"));
        favorites = page(activity, R.id.nav_favorites, 2);
        assertEquals(1, rows(favorites));
        assertEquals("hello world", text(row(favorites, 0)));
    }

    @Test
    public void aRepeatScanShowsTheStoredOrderAndTheStarLandsOnTheTappedEntry() {
        history();
        // Photo taking is turned off before the scan below.
        PrefsManager.getInstance(activity).putBoolean("take_photo", false);
        ((ScanFragment) page(activity, R.id.nav_scan, 0)).handleResult(new Result("hello world", null, null, BarcodeFormat.QR_CODE));
        idle();

        Fragment history = history();
        assertEquals("hello world", text(row(history, 0)));
        row(history, 0).findViewById(R.id.starButton).performClick();
        // The repeat scan moved HELLO and did not add a second copy. The star lands on HELLO at
        // its new stored position, so favourites read SITE then HELLO.
        assertEquals(Arrays.asList("http://example.com", "hello world"), list("result_list_of_scanned"));
        assertEquals(Arrays.asList("true", "true"), list("is_favorite_of_scanned"));
        assertEquals(Arrays.asList("http://example.com", "hello world"), list("result_list_of_favorites"));
    }

    @Test
    public void exportWritesTheHistoryAsCsv() {
        // Exported oldest first: HELLO, then SITE.
        assertEquals("date,time,title,result\n"
                        + "\"01.02.2020\",\"10:11\",\"hello world\",\"hello world\"\n"
                        + "\"02.02.2020\",\"12:30\",\"Site\",\"http://example.com\"",
                export(activity, history(), "scanned_history.csv"));
    }

    /**
     * Searches depth first and returns the first view of the type, or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
