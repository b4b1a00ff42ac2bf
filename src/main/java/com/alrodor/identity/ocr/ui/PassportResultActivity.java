/*
 * Shows the passport fields that the chip read left in IdentityCenter's ocrIdCardFront as a list
 * of label and value rows, and on confirmation writes the rows' values back into that same result
 * object. initUI builds the rows and the adapter, so it must run before confirmOcrIdInfo,
 * enableControls or disableControls, which all use the adapter. Whether rows can be edited comes
 * from the EXTRA_EDITABLE intent extra, default false, and disableControls switches editing off
 * whatever the extra says.
 */
package com.alrodor.identity.ocr.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.alrodor.identity.ocr.R;
import com.alrodor.identity.ocr.ui.adapter.ItemBean;
import com.alrodor.identity.ocr.ui.adapter.OcrResultProAdapter;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.model.IDCardOcrResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The passport's result page after a chip read: its fields as a list, editable when opened so.
 */
public class PassportResultActivity extends BaseIDCardResultActivity {
    public static final String EXTRA_EDITABLE = "editable";

    /**
     * Label string resources, paired by index with the values array in initUI and with the field
     * writes in confirmOcrIdInfo; reordering one list means reordering all three.
     */
    private static final int[] LABELS = {R.string.identity_ocr_result_id_passport_surname, R.string.identity_ocr_result_id_passport_givenname,
            R.string.identity_ocr_result_id_passportNo, R.string.identity_ocr_result_id_nationality, R.string.identity_ocr_result_id_sex,
            R.string.identity_ocr_result_id_birthDate, R.string.identity_ocr_result_id_expiryDate, R.string.identity_ocr_result_id_countryCode};

    private OcrResultProAdapter adapter;

    @Override
    protected void setContentResultView() {
        setContentView(R.layout.activity_passport_result);
    }

    @Override
    public void initUI() {
        IDCardOcrResult.OcrResult r = IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult;
        String[] values = {r.surname, r.givenname, r.passportNo, r.nationality, r.sex, r.birthDate, r.expiryDate, r.countryCode};
        List<ItemBean> items = new ArrayList<>();
        for (int i = 0; i < LABELS.length; i++) {
            items.add(new ItemBean(getString(LABELS[i]), values[i]));
        }
        adapter = new OcrResultProAdapter(items);
        RecyclerView list = findViewById(R.id.identity_ocr_result_list);
        list.setAdapter(adapter);
        adapter.setEditEnable(getIntent().getBooleanExtra(EXTRA_EDITABLE, false));
    }

    @Override
    protected void confirmOcrIdInfo() {
        IDCardOcrResult.OcrResult r = IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult;
        // Each row is looked up by its label text, the same string given as the row's key in
        // initUI, so the resolved label strings must all differ for every field to come back.
        Map<String, Object> edited = adapter.getDataList();
        r.surname = (String) edited.get(getString(LABELS[0]));
        r.givenname = (String) edited.get(getString(LABELS[1]));
        r.passportNo = (String) edited.get(getString(LABELS[2]));
        r.nationality = (String) edited.get(getString(LABELS[3]));
        r.sex = (String) edited.get(getString(LABELS[4]));
        r.birthDate = (String) edited.get(getString(LABELS[5]));
        r.expiryDate = (String) edited.get(getString(LABELS[6]));
        r.countryCode = (String) edited.get(getString(LABELS[7]));
    }

    @Override
    public void enableControls() {
        // Restores the editable state the page was opened with rather than forcing editing on.
        adapter.setEditEnable(getIntent().getBooleanExtra(EXTRA_EDITABLE, false));
    }

    @Override
    public void disableControls() {
        adapter.setEditEnable(false);
    }
}
