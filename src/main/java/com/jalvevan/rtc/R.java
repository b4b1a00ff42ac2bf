package com.jalvevan.rtc;

public final class R {
  private R() {}

  public static final class anim {
    public static int rtc_fade_in = 0x7f010041;
    public static int rtc_fade_out = 0x7f010042;
    public static int rtc_slide_down = 0x7f010043;
    public static int rtc_slide_up = 0x7f010044;

    private anim() {}
  }

  public static final class drawable {
    public static int bg_bar_rounded = 0x7f08007d;
    public static int bg_dialing = 0x7f08007e;
    public static int bg_hangup = 0x7f08007f;
    public static int bg_minimize = 0x7f080080;
    public static int ic_call_accept = 0x7f0800ec;
    public static int ic_call_end = 0x7f0800f3;
    public static int ic_camera_off = 0x7f0800f4;
    public static int ic_camera_on = 0x7f0800f5;
    public static int ic_chevron_down = 0x7f0800f6;
    public static int ic_chevron_up = 0x7f0800f7;
    public static int ic_dialing = 0x7f0800fa;
    public static int ic_dialing_pressed = 0x7f0800fb;
    public static int ic_hangup = 0x7f0800fc;
    public static int ic_hangup_pressed = 0x7f0800fd;
    public static int ic_invite_member = 0x7f0800fe;
    public static int ic_mic_off = 0x7f080103;
    public static int ic_mic_on = 0x7f080104;
    public static int ic_minimize = 0x7f080105;
    public static int ic_speaker_off = 0x7f08010b;
    public static int ic_speaker_on = 0x7f08010c;
    public static int ic_switch_camera = 0x7f08010d;

    private drawable() {}
  }

  public static final class id {

	public static int rootLayout = 0x7f09034f;
	public static int topBar = 0x7f0903e1;
	public static int btnMicrophone = 0x7f09008a;
	public static int btnCamera = 0x7f090082;
	public static int btnSpeaker = 0x7f090090;
	public static int btnHangup = 0x7f090088;

    public static int audioControlBar = 0x7f090064;
    public static int avatarLayout = 0x7f09006a;
    public static int btnAccept = 0x7f09007d;
    public static int btnAcceptBox = 0x7f09007e;
    public static int btnAudioHangup = 0x7f09007f;
    public static int btnAudioMic = 0x7f090080;
    public static int btnAudioSpeaker = 0x7f090081;
    public static int btnCameraCollapsed = 0x7f090083;
    public static int btnCameraToggle = 0x7f090084;
    public static int btnCancel = 0x7f090085;
    public static int btnCollapse = 0x7f090086;
    public static int btnExpand = 0x7f090087;

    public static int btnMicCollapsed = 0x7f090089;

    public static int btnMinimize = 0x7f09008b;
    public static int btnQuit = 0x7f09008c;
    public static int btnQuitCollapsed = 0x7f09008d;
    public static int btnReject = 0x7f09008e;
    public static int btnRejectBox = 0x7f09008f;

    public static int btnSpeakerCollapsed = 0x7f090091;
    public static int btnSwitchCamera = 0x7f090092;
    public static int btnTopInvite = 0x7f090093;
    public static int callBox = 0x7f0900a1;
    public static int callingBar = 0x7f0900a3;
    public static int cameraToggleLayout = 0x7f0900a5;
    public static int collapsedBar = 0x7f0900ca;
    public static int expandedBar = 0x7f090142;
    public static int invitedBar = 0x7f090254;
    public static int ivFriendAvatar = 0x7f09025b;
    public static int ivInviterAvatar = 0x7f09025c;
    public static int localVideoContainer = 0x7f09029a;
    public static int localVideoView = 0x7f09029b;
    public static int remoteVideoView = 0x7f090341;

    public static int tvAudioMicLabel = 0x7f0903f1;
    public static int tvAudioSpeakerLabel = 0x7f0903f2;
    public static int tvCameraLabel = 0x7f0903f3;
    public static int tvChatTime = 0x7f0903f5;
    public static int tvFriendName = 0x7f0903f6;
    public static int tvInviterName = 0x7f0903f7;
    public static int tvMicLabel = 0x7f0903f8;
    public static int tvSpeakerLabel = 0x7f0903fa;
    public static int tvTip = 0x7f0903fc;
    public static int userListLayout = 0x7f09042a;
    public static int videoContainer = 0x7f09042e;
    public static int videoControlBar = 0x7f09042f;
    public static int waitingBar = 0x7f090445;

    private id() {}
  }

  public static final class layout {

    public static int activity_group_call = 0x7f0c0020;

    public static int activity_private_call = 0x7f0c002a;

    private layout() {}
  }

  public static final class raw {

    public static int call = 0x7f110001;

    public static int handup = 0x7f110002;

    private raw() {}
  }

  public static final class style {
    public static int RtcCallAnimation = 0x7f130160;
    public static int RtcCallTheme = 0x7f130161;

    private style() {}
  }
}
