package com.alrodor.identity.face.photinus;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encodes NV21 frames into an H.264 MP4 with MediaCodec and MediaMuxer.
 */
public class VideoEncoderHelper {
    private static final long TIMEOUT_US = 10_000;

    /**
     * Runs on the calling thread and reports through the listener: onVideoWriteSuccess with the
     * file, or onVideoWriteError when there is nothing to encode or the encoder fails.
     *
     * @param outPath the output file; a relative path is taken in the app's files directory
     */
    public static void encode(Context context, List<byte[]> frames, int rotation, int width, int height,
                              String outPath, VideoFormatConfig config, OnVideoWriteListener listener) {
        if (frames == null || frames.isEmpty() || width <= 0 || height <= 0) {
            listener.onVideoWriteError("no frames");
            return;
        }
        File out = new File(outPath);
        if (!out.isAbsolute()) {
            out = new File(context.getFilesDir(), outPath);
        }
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iFrameInterval);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(rotation);
            int track = -1;
            int next = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean done = false;
            for (int tries = 0; !done; tries++) {
                if (tries > 100 * (frames.size() + 10)) {
                    throw new IllegalStateException("the encoder stopped answering");
                }
                if (next <= frames.size()) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        long pts = next * 1_000_000L / config.frameRate;
                        if (next == frames.size()) {
                            codec.queueInputBuffer(in, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            byte[] nv12 = toNv12(frames.get(next), width, height);
                            ByteBuffer input = codec.getInputBuffer(in);
                            input.clear();
                            input.put(nv12);
                            codec.queueInputBuffer(in, 0, nv12.length, pts, 0);
                        }
                        next++;
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (outIndex >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(outIndex), info);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            if (track < 0) {
                throw new IllegalStateException("the encoder gave no output format");
            }
            muxer.stop();
        } catch (Throwable t) {
            listener.onVideoWriteError(String.valueOf(t));
            return;
        } finally {
            if (codec != null) {
                codec.release();
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                }
            }
        }
        listener.onVideoWriteSuccess(Uri.fromFile(out));
    }

    /**
     * NV21 (VU order) to NV12 (UV order), the semi-planar layout the encoder takes.
     */
    private static byte[] toNv12(byte[] nv21, int width, int height) {
        byte[] nv12 = nv21.clone();
        for (int i = width * height; i + 1 < nv12.length; i += 2) {
            nv12[i] = nv21[i + 1];
            nv12[i + 1] = nv21[i];
        }
        return nv12;
    }
}
