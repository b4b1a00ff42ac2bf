/*
 * Shows the progress of an NFC card read in a bottom dialog as an icon and a line of text, with a
 * cancel button. onCreate looks up and caches both views and wires the cancel button. It then
 * shows the DEFUALT state. Callers then drive the display through setDialogStatus: the status
 * alone picks preset text and icon, and the two-argument form replaces that text with the caller's
 * message.
 */
package com.alrodor.identity.nfc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrodor.identity.nfc.NFCConst;
import com.alrodor.identity.nfc.R;
import com.alrodor.identity.platform.widget.dialog.BaseBottomDialog;

public class NfcReadStatusDialog extends BaseBottomDialog {
    private ImageView ivReadStatus;
    private TextView txtResult;
    /**
     * Holds the host only when the dialog is built from a NfcReadActivity context; otherwise it is
     * null and cancel only dismisses.
     */
    private NfcReadActivity mActivity;
    private int countDowntime;
    private ImageView btnCancel;

    public NfcReadStatusDialog(Context context, int countTime) {
        super(context, R.layout.identity_dialog_nfc_read_simple);
        countDowntime = countTime;
        mActivity = context instanceof NfcReadActivity ? (NfcReadActivity) context : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called for their caching side effect, so later status updates reuse the looked-up views.
        getNfcImageView();

        getTxtResult();

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then reports the cancel to the host activity through readCancel
                // when there is one.
                dismiss();
                if (mActivity != null) {
                    mActivity.readCancel();
                }
            }
        });

        setDialogStatus(NFCConst.NFC_READ_STATUS_DEFUALT);
    }


    /**
     * Looks up the status icon once and caches it; later calls return the cached reference.
     */
    private ImageView getNfcImageView() {
        if (ivReadStatus == null) {
            ivReadStatus = (ImageView) findViewById(R.id.iv_read_status);
        }

        return ivReadStatus;
    }

    private TextView getTxtResult() {
        if (txtResult == null) {
            txtResult = (TextView) findViewById(R.id.txt_read_result);
        }

        return txtResult;
    }

    /**
     * Applies the preset for status, then overwrites its text, so the icon follows status while
     * the text is the caller's message; in the other order the preset text would replace the
     * message.
     */
    public void setDialogStatus(int status, String message) {
        setDialogStatus(status);
        getTxtResult().setText(message);
    }

    // status: 0 start, 1 reading, 2 success, 3 fail, 4 time-out (fail icon)
    public void setDialogStatus(int status) {
        // Default shares case 0, so any value outside 0–4 shows the start text and icon.
        switch (status) {
            // Time-out and fail show the same text and icon, so only the message overload can tell
            // them apart on screen.
            case NFCConst.NFC_READ_STATUS_TIME_OUT:
            case NFCConst.NFC_READ_STATUS_FAIL:
                getTxtResult().setText(R.string.identity_nfc_read_fail);
                getNfcImageView().setImageDrawable(getContext().getResources().getDrawable(R.mipmap.identity_nfc_fail_status));
                break;
            // START shows the reading text and icon, while DEFUALT below shows the put-card prompt
            // with the start icon.
            case NFCConst.NFC_READ_STATUS_START:
                getTxtResult().setText(R.string.identity_nfc_read_reading);
                getNfcImageView().setImageDrawable(getContext().getResources().getDrawable(R.mipmap.identity_nfc_reading_status));
                break;
            case NFCConst.NFC_READ_STATUS_SUCCESS:
                getTxtResult().setText(R.string.identity_nfc_read_success);
                getNfcImageView().setImageDrawable(getContext().getResources().getDrawable(R.mipmap.identity_nfc_success_status));
                break;
            case NFCConst.NFC_READ_STATUS_DEFUALT:
            default:
                getTxtResult().setText(R.string.identity_nfc_put_card_right_here);
                getNfcImageView().setImageDrawable(getContext().getResources().getDrawable(R.mipmap.identity_nfc_start_status));
                break;
        }

    }

}
