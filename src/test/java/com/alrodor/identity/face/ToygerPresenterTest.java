/*
 * Drives the shared ToygerPresenter singleton under Robolectric. Each test sets the flow's face
 * config by reflection and wires the presenter as the callback of a CameraSurfaceView on a
 * picture-fed front camera. It records every message the presenter posts to a main-looper Handler.
 * Frames of a face picture go through onPreviewFrame until the work state reaches FACE_COMPLETED,
 * and the tests then check the recorded message kinds, work states and output files. The presenter
 * is one instance for all tests and the config lives in IdentityCenter, so tearDown releases the
 * presenter and resets the config to an empty object.
 */
package com.alrodor.identity.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alrodor.identity.base.CameraData;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.IdentityConst;
import com.alrodor.identity.platform.camera.CameraSurfaceView;
import com.veldavan.toyger.base.face.ToygerFaceAttr;
import com.veldavan.toyger.base.face.ToygerFaceState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ToygerPresenterTest {
    /**
     * Holds copies of every message the presenter sends. Message.obtain(msg) makes the copy,
     * because the looper recycles the original once the callback returns.
     */
    private final List<Message> messages = new ArrayList<>();
    /**
     * The same instance serves every test, which is why tearDown must call onRelease.
     */
    private final ToygerPresenter presenter = ToygerPresenter.getInstance();

    /** Sets the flow's face config as the server's init answer would. */
    static void config(String json) throws Exception {
        // applyConfig is private, so it is reached by reflection with the JSON string parsed into
        // a JSONObject.
        Method apply = IdentityCenter.class.getDeclaredMethod("applyConfig", JSONObject.class);
        apply.setAccessible(true);
        apply.invoke(IdentityCenter.getInstance(), JSON.parseObject(json));
    }

    private void init() {
        Application app = RuntimeEnvironment.getApplication();
        // Returning true marks each message as handled once it has been recorded.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            messages.add(Message.obtain(msg));
            return true;
        });
        CameraPictureFeed.addFrontCamera();
        CameraSurfaceView camera = new CameraSurfaceView(app, null);
        camera.setCallback(presenter);
        // init must succeed before startCamera runs. The assertion stops the test at once if it
        // returns false.
        assertTrue(presenter.init(app, handler, camera, null));
        camera.startCamera();
    }

    private int seen(int what) {
        // Runs all pending main-looper work first, so messages posted so far are in the list
        // before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        for (Message m : messages) {
            n += m.what == what ? 1 : 0;
        }
        return n;
    }

    /** Counts the messages of a kind, once the first has come (or 10 s passed) and a little more. */
    private int count(int what) throws InterruptedException {
        // Polls every 100 ms for at most 100 rounds (about 10 s) until at least one message of the
        // kind has arrived. The extra 300 ms lets later duplicates arrive, so an assertion of
        // exactly one also catches a second.
        for (int i = 0; i < 100 && seen(what) == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        return seen(what);
    }

    /** Feeds camera-sized frames of the face picture until the presenter completes. */
    private void feedFace() throws Exception {
        // The same 640x480 NV21 buffer is reused for every frame.
        byte[] nv21 = CameraPictureFeed.nv21(ImageIO.read(ToygerActivityTest.picture(1)), 640, 480);
        // Sends at most 60 frames and stops early at FACE_COMPLETED. Idling after each frame lets
        // the main-looper work that the frame started run before the state is read again; if
        // completion never comes, the loop just ends and the later assertions fail.
        for (int i = 0; i < 60 && presenter.getWorkState() != WorkState.FACE_COMPLETED; i++) {
            presenter.onPreviewFrame(new CameraData(nv21, 640, 480));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() throws Exception {
        presenter.onRelease();
        // Resets to an empty config so one test's settings don't reach the next.
        config("{}");
    }

    @Test
    public void inDegradeModeBothEnginesCompleteAndTheCaptureEndsOnce() throws Exception {
        config("{\"model\":\"LIVENESS\",\"deviceAlgoDegrade\":true}");
        init();
        feedFace();
        assertEquals(2, count(913));
        assertEquals(1, count(902));
        assertNotNull(ZIMFinallImage.getInstance().convertImageDataToImage());
    }

    @Test
    public void withVideoOnTheCaptureLeavesAVideoOrTheFramesZip() throws Exception {
        config("{\"model\":\"LIVENESS\",\"docVideo\":\"Y\"}");
        init();
        feedFace();
        assertEquals(WorkState.FACE_COMPLETED, presenter.getWorkState());
        assertEquals(1, count(902));
        assertNotNull(presenter.getHighQualityFaceImage());
        assertTrue(new File(presenter.getVideoPath()).length() > 0);
    }

    @Test
    public void colourFlashModelFlashesTheColoursThenCompletesWithItsFiles() throws Exception {
        config("{\"model\":\"PHOTINUS_LIVENESS\",\"containsPhotinus\":true}");
        init();
        feedFace();
        List<Integer> colours = new ArrayList<>();
        // Collects arg1 of every 915 message in arrival order. The list must be exactly red,
        // green, blue, so a repeat, a missing colour or a wrong order fails.
        for (Message m : messages) {
            if (m.what == 915) {
                colours.add(m.arg1);
            }
        }
        assertEquals(List.of(Color.RED, Color.GREEN, Color.BLUE), colours);
        assertEquals(1, count(902));
        assertTrue(new File(presenter.getPhotinusVideoPath()).length() > 0);
    }

    @Test
    public void engineReportsWithoutAttributesOrEmulatorDoNotBreakTheCapture() throws Exception {
        config("{\"model\":\"PHOTINUS_LIVENESS\"}");
        init();
        // Sends staticMessage 6 first with null attributes, then with hasFace true. The null call
        // must not throw, and only the second one moves the presenter into PHOTINUS.
        ToygerFaceState next = new ToygerFaceState();
        next.staticMessage = 6;
        presenter.onStateUpdated(next, null, null);
        ToygerFaceAttr face = new ToygerFaceAttr();
        face.hasFace = true;
        presenter.onStateUpdated(next, face, null);
        assertEquals(WorkState.PHOTINUS, presenter.getWorkState());
        // A blank 320x240 NV21 frame: 320*240*3/2 = 115200 bytes, which is the Y plane plus the
        // half-size chroma.
        presenter.onPreviewFrame(new CameraData(new byte[320 * 240 * 3 / 2], 320, 240));
        ToygerFaceState other = new ToygerFaceState();
        // A different staticMessage returns the state to FACE_CAPTURING, and exactly one 914
        // message must have been sent.
        other.staticMessage = 2;
        presenter.onStateUpdated(other, face, null);
        assertEquals(WorkState.FACE_CAPTURING, presenter.getWorkState());
        assertEquals(1, count(914));
    }

    @Test
    public void aColourFlashThatCannotStartEndsTheStepWithAnInitError() throws Exception {
        config("{\"model\":\"PHOTINUS_LIVENESS\",\"containsPhotinus\":true}");
        init();
        ToygerFaceState next = new ToygerFaceState();
        next.staticMessage = 6;
        ToygerFaceAttr face = new ToygerFaceAttr();
        face.hasFace = true;
        presenter.onStateUpdated(next, face, null);
        // An empty 0x0 frame arrives while the colour flash is due. Every 903 message that follows
        // must carry CODE_INIT_TOYGER_ERROR as its obj.
        presenter.onPreviewFrame(new CameraData(new byte[0], 0, 0));
        assertEquals(1, count(903));
        for (Message m : messages) {
            if (m.what == 903) {
                assertEquals(IdentityConst.CodeConstants.CODE_INIT_TOYGER_ERROR, m.obj);
            }
        }
    }

    @Test
    public void aVideoWriterExceptionStillLetsTheScreenFinish() throws Exception {
        config("{}");
        init();
        // PhotinusOnVideoWrite is built directly around the presenter and handed an exception;
        // exactly one 902 message must still follow.
        new ToygerPresenter.PhotinusOnVideoWrite(presenter).onException(new IllegalStateException("codec"));
        assertEquals(1, count(902));
    }
}
