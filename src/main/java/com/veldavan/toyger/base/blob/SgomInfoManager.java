/*
 * Reaches an optional device-token and sgom-info client only through reflection, so callers work
 * whether or not those classes are present. initEnv probes for a newer or older class set and
 * records version "2", "1" or "". setContext stores the context and report sink. initObjects then
 * lazily resolves instances, methods and fields into static slots the first time a public call
 * finds them null. Public calls invoke the resolved members and turn failures into an empty, null
 * or absent result, reporting through IReport when a sink is set, while release() clears the slots
 * so the next initEnv probes again.
 */
package com.veldavan.toyger.base.blob;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public class SgomInfoManager {
    /**
     * Error sink; onReport receives an event name followed by alternating key and value strings,
     * as updateSgomInfo passes them.
     */
    public interface IReport {
        public void onReport(String event, String... params);

        public void onException(Throwable e);
    }

    /**
     * Set by setContext and null-checked before every use, so reporting is optional.
     */
    public static IReport sReportCrash;
    private static Context sContext;
    private static String version;

    /**
     * Tri-state cache for isSupportFaceShield(): 0 means not yet asked, 1 supported, -1
     * unsupported or the query failed.
     */
    private static int isSupportFaceShield = 0;
    /**
     * Gate checked by updateSgomInfo; false until setSimpleFlagsDetect is called, and release()
     * sets it to true.
     */
    private static boolean sSimpleFlagsDetect;

    private static Class sClzInitListener;
    private static Class sClzAPSecuritySdk;
    //----------------token-----------------
    private static Class sClzClientToken;
    private static Class sClzTokenResult;

    /**
     * Singleton returned by the token client's static getInstance(Context), filled by initObjects.
     */
    private static Object sClientTokenInstance;

    private static Method sUpdateTokenMethod;
    private static Method sInitTokenMethod;
    private static Method sGetTokenMethod;

    private static Field sApdidTokenField;

    //----------------sgom client------------
    private static Class sClzSgomClient;
    private static Class sClzSgomClientResult;

    /**
     * Singleton from the sgom client's getInstance(Context); its updateSgomInfo method and the
     * result fields are read through the slots below.
     */
    private static Object sClientInstance;

    private static Method sUpdateSgomInfoMethod;

    private static Field sResultResField;

    private static Field sResultInfoField;

    public static String updateSgomInfo(int action, Map<String, String> map) {
        // Runs before every gate, so the checkpoint is recorded even when this method returns "".
        SecurityExt.recordCheckpoint(action, null);
        if (!"2".equals(version)) {
            return "";
        }
        if (!isSupportFaceShield()) {
            return "";
        }

        // Uses the context from setContext; if none was set, initObjects returns at once and the
        // null check below yields "".
        if (sClientInstance == null) {
            initObjects(sContext);
        }

        // Checked after initObjects, so the client objects are resolved even when detection is
        // off.
        if (!sSimpleFlagsDetect) {
            return "";
        }

        if (sClientInstance == null || sUpdateSgomInfoMethod == null) {
            return "";
        }
        String callResult = "";
        try {
            Object resObj = sUpdateSgomInfoMethod.invoke(sClientInstance, action, map);
            int resCode = (Integer) sResultResField.get(resObj);
            // A non-zero resCode is only reported; resInfo is still read and returned, for example
            // code 3 with its info string.
            if (resCode != 0 && sReportCrash != null) {
                sReportCrash.onReport("updateSgomInfo", "action", String.valueOf(action), "resCode", resCode + "");
            }
            callResult = (String)sResultInfoField.get(resObj);
        } catch (Throwable e) {
            if (sReportCrash != null) {
                sReportCrash.onReport("SgomInfo", "msg", Log.getStackTraceString(e), "action ", String.valueOf(action));
            }
        }
        return callResult;
    }

    /**
     * 1 "/sys/fs/selinux/enforce" 文件存在，并且读到内容为49("1"),说明当前模式为强制模式
     * 2 "/sys/fs/selinux/enforce" 文件存在，并且读到内容不为49,说明当前模式为宽容模式
     * 3 "/sys/fs/selinux/enforce" 文件不存在
     * 4 检查或读取文件时抛异常
     *
     * @return 1:强制  2:宽容 3:未知 4:异常
     */
    public static int isSELinuxEnforcing() {

        try {
            if (new File("/sys/fs/selinux/enforce").exists()) {
                try (FileInputStream in = new FileInputStream("/sys/fs/selinux/enforce")) {
                    // An empty file makes read() return -1, which is not 49, so the method answers
                    // 2.
                    int read = in.read();
                    if (read == 49) return 1;
                    return 2;
                }
            }
        } catch (Exception e) {
            return 4;
        }
        return 3;
    }

    /**
     * Gated like updateSgomInfo on version "2" and face-shield support, and passes a null
     * listener, so no result is delivered back.
     */
    public static void updateToken() {
        if (!"2".equals(version)) {
            return;
        }

        if (!isSupportFaceShield()) {
            return;
        }

        if (sClientTokenInstance == null) {
            initObjects(sContext);
        }

        if (sClientTokenInstance == null || sUpdateTokenMethod == null) {
            return;
        }

        try {
            String appKey = "YOUR_APP_NAME";
            String sign = "YOUR_APP_KEY";
            Map<String, String> staticData = null;
            Object initListener = null;

            sUpdateTokenMethod.invoke(sClientTokenInstance, appKey, sign, staticData, initListener);
        } catch (Throwable e) {
            if (sReportCrash != null) {
                sReportCrash.onException(e);
            }
        }
    }

    /**
     * Unlike updateToken, applies no version or face-shield gate and resolves objects from the
     * given context rather than the stored one.
     */
    public static void initToken(Context context, final ITokenUpdate tokenUpdate) {
        if (sClientTokenInstance == null) {
            initObjects(context);
        }

        // Prefers updateToken and falls back to initToken; both share the same four-parameter
        // shape, so one invoke serves either.
        Method updateMethod = sUpdateTokenMethod;

        if (updateMethod == null) {
            updateMethod = sInitTokenMethod;
        }

        if (sClientTokenInstance == null || updateMethod == null) {
            return;
        }

        try {
            String appKey = "YOUR_APP_NAME";
            String sign = "YOUR_APP_KEY";
            Map<String, String> staticData = null;

            // A missing listener class makes getClassLoader throw here; the catch below reports
            // it.
            Object initListener = Proxy.newProxyInstance(sClzInitListener.getClassLoader(), new Class[]{sClzInitListener}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Every other interface method returns -1 from this handler.
                    if (method.getName().equals("onResult")) {
                        if (tokenUpdate != null) {
                            Message message = Message.obtain();
                            // Assumes onResult passes at least two arguments with an Integer
                            // second; these become the Message's obj and what.
                            message.obj = args[0];
                            message.what = (Integer) args[1];
                            tokenUpdate.onUpdate(message);
                        }
                        // Returns 1 for onResult even when tokenUpdate is null.
                        return 1;
                    }
                    return -1;
                }
            });

            updateMethod.invoke(sClientTokenInstance, appKey, sign, staticData, initListener);
        } catch (Throwable e) {
            if (sReportCrash != null) {
                sReportCrash.onException(e);
            }
        }
    }

    public static void setSimpleFlagsDetect(boolean flag) {
        sSimpleFlagsDetect = flag;
    }

    public static String getTokenResult(Context context) {
        if (sClientTokenInstance == null) {
            initObjects(context);
        }

        if (sClientTokenInstance == null || sGetTokenMethod == null) {
            return null;
        }

        try {
            Object res = sGetTokenMethod.invoke(sClientTokenInstance);
            // Reads the public apdidToken field of the returned result object; a null field slot
            // throws and yields null below.
            return (String) sApdidTokenField.get(res);
        } catch (Throwable e) {
            if (sReportCrash != null) {
                sReportCrash.onException(e);
            }
            return null;
        }
    }

    public static void setContext(Context context, IReport reportCrash) {
        sContext = context;
        sReportCrash = reportCrash;
    }

    /**
     * Returns "mpaas" if either init(Context, String) or init(Context, String, String) exists,
     * otherwise "sk" if init(Context) exists, otherwise "". When sClzAPSecuritySdk is null every
     * lookup throws, and the result is "".
     */
    public static String getSecChannel() {
        try {
            Method twoArgInit = null;
            try {
                twoArgInit = sClzAPSecuritySdk.getDeclaredMethod("init", new Class[]{Context.class, String.class});
            } catch (NoSuchMethodException e) {
            }
            Method threeArgInit = twoArgInit != null ? null : sClzAPSecuritySdk.getDeclaredMethod("init", new Class[]{Context.class, String.class, String.class});
            // getDeclaredMethod throws when an overload is absent, so the three-argument init is
            // looked up only when the two-argument one is missing; either one gives "mpaas".
            if ((twoArgInit != null) || (threeArgInit != null)) {
                return "mpaas";
            }
        } catch (Throwable e) {
        }

        try {
            Method method = sClzAPSecuritySdk.getDeclaredMethod("init", new Class[]{Context.class});
            // getDeclaredMethod throws rather than returning null when the overload is absent, so
            // the catch is what leads to "".
            if (method != null) {
                return "sk";
            }
        } catch (Throwable e) {
        }

        return "";
    }

    public static boolean isSupportFaceShield() {
        // Answers from the cache after the first query; release() does not reset it.
        if(isSupportFaceShield != 0){
            return  (isSupportFaceShield == 1);
        }
        try {
            // Invokes a static no-argument method, hence the null receiver; any exception,
            // including a null class or a non-Boolean result, caches -1.
            boolean value = (Boolean) sClzAPSecuritySdk.getDeclaredMethod("isSupportFaceShield").invoke(null);
            if (!value) {
                isSupportFaceShield = -1;
                return false;
            }
            isSupportFaceShield = 1;
            return true;
        } catch (Throwable e) {
            isSupportFaceShield = -1;
        }
        return false;
    }

    /**
     * Cached once non-null, so an empty version after a failed probe is also kept until release().
     */
    public static String initEnv() {
        if (version != null) {
            return version;
        }
        String error = "";
        try {
            // All six classes must load for version "2"; any failure drops to the older set, and
            // slots assigned before the failing load keep their values.
            sClzClientToken = Class.forName("com.alipay.deviceid.APDeviceTokenClient");
            sClzAPSecuritySdk = Class.forName("com.alipay.alipaysecuritysdk.face.APSecuritySdk");
            sClzInitListener = Class.forName("com.alipay.deviceid.APDeviceTokenClient$InitResultListener");
            sClzTokenResult = Class.forName("com.alipay.deviceid.APDeviceTokenClient$TokenResult");
            sClzSgomClient = Class.forName("com.alipay.deviceid.SgomInfoClient");
            sClzSgomClientResult = Class.forName("com.alipay.deviceid.SgomInfoClient$SgomResult");
            version = "2";
        } catch (Throwable e) {
            error = Log.getStackTraceString(e) + "\n";
            try {
                // The older set has no sgom client, so updateSgomInfo and updateToken stay inert
                // under version "1".
                sClzClientToken = Class.forName("com.alipay.deviceid.DeviceTokenClient");
                sClzInitListener = Class.forName("com.alipay.deviceid.DeviceTokenClient$InitResultListener");
                sClzTokenResult = Class.forName("com.alipay.deviceid.DeviceTokenClient$TokenResult");
                version = "1";
            } catch (Throwable e1) {
                error += Log.getStackTraceString(e1);
                version = "";
            }
        }
        // Reported only when both probes fail, with both stack traces joined.
        if(TextUtils.isEmpty(version)){
            if(sReportCrash != null){
                sReportCrash.onException(new Exception(error));
            }
        }

        return version;
    }

    /**
     * Each slot is filled only while it is null, so a later call fills what an earlier one missed,
     * and each failure is reported on its own.
     */
    private static void initObjects(Context context) {
        if (context == null) {
            return;
        }

        if (sClzClientToken != null && sClientTokenInstance == null) {
            try {
                Method getInstanceMethod = sClzClientToken.getDeclaredMethod("getInstance", Context.class);
                sClientTokenInstance = getInstanceMethod.invoke(null, context);
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }

        if (sClzClientToken != null && sUpdateTokenMethod == null) {
            try {
                // The listener class is part of the signature, so this lookup needs initEnv to
                // have loaded it.
                sUpdateTokenMethod = sClzClientToken.getDeclaredMethod("updateToken", String.class, String.class, Map.class, sClzInitListener);
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }

        if (sClzClientToken != null && sInitTokenMethod == null) {
            try {
                sInitTokenMethod = sClzClientToken.getDeclaredMethod("initToken", String.class, String.class, Map.class, sClzInitListener);
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }


        if (sClzClientToken != null && sGetTokenMethod == null) {
            try {
                sGetTokenMethod = sClzClientToken.getDeclaredMethod("getTokenResult");
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }

        if (sClzTokenResult != null && sApdidTokenField == null) {
            try {
                sApdidTokenField = sClzTokenResult.getField("apdidToken");
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }

        if (sClzSgomClient != null && sClientInstance == null) {
            try {
                Method getInstanceMethod = sClzSgomClient.getDeclaredMethod("getInstance", Context.class);
                sClientInstance = getInstanceMethod.invoke(null, context);
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }


            // Nested in the instance block, so this lookup is retried only while the client
            // instance is still null.
            try {
                sUpdateSgomInfoMethod = sClzSgomClient.getDeclaredMethod("updateSgomInfo", int.class, Map.class);
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }

        // Both fields are re-read if either is missing; if resCode fails, resInfo is not attempted
        // in that pass.
        if (sClzSgomClientResult != null && (sResultResField == null || sResultInfoField == null)) {
            try {
                sResultResField = sClzSgomClientResult.getField("resCode");
                sResultInfoField = sClzSgomClientResult.getField("resInfo");
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }
    }

    public static void release() {
        sContext = null;
        sReportCrash = null;
        version = null;
        // Reset to true, which differs from the initial false, so updateSgomInfo is not gated
        // after a release.
        sSimpleFlagsDetect = true;

        // sClzAPSecuritySdk and the face-shield cache are not cleared, so getSecChannel and
        // isSupportFaceShield keep their last state.
        sClzInitListener = null;
        sClzClientToken = null;
        sClzTokenResult = null;
        sClzSgomClient = null;
        sClzSgomClientResult = null;

        sClientTokenInstance = null;
        sUpdateTokenMethod = null;
        sInitTokenMethod = null;
        sGetTokenMethod = null;
        sApdidTokenField = null;

        sClientInstance = null;
        sUpdateSgomInfoMethod = null;
        sResultResField = null;
        sResultInfoField = null;
    }

    /**
     * Receives the token listener's onResult as a Message whose obj is the first argument and
     * whose what is the integer second.
     */
    public interface ITokenUpdate {
        void onUpdate(Message message);
    }
}
