/*
 * Collects the document number, birth date and expiry date that a passport chip read needs, then
 * starts NfcReadActivity with them. The fields may be prefilled from a front-side OCR result. The
 * next button stays disabled until all three are non-empty, which is checked after each edit of
 * the number field and after each date picker closes. On next, the dates are validated and either
 * passed on as Intent extras in yyMMdd form or an alert overlay is shown. Reader mode is enabled
 * in onResume and disabled in onPause with the adapter from the enable call, and a RESULT_OK from
 * the read screen finishes this one.
 */
package com.alrodor.identity.nfc.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrodor.identity.nfc.IdentityNFCManager;
import com.alrodor.identity.nfc.NFCConst;
import com.alrodor.identity.nfc.R;
import com.alrodor.identity.platform.IdentityAlertOverlay;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.IdentityConst;
import com.alrodor.identity.platform.IntlFaceBaseActivity;
import com.alrodor.identity.platform.log.RecordLevel;
import com.alrodor.identity.platform.log.RecordService;
import com.alrodor.identity.platform.utils.MiscUtil;
import com.alrodor.identity.platform.utils.StringUtil;
import com.alrodor.identity.platform.widget.dialog.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Acts as its own click listener and text watcher, so a single onClick routes by view id and text
 * changes run checkParams.
 */
public class NfcInfoInputActivity extends IntlFaceBaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * View fields are looked up lazily by their getters and cached on first use.
     */
    private LinearLayout llValidity;
    private LinearLayout llBirthday;
    private TextView txtValidity;

    private EditText txtPassportNum;
    private TextView txtBirthday;
    private Button btnNextStep;

    /**
     * Read by onBackPressed to report how many milliseconds the screen was open.
     */
    private long onCreateTime = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar(false, true, com.alrodor.identity.platform.R.color.identity_ocr_text_color_comm);
        onCreateTime = System.currentTimeMillis();
        RecordService.getInstance().recordEventPage(RecordLevel.LOG_INFO, "NFC_INPUT_ENTER", "NFC_INPUT");
        setContentView(R.layout.identity_activity_nfc_input);
        // The button starts disabled because all fields are empty before any input or prefill.
        setViewEnable(getNextStepBtn(), false);
        // The close button is looked up directly instead of being cached, and null views are
        // skipped by setViewClickListener.
        setViewClickListener(getNextStepBtn(), getBirthdayLayout(), getValidityLayout(), findViewById(R.id.close_nfc_btn));
        getTxtPassportNum().addTextChangedListener(this);
		RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "NfcInfoInputActivity", "", "OnCreate");
        // When an OCR result exists, the fields are prefilled. setText on the number field fires
        // afterTextChanged while the dates are still empty, which disables the button. So it is
        // checked again after all three are set.
        if (IdentityCenter.getInstance().getOcrIdCardFront() != null) {
            String passportNo = IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.passportNo;
            String birthDate = IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.birthDate;
            String expiryDate = IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.expiryDate;
            EditText passportNumView = getTxtPassportNum();
			// the document number is masked: together with the dates it forms the chip access key
			Log.d("NfcInfoInputActivity", "passportNo:" + (passportNo == null ? "null" : "***") + "birthDate:" + birthDate + "expiryDate:" + expiryDate);
			Log.d("NfcInfoInputActivity", MiscUtil.convertFromOcr(birthDate) + MiscUtil.convertFromOcr(expiryDate));
			TextView birthdayView = getBirthday();
            TextView expiryView = getValidity();
            passportNumView.setText(passportNo);
            // validityCheck later parses this text as yyyy-MM-dd, so a converted value in any
            // other form makes next show the alert instead of starting the read.
            birthdayView.setText(MiscUtil.convertFromOcr(birthDate));
            expiryView.setText(MiscUtil.convertFromOcr(expiryDate));
            checkParams();
        }
    }

    private IdentityAlertOverlay commAlertOverlay;

    /**
     * Lazily finds and caches the overlay; it is reused for every invalid-date alert.
     */
    private IdentityAlertOverlay getCommAlertOverlay() {
        if (commAlertOverlay == null) {
            commAlertOverlay = (IdentityAlertOverlay) findViewById(R.id.message_box_overlay);
        }
        return commAlertOverlay;
    }

    private void setViewEnable(View view, boolean isEnable) {
        if (view != null) {
            view.setEnabled(isEnable);
        }
    }

    private void setViewClickListener(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Returns "" for a null view, so callers can chain string calls without a null check.
     */
    public String getTrimText(TextView textView) {
        if (null == textView) {
            return "";
        }
        return textView.getText().toString().trim();
    }

    /**
     * Only null and "" count as empty; callers trim first, so text made only of spaces also counts
     * as empty.
     */
    public boolean isEmpty(String word) {
        if (word == null || word.equals("")) {
            return true;
        } else {
            return false;
        }
    }


    private EditText getTxtPassportNum() {
        if (txtPassportNum == null) {
            txtPassportNum = (EditText) findViewById(R.id.txt_passport_num);
        }
        return txtPassportNum;
    }


    private DatePickerDialog datePickerDialog;

    /**
     * Builds a new dialog on every call and replaces the field, so the dismiss handler reads the
     * selection from the dialog just shown; a constructor cannot return null, so the check in
     * showDatePickerDialog always passes.
     */
    private DatePickerDialog getDatePickerDialog(boolean isBirthdayPicker) {
        datePickerDialog = new DatePickerDialog(this, isBirthdayPicker);
        return datePickerDialog;
    }

    private LinearLayout getBirthdayLayout() {
        if (llBirthday == null) {
            llBirthday = (LinearLayout) findViewById(R.id.ll_birthday);
        }
        return llBirthday;
    }

    private LinearLayout getValidityLayout() {
        if (llValidity == null) {
            llValidity = (LinearLayout) findViewById(R.id.ll_validity);
        }
        return llValidity;
    }

    private TextView getBirthday() {
        if (txtBirthday == null) {
            txtBirthday = (TextView) findViewById(R.id.txt_birthday);
        }
        return txtBirthday;
    }

    private TextView getValidity() {
        if (txtValidity == null) {
            txtValidity = (TextView) findViewById(R.id.txt_valid_date);
        }
        return txtValidity;
    }

    private Button getNextStepBtn() {
        if (btnNextStep == null) {
            btnNextStep = (Button) findViewById(R.id.nfc_next_button);
        }
        return btnNextStep;
    }

    /**
     * Copies the picker's selection only when it is non-empty, so closing the dialog without a
     * choice keeps the old text; checkParams runs in both cases.
     */
    private void updateDateTextview(TextView textView) {
        if (datePickerDialog != null && textView != null) {
            if (!StringUtil.isNullorEmpty(datePickerDialog.getSelectedDateString())) {
                textView.setText(datePickerDialog.getSelectedDateString());
            }
            checkParams();
        }
    }

    /**
     * Enables next only when all three trimmed texts are non-empty; for example number "E123",
     * birth "1990-05-17" and an empty expiry keep it disabled.
     */
    public void checkParams() {
        boolean result = isEmpty(getTxtPassportNum().getText().toString().trim())
                || isEmpty(getBirthday().getText().toString().trim())
                || isEmpty(getValidity().getText().toString().trim());

        if (result) {
            setViewEnable(getNextStepBtn(), false);
        } else {
            setViewEnable(getNextStepBtn(), true);
        }
    }

    public void showDatePickerDialog(final boolean isBirthdayPicker) {
        if ((datePickerDialog = getDatePickerDialog(isBirthdayPicker)) != null) {
            TextView dateTextView = isBirthdayPicker ? getBirthday() : getValidity();
            // Passes the field's current text, which may be empty, so the picker can start from an
            // earlier choice.
            String defaultDate = dateTextView.getText().toString();
            datePickerDialog.setDefaultDate(defaultDate);
            datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The boolean captured at open time picks which field receives the selected
                    // date.
                    updateDateTextview(isBirthdayPicker ? getBirthday() : getValidity());
                }
            });
            datePickerDialog.show();
        }

    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.ll_validity) {
            showDatePickerDialog(false);

        } else if (viewId == R.id.ll_birthday) {
            showDatePickerDialog(true);

        } else if (viewId == R.id.nfc_next_button) {
            RecordService.getInstance().recordEventBehavior(RecordLevel.LOG_INFO, "PAGER_BEHAVIOR",
                    "nfcInputNextBtn", "NFC_INPUT");
            // Emptiness was checked by checkParams, but the date order and format are only checked
            // here.
            if (validityCheck()) {
                Intent intent = new Intent(NfcInfoInputActivity.this, NfcReadActivity.class);
                intent.putExtra(NFCConst.INTENT_PARAM_KEY_PASSPORTNUM, getTrimText(getTxtPassportNum()));
                // Strips dashes and the century; for example "1990-05-17" becomes "19900517" and
                // then "900517". The text was parsed by validityCheck, so it is long enough for
                // substring(2).
                intent.putExtra(NFCConst.INTENT_PARAM_KEY_BIRTHDAY, (getTrimText(getBirthday()).replace("-", "").substring(2)));
                intent.putExtra(NFCConst.INTENT_PARAM_KEY_VALIDITY, (getTrimText(getValidity()).replace("-", "").substring(2)));
                // The document type is always passport on this screen.
                intent.putExtra(NFCConst.INTENT_PARAM_KEY_DOCTYPE, NFCConst.DOC_TYPE_PASSPORT);
                // The result comes back to onActivityResult, which finishes this screen only on
                // RESULT_OK.
                startActivityForResult(intent, 0);
            } else {
                // Both overlay buttons only hide it, leaving the input unchanged for correction.
                commAlertOverlay = getCommAlertOverlay();
                if (commAlertOverlay != null) {
                    commAlertOverlay.setTitleText(getResources().getString(R.string.identity_nfc_notice));
                    commAlertOverlay.setMessageText(getResources().getString(R.string.identity_nfc_input_invalidity_err));
                    commAlertOverlay.setCancelText(getResources().getString(R.string.identity_nfc_cancel));
                    commAlertOverlay.setConfirmText(getResources().getString(R.string.identity_nfc_sure));
                    commAlertOverlay.setCommAlertOverlayListener(new IdentityAlertOverlay.CommAlertOverlayListener() {
                        @Override
                        public void onCancel() {
                            commAlertOverlay.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onConfirm() {
                            commAlertOverlay.setVisibility(View.INVISIBLE);
                        }
                    });
                    commAlertOverlay.setVisibility(View.VISIBLE);
                }
            }
        } else if (viewId == R.id.close_nfc_btn) {
            RecordService.getInstance().recordEventBehavior(RecordLevel.LOG_INFO, "PAGER_BEHAVIOR",
                    "exitVerifyBtn", "NFC_INPUT");
            // Routes through onBackPressed so the exit code and duration are recorded the same way
            // as for a system back.
            onBackPressed();
        }
    }

    /**
     * Rejects the input when a date does not parse as yyyy-MM-dd or the birth date is on or after
     * the expiry date. SimpleDateFormat is lenient by default, so an out-of-range month such as 2020-13-01
     * parses as 2021-01-01.
     */
    public boolean validityCheck() {
        // A new formatter is built on each call, so no formatter instance is shared between calls.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String birthTime = getBirthday().getText().toString();
        String validity = getValidity().getText().toString();
        try {
            // Equal dates are rejected too: birth 2000-01-01 and expiry 2000-01-01 compare to 0,
            // which is >= 0, so the check fails. parse(String) also stops at the first unparsable
            // character, so trailing text after a valid date is ignored.
            if (sdf.parse(birthTime).compareTo(sdf.parse(validity)) >= 0) {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "Validity is wrong");
                return false;
            }
        } catch (ParseException e) {
            // Unparsable text, including an empty field, counts as invalid.
            return false;
        }

        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the number field has this watcher; the date fields are rechecked when their picker
        // closes.
        checkParams();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Holds the adapter returned in onResume so onPause can disable the same one.
     */
    NfcAdapter mNfcAdapter;

    private void sendErrorCode(String code) {
        IdentityCenter.getInstance().exitFlowVerify(code);
    }

    @Override
    public void onBackPressed() {
        // After super handles the back press, the flow is exited with the user-back code; for
        // example, pressing back 12500 ms after onCreate records the duration "12500".
        super.onBackPressed();
        long duration = System.currentTimeMillis() - onCreateTime;
        sendErrorCode(IdentityConst.CodeConstants.CODE_USER_BACK);
        RecordService.getInstance().recordEventPage(RecordLevel.LOG_INFO, "NFC_INPUT_EXIT", "NFC_INPUT", String.valueOf(duration), IdentityConst.CodeConstants.CODE_USER_BACK);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so reader mode is turned on again after each return from another
        // screen.
        mNfcAdapter = IdentityNFCManager.enableReaderMode(NfcInfoInputActivity.this, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so reader mode is only on while this screen is in the foreground.
        IdentityNFCManager.disableReaderMode(NfcInfoInputActivity.this, mNfcAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "NfcInfoInputActivityOnDestroy");
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        // Only forwards to the superclass.
        super.onPointerCaptureChanged(hasCapture);
    }
}
