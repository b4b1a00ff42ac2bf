package com.jalvevan.rtc.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

/**
 * Reads a call activity's private fields by name through reflection and starts the matching
 * floating-window service. Renaming those fields still compiles, but the values silently fall back
 * to defaults.
 */
public class FloatingVideoHelper {
    private static final String TAG = "FloatingVideoHelper";
    
    /**
     * 启动悬浮窗
     * 支持视频和语音通话
     */
    public static void startFloatingVideo(Activity activity) {
        try {
            // 获取通话状态
            String stateStr = null;
            boolean isWaiting = false;
            
            // 获取chatTime
            int chatTime = 0;
            try {
                Object ct = getField(activity, "chatTime");
                if (ct instanceof Integer) {
                    chatTime = (Integer) ct;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting chatTime: " + e.getMessage(), e);
            }
            
            // 获取通话状态
            try {
                Object stateObj = getField(activity, "state");
                if (stateObj != null) {
                    stateStr = stateObj.toString();
                    // 判断是否在等待接听
                    isWaiting = "WAITING".equals(stateStr);
                    Log.d(TAG, "State detection: state=" + stateStr + ", isWaiting=" + isWaiting);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting state: " + e.getMessage(), e);
                // 读取状态出错时，chatTime==0 视为等待接听
                if (chatTime == 0) {
                    isWaiting = true;
                }
            }
            
            // 获取音视频模式（兼容Boolean返回，以及方法不存在的情况）
            boolean isVideo;
            try {
                // A missing isVideoMode method or a non-Boolean result is treated as video.
                Object result = activity.getClass().getMethod("isVideoMode").invoke(activity);
                if (result instanceof Boolean) {
                    isVideo = (Boolean) result;
                } else {
                    isVideo = true; // 默认视频
                }
            } catch (Exception e) {
                // 方法不存在时默认视频
                Log.d(TAG, "isVideoMode() not found, assuming video");
                isVideo = true; // 默认视频
            }
            
            Log.d(TAG, "chatTime=" + chatTime + " isWaiting=" + isWaiting + " isVideoMode=" + isVideo);
            
            // 使用反射获取webRtcClient
            Object webRtcClient = getField(activity, "webRtcClient");
            
            // 获取VideoTracks和PeerConnection
            VideoTrack remoteTrack = null;
            VideoTrack localTrack = null;
            EglBase.Context eglBaseContext = null;
            PeerConnection peerConnection = null;
            
            // 从Activity的localStream字段获取本地VideoTrack
            try {
                Object localStreamObj = getField(activity, "localStream");
                if (localStreamObj instanceof MediaStream) {
                    MediaStream ms = (MediaStream) localStreamObj;
                    // Only the first video track of localStream is used.
                    List<VideoTrack> videoTracks = ms.videoTracks;
                    if (videoTracks != null && !videoTracks.isEmpty()) {
                        localTrack = videoTracks.get(0);
                        Log.d(TAG, "Found local VideoTrack: " + localTrack.id());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting local VideoTrack: " + e.getMessage(), e);
            }
            
            // 尝试获取PeerConnection（等待状态下可能为null，这是正常的）
            // 先尝试从webRtcClient获取（私聊）
            if (webRtcClient != null) {
                Object pc = getField(webRtcClient, "peerConnection");
                if (pc instanceof PeerConnection) {
                    peerConnection = (PeerConnection) pc;
                }
            } else {
                // 如果webRtcClient为null，尝试从群聊的peerConnections获取
                try {
                    Object peerConnections = getField(activity, "peerConnections");
                    if (peerConnections instanceof java.util.Map) {
                        java.util.Map<?, ?> peerConnectionsMap = (java.util.Map<?, ?>) peerConnections;
                        if (!peerConnectionsMap.isEmpty()) {
                            // 获取第一个PeerConnection（群聊可能有多个）
                            for (Object peerItem : peerConnectionsMap.values()) {
                                Object pc = getField(peerItem, "peerConnection");
                                if (pc instanceof PeerConnection) {
                                    peerConnection = (PeerConnection) pc;
                                    Log.d(TAG, "Found PeerConnection from group peerConnections map");
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error getting group peerConnections: " + e.getMessage());
                }
            }
            
            // 如果获取到了PeerConnection，尝试获取远端VideoTrack（等待状态下可能没有）
            if (peerConnection != null) {
                try {
                    List<org.webrtc.RtpReceiver> receivers = peerConnection.getReceivers();
                    if (receivers != null) {
                        // Only the first video receiver is used; audio receivers are skipped.
                        for (org.webrtc.RtpReceiver r : receivers) {
                            MediaStreamTrack track = r.track();
                            if (track instanceof VideoTrack) {
                                remoteTrack = (VideoTrack) track;
                                Log.d(TAG, "Found remote VideoTrack: " + track.id());
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error getting receivers: " + e.getMessage(), e);
                }
            } else {
                Log.w(TAG, "No PeerConnection found (may be WAITING state)");
            }
            
            // 获取eglBase
            try {
                Object eglObj = getField(activity, "eglBase");
                if (eglObj instanceof EglBase) {
                    eglBaseContext = ((EglBase) eglObj).getEglBaseContext();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error getting eglBase: " + ex.getMessage(), ex);
            }
            
            // 存储到VideoTrackHolder（track为null时也存储）
            VideoTrackHolder.set(remoteTrack, localTrack, eglBaseContext, activity.getClass().getName());
            if (peerConnection != null) {
                VideoTrackHolder.setPeerConnection(peerConnection);
            }
            
            // 群聊：使用专门的群组通话悬浮窗（FloatingCallService）
            if (activity.getClass().getName().contains("GroupCallActivity")) {
                // Defaults used when the fields can't be read: camera off, microphone on.
                boolean isCamera = false;
                boolean isMicro = true;
                try {
                    Object micObj = getField(activity, "isMicroPhone");
                    if (micObj instanceof Boolean) {
                        isMicro = (Boolean) micObj;
                    }
                    Object camObj = getField(activity, "isCamera");
                    if (camObj instanceof Boolean) {
                        isCamera = (Boolean) camObj;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error getting mic/camera state: " + e.getMessage());
                }
                
                Intent serviceIntent = new Intent(activity, FloatingCallService.class);
                serviceIntent.putExtra("call_mode", "group");
                serviceIntent.putExtra("chat_time", chatTime);
                serviceIntent.putExtra("is_waiting", isWaiting);
                serviceIntent.putExtra("activity_class", activity.getClass().getName());
                serviceIntent.putExtra("is_camera_on", isCamera);
                serviceIntent.putExtra("is_mic_on", isMicro);
                // From Android O, background starts need startForegroundService, and the started
                // service must then call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(serviceIntent);
                } else {
                    activity.startService(serviceIntent);
                }
                Log.d(TAG, "FloatingCallService(group) started, chatTime=" + chatTime + ", isWaiting=" + isWaiting + ", camera=" + isCamera + ", mic=" + isMicro);
                return;
            }

            // 私聊：根据通话类型启动不同的悬浮窗服务
            if (isVideo) {
                // 视频通话：等待接听状态也可以显示悬浮窗（显示本地预览）
                if (!isWaiting && remoteTrack == null && localTrack == null) {
                    Log.e(TAG, "No video tracks available for connected state");
                    return;
                }
                
                // 等待接听状态下，即使track都为null也允许显示悬浮窗（至少显示等待界面）
                if (isWaiting && localTrack == null && eglBaseContext == null) {
                    // Only logged; the service still starts with whatever the holder has.
                    Log.w(TAG, "Video waiting: no local track or egl, starting minimal float");
                }
                
                // 启动视频通话悬浮窗服务
                Intent serviceIntent = new Intent(activity, FloatingCallService.class);
                serviceIntent.putExtra("is_waiting", isWaiting);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(serviceIntent);
                } else {
                    activity.startService(serviceIntent);
                }
                Log.d(TAG, "FloatingVideoService started, isWaiting=" + isWaiting);
            } else {
                // 语音通话：启动语音通话悬浮窗服务
                Intent serviceIntent = new Intent(activity, FloatingCallService.class);
                serviceIntent.putExtra("is_waiting", isWaiting);
                serviceIntent.putExtra("chat_time", chatTime);
                serviceIntent.putExtra("activity_class", activity.getClass().getName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(serviceIntent);
                } else {
                    activity.startService(serviceIntent);
                }
                Log.d(TAG, "FloatingVoiceService started, isWaiting=" + isWaiting);
            }
        } catch (Exception e) {
            // Any failure is only logged; no floating window appears and the caller is not told.
            Log.e(TAG, "startFloatingVideo failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * 通过反射获取字段值（支持父类字段）
     */
    private static Object getField(Object obj, String fieldName) {
        // Returns null instead of throwing when obj is null, the field is absent or access fails,
        // so callers see any failure as a null value.
        try {
            Class<?> clazz = obj.getClass();
            // Walks up the superclass chain; the nearest declared field wins, so a subclass field
            // hides a parent field of the same name.
            while (clazz != null) {
                try {
                    Field field = clazz.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return field.get(obj);
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getField(" + fieldName + ") failed: " + e.getMessage(), e);
        }
        return null;
    }
}
