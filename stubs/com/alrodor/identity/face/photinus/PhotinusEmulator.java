package com.alrodor.identity.face.photinus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.alrodor.identity.base.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native colour-flash (photinus) collector, which has no served counterpart: it
 * asks the screen to show red, green and blue in turn (onDisplayRGB), keeps FRAMES_PER_COLOUR
 * frames under each, reports onHasEnoughFrames, and on takeNoPhotoAndComplete writes the frames
 * as a zip of JPEGs (in place of the colour-flash video) with a metadata file listing the colour
 * of each frame. It does no colour-reflection analysis.
 */
public class PhotinusEmulator {
    public static final int FRAMES_PER_COLOUR = 3;
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};

    private Context context;
    private int width, height, angle;
    private PhotinusCallbackListener listener;
    private final List<byte[]> frames = new ArrayList<>();
    private boolean collecting;

    public boolean initialize(Context context, int width, int height, int angle, int mode, int format, int level, boolean debug) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.angle = angle;
        frames.clear();
        return context != null && width > 0 && height > 0;
    }

    public void setCallbackListener(PhotinusCallbackListener listener) {
        this.listener = listener;
    }

    public void begin() {
        collecting = true;
        listener.onLockCameraParameterRequest();
        listener.onDisplayRGB(COLOURS[0]);
    }

    public void addFrame(PhotinusFrame frame) {
        if (!collecting) {
            return;
        }
        frames.add(frame.data);
        if (frames.size() == COLOURS.length * FRAMES_PER_COLOUR) {
            collecting = false;
            listener.onHasEnoughFrames();
        } else if (frames.size() % FRAMES_PER_COLOUR == 0) {
            listener.onDisplayRGB(COLOURS[frames.size() / FRAMES_PER_COLOUR]);
        }
    }

    public void abandon() {
        collecting = false;
        frames.clear();
    }

    public void discard() {
        abandon();
        listener = null;
    }

    public void takeNoPhotoAndComplete() {
        PhotinusCallbackListener l = listener;
        if (l == null) {
            return;
        }
        File zip = new File(context.getFilesDir(), "photinus_frames.zip");
        File metadata = new File(context.getFilesDir(), "photinus_metadata.txt");
        try (FileOutputStream out = new FileOutputStream(metadata)) {
            ZipUtils.zipFiles(frames, zip, width, height, angle);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < frames.size(); i++) {
                text.append(i).append(".jpg=#").append(Integer.toHexString(COLOURS[i / FRAMES_PER_COLOUR])).append('\n');
            }
            out.write(text.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            l.onException(e);
            l.onFilesReady(null, null);
            return;
        }
        l.onFilesReady(Uri.fromFile(zip), Uri.fromFile(metadata));
    }

    /**
     * @return the path of a zip of the frames collected so far, or "" when it cannot be written
     */
    public String zipPhotinusFrames(String path, int width, int height, int angle) {
        File zip = new File(context.getFilesDir(), "photinus_frames.zip");
        try {
            ZipUtils.zipFiles(frames, zip, width, height, angle);
            return zip.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }
}
