/*
 * Shows one decoded scan result. The raw text comes in through intent extras and is parsed by
 * ResultActions.parseResult into a type index and formatted text. That index decides the title,
 * the icon, which of five action slots are shown and what each slot does. onCreate runs
 * initContext, bindViews, populateResult and setupClickListeners in that order, because populating
 * needs the toolbar and views bound and the click handlers read the action codes and parsedResult
 * that populating fills. The code image is either read from a stored file or drawn by a
 * BarcodeBitmapTask, and saving may pass through a storage permission request and a chosen output
 * stream, with both callbacks re-entering saveQrImage.
 */
package com.galtator.barcodescanner.pro.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galtator.barcodescanner.pro.R;

import app.actions.BarcodeBitmapTask;
import app.actions.PositionedString;
import app.actions.ResultActions;
import app.result.type.ResultType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds five action slots as parallel sets of button, label, row layout and type code; slot N's
 * layout visibility decides whether it is shown, and its type code is what its button passes to
 * handleResultAction.
 */
public class ResultActivity extends AppCompatActivity {

    /**
     * Buttons for the fixed save, share and copy actions, followed by the buttons of the five
     * configurable action slots.
     */
    private FloatingActionButton saveButton;
    private FloatingActionButton shareQrButton;
    private FloatingActionButton copyButton;
    private FloatingActionButton shareTextButton;
    private FloatingActionButton action1Button;
    private FloatingActionButton action2Button;
    private FloatingActionButton action3Button;
    private FloatingActionButton action4Button;
    private FloatingActionButton action5Button;
    private TextView resultTextView;
    /**
     * Bitmap of the code now on screen; null until loadQrImage has decoded the stored file or the
     * background task has called back, and it is what share and save pass on.
     */
    private Bitmap qrBitmap;
    private TextView titleTextView;
    private TextView typeTextView;
    private ImageView resultIconView;
    /**
     * Raw scanned text from the resultStr_ extra, kept unformatted so the field patterns and
     * action handlers see the original fields rather than the display text.
     */
    String resultString;
    /**
     * Whether the image section is shown; it defaults to true and is replaced only when the
     * isStoreImage_ extra is present, where any text other than "true" in any letter case gives
     * false.
     */
    Boolean storeImage;
    /**
     * Destination stream opened for request code 123; saveQrImage hands it to saveImage once and
     * then clears it, so each chosen destination serves one save only.
     */
    OutputStream outputStream = null;
    private Activity activity;
    private Context context;
    /**
     * ResultType action codes for each slot, read by the matching button's listener at click time;
     * a code only matters while its slot's layout is visible.
     */
    private int action1Type;
    private int action2Type;
    private int action3Type;
    private int action4Type;
    private int action5Type;
    /**
     * Label under each slot's button, set together with the button image whenever a slot is
     * filled.
     */
    TextView action1Text;
    TextView action2Text;
    TextView action3Text;
    TextView action4Text;
    TextView action5Text;
    /**
     * Row container of each slot; its visibility is what shows or hides the whole slot.
     */
    LinearLayout action1Layout;
    LinearLayout action2Layout;
    LinearLayout action3Layout;
    LinearLayout action4Layout;
    LinearLayout action5Layout;
    ImageView qrImageView;
    /**
     * Path of a stored image from the imageFile_ extra; null or the text "empty" makes loadQrImage
     * draw the code instead of reading a file.
     */
    String imagePath;
    /**
     * Foreground color as a packed ARGB int, handed to BarcodeBitmapTask before any image is
     * drawn.
     */
    int currentColor;
    /**
     * Parse result whose index selects the branch in populateResult and the barcode or QR
     * rendering in loadQrImage, and is passed to every action handler.
     */
    PositionedString parsedResult;
    private LinearLayout imageResultLayout;

    /**
     * Saves only when write storage permission is already held; otherwise it asks with request
     * code 445, and onRequestPermissionsResult calls back here once the user grants it, so the
     * save finishes after the user accepts.
     */
    private void saveQrImage() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 445);
        } else {
            ResultActions.saveImage(activity, resultString, qrBitmap, outputStream);
            // Cleared after the call so a later save never reuses a stream that was already handed
            // to saveImage.
            outputStream = null;
        }
    }

    /**
     * Fills slots 3 to 5 with shop search actions chosen by the country code of the device locale;
     * it is called only for plain barcodes, not ISBN codes. Each case makes a slot's layout and
     * button visible, stores its action code, and sets its image and label. A country that is not
     * listed, or an empty code, matches no case and leaves the three slots hidden, as
     * populateResult left them.
     */
    private void configureActionsByCountry() {

        // The country comes from the configuration's locale region, so the same language with
        // region IN fills two slots, while with region GB it fills three.
        switch (context.getResources().getConfiguration().locale.getCountry()) {

            // These fourteen countries share one case and get slots 3 and 4 only, so slot 5 stays
            // hidden.
            case "AE":
            case "BG":
            case "NL":
            case "SG":
            case "FR":
            case "GR":
            case "ID":
            case "IT":
            case "KR":
            case "PL":
            case "PT":
            case "ES":
            case "TR":
            case "MX":
                action3Layout.setVisibility(View.VISIBLE);
                action3Type = ResultType.ACTION_AMAZON;
                action3Button.setVisibility(View.VISIBLE);
                action3Button.setImageResource(R.drawable.ic_amazon);
                action3Text.setText(R.string.action_amazon);
                action4Layout.setVisibility(View.VISIBLE);
                action4Type = ResultType.ACTION_EBAY;
                action4Button.setVisibility(View.VISIBLE);
                action4Button.setImageResource(R.drawable.ic_ebay);
                action4Text.setText(R.string.action_ebay);
                break;

            // Only slot 3 is filled here; slots 4 and 5 stay hidden.
            case "UA":
                action3Layout.setVisibility(View.VISIBLE);
                action3Type = ResultType.ACTION_AMAZON;
                action3Button.setVisibility(View.VISIBLE);
                action3Button.setImageResource(R.drawable.ic_amazon);
                action3Text.setText(R.string.action_amazon);
                break;

            // All three slots are filled, with slot 5 holding a shop action used only by this
            // case.
            case "CN":
                action3Layout.setVisibility(View.VISIBLE);
                action3Type = ResultType.ACTION_AMAZON;
                action3Button.setVisibility(View.VISIBLE);
                action3Button.setImageResource(R.drawable.ic_amazon);
                action3Text.setText(R.string.action_amazon);
                action4Layout.setVisibility(View.VISIBLE);
                action4Type = ResultType.ACTION_EBAY;
                action4Button.setVisibility(View.VISIBLE);
                action4Button.setImageResource(R.drawable.ic_ebay);
                action4Text.setText(R.string.action_ebay);
                action5Layout.setVisibility(View.VISIBLE);
                action5Type = ResultType.ACTION_TAOBAO;
                action5Button.setVisibility(View.VISIBLE);
                action5Button.setImageResource(R.drawable.ic_taobao);
                action5Text.setText(R.string.action_taobao);
                break;

            // Both countries share all three slots, with slot 5 holding a shop action set only
            // here.
            case "US":
            case "CA":
                action3Layout.setVisibility(View.VISIBLE);
                action3Type = ResultType.ACTION_AMAZON;
                action3Button.setVisibility(View.VISIBLE);
                action3Button.setImageResource(R.drawable.ic_amazon);
                action3Text.setText(R.string.action_amazon);
                action4Layout.setVisibility(View.VISIBLE);
                action4Type = ResultType.ACTION_EBAY;
                action4Button.setVisibility(View.VISIBLE);
                action4Button.setImageResource(R.drawable.ic_ebay);
                action4Text.setText(R.string.action_ebay);
                action5Layout.setVisibility(View.VISIBLE);
                action5Type = ResultType.ACTION_WALMART;
                action5Button.setVisibility(View.VISIBLE);
                action5Button.setImageResource(R.drawable.ic_walmart);
                action5Text.setText(R.string.action_walmart);
                break;

            case "GB":
                action3Layout.setVisibility(View.VISIBLE);
                action3Type = ResultType.ACTION_AMAZON;
                action3Button.setVisibility(View.VISIBLE);
                action3Button.setImageResource(R.drawable.ic_amazon);
                action3Text.setText(R.string.action_amazon);
                action4Layout.setVisibility(View.VISIBLE);
                action4Type = ResultType.ACTION_EBAY;
                action4Button.setVisibility(View.VISIBLE);
                action4Button.setImageResource(R.drawable.ic_ebay);
                action4Text.setText(R.string.action_ebay);
                action5Layout.setVisibility(View.VISIBLE);
                action5Type = ResultType.ACTION_TESCO;
                action5Button.setVisibility(View.VISIBLE);
                action5Button.setImageResource(R.drawable.ic_tesco);
                action5Text.setText(R.string.action_tesco);
                break;

            // Slot 4 gets a shop action used only by this case, in place of the one most other
            // cases put there, and slot 5 stays hidden.
            case "IN":
                action3Layout.setVisibility(View.VISIBLE);
                action3Type = ResultType.ACTION_AMAZON;
                action3Button.setVisibility(View.VISIBLE);
                action3Button.setImageResource(R.drawable.ic_amazon);
                action3Text.setText(R.string.action_amazon);
                action4Layout.setVisibility(View.VISIBLE);
                action4Type = ResultType.ACTION_FLIPKART;
                action4Button.setVisibility(View.VISIBLE);
                action4Button.setImageResource(R.drawable.ic_flipkart);
                action4Text.setText(R.string.action_flipkart);
                break;

            case "AU":
                action3Layout.setVisibility(View.VISIBLE);
                action3Type = ResultType.ACTION_AMAZON;
                action3Button.setVisibility(View.VISIBLE);
                action3Button.setImageResource(R.drawable.ic_amazon);
                action3Text.setText(R.string.action_amazon);
                action4Layout.setVisibility(View.VISIBLE);
                action4Type = ResultType.ACTION_EBAY;
                action4Button.setVisibility(View.VISIBLE);
                action4Button.setImageResource(R.drawable.ic_ebay);
                action4Text.setText(R.string.action_ebay);
                action5Layout.setVisibility(View.VISIBLE);
                action5Type = ResultType.ACTION_WOOLWORTHS;
                action5Button.setVisibility(View.VISIBLE);
                action5Button.setImageResource(R.drawable.ic_woolworths);
                action5Text.setText(R.string.action_woolworths);
                break;

            case "DE":
                action3Layout.setVisibility(View.VISIBLE);
                action3Type = ResultType.ACTION_AMAZON;
                action3Button.setVisibility(View.VISIBLE);
                action3Button.setImageResource(R.drawable.ic_amazon);
                action3Text.setText(R.string.action_amazon);
                action4Layout.setVisibility(View.VISIBLE);
                action4Type = ResultType.ACTION_EBAY;
                action4Button.setVisibility(View.VISIBLE);
                action4Button.setImageResource(R.drawable.ic_ebay);
                action4Text.setText(R.string.action_ebay);
                action5Layout.setVisibility(View.VISIBLE);
                action5Type = ResultType.ACTION_OTTO;
                action5Button.setVisibility(View.VISIBLE);
                action5Button.setImageResource(R.drawable.ic_otto);
                action5Text.setText(R.string.action_otto);
                break;


            case "JP":
                action3Layout.setVisibility(View.VISIBLE);
                action3Type = ResultType.ACTION_AMAZON;
                action3Button.setVisibility(View.VISIBLE);
                action3Button.setImageResource(R.drawable.ic_amazon);
                action3Text.setText(R.string.action_amazon);
                action4Layout.setVisibility(View.VISIBLE);
                action4Type = ResultType.ACTION_EBAY;
                action4Button.setVisibility(View.VISIBLE);
                action4Button.setImageResource(R.drawable.ic_ebay);
                action4Text.setText(R.string.action_ebay);
                action5Layout.setVisibility(View.VISIBLE);
                action5Type = ResultType.ACTION_RAKUTEN;
                action5Button.setVisibility(View.VISIBLE);
                action5Button.setImageResource(R.drawable.ic_rakuten);
                action5Text.setText(R.string.action_rakuten);
                break;

            case "BR":
                action3Layout.setVisibility(View.VISIBLE);
                action3Type = ResultType.ACTION_AMAZON;
                action3Button.setVisibility(View.VISIBLE);
                action3Button.setImageResource(R.drawable.ic_amazon);
                action3Text.setText(R.string.action_amazon);
                action4Layout.setVisibility(View.VISIBLE);
                action4Type = ResultType.ACTION_EBAY;
                action4Button.setVisibility(View.VISIBLE);
                action4Button.setImageResource(R.drawable.ic_ebay);
                action4Text.setText(R.string.action_ebay);
                action5Layout.setVisibility(View.VISIBLE);
                action5Type = ResultType.ACTION_MERCADO_LIVRE;
                action5Button.setVisibility(View.VISIBLE);
                action5Button.setImageResource(R.drawable.ic_mercado_livre);
                action5Text.setText(R.string.action_mercado_livre);
                break;

            // Slot 4 is not set here, so it stays hidden while slots 3 and 5 are shown.
            case "RU":
                action3Layout.setVisibility(View.VISIBLE);
                action3Type = ResultType.ACTION_AMAZON;
                action3Button.setVisibility(View.VISIBLE);
                action3Button.setImageResource(R.drawable.ic_amazon);
                action3Text.setText(R.string.action_amazon);
                action5Layout.setVisibility(View.VISIBLE);
                action5Type = ResultType.ACTION_OZON;
                action5Button.setVisibility(View.VISIBLE);
                action5Button.setImageResource(R.drawable.ic_ozon);
                action5Text.setText(R.string.action_ozon);
                break;
        }
    }

    /**
     * Shows the stored image file if it can be read,
     * otherwise creates the code image with a background
     * task and sets it to the image view
     */
    private void loadQrImage(String qrContent, String path) {
        // A decode failure retries with the "empty" marker, which goes straight to the drawing
        // branch, so the recursion is at most one level deep. For example, a path to a deleted
        // file makes decodeImageFile return null, and the code is then redrawn from qrContent.
        if (null != path && !path.equals("empty")) {
            Bitmap storedBitmap = this.decodeImageFile(path);
            if (null == storedBitmap) {
                this.loadQrImage(qrContent, "empty");
            } else {
                qrImageView.setImageBitmap(storedBitmap);
                // Kept so that share and save use the same bitmap the view shows.
                qrBitmap = storedBitmap;
            }
        } else {
            BarcodeBitmapTask task = new BarcodeBitmapTask();
            // Barcode and ISBN results are drawn as linear barcodes and every other type as a QR
            // code; the index comes from parsedResult, so populateResult must parse before calling
            // this.
            if (parsedResult.getIndex() == ResultType.TYPE_BARCODE || parsedResult.getIndex() == ResultType.TYPE_ISBN) {
                task.setBarcodeContent(qrContent);
            } else {
                task.setQrContent(qrContent);
            }
            // The listener fires only after the task finishes, so until then qrBitmap keeps its
            // earlier value, which is null on first load.
            task.setListener(new BarcodeBitmapTask.BitmapListener() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    qrBitmap = bitmap;
                    qrImageView.setImageBitmap(bitmap);
                }
            });
            task.execute();
        }
    }

    /**
     * Reads the extras, parses the result, sets the header and action slots, then starts the image
     * load and shows the formatted text. Every slot is hidden first, and each type branch shows
     * only the slots it fills, so no slot appears with a code from a branch that did not run. A
     * type index that matches no branch leaves all five slots hidden but still shows the text and
     * image.
     */
    @SuppressLint("RestrictedApi")
    private void populateResult() {

        // getSupportActionBar returns a bar here only because bindViews set the toolbar as the
        // action bar first.
        getSupportActionBar().setTitle(getString(R.string.result));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extras.getInt("position");
            resultString = extras.getString("resultStr_");
            imagePath = extras.getString("imageFile_");
            // Defaults: the image section is shown and the code is drawn in black unless the
            // extras say otherwise.
            storeImage = true;
            String storeImageStr = extras.getString("isStoreImage_");
            if (null != storeImageStr) {
                storeImage = Boolean.parseBoolean(storeImageStr);
            }
            currentColor = Color.BLACK;
            String currentColorStr = extras.getString("currentColor_");
            if (null != currentColorStr) {
                // A value that is not a decimal int, such as "#FF0000", throws and leaves black in
                // place; a packed value such as "-65536" gives opaque red.
                try {
                    currentColor = Integer.parseInt(currentColorStr);
                } catch (Exception e) {
                    // Nothing to do!
                }
            }

            if (!storeImage) {
                // Image is not stored, hide its section
                imageResultLayout.setVisibility(View.GONE);
            }
        }

        // With no extras at all, resultString is still null and currentColor keeps the int default
        // of zero when they reach the calls below.
        parsedResult = ResultActions.parseResult(resultString, activity);

        String formattedResultString = parsedResult.getText();

        // Set on the task class before loadQrImage starts a task, so the drawn code uses this
        // color.
        BarcodeBitmapTask.setForegroundColor(currentColor);
        // All slots start hidden; the branches below show just the ones that apply to the parsed
        // type.
        action1Layout.setVisibility(View.GONE);
        action2Layout.setVisibility(View.GONE);
        action3Layout.setVisibility(View.GONE);
        action4Layout.setVisibility(View.GONE);
        action5Layout.setVisibility(View.GONE);

        // Each branch sets the type and title labels and fills slots from slot 1 upward; the type
        // label only tells barcode from QR code, while the title names the kind of content.
        if (parsedResult.getIndex() == ResultType.TYPE_PLAIN_TEXT) {
            typeTextView.setText(R.string.scanned_type_qrcode);
            titleTextView.setText(R.string.result_text);

            action1Type = ResultType.ACTION_SEARCH;
            action1Layout.setVisibility(View.VISIBLE);
            action1Button.setImageResource(R.drawable.ic_search_web);
            action1Text.setText(R.string.search);
        } else if (parsedResult.getIndex() == ResultType.TYPE_WEB) {
            typeTextView.setText(R.string.scanned_type_qrcode);
            titleTextView.setText(R.string.result_url);
            resultIconView.setImageResource(R.drawable.ic_web);
            action1Type = ResultType.ACTION_VISIT;
            action1Layout.setVisibility(View.VISIBLE);
            action1Button.setImageResource(R.drawable.ic_web);
            action1Text.setText(R.string.action_visit);
        } else if (parsedResult.getIndex() == ResultType.TYPE_VIDEO) {
            typeTextView.setText(R.string.scanned_type_qrcode);
            titleTextView.setText(R.string.result_youtube);
            resultIconView.setImageResource(R.drawable.ic_video);
            action1Type = ResultType.ACTION_VISIT;
            action1Layout.setVisibility(View.VISIBLE);
            action1Button.setImageResource(R.drawable.ic_web);
            action1Text.setText(R.string.action_visit);
        } else if (parsedResult.getIndex() == ResultType.TYPE_CALL) {
            typeTextView.setText(R.string.scanned_type_qrcode);
            titleTextView.setText(R.string.result_phone);
            resultIconView.setImageResource(R.drawable.ic_call);
            action1Type = ResultType.ACTION_CALL;
            action2Type = ResultType.ACTION_ADD_CONTACT;
            action1Layout.setVisibility(View.VISIBLE);
            action2Layout.setVisibility(View.VISIBLE);
            action1Button.setImageResource(R.drawable.ic_call);
            action1Text.setText(R.string.action_call);
            action2Button.setImageResource(R.drawable.ic_contact);
            action2Text.setText(R.string.action_add_contact);
            action3Type = ResultType.ACTION_SEND_SMS;
            action3Layout.setVisibility(View.VISIBLE);
            action3Button.setImageResource(R.drawable.ic_sms);
            action3Text.setText(R.string.action_send_sms);
        } else if (parsedResult.getIndex() == ResultType.TYPE_EMAIL) {
            typeTextView.setText(R.string.scanned_type_qrcode);
            titleTextView.setText(R.string.result_email);
            resultIconView.setImageResource(R.drawable.ic_email);
            action1Type = ResultType.ACTION_SEND_EMAIL;
            action1Layout.setVisibility(View.VISIBLE);
            action1Button.setImageResource(R.drawable.ic_email);
            action1Text.setText(R.string.action_send_email);
        } else if (parsedResult.getIndex() == ResultType.TYPE_BARCODE) {
            typeTextView.setText(R.string.scanned_type_barcode);
            titleTextView.setText(R.string.result_barcode);
            resultIconView.setImageResource(R.drawable.ic_barcode);
            action1Type = ResultType.ACTION_SEARCH;
            action2Type = ResultType.ACTION_SHOPPING;
            action1Layout.setVisibility(View.VISIBLE);
            action1Button.setImageResource(R.drawable.ic_search_web);
            action1Text.setText(R.string.search);
            action2Layout.setVisibility(View.VISIBLE);
            action2Button.setImageResource(R.drawable.ic_shopping);
            action2Text.setText(R.string.action_shopping);
            configureActionsByCountry();
        } else if (parsedResult.getIndex() == ResultType.TYPE_ISBN) {
            typeTextView.setText(R.string.scanned_type_barcode);
            titleTextView.setText(R.string.result_isbn);
            resultIconView.setImageResource(R.drawable.ic_barcode);
            action1Type = ResultType.ACTION_SEARCH;
            action2Type = ResultType.ACTION_BOOK_SEARCH;
            action1Layout.setVisibility(View.VISIBLE);
            action1Button.setImageResource(R.drawable.ic_search_web);
            action1Text.setText(R.string.search);
            action2Layout.setVisibility(View.VISIBLE);
            action2Button.setImageResource(R.drawable.ic_book);
            action2Text.setText(R.string.action_book_search);
        } else if (parsedResult.getIndex() == ResultType.TYPE_WIFI) {
            typeTextView.setText(R.string.scanned_type_qrcode);
            titleTextView.setText(R.string.result_wifi);
            resultIconView.setImageResource(R.drawable.ic_wifi);
            action1Type = ResultType.ACTION_WIFI;
            action1Layout.setVisibility(View.VISIBLE);
            action1Button.setImageResource(R.drawable.ic_wifi);
            action1Text.setText(R.string.action_wifi);
        } else if (parsedResult.getIndex() == ResultType.TYPE_SMS) {
            typeTextView.setText(R.string.scanned_type_qrcode);
            titleTextView.setText(R.string.result_sms);
            resultIconView.setImageResource(R.drawable.ic_sms);
            action1Type = ResultType.ACTION_ADD_CONTACT;
            action2Type = ResultType.ACTION_SEND_SMS;
            action1Button.setImageResource(R.drawable.ic_contact);
            action1Layout.setVisibility(View.VISIBLE);
            action1Text.setText(R.string.action_add_contact);
            action2Button.setImageResource(R.drawable.ic_sms);
            action2Layout.setVisibility(View.VISIBLE);
            action2Text.setText(R.string.action_send_sms);
        } else if (parsedResult.getIndex() == ResultType.TYPE_VCARD) {
            // Each contact field found enables its slot: a phone fills slots 1 and 2, a URL slot
            // 3, an email slot 4 and an address slot 5.
            String phoneSplit;
            String adrSplit = "";
            String emailSplit;
            String phone = "";
            typeTextView.setText(R.string.scanned_type_qrcode);
            titleTextView.setText(R.string.result_vcard);
            resultIconView.setImageResource(R.drawable.ic_vcard);
            // Cards are told apart by a BEGIN:VCARD marker in all upper or all lower case; any
            // other casing, such as Begin:VCard, takes the MECARD branch.
            if (resultString.contains("BEGIN:VCARD") || resultString.contains("begin:vcard")) {

                // The pattern works line by line, because dot does not match a line break, and the
                // greedy part before the colon runs to the last colon on the line; for
                // "TEL;TYPE=CELL:+1 555", group 1 is "+1 555".
                Matcher matcherPhone = Pattern.compile("TEL.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(resultString);
                while (matcherPhone.find()) {
                    // Each match adds a newline and then the value, so phone is non-empty after
                    // the first TEL line and the check below passes for every match, even one with
                    // nothing after the colon.
                    phone = phone + "\n" + matcherPhone.group(1);
                    if (!phone.equals("")) {
                        action1Type = ResultType.ACTION_CALL;
                        action2Type = ResultType.ACTION_ADD_CONTACT;
                        action1Layout.setVisibility(View.VISIBLE);
                        action1Button.setImageResource(R.drawable.ic_call);
                        action1Text.setText(R.string.action_call);
                        action2Layout.setVisibility(View.VISIBLE);
                        action2Button.setImageResource(R.drawable.ic_contact);
                        action2Text.setText(R.string.action_add_contact);
                    }
                }
                Log.d("TEEEE", phone);
                // Email lines follow the same per-line, last-colon rule as phone lines, but here
                // the value itself must be non-empty to show slot 4.
                Matcher matcherEmail = Pattern.compile("EMAIL.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(resultString);
                while (matcherEmail.find()) {
                    emailSplit = matcherEmail.group(1);
                    if (!emailSplit.equals("")) {
                        action4Type = ResultType.ACTION_SEND_EMAIL;
                        action4Layout.setVisibility(View.VISIBLE);
                        action4Button.setImageResource(R.drawable.ic_email);
                        action4Text.setText(R.string.action_send_email);
                    }
                }
                // Every address line is appended with a trailing newline, so adr is non-empty once
                // any ADR line matches, and slot 5 is then shown.
                Matcher matcherADR = Pattern.compile("ADR.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(resultString);
                String adr = "";
                while (matcherADR.find()) {
                    adrSplit = matcherADR.group(1);
                    adr = adr + adrSplit + "\n";
                }

                if (!adr.equals("")) {
                    action5Type = ResultType.ACTION_GEO;
                    action5Layout.setVisibility(View.VISIBLE);
                    action5Button.setImageResource(R.drawable.ic_location);
                    action5Text.setText(R.string.action_geo);
                }
            } else {
                // In MECARD form, fields are separated by ';'. The greedy group runs to the end of
                // the line, so it is cut at the first ';' to get only this field's value. For
                // example, "TEL:123;EMAIL:a@b;" gives "123". A last field with no ';' is kept whole.
                Matcher matcherPhone = Pattern.compile("TEL:(.*)", Pattern.CASE_INSENSITIVE).matcher(resultString);
                while (matcherPhone.find()) {
                    phoneSplit = matcherPhone.group(1);
                    phoneSplit = phoneSplit.replaceFirst(";.*", "");
                    if (!phoneSplit.equals("")) {
                        action1Type = ResultType.ACTION_CALL;
                        action2Type = ResultType.ACTION_ADD_CONTACT;
                        action1Layout.setVisibility(View.VISIBLE);
                        action1Button.setImageResource(R.drawable.ic_call);
                        action1Text.setText(R.string.action_call);
                        action2Layout.setVisibility(View.VISIBLE);
                        action2Button.setImageResource(R.drawable.ic_contact);
                        action2Text.setText(R.string.action_add_contact);
                    }
                }

                Matcher matcherEmail = Pattern.compile("EMAIL:(.*)", Pattern.CASE_INSENSITIVE).matcher(resultString);
                while (matcherEmail.find()) {
                    emailSplit = matcherEmail.group(1);
                    emailSplit = emailSplit.replaceFirst(";.*", "");
                    if (!emailSplit.equals("")) {
                        action4Type = ResultType.ACTION_SEND_EMAIL;
                        action4Layout.setVisibility(View.VISIBLE);
                        action4Button.setImageResource(R.drawable.ic_email);
                        action4Text.setText(R.string.action_send_email);
                    }
                }

                // Only the last ADR match is kept, cut at its first ';'; because adrSplit starts
                // as "", slot 5 stays hidden when there is no ADR field or its value is empty.
                Matcher matcherADR = Pattern.compile("ADR:(.*)", Pattern.CASE_INSENSITIVE).matcher(resultString);
                while (matcherADR.find()) {
                    adrSplit = matcherADR.group(1);
                    adrSplit = adrSplit.replaceFirst(";.*", "");
                }
                if (!adrSplit.equals("")) {
                    action5Type = ResultType.ACTION_GEO;
                    action5Layout.setVisibility(View.VISIBLE);
                    action5Button.setImageResource(R.drawable.ic_location);
                    action5Text.setText(R.string.action_geo);
                }
            }

            // URLs are checked for both card forms. The pattern needs "URL:" with no parameters,
            // so a vCard line such as "URL;TYPE=work:..." does not match, and only MECARD values
            // are cut at the first ';'.
            Matcher matcherUrl = Pattern.compile("URL:(.*)", Pattern.CASE_INSENSITIVE).matcher(resultString);
            while (matcherUrl.find()) {
                String webSplit = matcherUrl.group(1);
                if (resultString.contains("MECARD") || resultString.contains("mecard")) {
                    webSplit = webSplit.replaceFirst(";.*", "");
                }
                if (!webSplit.equals("")) {
                    action3Type = ResultType.ACTION_VISIT;
                    action3Layout.setVisibility(View.VISIBLE);
                    action3Button.setImageResource(R.drawable.ic_web);
                    action3Text.setText(R.string.action_visit);
                }
            }

        } else if (parsedResult.getIndex() == ResultType.TYPE_LOCATION) {
            typeTextView.setText(R.string.scanned_type_qrcode);
            titleTextView.setText(R.string.result_geo);
            resultIconView.setImageResource(R.drawable.ic_location);
            // Location results get show-on-map in slot 1 and directions in slot 2.
            action1Type = ResultType.ACTION_GEO;
            action1Layout.setVisibility(View.VISIBLE);
            action1Button.setImageResource(R.drawable.ic_location);
            action1Text.setText(R.string.action_geo);
            action2Type = ResultType.ACTION_FIND_DIRECTION;
            action2Layout.setVisibility(View.VISIBLE);
            action2Button.setImageResource(R.drawable.ic_direction);
            action2Text.setText(R.string.action_find_direction);
        } else if (parsedResult.getIndex() == ResultType.TYPE_EVENT) {
            // Events use the same per-line, last-colon patterns as vCard: a non-empty SUMMARY
            // enables search in slot 1, and a non-empty LOCATION enables the map and directions in
            // slots 2 and 3.
            String locationSplit;
            String summarySplit;
            typeTextView.setText(R.string.scanned_type_qrcode);
            titleTextView.setText(R.string.result_event);
            resultIconView.setImageResource(R.drawable.ic_event);
            Matcher matcherSummary = Pattern.compile("SUMMARY.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(resultString);
            while (matcherSummary.find()) {
                summarySplit = matcherSummary.group(1);
                if (!summarySplit.equals("")) {
                    action1Type = ResultType.ACTION_SEARCH;
                    action1Layout.setVisibility(View.VISIBLE);
                    action1Button.setImageResource(R.drawable.ic_search_web);
                    action1Text.setText(R.string.search);
                }
            }

            Matcher matcherLocation = Pattern.compile("LOCATION.*:(.*)", Pattern.CASE_INSENSITIVE).matcher(resultString);
            while (matcherLocation.find()) {
                locationSplit = matcherLocation.group(1);
                if (!locationSplit.equals("")) {
                    action2Type = ResultType.ACTION_GEO;
                    action2Layout.setVisibility(View.VISIBLE);
                    action2Button.setImageResource(R.drawable.ic_location);
                    action2Text.setText(R.string.action_geo);
                    action3Type = ResultType.ACTION_FIND_DIRECTION;
                    action3Layout.setVisibility(View.VISIBLE);
                    action3Button.setImageResource(R.drawable.ic_direction);
                    action3Text.setText(R.string.action_find_direction);
                }
            }
            // The add-event action in slot 4 is shown for every event, whether or not any field
            // above matched.
            action4Type = ResultType.ACTION_ADD_EVENT;
            action4Layout.setVisibility(View.VISIBLE);
            action4Button.setImageResource(R.drawable.ic_event_add);
            action4Text.setText(R.string.result_event);
        }

        // The image and text are set after the branches, when the color is already set and
        // parsedResult is ready for loadQrImage's type check.
        loadQrImage(resultString, imagePath);
        // The display shows parseResult's formatted text turned into styled text, and that text is
        // what copy, share and the actions later read back from the view.
        resultTextView.setText(ResultActions.toSpanned(formattedResultString));
    }

    /**
     * Wires every button. Each listener reads the fields at click time, so it sees the action
     * codes and bitmap as they are when tapped, not when wired.
     */
    private void setupClickListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveQrImage();
            }
        });

        shareQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultActions.shareImage(activity, qrBitmap);
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy and share use the text as shown, not the raw resultString.
                ResultActions.copyToClipboard(context, resultTextView.getText().toString());
            }
        });

        shareTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultActions.shareText(activity, resultTextView.getText().toString());
            }
        });

        action1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each slot passes the shown text, the raw string, the type index and its own
                // current code, so one handler serves all five slots.
                ResultActions.handleResultAction(activity, resultTextView.getText().toString(), resultString, parsedResult.getIndex(), action1Type);
            }
        });

        action2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultActions.handleResultAction(activity, resultTextView.getText().toString(), resultString, parsedResult.getIndex(), action2Type);
            }
        });

        action3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultActions.handleResultAction(activity, resultTextView.getText().toString(), resultString, parsedResult.getIndex(), action3Type);
            }
        });

        action4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultActions.handleResultAction(activity, resultTextView.getText().toString(), resultString, parsedResult.getIndex(), action4Type);
            }
        });

        action5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultActions.handleResultAction(activity, resultTextView.getText().toString(), resultString, parsedResult.getIndex(), action5Type);
            }
        });
    }

    /**
     * activity is this instance, used where an Activity is needed, such as permission requests;
     * context is the application context, used for resources, the clipboard and toasts.
     */
    private void initContext() {
        activity = ResultActivity.this;
        context = getApplicationContext();
    }

    /**
     * Inflates the layout and looks up every view the other methods use; it must run before
     * populateResult, which writes to these views, and before setupClickListeners, which attaches
     * to the buttons.
     */
    private void bindViews() {
        setContentView(R.layout.activity_result);

        // Setting the toolbar here is what lets getSupportActionBar return a bar in
        // populateResult.
        setSupportActionBar(findViewById(R.id.toolbar));

        resultTextView = findViewById(R.id.result);
        typeTextView = findViewById(R.id.scanned_result_type_of_code);
        titleTextView = findViewById(R.id.scanned_result_tile);
        resultIconView = findViewById(R.id.resultIcon);
        FloatingActionButton colorButton = findViewById(R.id.color_of_result_qrcode_btn);
        saveButton = findViewById(R.id.save_of_result_qrcode_btn);
        shareQrButton = findViewById(R.id.share_of_result_qrcode_btn);
        copyButton = findViewById(R.id.copy_result_btn);
        shareTextButton = findViewById(R.id.share_result_btn);
        action1Button = findViewById(R.id.action1_result_btn);
        action2Button = findViewById(R.id.action2_result_btn);
        action3Button = findViewById(R.id.action3_result_btn);
        action4Button = findViewById(R.id.action4_result_btn);
        action5Button = findViewById(R.id.action5_result_btn);
        action1Layout = findViewById(R.id.action1_layout);
        action2Layout = findViewById(R.id.action2_layout);
        action3Layout = findViewById(R.id.action3_layout);
        action4Layout = findViewById(R.id.action4_layout);
        action5Layout = findViewById(R.id.action5_layout);
        action1Text = findViewById(R.id.action1_text);
        action2Text = findViewById(R.id.action2_text);
        action3Text = findViewById(R.id.action3_text);
        action4Text = findViewById(R.id.action4_text);
        action5Text = findViewById(R.id.action5_text);
        qrImageView = findViewById(R.id.result_qr_code_img);
        imageResultLayout = findViewById(R.id.image_result_layout);
    }

    /**
     * Returns the decoded bitmap, or null when the file cannot be opened (FileNotFoundException is
     * an IOException and is caught here) or when BitmapFactory cannot decode the bytes.
     * loadQrImage treats null as the signal to draw the code instead.
     */
    public Bitmap decodeImageFile(String imagePath) {
        Bitmap b = null;
        File f = null;
        try {
            f = new File(imagePath);
            FileInputStream fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis);
            // Closed once decoding has returned, because the decoded bitmap no longer needs the
            // stream.
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * For request code 123 with RESULT_OK, opens a stream on the returned Uri and starts a save;
     * if permission is still missing, the stream stays set until the grant calls saveQrImage
     * again. Any failure, including a null intent, is caught and printed, and no save happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            try {
                outputStream = getContentResolver().openOutputStream(data.getData());
                saveQrImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initContext comes first because populateResult reads activity and context.
        initContext();
        bindViews();
        populateResult();
        setupClickListeners();
    }

    /**
     * The up arrow enabled in populateResult arrives as android.R.id.home and closes this screen;
     * other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Answers the request that saveQrImage makes with code 445. The two arrays are parallel, so
     * index i pairs a permission name with its outcome, and an interrupted request can deliver
     * empty arrays, in which case nothing happens. A grant retries the save; a denial shows a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 445) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        saveQrImage();
                    } else {
                        ResultActions.showToast(context, getString(R.string.permission_not_granted));
                    }
                }
            }
        }
    }
}
