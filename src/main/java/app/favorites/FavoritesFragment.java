/*
 * Shows the user's favourite results in a list and lets them open one, remove one, remove all, or
 * export them as CSV. Seven parallel string lists, one per attribute, are read from PrefsManager
 * under the *_of_favorites keys and reversed so the last stored entry comes first. The adapter
 * shares these same list objects. Removals also clear the matching favourite flag in the scanned
 * and created histories, matched by equal result and date, and write the favourites back in stored
 * order. Export takes two passes: the first, with no open stream, asks the system for a file, and
 * the result handler opens it and calls export again to write the rows.
 */
package app.favorites;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.Intent.ACTION_CREATE_DOCUMENT;
import static android.content.Intent.CATEGORY_OPENABLE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galtator.barcodescanner.pro.R;

import app.actions.DialogHelper;
import app.actions.ResultActions;
import app.actions.ResultNavigator;
import app.adapter.HistoryAdapter;
import app.prefs.PrefsManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class FavoritesFragment extends Fragment {

    /**
     * context is the application context and activity the host activity; both are set once in
     * onCreate by initContext.
     */
    private Context context;
    private Activity activity;

    /**
     * These lists are parallel: the same index in each describes the same favourite, so every
     * clear, add, remove or reverse must be applied to all seven alike.
     */
    private ArrayList<String> resultList;
    private ArrayList<String> titleList;
    private ArrayList<String> dateList;
    private ArrayList<String> colorList;
    private ArrayList<String> storeImagesList;
    private ArrayList<String> isFavoriteList;
    private ArrayList<String> imageDataList;

    private HistoryAdapter adapter;

    private RecyclerView recyclerView;
    private TextView noResultText;
    private FloatingActionButton chooseButton, deleteAllButton, exportButton;
    private ImageView blackOverlay;

    /**
     * 0 while the floating menu is closed and 1 while it is open; chooseButton toggles it, and the
     * overlay and updateEmptyState set it back to 0.
     */
    private int menuState = 0;
    /**
     * Set only between onActivityResult opening the chosen document and exportCsv finishing or
     * failing; while it is null, exportCsv opens the file picker instead of writing.
     */
    private OutputStream outputStream = null;

    /**
     * Refills the existing list objects in place rather than assigning new ones, because the
     * adapter holds these same instances and would otherwise keep showing the old data.
     */
    private void loadFavorites() {
        resultList.clear();
        titleList.clear();
        dateList.clear();
        colorList.clear();
        storeImagesList.clear();
        isFavoriteList.clear();
        imageDataList.clear();

        resultList.addAll(PrefsManager.getInstance(context).getStringList("result_list_of_favorites"));
        titleList.addAll(PrefsManager.getInstance(context).getStringList("title_list_of_favorites"));
        dateList.addAll(PrefsManager.getInstance(context).getStringList("date_list_of_favorites"));
        colorList.addAll(PrefsManager.getInstance(context).getStringList("color_list_of_favorites"));
        storeImagesList.addAll(PrefsManager.getInstance(context).getStringList("store_images_list_of_favorites"));
        isFavoriteList.addAll(PrefsManager.getInstance(context).getStringList("is_favorite_of_favorites"));
        imageDataList.addAll(PrefsManager.getInstance(context).getStringList("image_data_of_favorites"));

        // The stored lists are reversed so the last stored entry shows first: stored [A, B, C] is
        // held as [C, B, A], and display index 0 is C.
        Collections.reverse(resultList);
        Collections.reverse(titleList);
        Collections.reverse(dateList);
        Collections.reverse(colorList);
        Collections.reverse(storeImagesList);
        Collections.reverse(isFavoriteList);
        Collections.reverse(imageDataList);
        // Logs each list's size under its own tag, so a length mismatch between the parallel lists
        // shows up in the log.
        Log.d("1ARRRR1f", String.valueOf(resultList.size()));
        Log.d("1ARRRR2f", String.valueOf(titleList.size()));
        Log.d("1ARRRR3f", String.valueOf(dateList.size()));
        Log.d("1ARRRR4f", String.valueOf(colorList.size()));
        Log.d("1ARRRR5f", String.valueOf(storeImagesList.size()));
        Log.d("1ARRRR6f", String.valueOf(isFavoriteList.size()));
        Log.d("1ARRRR7f", String.valueOf(imageDataList.size()));
    }

    /**
     * Request code 234 is also used for the document picker in exportCsv; the two are told apart
     * by which callback receives it. If permission is missing, onRequestPermissionsResult calls
     * this method again once it is granted.
     */
    private void checkPermissionAndExport() {
        if (ContextCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            requestPermissions(new String[] {WRITE_EXTERNAL_STORAGE}, 234);
        } else {
            exportCsv();
        }
    }

    /**
     * position is an index into the newest-first in-memory lists, the same index the adapter
     * reports.
     */
    private void removeFavorite(int position) {
        // Удаляем из остальных массивов в сохраненках сканированных и созданных
        ArrayList<String> historyScanResult = new ArrayList<>(PrefsManager.getInstance(context).getStringList("result_list_of_scanned"));
        ArrayList<String> historyScanDate = new ArrayList<>(PrefsManager.getInstance(context).getStringList("date_list_of_scanned"));
        ArrayList<String> historyScanIsFavorite = new ArrayList<>(PrefsManager.getInstance(context).getStringList("is_favorite_of_scanned"));

        ArrayList<String> historyCreateResult = new ArrayList<>(PrefsManager.getInstance(context).getStringList("result_list_of_created"));
        ArrayList<String> historyCreateDate = new ArrayList<>(PrefsManager.getInstance(context).getStringList("date_list_of_created"));
        ArrayList<String> historyCreateIsFavorite = new ArrayList<>(PrefsManager.getInstance(context).getStringList("is_favorite_of_created"));

        // Only the first scanned entry with equal result and date is cleared, because the loop
        // breaks there. historyScanDate is read at the same index, so the scanned lists are
        // treated as parallel.
        for (int i = 0; i < historyScanResult.size(); i++) {
            if (resultList.get(position).equals(historyScanResult.get(i)) && dateList.get(position).equals(historyScanDate.get(i))) {
                // The flag list is saved only when a match is found; with no match, the scanned
                // history is not written.
                PrefsManager.getInstance(context).putStringList("is_favorite_of_scanned", null);
                historyScanIsFavorite.set(i, "false");
                PrefsManager.getInstance(context).putStringList("is_favorite_of_scanned", historyScanIsFavorite);
                break;
            }
        }

        // The created history is searched separately, so one favourite can clear a flag in both
        // histories.
        for (int j = 0; j < historyCreateResult.size(); j++) {
            if (resultList.get(position).equals(historyCreateResult.get(j)) && dateList.get(position).equals(historyCreateDate.get(j))) {
                PrefsManager.getInstance(context).putStringList("is_favorite_of_created", null);
                historyCreateIsFavorite.set(j, "false");
                PrefsManager.getInstance(context).putStringList("is_favorite_of_created", historyCreateIsFavorite);
                break;
            }
        }

        // Each favourites list goes through the same steps: remove from the newest-first list,
        // reverse to stored order and save, then reverse back so the adapter still sees newest
        // first. Example: stored [A, B, C] is held as [C, B, A]; removing position 0 leaves [B,
        // A], which is saved as [A, B] and then held again as [B, A].
        PrefsManager.getInstance(context).putStringList("result_list_of_favorites", null);
        resultList.remove(position);
        Collections.reverse(resultList);
        PrefsManager.getInstance(context).putStringList("result_list_of_favorites", resultList);
        Collections.reverse(resultList);

        PrefsManager.getInstance(context).putStringList("title_list_of_favorites", null);
        titleList.remove(position);
        Collections.reverse(titleList);
        PrefsManager.getInstance(context).putStringList("title_list_of_favorites", titleList);
        Collections.reverse(titleList);

        PrefsManager.getInstance(context).putStringList("date_list_of_favorites", null);
        dateList.remove(position);
        Collections.reverse(dateList);
        PrefsManager.getInstance(context).putStringList("date_list_of_favorites", dateList);
        Collections.reverse(dateList);

        PrefsManager.getInstance(context).putStringList("color_list_of_favorites", null);
        colorList.remove(position);
        Collections.reverse(colorList);
        PrefsManager.getInstance(context).putStringList("color_list_of_favorites", colorList);
        Collections.reverse(colorList);

        PrefsManager.getInstance(context).putStringList("store_images_list_of_favorites", null);
        storeImagesList.remove(position);
        Collections.reverse(storeImagesList);
        PrefsManager.getInstance(context).putStringList("store_images_list_of_favorites", storeImagesList);
        Collections.reverse(storeImagesList);

        PrefsManager.getInstance(context).putStringList("is_favorite_of_favorites", null);
        isFavoriteList.remove(position);
        Collections.reverse(isFavoriteList);
        PrefsManager.getInstance(context).putStringList("is_favorite_of_favorites", isFavoriteList);
        Collections.reverse(isFavoriteList);

        PrefsManager.getInstance(context).putStringList("image_data_of_favorites", null);
        imageDataList.remove(position);
        Collections.reverse(imageDataList);
        PrefsManager.getInstance(context).putStringList("image_data_of_favorites", imageDataList);
        Collections.reverse(imageDataList);

        // Updates the empty view and tells the adapter, which shares these lists, that the data
        // changed.
        updateEmptyState();
    }

    /**
     * Unlike removeFavorite, the history flag lists are changed in memory for every favourite
     * first, and each is saved once at the end.
     */
    private void removeAllFavorites() {
        // Удаляем из остальных массивов в сохраненках сканированных и созданных
        ArrayList<String> historyScanResult = new ArrayList<>(PrefsManager.getInstance(context).getStringList("result_list_of_scanned"));
        ArrayList<String> historyScanDate = new ArrayList<>(PrefsManager.getInstance(context).getStringList("date_list_of_scanned"));
        ArrayList<String> historyScanIsFavorite = new ArrayList<>(PrefsManager.getInstance(context).getStringList("is_favorite_of_scanned"));

        ArrayList<String> historyCreateResult = new ArrayList<>(PrefsManager.getInstance(context).getStringList("result_list_of_created"));
        ArrayList<String> historyCreateDate = new ArrayList<>(PrefsManager.getInstance(context).getStringList("date_list_of_created"));
        ArrayList<String> historyCreateIsFavorite = new ArrayList<>(PrefsManager.getInstance(context).getStringList("is_favorite_of_created"));

        // For each favourite, the inner break stops at its first scanned match, and the outer loop
        // moves on to the next favourite; n favourites and m scanned entries take up to n times m
        // comparisons.
        for (int i = 0; i < resultList.size(); i++) {
            for (int j = 0; j < historyScanResult.size(); j++) {
                if (resultList.get(i).equals(historyScanResult.get(j)) && dateList.get(i).equals(historyScanDate.get(j))) {
                    historyScanIsFavorite.set(j, "false");
                    break;
                }
            }
        }
        // Saved even when nothing matched, which writes the unchanged flag list back.
        PrefsManager.getInstance(context).putStringList("is_favorite_of_scanned", null);
        PrefsManager.getInstance(context).putStringList("is_favorite_of_scanned", historyScanIsFavorite);

        for (int i = 0; i < resultList.size(); i++) {
            for (int j = 0; j < historyCreateResult.size(); j++) {
                if (resultList.get(i).equals(historyCreateResult.get(j)) && dateList.get(i).equals(historyCreateDate.get(j))) {
                    historyCreateIsFavorite.set(j, "false");
                    break;
                }
            }
        }
        PrefsManager.getInstance(context).putStringList("is_favorite_of_created", null);
        PrefsManager.getInstance(context).putStringList("is_favorite_of_created", historyCreateIsFavorite);

        // The histories must be matched before these clears, because the loops above read
        // resultList and dateList.
        PrefsManager.getInstance(context).putStringList("result_list_of_favorites", null);
        resultList.clear();

        PrefsManager.getInstance(context).putStringList("title_list_of_favorites", null);
        titleList.clear();

        PrefsManager.getInstance(context).putStringList("date_list_of_favorites", null);
        dateList.clear();

        PrefsManager.getInstance(context).putStringList("color_list_of_favorites", null);
        colorList.clear();

        PrefsManager.getInstance(context).putStringList("store_images_list_of_favorites", null);
        storeImagesList.clear();

        PrefsManager.getInstance(context).putStringList("is_favorite_of_favorites", null);
        isFavoriteList.clear();

        PrefsManager.getInstance(context).putStringList("image_data_of_favorites", null);
        imageDataList.clear();

        updateEmptyState();
    }

    /**
     * Runs twice per export: first to ask the system for a file, then, called again through
     * onActivityResult and checkPermissionAndExport, to write the CSV into it.
     */
    private void exportCsv() {
        if (outputStream == null) {
            Intent intent = new Intent(ACTION_CREATE_DOCUMENT);
            intent.addCategory(CATEGORY_OPENABLE);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_TITLE, "favorites_history" + ".csv");
            // The picked document comes back to onActivityResult under request code 234.
            startActivityForResult(intent, 234);
        } else {
            StringBuilder tempText = new StringBuilder();
            String date; String time; String title;
            // Reversed copies put the rows back in stored order without reordering the lists the
            // adapter is showing.
            ArrayList<String> tempTitle = new ArrayList<>(titleList);
            ArrayList<String> tempResult = new ArrayList<>(resultList);
            ArrayList<String> tempDate = new ArrayList<>(dateList);
            Collections.reverse(tempTitle);
            Collections.reverse(tempResult);
            Collections.reverse(tempDate);

            try {
                for (int i = 0; i < tempTitle.size(); i++) {
                    // Each date string must contain a space separating the date from the time;
                    // with no space, index 1 throws. The catch then reports a generic error and
                    // drops the stream.
                    date = tempDate.get(i).split(" ")[0];
                    time = tempDate.get(i).split(" ")[1];
                    // Double quotes become single quotes, so no text can end its quoted CSV field
                    // early.
                    title = tempTitle.get(i).replaceAll("\"", "'");
                    // A title stored as the literal "empty" is replaced by the display text parsed
                    // from the result, so the title column is filled for every row.
                    if (title.equals("empty")) {
                        title = ResultActions.toSpanned(ResultActions.parseResultForDisplay(tempResult.get(i), activity)
                                .getText().replaceAll("\"", "'"))
                                .toString();
                    }
                    // Every field is quoted. Example: a date string "d t", title T and result R
                    // give the row "d","t","T","R" followed by a newline.
                    tempText.append("\"" + date + "\",\"" + time + "\",\"" + title + "\",\"" +
                            ResultActions.toSpanned(ResultActions.parseResult(tempResult.get(i), activity)
                                    .getText().replaceAll("\"", "'"))
                                    .toString() + "\"" + "\n");
                }
                // The header line comes first. trim drops the newline after the last row, along
                // with any other whitespace at either end of the rows text.
                String tempCsv = "date,time,title,result" + "\n";
                tempCsv += new StringBuilder(tempText.toString().trim());
                // getBytes() encodes with the platform's default charset.
                outputStream.write(tempCsv.getBytes());
                outputStream.close();
                // Clearing the field makes the next export ask for a new file instead of reusing
                // the closed one.
                outputStream = null;

                ResultActions.showToast(context, getString(R.string.successfully));
            } catch (Exception e) {
                ResultActions.showToast(context, getString(R.string.error_unknown));
                // The stream is closed and dropped, so the next export asks for a file again.
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
                outputStream = null;
            }
        }
    }

    /**
     * Must run after findViews, because it uses the found views. The lists start empty and are
     * filled when the page becomes visible.
     */
    private void initViews() {
        resultList = new ArrayList<>();
        titleList = new ArrayList<>();
        dateList = new ArrayList<>();
        colorList = new ArrayList<>();
        storeImagesList = new ArrayList<>();
        isFavoriteList = new ArrayList<>();
        imageDataList = new ArrayList<>();

        // Only four of the seven lists go to the adapter; colour, stored images and image data are
        // read only by onItemClick.
        adapter = new HistoryAdapter(context, activity, resultList, titleList, dateList, isFavoriteList, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // These buttons belong to the floating menu, which starts closed (menuState 0).
        deleteAllButton.hide();
        exportButton.hide();

        updateEmptyState();
    }

    private void setupListeners() {
        // The adapter reports taps on a row's star, edit, delete, body and long press through this
        // listener.
        adapter.setActionListener(new HistoryAdapter.ActionListener() {
            @Override
            public void onStarToggled(int position, boolean isFavorite) {

                // Tapping the star on this page always asks to remove the item; the isFavorite
                // argument is not read, and nothing changes until the user confirms.
                DialogHelper.showConfirmDialog(activity, null, getString(R.string.delete_message_favorite),
                        getString(R.string.yes), getString(R.string.no),
                        true, new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                removeFavorite(position);
                            } });
            }
            // Edit clicks have no effect on this page.
            @Override
            public void onEditClick(String result, final int position) {
            }
            @Override
            public void onDeleteClick(final int position) {

                // Ничего не делаем
            }

            @Override
            public void onItemClick(int position) {

                // All four values come from the same index of the parallel lists, so they describe
                // the same favourite.
                String result = resultList.get(position);
                String imagePath = imageDataList.get(position);
                String storeImages = storeImagesList.get(position);
                String barcodeColor = colorList.get(position);

                // Hands the favourite's data, with its display position, to ResultNavigator to
                // open the result screen.
                ResultNavigator.getInstance().openResult(activity, position, result, imagePath, storeImages, barcodeColor);
            }

            @Override
            public void onItemLongClick(int position) {
                // Ничего не делаем
            }
        });

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap toggles between closed (0) and open (1); opening shows the overlay and
                // the close icon.
                if (menuState == 1) {
                    menuState = 0;
                    chooseButton.setImageResource(R.drawable.ic_more_btn);
                    blackOverlay.setVisibility(View.GONE);
                    exportButton.hide();
                    deleteAllButton.hide();
                } else {
                    menuState = 1;
                    chooseButton.setImageResource(R.drawable.ic_close_btn);
                    blackOverlay.setVisibility(View.VISIBLE);
                    // ACTION_CREATE_DOCUMENT, which exportCsv uses, needs API 19 (KitKat), so the
                    // export button stays hidden on older devices.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        exportButton.show();
                    }
                    deleteAllButton.show();
                }
            }
        });

        // Tapping the overlay closes the menu in the same way as the close branch of chooseButton.
        blackOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                menuState = 0;
                chooseButton.setImageResource(R.drawable.ic_more_btn);
                blackOverlay.setVisibility(View.GONE);
                exportButton.hide();
                deleteAllButton.hide();
            }
        });

        // Removing all favourites also clears their flags in both histories, and it happens only
        // after the user confirms.
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogHelper.showConfirmDialog(activity, null, getString(R.string.delete_message_all_favorite),
                        getString(R.string.yes), getString(R.string.no),
                        true, new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                removeAllFavorites();
                            } });
            }
        });

        // After confirmation, export starts with the permission check, which then leads to the
        // file picker.
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogHelper.showConfirmDialog(activity, null, getString(R.string.save_message_all),
                        getString(R.string.yes), getString(R.string.no),
                        true, new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                checkPermissionAndExport();
                            }
                        });
            }
        });
    }

    /**
     * Runs in onCreate, where the fragment is attached to its activity. The application context is
     * used for prefs, toasts and the content resolver; activity is used for dialogs, permission
     * checks and result parsing.
     */
    private void initContext() {
        activity = getActivity();
        context = activity.getApplicationContext();
    }

    /**
     * Must run before initViews and setupListeners, which use every view found here.
     */
    private void findViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        noResultText = rootView.findViewById(R.id.noResultView);
        chooseButton = rootView.findViewById(R.id.choose_btn);
        deleteAllButton = rootView.findViewById(R.id.deleteAll_btn);
        exportButton = rootView.findViewById(R.id.export_btn);
        blackOverlay = rootView.findViewById(R.id.blackForeground);
    }

    /**
     * Suppresses lint's RestrictedApi check for the setVisibility call on the
     * FloatingActionButton.
     */
    @SuppressLint("RestrictedApi")
    private void updateEmptyState() {
        // With no favourites, the list, menu button, menu items and overlay are all hidden, and
        // the no-result text is shown.
        if (resultList.isEmpty()) {
            noResultText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            chooseButton.setVisibility(View.INVISIBLE);
            deleteAllButton.hide();
            exportButton.hide();
            blackOverlay.setVisibility(View.GONE);
        } else {
            noResultText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // With items, the menu button returns to its closed icon and menuState to 0.
            chooseButton.setVisibility(View.VISIBLE);
            chooseButton.setImageResource(R.drawable.ic_more_btn);
            menuState = 0;
        }
        // Called on every path, so the adapter redraws after each load or removal.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker fails the RESULT_OK check, so the stream stays null and nothing is
        // written.
        if (requestCode == 234 && resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = resultData.getData();
                // Opens the document the user chose; the second pass of exportCsv writes into this
                // stream.
                outputStream = context.getContentResolver().openOutputStream(uri);
                // Goes through the permission check again; with the stream now set, exportCsv
                // writes instead of opening the picker.
                checkPermissionAndExport();
            } catch (Exception e) {
                // A failure to open the stream is only printed, so the export ends without a
                // toast.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initContext runs here, so context and activity are set before onCreateView builds the
        // views that use them.
        initContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        // This order is required: initViews needs the views found here, and setupListeners needs
        // the adapter made in initViews.
        findViews(rootView);
        initViews();
        setupListeners();

        return rootView;
    }

    /**
     * Favourites are reloaded each time the page is shown, because other screens can change them
     * while this page is out of view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only a change to visible reloads; hiding the page leaves the lists as they are.
        if (isVisibleToUser) {
            loadFavorites();
            updateEmptyState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // permissions and grantResults are parallel arrays, so index i pairs each permission with
        // its result.
        if (requestCode == 234) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PERMISSION_GRANTED) {
                        // The stream is still null at this point, so this call opens the file
                        // picker.
                        checkPermissionAndExport();
                    } else {
                        // Without the permission, the user gets a toast and the export stops.
                        ResultActions.showToast(context, getString(R.string.permission_not_granted));
                    }
                }
            }
        }
    }
}
