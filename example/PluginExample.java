import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.verifyintl.VerifyIntlModule;
import com.alrodor.identity.face.CameraPictureFeed;
import com.alrodor.identity.nfc.PassportHolder;
import com.alrodor.identity.ocr.CardHolder;
import com.alrodor.identity.nfc.RealIsoDep;
import com.alrodor.identity.nfc.ui.NfcInfoInputActivity;
import com.alrodor.identity.platform.IdentityCenter;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import nfcchip.PassportChip;

import server.IdentityServer;

/**
 * Does the Weex host's part for the plug-in: initWithOptions, getMetaInfo, setCustomUI, then
 * startVerify against the replacement identity server on loopback, printing what each returns.
 * Args: INIT_OPTIONS_JSON CUSTOM_UI_JSON VERIFY_PARAMS_JSON (no spaces inside each). The server is
 * started with the accessKeySecret of the init options, and serverUrl is set to it unless given.
 * Each step screen that the flow starts is created here, as the Android host would. With the
 * NFC_CHIP setting (a passport chip stand-in's data), the holder does the NFC step's part. The
 * phone has a front camera that shows the picture IDENTITY_CAMERA_PICTURE names (the face step)
 * and a back one that shows IDENTITY_OCR_PICTURE (the ID-card scan); the user confirms each OCR
 * result page as read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealIsoDep.Iso.class, RealIsoDep.Base.class})
public class PluginExample {
    public static void main(String[] argv) {
        // A system property, because Robolectric loads this class again in its own class loader.
        System.setProperty("plugin.example.args", String.join(" ", argv).trim());
        Result result = JUnitCore.runClasses(PluginExample.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("plugin.example.args").split("\\s+");
        JSONObject options = JSON.parseObject(args[0]);
        IdentityServer server = new IdentityServer(String.valueOf(options.getString("accessKeySecret")));
        options.putIfAbsent("serverUrl", server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerifyIntlModule module = new VerifyIntlModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);

        module.initWithOptions(options);
        System.out.println("initWithOptions: done, server " + options.getString("serverUrl"));
        System.out.println("getMetaInfo: " + module.getMetaInfo());
        System.out.println("setCustomUI: \"" + module.setCustomUI(args[1]) + "\"");

        ShadowCamera.clearCameraInfo();
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Activity screen = null;
        Object[] answer = new Object[1];
        module.startVerify(JSON.parseObject(args[2]), data -> answer[0] = data);
        for (long end = System.currentTimeMillis() + 60000; answer[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                System.out.println("step screen: " + started.getComponent().getClassName());
                if (started.getComponent().getClassName().equals(NfcInfoInputActivity.class.getName())
                        && System.getenv("NFC_CHIP") != null) {
                    // The passport holder enters the passport's data and holds its chip to the phone.
                    PassportHolder.readPassport(started, PassportChip.fromSettings());
                    System.out.println("chip read: " + JSON.toJSONString(IdentityCenter.getInstance().getOcrIdCardFront()));
                    continue;
                }
                screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                // On an OCR result page the user confirms what was read.
                CardHolder.confirm(screen, java.util.Collections.emptyMap());
            }
            if (screen != null && !screen.isFinishing()) {
                CameraPictureFeed.feed(screen);
            }
            Thread.sleep(20);
        }
        System.out.println("startVerify callback: " + (answer[0] != null ? answer[0] : "none yet (a step screen waits for its user)"));
        server.stop();
    }
}
