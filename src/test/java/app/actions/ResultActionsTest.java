/*
 * Tests how ResultActions sorts a scanned payload into a ResultType and words it for the result
 * screen. Each case runs both parseResult and parseResultForDisplay and checks that they agree on
 * the type. It also checks that the display text is the first line of the full text, with both
 * compared after toSpanned renders them. The cases cover web links, video, phone, e-mail, SMS,
 * Wi-Fi, geo, vCard, MECARD, calendar events, barcodes, ISBN, plain text and a null payload.
 */
package app.actions;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.result.type.ResultType;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest {

    /**
     * A Robolectric activity that has been built and set up, used only as the Context the parsers
     * need for their resources.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** parseResult and parseResultForDisplay give the same type; the display form is the first line. */
    private void check(String payload, int type, String shown) {
        PositionedString full = ResultActions.parseResult(payload, activity);
        PositionedString display = ResultActions.parseResultForDisplay(payload, activity);
        assertEquals(payload, type, full.getIndex());
        assertEquals(payload, type, display.getIndex());
        // The expected text is compared with the rendered string and not with any markup in the
        // raw parsed text, so "&" in the plain-text case must come through unchanged.
        assertEquals(payload, shown, ResultActions.toSpanned(full.getText()).toString());
        // For a multi-line result such as "Phone: +15551234567\nMessage: Hello: there", the
        // display form must be just "Phone: +15551234567"; a single-line result must match in
        // full.
        assertEquals(payload, shown.split("\n")[0], ResultActions.toSpanned(display.getText()).toString());
    }

    @Test
    public void payloadsAreTypedAndWordedForTheResultScreen() {
        check("example.com", ResultType.TYPE_WEB, "http://example.com");
        check("https://example.com/a?b=1&c=2", ResultType.TYPE_WEB, "https://example.com/a?b=1&c=2");
        check("https://www.youtube.com/watch?v=abc", ResultType.TYPE_VIDEO, "https://www.youtube.com/watch?v=abc");
        check("tel:+15551234567", ResultType.TYPE_CALL, "+15551234567");
        check("+1 555 123 4567", ResultType.TYPE_CALL, "+1 555 123 4567");
        check("MAILTO:someone@example.com", ResultType.TYPE_EMAIL, "someone@example.com");
        check("someone@example.com", ResultType.TYPE_EMAIL, "someone@example.com");
        check("matmsg:to:someone@example.com;sub:Hello;body:Hi;;", ResultType.TYPE_EMAIL,
                "E-mail: someone@example.com\nSubject: Hello\nMessage: Hi");
        // Only the colon after the number separates the fields, so the colon in "Hello: there"
        // stays in the message.
        check("SMSTO:+15551234567:Hello: there", ResultType.TYPE_SMS, "Phone: +15551234567\nMessage: Hello: there");
        check("smsto:+15551234567", ResultType.TYPE_SMS, "+15551234567");
        check("WIFI:S:HomeNet;T:WEP;P:secret;;", ResultType.TYPE_WIFI, "Network: HomeNet\nSecurity: WEP\nPassword: secret");
        // With no T or P field, the security is shown as "nopass" and the password is left empty.
        check("WIFI:S:Cafe;;", ResultType.TYPE_WIFI, "Network: Cafe\nSecurity: nopass\nPassword: ");
        check("geo:40.7128,-74.0060", ResultType.TYPE_LOCATION, "Latitude: 40.7128\nLongitude: -74.0060");
        // The WORK number is listed as Phone before the CELL number as Mobile, even though the
        // card gives them the other way round. The empty ADR fields still appear, joined by ", ".
        check("BEGIN:VCARD\nVERSION:3.0\nN:Doe;John\nFN:John Doe\nORG:Acme\nTEL;TYPE=CELL:+1555\nTEL;TYPE=WORK:+1666\n"
                        + "EMAIL:john@example.com\nADR:;;1 Main St;Springfield\nEND:VCARD", ResultType.TYPE_VCARD,
                "Name: John Doe\nCompany: Acme\nPhone: +1666\nMobile: +1555\nE-mail: john@example.com\nAddress: , , 1 Main St, Springfield");
        check("MECARD:N:Doe,John;TEL:+1555;EMAIL:john@example.com;URL:example.com;;", ResultType.TYPE_VCARD,
                "Name: Doe,John\nPhone: +1555\nWebsite: example.com\nE-mail: john@example.com");
        // A MECARD value with no closing ';' is kept whole.
        check("MECARD:N:Doe", ResultType.TYPE_VCARD, "Name: Doe");
        // 1704164645000 ms is 2024-01-02 03:04:05 UTC, the same moment as DTSTART. It is formatted
        // in the default time zone with the same pattern, so the expected start matches in any
        // zone. The unparseable DTEND "2024" is kept as written.
        String start = new SimpleDateFormat("dd MMM, yyyy HH:mm").format(new Date(1704164645000L));
        check("BEGIN:VEVENT\nSUMMARY:Team meeting\nLOCATION:Room 1\nDTSTART:20240102T030405Z\nDTEND:2024\nEND:VEVENT",
                ResultType.TYPE_EVENT, "Title: Team meeting\nLocation: Room 1\nStart: " + start + "\nEnd: 2024");
        check("barcode:4006381333931", ResultType.TYPE_BARCODE, "4006381333931");
        check("isbn:9783161484100", ResultType.TYPE_ISBN, "9783161484100");
        check("Hello\nworld & more", ResultType.TYPE_PLAIN_TEXT, "Hello\nworld & more");

        // A null payload gives plain text with an empty string and does not throw.
        PositionedString none = ResultActions.parseResultForDisplay(null, activity);
        assertEquals(ResultType.TYPE_PLAIN_TEXT, none.getIndex());
        assertEquals("", none.getText());
    }
}
