/*
 * Robolectric tests of VerifyIntlModule against a local IdentityServer. The first test checks
 * three things: that initWithOptions applies its server, host and OCR settings and ignores a
 * second call; that getMetaInfo describes an Android device and the SDK version; and that a
 * DRIVING_LICENCE verification ends with the OCR-type error code while still creating a zim on the
 * server. The second test checks that setCustomUI returns an empty string for an accepted config
 * and stores it where OCR widgets read their colours. It also checks that bad JSON, a bad colour
 * or an unknown key is rejected without replacing the stored config.
 */
package com.aliyun.verifyintl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alrodor.identity.ocr.widget.OcrContentTitleView;
import com.alrodor.identity.platform.IdentityConfig;
import com.alrodor.identity.platform.IdentityInnerParams;
import com.alrodor.identity.platform.IdentityOcrConstant;
import com.alrodor.identity.platform.network.PopNetHelper;
import com.alrodor.identity.platform.utils.CustomConfigUtil;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.IdentityServer;

@RunWith(RobolectricTestRunner.class)
public class VerifyIntlModuleTest {

    @Test
    public void thePlugInInstallsOnceDescribesTheDeviceAndVerifies() throws Exception {
        IdentityServer server = new IdentityServer("s");
        VerifyIntlModule module = new VerifyIntlModule();
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        module.initWithOptions(JSON.parseObject("{\"serverUrl\":\"" + server.url() + "\",\"serverHost\":\"id.local\","
                + "\"accessKeyId\":\"k\",\"accessKeySecret\":\"s\",\"CARD_OCR_TIME_OUT_PERIOD\":\"45\",\"ENABLE_SHOW_OCR_RESULT\":\"false\"}"));
        // The second call points at an unreachable port. The asserts below expect the first call's
        // URL, host and OCR values, so this call must change nothing.
        module.initWithOptions(JSON.parseObject("{\"serverUrl\":\"http://127.0.0.1:1/\"}"));
        assertEquals(server.url(), IdentityConfig.getInstance().getSetting(IdentityConfig.SERVER_URL));
        assertEquals("id.local", PopNetHelper.HOST);
        assertEquals(45, IdentityInnerParams.CARD_OCR_TIME_OUT_PERIOD);
        assertFalse(IdentityInnerParams.ENABLE_SHOW_OCR_RESULT);

        JSONObject meta = JSON.parseObject(module.getMetaInfo());
        assertEquals("android", meta.getString("deviceType"));
        assertEquals("1.0.0", meta.getString("sdkVersion"));

        JSONObject[] answer = new JSONObject[1];
        module.startVerify(JSON.parseObject("{\"transactionId\":\"tx-9\",\"docType\":\"DRIVING_LICENCE\"}"),
                data -> answer[0] = (JSONObject) data);
        // Polls up to 500 rounds of 20 ms, about 10 s. Each round idles the main looper, because
        // Robolectric runs tasks posted there only when idled, and the answer may come that way.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The server is stopped before the asserts, so it is shut down even when they fail.
        server.stop();
        assertEquals(IdentityOcrConstant.OCR_TYPE_ERROR_CODE, answer[0].getString("code"));
        assertEquals("tx-9", answer[0].getString("transactionId"));
        // The returned zimId must be one the server created, which shows that the flow reached the
        // server before it ended with the error.
        assertTrue(server.zims.containsKey(answer[0].getString("zimId")));
    }

    @Test
    public void setCustomUIKeepsOnlyAValidConfigAndTheOcrWidgetsReadIt() {
        VerifyIntlModule module = new VerifyIntlModule();
        assertEquals("", module.setCustomUI("{\"ocrResultInfoTitleColor\":\"#1A73E8\"}"));
        // A newly built title widget already shows the configured colour, so setCustomUI must have
        // updated the global CustomConfigUtil.ocrConfig.
        assertEquals(Color.parseColor("#1A73E8"), new OcrContentTitleView(RuntimeEnvironment.getApplication()).getCurrentTextColor());
        // A key missing from the JSON falls back to the default passed in, here the colour
        // resource white.
        assertEquals(RuntimeEnvironment.getApplication().getColor(android.R.color.white),
                CustomConfigUtil.ocrConfig.getOcrResultInfoContentColor(android.R.color.white));

        for (String invalid : new String[]{"{not json", "{\"ocrResultInfoTitleColor\":\"blueish\"}", "{\"titleColour\":\"#000000\"}"}) {
            // Each rejected input must return a non-empty message. The input itself is the
            // assertion message, so a failure names the case.
            assertFalse(invalid, module.setCustomUI(invalid).isEmpty());
        }
        // After the rejections the accepted colour is still stored, so a rejected config never
        // replaces an accepted one.
        assertEquals(Color.parseColor("#1A73E8"), CustomConfigUtil.ocrConfig.getOcrResultInfoTitleColor(android.R.color.black));
    }
}
