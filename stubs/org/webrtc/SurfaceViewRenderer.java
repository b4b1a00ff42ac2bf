// Stand-in for org.webrtc.SurfaceViewRenderer (native WebRTC, not served here): a plain SurfaceView that draws
// nothing; it keeps its settings, takes frames only between init and release, and reports the first frame and each
// change of frame size to its RendererEvents, on the thread that delivers the frame, as the real one does.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean hardwareScaler;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (eglContext != null) {
            throw new IllegalStateException("SurfaceViewRenderer: Already initialized");
        }
        eglContext = sharedContext;
        events = rendererEvents;
        firstFrameRendered = false;
        frameWidth = frameHeight = frameRotation = 0;
    }

    public synchronized void release() {
        eglContext = null;
        events = null;
    }

    /**
     * Only stored; in WebRTC the scaling type decides how the view measures itself and fits the
     * frame.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    /**
     * Stored only, where WebRTC mirrors the drawn frame.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents target;
        boolean first;
        boolean resized;
        synchronized (this) {
            if (eglContext == null) {
                return;
            }
            target = events;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight
                    || frame.getRotation() != frameRotation;
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            frameRotation = frame.getRotation();
        }
        if (target != null && first) {
            target.onFirstFrameRendered();
        }
        if (target != null && resized) {
            target.onFrameResolutionChanged(frame.getRotatedWidth(), frame.getRotatedHeight(), frame.getRotation());
        }
    }
}
