/*
 * End-to-end Robolectric tests of the face step. Each test installs the identity platform against
 * a local IdentityServer, gives Robolectric a front camera and a face-like picture, starts a
 * verification, and opens the ToygerActivity that it launches. CameraPictureFeed supplies frames
 * one at a time, with the main looper idled between them, and results arrive in responses through
 * the verify callback. The last tests check EllipseHoleView's geometry, its shrink-animation
 * callbacks and a restarted progress on their own, outside the flow.
 */
package com.alrodor.identity.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alrodor.identity.face.ui.ToygerActivity;
import com.alrodor.identity.face.ui.widget.EllipseHoleView;
import com.alrodor.identity.face.ui.widget.EllipseProgressCallback;
import com.alrodor.identity.platform.IdentityConst.CodeConstants;
import com.alrodor.identity.platform.IdentityInnerParams;
import com.alrodor.identity.platform.api.IdentityPlatform;
import com.alrodor.identity.platform.api.IdentityResponse;
import com.alrodor.identity.platform.camera.CameraSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import server.IdentityServer;

@RunWith(RobolectricTestRunner.class)
public class ToygerActivityTest {
    private IdentityServer server;
    /**
     * Filled by the verify callback. response() expects exactly one entry, so a test that runs two
     * flows clears the list between them.
     */
    private final List<IdentityResponse> responses = new ArrayList<>();

    /**
     * A face-like picture: a lit oval with eyes and a mouth on a dark background, at the given
     * scale (1: a face at arm's length); scale 0 gives a flat grey picture.
     */
    static File picture(double scale) throws Exception {
        // The origin moves to the centre and is then scaled, so the 120x180 oval becomes about
        // 50x76 at scale 0.42 and 216x324 at 1.8, which is taller than the 240-pixel picture.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // At scale 0 the transform shrinks every shape to nothing, so only the flat grey fill
        // remains.
        g.setColor(scale > 0 ? new Color(50, 50, 60) : Color.GRAY);
        g.fillRect(0, 0, 320, 240);
        g.translate(160, 120);
        g.scale(scale, scale);
        g.setColor(new Color(225, 185, 160));
        g.fillOval(-60, -90, 120, 180);
        g.setColor(new Color(40, 30, 30));
        g.fillOval(-35, -30, 22, 12);
        g.fillOval(13, -30, 22, 12);
        g.fillRect(-25, 40, 50, 10);
        // Each call makes a new temporary file, so a test can swap pictures by pointing the
        // property at another path.
        File file = File.createTempFile("face", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        server = new IdentityServer("secret-f");
        HashMap<String, String> options = new HashMap<>();
        options.put("serverUrl", server.url());
        options.put("accessKeyId", "id-f");
        options.put("accessKeySecret", "secret-f");
        // The platform is installed before every test with this server's URL. The access key
        // secret is the same value the server was constructed with.
        IdentityPlatform.getInstance().install(RuntimeEnvironment.getApplication(), options);
        // Without this camera, the face step ends with CODE_ERROR_CAMERA_NO_FOUND, as
        // cameraErrorsEndTheStepWithTheirCodes shows.
        CameraPictureFeed.addFrontCamera();
        System.setProperty(CameraPictureFeed.PICTURE, picture(1).getPath());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared because system properties are JVM-wide, and a picture set by one test would
        // otherwise reach the next.
        System.clearProperty(CameraPictureFeed.PICTURE);
    }

    private ToygerActivity startFaceStep() throws Exception {
        return startFaceStep(null);
    }

    /**
     * Starts a verification without a document step and opens the face screen it starts, with
     * the given face config in place of the server's when one is given.
     */
    private ToygerActivity startFaceStep(String config) throws Exception {
        IdentityPlatform.getInstance().verify("tx-f", new HashMap<String, String>(), r -> responses.add(r));
        Application app = RuntimeEnvironment.getApplication();
        // Polls up to 500 rounds of 20 ms. Each idle runs main-thread work queued by the flow,
        // until an activity start is recorded.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                if (config != null) {
                    // The config is applied after the launch intent is seen and before setup()
                    // creates the activity.
                    ToygerPresenterTest.config(config);
                }
                // setup() runs create, start, postCreate, resume and visible, so the returned
                // activity is fully shown.
                return Robolectric.buildActivity(ToygerActivity.class, started).setup().get();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the face step did not start");
    }

    private IdentityResponse response() throws Exception {
        // Polls the same way as startFaceStep. The size check then fails on no response and on a
        // second response alike.
        for (int i = 0; i < 500 && responses.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, responses.size());
        return responses.get(0);
    }

    /** @return how many frames the camera took before it stopped (at most the given count) */
    private int feed(ToygerActivity activity, int frames) throws Exception {
        int fed = 0;
        // Stops as soon as feed returns false, meaning the camera stopped previewing, so the count
        // shows when the step stopped taking frames.
        while (fed < frames && CameraPictureFeed.feed(activity)) {
            fed++;
            // The sleep gives background work on the frame time to run before the main looper is
            // drained.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return fed;
    }

    @Test
    public void aFaceHeldInTheEllipseCompletesAndTheServerPassesIt() throws Exception {
        ToygerActivity activity = startFaceStep();
        int fed = feed(activity, 300);
        // Requiring at least 8 frames but fewer than 300 shows that the step neither finished at
        // once nor kept taking frames up to the limit; the count is the assertion message.
        assertTrue(String.valueOf(fed), fed >= 8 && fed < 300);
        IdentityResponse response = response();
        assertEquals(CodeConstants.CODE_SUCCESS, response.code);
        // The server must hold a face image under the returned zimId.
        assertNotNull(server.zims.get(response.zimId).objects.get("face.jpg"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraErrorsEndTheStepWithTheirCodes() throws Exception {
        // With no cameras registered, the step ends with the not-found code before any frame is
        // sent.
        ShadowCamera.clearCameraInfo();
        startFaceStep();
        assertEquals(CodeConstants.CODE_ERROR_CAMERA_NO_FOUND, response().code);

        // Cleared so response() again expects the second flow's single answer.
        responses.clear();
        CameraPictureFeed.addFrontCamera();
        ToygerActivity activity = startFaceStep();
        // A null preview buffer goes straight to the preview callback, and the step must end with
        // the stream-error code.
        shadowOf(activity.<CameraSurfaceView>findViewById(R.id.face_camera).getCamera()).invokePreviewCallback(null);
        assertEquals(CodeConstants.CODE_ERROR_CAMERA_STREAM_ERROR, response().code);
    }

    @Test
    public void withoutAFaceTheTimeOutEndsTheStep() throws Exception {
        // Set before the flow starts, so even the first frame shows no face.
        System.setProperty(CameraPictureFeed.PICTURE, picture(0).getPath());
        ToygerActivity activity = startFaceStep();
        // All 30 frames are taken, so without a face the camera keeps running and no response is
        // sent yet.
        assertEquals(30, feed(activity, 30));
        assertTrue(responses.isEmpty());
        assertEquals(activity.getString(R.string.identity_idv_no_face),
                activity.<TextView>findViewById(R.id.face_prompt).getText().toString());
        // Advances the main looper's clock by the full face timeout, in seconds, which runs the
        // delayed tasks and fires the step's timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(IdentityInnerParams.FACE_VERIFY_TIME_OUT_PERIOD));
        assertEquals(ToygerConst.CODE_FACE_TIME_OUT, response().code);
    }

    @Test
    public void backAsksFirstAndNoFrameCountsWhileAsking() throws Exception {
        ToygerActivity activity = startFaceStep();
        View alert = activity.findViewById(R.id.face_exit_alert);
        // Back shows the exit alert instead of ending the step.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, alert.getVisibility());
        // All 12 frames of a matching face are accepted while the alert shows, yet none of them
        // completes the step.
        assertEquals(12, feed(activity, 12));
        assertTrue(responses.isEmpty());
        // Cancel hides the alert and the step carries on.
        alert.findViewById(com.alrodor.identity.platform.R.id.platform_alert_cancel).performClick();
        assertEquals(View.GONE, alert.getVisibility());

        activity.onBackPressed();
        alert.findViewById(com.alrodor.identity.platform.R.id.platform_alert_confirm).performClick();
        assertEquals(CodeConstants.CODE_USER_BACK, response().code);
        // After the user leaves, the camera no longer previews, so feed returns false.
        assertFalse(CameraPictureFeed.feed(activity));
    }

    @Test
    public void aFarNearModelTakesTheFarThenTheNearFace() throws Exception {
        ToygerActivity activity = startFaceStep("{\"model\":\"SHAKE_HEAD_FAR_NEAR_ACTION\"}");
        // Twelve frames of the arm's-length face are fed, then 1.1 s of main-looper time runs work
        // delayed after them.
        assertEquals(12, feed(activity, 12));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // A small face, at scale 0.42, is fed for 5 frames, and it alone does not end the step.
        System.setProperty(CameraPictureFeed.PICTURE, picture(0.42).getPath());
        assertEquals(5, feed(activity, 5));
        assertTrue(responses.isEmpty());
        // A close face, at scale 1.8, ends the step with success, and both the far and the near
        // image reach the server.
        System.setProperty(CameraPictureFeed.PICTURE, picture(1.8).getPath());
        feed(activity, 5);
        IdentityResponse response = response();
        assertEquals(CodeConstants.CODE_SUCCESS, response.code);
        assertNotNull(server.zims.get(response.zimId).objects.get("farFace.jpg"));
        assertNotNull(server.zims.get(response.zimId).objects.get("nearFace.jpg"));
    }

    private static EllipseHoleView ellipse(EllipseHoleView view) {
        // Every ellipse test uses this 1080x1920 layout.
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    @Test
    public void anEllipseWithoutHoleSizeIsViewWideAndCentred() {
        Application app = RuntimeEnvironment.getApplication();
        // With no hole size, the box is the full 1080 width and 1080 tall, centred vertically:
        // (1920 - 1080) / 2 = 420 down to 1500. The centring attributes give the same rect.
        assertEquals(new RectF(0, 420, 1080, 1500), ellipse(new EllipseHoleView(app)).getRectF());
        EllipseHoleView centred = new EllipseHoleView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.face_holeHCenter, "true").addAttribute(R.attr.face_holeVCenter, "true").build());
        assertEquals(new RectF(0, 420, 1080, 1500), ellipse(centred).getRectF());
    }

    @Test
    public void theShrinkListenerHearsEachCallbackOnce() {
        int[] calls = new int[2];
        ellipse(new EllipseHoleView(RuntimeEnvironment.getApplication())).animateShrinkEllipse(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                calls[0]++;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                calls[1]++;
            }
        });
        // 1.1 s of looper time covers the animation, and each callback must have fired exactly
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
    }

    @Test
    public void aRestartedProgressRunsItsFullTimeOnce() {
        EllipseHoleView view = ellipse(new EllipseHoleView(RuntimeEnvironment.getApplication()));
        int[] finished = new int[1];
        EllipseProgressCallback callback = new EllipseProgressCallback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinish() {
                finished[0]++;
            }
        };
        view.startProcess(1000, callback);
        // The second start must not add a second finish. Nothing has finished at 700 ms, and by
        // 1200 ms exactly one finish has come.
        view.startProcess(1000, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0, finished[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, finished[0]);
    }
}
