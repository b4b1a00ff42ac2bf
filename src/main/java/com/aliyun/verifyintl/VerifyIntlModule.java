package com.aliyun.verifyintl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alrodor.identity.platform.api.IdentityCallback;
import com.alrodor.identity.platform.api.IdentityPlatform;
import com.alrodor.identity.platform.api.IdentityResponse;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;

public class VerifyIntlModule extends WXModule{

  /**
   * Shared by all module instances, so after the first install, later init or initWithOptions
   * calls do nothing and their options are ignored.
   */
  private static boolean initOK = false;

  @JSMethod(uiThread=false)
  public void init(){
    if (!initOK){
      IdentityPlatform.getInstance().install(mWXSDKInstance.getContext());
      initOK = true;
    }
  }

  @JSMethod(uiThread=false)
  public void initWithOptions(JSONObject options){
    if (!initOK){
      HashMap<String,String > hashMap = new HashMap<>();
      for (String key :
           options.keySet()) {
        hashMap.put(key, options.getString(key));
      }
      IdentityPlatform.getInstance().install(mWXSDKInstance.getContext(), hashMap);
      initOK = true;
    }
  }

  @JSMethod(uiThread=false)
  public String getMetaInfo(){
    // Installs with default options if nothing has been installed yet.
    init();
    return IdentityPlatform.getMetaInfo(mWXSDKInstance.getContext());
  }  

  @JSMethod(uiThread=false)
  public String setCustomUI(String uiOptions){
   return IdentityPlatform.getInstance().setCustomUIConfig(0, uiOptions);
  }

  @JSMethod(uiThread=true)
  public void startVerify(JSONObject params, JSCallback callback){
    init();
    // Every param, including transactionId, is also passed on as a string option.
    HashMap<String,String> options = new HashMap<String, String>();
    for (String key :
         params.keySet()) {
      options.put(key, params.getString(key));
    }
    IdentityPlatform.getInstance().verify(params.getString("transactionId"), options, new IdentityCallback() {
        @Override
        public boolean response(IdentityResponse identityResponse) {
          // Round-trip through JSON turns the SDK response into a JSONObject the JS callback can
          // receive.
          callback.invoke(JSON.parseObject(JSON.toJSONString(identityResponse)));
          return true;
        }});
  }
}
