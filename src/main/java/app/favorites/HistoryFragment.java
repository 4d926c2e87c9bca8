/*
 * Shows the stored history of scanned or created codes as a list and lets the user open, rename,
 * star, delete or export entries as a CSV document. Seven parallel string lists are filled from
 * preferences under the key set chosen by the active tab, then reversed so the newest entry comes
 * first. Each edit writes a list back in stored order and mirrors the change into a separate set
 * of favorites lists, matched by result and date. Export runs as a chain of permission check,
 * document picker and write, tied together by request code 234, with exportStream carrying the
 * picked document between those calls.
 */
package app.favorites;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

public class HistoryFragment extends Fragment {

    private TextView noResultView, scannedTab, createdTab;
    private ImageView blackForeground;
    private Context appContext;
    private Activity activity;
    /**
     * 0 is the normal state; 1 means the choose button has opened the export and delete-all
     * buttons behind the dark overlay.
     */
    private int selectMode = 0;
    /**
     * Also decides whether image data is read and written, since only the scanned set (0) keeps it
     * per entry.
     */
    private int historyType = 0; //0 //scanned history
    //1 //created history

    //SHARED PREFERENCES KEYS
    private String resultKey = "result_list_of_scanned";
    /**
     * These keys start on the scanned set to match historyType 0; each tab listener reassigns all
     * of them together before reloading.
     */
    private String titleKey = "title_list_of_scanned";
    private String dateKey = "date_list_of_scanned";
    private String colorKey = "color_list_of_scanned";
    private String storeImagesKey = "store_images_list_of_scanned";
    private String favoriteKey = "is_favorite_of_scanned";
    private String imageDataKey = "image_data_of_scanned";

    //ARRAY LISTS
    private ArrayList<String> resultList, titleList, dateList, colorList, storeImagesList, favoriteList, imageDataList;

    //HISTORY ADAPTER
    private HistoryAdapter adapter;

    private FloatingActionButton chooseButton, deleteAllButton, exportButton;
    private RecyclerView recyclerView;

    /**
     * Null until the document picker returns a destination; exportCsv sets it back to null after
     * writing or failing, so each export asks for a file again.
     */
    private OutputStream exportStream = null;

    /**
     * Entries are kept as parallel lists: index i in the result, title, date, colour,
     * store-images, favorite and image-data lists all describe one entry. The lists are cleared
     * and refilled in place, so they stay the same objects that setupRecyclerView created and
     * handed to the adapter.
     */
    private void loadHistory() {
        //CLEAR THE ARRAYLISTS
        resultList.clear();
        titleList.clear();
        dateList.clear();
        colorList.clear();
        storeImagesList.clear();
        favoriteList.clear();
        imageDataList.clear();

        //PUT ITEMS FROM SHARED PREFERENCES TO ARRAYLISTS
        resultList.addAll(PrefsManager.getInstance(appContext).getStringList(resultKey));
        titleList.addAll(PrefsManager.getInstance(appContext).getStringList(titleKey));
        dateList.addAll(PrefsManager.getInstance(appContext).getStringList(dateKey));
        colorList.addAll(PrefsManager.getInstance(appContext).getStringList(colorKey));
        storeImagesList.addAll(PrefsManager.getInstance(appContext).getStringList(storeImagesKey));
        favoriteList.addAll(PrefsManager.getInstance(appContext).getStringList(favoriteKey));
        imageDataList.addAll(PrefsManager.getInstance(appContext).getStringList(imageDataKey));

        //NEWEST ITEMS FIRST
        Collections.reverse(resultList);
        // Stored order is oldest first; for a stored [a, b, c] the lists hold [c, b, a], so
        // position 0 in the adapter is the newest entry.
        Collections.reverse(titleList);
        Collections.reverse(dateList);
        Collections.reverse(colorList);
        Collections.reverse(storeImagesList);
        Collections.reverse(favoriteList);
        Collections.reverse(imageDataList);

        // Only logs the list sizes; the lists are not changed here.
        Log.d("1ARRRR1", String.valueOf(resultList.size()));
        Log.d("1ARRRR2", String.valueOf(titleList.size()));
        Log.d("1ARRRR3", String.valueOf(dateList.size()));
        Log.d("1ARRRR4", String.valueOf(colorList.size()));
        Log.d("1ARRRR5", String.valueOf(storeImagesList.size()));
        Log.d("1ARRRR6", String.valueOf(favoriteList.size()));
        Log.d("1ARRRR7", String.valueOf(imageDataList.size()));
    }

    //UPDATE FAVORITES
    private void updateFavorites(int position, boolean isFavorite) {
        //GET FAVORITES
        ArrayList<String> titleListOfFavorites = PrefsManager.getInstance(appContext).getStringList("title_list_of_favorites");
        ArrayList<String> resultListOfFavorites = PrefsManager.getInstance(appContext).getStringList("result_list_of_favorites");
        ArrayList<String> dateListOfFavorites = PrefsManager.getInstance(appContext).getStringList("date_list_of_favorites");
        ArrayList<String> colorListOfFavorites = PrefsManager.getInstance(appContext).getStringList("color_list_of_favorites");
        ArrayList<String> storeImagesListOfFavorites = PrefsManager.getInstance(appContext).getStringList("store_images_list_of_favorites");
        ArrayList<String> favoriteListOfFavorites = PrefsManager.getInstance(appContext).getStringList("is_favorite_of_favorites");
        ArrayList<String> imageDataListOfFavorites = PrefsManager.getInstance(appContext).getStringList("image_data_of_favorites");

        // Adding appends a copy of the entry at position to the end of each favorites list, with
        // its flag set to "true"; created entries get the "empty" marker as image data.
        if (isFavorite) {
            titleListOfFavorites.add(titleList.get(position));
            resultListOfFavorites.add(resultList.get(position));
            dateListOfFavorites.add(dateList.get(position));
            colorListOfFavorites.add(colorList.get(position));
            favoriteListOfFavorites.add("true");
            storeImagesListOfFavorites.add(storeImagesList.get(position));
            imageDataListOfFavorites.add(historyType == 0 ? imageDataList.get(position) : "empty");
        } else {
            // The stored favorites are cleared here, but the copies read above are still edited
            // and then written back at the end of the method.
            PrefsManager.getInstance(appContext).putStringList("title_list_of_favorites", null);
            PrefsManager.getInstance(appContext).putStringList("result_list_of_favorites", null);
            PrefsManager.getInstance(appContext).putStringList("date_list_of_favorites", null);
            PrefsManager.getInstance(appContext).putStringList("color_list_of_favorites", null);
            PrefsManager.getInstance(appContext).putStringList("store_images_list_of_favorites", null);
            PrefsManager.getInstance(appContext).putStringList("is_favorite_of_favorites", null);
            PrefsManager.getInstance(appContext).putStringList("image_data_of_favorites", null);

            //SEARCH IN FAVORITES FOR ITEM'S CONTENT (-5 MEANS EVERY ITEM OF THE CURRENT HISTORY)
            if (position != -5) {
                // Only the first favorite whose result and date both equal the entry's is removed.
                // For example, two scans of the same text at different times stay separate
                // favorites.
                for (int i = 0; i < resultListOfFavorites.size(); i++) {
                    if (resultList.get(position).equals(resultListOfFavorites.get(i))
                            && (dateList.get(position).equals(dateListOfFavorites.get(i)))) {

                        //REMOVE FROM FAVORITES
                        titleListOfFavorites.remove(i);
                        resultListOfFavorites.remove(i);
                        dateListOfFavorites.remove(i);
                        colorListOfFavorites.remove(i);
                        storeImagesListOfFavorites.remove(i);
                        favoriteListOfFavorites.remove(i);
                        imageDataListOfFavorites.remove(i);
                        break;
                    }
                }
            } else {
                // Walking the favorites from the end means remove(i) only shifts entries already
                // checked. The inner break ensures each favorite is removed at most once, even if
                // several history entries match it.
                for (int i = resultListOfFavorites.size() - 1; i >= 0; i--) {
                    for (int j = 0; j < resultList.size(); j++) {
                        if (resultList.get(j).equals(resultListOfFavorites.get(i))
                                && (dateList.get(j).equals(dateListOfFavorites.get(i)))) {

                            //REMOVE FROM FAVORITES
                            titleListOfFavorites.remove(i);
                            resultListOfFavorites.remove(i);
                            dateListOfFavorites.remove(i);
                            colorListOfFavorites.remove(i);
                            storeImagesListOfFavorites.remove(i);
                            favoriteListOfFavorites.remove(i);
                            imageDataListOfFavorites.remove(i);
                            break;
                        }
                    }
                }
            }
        }

        // Both branches end by saving all seven favorites lists, so they keep the same length and
        // index alignment.
        PrefsManager.getInstance(appContext).putStringList("title_list_of_favorites", titleListOfFavorites);
        PrefsManager.getInstance(appContext).putStringList("result_list_of_favorites", resultListOfFavorites);
        PrefsManager.getInstance(appContext).putStringList("date_list_of_favorites", dateListOfFavorites);
        PrefsManager.getInstance(appContext).putStringList("color_list_of_favorites", colorListOfFavorites);
        PrefsManager.getInstance(appContext).putStringList("store_images_list_of_favorites", storeImagesListOfFavorites);
        PrefsManager.getInstance(appContext).putStringList("is_favorite_of_favorites", favoriteListOfFavorites);
        PrefsManager.getInstance(appContext).putStringList("image_data_of_favorites", imageDataListOfFavorites);
    }

    /**
     * Every step of the export chain comes back here: the confirm dialog, the permission result
     * and the picker result. Request code 234 is used both for the permission request and for the
     * document picker.
     */
    private void ensureStoragePermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 234);
        } else {
            exportCsv();
        }
    }

    // DELETE ITEM
    private void deleteItem(int position) {
        // Favorites are updated first, while position still points at this entry; after the
        // removes below the same index would match a different entry.
        updateFavorites(position, false);

        // Each list follows the same pattern: remove at the display position, reverse to stored
        // order, save, then reverse back so the adapter keeps newest first.
        PrefsManager.getInstance(appContext).putStringList(resultKey, null);
        resultList.remove(position);
        // For example, display [c, b, a] with position 0 becomes [b, a], is saved as [a, b], and
        // is restored to [b, a].
        Collections.reverse(resultList);
        PrefsManager.getInstance(appContext).putStringList(resultKey, resultList);
        Collections.reverse(resultList);

        PrefsManager.getInstance(appContext).putStringList(titleKey, null);
        titleList.remove(position);
        Collections.reverse(titleList);
        PrefsManager.getInstance(appContext).putStringList(titleKey, titleList);
        Collections.reverse(titleList);

        PrefsManager.getInstance(appContext).putStringList(dateKey, null);
        dateList.remove(position);
        Collections.reverse(dateList);
        PrefsManager.getInstance(appContext).putStringList(dateKey, dateList);
        Collections.reverse(dateList);

        PrefsManager.getInstance(appContext).putStringList(colorKey, null);
        colorList.remove(position);
        Collections.reverse(colorList);
        PrefsManager.getInstance(appContext).putStringList(colorKey, colorList);
        Collections.reverse(colorList);

        PrefsManager.getInstance(appContext).putStringList(storeImagesKey, null);
        storeImagesList.remove(position);
        Collections.reverse(storeImagesList);
        PrefsManager.getInstance(appContext).putStringList(storeImagesKey, storeImagesList);
        Collections.reverse(storeImagesList);

        PrefsManager.getInstance(appContext).putStringList(favoriteKey, null);
        favoriteList.remove(position);
        Collections.reverse(favoriteList);
        PrefsManager.getInstance(appContext).putStringList(favoriteKey, favoriteList);
        Collections.reverse(favoriteList);

        // Image data is rewritten only for scanned history.
        if (historyType == 0) {
            PrefsManager.getInstance(appContext).putStringList(imageDataKey, null);
            imageDataList.remove(position);
            Collections.reverse(imageDataList);
            PrefsManager.getInstance(appContext).putStringList(imageDataKey, imageDataList);
            Collections.reverse(imageDataList);
        }

        // Refreshes visibility and notifies the adapter, which is how the deleted row disappears.
        updateEmptyState();
    }

    // DELETE ALL
    private void deleteAll() {
        //UPDATE FAVORITES
        removeAllFavorites();

        // Favorites are removed before the lists are cleared, because the removal matches
        // favorites against the entries still held in resultList and dateList.
        PrefsManager.getInstance(appContext).putStringList(resultKey, null);
        resultList.clear();

        PrefsManager.getInstance(appContext).putStringList(titleKey, null);
        titleList.clear();

        PrefsManager.getInstance(appContext).putStringList(dateKey, null);
        dateList.clear();

        PrefsManager.getInstance(appContext).putStringList(colorKey, null);
        colorList.clear();

        PrefsManager.getInstance(appContext).putStringList(storeImagesKey, null);
        storeImagesList.clear();

        PrefsManager.getInstance(appContext).putStringList(favoriteKey, null);
        favoriteList.clear();

        if (historyType == 0) {
            PrefsManager.getInstance(appContext).putStringList(imageDataKey, null);
            imageDataList.clear();
        }

        updateEmptyState();
    }

    //REMOVE ALL FAVORITES
    private void removeAllFavorites() {
        // -5 makes updateFavorites drop every favorite that matches any entry in the current tab's
        // history.
        updateFavorites(-5, false);
    }

    //EXPORT TO CSV DOCUMENT
    private void exportCsv() {
        //CREATE OUTPUT STREAM
        if (exportStream == null) {
            // With no stream yet, this call only opens the system picker for a new CSV document.
            // The chosen file reaches onActivityResult, which opens the stream and re-enters this
            // method through ensureStoragePermission.
            String fileName;

            //CREATED HISTORY
            if (historyType == 1) {
                fileName = "created_history";
            }

            //SCANNED HISTORY
            else {
                fileName = "scanned_history";
            }

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_TITLE, fileName + ".csv");

            // onActivityResult only acts on code 234 with RESULT_OK, so a cancelled picker leaves
            // exportStream null and nothing is written.
            startActivityForResult(intent, 234);
        }

        //WRITE HISTORY TO THE CSV DOCUMENT
        else {
            StringBuilder csvContent = new StringBuilder();
            // Copies are reversed so rows are written oldest first, as stored. The fields
            // themselves are left in display order for the adapter.
            ArrayList<String> titleListClone = new ArrayList<>(titleList);
            ArrayList<String> resultListClone = new ArrayList<>(resultList);
            ArrayList<String> dateListClone = new ArrayList<>(dateList);

            Collections.reverse(titleListClone);
            Collections.reverse(resultListClone);
            Collections.reverse(dateListClone);

            try {
                for (int i = 0; i < titleListClone.size(); i++) {
                    // The stored date value is split on spaces: the first piece becomes the date
                    // column and the second the time column. A value without a space throws here,
                    // and the catch below shows the error toast.
                    String date = dateListClone.get(i).split(" ")[0];
                    String time = dateListClone.get(i).split(" ")[1];
                    // Each field is wrapped in double quotes, so inner double quotes become
                    // apostrophes; for example, say "hi" is written as say 'hi'.
                    String title = titleListClone.get(i).replaceAll("\"", "'");

                    // The "empty" marker means the entry has no title, so the title column falls
                    // back to the parsed display text of the result.
                    if (title.equals("empty"))
                        title = ResultActions.toSpanned(ResultActions.parseResultForDisplay(resultListClone.get(i), activity).getText().replaceAll("\"", "'")).toString();

                    String result = ResultActions.toSpanned(ResultActions.parseResult(resultListClone.get(i), activity).getText().replaceAll("\"", "'")).toString();

                    // Each entry becomes one line of four quoted fields, in the same order as the
                    // header below.
                    csvContent.append("\"" + date + "\",\"" + time + "\",\"" + title + "\",\"" + result + "\"" + "\n");
                }

                // trim drops the trailing newline after the last row. An empty history produces
                // only the header line.
                String writeString = "date,time,title,result\n" + new StringBuilder(csvContent.toString().trim());
                // getBytes uses the platform default charset.
                exportStream.write(writeString.getBytes());
                exportStream.close();
                // Clearing the stream makes the next export start again at the picker.
                exportStream = null;

                ResultActions.showToast(appContext, getString(R.string.successfully));
            } catch (Exception e) {
                ResultActions.showToast(appContext, getString(R.string.error_unknown));
                // The stream is closed and dropped, so the next export asks for a file again.
                try {
                    // If the stream is already closed or null, the exception is ignored so the
                    // reset below still runs.
                    exportStream.close();
                } catch (Exception ignored) {
                }
                exportStream = null;
            }
        }
    }

    // GET CONTEXT
    private void initContext() {
        // Runs from onCreate. The application context is used for preferences, resources and
        // toasts, and the activity is used for permissions, dialogs and navigation.
        activity = getActivity();
        appContext = activity.getApplicationContext();
    }

    //GET GREY COLOR
    private int getGreyColor() {
        return appContext.getResources().getColor(R.color.grey);
    }

    // GET PRIMARY COLOR
    private int getPrimaryColor() {
        return appContext.getResources().getColor(R.color.colorPrimary);
    }

    // FIND VIEWS BY ID
    private void bindViews(View view) {
        // Must run before setupRecyclerView and setupListeners, which use these views.
        recyclerView = view.findViewById(R.id.recycler_view);
        noResultView = view.findViewById(R.id.noResultView);
        chooseButton = view.findViewById(R.id.choose_btn);
        deleteAllButton = view.findViewById(R.id.deleteAll_btn);
        exportButton = view.findViewById(R.id.export_btn);
        scannedTab = view.findViewById(R.id.scanned_res_btn);
        createdTab = view.findViewById(R.id.created_res_btn);
        blackForeground = view.findViewById(R.id.blackForeground);
    }

    // SETUP RECYCLER VIEW
    private void setupRecyclerView() {
        // INITIALIZE ARRAY LISTS
        resultList = new ArrayList<>();
        // The lists are created once here; loadHistory only clears and refills these same objects.
        // The adapter receives the result, title, date and favorite lists.
        titleList = new ArrayList<>();
        dateList = new ArrayList<>();
        colorList = new ArrayList<>();
        storeImagesList = new ArrayList<>();
        favoriteList = new ArrayList<>();
        imageDataList = new ArrayList<>();

        // INITIALIZE HISTORY ADAPTER
        adapter = new HistoryAdapter(appContext, activity, resultList, titleList, dateList, favoriteList, true);

        // SET LAYOUT MANAGER
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext));

        // SET ADAPTER
        recyclerView.setAdapter(adapter);

        // The lists are still empty at this point, so updateEmptyState shows the no-result view
        // until setUserVisibleHint loads the data.
        exportButton.hide();
        deleteAllButton.hide();
        updateEmptyState();
    }

    private void setupListeners() {
        // Positions passed by the adapter are display positions (newest first), which is how all
        // the list code below indexes them.
        adapter.setActionListener(new HistoryAdapter.ActionListener() {
            @Override
            public void onDeleteClick(final int position) {
                // The entry is deleted only after the user confirms.
                DialogHelper.showConfirmDialog(activity, null, getString(R.string.delete_message_item), getString(R.string.yes), getString(R.string.no), true,
                        new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                deleteItem(position);
                            }
                        });
            }

            @Override
            public void onItemLongClick(int position) {
            }

            @Override
            public void onStarToggled(int position, boolean isStarToggled) {
                // The argument is negated before use, so the negated value is both the stored flag
                // and the add-or-remove choice. For example, if the adapter passes false, the
                // entry is stored as "true" and added to favorites.
                isStarToggled = !isStarToggled;

                // Same reverse, save and reverse-back pattern as deleteItem, so only the flag at
                // this display position changes in storage.
                PrefsManager.getInstance(appContext).putStringList(favoriteKey, null);
                favoriteList.set(position, String.valueOf(isStarToggled));
                Collections.reverse(favoriteList);
                PrefsManager.getInstance(appContext).putStringList(favoriteKey, favoriteList);
                Collections.reverse(favoriteList);

                updateFavorites(position, isStarToggled);

                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                // The display position and the entry's strings are passed on; created history has
                // no image data and sends the "empty" marker.
                String result = resultList.get(position);
                String imageData = historyType == 0 ? imageDataList.get(position) : "empty";
                String storeImages = storeImagesList.get(position);
                String color = colorList.get(position);
                ResultNavigator.getInstance().openResult(activity, position, result, imageData, storeImages, color);
            }

            @Override
            public void onEditClick(final String previousTitle, final int position) {
                try {
                    // The field is pre-filled with the current title. Any failure while building
                    // the dialog shows a restart-app toast instead.
                    final EditText input = new EditText(activity);
                    input.setText(previousTitle);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle(R.string.change_title);
                    dialog.setView(input);
                    dialog.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String title = input.getText().toString();
                            // An empty title falls back to the no-title marker, so the row shows
                            // the content again.
                            if (title.isEmpty())
                                title = "empty";

                            //SET TITLE TO THE LOCAL LIST AND SHARED PREFERENCES
                            PrefsManager.getInstance(appContext).putStringList(titleKey, null);
                            titleList.set(position, title);
                            Collections.reverse(titleList);
                            PrefsManager.getInstance(appContext).putStringList(titleKey, titleList);
                            Collections.reverse(titleList);

                            //UPDATE FAVORITES
                            if (favoriteList.get(position).equals("true")) {
                                ArrayList<String> titleListOfFavorites = PrefsManager.getInstance(appContext).getStringList("title_list_of_favorites");
                                ArrayList<String> resultListOfFavorites = PrefsManager.getInstance(appContext).getStringList("result_list_of_favorites");
                                ArrayList<String> dateListOfFavorites = PrefsManager.getInstance(appContext).getStringList("date_list_of_favorites");

                                //SEARCH FOR ITEM IN THE FAVORITES
                                for (int i = 0; i < resultListOfFavorites.size(); i++) {
                                    if (resultList.get(position).equals(resultListOfFavorites.get(i))
                                            && (dateList.get(position).equals(dateListOfFavorites.get(i)))) {
                                        PrefsManager.getInstance(appContext).putStringList("title_list_of_favorites", null);
                                        titleListOfFavorites.set(i, title);
                                        PrefsManager.getInstance(appContext).putStringList("title_list_of_favorites", titleListOfFavorites);
                                        break;
                                    }
                                }
                            }

                            //UPDATE VIEW
                            updateEmptyState();
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, null);
                    dialog.create().show();
                } catch (Exception e) {
                    ResultActions.showToast(appContext, getString(R.string.error_restart_app));
                }
            }
        });

        scannedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected tab is highlighted in the primary colour and the other tab in grey.
                scannedTab.setBackgroundColor(getPrimaryColor());
                createdTab.setBackgroundColor(getGreyColor());

                // All keys are switched before loadHistory, because loadHistory reads with
                // whatever keys are set at the time.
                historyType = 0; //scanned history

                //SHARED PREFERENCES KEYS
                resultKey = "result_list_of_scanned";
                titleKey = "title_list_of_scanned";
                dateKey = "date_list_of_scanned";
                colorKey = "color_list_of_scanned";
                storeImagesKey = "store_images_list_of_scanned";
                favoriteKey = "is_favorite_of_scanned";
                imageDataKey = "image_data_of_scanned";

                //SETUP LISTS
                loadHistory();

                Log.d("EEE3_arraylist", String.valueOf(resultList.size()));
                Log.d("EEE3_arrayIsStoreImag", String.valueOf(storeImagesList.size()));
                Log.d("EEE3_arrayImageDataList", String.valueOf(imageDataList.size()));

                //SETUP EMPTY STATE
                updateEmptyState();
            }
        });

        createdTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannedTab.setBackgroundColor(getGreyColor());
                createdTab.setBackgroundColor(getPrimaryColor());

                // Created history, so image data is neither read into rows nor written on delete.
                historyType = 1; //created history

                //SHARED PREFERENCES KEYS
                resultKey = "result_list_of_created";
                titleKey = "title_list_of_created";
                dateKey = "date_list_of_created";
                colorKey = "color_list_of_created";
                storeImagesKey = "store_images_list_of_created";
                favoriteKey = "is_favorite_of_created";
                //image data is not used for created history
                imageDataKey = "image_data_of_scanned";

                //SETUP LISTS
                loadHistory();

                Log.d("EEE3_arraylist", String.valueOf(resultList.size()));
                Log.d("EEE3_arrayIsStoreImag", String.valueOf(storeImagesList.size()));
                Log.d("EEE3_arrayImageDataList", String.valueOf(imageDataList.size()));

                //SETUP EMPTY STATE
                updateEmptyState();
            }
        });

        //CHOOSE BUTTON
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the closed state and the open menu, with the export and
                // delete-all buttons shown over the overlay.
                if (selectMode == 1) {
                    selectMode = 0;
                    chooseButton.setImageResource(R.drawable.ic_more_btn);
                    blackForeground.setVisibility(View.GONE);

                    exportButton.hide();
                    deleteAllButton.hide();
                } else {
                    selectMode = 1;
                    chooseButton.setImageResource(R.drawable.ic_close_btn);
                    blackForeground.setVisibility(View.VISIBLE);

                    // The export path uses ACTION_CREATE_DOCUMENT, which needs API 19 (KitKat); on
                    // older systems only delete-all appears.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        exportButton.show();
                    }

                    deleteAllButton.show();
                }
            }
        });

        //BLACK FOREGROUND
        blackForeground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the overlay always closes the menu, whatever the current selectMode.
                selectMode = 0;
                chooseButton.setImageResource(R.drawable.ic_more_btn);
                blackForeground.setVisibility(View.GONE);

                exportButton.hide();
                deleteAllButton.hide();
            }
        });

        //DELETE ALL BUTTON
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Everything in the current tab is cleared only after the user confirms.
                DialogHelper.showConfirmDialog(activity, null, getString(R.string.delete_message_all), getString(R.string.yes), getString(R.string.no), true,
                        new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                deleteAll();
                            }
                        });
            }
        });

        //EXPORT BUTTON
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After confirmation, the export chain starts with the permission check.
                DialogHelper.showConfirmDialog(activity, null, getString(R.string.save_message_all), getString(R.string.yes), getString(R.string.no), true,
                        new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                ensureStoragePermission();
                            }
                        });
            }
        });
    }

    //SHOW NO SCANS
    @SuppressLint("RestrictedApi")
    private void updateEmptyState() {
        // An empty history hides the list and every action button and shows the no-result text.
        if (resultList.isEmpty()) {
            noResultView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            chooseButton.setVisibility(View.INVISIBLE);
            deleteAllButton.hide();
            exportButton.hide();
            blackForeground.setVisibility(View.GONE);
        } else {
            noResultView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            chooseButton.setVisibility(View.VISIBLE);
            chooseButton.setImageResource(R.drawable.ic_more_btn);

            // With entries present, selectMode is reset and the choose icon set back to "more", so
            // the next tap on it opens the menu.
            selectMode = 0;
        }

        // Called after every change to the lists, so the adapter redraws from their current
        // contents.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker result with code 234 and RESULT_OK is handled here.
        if (requestCode == 234 && resultCode == Activity.RESULT_OK) {
            try {
                // Opens the picked document, then re-enters the export chain; with permission
                // held, exportCsv now finds a stream and writes. A failure here, such as missing
                // data, is only printed, and exportStream stays as it was.
                exportStream = appContext.getContentResolver().openOutputStream(data.getData());
                ensureStoragePermission();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context must be ready before onCreateView, because setupRecyclerView and the
        // listeners use it.
        initContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: views are bound first, then the lists and adapter are built, then
        // the listeners are attached to the adapter and buttons.
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        bindViews(view);

        setupRecyclerView();

        setupListeners();

        return view;
    }

    /**
     * Reloads the stored lists each time the tab becomes visible, so that every action acts on the
     * entry shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Reloads from preferences with the current tab's keys and then refreshes the view
            // state.
            loadHistory();
            updateEmptyState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each returned permission is checked. When write access is granted,
        // ensureStoragePermission now sees it held and continues to exportCsv; otherwise a toast
        // is shown.
        if (requestCode == 234) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // GRANTED - EXPORT CSV
                        ensureStoragePermission();
                    } else {
                        ResultActions.showToast(appContext, getString(R.string.permission_not_granted));
                    }
                }
            }
        }
    }
}
