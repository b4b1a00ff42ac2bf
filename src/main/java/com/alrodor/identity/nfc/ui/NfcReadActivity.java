/*
 * Runs an NFC passport chip read from a start button, a status dialog and a timeout. Each tap
 * first checks that NFC is on and that VIVO.isReaderModeEnabled is true. It then starts a
 * countdown, shows the status dialog, and either reads a tag already seen or turns on reader mode
 * and waits for one. The passport number, birth date and expiry date come from the launching
 * intent, are normalised toward yyMMdd, and are passed with the tag to
 * IdentityNFCManager.readTravel, whose listener reports start, success or failure. On success the
 * chip data is stored in IdentityCenter as OCR results and the OCR module's passport flow is
 * opened by reflection. On timeout or failure the dialog closes after a delay and the retry budget
 * kept in NFCConst.REAL_TRY_TIME decides whether the flow ends.
 */
package com.alrodor.identity.nfc.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alrodor.identity.nfc.IdentityNFCManager;
import com.alrodor.identity.nfc.NFCConst;
import com.alrodor.identity.nfc.core.OnGetResultListener;
import com.alrodor.identity.nfc.factory.VIVO;
import com.alrodor.identity.nfc.model.EDocument;
import com.alrodor.identity.nfc.util.ImageUtil;
import com.alrodor.identity.platform.IDActivityLifeCircle;
import com.alrodor.identity.platform.IdentityAlertOverlay;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.IdentityConst;
import com.alrodor.identity.platform.IntlFaceBaseActivity;
import com.alrodor.identity.platform.api.IdentityOcrInfo;
import com.alrodor.identity.platform.log.RecordLevel;
import com.alrodor.identity.platform.log.RecordService;
import com.alrodor.identity.platform.model.IDCardOcrResult;
import com.alrodor.identity.platform.model.NfcConfigRes;
import com.alrodor.identity.platform.utils.CountdownUpdater;
import com.alrodor.identity.platform.utils.MiscUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NfcReadActivity extends IntlFaceBaseActivity {

    private static final String TAG = "NfcReadActivity";
    /**
     * Adapter returned by IdentityNFCManager.enableReaderMode, kept so disableReaderMode can hand
     * the same instance back; null until reader mode is first started.
     */
    private NfcAdapter mNfcAdapter;
    // 设置重试次数
    public int retryTime = 5;
    // 检测超时时间
    public int countDownTime = 30;
    private String passportNum;
    private String birth;
    private String validity;
    private IdentityAlertOverlay nfcSettingDialog;
    private Button btnStartRead;
    private FrameLayout flBack;
    /**
     * Set in onCreate when Build.BRAND equals that exact lowercase string; when true, every
     * success or failure callback turns reader mode off.
     */
    public boolean DEVICE_SM = false;


    /**
     * Created lazily by getNfcReadStatusDialog; whether it is showing decides if a discovered tag
     * is read at once.
     */
    private NfcReadStatusDialog nfcReadStatusDialog;

    /**
     * Last tag reported by the reader callback; a later start tap reads it directly instead of
     * enabling reader mode, and onStart clears it once a read begins.
     */
    private Tag preTag;
    private CountdownUpdater mCountDown;
    /**
     * Created on the main thread in onCreate and shared by the delayed dismissals, the delayed
     * NFC-off check and the delayed navigation; onDestroy drops everything still pending on it.
     */
    private Handler handler;

    /**
     * Stamped on each start tap; the timeout, cancel and failure logs all measure from it.
     */
    private long startListenTime = 0;
    private long onCreateTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(false, true, com.alrodor.identity.platform.R.color.identity_ocr_text_color_comm);
        RecordService.getInstance().recordEventPage(RecordLevel.LOG_INFO, "NFC_READ_ENTER", "NFC_READ");
        onCreateTime = System.currentTimeMillis();
        // REAL_TRY_TIME is a static counter on NFCConst, so this reset gives each new screen a
        // fresh retry budget.
        NFCConst.REAL_TRY_TIME = 0;
        setContentView(com.alrodor.identity.nfc.R.layout.activity_nfc_read);
        if (Build.BRAND.equals("samsung")) {
            DEVICE_SM = true;
        }

        handler = new Handler();

        btnStartRead = findViewById(com.alrodor.identity.nfc.R.id.btn_start_read);
        if (btnStartRead != null) {
            btnStartRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap restarts the listening clock before any check, so a tap stopped by
                    // the NFC overlay still updates it.
                    startListenTime = System.currentTimeMillis();
                    RecordService.getInstance().recordEventBehavior(RecordLevel.LOG_INFO, "PAGER_BEHAVIOR", "nfcReadConfirmBtn", "NFC_READ");

                    // Disabled at once to block double taps; it becomes tappable again when the
                    // status dialog is shown, when the overlay's confirm is pressed, or in
                    // outOfTimeCheck.
                    btnStartRead.setEnabled(false);
                    // Counted on every tap, before any NFC check, from 0 at onCreate. Once it
                    // exceeds retryTime (5), the sixth tap's timeout or failure ends the flow.
                    NFCConst.REAL_TRY_TIME++;
                    //弹框检测
                    nfcSettingDialog = getNfcSettingDialog();
                    if (nfcSettingDialog != null) {
                        // NFC missing or switched off: the overlay asks the user to turn it on and
                        // both buttons are locked until confirm (which opens NFC settings) or
                        // cancel (which ends the flow). The tap has already counted toward the
                        // retry budget.
                        if (!nfcCheck()) {

                            nfcSettingDialog.setMessageText(getResources().getString(com.alrodor.identity.nfc.R.string.identity_nfc_open_nfc_and_retry));
                            nfcSettingDialog.setVisibility(View.VISIBLE);
                            btnStartRead.setEnabled(false);
                            flBack.setEnabled(false);
                            return;
                        } else {
                            // NFC is on but VIVO.isReaderModeEnabled reports false: the same
                            // overlay appears, carrying the reader-switch message instead.
                            if (!nfcReadCheck()){
                                nfcSettingDialog.setMessageText(getResources().getString(com.alrodor.identity.nfc.R.string.identity_nfc_vivo_read_card_not_open));
                                nfcSettingDialog.setVisibility(View.VISIBLE);
                                btnStartRead.setEnabled(false);
                                flBack.setEnabled(false);
                                return;
                            }
                            nfcSettingDialog.setVisibility(View.GONE);
                        }
                    }
                    //倒计时检测
                    mCountDown = CountdownUpdater.startCountDown(countDownTime,
                            new CountdownUpdater.Callback() {
                                @Override public void onCountDownUpdate(int seconds) {

                                }

                                @Override public void onCountdownCompleted() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "WaitTimeOut", "cost", String.valueOf((System.currentTimeMillis() - startListenTime)));
                                            setDialogStatus(NFCConst.NFC_READ_STATUS_TIME_OUT, getResources().getString(NFCConst.REAL_TRY_TIME > retryTime ? com.alrodor.identity.nfc.R.string.identity_nfc_read_time_out_exit : com.alrodor.identity.nfc.R.string.identity_nfc_read_time_out));

                                        }
                                    });
                                    // Posts through the main-thread handler, so after 3000 ms the
                                    // dialog is closed and outOfTimeCheck runs, ending the flow
                                    // when the budget is spent.
                                    dismissDialog(false);
                                }
                            });

                    //打开检测弹窗
                    nfcReadStatusDialog = getNfcReadStatusDialog();
                    if (nfcReadStatusDialog != null) {
                        btnStartRead.setEnabled(true);
                        nfcReadStatusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });

                        // The dialog is shown first and then reset to the default status, which
                        // clears any result left from an earlier attempt.
                        nfcReadStatusDialog.show();
                        nfcReadStatusDialog.setDialogStatus(NFCConst.NFC_READ_STATUS_DEFUALT);
                    }

                    //如果已经有卡
                    if (preTag != null) {
                        readCard(preTag);
                    } else {
                        enableReaderMode();
                    }
                }
            });
        }

        // Any missing extra stays null and is passed on to the date conversion and the read as is.
        Intent intent = getIntent();
        passportNum = intent.getStringExtra("intent_param_key_passportnum");
        birth = intent.getStringExtra("intent_param_key_birthday");
        validity = intent.getStringExtra("intent_param_key_validity");
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "NfcReadActivity", "Param", "passportNum:" + passportNum + " birth:" + birth + " validity:" + validity);

        // Dates that are not already valid yyMMdd go through MiscUtil.convertToMrzDate. If
        // validity throws, birth keeps its converted value and validity keeps the intent value;
        // the exception is only logged.
        try {
            if (!MiscUtil.isValidDate(birth, "yyMMdd")) {
                birth = MiscUtil.convertToMrzDate(birth);
            }
            if (!MiscUtil.isValidDate(validity, "yyMMdd")) {
                validity = MiscUtil.convertToMrzDate(validity);
            }
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "NfcReadActivity", "Param", "birth:" + birth + " validity:" + validity);
            RecordService.getInstance().recordException(e);
        }

        // The close button is looked up from the layout and routes through onBackPressed, so both
        // exits report CODE_USER_BACK.
        flBack = getFlBack();
        if (flBack != null) {
            flBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecordService.getInstance().recordEventBehavior(RecordLevel.LOG_INFO,
                            "PAGER_BEHAVIOR", "exitVerifyBtn","NFC_INPUT");
                    onBackPressed();
                }
            });
        }

    }


    @Override
    public void onBackPressed() {
        // super runs first and finishes the activity; the back code is then sent to IdentityCenter
        // and the time since onCreate is logged.
        super.onBackPressed();
        sendErrorCode(IdentityConst.CodeConstants.CODE_USER_BACK);

        long costTime =  System.currentTimeMillis() - onCreateTime;

        RecordService.getInstance().recordEventPage(RecordLevel.LOG_INFO,"NFC_READ_EXIT", "NFC_READ", String.valueOf(costTime), IdentityConst.CodeConstants.CODE_USER_BACK);
    }


    /**
     * 启动读卡
     */
    private void enableReaderMode() {
        if (handler == null) {
            handler = new Handler();
        }
        // One second after reader mode starts, NFC is checked again and the settings overlay is
        // shown if it was switched off meanwhile; a device with no adapter shows nothing here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(NfcReadActivity.this);
                if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
                    getNfcSettingDialog().setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
        // Tag callbacks move to the UI thread and always store the tag in preTag, but read only
        // while the status dialog is showing; a tag found with the dialog closed waits for the
        // next start tap.
        mNfcAdapter = IdentityNFCManager.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
            @Override public void onTagDiscovered(final Tag tag) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        preTag = tag;
                        if (nfcReadStatusDialog != null && nfcReadStatusDialog.isShowing()) {
                            readCard(tag);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        // Leaving the foreground closes the status dialog, hides the overlay and stops reader
        // mode, so reading resumes only after another start tap.
        super.onPause();
        if (nfcReadStatusDialog != null) {
            nfcReadStatusDialog.dismiss();
        }
        getNfcSettingDialog().setVisibility(View.GONE);
        disableReaderMode();
    }

    @Override
    protected void onDestroy() {
        // removeCallbacksAndMessages(null) drops every pending handler task, including a queued
        // navigatePage, before the activity is destroyed.
        clearCountDown();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.removeMessages(0);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }




    /**
     * Reached either from the start tap with a stored tag or from the reader callback; all
     * outcomes arrive in mResultListener.
     */
    private void readCard(Tag tag) {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "NfcReadCard", "passportNum", passportNum, "birth", birth, "validity", validity);
        IdentityNFCManager.readTravel(this, tag, passportNum, birth, validity, mResultListener);
    }

    /**
     * One listener serves every read; startReadTime lives on it so onFailed measures from the most
     * recent onStart.
     */
    private final OnGetResultListener mResultListener = new OnGetResultListener() {
        long startReadTime;
        @Override
        public void onStart() {
            super.onStart();
            // Clearing preTag stops a later tap from rereading this tag, and clearing the
            // countdown keeps a slow read from timing out mid-transfer.
            preTag = null;
            nfcReadStatusDialog.setDialogStatus(NFCConst.NFC_READ_STATUS_START);
            clearCountDown();

            startReadTime = System.currentTimeMillis();
        }

        @Override
        public void onSuccess(EDocument eDocument) {
            if (DEVICE_SM){
                disableReaderMode();
            }

            // The input screen is closed before the result is stored; setResultToView navigates
            // 500 ms later, after the success status below is shown.
            IDActivityLifeCircle.getInstance().finishActivity(NfcInfoInputActivity.class.getName());
            setResultToView(eDocument);
            nfcReadStatusDialog.setDialogStatus(NFCConst.NFC_READ_STATUS_SUCCESS);
        }

        @Override
        public void onFailed(int code, String msg) {
            if (DEVICE_SM){
                disableReaderMode();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 3000);

            }

            long endReadTime = System.currentTimeMillis();

            // listenCost counts from the start tap and readCost from onStart; for example tap at 0
            // ms, onStart at 4000 ms and failure at 6500 ms log 6500 and 2500.
            long listenCost = endReadTime - startListenTime;
            long readCost = endReadTime - startReadTime;
            nfcReadStatusDialog.setDialogStatus(NFCConst.NFC_READ_STATUS_FAIL);

            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "NFCSDKFailedCalled", "code", String.valueOf(code), "msg", msg, "docType", "passport",
                    "biz_id", "biz_id", "nfc_listen_cost", String.valueOf(listenCost), "nfc_read_cost", String.valueOf(readCost));

            // Passing -1 means the 3000 ms dismissal goes on to outOfTimeCheck whenever the dialog
            // is still showing.
            dismissDialog(false, -1);
            // The int code is narrowed to short to match the switch; for example -1 becomes
            // (short) 0xFFFF and shows the do-not-move message.
            Toast.makeText(NfcReadActivity.this,statusWordToString((short) code),Toast.LENGTH_LONG).show();

            // With no config or no mode, the input screen is left open. Mode "2" always closes it;
            // any other mode closes it unless the code is 0x6984.
            NfcConfigRes nfcConfigRes = IdentityCenter.getInstance().getNfcConfigRes();
            if (nfcConfigRes != null && nfcConfigRes.getNfcMode() != null){
                if ("2".equals(nfcConfigRes.getNfcMode())){
                    IDActivityLifeCircle.getInstance().finishActivity(NfcInfoInputActivity.class.getName());
                }else {
                    if (code != 0x6984){
                        IDActivityLifeCircle.getInstance().finishActivity(NfcInfoInputActivity.class.getName());
                    }
                }
            }

        }
    };

    /**
     * Shorthand with code -1, which never equals -53001, so a failed dismissal of a showing dialog
     * always runs the retry check.
     */
    private void dismissDialog(boolean isSuccess) {
        dismissDialog(isSuccess, -1);
    }

    private void dismissDialog(final boolean isSuccess, final int code) {
        // Success waits 2000 ms and failure 3000 ms. If the dialog is already closed (for example
        // after onPause), nothing runs, so the retry check is skipped as well.
        int delay = isSuccess ? 2000 : 3000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nfcReadStatusDialog != null && nfcReadStatusDialog.isShowing()) {
                    nfcReadStatusDialog.dismiss();
                    // 失败且错误码不是 -53001 时做重试次数校验
                    if (!isSuccess && code != -53001) {
                        outOfTimeCheck();
                    }
                }
            }
        }, delay);

    }

    /**
     * 获取 Nfc 弹窗
     *
     * @return nfc弹窗
     */
    public IdentityAlertOverlay getNfcSettingDialog() {
        // Reapplies the NFC-off title, message and button texts on every call, replacing any
        // message set earlier; the start tap sets its own message after calling this.
        nfcSettingDialog = getCommAlertOverlay();
        nfcSettingDialog.setTitleText(getResources().getString(com.alrodor.identity.nfc.R.string.identity_nfc_is_close));
        nfcSettingDialog.setMessageText(getResources().getString(com.alrodor.identity.nfc.R.string.identity_nfc_open_nfc_and_retry));
        nfcSettingDialog.setConfirmText(getResources().getString(com.alrodor.identity.nfc.R.string.identity_nfc_sure));
        nfcSettingDialog.setCancelText(getResources().getString(com.alrodor.identity.nfc.R.string.identity_nfc_cancel));
        return nfcSettingDialog;
    }

    public IdentityAlertOverlay getCommAlertOverlay() {
        // The overlay is found in the layout and given its listener only once; getNfcSettingDialog
        // also writes this field, so later calls skip the lookup.
        if (nfcSettingDialog == null) {
            nfcSettingDialog = (IdentityAlertOverlay) findViewById(com.alrodor.identity.nfc.R.id.message_box_overlay);
            nfcSettingDialog.setCommAlertOverlayListener(new IdentityAlertOverlay.CommAlertOverlayListener() {
                @Override

                public void onConfirm() {
                    // Confirm unlocks both buttons and opens the system NFC settings; if that
                    // activity cannot start, the error is only logged and the user stays here.
                    btnStartRead.setEnabled(true);
                    flBack = getFlBack();
                    if (flBack != null) {
                        flBack.setEnabled(true);
                    }
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                        startActivity(intent);

                    } catch (Exception e) {
                        Log.d(TAG, "nfcSettingsActivity error" + e);
                        RecordService.getInstance().recordException(e);
                    }
                }

                @Override
               public void onCancel() {
                    // Cancel ends the whole flow with ZCODE_NO_NFC_PERMISSION.
                    SendResponseAndExit(IdentityConst.CodeConstants.ZCODE_NO_NFC_PERMISSION);
                }
            });
        }
        return nfcSettingDialog;
    }

    public FrameLayout getFlBack() {
        // The lookup result is cached, and null is returned if the layout lacks the view, which is
        // why callers check for null.
        if (flBack == null) {
            flBack = findViewById(com.alrodor.identity.nfc.R.id.close_nfc_btn);
        }
        return flBack;
    }

    /**
     * 检测是否有nfc功能及是否开启
     *
     * @return nfc是否开启
     */
    public boolean nfcCheck() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检测VIVO是否打开读卡开关
     */
    public boolean nfcReadCheck(){
        // The start tap calls this only after nfcCheck has passed.
        if (VIVO.isReaderModeEnabled()){
            return true;
        }else {
            return false;
        }
    }



    /**
     * 取消读卡
     */
    public void readCancel() {
        // Unlike the timeout and failure paths, the retry check runs at once here rather than
        // after a dialog dismissal.
        clearCountDown();
        outOfTimeCheck();

        // 用户手动取消
        long cost = System.currentTimeMillis() - startListenTime;
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "nfcReadCancel", "cost", String.valueOf(cost));
    }

    /**
     * 清除倒计时
     */
    public void clearCountDown() {
        // The field keeps its reference after cleanup; the next start tap replaces it.
        if (mCountDown != null) {
            mCountDown.cleanup();
        }
    }

    /**
     * 重试次数校验
     */
    public void outOfTimeCheck() {
        // 恢复可点击
        btnStartRead.setEnabled(true);
        // Going over retryTime ends the flow with NFC_READ_OUT_TIME.
        if (NFCConst.REAL_TRY_TIME > retryTime) {
            // With retryTime 5, a counter of 5 only re-enables the button; 6 logs
            // MaximumRetryLimit and exits with NFC_READ_OUT_TIME.
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "NFC_READ", "error", "MaximumRetryLimit");
            SendResponseAndExit(IdentityConst.CodeConstants.NFC_READ_OUT_TIME);
        }
    }

    /**
     * 关闭页面
     */
    public void SendResponseAndExit(String error) {
        // The error code goes to IdentityCenter.exitFlowVerify first; RESULT_OK is set for every
        // code before finishing.
        sendErrorCode(error);
        setResult(RESULT_OK);
        finish();
    }

    private void sendErrorCode(String error) {
        IdentityCenter.getInstance().exitFlowVerify(error);
    }

    /**
     * Shows a status with its own message in the status dialog.
     */
    public void setDialogStatus(int status, String message) {
        // Going through getNfcReadStatusDialog means a call made before any start tap creates the
        // dialog instead of hitting a null field.
        nfcReadStatusDialog = getNfcReadStatusDialog();
        nfcReadStatusDialog.setDialogStatus(status, message);
    }

    /**
     * 获取状态弹窗
     * @return 状态弹窗
     */
    public NfcReadStatusDialog getNfcReadStatusDialog() {
        // One dialog per activity, built with countDownTime and reused across taps.
        if (nfcReadStatusDialog == null) {
            nfcReadStatusDialog = new NfcReadStatusDialog(this, countDownTime);
        }
        return nfcReadStatusDialog;
    }


    private void disableReaderMode() {
        // The adapter may still be null if reader mode never started, as when onPause runs before
        // any tap.
        IdentityNFCManager.disableReaderMode(this, mNfcAdapter);
    }

    /**
     * date转换yyyy-MM-dd -> dd-MM-yyyy
     */
    private String formatDate(String dateStr)
    {
        // Null gives "". For example 1990-05-17 becomes 17-05-1990; text that cannot be parsed
        // also yields "", and the exception is recorded.
        if (dateStr == null)
            return "";

        String outDate = "";
        try {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault());

            Date inDate = inputDateFormat.parse(dateStr);
            outDate = outputDateFormat.format(inDate);
            Log.i(TAG, "dateStr formatted to dd-MM-yyyy");

        } catch (Exception e) {
            outDate = "";
            RecordService.getInstance().recordException(e);
        }

        return outDate;
    }


    /**
     * 读卡成功后，保存证件信息并跳转
     *
     * @param eDocument   接收数据
     */
    private void setResultToView(EDocument eDocument) {
        // Only a document with person details is stored and navigated from; otherwise an error is
        // logged and the screen stays open.
        if (eDocument != null && eDocument.getPersonDetails() != null) {
            Bitmap faceBitmap = ImageUtil.scaleImage(eDocument.getPersonDetails().getFaceImage());

            String result = "";
            result = result + "NAME: " + eDocument.getPersonDetails().getName() + "\n";
            result = result + "SURNAME: " + eDocument.getPersonDetails().getSurname() + "\n";
            result = result + "PERSONAL NUMBER: " + eDocument.getPersonDetails().getPersonalNumber() + "\n";
            result = result + "GENDER: " + eDocument.getPersonDetails().getGender() + "\n";
            result = result + "BIRTH DATE: " + eDocument.getPersonDetails().getBirthDate() + "\n";
            result = result + "EXPIRY DATE: " + eDocument.getPersonDetails().getExpiryDate() + "\n";
            result = result + "SERIAL NUMBER: " + eDocument.getPersonDetails().getSerialNumber() + "\n";
            result = result + "NATIONALITY: " + eDocument.getPersonDetails().getNationality() + "\n";
            result = result + "DOC TYPE: " + eDocument.getDocType().name() + "\n";
            result = result + "ISSUER AUTHORITY: " + eDocument.getPersonDetails().getIssuerAuthority() + "\n";
            Log.d(TAG, "result: DOC TYPE: " + eDocument.getDocType().name());

            // Maps chip fields onto the OCR shape: the serial number becomes passportNo and the
            // issuing authority becomes countryCode.
            IDCardOcrResult.OcrResult ocrResult = new IDCardOcrResult.OcrResult();
            ocrResult.surname = eDocument.getPersonDetails().getSurname();      //姓
            ocrResult.givenname = eDocument.getPersonDetails().getName();       //名
            ocrResult.passportNo = eDocument.getPersonDetails().getSerialNumber();              //护照号
            ocrResult.nationality = eDocument.getPersonDetails().getNationality();
            // Any gender not starting with M, including an empty string, is stored as F.
            if (eDocument.getPersonDetails().getGender().startsWith("M")) {
                ocrResult.sex = "M";
            } else {
                ocrResult.sex = "F";
            }

            String birth = eDocument.getPersonDetails().getBirthDate();
            String validity = eDocument.getPersonDetails().getExpiryDate();

            // Chip dates are assumed to be yyyy-MM-dd and are stored as dd-MM-yyyy; a value that
            // does not parse is stored as "".
            ocrResult.birthDate = formatDate(birth);
            ocrResult.countryCode = eDocument.getPersonDetails().getIssuerAuthority();      //签发地
            ocrResult.expiryDate = formatDate(validity);

            IdentityOcrInfo identityOcrInfo = new IdentityOcrInfo();
            IDCardOcrResult idCardOcrResult = new IDCardOcrResult();
            idCardOcrResult.ocrResult = ocrResult;
            identityOcrInfo.ocrResult = idCardOcrResult;

            // The chip data is stored under the ID card front slot, together with the scaled face
            // image.
            IdentityCenter.getInstance().setOcrIdCardFront(identityOcrInfo);
            IdentityCenter.getInstance().setOcrIdCardFrontRoiBitmap(faceBitmap);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigatePage();
                }
            },500);

            return;
        } else {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "NFC_READ", "eDocument", "eDocument is null");
        }
    }

    public void navigatePage(){
        try {
            // The OCR module is found by class name at run time, through its static getInstance
            // and then startPassport(this, false). If any lookup or call throws, the exception is
            // logged, and the finally block still finishes this activity in both cases.
            Class<?> aClass = getClassLoader().loadClass("com.alrodor.identity.ocr.IdentityOcrApi");
            Method getInstanceMethod = aClass.getDeclaredMethod("getInstance");

            Object instance = getInstanceMethod.invoke(null);

            Method startPassportMethod = aClass.getDeclaredMethod("startPassport", Context.class, boolean.class);
            startPassportMethod.invoke(instance, this, false);

        }catch (Exception e){
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "navigatePage", "status", "catchException", "exception", e.toString());
        return ;
        }finally {
            finish();
        }

    }

    /**
     * Turns a two-byte card status word into display text; 0xFFFF and 0x6984 use localized
     * resources and the others use fixed English text.
     */
    private String statusWordToString(short sw) {
        switch(sw) {
            // Labels above 0x7FFF need the short cast to be valid constants in a short switch;
            // (short) 0x9000 is -28672.
            case (short) 0x9000:
                return "NO ERROR";
            case (short) 0xFFFF:
                return getString(com.alrodor.identity.nfc.R.string.identity_nfc_do_not_move_and_retry);
            case 0x6282:
                return "END OF FILE";
            case 0x6287:
                return "LESS DATA RESPONDED THAN REQUESTED";
            case 0x6700:
                return "WRONG LENGTH";
            case 0x6999:
                return "APPLET SELECT FAILED";
            case 0x69C1:
                return "KEY USAGE ERROR";
            case 0x6A86:
                return "INCORRECT P1P2";
            case 0x6A88:
                return "KEY NOT FOUND";
            case 0x6B00:
                return "WRONG P1P2";
            case 0x6D00:
                return "INS NOT SUPPORTED";
            case 0x6E00:
                return "CLA NOT SUPPORTED";
            case 0x6F00:
                return "UNKNOWN";
            case 0x6FFF:
                return "CARD TERMINATED";
            case 0x6881:
                return "LOGICAL CHANNEL NOT SUPPORTED";
            case 0x6882:
                return "SECURE MESSAGING NOT SUPPORTED";
            case 0x6883:
                return "LAST COMMAND EXPECTED";
            case 0x6982:
                return "SECURITY STATUS NOT SATISFIED";
            case 0x6983:
                return "FILE INVALID";
            case 0x6984:
                return getString(com.alrodor.identity.nfc.R.string.identity_nfc_error_info) ;
            case 0x6985:
                return "CONDITIONS NOT SATISFIED";
            case 0x6986:
                return "COMMAND NOT ALLOWED";
            case 0x6987:
                return "EXPECTED SM DATA OBJECTS MISSING";
            case 0x6988:
                return "SM DATA OBJECTS INCORRECT";
            case 0x6A80:
                return "WRONG DATA or FILEHEADER INCONSISTENT";
            case 0x6A81:
                return "FUNC NOT SUPPORTED";
            case 0x6A82:
                return "FILE NOT FOUND";
            case 0x6A83:
                return "RECORD NOT FOUND";
            case 0x6A84:
                return "OUT OF MEMORY or FILE FULL";

            default: {
                    // Unmatched words are decoded by mask: 0x61XX and 0x6CXX report the low byte
                    // (0x6110 gives BYTES REMAINING 16), and 0x63CX reports the low nibble (0x63C2
                    // gives COUNT 2).
                    if ((sw & 0xff00) == 0x6100)
                        return "BYTES REMAINING " + Integer.toString(sw & 0x00ff);
                    else if ((sw & 0xff00) == 0x6C00)
                        return "CORRECT LENGTH " + Integer.toString(sw & 0x00ff);
                    else if ((sw & 0xfff0) == 0x63C0)
                        return "NON VOLATILE MEMORY CHANGED COUNT " + Integer.toString(sw & 0x000f);
                    else
                        return "Unknown";
                }
            }
    }


}
