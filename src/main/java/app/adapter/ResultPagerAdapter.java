/*
 * Supplies the main pager's pages, one for each entry in the tabs list. getItem creates a new
 * fragment for each position: 0 is scan, 1 history, 2 favorites and 3 settings. Here the tabs list
 * only sets the page count.
 */
package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.favorites.FavoritesFragment;
import app.favorites.HistoryFragment;
import app.favorites.ScanFragment;
import app.favorites.SettingsFragment;

import java.util.ArrayList;

public class ResultPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<String> tabs;

    public ResultPagerAdapter(FragmentManager fragmentManager, ArrayList<String> tabs) {
        super(fragmentManager);
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Only positions 0 to 3 produce a page; any other position returns null.
        if (position == 0) {
            return new ScanFragment();
        } else if (position == 1) {
            return new HistoryFragment();
        } else if (position == 2) {
            return new FavoritesFragment();
        } else if (position == 3) {
            return new SettingsFragment();
        }
        return null;
    }
}
