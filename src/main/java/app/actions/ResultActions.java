/*
 * Turns the raw text of a scanned code into a result type and an HTML string with labels, and runs
 * the action the user picks for that type by starting Android intents. parseResult and
 * parseResultForDisplay classify the text by trying checks in a fixed order: video link, web URL,
 * vCard or MECARD, phone, e-mail, barcode:, isbn:, WIFI, SMSTO, GEO, calendar, and finally plain
 * text. The first check that matches decides the type, so the order of the checks matters.
 * handleResultAction takes the type constant, a shown text and the raw result, and parses the raw
 * payload again for the fields each action needs. The other static helpers copy, share or save
 * content, show toasts and the rate dialog, and make a double-tap back exit that keeps its state
 * in lastBackPressTime.
 */
package app.actions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.prefs.PrefsManager;
import app.result.type.ResultType;

import com.galtator.barcodescanner.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so the class is never instantiated. lastBackPressTime is its only field,
 * and every caller of handleBackPress shares it.
 */
public class ResultActions {

    /**
     * Opens the calendar app's new-event editor filled in with title, description, location and
     * the start and end instants. The dates are parsed in their own try, so a parse failure leaves
     * them null and does not stop the method. The intent block then reads both dates. A begin or
     * end that did not parse therefore ends in the error_unexpected toast and never opens an
     * editor without times.
     */
    private static void addCalendarEvent(Activity activity, String summary, String description, String location, String begin, String end,
                                         TimeZone beginZone, TimeZone endZone) {
        // These stay null unless the value has one of the two accepted shapes below and parses.
        Date dateStart = null;
        Date dateEnd = null;
        SimpleDateFormat simpleDateFormat;

        try {
            // The 16-character "Z" form is read as UTC. The 15-character form is read in the
            // field's TZID zone, or as local time when it is floating, as in iCalendar. For
            // example, "20240102T030405Z" becomes 03:04:05 UTC. Any other length leaves the date
            // null.
            if (begin.contains("T") && begin.contains("Z") && begin.trim().length() == 16) {
                // The quoted 'T' and 'Z' are literals, so the pattern does not read a zone from
                // the text. The zone has to be set to GMT here, or the device zone would be used
                // instead.
                simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                dateStart = simpleDateFormat.parse(begin);
            } else if (begin.contains("T") && begin.trim().length() == 15) {
                simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                // beginZone comes from eventTimeZone. It is the TZID named on DTSTART, or the
                // device default when there is none.
                simpleDateFormat.setTimeZone(beginZone);
                dateStart = simpleDateFormat.parse(begin);
            }

            // end is classified on its own, apart from begin. A UTC start can therefore go with a
            // zoned or floating end.
            if (end.contains("T") && end.contains("Z") && end.trim().length() == 16) {
                simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                dateEnd = simpleDateFormat.parse(end);
            } else if (end.contains("T") && end.trim().length() == 15) {
                simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                simpleDateFormat.setTimeZone(endZone);
                dateEnd = simpleDateFormat.parse(end);
            }
        } catch (Exception ex) {
        }

        // This is a separate try. A null date throws on getTime here, and no app to handle the
        // editor also throws here; both land in the same toast.
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            // ACTION_EDIT with the calendar event item type asks for an event editor. The Events
            // column names used as extras are read by it as the fields to fill in.
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra(CalendarContract.Events.TITLE, summary);
            intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);

            // Get start / end dates and times.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dateStart.getTime());
            // getTime gives epoch milliseconds, which is the unit CalendarContract expects for the
            // begin and end extras.
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dateEnd.getTime());
            // Both accepted date shapes carry a time of day, so the event is never marked all-day.
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
            activity.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(activity.getApplicationContext(), R.string.error_unexpected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The zone of an event field's time: its TZID parameter when it has one, else the device's
     * zone, as for a floating time.
     */
    private static TimeZone eventTimeZone(String result, String field) {
        // The pattern finds the field name followed by any parameters up to the first ':' on the
        // same line. For example, "DTSTART;TZID=Europe/Paris:20240102T030405" gives
        // "Europe/Paris". The match ignores case.
        Matcher m = Pattern.compile(field + "[^:\n]*;TZID=([^;:\n]+)", Pattern.CASE_INSENSITIVE).matcher(result);
        // find returns only the first match. When the field appears more than once, its first
        // occurrence sets the zone. TimeZone.getTimeZone returns GMT for an ID it does not know.
        return m.find() ? TimeZone.getTimeZone(m.group(1)) : TimeZone.getDefault();
    }

    /**
     * Puts data on the clipboard as plain text under a fixed label, then confirms with the copied
     * toast.
     */
    public static void copyToClipboard(Context context, String data) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(
                    "label",
                    data
            );
            // getSystemService may return null for the clipboard. The NullPointerException catch
            // turns that case into the error_unknown toast instead of a crash.
            clipboardManager.setPrimaryClip(clipData);
            showToast(context, context.getResources().getString(R.string.copied));
        } catch (NullPointerException ne) {
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches on type first and then on action. Web, video, call, plain-text, barcode and ISBN
     * use text. SMS, e-mail, location, Wi-Fi, vCard and event parse result again. An action that
     * does not fit the type returns without doing anything, mostly with no message.
     */
    public static void handleResultAction(Activity activity, String text, String result, int type, int action) {
        // Only the location branch builds intent in one of its two sub-branches and starts it
        // after both. The other branches start their own intent where they build it.
        Intent intent = null;
        if (type == ResultType.TYPE_WEB || type == ResultType.TYPE_VIDEO) {
            openUrl(activity, text);
        } else if (type == ResultType.TYPE_CALL) {
            if (action == ResultType.ACTION_CALL) {
                // Same choice as for vCards: ACTION_DIAL while CALL_PHONE is not granted,
                // ACTION_CALL once it is.
                String callAction = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                        ? Intent.ACTION_DIAL : Intent.ACTION_CALL;
                try {
                    // Uri.fromParts encodes the number as the scheme-specific part. Characters
                    // such as '#' or '*' therefore stay in the number and do not start a fragment.
                    intent = new Intent(callAction, Uri.fromParts("tel", text, null));
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            } else if (action == ResultType.ACTION_ADD_CONTACT) {
                try {
                    intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    // An empty name leaves the editor's name field blank for the user, with only
                    // the phone filled in.
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, text);
                    // Request code 100 is used for every contact insert in this method. The
                    // activity gets the editor's result in onActivityResult with that code.
                    activity.startActivityForResult(intent, 100);
                } catch (Exception ex) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            } else if (action == ResultType.ACTION_SEND_SMS) {
                try {
                    // The number is placed into the sms: URI without encoding. An empty sms_body
                    // opens a new message with no text.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + text));
                    intent.putExtra("sms_body", "");
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            } else {
                return;
            }
        } else if (type == ResultType.TYPE_SMS) {
            if (action == ResultType.ACTION_ADD_CONTACT) {
                try {
                    String phoneNo;
                    // Both prefix spellings are removed. For example, "SMSTO:+123:hi" leaves
                    // "+123:hi", and the part before the first ':' becomes the number.
                    phoneNo = result.replace("SMSTO:", "").replace("smsto:", "");
                    // With no ':' after the prefix, the whole remainder is the number.
                    if (phoneNo.contains(":")) {
                        String[] parts = phoneNo.split(":");
                        phoneNo = parts[0];
                    }

                    intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNo);
                    activity.startActivityForResult(intent, 100);
                } catch (Exception ex) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            } else if (action == ResultType.ACTION_SEND_SMS) {
                try {
                    String phoneNo;
                    String subject = "";
                    phoneNo = result.replace("SMSTO:", "").replace("smsto:", "");
                    if (phoneNo.contains(":")) {
                        String[] parts = phoneNo.split(":");
                        phoneNo = parts[0];
                        // The parts after the number are joined again with ':', so a message that
                        // itself holds colons comes back in one piece. For example, "12:a:b" gives
                        // the number "12" and the body "a:b".
                        if (parts.length > 1) {
                            subject = "";
                            for (int k = 1; k < parts.length; k++) {
                                if (subject.equals(""))
                                    subject = parts[k];
                                else
                                    subject += ":" + parts[k];
                            }
                        }
                    }

                    // The message text goes in the sms_body extra, which messaging apps read as
                    // the text to fill in.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNo));
                    intent.putExtra("sms_body", subject);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            } else {
                return;
            }
        } else if (type == ResultType.TYPE_EMAIL) {
            if (action == ResultType.ACTION_SEND_EMAIL) {
                try {
                    try {
                        String email = "";
                        String subject = "";
                        String message = "";
                        // A mailto payload or a bare address is used as the address directly, with
                        // only the prefix removed. An empty subject and an empty message are passed
                        // along with it.
                        if (result.contains("mailto:") || result.contains("MAILTO:") || Patterns.EMAIL_ADDRESS.matcher(result).matches()) {
                            email = result.replace("mailto:", "").replace("MAILTO:", "");
                            sendEmail(activity, email, subject, message);
                            return;
                        } else if (!result.contains("matmsg:") && !result.contains("MATMSG:")) {
                            return;
                        } else {
                            Pattern pattern = Pattern.compile("to:(.*)", Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(result);
                            while (matcher.find()) {
                                email = matcher.group(1);
                                email = email.substring(0, email.indexOf(";"));
                                Log.d("EMAIL", email);
                            }

                            pattern = Pattern.compile("sub:(.*)", Pattern.CASE_INSENSITIVE);
                            matcher = pattern.matcher(result);
                            while (matcher.find()) {
                                subject = matcher.group(1);
                                subject = subject.substring(0, subject.indexOf(";"));
                            }

                            // Newlines become spaces before BODY is read. '.*' stops at a line
                            // end, so this lets a body over several lines be captured whole. TO
                            // and SUB were read before this step, so each must sit on one line.
                            result = result.replace("\n", " ");

                            pattern = Pattern.compile("body:(.*)", Pattern.CASE_INSENSITIVE);
                            matcher = pattern.matcher(result);
                            while (matcher.find()) {
                                message = matcher.group(1);
                                message = message.substring(0, message.indexOf(";"));
                            }

                            sendEmail(activity, email, subject, message);
                            return;
                        }
                    } catch (ActivityNotFoundException exception) {
                        // Only ActivityNotFoundException is reported as having no mail app. Any
                        // other failure, such as a value with no ';', goes to the outer catch.
                        Toast.makeText(activity.getApplicationContext(), R.string.error_no_email_app, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception exception) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            } else {
                return;
            }
        } else if (type == ResultType.TYPE_PLAIN_TEXT) {
            // Plain text has a single action, a web search, so action is not checked.
            searchGoogle(activity, text);
            return;
        } else if (type == ResultType.TYPE_BARCODE) {
            // For plain barcodes, ACTION_SEARCH means a web search, and every other action selects
            // a store search.
            if (action != ResultType.ACTION_SEARCH) {
                searchWeb(activity, text, action);
                return;
            } else {
                searchGoogle(activity, text);
                return;
            }
        } else if (type == ResultType.TYPE_ISBN) {
            // Actions on an ISBN other than these two do nothing.
            if (action == ResultType.ACTION_SEARCH) {
                searchGoogle(activity, text);
            } else if (action == ResultType.ACTION_BOOK_SEARCH) {
                searchGoogleBooks(activity, text);
            }
            return;
        } else if (type == ResultType.TYPE_LOCATION) {
            if (action == ResultType.ACTION_GEO) {
                try {
                    // Lower-casing lets one replace remove both "GEO:" and "geo:". For
                    // "geo:12.5,-3.25", latitude 12.5 and longitude -3.25 are read. Text joined to
                    // the longitude, such as a "?q=" part, makes parseFloat throw, and the no-map
                    // toast follows.
                    String geo = result.toLowerCase();
                    if (result.toLowerCase().contains("geo:")) {
                        geo = result.toLowerCase().replace("geo:", "");
                    }

                    float la = Float.parseFloat(geo.split(",")[0]);
                    float lo = Float.parseFloat(geo.split(",")[1]);

                    intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + la + "," + lo + "?q=" + la + "," + lo));
                    // setClassName ties the intent to the Google Maps activity. If that app is
                    // missing, startActivity below throws and error_no_map_app is shown.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (action == ResultType.ACTION_FIND_DIRECTION) {
                try {
                    String geo = result.toLowerCase();
                    if (result.toLowerCase().contains("geo:")) {
                        geo = result.toLowerCase().replace("geo:", "");
                    }

                    float la = Float.parseFloat(geo.split(",")[0]);
                    float lo = Float.parseFloat(geo.split(",")[1]);

                    // daddr= sets the destination of a directions request to the scanned point.
                    // The same parsing as in ACTION_GEO applies.
                    intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + la + "," + lo));
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                return;
            }

            try {
                // Reached only with intent set, because every other path in this branch has
                // already returned.
                activity.startActivity(intent);
            } catch (Exception ex) {
                Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (type == ResultType.TYPE_WIFI) {
            String networkSSID = "";
            String networkPass = "";
            String networkType = "";

            try {
                // Keys match anywhere and in any case. For "WIFI:S:Home;T:WPA;P:secret;;" the
                // three loops give Home, WPA and secret, each cut at its first ';'. A value with
                // no ';' after it throws, and the catch shows error_unknown.
                Pattern p = Pattern.compile("s:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(result);
                while (m.find()) {
                    networkSSID = m.group(1);
                    networkSSID = networkSSID.substring(0, networkSSID.indexOf(";"));
                }

                p = Pattern.compile("t:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    networkType = m.group(1);
                    networkType = networkType.substring(0, networkType.indexOf(";"));
                }

                p = Pattern.compile("p:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    networkPass = m.group(1);
                    networkPass = networkPass.substring(0, networkPass.indexOf(";"));
                }

                // A payload with no T: field is treated as an open network.
                if (networkType.equals(""))
                    networkType = "nopass";

                WifiConfiguration wifiConfig = new WifiConfiguration();
                // WifiConfiguration expects an ASCII SSID, WEP key or pre-shared key wrapped in
                // double quotes, so each is quoted here.
                wifiConfig.SSID = String.format("\"%s\"", networkSSID);

                // The comparison is case-sensitive. Only exactly WEP, WPA or nopass picks a
                // branch; any other value shows error_wifi.
                if (networkType.equals("WEP")) {
                    //WEP Network
                    wifiConfig.wepKeys[0] = "\"" + networkPass + "\"";
                    wifiConfig.wepTxKeyIndex = 0;
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                } else if (networkType.equals("WPA")) {
                    wifiConfig.preSharedKey = "\"" + networkPass + "\"";
                } else if (networkType.equals("nopass")) {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_wifi, Toast.LENGTH_SHORT).show();
                }

                WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The network is added first. It is then found again by its quoted SSID in the
                // configured list, because enableNetwork needs its networkId.
                wifiManager.addNetwork(wifiConfig);

                wifiManager.setWifiEnabled(true);
                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration i : list) {
                    if (i.SSID != null && i.SSID.equals("\"" + networkSSID + "\"")) {
                        wifiManager.disconnect();
                        // Passing true to enableNetwork disables the other saved networks so the
                        // device joins this one. disconnect before it and reconnect after it make
                        // the switch happen now.
                        wifiManager.enableNetwork(i.networkId, true);
                        wifiManager.reconnect();

                        Toast t = Toast.makeText(activity.getApplicationContext(), R.string.conecting, Toast.LENGTH_SHORT);
                        t.show();

                        break;
                    }
                }
            } catch (Exception e) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
            }
        } else if (type == ResultType.TYPE_VCARD) {
            try {
                if (action == ResultType.ACTION_CALL) {

                    String phoneNo = "";
                    // vCard TEL lines carry parameters before the value, as in
                    // "TEL;TYPE=CELL:555". The greedy "TEL.*:" takes the text after the last ':'
                    // on the line, and the last TEL line found wins.
                    if (result.contains("BEGIN:VCARD") || result.contains("begin:vcard")) {
                        // Check if vcard
                        Pattern p = Pattern.compile("TEL.*:(.*)", Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(result);
                        while (m.find()) {
                            phoneNo = m.group(1);
                        }
                    } else {
                        // In MECARD all fields share one line, so the value after "TEL:" is cut at
                        // the next ';'. For other non-vCard payloads the value runs to the line
                        // end.
                        Pattern p = Pattern.compile("TEL:(.*)", Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(result);
                        while (m.find()) {
                            phoneNo = m.group(1);
                            if (result.contains("MECARD") || result.contains("mecard"))
                                phoneNo = phoneNo.replaceFirst(";.*", "");
                        }
                    }
                    // The dialer is opened while CALL_PHONE is not granted. When it is granted, the
                    // number is called.
                    String callAction = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                            ? Intent.ACTION_DIAL : Intent.ACTION_CALL;
                    // If no TEL field exists, phoneNo stays empty and the dialer or call opens
                    // with no number.
                    activity.startActivity(new Intent(callAction, Uri.fromParts("tel", phoneNo, null)));
                    return;
                } else if (action == ResultType.ACTION_ADD_CONTACT) {

                    String name = "";
                    // The pattern is not anchored, so keys that end in "N:", such as "FN:", also
                    // match. The last match in the payload gives the name, and it is cut at ';'
                    // only for MECARD.
                    Pattern p = Pattern.compile("N:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    while (m.find()) {
                        name = m.group(1);
                        if (result.contains("MECARD") || result.contains("mecard"))
                            name = name.replaceFirst(";.*", "");
                    }

                    String phoneNo = "";
                    if (result.contains("BEGIN:VCARD") || result.contains("begin:vcard")) {
                        // Check if vcard
                        p = Pattern.compile("TEL.*:(.*)", Pattern.CASE_INSENSITIVE);
                        m = p.matcher(result);
                        while (m.find()) {
                            phoneNo = m.group(1);
                        }
                    } else {
                        // Here the ';' cut applies to every non-vCard payload, not only to MECARD.
                        p = Pattern.compile("TEL:(.*)", Pattern.CASE_INSENSITIVE);
                        m = p.matcher(result);
                        while (m.find()) {
                            phoneNo = m.group(1);
                            phoneNo = phoneNo.replaceFirst(";.*", "");
                        }
                    }

                    intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNo);
                    activity.startActivityForResult(intent, 100);
                    return;
                } else if (action == ResultType.ACTION_VISIT) {

                    String URL = "";
                    Pattern p = Pattern.compile("URL:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    while (m.find()) {
                        URL = m.group(1);
                        if (result.contains("MECARD") || result.contains("mecard"))
                            URL = URL.replaceFirst(";.*", "");
                    }

                    if (!URL.toLowerCase().contains("http://") && !URL.toLowerCase().contains("https://"))
                        openUrl(activity, "https://" + URL);
                    else
                        openUrl(activity, URL);
                    return;
                } else if (action == ResultType.ACTION_SEND_EMAIL) {

                    String emailID = "";
                    if (result.contains("BEGIN:VCARD") || result.contains("begin:vcard")) {
                        // Check if vcard
                        Pattern p = Pattern.compile("EMAIL.*:(.*)", Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(result);
                        while (m.find()) {
                            emailID = m.group(1);
                        }
                    } else {
                        Pattern p = Pattern.compile("EMAIL:(.*)", Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(result);
                        while (m.find()) {
                            emailID = m.group(1);
                            emailID = emailID.replaceFirst(";.*", "");
                        }
                    }

                    String subject = "";
                    String message = "";
                    sendEmail(activity, emailID, subject, message);
                    return;
                } else if (action != ResultType.ACTION_GEO) {
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                String address = "";
                if (result.contains("BEGIN:VCARD") || result.contains("begin:vcard")) {
                    // Check if vcard
                    Pattern p = Pattern.compile("ADR.*:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    String addressLines = "";
                    while (m.find()) {
                        addressLines += m.group(1) + "\n";
                    }
                    if (addressLines.contains(";")) {
                        String[] splitStr = addressLines.split(";");
                        for (String s : splitStr)
                            address += s + "\n";
                    } else
                        address = addressLines;
                } else {
                    // For non-vCard payloads only the text from ADR: to the next ';' is used, and
                    // the last ADR: found wins.
                    Pattern p = Pattern.compile("ADR:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    while (m.find()) {
                        address = m.group(1);
                        address = address.replaceFirst(";.*", "");
                    }
                }

                // '#', '&' and the like are encoded so the whole address reaches the query.
                Intent location = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.co.in/maps?q=" + Uri.encode(address.replace("\n", " "), " ")));
                location.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                activity.startActivity(location);
            } catch (Exception e) {
                try {
                    Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT);
                    toast.show();
                } catch (Exception exception) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (type == ResultType.TYPE_EVENT) {
            try {
                String title = "";
                try {
                    // Every match is appended, so two SUMMARY lines end up joined with no
                    // separator. The same holds for LOCATION, DESCRIPTION, DTSTART and DTEND.
                    Pattern p = Pattern.compile("SUMMARY.*:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    while (m.find()) {
                        title += m.group(1);
                    }
                } catch (Exception ex) {
                }

                String location = "";
                try {
                    Pattern p = Pattern.compile("LOCATION.*:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    while (m.find()) {
                        location += m.group(1);
                    }
                } catch (Exception ex) {
                }

                String description = "";
                try {
                    Pattern p = Pattern.compile("DESCRIPTION.*:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    while (m.find()) {
                        description += m.group(1);
                    }
                } catch (Exception ex) {
                }

                String begin = "";
                try {
                    // The greedy "DTSTART.*:" skips parameters.
                    // "DTSTART;TZID=Europe/Paris:20240102T030405" gives "20240102T030405", a
                    // 15-character value that addCalendarEvent reads in that zone. A date-only
                    // "DTSTART;VALUE=DATE:20240102" gives 8 characters, which neither shape
                    // accepts.
                    Pattern p = Pattern.compile("DTSTART.*:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    while (m.find()) {
                        begin += m.group(1);
                    }
                } catch (Exception ex) {
                }

                String end = "";
                try {
                    Pattern p = Pattern.compile("DTEND.*:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    while (m.find()) {
                        end += m.group(1);
                    }
                } catch (Exception ex) {
                    end = "";
                }

                // The search uses the title, and does nothing when the event has none.
                if (action == ResultType.ACTION_SEARCH) {
                    if (!title.equals(""))
                        searchGoogle(activity, title);
                } else if (action == ResultType.ACTION_GEO) {
                    try {
                        // Map and directions need a LOCATION. Without one the action returns with
                        // no message.
                        if (location.equals(""))
                            return;

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.co.in/maps?q=" + Uri.encode(location.replace("\n", " "), " ")));
                        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                        activity.startActivity(mapIntent);
                    } catch (Exception ex) {

                        Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else if (action == ResultType.ACTION_FIND_DIRECTION) {
                    try {
                        if (location.equals(""))
                            return;

                        Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(location.replace("\n", " "), " ")));
                        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                        activity.startActivity(mapIntent);
                    } catch (Exception ex) {

                        Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.error_no_map_app, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else if (action == ResultType.ACTION_ADD_EVENT) {
                    // Both zones are looked up in the raw payload, because begin and end hold only
                    // the text after the ':' and no longer have the TZID parameter.
                    addCalendarEvent(activity, title, description, location, begin, end,
                            eventTimeZone(result, "DTSTART"), eventTimeZone(result, "DTEND"));
                } else {
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_unexpected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reverse-geocodes the two coordinate strings and returns the first address line of the first
     * match. Geocoder.getFromLocation blocks the calling thread while it queries, so the parse
     * methods wait for it. Unparsable numbers, an empty list or a geocoder I/O error are caught
     * and give "", and a null list gives null.
     */
    private static String getAddressFromLocation(Context context, String la, String lo) {
        Geocoder geocoder = new Geocoder(context);
        String cityName = "";
        try {
            List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(la), Double.parseDouble(lo), 5);
            if (addresses == null)
                return null;
            Address address = addresses.get(0);
            cityName = address.getAddressLine(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cityName;
    }

    /**
     * Classifies result and builds the full HTML detail text for it. Each field found gets a bold
     * italic label from the string resources, and fields are joined with <br>. The checks run in a
     * fixed order and the first match decides the type. When a branch throws while parsing, it
     * returns its type with the result text reached so far.
     */
    public static PositionedString parseResult(String result, Activity activity) {
        // Check URL
        if (result != null && (result.toLowerCase().contains("https://youtu.be") || (result.toLowerCase().contains("https://www.youtube.com")))) {
            return new PositionedString(ResultType.TYPE_VIDEO, result);
        } else if (result != null && Patterns.WEB_URL.matcher(result).matches()) {
            if (!result.toLowerCase().contains("https://") && !result.toLowerCase().contains("http://"))
                result = "http://" + result;
            return new PositionedString(ResultType.TYPE_WEB, result);
        } // Check vcard
        else if (result != null && (result.contains("BEGIN:VCARD") || result.contains("begin:vcard") || result.contains("MECARD") || result.contains("mecard"))) {

            // Each field stays "" when it is absent. Empty fields are dropped when doc is put
            // together below.
            String name = "", phone = "", email = "", address = "", doc = "", note = "", company = "", cell = "", fax = "", title = "", url = "";

            try {
                // (?m)^ anchors N: and FN: to the start of a line, so in a vCard they do not match
                // inside other keys. FN is read second, so it replaces N when both are present.
                Pattern p = Pattern.compile("(?m)^N:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(result);
                while (m.find()) {
                    name = m.group(1);
                }

                p = Pattern.compile("(?m)^FN:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    name = m.group(1);
                }

                // In MECARD the fields are separated by ';' on a single line, so the unanchored
                // "N:" pattern is used and each value is cut at the first ';'. For
                // "MECARD:N:Doe,Jo;TEL:1;;" this gives "Doe,Jo". A last value with no ';' is kept
                // whole.
                if (result.toLowerCase().contains("mecard")) {
                    p = Pattern.compile("N:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        name = m.group(1);
                        if (name != null)
                            name = name.replaceFirst(";.*", "");
                        else
                            name = "";
                    }
                }

                // ORG, TITLE, URL, BDAY and NOTE use keys that are not anchored. Their values are
                // cut at ';' only for MECARD; in a vCard they run to the end of the line.
                p = Pattern.compile("ORG:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    company = m.group(1);
                    if (result.contains("MECARD") || result.contains("mecard"))
                        company = company.replaceFirst(";.*", "");
                }

                p = Pattern.compile("TITLE:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    title = m.group(1);
                    if (result.contains("MECARD") || result.contains("mecard"))
                        title = title.replaceFirst(";.*", "");
                }

                p = Pattern.compile("URL:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    url = m.group(1);
                    if (result.contains("MECARD") || result.contains("mecard"))
                        url = url.replaceFirst(";.*", "");
                }

                // MECARD and other non-vCard payloads keep one TEL, EMAIL and ADR each, cut at
                // ';'. The vCard branch below instead gathers every line and sorts phones by type.
                if (!result.contains("BEGIN:VCARD") && !result.contains("begin:vcard")) {
                    p = Pattern.compile("TEL:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        phone = m.group(1);
                        phone = phone.replaceFirst(";.*", "");
                    }

                    p = Pattern.compile("EMAIL:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        email = m.group(1);
                        email = email.replaceFirst(";.*", "");
                    }

                    p = Pattern.compile("ADR:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        address = m.group(1);
                        address = address.replaceFirst(";.*", "");
                    }
                } else {
                    // TEL[:;] accepts both "TEL:555" and "TEL;TYPE=FAX:555". For the second, the
                    // group is "TYPE=FAX:555", which goes to fax as "555" because the value is
                    // taken after its first ':'. For "TEL:555" the group has no ':', indexOf gives
                    // -1 and all of "555" is kept. A type naming both cell and fax lands in both.
                    p = Pattern.compile("TEL[:;](.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {

                        if (!m.group(1).toLowerCase().contains("fax") && !m.group(1).toLowerCase().contains("cell"))
                            phone += m.group(1).substring(m.group(1).indexOf(":") + 1) + "\n";

                        if (m.group(1).toLowerCase().contains("cell"))
                            cell += m.group(1).substring(m.group(1).indexOf(":") + 1) + "\n";

                        if (m.group(1).toLowerCase().contains("fax"))
                            fax += m.group(1).substring(m.group(1).indexOf(":") + 1) + "\n";
                    }
                    // Every EMAIL and ADR line is kept, one per line. For ADR the ';' separators
                    // become ", ", so ";;1 Main St;Town" shows as ", , 1 Main St, Town".
                    p = Pattern.compile("EMAIL.*:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        email += m.group(1) + "\n";
                    }
                    p = Pattern.compile("ADR.*:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        address += m.group(1) + "\n";
                    }
                    if (address.contains(";")) {
                        address = address.replaceAll(";", ", ");
                    }
                }

                String whenBorn = "";
                p = Pattern.compile("BDAY:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    whenBorn = m.group(1);
                    if (result.contains("MECARD") || result.contains("mecard"))
                        whenBorn = whenBorn.replaceFirst(";.*", "");
                }

                p = Pattern.compile("NOTE:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    note = m.group(1);
                    if (result.contains("MECARD") || result.contains("mecard"))
                        note = note.replaceFirst(";.*", "");
                }

                // Labels are added only to fields that are not empty. Empty fields stay "" and
                // drop out when doc is rebuilt.
                if (!name.equals(""))
                    name = "<i><b>" + activity.getText(R.string.vcard_name) + " " + "</i></b>" + " " + name;

                if (!company.equals(""))
                    company = "<i><b>" + activity.getText(R.string.vcard_company) + " " + "</i></b>" + " " + company;

                if (!title.equals(""))
                    title = "<i><b>" + activity.getText(R.string.vcard_title) + " " + "</i></b>" + " " + title;

                if (!phone.equals(""))
                    phone = "<i><b>" + activity.getText(R.string.vcard_tel) + " " + "</i></b>" + " " + phone;

                if (!cell.equals(""))
                    cell = "<i><b>" + activity.getText(R.string.vcard_cell) + " " + "</i></b>" + " " + cell;

                if (!fax.equals(""))
                    fax = "<i><b>" + activity.getText(R.string.vcard_fax) + " " + "</i></b>" + " " + fax;

                if (!url.equals(""))
                    url = "<i><b>" + activity.getText(R.string.vcard_url) + " " + "</i></b>" + " " + url;

                if (!email.equals(""))
                    email = "<i><b>" + activity.getText(R.string.vcard_email) + " " + "</i></b>" + " " + email;

                if (!address.equals(""))
                    address = "<i><b>" + activity.getText(R.string.vcard_address) + " " + "</i></b>" + " " + address;

                if (!whenBorn.equals(""))
                    whenBorn = "<i><b>" + activity.getText(R.string.vcard_birthday) + " " + "</i></b>" + " " + whenBorn;

                if (!note.equals(""))
                    note = "<i><b>" + activity.getText(R.string.vcard_note) + " " + "</i></b>" + " " + note;

                // The fields are joined with \n and split again, which also breaks phone, email
                // and address values that span several lines. Each further non-empty line is
                // joined with <br>. A phone value of "1\n2\n" becomes two lines, and only the
                // first carries the label.
                doc = name + "\n" + company + "\n" + title + "\n" + phone + "\n" + cell + "\n" + fax + "\n" + url + "\n" + email + "\n" + address + "\n" + whenBorn + "\n" + note;

                String[] lines = doc.split("\n");

                doc = "";
                for (String s : lines) {
                    if (doc.equals("")) {
                        if (!s.equals(""))
                            doc = s;
                    } else {
                        if (!s.equals(""))
                            doc += "<br>" + s;
                    }
                }
            } catch (Exception e) {
                // On any exception the raw payload is shown as it is, without labels.
                doc = result;
            }


            return new PositionedString(ResultType.TYPE_VCARD, doc);
        } // Check phone
        else if (result != null && (Patterns.PHONE.matcher(result).matches() || result.contains("tel:") || result.contains("TEL:")) && !result.contains("barcode:") && !result.contains("isbn:")) {
            try {
                // Only the exact "tel:" and "TEL:" prefixes are removed, so "TEL:+1 555" becomes
                // "+1 555".
                result = result.replace("tel:", "");
                result = result.replace("TEL:", "");
            } catch (Exception e) {
                return new PositionedString(ResultType.TYPE_CALL, result);
            }

            return new PositionedString(ResultType.TYPE_CALL, result);
        } else if (result != null && (Patterns.EMAIL_ADDRESS.matcher(result).matches() || result.contains("mailto:") || result.contains("MAILTO:") || result.contains("matmsg:") || result.contains("MATMSG:"))) {

            // A mailto payload is shown as its address with the prefix removed. Any "?subject="
            // part stays in the text.
            if (result.contains("mailto:") || result.contains("MAILTO:")) {
                try {
                    result = result.replace("mailto:", "");
                    result = result.replace("MAILTO:", "");
                } catch (Exception e) {
                    return new PositionedString(ResultType.TYPE_EMAIL, result);
                }

                return new PositionedString(ResultType.TYPE_EMAIL, result);
            } else if (result.contains("matmsg:") || result.contains("MATMSG:")) {
                try {
                    String email = "";
                    String subject = "";
                    String body = "";
                    Pattern p = Pattern.compile("to:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    while (m.find()) {
                        email = m.group(1);
                        email = email.substring(0, email.indexOf(";"));
                        Log.d("EMAIL", email);
                    }

                    p = Pattern.compile("sub:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        subject = m.group(1);
                        subject = subject.substring(0, subject.indexOf(";"));
                    }

                    result = result.replace("\n", " ");

                    p = Pattern.compile("body:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        body = m.group(1);
                        body = body.substring(0, body.indexOf(";"));
                    }
                    body = body.replace("\n", "<br>");

                    // Each of the three fields gets its own labelled line, and the label appears
                    // even when the value is empty.
                    email = "<i><b>" + activity.getText(R.string.vcard_email) + " " + "</i></b>" + " " + email;
                    subject = "<i><b>" + activity.getText(R.string.email_subject) + " " + "</i></b>" + " " + subject;
                    body = "<i><b>" + activity.getText(R.string.email_message) + " " + "</i></b>" + " " + body;
                    result = email + "<br>" + subject + "<br>" + body;
                } catch (Exception e) {
                    return new PositionedString(ResultType.TYPE_EMAIL, result);
                }

                return new PositionedString(ResultType.TYPE_EMAIL, result);
            }

            // A bare address that passed EMAIL_ADDRESS is returned unchanged.
            return new PositionedString(ResultType.TYPE_EMAIL, result);
        } else if (result != null && (result.contains("barcode:"))) {
            // Only the lower-case "barcode:" prefix is recognised and removed. The isbn: branch
            // below works the same way.
            result = result.replace("barcode:", "");
            return new PositionedString(ResultType.TYPE_BARCODE, result);
        } else if (result != null && result.contains("isbn:")) {
            result = result.replace("isbn:", "");
            return new PositionedString(ResultType.TYPE_ISBN, result);
        } else if (result != null && (result.contains("WIFI:") || result.contains("wifi:"))) {
            try {
                String networkSSID = "";
                String networkPass = "";
                String networkType = "";
                Pattern p = Pattern.compile("s:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(result);
                while (m.find()) {
                    networkSSID = m.group(1);
                    networkSSID = networkSSID.substring(0, networkSSID.indexOf(";"));
                }

                p = Pattern.compile("t:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    networkType = m.group(1);
                    networkType = networkType.substring(0, networkType.indexOf(";"));
                }

                p = Pattern.compile("p:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    networkPass = m.group(1);
                    networkPass = networkPass.substring(0, networkPass.indexOf(";"));
                }

                if (networkType.equals(""))
                    networkType = "nopass";

                // The password appears in this detail view. parseResultForDisplay never reads it.
                networkSSID = "<i><b>" + activity.getText(R.string.wifi_name) + " " + "</i></b>" + " " + networkSSID;
                networkType = "<i><b>" + activity.getText(R.string.wifi_security) + " " + "</i></b>" + " " + networkType;
                networkPass = "<i><b>" + activity.getText(R.string.wifi_password) + " " + "</i></b>" + " " + networkPass;

                result = networkSSID + "<br>" + networkType + "<br>" + networkPass;
            } catch (Exception ex) {
                return new PositionedString(ResultType.TYPE_WIFI, result);
            }

            return new PositionedString(ResultType.TYPE_WIFI, result);
        } else if (result != null && (result.contains("SMSTO:") || (result.contains("smsto:")))) {
            try {
                String phoneNo, subject = "";
                result = result.replace("SMSTO:", "");
                result = result.replace("smsto:", "");
                // With no ':' after the prefix, the result is just the number and carries no
                // label.
                if (result.contains(":")) {
                    String[] parts = result.split(":");
                    phoneNo = parts[0];
                    if (parts.length > 1) {
                        subject = "";
                        for (int k = 1; k < parts.length; k++) {
                            if (subject.equals(""))
                                subject = parts[k];
                            else
                                subject += ":" + parts[k];
                        }
                    }

                    // A message may span lines; its newlines become <br> so they show in the HTML.
                    subject = subject.replace("\n", "<br>");
                    phoneNo = "<i><b>" + activity.getText(R.string.vcard_tel) + " " + "</i></b>" + " " + phoneNo;
                    subject = "<i><b>" + activity.getText(R.string.email_message) + " " + "</i></b>" + " " + subject;
                    result = phoneNo + "<br>" + subject;
                }
            } catch (Exception ex) {
                return new PositionedString(ResultType.TYPE_SMS, result);
            }

            return new PositionedString(ResultType.TYPE_SMS, result);
        } else if (result != null && (result.contains("GEO:") || (result.contains("geo:")))) {
            String address = "";
            try {
                result = result.replace("GEO:", "");
                result = result.replace("geo:", "");

                // The coordinates are the text before and after the first ','. A payload with no
                // comma throws on index 1, and the catch returns the text with the prefix already
                // removed.
                String latitude = "<i><b>" + activity.getText(R.string.latitude) + " " + "</i></b>" + " " + result.split(",")[0];
                String longitude = "<i><b>" + activity.getText(R.string.longitude) + " " + "</i></b>" + " " + result.split(",")[1];

                // When an address is found, its line goes above the two coordinate lines, ending
                // in its own <br>.
                address = getAddressFromLocation(activity.getApplicationContext(), result.split(",")[0], result.split(",")[1]);
                if (!address.equals(""))
                    address = "<i><b>" + activity.getText(R.string.vcard_address) + " " + "</i></b>" + " " + address + "<br>";

                result = address + latitude + "<br>" + longitude;
            } catch (Exception ex) {
                return new PositionedString(ResultType.TYPE_LOCATION, result);
            }

            return new PositionedString(ResultType.TYPE_LOCATION, result);
        } else if (result != null && (result.toUpperCase().contains("VCALENDAR") || result.toUpperCase().contains("VEVENT"))) {
            try {
                String title = "";
                Pattern p = Pattern.compile("SUMMARY.*:(.*)", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(result);
                while (m.find()) {
                    title += m.group(1);
                }

                String location = "";
                p = Pattern.compile("LOCATION.*:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    location += m.group(1);
                }

                String description = "";
                p = Pattern.compile("DESCRIPTION.*:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    description += m.group(1);
                }

                String begin = "";
                p = Pattern.compile("DTSTART.*:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    begin += m.group(1);
                }

                String end = "";
                p = Pattern.compile("DTEND.*:(.*)", Pattern.CASE_INSENSITIVE);
                m = p.matcher(result);
                while (m.find()) {
                    end += m.group(1);
                }

                // Each field that is present carries its own trailing <br>, so absent fields leave
                // no blank line.
                if (!title.equals(""))
                    title = "<i><b>" + activity.getText(R.string.event_title) + " " + "</i></b>" + " " + title + "<br>";
                if (!location.equals(""))
                    location = "<i><b>" + activity.getText(R.string.event_location) + " " + "</i></b>" + " " + location + "<br>";
                if (!description.equals(""))
                    description = "<i><b>" + activity.getText(R.string.event_description) + " " + "</i></b>" + " " + description + "<br>";
                if (!begin.equals("")) {
                    try {
                        // The output pattern prints, for example, "20240102T030405Z" as "02 Jan,
                        // 2024 03:04" on a UTC device with an English locale. The month name
                        // follows the default locale.
                        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy HH:mm");
                        outputFormat.setTimeZone(TimeZone.getDefault());
                        Date dateBegin = null;
                        // These are the same two accepted iCalendar date shapes as in
                        // addCalendarEvent: the "Z" form is parsed as UTC, the other form in its
                        // TZID zone or as local time, and both are printed in the device's default
                        // zone. Any other shape, or a failed parse, leaves the raw string in place
                        // under its label.
                        if (begin.contains("T") && begin.contains("Z") && begin.trim().length() == 16) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            dateBegin = simpleDateFormat.parse(begin);
                            begin = outputFormat.format(dateBegin);
                        } else if (begin.contains("T") && begin.trim().length() == 15) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                            simpleDateFormat.setTimeZone(eventTimeZone(result, "DTSTART"));
                            dateBegin = simpleDateFormat.parse(begin);
                            begin = outputFormat.format(dateBegin);
                        }
                    } catch (Exception ex) {
                    }

                    begin = "<i><b>" + activity.getText(R.string.event_start) + " " + "</i></b>" + " " + begin + "<br>";
                }

                if (!end.equals("")) {
                    try {
                        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy HH:mm");
                        outputFormat.setTimeZone(TimeZone.getDefault());
                        Date dateEnd = null;
                        if (end.contains("T") && end.contains("Z") && end.trim().length() == 16) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            dateEnd = simpleDateFormat.parse(end);
                            end = outputFormat.format(dateEnd);
                        } else if (end.contains("T") && end.trim().length() == 15) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                            simpleDateFormat.setTimeZone(eventTimeZone(result, "DTEND"));
                            dateEnd = simpleDateFormat.parse(end);
                            end = outputFormat.format(dateEnd);
                        }
                    } catch (Exception ex) {
                    }

                    end = "<i><b>" + activity.getText(R.string.event_end) + " " + "</i></b>" + " " + end;
                }

                result = title + location + description + begin + end;
                result = result.replaceAll("\n", "");
            } catch (Exception ex) {
                return new PositionedString(ResultType.TYPE_EVENT, result);
            }

            return new PositionedString(ResultType.TYPE_EVENT, result);
        } else {
            // Plain text keeps its line breaks by turning them into <br> for the HTML view.
            result = result.replace("\n", "<br>");
            return new PositionedString(ResultType.TYPE_PLAIN_TEXT, result);
        }
    }

    /**
     * Produces the type and a one-line summary for lists. It repeats parseResult's order of checks
     * with fewer fields: no Wi-Fi password, no event location or dates, no e-mail body. It then
     * keeps only the first line of the HTML. A null result gives plain text with an empty string.
     */
    public static PositionedString parseResultForDisplay(String result, Activity activity) {
        String text = result;
        int type = ResultType.TYPE_PLAIN_TEXT;
        // Null is answered here, before any string method is called on result.
        if (result == null)
            return new PositionedString(type, "");
        try {
            try {
                // Each branch below sets type and text. Plain text that matches none of them keeps
                // the raw result and TYPE_PLAIN_TEXT.
                if (result != null && (result.toLowerCase().contains("https://youtu.be") || (result.toLowerCase().contains("https://www.youtube.com")))) {
                    text = result;
                    type = ResultType.TYPE_VIDEO;
                } else if (result != null && Patterns.WEB_URL.matcher(result).matches()) {
                    type = ResultType.TYPE_WEB;
                    if (!result.toLowerCase().contains("https://") && !result.toLowerCase().contains("http://"))
                        text = "http://" + result;
                    else text = result;
                } // Check vcard
                else if (result != null && (result.toLowerCase().contains("begin:vcard") || result.toLowerCase().contains("mecard"))) {
                    type = ResultType.TYPE_VCARD;
                    String name = "", company = "", title = "";
                    Pattern p = Pattern.compile("(?m)^N:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    while (m.find()) {
                        name = m.group(1);
                    }

                    p = Pattern.compile("(?m)^FN:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        name = m.group(1);
                    }

                    if (result.toLowerCase().contains("mecard")) {
                        p = Pattern.compile("N:(.*)", Pattern.CASE_INSENSITIVE);
                        m = p.matcher(result);
                        while (m.find()) {
                            name = m.group(1);
                            if (name != null)
                                name = name.replaceFirst(";.*", "");
                            else
                                name = "";
                        }
                    }

                    p = Pattern.compile("ORG:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        company = m.group(1);
                        if (result.toLowerCase().contains("mecard"))
                            company = company.replaceFirst(";.*", "");
                    }

                    p = Pattern.compile("TITLE:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        title = m.group(1);
                        if (result.toLowerCase().contains("mecard"))
                            title = title.replaceFirst(";.*", "");
                    }

                    if (name == null)
                        name = "";

                    if (company == null)
                        company = "";

                    if (title == null)
                        title = "";

                    // When none of the summary fields is found, the full parseResult text is used
                    // instead, and the first-line cut below keeps its first line.
                    if (name.equals("") && company.equals("") && title.equals("")) {
                        text = parseResult(result, activity).getText();
                    } else {
                        if (!name.equals(""))
                            name = "<i><b>" + activity.getText(R.string.vcard_name) + " " + "</i></b>" + " " + name;

                        if (!company.equals(""))
                            company = "<i><b>" + activity.getText(R.string.vcard_company) + " " + "</i></b>" + " " + company;

                        if (!title.equals(""))
                            title = "<i><b>" + activity.getText(R.string.vcard_title) + " " + "</i></b>" + " " + title;

                        // The same empty-line filter as in parseResult joins the fields that are
                        // present with <br>.
                        text = name + "\n" + company + "\n" + title + "\n";
                        String[] lines = text.split("\n");

                        text = "";
                        for (String s : lines) {
                            if (text.equals("")) {
                                if (!s.equals(""))
                                    text = s;
                            } else {
                                if (!s.equals(""))
                                    text += "<br>" + s;
                            }
                        }
                    }
                } // Check phone
                else if (result != null && (Patterns.PHONE.matcher(result).matches() || result.toLowerCase().contains("tel:")) && !result.contains("barcode:") && !result.contains("isbn:")) {
                    type = ResultType.TYPE_CALL;
                    text = result.replace("tel:", "");
                    text = text.replace("TEL:", "");
                } // Check email
                else if (result != null && (Patterns.EMAIL_ADDRESS.matcher(result).matches() || result.toLowerCase().contains("mailto:") || result.toLowerCase().contains("matmsg:"))) {
                    type = ResultType.TYPE_EMAIL;
                    // The mailto test ignores case, but only "mailto:" and "MAILTO:" are removed
                    // from the text.
                    if (result.toLowerCase().contains("mailto:")) {
                        text = result.replace("mailto:", "");
                        text = text.replace("MAILTO:", "");
                    } else if (result.toLowerCase().contains("matmsg:")) {
                        String email = "";
                        String subject = "";
                        Pattern p = Pattern.compile("to:(.*)", Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(result);
                        while (m.find()) {
                            email = m.group(1);
                            email = email.substring(0, email.indexOf(";"));
                            Log.d("EMAIL", email);
                        }

                        p = Pattern.compile("sub:(.*)", Pattern.CASE_INSENSITIVE);
                        m = p.matcher(result);
                        while (m.find()) {
                            subject = m.group(1);
                            subject = subject.substring(0, subject.indexOf(";"));
                        }

                        text = result.replace("\n", " ");

                        email = "<i><b>" + activity.getText(R.string.vcard_email) + " " + "</i></b>" + " " + email;
                        subject = "<i><b>" + activity.getText(R.string.email_subject) + " " + "</i></b>" + " " + subject;
                        // Only the address and the subject are summarised. The first-line cut
                        // below leaves just the address line.
                        text = email + "<br>" + subject + "<br>";
                    }
                } else if (result != null && (result.contains("barcode:"))) {
                    type = ResultType.TYPE_BARCODE;
                    text = result.replace("barcode:", "");
                } else if (result != null && (result.contains("isbn:"))) {
                    type = ResultType.TYPE_ISBN;
                    text = result.replace("isbn:", "");
                } else if (result != null && (result.toLowerCase().contains("wifi:"))) {
                    // Only the SSID and the security type are shown; this method never reads the
                    // password.
                    type = ResultType.TYPE_WIFI;

                    String networkSSID = "", networkPass = "", networkType = "";
                    Pattern p = Pattern.compile("s:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    while (m.find()) {
                        networkSSID = m.group(1);
                        networkSSID = networkSSID.substring(0, networkSSID.indexOf(";"));
                    }

                    p = Pattern.compile("t:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        networkType = m.group(1);
                        networkType = networkType.substring(0, networkType.indexOf(";"));
                    }

                    if (networkType.equals(""))
                        networkType = "nopass";

                    networkSSID = "<i><b>" + activity.getText(R.string.wifi_name) + " " + "</i></b>" + " " + networkSSID;
                    networkType = "<i><b>" + activity.getText(R.string.wifi_security) + " " + "</i></b>" + " " + networkType;

                    text = networkSSID + "<br>" + networkType;
                } else if (result != null && (result.toLowerCase().contains("smsto:"))) {
                    type = ResultType.TYPE_SMS;

                    String phoneNo, subject = "";
                    phoneNo = result.replace("SMSTO:", "");
                    phoneNo = phoneNo.replace("smsto:", "");
                    // text starts as the remainder after the prefix, so a payload with no ':'
                    // shows just the number.
                    text = phoneNo;
                    if (phoneNo.contains(":")) {
                        String[] parts = phoneNo.split(":");
                        phoneNo = parts[0];
                        if (parts.length > 1) {
                            subject = "";
                            for (int k = 1; k < parts.length; k++) {
                                if (subject.equals(""))
                                    subject = parts[k];
                                else
                                    subject += ":" + parts[k];
                            }
                        }

                        phoneNo = "<i><b>" + activity.getText(R.string.vcard_tel) + " " + "</i></b>" + " " + phoneNo;
                        subject = "<i><b>" + activity.getText(R.string.email_message) + " " + "</i></b>" + " " + subject;
                        text = phoneNo + "<br>" + subject;
                    }

                } else if (result != null && (result.contains("GEO:") || (result.contains("geo:")))) {
                    type = ResultType.TYPE_LOCATION;
                    result = result.replace("GEO:", "");
                    result = result.replace("geo:", "");
                    // text is set before the coordinates are split. A failure in split or
                    // geocoding then still leaves the coordinate text.
                    text = result;

                    String address = "";
                    String latitude = "<i><b>" + activity.getText(R.string.latitude) + " " + "</i></b>" + " " + result.split(",")[0];
                    String longitude = "<i><b>" + activity.getText(R.string.longitude) + " " + "</i></b>" + " " + result.split(",")[1];

                    address = getAddressFromLocation(activity.getApplicationContext(), result.split(",")[0], result.split(",")[1]);
                    if (!address.equals(""))
                        address = "<i><b>" + activity.getText(R.string.vcard_address) + " " + "</i></b>" + " " + address + "<br>";

                    text = address + latitude + "<br>" + longitude;
                } else if (result != null && (result.toUpperCase().contains("VCALENDAR") || result.toUpperCase().contains("VEVENT"))) {
                    // Only the title and description make up the summary; location and dates are
                    // left to parseResult.
                    type = ResultType.TYPE_EVENT;

                    String title = "";
                    Pattern p = Pattern.compile("SUMMARY.*:(.*)", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(result);
                    while (m.find()) {
                        title += m.group(1);
                    }

                    String description = "";
                    p = Pattern.compile("DESCRIPTION.*:(.*)", Pattern.CASE_INSENSITIVE);
                    m = p.matcher(result);
                    while (m.find()) {
                        description += m.group(1);
                    }

                    if (!title.equals(""))
                        title = "<i><b>" + activity.getText(R.string.event_title) + " " + "</i></b>" + " " + title + "<br>";
                    if (!description.equals(""))
                        description = "<i><b>" + activity.getText(R.string.event_description) + " " + "</i></b>" + " " + description + "<br>";

                    text = title + description;
                    text = text.replaceAll("\n", "");
                }
            } catch (Exception e) {
                // keep the text reached before the failure
            }

            // <br> turns back into a line break and everything after the first line is dropped. A
            // vCard summary of a name line followed by a company line keeps only the name line.
            text = text.replaceAll("<br>", "\n");
            text = text.split("\n")[0];
        } catch (Exception e) {
        }

        return new PositionedString(type, text);
    }

    @SuppressWarnings("deprecation")
    public static Spanned toSpanned(String string) {
        // '&' is escaped first so an ampersand in scanned text shows as written. The <i>, <b> and
        // <br> tags that this class builds still render.
        return Html.fromHtml(string.replace("&", "&amp;"));
    }

    /**
     * Any failure to start the view intent, including having no app for the URL, shows
     * error_no_browser.
     */
    private static void openUrl(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the store listing for this app's own package name. A failure, such as no app for the
     * link, is only logged.
     */
    public static void openAppInStore(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has two paths. With no outputStream on KitKat or later, it asks the system to create a PNG
     * document and returns without writing anything. The chosen document comes back to the
     * activity's onActivityResult with request code 123. With a stream, or before KitKat, a
     * PngSaveTask writes the bitmap and reports through its listener.
     */
    public static void saveImage(final Activity activity, String fileName, Bitmap bitmap, OutputStream outputStream) {
        final Context appContext = activity.getApplicationContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && outputStream == null) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                activity.startActivityForResult(intent, 123);
                return;
            } else {
                PngSaveTask pngSaveTask = new PngSaveTask(fileName, bitmap, outputStream);
                // The listener's toasts use the application context, so they do not depend on the
                // activity still being shown when the task reports.
                pngSaveTask.setListener(new PngSaveTask.SaveListener() {

                    @Override
                    public void onSaved(String filePath) {
                        // A null path means the PNG was not written.
                        if (filePath == null) {
                            showToast(appContext, activity.getString(R.string.error_unexpected));
                            return;
                        }
                        // Devices on KitKat or later only confirm the save. Before KitKat the
                        // saved path goes to MediaScanner, and the toast names the save_to_path
                        // folder.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            showToast(appContext, activity.getString(R.string.saved_successfully));
                        } else {
                            try {
                                new MediaScanner(activity.getApplicationContext(), filePath);
                            } catch (Exception e) {
                            }
                            showToast(appContext, activity.getString(R.string.saved_to) + '\''
                                    + activity.getString(R.string.save_to_path));
                        }
                    }
                });
                pngSaveTask.execute();
            }
        } catch (Exception ex) {
            Toast.makeText(appContext, appContext.getResources().
                    getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a books search by ISBN, with the encoded value added after vid=isbn, so "978-0"
     * becomes vid=isbn978-0. If no app opens it, ACTION_WEB_SEARCH with the raw value is tried,
     * then the no-browser toast.
     */
    private static void searchGoogleBooks(Activity activity, String data) {
        try {
            Uri uri = Uri.parse("https://books.google.co.in/books?"
                    + "vid=isbn" + URLEncoder.encode(data, "UTF-8"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception ex) {
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, data);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * URLEncoder turns spaces into '+' and escapes '&', so "a b&c" becomes q=a+b%26c. When no
     * activity takes the URL, the web-search intent with the raw text is tried, then the toast.
     */
    private static void searchGoogle(Activity activity, String data) {
        try {
            Uri uri = Uri.parse("https://www.google.com/search?"
                    + "q=" + URLEncoder.encode(data, "UTF-8"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception ex) {
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, data);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * ACTION_SENDTO with a bare "mailto:" URI limits the chooser to mail apps. The recipient goes
     * into EXTRA_EMAIL as a one-element array, since that extra takes a String array.
     */
    private static void sendEmail(Activity activity, String email, String subject, String message) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // The chooser wrapper makes the system ask the user each time, even when a default
            // mail app is set.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_send_email)));
        } catch (Exception ex) {
            Toast.makeText(activity.getApplicationContext(), R.string.error_no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the text to any app that accepts text/plain. Without such an app the exception is only
     * logged.
     */
    public static void shareText(Activity activity, String text) {
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TEXT, text);
            i.setType("text/plain");
            activity.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shared text is the share string, the app name and the store link for this package,
     * separated by spaces.
     */
    public static void shareApp(Activity activity) {
        String text = activity.getResources().getString(R.string.share) + " "
                + activity.getResources().getString(R.string.app_name)
                + " " + "https://play.google.com/store/apps/details?id=" + activity.getPackageName();

        shareText(activity, text);
    }

    /**
     * Writes the bitmap to cache/images/shared_image.png, replacing the previous share each time.
     * The file is handed out through the FileProvider with the authority package name plus
     * ".fileprovider". getUriForFile throws unless a provider with that authority covers this
     * cache path, which leads to the error_unknown toast.
     */
    public static void shareImage(Activity activity, Bitmap bitmap) {
        Context appContext = activity.getApplicationContext();

        try {
            File path = new File(activity.getCacheDir(), "images");
            // mkdirs returns false when the folder already exists; that result is not needed.
            path.mkdirs();
            File file = new File(path, "shared_image.png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value of 90.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            Uri bmpUri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            // EXTRA_STREAM carries the content URI, and the receiving app reads the image through
            // the provider.
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
        } catch (Exception ex) {
            Toast.makeText(activity.getApplicationContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    private static void searchWeb(Activity activity, String data, int action) {

        // ACTION_SHOPPING runs a shopping search on the Google domain for the current locale. Every
        // other action goes through a format-string URL, into which the encoded query is
        // substituted at %s.
        if (action == ResultType.ACTION_SHOPPING) {
            try {
                Uri uri = Uri.parse("https://" + StoreUrls.googleDomain(activity.getApplicationContext()) + "/search?"
                        + "q=" + URLEncoder.encode(data, "UTF-8") + "&tbm=shop");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (Exception ex) {
                try {
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, data);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }

        // buildSearchUrl picks the URL for the action. String.format then puts the encoded data in
        // place of %s. For example, "5012345678900" is placed unchanged, because digits need no
        // encoding.
        String url = StoreUrls.buildSearchUrl(activity, action);
        try {
            Uri uri = Uri.parse(String.format(url, URLEncoder.encode(data, "UTF-8")));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            // Any failure to start the intent shows error_no_browser. Unlike the shopping branch,
            // there is no web-search fallback here.
            Toast.makeText(activity.getApplicationContext(), R.string.error_no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a dialog with a RatingBar and Yes, No and Maybe buttons. Yes and No both store
     * rate_dialog_value = 1 in PrefsManager. No and Maybe both finish the activity, and Maybe
     * stores nothing.
     */
    public static void showRateDialog(final Activity activity) {
        AlertDialog.Builder rateBldr = new AlertDialog.Builder(activity);
        rateBldr.setTitle(activity.getResources().getString(R.string.rate_menu_title));
        rateBldr.setMessage(activity.getResources().getString(R.string.rate_menu_message));
        LayoutInflater inflater = activity.getLayoutInflater();
        View ratingView = inflater.inflate(R.layout.rating_dialog, null);
        rateBldr.setView(ratingView);
        final RatingBar ratingBar = ratingView.findViewById(R.id.ratingbar);

        rateBldr.setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsManager.getInstance(activity.getApplicationContext()).putInt("rate_dialog_value", 1);
                // Ratings of exactly 1, 2 or 3 get only the thank-you toast. Anything else,
                // including an untouched bar at 0 or a value between whole stars, also opens the
                // store listing.
                if (ratingBar.getRating() != 1.0 && ratingBar.getRating() != 2.0 && ratingBar.getRating() != 3.0) {
                    openAppInStore(activity);
                }
                Toast.makeText(activity.getApplicationContext(), R.string.thank_you_for_feedback, Toast.LENGTH_SHORT).show();
            }
        });

        rateBldr.setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsManager.getInstance(activity.getApplicationContext()).putInt("rate_dialog_value", 1);
                activity.finish();
            }
        });

        rateBldr.setNeutralButton(activity.getResources().getString(R.string.rate_menu_maybe_btn), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        AlertDialog ratingDialog = rateBldr.create();
        ratingDialog.show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Time of the last back press in epoch milliseconds, shared by every activity that calls
     * handleBackPress. It starts at 0, so the first press always shows the toast.
     */
    private static long lastBackPressTime;

    /**
     * A press within 2.5 seconds of the previous one finishes the activity. The time is updated on
     * every press, so presses at 0 s and 2 s exit, while presses at 0 s and 3 s show the toast
     * twice.
     */
    public static void handleBackPress(Activity activity) {
        if (lastBackPressTime + 2500L > System.currentTimeMillis()) {
            activity.finish();
        } else {
            showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.tapAgain));
        }
        lastBackPressTime = System.currentTimeMillis();
    }

}
