/*
 * Runs the ID-card OCR step under Robolectric against a local IdentityServer, with the flow's face
 * screen redirected to FaceStep by rewriting IdentityCenter's private static FACE_ACTIVITY. setUp
 * writes a 320x240 picture to a temporary PNG and points ShadowPictureCamera at it, so the scan
 * screen captures that picture. Tests that need a scan that never succeeds clear the property.
 * Each test starts verify with docType IDCARD, builds the screens the flow launches and acts on
 * them directly or through CardHolder. tearDown restores the face activity, the picture property
 * and the IdentityInnerParams statics the tests change, because those statics are shared by all
 * tests.
 */
package com.alrodor.identity.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alrodor.identity.ocr.ui.MalayIDCardResultActivity;
import com.alrodor.identity.ocr.ui.OcrScanActivity;
import com.alrodor.identity.ocr.ui.PassportResultActivity;
import com.alrodor.identity.ocr.ui.PhilippinesIDCardResultActivity;
import com.alrodor.identity.ocr.widget.OcrContentTitleView;
import com.alrodor.identity.ocr.widget.OcrEditText;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.IdentityConst.CodeConstants;
import com.alrodor.identity.platform.IdentityInnerParams;
import com.alrodor.identity.platform.IdentityOcrConstant;
import com.alrodor.identity.platform.IntlFaceBaseActivity;
import com.alrodor.identity.platform.api.IdentityOcrInfo;
import com.alrodor.identity.platform.api.IdentityPlatform;
import com.alrodor.identity.platform.api.IdentityResponse;
import com.alrodor.identity.platform.model.IDCardOcrResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import server.IdentityServer;

@RunWith(RobolectricTestRunner.class)
public class OcrStepTest {
    /** Stands where the face part's screen goes. */
    public static class FaceStep extends IntlFaceBaseActivity {
    }

    private IdentityServer server;
    private Application app;
    /**
     * Responses from the verify callback; awaitResponse waits until the first one arrives.
     */
    private final List<IdentityResponse> responses = new ArrayList<>();
    private Field faceActivity;
    private String face;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new IdentityServer("s");
        HashMap<String, String> options = new HashMap<>();
        options.put("serverUrl", server.url());
        options.put("accessKeyId", "id");
        options.put("accessKeySecret", "s");
        IdentityPlatform.getInstance().install(app, options);
        IdentityPlatform.getInstance().setCustomUIConfig(0, "{}");
        // The original face activity name is saved so that tearDown can put it back.
        faceActivity = IdentityCenter.class.getDeclaredField("FACE_ACTIVITY");
        faceActivity.setAccessible(true);
        face = (String) faceActivity.get(null);
        faceActivity.set(null, FaceStep.class.getName());
        // A 320x240 RGB picture with a filled 200x130 rectangle at (60,50) is written to a
        // temporary PNG for the picture camera.
        BufferedImage card = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        card.getGraphics().setColor(java.awt.Color.WHITE);
        card.getGraphics().fillRect(60, 50, 200, 130);
        File picture = File.createTempFile("card", ".png");
        ImageIO.write(card, "png", picture);
        System.setProperty(ShadowPictureCamera.PICTURE, picture.getPath());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        faceActivity.set(null, face);
        System.clearProperty(ShadowPictureCamera.PICTURE);
        IdentityInnerParams.ENABLE_SHOW_OCR_RESULT = true;
        IdentityInnerParams.ENABLE_EDIT_OCR_RESULT = true;
        IdentityInnerParams.CARD_OCR_TIME_OUT_PERIOD = 20;
        IdentityInnerParams.MAX_ERROR_TIMES = 3;
    }

    private static <T> T idleUntil(Supplier<T> probe) throws InterruptedException {
        // Runs up to 400 rounds of idle-then-probe with 20 ms sleeps, about 8 s. It returns the
        // first non-null value, or null on time-out.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private Intent nextStarted() throws InterruptedException {
        // Reads launches from the application's shadow, which is where the flow's screens are
        // started.
        return idleUntil(() -> shadowOf(app).getNextStartedActivity());
    }

    /** Starts verify with the ID-card option and opens the scan screen that the flow starts. */
    private OcrScanActivity startScan() throws InterruptedException {
        Map<String, String> options = new HashMap<>();
        options.put("docType", "IDCARD");
        IdentityPlatform.getInstance().verify("tx", options, r -> responses.add(r));
        Intent scan = nextStarted();
        assertEquals(OcrScanActivity.class.getName(), scan.getComponent().getClassName());
        return Robolectric.buildActivity(OcrScanActivity.class, scan).setup().get();
    }

    private static Activity awaitResultPage(OcrScanActivity scan) throws InterruptedException {
        return idleUntil(() -> CardHolder.resultPage(scan));
    }

    /** Each value field of an ID-card page shows its content colour and its title, just above it, the title colour. */
    private static void assertFieldColours(Activity page, int title, int content) {
        // Walks the siblings of the id field. Every OcrEditText needs a GradientDrawable
        // background in the content colour and a title view of the title colour just before it. At
        // least five must be found, so a layout without value fields cannot pass.
        ViewGroup fields = (ViewGroup) page.findViewById(R.id.identity_ocr_result_id_id).getParent();
        int values = 0;
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i) instanceof OcrEditText) {
                values++;
                assertEquals(content, ((GradientDrawable) fields.getChildAt(i).getBackground()).getColor().getDefaultColor());
                assertTrue(fields.getChildAt(i - 1) instanceof OcrContentTitleView);
                assertEquals(title, ((TextView) fields.getChildAt(i - 1)).getCurrentTextColor());
            }
        }
        assertTrue(values >= 5);
    }

    private IdentityResponse awaitResponse() throws InterruptedException {
        return idleUntil(() -> responses.isEmpty() ? null : responses.get(0));
    }

    @Test
    public void scanEditConfirmHandsTheCardAndTheEditsOnToTheFlow() throws Exception {
        // Custom title and content colours are set before the scan starts, and the result page
        // must use them.
        IdentityPlatform.getInstance().setCustomUIConfig(0, "{\"ocrResultInfoTitleColor\":\"#1A73E8\",\"ocrResultInfoContentColor\":\"#FFF3E0\"}");
        OcrScanActivity scan = startScan();
        Activity result = awaitResultPage(scan);
        assertTrue(result instanceof PhilippinesIDCardResultActivity);
        assertFieldColours(result, Color.parseColor("#1A73E8"), Color.parseColor("#FFF3E0"));
        Map<String, String> typed = new HashMap<>();
        typed.put("origin_global_of_surname", "Reyes");
        // The keys are view-id suffixes, as CardHolder.confirm expects.
        typed.put("birthdate", "01-02-1990");
        assertTrue(CardHolder.confirm(result, typed));
        assertTrue(result.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        // Passing the result back is what makes the scan screen start the face step and finish.
        CardHolder.answer(scan, result);

        Intent faceStep = nextStarted();
        assertEquals(FaceStep.class.getName(), faceStep.getComponent().getClassName());
        assertTrue(scan.isFinishing());
        IDCardOcrResult.OcrResult fields = IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult;
        assertEquals("Reyes", fields.surname);
        assertEquals("01-02-1990", fields.birthDate);
        // A field that was not typed comes out as an empty string, not null.
        assertEquals("", fields.givenname);
        // A face bitmap is set and the flow is exited with success, so that the response and the
        // uploaded document image can be checked.
        IdentityCenter.getInstance().setFaceBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        IdentityCenter.getInstance().exitFlowVerify(CodeConstants.CODE_SUCCESS);
        IdentityResponse response = awaitResponse();
        assertEquals(CodeConstants.CODE_SUCCESS, response.code);
        assertEquals("Reyes", response.docInfo.get("surname"));
        // The server must hold document.jpg under the response's zimId.
        assertNotNull(server.zims.get(response.zimId).objects.get("document.jpg"));
    }

    @Test
    public void theReadOnlyPageShowsTheStoredFieldsAndRetakeScansAgain() throws Exception {
        IdentityInnerParams.ENABLE_EDIT_OCR_RESULT = false;
        OcrScanActivity scan = startScan();
        // The stored OCR front is changed as soon as it exists, before the page shows it; the page
        // must then show MYS in a disabled field.
        idleUntil(() -> IdentityCenter.getInstance().getOcrIdCardFront()).ocrResult.ocrResult.nationality = "MYS";
        Activity result = awaitResultPage(scan);
        assertTrue(result instanceof MalayIDCardResultActivity);
        assertEquals("MYS", ((TextView) result.findViewById(R.id.identity_ocr_result_id_nationality)).getText().toString());
        assertFalse(result.findViewById(R.id.identity_ocr_result_id_nationality).isEnabled());
        // Without custom colours, the page uses the default title and content colours from
        // resources.
        assertFieldColours(result, result.getColor(R.color.identity_ocr_frame_color_000000), result.getColor(R.color.identity_ocr_frame_color_F7F7F7));
        // Retake sets RESULT_CANCELED. Passing that back makes the scan screen open a new result
        // page, and no response is sent.
        result.findViewById(R.id.identity_ocr_result_retake).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(result).getResultCode());
        CardHolder.answer(scan, result);
        assertNotNull(awaitResultPage(scan));
        assertTrue(responses.isEmpty());
    }

    @Test
    public void withTheResultPageOffTheCaptureHandsOnAtOnce() throws Exception {
        // With the page off, the scan goes straight to the face step. Any for-result launch left
        // in the queue must have a negative code.
        IdentityInnerParams.ENABLE_SHOW_OCR_RESULT = false;
        OcrScanActivity scan = startScan();
        assertEquals(FaceStep.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(scan.isFinishing());
        for (ShadowActivity.IntentForResult next; (next = shadowOf(scan).getNextStartedActivityForResult()) != null; ) {
            assertTrue(next.requestCode < 0);
        }
    }

    @Test
    public void timeOutsOfferRetriesUpToTheLimitThenOnlyExit() throws Exception {
        // No picture, so the scan never succeeds; the time-out is set to 2 s, and MAX_ERROR_TIMES
        // is set to 1.
        System.clearProperty(ShadowPictureCamera.PICTURE);
        IdentityInnerParams.CARD_OCR_TIME_OUT_PERIOD = 2;
        IdentityInnerParams.MAX_ERROR_TIMES = 1;
        OcrScanActivity scan = startScan();
        View alert = scan.findViewById(R.id.identity_ocr_scan_alert);
        TextView confirm = scan.findViewById(com.alrodor.identity.platform.R.id.platform_alert_confirm);
        // 3 s passes the 2 s time-out, so the alert shows the retry text. After the retry, another
        // 3 s brings a second time-out with only the exit text, and exit ends the flow with
        // OCR_OVER_TIME_CODE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(scan.getString(R.string.identity_ocr_alert_retry_text), confirm.getText().toString());
        confirm.performClick();
        assertEquals(View.GONE, alert.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(scan.getString(R.string.identity_ocr_alert_exit_text), confirm.getText().toString());
        confirm.performClick();
        assertEquals(IdentityOcrConstant.OCR_OVER_TIME_CODE, awaitResponse().code);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void closeAsksFirstAndExitEndsWithUserBack() throws Exception {
        System.clearProperty(ShadowPictureCamera.PICTURE);
        OcrScanActivity scan = startScan();
        View alert = scan.findViewById(R.id.identity_ocr_scan_alert);
        // Close shows the alert without leaving, and cancel hides it. Back then shows it again,
        // and its confirm ends the flow with CODE_USER_BACK.
        scan.findViewById(R.id.identity_ocr_scan_close).performClick();
        assertEquals(View.VISIBLE, alert.getVisibility());
        scan.findViewById(com.alrodor.identity.platform.R.id.platform_alert_cancel).performClick();
        assertEquals(View.GONE, alert.getVisibility());
        scan.onBackPressed();
        scan.findViewById(com.alrodor.identity.platform.R.id.platform_alert_confirm).performClick();
        assertEquals(CodeConstants.CODE_USER_BACK, awaitResponse().code);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void thePassportPageAfterAChipReadShowsItsFieldsReadOnlyAndConfirmHandsOn() throws Exception {
        Activity page = openPassportPage();
        View list = page.findViewById(R.id.identity_ocr_result_list);
        // The passport number is in the third row of the list.
        EditText passportNo = ((View) ((android.view.ViewGroup) list).getChildAt(2)).findViewById(R.id.identity_ocr_result_page_id_value);
        assertEquals("P1234567", passportNo.getText().toString());
        assertFalse(passportNo.isEnabled());
        // Retake is hidden on the page opened after a chip read.
        assertEquals(View.GONE, page.findViewById(R.id.identity_ocr_result_retake).getVisibility());
        page.findViewById(R.id.identity_ocr_result_confirm).performClick();
        assertEquals(FaceStep.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void backOnThePassportPageEndsTheStep() throws Exception {
        openPassportPage().onBackPressed();
        assertEquals(IdentityOcrConstant.ORC_RES_PAGE_EXIT_CODE, awaitResponse().code);
    }

    /** Runs a verification at its document step and opens the passport page as the NFC step does. */
    private Activity openPassportPage() throws Exception {
        // The scan is started only to put the flow at its document step; with no picture it never
        // captures.
        System.clearProperty(ShadowPictureCamera.PICTURE);
        startScan();
        IDCardOcrResult.OcrResult chip = new IDCardOcrResult.OcrResult();
        chip.passportNo = "P1234567";
        IdentityOcrInfo info = new IdentityOcrInfo();
        info.ocrResult = new IDCardOcrResult();
        info.ocrResult.ocrResult = chip;
        IdentityCenter.getInstance().setOcrIdCardFront(info);
        Activity nfc = Robolectric.buildActivity(Activity.class).setup().get();
        // startPassport is called by reflection with a plain host activity and false, and the page
        // is built from the intent it started.
        Class.forName("com.alrodor.identity.ocr.IdentityOcrApi").getDeclaredMethod("startPassport", android.content.Context.class, boolean.class)
                .invoke(IdentityOcrApi.getInstance(), nfc, false);
        return Robolectric.buildActivity(PassportResultActivity.class, shadowOf(nfc).getNextStartedActivity()).setup().get();
    }
}
