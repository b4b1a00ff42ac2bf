/*
 * Opens the module's NFC screens through one shared instance that is created eagerly. startNfcRead
 * passes the document number, birth date and expiry date to NfcReadActivity as intent extras.
 * startNfcInput opens NfcInfoInputActivity with no extras.
 */
package com.alrodor.identity.nfc;

import android.content.Context;
import android.content.Intent;

import com.alrodor.identity.nfc.ui.NfcInfoInputActivity;
import com.alrodor.identity.nfc.ui.NfcReadActivity;

public class IdentityNfcApi {

    private static IdentityNfcApi s_instance = new IdentityNfcApi();

    public static IdentityNfcApi getInstance() {
        return s_instance;
    }

    public boolean startNfcRead(Context activityContext, String passportNum, String birthday, String validity) {
        Intent intent = new Intent(activityContext, NfcReadActivity.class);
        intent.putExtra("intent_param_key_passportnum", passportNum);
        intent.putExtra("intent_param_key_birthday", birthday);
        intent.putExtra("intent_param_key_validity", validity);
        // The document type extra always gets this fixed value; callers cannot choose it.
        intent.putExtra("intent_param_key_doctype", "00000003");
        activityContext.startActivity(intent);
        // Always returns true once startActivity returns. An exception from startActivity
        // propagates instead.
        return true;
    }

    public boolean startNfcInput(Context activityContext) {
        Intent intent = new Intent(activityContext, NfcInfoInputActivity.class);
        activityContext.startActivity(intent);
        return true;
    }
}
