/*
 * Drives IdentityDocService with synthetic NV21 frames; under Robolectric its native calls go to
 * DocDetector through ShadowIdentityDoc. Recorder keeps the states and the final result that the
 * service reports. feed retries each frame until the service takes it, so every frame is
 * processed, in the order given.
 */
package com.alrodor.identity.service.ocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alrodor.identity.base.IDocCallback;
import com.alrodor.identity.base.algorithm.doc.Attr;
import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IdentityDocServiceTest {

    /** An NV21 frame, dark with a bright card from (l,t) to (r,b). */
    public static byte[] cardFrame(int w, int h, int l, int t, int r, int b) {
        // A full luma plane plus half as much chroma: 64 x 48 gives 3072 + 1536 = 4608 bytes.
        byte[] data = new byte[w * h * 3 / 2];
        // 128 leaves the chroma neutral; the loop below then overwrites every luma byte.
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The bounds are inclusive, with the card at 220 and the background at 30. With
                // all bounds at 0, only the corner pixel is bright.
                data[y * w + x] = (byte) (x >= l && x <= r && y >= t && y <= b ? 220 : 30);
            }
        }
        return data;
    }

    static class Recorder implements IDocCallback {
        /**
         * Callbacks can come from the service's own thread while the test reads this list.
         */
        final List<State> states = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile Bitmap image;
        volatile Attr attr;

        public void preProcess() {}
        public boolean processImage(Frame frame) { return true; }
        public boolean onComplete(Bitmap image, Attr attr) { this.image = image; this.attr = attr; done.countDown(); return true; }
        public boolean onStateUpdated(State state, Attr attr, Map<String, Object> params) { states.add(state); return true; }
        public boolean onEvent(int event, String message) { return true; }
    }

    private static void feed(IdentityDocService service, Frame frame) throws InterruptedException {
        // processImage returns false while a frame cannot be taken. Retrying every 5 ms means no
        // frame is dropped, and the test timeout bounds the wait.
        while (!service.processImage(frame)) {
            Thread.sleep(5);
        }
    }

    @Test(timeout = 10000)
    public void findsTheCardAndFinishesWithItsFrameAndCorners() throws Exception {
        IdentityDocService service = new IdentityDocService();
        Recorder recorder = new Recorder();
        // An empty algorithm config runs with the defaults instead of killing the worker.
        assertTrue(service.init(RuntimeEnvironment.getApplication(), recorder, "", "", null));
        // A first frame with a single bright pixel gives NO_CARD; with the default config, the
        // third card frame in a row gives CARD_CAPTURED.
        feed(service, new Frame(cardFrame(64, 48, 0, 0, 0, 0), 64, 48, 0, 0));
        for (int i = 0; i < 3; i++) {
            feed(service, new Frame(cardFrame(64, 48, 10, 8, 50, 36), 64, 48, 0, 0));
        }
        assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
        // The corners are x,y pairs: top-left, top-right, bottom-left and bottom-right of the card
        // drawn from 10,8 to 50,36.
        assertArrayEquals(new float[]{10, 8, 50, 8, 10, 36, 50, 36}, recorder.attr.points, 0);
        assertEquals(64, recorder.image.getWidth());
        assertEquals(Arrays.asList(State.NO_CARD, State.CARD_FOUND, State.CARD_FOUND, State.CARD_CAPTURED), recorder.states);
        service.release();
        // A second release must return without error.
        service.release();
    }

    @Test(timeout = 10000)
    public void processesItsCopyOfTheCallersFrame() throws Exception {
        IdentityDocService service = new IdentityDocService();
        Recorder recorder = new Recorder();
        // With stableFrames set to 1, a single card frame is enough to complete.
        service.init(RuntimeEnvironment.getApplication(), recorder, "{\"stableFrames\":1}", "", null);
        Frame frame = new Frame(cardFrame(64, 48, 10, 8, 50, 36), 64, 48, 0, 0);
        synchronized (DocDetector.class) {
            feed(service, frame);
            // The caller's array is zeroed right after the service accepts it. Completion still
            // arriving shows that the service works on its own copy.
            Arrays.fill(frame.data, (byte) 0);
        }
        assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
        service.release();
    }

    @Test(timeout = 10000)
    public void aFrameWithNoProcessThreadDoesNotBlockTheFramesAfterInit() throws Exception {
        IdentityDocService service = new IdentityDocService();
        Frame frame = new Frame(cardFrame(64, 48, 10, 8, 50, 36), 64, 48, 0, 0);
        // Before init the frame is refused; after init the same frame must be taken and must
        // complete.
        assertFalse(service.processImage(frame));
        Recorder recorder = new Recorder();
        service.init(RuntimeEnvironment.getApplication(), recorder, "{\"stableFrames\":1}", "", null);
        assertTrue(service.processImage(frame));
        assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
        service.release();
    }

    @Test(timeout = 5000)
    public void releaseBeforeInitReturns() {
        // Must return on a service that was never initialized; the timeout catches a hang.
        new IdentityDocService().release();
    }
}
