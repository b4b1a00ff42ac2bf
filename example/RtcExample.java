import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import com.jalvevan.rtc.R;
import com.jalvevan.rtc.RemoteUser;
import com.jalvevan.rtc.RtcDevice;
import com.jalvevan.rtc.RtcManager;
import com.jalvevan.rtc.model.RtcMessage;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.RtcBackendServer;

/**
 * RTC SDK example: the host app's part, run under Robolectric. It starts the replacement backend, inits RtcManager
 * with its listeners and calls from user A to friend B (args: "A B [video|voice] [C,D,...]"); with a member list it
 * then runs a group call with them. The other users answer through the backend's own endpoints. Every push the
 * backend queues for A is forwarded to the SDK, and every callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcExample {
    public static void main(String[] argv) {
        // The test runs in Robolectric's sandbox class loader, so the arguments travel as a system property.
        System.setProperty("rtc.example.args", String.join(" ", argv).trim());
        Result result = JUnitCore.runClasses(RtcExample.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void print(String line) {
        System.out.println("[rtc] " + line);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("rtc.example.args", "").isEmpty() ? new String[] {"1", "2"}
                : System.getProperty("rtc.example.args").split("\\s+");
        long me = Long.parseLong(args[0]);
        long friendId = Long.parseLong(args[1]);
        String mode = args.length > 2 ? args[2] : "video";
        RtcBackendServer server = new RtcBackendServer(0);
        server.start();
        String[][] tokens = {server.login(me)};
        List<RemoteUser> others = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

        RtcManager rtc = RtcManager.Companion.getInstance();
        rtc.init(app);
        rtc.setOnCallEndedListener((type, callMode, chatTime) ->
                print("onCallEnded type=" + type + " mode=" + callMode + " chatTime=" + chatTime));
        rtc.setOnCallMinimizedListener((callMode, chatTime) -> print("onCallMinimized mode=" + callMode + " chatTime=" + chatTime));
        rtc.setOnInviteMemberListener((groupId, existingIds) -> print("onInviteMember group=" + groupId + " existing=" + existingIds));
        rtc.setOnTokenExpiredListener(() -> {
            tokens[0] = server.refresh(tokens[0][1]);
            print("onTokenExpired: refreshed, handing the new tokens to the SDK");
            rtc.setAuthTokens(tokens[0][0], tokens[0][1]);
        });
        // The host app's push channel: what the backend queues for this user goes to the SDK.
        RtcDevice device = new RtcDevice(() -> {
            for (RemoteUser other : others) server.takePushes(other.getId()).forEach(other::handle);
            return server.takePushes(me);
        }, json -> {
            RtcMessage push = new Gson().fromJson(json, RtcMessage.class);
            print("push type=" + push.getType() + " from=" + push.getSendId());
            if (push.getType() < 200) rtc.forwardPrivateRtcMessage(json); else rtc.forwardGroupRtcMessage(json);
            return Unit.INSTANCE;
        });

        // A private call: the friend accepts, A minimizes to the floating window and comes back, the friend hangs up.
        RemoteUser friend = new RemoteUser(server.baseUrl(), friendId, server.login(friendId)[0], 0);
        others.add(friend);
        print("startPrivateCall " + me + " -> " + friendId + " (" + mode + ")");
        rtc.startPrivateCall(server.baseUrl(), tokens[0][0], tokens[0][1], me, mode, true, friendId, "User " + friendId, "", "[]");
        device.until("the friend's phone rings", 30, () -> friend.types().contains("voice".equals(mode) ? 100 : 101));
        print("friend " + friendId + " accepts");
        friend.post("/webrtc/private/accept?uid=" + me, "");
        device.until("connected", 30, friend::getConnected);
        print("connected; minimizing");
        device.getActivity().findViewById(R.id.btnMinimize).performClick();
        device.until("floating window", 30, () -> device.getService() != null);
        print("floating; startPrivateCall for the same friend restores the call");
        rtc.startPrivateCall(server.baseUrl(), tokens[0][0], tokens[0][1], me, mode, true, friendId, "User " + friendId, "", "[]");
        device.until("restored", 30, () -> device.getActivity() != null && device.getService() == null);
        print("friend " + friendId + " hangs up");
        friend.post("/webrtc/private/handup?uid=" + me, "");
        device.until("call screen closed", 30, () -> device.getActivity() == null);

        if (args.length > 3) {
            long groupId = 100;
            JSONArray userInfos = new JSONArray().put(new JSONObject().put("id", me).put("nickName", "User " + me).put("headImage", ""));
            List<RemoteUser> members = new ArrayList<>();
            for (String id : args[3].split(",")) {
                long memberId = Long.parseLong(id);
                userInfos.put(new JSONObject().put("id", memberId).put("nickName", "User " + memberId).put("headImage", ""));
                members.add(new RemoteUser(server.baseUrl(), memberId, server.login(memberId)[0], groupId));
            }
            others.addAll(members);
            print("startGroupCall group=" + groupId + " members=" + args[3]);
            rtc.startGroupCall(server.baseUrl(), tokens[0][0], tokens[0][1], me, true, groupId, me, userInfos.toString(), "[]", false);
            for (RemoteUser member : members) {
                device.until("member " + member.getId() + " rings", 30, () -> member.types().contains(200));
                print("member " + member.getId() + " accepts");
                member.post("/webrtc/group/accept?groupId=" + groupId, "");
                device.until("member connected", 30, member::getConnected);
            }
            for (RemoteUser member : members) {
                print("member " + member.getId() + " quits");
                member.post("/webrtc/group/quit?groupId=" + groupId, "");
            }
            device.until("group call screen closed", 30, () -> device.getActivity() == null);
        }
        rtc.destroy();
        server.stop();
    }
}
