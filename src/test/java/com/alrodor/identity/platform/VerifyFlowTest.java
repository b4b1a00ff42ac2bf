/*
 * Runs the whole verification flow through IdentityPlatform against a local IdentityServer made
 * for each test. The face screen is swapped for FaceStep, and the test then does that screen's
 * part by setting a face bitmap and calling exitFlowVerify. Answers land in responses, and await
 * and onlyResponse idle the main looper while background work runs. FACE_ACTIVITY and OCR_API are
 * static, so each test that changes one puts it back.
 */
package com.alrodor.identity.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.alrodor.identity.platform.IdentityConst.CodeConstants;
import com.alrodor.identity.platform.api.IdentityPlatform;
import com.alrodor.identity.platform.api.IdentityResponse;
import com.alrodor.identity.platform.log.RecordLevel;
import com.alrodor.identity.platform.log.RecordService;
import com.alrodor.identity.platform.network.UploadLogCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.IdentityServer;

@RunWith(RobolectricTestRunner.class)
public class VerifyFlowTest {
    /** Stands where the face part's screen goes; the test does what that screen does when it ends. */
    public static class FaceStep extends IntlFaceBaseActivity {
    }

    /**
     * Made for each test with the same secret that setUp installs; tests that need a refusal
     * reinstall with another secret or URL.
     */
    private IdentityServer server;
    private Application app;
    /**
     * Every answer from the flow is appended here, and tests count the entries to show that the
     * flow answers exactly once.
     */
    private final List<IdentityResponse> responses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new IdentityServer("secret-1");
        app = RuntimeEnvironment.getApplication();
        install("secret-1", server.url());
        IdentityCenter.FACE_ACTIVITY = FaceStep.class.getName();
    }

    @After
    public void tearDown() {
        server.stop();
        IdentityCenter.FACE_ACTIVITY = "com.alrodor.identity.face.ui.ToygerActivity";
    }

    private void install(String secret, String url) {
        HashMap<String, String> options = new HashMap<>();
        options.put("serverUrl", url);
        options.put("accessKeyId", "id-1");
        options.put("accessKeySecret", secret);
        IdentityPlatform.getInstance().install(app, options);
    }

    private void verify(String docType) {
        Map<String, String> options = new HashMap<>();
        options.put("docType", docType);
        IdentityPlatform.getInstance().verify("tx-1", options, r -> responses.add(r));
    }

    /** Runs the main looper until the flow answers, or the face screen is started. */
    private Activity await() throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each, a little over ten seconds. The sleep lets
        // network threads progress between the idles that run what those threads posted to the
        // main thread.
        for (int i = 0; i < 500 && responses.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // This takes the intent off the started list, so each started screen is seen only
            // once.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                assertEquals(FaceStep.class.getName(), started.getComponent().getClassName());
                // Built from the flow's own intent so that its extras reach the screen, then set
                // up to the resumed state.
                return Robolectric.buildActivity(FaceStep.class, started).setup().get();
            }
            Thread.sleep(20);
        }
        // Null when time ran out, or when a response arrived before any face screen started.
        return null;
    }

    private IdentityResponse onlyResponse() throws InterruptedException {
        await();
        // The pause and the second idle give a late or repeated answer time to arrive, so the size
        // check catches a second response.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, responses.size());
        return responses.get(0);
    }

    @Test
    public void faceStepCapturesAreUploadedAndTheServerVerdictIsTheResponse() throws Exception {
        verify(null);
        Activity face = await();
        assertNotNull(face);
        assertEquals("LIVENESS", IdentityCenter.getInstance().getModel());
        assertTrue(IdentityCenter.getInstance().isLivenessModel());
        // Any small bitmap gives the flow a face image, which the server then holds as face.jpg.
        IdentityCenter.getInstance().setFaceBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        IdentityCenter.getInstance().exitFlowVerify(CodeConstants.CODE_SUCCESS);

        IdentityResponse response = onlyResponse();
        assertEquals(CodeConstants.CODE_SUCCESS, response.code);
        assertEquals("tx-1", response.transactionId);
        IdentityServer.Zim zim = server.zims.get(response.zimId);
        assertNotNull(zim.objects.get("face.jpg"));
        assertTrue(face.isFinishing());
        assertNull(IdentityCenter.getInstance().getModel());
        // The log is uploaded after the response, so it is polled for up to about four seconds.
        for (int i = 0; i < 200 && zim.log == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(zim.log.contains("verifyEnd"));
        // A second exit after the end changes nothing.
        IdentityCenter.getInstance().exitFlowVerify(CodeConstants.CODE_USER_BACK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, responses.size());
    }

    @Test
    public void withoutAFaceImageTheServerRefusesAndARepeatedExitCannotPass() throws Exception {
        verify(null);
        assertNotNull(await());
        IdentityCenter.getInstance().exitFlowVerify(CodeConstants.CODE_SUCCESS);
        // Both exits come before any answer. onlyResponse still requires exactly one response, and
        // the code shows the server refused the call without a face image.
        IdentityCenter.getInstance().exitFlowVerify(CodeConstants.CODE_SUCCESS);
        assertEquals("2001", onlyResponse().code);
    }

    @Test
    public void aStepThatEndsWithAnErrorEndsTheVerification() throws Exception {
        verify(null);
        Activity face = await();
        IdentityCenter.getInstance().exitFlowVerify(CodeConstants.CODE_USER_BACK);
        assertEquals(CodeConstants.CODE_USER_BACK, onlyResponse().code);
        assertTrue(face.isFinishing());
    }

    @Test
    public void aDocumentStepNotJoinedOrUnknownEndsWithItsCode() throws Exception {
        // A class name that cannot be loaded, so the document step cannot be joined. The finally
        // block puts the real name back even when the assertion fails.
        IdentityCenter.OCR_API = "absent.OcrApi";
        try {
            verify("IDCARD");
            assertEquals(CodeConstants.CODE_STEP_NOT_FOUND, onlyResponse().code);
        } finally {
            IdentityCenter.OCR_API = "com.alrodor.identity.ocr.IdentityOcrApi";
        }
        // Cleared so that onlyResponse counts only the next run's answer.
        responses.clear();
        verify("DRIVING_LICENCE");
        // A document type the flow does not handle ends with the OCR type error code, not with the
        // missing-step code.
        assertEquals(IdentityOcrConstant.OCR_TYPE_ERROR_CODE, onlyResponse().code);
    }

    @Test
    public void aWrongSecretIsRefusedByTheServer() throws Exception {
        // A secret that differs from the server's fails the signature check, so no zim is made and
        // zimId stays null.
        install("other", server.url());
        verify(null);
        IdentityResponse response = onlyResponse();
        assertEquals("SignatureDoesNotMatch", response.code);
        assertNull(response.zimId);
    }

    @Test
    public void noServerOrAnUnreachableOneEndsWithANetworkCode() throws Exception {
        // An empty server URL ends with the flow's own network code. The stopped server's URL
        // below ends with PopNetHelper's NET_EXCEPTION_CODE, given as text.
        install("secret-1", "");
        verify(null);
        assertEquals(CodeConstants.CODE_NETWORK_ERROR, onlyResponse().code);
        responses.clear();
        String url = server.url();
        server.stop();
        install("secret-1", url);
        verify(null);
        assertEquals(String.valueOf(com.alrodor.identity.platform.network.PopNetHelper.NET_EXCEPTION_CODE), onlyResponse().code);
    }

    @Test
    public void aLogThatCannotBeUploadedIsKeptInAFile() throws Exception {
        // An event is recorded first so that there is a log to upload.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "probe", "k", "v");
        String url = server.url();
        // With the server stopped the upload fails, and onFail gets the paths of the files that
        // keep the logs.
        server.stop();
        final List<String> failed = new ArrayList<>();
        RecordService.getInstance().uploadLog(url, "z", new UploadLogCallback() {
            @Override
            public void onFail(List<String> failedLogPaths) {
                failed.addAll(failedLogPaths);
            }

            @Override
            public void onSuccess() {
            }
        });
        for (int i = 0; i < 200 && failed.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // The file must hold the recorded event name in quotes.
        assertTrue(new String(Files.readAllBytes(Paths.get(failed.get(0))), "UTF-8").contains("\"probe\""));
    }
}
