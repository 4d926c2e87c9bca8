/*
 * Robolectric tests of the favourites page in MainActivity, using the seeding, navigation, row and
 * export helpers of HistoryFragmentTest. Before the activity starts, each test seeds a scanned
 * history with a starred SITE, a created history with a starred entry, and favourites that hold
 * both. The tests check row order, opening an entry, unstarring one entry or all of them behind a
 * confirmation, a CSV export, and how each change shows in the is_favorite lists of both
 * histories.
 */
package app.favorites;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.galtator.barcodescanner.pro.AppTestSupport;
import com.galtator.barcodescanner.pro.R;
import com.galtator.barcodescanner.pro.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static app.favorites.HistoryFragmentTest.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    /**
     * Six values, one per key up to is_favorite, so seed leaves the created history without an
     * image_data list; MADE_FAVORITE adds "empty" as the image.
     */
    static final String[] MADE_STAR = {"made text", "empty", "03.02.2020 09:00", "-16777216", "true", "true"};
    static final String[] MADE_FAVORITE = {"made text", "empty", "03.02.2020 09:00", "-16777216", "true", "true", "empty"};

    MainActivity activity;

    Fragment favorites() {
        // Index 2 is the view pager slot that the favourites tab selects.
        return page(activity, R.id.nav_favorites, 2);
    }

    @Before
    public void start() {
        // Preferences are cleared first so that no earlier test's lists remain. The activity is
        // started last so that it reads the seeded lists.
        AppTestSupport.resetPrefs();
        seed("scanned", HELLO, SITE);
        seed("created", MADE_STAR);
        // Stored oldest first, SITE before the created entry, so the page shows "made text" in row
        // 0 and SITE in row 1.
        seed("favorites", SITE, MADE_FAVORITE);
        activity = AppTestSupport.startMain().get();
    }

    @Test
    public void listsFavoritesNewestFirstAndOpensOne() {
        Fragment favorites = favorites();
        assertEquals(2, rows(favorites));
        assertEquals("made text", text(row(favorites, 0)));
        View site = row(favorites, 1);
        assertEquals("Site", text(site));
        // On this page the star is shown on, and there is no delete button per row.
        assertEquals(R.drawable.ic_star_on, image(site, R.id.starButton));
        assertEquals(View.GONE, site.findViewById(R.id.deleteButton).getVisibility());

        site.performClick();
        assertOpened(activity, SITE);
    }

    @Test
    public void unstarringAfterConfirmRemovesItAndClearsTheHistoryStar() {
        Fragment history = page(activity, R.id.nav_history, 1);
        assertEquals(R.drawable.ic_star_on, image(row(history, 0), R.id.starButton));
        Fragment favorites = favorites();
        row(favorites, 1).findViewById(R.id.starButton).performClick();
        // Tapping the star only opens the confirmation; both favourites remain until it is
        // confirmed.
        assertEquals(2, list("result_list_of_favorites").size());
        confirm();
        assertEquals(1, rows(favorites));
        assertLists("favorites", MADE_FAVORITE);
        // Both scanned flags are now false, including SITE's, while the created entry, which was
        // not touched, keeps its star.
        assertEquals(Arrays.asList("false", "false"), list("is_favorite_of_scanned"));
        assertEquals(Arrays.asList("true"), list("is_favorite_of_created"));

        history = page(activity, R.id.nav_history, 1);
        assertEquals(R.drawable.ic_star_off, image(row(history, 0), R.id.starButton));
    }

    /** Swaps the untitled favourite in History while the page is out of view. */
    @Test
    public void pageShowsTheStoredFavoritesAfterStarsAreSwapped() {
        // Opens the favourites page once before History changes the stars, so the page already
        // exists when they change.
        favorites();
        Fragment history = page(activity, R.id.nav_history, 1);
        history.getView().findViewById(R.id.created_res_btn).performClick();
        // In the created tab, row 0 is the starred created entry, so this tap unstars it.
        row(history, 0).findViewById(R.id.starButton).performClick();
        history.getView().findViewById(R.id.scanned_res_btn).performClick();
        // Back in the scanned tab, row 1 is HELLO (SITE is newest, in row 0), so this tap stars
        // it.
        row(history, 1).findViewById(R.id.starButton).performClick();

        Fragment favorites = favorites();
        // HELLO was starred last, so it is the newest favourite and is shown first.
        assertEquals("hello world", text(row(favorites, 0)));
        row(favorites, 0).findViewById(R.id.starButton).performClick();
        confirm();
        assertLists("favorites", SITE);
        // With HELLO unstarred from favourites, the flags read false for HELLO and true for SITE,
        // in scanned order.
        assertEquals(Arrays.asList("false", "true"), list("is_favorite_of_scanned"));
    }

    @Test
    public void removingAllClearsFavoritesAndBothHistoryStars() {
        Fragment favorites = favorites();
        menuButton(favorites, R.id.deleteAll_btn).performClick();
        confirm();
        assertEquals(View.VISIBLE, favorites.getView().findViewById(R.id.noResultView).getVisibility());
        for (String key : KEYS) {
            assertEquals(0, list(key + "_of_favorites").size());
        }
        assertEquals(Arrays.asList("false", "false"), list("is_favorite_of_scanned"));
        assertEquals(Arrays.asList("false"), list("is_favorite_of_created"));
    }

    @Test
    public void exportWritesTheFavoritesAsCsv() {
        // The CSV lists the entries oldest first, splits each stored date into date and time, and
        // quotes every field.
        assertEquals("date,time,title,result\n"
                        + "\"02.02.2020\",\"12:30\",\"Site\",\"http://example.com\"\n"
                        + "\"03.02.2020\",\"09:00\",\"made text\",\"made text\"",
                export(activity, favorites(), "favorites_history.csv"));
    }
}
