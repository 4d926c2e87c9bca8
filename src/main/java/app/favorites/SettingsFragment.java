/*
 * Builds the settings page: onCreateView inflates the layout, takes the hosting activity and the
 * PrefsManager instance, then binds eight switches to boolean preferences and wires the language
 * and share rows. Each switch writes its preference the moment it is flipped, so the page has no
 * save step. The language dialog stores a code and recreates the activity. The activity and prefs
 * fields are set in onCreateView and read later by every listener, so the listeners only work once
 * that method has run.
 */
package app.favorites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.galtator.barcodescanner.pro.R;

import app.actions.ResultActions;
import app.prefs.PrefsManager;

import java.util.Locale;

/**
 * The settings page: a switch for each preference the scanner reads, the language and sharing
 * the app.
 */
public class SettingsFragment extends Fragment {

    /**
     * Set in onCreateView and used later by the language dialog and the share listener, so it is
     * the activity the page was created in.
     */
    private Activity activity;
    private PrefsManager prefs;

    /**
     * Each switch starts from the default that the preference's readers use.
     */
    private void bindSwitch(View view, int id, final String key, boolean defaultValue) {
        CompoundButton toggle = view.findViewById(id);
        // The stored value is applied before the listener is attached, so setting the starting
        // state does not write the preference back.
        toggle.setChecked(prefs.getBoolean(key, defaultValue));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.putBoolean(key, checked);
            }
        });
    }

    /**
     * The chosen code is stored as "language" and the main screen recreated, which applies it;
     * "dark_switched" brings the main screen back on this page.
     */
    private void chooseLanguage() {
        // The same array gives both the dialog rows and the stored value, so the index that the
        // dialog reports picks the matching code.
        final String[] codes = getResources().getStringArray(R.array.languages_codes);
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            Locale locale = new Locale(codes[i]);
            // Each language is named in its own language; for example, the code "de" is shown as
            // "Deutsch".
            names[i] = locale.getDisplayLanguage(locale);
        }
        new AlertDialog.Builder(activity, R.style.DialogTheme)
                .setTitle(R.string.setting_language)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.putString("language", codes[which]);
                        // Both values are written before recreate, so the recreated activity finds
                        // the new language and the flag that returns it to this page.
                        prefs.putBoolean("dark_switched", true);
                        activity.recreate();
                    }
                })
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        activity = getActivity();
        prefs = PrefsManager.getInstance(activity.getApplicationContext());
        // Four preferences default to on (vibrate, save_history, store_images, take_photo) and
        // four to off; a default changed here must match the one used where the preference is
        // read.
        bindSwitch(view, R.id.vibrate_switch, "vibrate", true);
        bindSwitch(view, R.id.sound_switch, "sound", false);
        bindSwitch(view, R.id.copy_switch, "copy", false);
        bindSwitch(view, R.id.open_url_switch, "open_url", false);
        bindSwitch(view, R.id.bulk_mode_switch, "bulk_mode", false);
        bindSwitch(view, R.id.save_history_switch, "save_history", true);
        bindSwitch(view, R.id.store_images_switch, "store_images", true);
        bindSwitch(view, R.id.take_photo_switch, "take_photo", true);
        view.findViewById(R.id.language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseLanguage();
            }
        });
        view.findViewById(R.id.share_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultActions.shareApp(activity);
            }
        });
        return view;
    }
}
