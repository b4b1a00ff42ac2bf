/*
 * Runs the passport NFC step end to end under Robolectric against a local IdentityServer. setUp
 * installs the platform with that server's URL, turns NFC on, starts a PASSPORT verification and
 * keeps the intent of the first screen the flow opens. Tests build the input or read screens from
 * that intent and drive them through PassportHolder, with a PassportChip made from a fixed MRZ and
 * a blank JPEG. They then check what reached IdentityCenter, the status dialog, the system log and
 * the flow's responses. Time-outs are driven by moving the main looper clock one second at a time.
 */
package com.alrodor.identity.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.alrodor.identity.nfc.PassportHolder.await;
import static com.alrodor.identity.nfc.PassportHolder.pickDate;
import static com.alrodor.identity.nfc.PassportHolder.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alrodor.identity.nfc.ui.NfcInfoInputActivity;
import com.alrodor.identity.nfc.ui.NfcReadActivity;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.IdentityConst.CodeConstants;
import com.alrodor.identity.platform.api.IdentityOcrInfo;
import com.alrodor.identity.platform.api.IdentityPlatform;
import com.alrodor.identity.platform.api.IdentityResponse;
import com.alrodor.identity.platform.model.IDCardOcrResult;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.MRZInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static java.util.concurrent.TimeUnit.SECONDS;

import nfcchip.PassportChip;
import server.IdentityServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealIsoDep.Iso.class, RealIsoDep.Base.class})
public class NfcStepTest {

    private IdentityServer server;
    private Activity host;
    private NfcAdapter adapter;
    /** The screen the flow started: the input screen, first step of a PASSPORT verification. */
    private Intent inputIntent;
    // Every response the flow returns through the verify callback; tests wait until the first one
    // arrives.
    private final List<IdentityResponse> responses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new IdentityServer("s");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> options = new HashMap<>();
        options.put("serverUrl", server.url());
        options.put("accessKeyId", "id");
        options.put("accessKeySecret", "s");
        IdentityPlatform.getInstance().install(host, options);
        // NFC has to be on before the first screen that uses it is built.
        adapter = PassportHolder.nfcOn(host);
        Map<String, String> verify = new HashMap<>();
        verify.put("docType", "PASSPORT");
        IdentityPlatform.getInstance().verify("tx", verify, responses::add);
        // A one-element array lets the lambda keep the started intent. await idles the main looper
        // until verify has started a screen, or fails after 20 s.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        inputIntent = started[0];
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static PassportChip chip() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 60x80 RGB picture encoded as JPEG becomes the chip's face image.
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Birth 740812 and expiry 310415 are YYMMDD. The tests expect them back as 12-08-1974 and
        // 15-04-2031.
        return new PassportChip(new MRZInfo("P", "UTO", "ERIKSSON", "ANNA<MARIA", "L898902C3", "UTO",
                "740812", Gender.FEMALE, "310415", ""), jpeg.toByteArray());
    }

    private NfcReadActivity readScreen(String number, String birth, String expiry) {
        // startNfcRead starts the read screen from host, and that started intent builds it. Each
        // test passes the dates in the form it is checking.
        IdentityNfcApi.getInstance().startNfcRead(host, number, birth, expiry);
        return Robolectric.buildActivity(NfcReadActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** The input screen, opened after an OCR result with these fields (dd-MM-yyyy dates). */
    private NfcInfoInputActivity inputAfterOcr(String passportNo, String birthDate, String expiryDate) {
        IDCardOcrResult.OcrResult ocr = new IDCardOcrResult.OcrResult();
        ocr.passportNo = passportNo;
        ocr.birthDate = birthDate;
        ocr.expiryDate = expiryDate;
        IdentityOcrInfo info = new IdentityOcrInfo();
        info.ocrResult = new IDCardOcrResult();
        info.ocrResult.ocrResult = ocr;
        // The OCR result is stored before the screen is built, because the screen fills its fields
        // during setup.
        IdentityCenter.getInstance().setOcrIdCardFront(info);
        return Robolectric.buildActivity(NfcInfoInputActivity.class, inputIntent).setup().get();
    }

    private static String statusText() {
        // Reads the status text of the most recent dialog, so a dialog must have been shown before
        // the call.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_read_result)).getText().toString();
    }

    private static void passSeconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Moves the main looper clock one second per step and runs whatever falls due in that
            // step, so 30 calls cover 30 s of looper time.
            ShadowLooper.idleMainLooper(1, SECONDS);
        }
    }

    @Test
    public void enteredDataOpensTheChipAndItsContentGoesToTheFlow() throws Exception {
        NfcReadActivity read = PassportHolder.readPassport(inputIntent, chip());

        IDCardOcrResult.OcrResult result = IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult;
        assertEquals("L898902C3", result.passportNo);
        assertEquals("ERIKSSON", result.surname);
        assertEquals("ANNA MARIA", result.givenname);
        // Gender.FEMALE comes back as F, and the MRZ dates come back as dd-MM-yyyy.
        assertEquals("F", result.sex);
        assertEquals("12-08-1974", result.birthDate);
        assertEquals("15-04-2031", result.expiryDate);
        assertEquals("UTO", result.countryCode);
        assertEquals(read.getString(R.string.identity_nfc_read_success), statusText());
    }

    @Test
    public void theChipsContentStaysOutOfTheSystemLog() throws Exception {
        PassportHolder.readPassport(inputIntent, chip());

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Checks every log line for the surname and the birth year, so the chip's data must
            // appear in no log line at any level.
            assertFalse(item.msg, item.msg.contains("ERIKSSON") || item.msg.contains("1974"));
        }
    }

    @Test
    public void aWrongKeyFailsBacAndTheScreenStaysForAnotherTry() throws Exception {
        // The birth date is one day off (740813), so the access key built from number, birth and
        // expiry does not match the chip's.
        NfcReadActivity read = readScreen("L898902C3", "740813", "310415");
        tap(read, chip());
        await(() -> statusText().equals(read.getString(R.string.identity_nfc_read_fail)));
        // After the failure nothing is stored. Three seconds later the dialog has closed, while
        // the screen stays open with Start enabled.
        assertNull(IdentityCenter.getInstance().getOcrIdCardFront());
        passSeconds(3);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(read.isFinishing());
        assertTrue(read.findViewById(R.id.btn_start_read).isEnabled());
    }

    @Test
    public void eachTimeOutIsShownAndTheSixthEndsTheFlowWhileANewScreenCountsAgain() throws Exception {
        // No chip is ever tapped, so every attempt runs into its time-out.
        NfcReadActivity read = readScreen("L898902C3", "1974-08-12", "2031-04-15");
        // Six attempts of 30 s each. Attempts 1 to 5 show the time-out text and leave the screen
        // open three seconds later; the sixth shows the exit text and finishes the screen.
        for (int i = 1; i <= 6; i++) {
            read.findViewById(R.id.btn_start_read).performClick();
            passSeconds(30);
            assertEquals(read.getString(i < 6 ? R.string.identity_nfc_read_time_out
                    : R.string.identity_nfc_read_time_out_exit), statusText());
            passSeconds(3);
            assertEquals(i == 6, read.isFinishing());
        }
        // The flow's first response must carry NFC_READ_OUT_TIME.
        await(() -> !responses.isEmpty());
        assertEquals(CodeConstants.NFC_READ_OUT_TIME, responses.get(0).code);

        // A fresh read screen starts its own count, so its first time-out shows the plain time-out
        // text again.
        NfcReadActivity again = readScreen("L898902C3", "740812", "310415");
        again.findViewById(R.id.btn_start_read).performClick();
        passSeconds(30);
        assertEquals(again.getString(R.string.identity_nfc_read_time_out), statusText());
    }

    @Test
    public void aCancelledAttemptsTimerDoesNotCutTheNextOneShort() throws Exception {
        // The first attempt runs 20 s and is cancelled; the second then runs 15 s. A timer left
        // over from the first attempt would fire at 30 s in total, 10 s into the second, so at 15
        // s the dialog must still show the put-card prompt.
        NfcReadActivity read = readScreen("L898902C3", "740812", "310415");
        read.findViewById(R.id.btn_start_read).performClick();
        passSeconds(20);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        read.findViewById(R.id.btn_start_read).performClick();
        passSeconds(15);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(read.getString(R.string.identity_nfc_put_card_right_here), statusText());
    }

    @Test
    public void datesAreCheckedBeforeTheChipIsRead() throws Exception {
        NfcInfoInputActivity input = Robolectric.buildActivity(NfcInfoInputActivity.class, inputIntent).setup().get();
        ((EditText) input.findViewById(R.id.txt_passport_num)).setText("L898902C3");
        // The birth date lies after the expiry date. Next is still enabled once both dates are
        // picked, but the click starts no screen and shows the invalid-date message in the
        // overlay.
        pickDate(input, R.id.ll_birthday, "2000-01-01");
        assertFalse(input.findViewById(R.id.nfc_next_button).isEnabled());
        pickDate(input, R.id.ll_validity, "1999-01-01");
        assertTrue(input.findViewById(R.id.nfc_next_button).isEnabled());
        input.findViewById(R.id.nfc_next_button).performClick();
        assertNull(shadowOf(input).getNextStartedActivity());
        View overlay = input.findViewById(R.id.message_box_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(input.getString(R.string.identity_nfc_input_invalidity_err),
                ((TextView) overlay.findViewById(com.alrodor.identity.platform.R.id.platform_alert_message)).getText().toString());
    }

    @Test
    public void anEarlierOcrResultFillsTheInputScreen() {
        // OCR dates in dd-MM-yyyy are shown as yyyy-MM-dd and passed to the read screen as YYMMDD:
        // 12-08-1974 becomes 1974-08-12 and then 740812.
        NfcInfoInputActivity input = inputAfterOcr("L898902C3", "12-08-1974", "15-04-2031");
        assertEquals("L898902C3", ((TextView) input.findViewById(R.id.txt_passport_num)).getText().toString());
        assertEquals("1974-08-12", ((TextView) input.findViewById(R.id.txt_birthday)).getText().toString());
        assertEquals("2031-04-15", ((TextView) input.findViewById(R.id.txt_valid_date)).getText().toString());
        input.findViewById(R.id.nfc_next_button).performClick();
        assertEquals("740812", shadowOf(input).getNextStartedActivity().getStringExtra(NFCConst.INTENT_PARAM_KEY_BIRTHDAY));
    }

    @Test
    public void anOcrResultWithoutItsDatesLeavesNextOffUntilTheyArePicked() {
        // Null OCR dates leave Next disabled until both dates have been picked by hand.
        NfcInfoInputActivity input = inputAfterOcr("L898902C3", null, null);
        assertFalse(input.findViewById(R.id.nfc_next_button).isEnabled());
        pickDate(input, R.id.ll_birthday, "1974-08-12");
        pickDate(input, R.id.ll_validity, "2031-04-15");
        assertTrue(input.findViewById(R.id.nfc_next_button).isEnabled());
    }

    @Test
    public void withNfcOffCancelEndsTheFlowWithItsCode() throws Exception {
        // NFC is switched off before the read screen opens. Start then shows the overlay, and its
        // cancel ends the flow with ZCODE_NO_NFC_PERMISSION and finishes the screen.
        shadowOf(adapter).setEnabled(false);
        NfcReadActivity read = readScreen("L898902C3", "740812", "310415");
        read.findViewById(R.id.btn_start_read).performClick();
        View overlay = read.findViewById(R.id.message_box_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.findViewById(com.alrodor.identity.platform.R.id.platform_alert_cancel).performClick();
        await(() -> !responses.isEmpty());
        assertEquals(CodeConstants.ZCODE_NO_NFC_PERMISSION, responses.get(0).code);
        assertTrue(read.isFinishing());
    }
}
