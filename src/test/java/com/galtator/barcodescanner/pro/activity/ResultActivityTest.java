package com.galtator.barcodescanner.pro.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galtator.barcodescanner.pro.AppTestSupport;
import com.galtator.barcodescanner.pro.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import app.actions.ResultNavigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    private static final int[] ROWS = {R.id.action1_layout, R.id.action2_layout, R.id.action3_layout, R.id.action4_layout, R.id.action5_layout};
    private static final int[] TEXTS = {R.id.action1_text, R.id.action2_text, R.id.action3_text, R.id.action4_text, R.id.action5_text};
    private static final int[] BUTTONS = {R.id.action1_result_btn, R.id.action2_result_btn, R.id.action3_result_btn, R.id.action4_result_btn, R.id.action5_result_btn};
    private static final int PURPLE = 0xFF800080;
    private static final int MARGIN = 120;
    private static final String MAPS = "com.google.android.apps.maps";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void runTasksInPlace() {
        // BarcodeBitmapTask and PngSaveTask run where they are executed; their results still go
        // through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    private ResultActivity open(String payload, String imagePath, String storeImage, int color) {
        if (main == null)
            main = AppTestSupport.startMain().get();
        ResultNavigator.getInstance().openResult(main, 0, payload, imagePath, storeImage, Integer.toString(color));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        AppTestSupport.idleAll();
        return activity;
    }

    private ResultActivity open(String payload) {
        return open(payload, "empty", "true", Color.BLACK);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The visible action rows are exactly the first labels.length rows, with these labels. */
    private static void assertRows(Activity a, String... labels) {
        for (int i = 0; i < 5; i++) {
            boolean shown = i < labels.length;
            assertEquals("row " + (i + 1), shown ? View.VISIBLE : View.GONE, a.findViewById(ROWS[i]).getVisibility());
            if (shown)
                assertEquals(labels[i], text(a, TEXTS[i]));
        }
    }

    private static Intent click(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent row(Activity a, int row) {
        return click(a, BUTTONS[row - 1]);
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void assertEmail(Intent chooser, String to, String subject, String body) {
        Intent mail = chosen(chooser);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{to}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(body, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void assertContact(Intent intent, String name, String phone) {
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, intent.getType());
        assertEquals(name, intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals(phone, intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    private static void assertDial(Intent intent, String number) {
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel", intent.getScheme());
        assertEquals(number, intent.getData().getSchemeSpecificPart());
    }

    private static void assertCall(Intent intent, String number) {
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel", intent.getScheme());
        assertEquals(number, intent.getData().getSchemeSpecificPart());
    }

    private static void assertMap(Intent intent, String url) {
        assertView(intent, url);
        assertEquals(MAPS, intent.getComponent().getPackageName());
    }

    private static Bitmap image(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.result_qr_code_img)).getDrawable()).getBitmap();
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /** Every pixel of the drawn code is white or the entry's colour, and zxing reads it back. */
    private static Result assertDrawnCode(Bitmap b, int color) throws Exception {
        int dark = 0;
        for (int p : pixels(b)) {
            assertTrue(Integer.toHexString(p), p == Color.WHITE || p == color);
            if (p == color)
                dark++;
        }
        assertTrue(dark > 0);
        // Read with a white margin added: the EAN-13 writer leaves less quiet zone than readers need.
        int w = b.getWidth() + 2 * MARGIN, h = b.getHeight();
        int[] padded = new int[w * h];
        Arrays.fill(padded, Color.WHITE);
        for (int y = 0; y < h; y++)
            b.getPixels(padded, y * w + MARGIN, w, 0, y, b.getWidth(), 1);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, padded))));
    }

    @Test
    public void resultScreenShowsTheCodeAndSavesSharesCopiesAndCloses() throws Exception {
        ResultActivity a = open("https://example.com", "empty", "true", Color.RED);
        assertEquals("Result", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        assertEquals("https://example.com", text(a, R.id.result));
        assertEquals("Web link", text(a, R.id.scanned_result_tile));
        assertEquals(a.getString(R.string.scanned_type_qrcode), text(a, R.id.scanned_result_type_of_code));
        assertEquals(R.drawable.ic_web, shadowOf(((ImageView) a.findViewById(R.id.resultIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_result_layout).getVisibility());
        Bitmap qr = image(a);
        Result read = assertDrawnCode(qr, Color.RED);
        assertEquals(BarcodeFormat.QR_CODE, read.getBarcodeFormat());
        assertEquals("https://example.com", read.getText());

        // Save: without the storage permission it is asked for; granted, the picker opens and
        // the PNG is written to the chosen document.
        a.findViewById(R.id.save_of_result_qrcode_btn).performClick();
        assertEquals(445, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(445, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("image/png", picker.intent.getType());
        assertEquals(123, picker.requestCode);
        Uri document = Uri.parse("content://documents/qr.png");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(document, written);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        AppTestSupport.idleAll();
        assertEquals("Saved successfully", ShadowToast.getTextOfLatestToast());
        byte[] png = written.toByteArray();
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(qr.getWidth(), saved.getWidth());
        assertEquals("https://example.com", assertDrawnCode(saved, Color.RED).getText());

        // A document that can't be written reports the error, not success.
        Uri broken = Uri.parse("content://documents/broken.png");
        shadowOf(a.getContentResolver()).registerOutputStream(broken, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("no space left");
            }

            @Override
            public void close() throws IOException {
                throw new IOException("no space left");
            }
        });
        a.findViewById(R.id.save_of_result_qrcode_btn).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(broken));
        AppTestSupport.idleAll();
        assertEquals(a.getString(R.string.error_unexpected), ShadowToast.getTextOfLatestToast());

        Intent shareImage = chosen(click(a, R.id.share_of_result_qrcode_btn));
        assertEquals(Intent.ACTION_SEND, shareImage.getAction());
        Uri stream = shareImage.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.galtator.barcodescanner.pro.fileprovider/images/shared_image.png", stream.toString());
        assertEquals(qr.getWidth(), BitmapFactory.decodeFile(new File(a.getCacheDir(), "images/shared_image.png").getPath()).getWidth());

        a.findViewById(R.id.copy_result_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        Intent shareText = click(a, R.id.share_result_btn);
        assertEquals(Intent.ACTION_SEND, shareText.getAction());
        assertEquals("text/plain", shareText.getType());
        assertEquals("https://example.com", shareText.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(a.isFinishing());

        // An entry with a stored photo shows the photo; store_images off hides the image part.
        File photo = new File(app.getFilesDir(), "photo.png");
        Bitmap green = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        FileOutputStream out = new FileOutputStream(photo);
        green.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Bitmap shown = image(open("Hello world", photo.getPath(), "true", Color.RED));
        assertEquals(4, shown.getWidth());
        assertEquals(Color.GREEN, shown.getPixel(1, 1));
        assertEquals(View.GONE, open("Hello world", "empty", "false", Color.RED).findViewById(R.id.image_result_layout).getVisibility());
    }

    @Test
    public void webAndVideoLinksOpen() {
        ResultActivity a = open("example.com");
        assertRows(a, "Open link");
        assertView(row(a, 1), "http://example.com");
        a = open("https://youtu.be/abc");
        assertEquals("Video", text(a, R.id.scanned_result_tile));
        assertRows(a, "Open link");
        assertView(row(a, 1), "https://youtu.be/abc");
    }

    @Test
    public void phoneAndSmsActions() {
        ResultActivity a = open("tel:+15551234567");
        assertRows(a, "Call", "Add contact", "Send SMS");
        assertDial(row(a, 1), "+15551234567");
        assertContact(row(a, 2), "", "+15551234567");
        Intent sms = row(a, 3);
        assertView(sms, "sms:+15551234567");
        assertEquals("", sms.getStringExtra("sms_body"));

        a = open("SMSTO:+15551234567:Hello: there");
        assertRows(a, "Add contact", "Send SMS");
        assertContact(row(a, 1), "", "+15551234567");
        sms = row(a, 2);
        assertView(sms, "sms:+15551234567");
        assertEquals("Hello: there", sms.getStringExtra("sms_body"));

        a = open("SMSTO:+15551234567:");
        assertContact(row(a, 1), "", "+15551234567");

        // With CALL_PHONE granted the call is placed at once.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertCall(row(open("tel:+15551234567"), 1), "+15551234567");
    }

    @Test
    public void emailActions() {
        ResultActivity a = open("mailto:someone@example.com");
        assertRows(a, "Send e-mail");
        assertEmail(row(a, 1), "someone@example.com", "", "");
        a = open("MATMSG:TO:someone@example.com;SUB:Hello;BODY:Hi\nthere;;");
        assertRows(a, "Send e-mail");
        assertEmail(row(a, 1), "someone@example.com", "Hello", "Hi there");
        a = open("someone@example.com");
        assertRows(a, "Send e-mail");
        assertEmail(row(a, 1), "someone@example.com", "", "");
    }

    @Test
    public void wifiJoinsTheNetwork() {
        ResultActivity a = open("WIFI:S:HomeNet;T:WPA;P:secret123;;");
        assertEquals("Wi-Fi", text(a, R.id.scanned_result_tile));
        assertRows(a, "Connect to Wi-Fi");
        assertNull(row(a, 1));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(wifi.isWifiEnabled());
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"HomeNet\"", added.SSID);
        assertEquals("\"secret123\"", added.preSharedKey);
        assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("Connecting\u2026", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geoShowsMapAndDirections() {
        ResultActivity a = open("geo:40.7128,-74.0060");
        assertRows(a, "Show on map", "Directions");
        assertMap(row(a, 1), "geo:40.7128,-74.006?q=40.7128,-74.006");
        assertMap(row(a, 2), "http://maps.google.com/maps?daddr=40.7128,-74.006");
    }

    @Test
    public void contactActionsForVcardAndMecard() {
        ResultActivity a = open("BEGIN:VCARD\nVERSION:3.0\nN:Doe;John\nFN:John Doe\nTEL;TYPE=CELL:+15551234567\n"
                + "EMAIL:john@example.com\nURL:example.com\nADR:;;1 Main St;Springfield;;;\nEND:VCARD");
        assertRows(a, "Call", "Add contact", "Open link", "Send e-mail", "Show on map");
        assertDial(row(a, 1), "+15551234567");
        assertContact(row(a, 2), "John Doe", "+15551234567");
        assertView(row(a, 3), "https://example.com");
        assertEmail(row(a, 4), "john@example.com", "", "");
        assertMap(row(a, 5), "http://maps.google.co.in/maps?q=  1 Main St Springfield     ");

        a = open("MECARD:N:Doe,John;TEL:+15551234567;EMAIL:john@example.com;URL:http://example.com;ADR:1 Main St;;");
        assertRows(a, "Call", "Add contact", "Open link", "Send e-mail", "Show on map");
        assertDial(row(a, 1), "+15551234567");
        assertContact(row(a, 2), "Doe,John", "+15551234567");
        assertView(row(a, 3), "http://example.com");
        assertEmail(row(a, 4), "john@example.com", "", "");
        assertMap(row(a, 5), "http://maps.google.co.in/maps?q=1 Main St");

        // A MECARD whose last field has no closing ';' keeps that field whole.
        a = open("MECARD:N:Doe;URL:http://example.com;EMAIL:john@example.com;ADR:1 Main St;TEL:+15551234567");
        assertRows(a, "Call", "Add contact", "Open link", "Send e-mail", "Show on map");
        assertDial(row(a, 1), "+15551234567");
        assertContact(row(a, 2), "Doe", "+15551234567");
        assertView(row(open("MECARD:N:Doe;URL:http://example.com"), 3), "http://example.com");
        assertEmail(row(open("MECARD:N:Doe;EMAIL:john@example.com"), 4), "john@example.com", "", "");
        assertMap(row(open("MECARD:N:Doe;ADR:1 Main St"), 5), "http://maps.google.co.in/maps?q=1 Main St");

        // With CALL_PHONE granted a contact's number is called at once.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertCall(row(a, 1), "+15551234567");
    }

    @Test
    public void eventActions() {
        ResultActivity a = open("BEGIN:VEVENT\nSUMMARY:Team meeting\nLOCATION:Room 1\nDESCRIPTION:Weekly sync\n"
                + "DTSTART:20240102T030405Z\nDTEND:20240102T040405Z\nEND:VEVENT");
        assertRows(a, "Search", "Show on map", "Directions", "Event");
        assertView(row(a, 1), "https://www.google.com/search?q=Team+meeting");
        assertMap(row(a, 2), "http://maps.google.co.in/maps?q=Room 1");
        assertMap(row(a, 3), "http://maps.google.com/maps?daddr=Room 1");
        Intent event = row(a, 4);
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("Team meeting", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Room 1", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Weekly sync", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals(1704164645000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1704168245000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertFalse(event.hasExtra(CalendarContract.Events.RRULE));
    }

    @Test
    public void floatingEventTimesAreLocal() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            ResultActivity a = open("BEGIN:VEVENT\nSUMMARY:Lunch\nDTSTART:20240102T120000\nDTEND:20240102T130000\nEND:VEVENT");
            assertTrue(text(a, R.id.result), text(a, R.id.result).contains("2024 12:00"));
            // 12:00 in Berlin is 11:00 UTC.
            assertEquals(1704193200000L, row(a, 4).getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

            // A TZID parameter names the zone: 12:00 in New York is 17:00 UTC, 18:00 in Berlin.
            a = open("BEGIN:VEVENT\nSUMMARY:Lunch\nDTSTART;TZID=America/New_York:20240102T120000\n"
                    + "DTEND;TZID=America/New_York:20240102T130000\nEND:VEVENT");
            assertTrue(text(a, R.id.result), text(a, R.id.result).contains("2024 18:00"));
            Intent event = row(a, 4);
            assertEquals(1704214800000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
            assertEquals(1704218400000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void plainTextIsSearched() {
        ResultActivity a = open("Hello & world");
        assertEquals("Text", text(a, R.id.scanned_result_tile));
        assertRows(a, "Search");
        assertView(row(a, 1), "https://www.google.com/search?q=Hello+%26+world");
    }

    /** Starts the main screen on a device set to the given country, then opens the payload. */
    private ResultActivity openIn(String qualifiers, String payload, int color) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        main = AppTestSupport.startMain().get();
        return open(payload, "empty", "true", color);
    }

    @Test
    public void barcodeSearchesFollowTheCountry() throws Exception {
        String code = "4006381333931";
        ResultActivity a = openIn("en-rUS", "barcode:" + code, Color.BLUE);
        assertEquals("Barcode", text(a, R.id.scanned_result_tile));
        assertEquals(code, text(a, R.id.result));
        Result read = assertDrawnCode(image(a), Color.BLUE);
        assertEquals(BarcodeFormat.CODE_128, read.getBarcodeFormat());
        assertEquals(code, read.getText());
        assertRows(a, "Search", "Shopping", "Amazon", "eBay", "Walmart");
        assertView(row(a, 1), "https://www.google.com/search?q=" + code);
        assertView(row(a, 2), "https://www.google.com/search?q=" + code + "&tbm=shop");
        assertView(row(a, 3), "https://www.amazon.com/s?k=" + code);
        assertView(row(a, 4), "https://www.ebay.com/sch/i.html?_nkw=" + code);
        assertView(row(a, 5), "https://www.walmart.com/search/?query=" + code);

        a = openIn("de-rDE", "barcode:" + code, Color.BLUE);
        assertRows(a, "Suchen", "Shopping", "Amazon", "eBay", "Otto");
        assertView(row(a, 2), "https://www.google.de/search?q=" + code + "&tbm=shop");
        assertView(row(a, 3), "https://www.amazon.de/s?k=" + code);
        assertView(row(a, 4), "https://www.ebay.de/sch/i.html?_nkw=" + code);
        assertView(row(a, 5), "https://www.otto.de/suche/" + code);

        a = openIn("de-rCH", "barcode:" + code, Color.BLUE);
        assertRows(a, "Suchen", "Shopping");
        assertView(row(a, 2), "https://www.google.com/search?q=" + code + "&tbm=shop");

        a = open("barcode:AB 12/3", "empty", "true", Color.BLUE);
        assertEquals("AB 12/3", assertDrawnCode(image(a), Color.BLUE).getText());

        // Two screens whose images are both drawn after both were opened keep their own encoder.
        final List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }
        });
        a = open("barcode:" + code, "empty", "true", Color.BLUE);
        ResultActivity qr = open("Hello world", "empty", "true", Color.BLUE);
        for (Runnable task : queued)
            task.run();
        AppTestSupport.idleAll();
        assertEquals(BarcodeFormat.CODE_128, assertDrawnCode(image(a), Color.BLUE).getBarcodeFormat());
        assertEquals(BarcodeFormat.QR_CODE, assertDrawnCode(image(qr), Color.BLUE).getBarcodeFormat());
    }

    @Test
    public void isbnSearchesTheWebAndBooks() throws Exception {
        ResultActivity a = open("isbn:9783161484100", "empty", "true", PURPLE);
        assertEquals("ISBN", text(a, R.id.scanned_result_tile));
        Result read = assertDrawnCode(image(a), PURPLE);
        assertEquals(BarcodeFormat.EAN_13, read.getBarcodeFormat());
        assertEquals("9783161484100", read.getText());
        assertRows(a, "Search", "Book search");
        assertView(row(a, 1), "https://www.google.com/search?q=9783161484100");
        assertView(row(a, 2), "https://books.google.co.in/books?vid=isbn9783161484100");
    }
}
