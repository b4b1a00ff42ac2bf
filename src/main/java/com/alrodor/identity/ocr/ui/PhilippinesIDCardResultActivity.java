/*
 * Shows the stored front-card OCR fields in editable text boxes and writes any edits back on
 * confirm. initUI finds each box in the layout set by setContentResultView and fills it from
 * IdentityCenter's front-card result. confirmOcrIdInfo later copies each box's text back into the
 * result object that IdentityCenter returns. A box missing from the layout is skipped when filling
 * and leaves its stored value untouched when saving.
 */
package com.alrodor.identity.ocr.ui;

import android.widget.EditText;

import com.alrodor.identity.ocr.R;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.model.IDCardOcrResult;

public class PhilippinesIDCardResultActivity extends BaseIDCardResultActivity {

    private EditText identity_ocr_result_id_id;
    private EditText identity_ocr_result_id_origin_global_of_surname;
    private EditText identity_ocr_result_id_origin_global_of_givename;
    private EditText identity_ocr_result_id_middlename;
    private EditText identity_ocr_result_id_sex;
    private EditText identity_ocr_result_id_birthdate;
    private EditText identity_ocr_result_id_address;

    /**
     * The layout supplies the ids that initUI looks up; any id it lacks just leaves that field
     * out.
     */
    @Override protected void setContentResultView(){
        setContentView(R.layout.activity_philippines_id_card_result);
    }

    @Override public void initUI() {
        this.identity_ocr_result_id_id=findViewById(R.id.identity_ocr_result_id_id);
        this.identity_ocr_result_id_origin_global_of_surname=findViewById(R.id.identity_ocr_result_id_origin_global_of_surname);
        this.identity_ocr_result_id_origin_global_of_givename=findViewById(R.id.identity_ocr_result_id_origin_global_of_givename);
        this.identity_ocr_result_id_middlename=findViewById(R.id.identity_ocr_result_id_middlename);
        this.identity_ocr_result_id_sex=findViewById(R.id.identity_ocr_result_id_sex);
        this.identity_ocr_result_id_birthdate=findViewById(R.id.identity_ocr_result_id_birthdate);
        this.identity_ocr_result_id_address=findViewById(R.id.identity_ocr_result_id_address);

        // findViewById returns null for an id that is not in the layout, so each box is checked.
        // The result chain itself is not checked, and it expects the presenter's onDocConfirm to
        // have stored it.
        if(identity_ocr_result_id_id!=null)
            identity_ocr_result_id_id.setText(IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.idNumber);
        if(identity_ocr_result_id_origin_global_of_surname!=null)
            identity_ocr_result_id_origin_global_of_surname.setText(IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.surname);
        if(identity_ocr_result_id_origin_global_of_givename!=null)
            identity_ocr_result_id_origin_global_of_givename.setText(IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.givenname);
        if(identity_ocr_result_id_middlename!=null)
            identity_ocr_result_id_middlename.setText(IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.middlename);
        if(identity_ocr_result_id_sex!=null)
            identity_ocr_result_id_sex.setText(IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.sex);
        if(identity_ocr_result_id_birthdate!=null)
            identity_ocr_result_id_birthdate.setText(IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.birthDate);
        if(identity_ocr_result_id_address!=null)
            identity_ocr_result_id_address.setText(IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.address);
    }

    @Override
    protected void confirmOcrIdInfo() {
        // Every box that is present is written back even if untouched, so its stored value becomes
        // whatever text the box now holds.
        IDCardOcrResult.OcrResult ocrResult = IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult;
        ocrResult.idNumber = edited(identity_ocr_result_id_id, ocrResult.idNumber);
        ocrResult.surname = edited(identity_ocr_result_id_origin_global_of_surname, ocrResult.surname);
        ocrResult.givenname = edited(identity_ocr_result_id_origin_global_of_givename, ocrResult.givenname);
        ocrResult.middlename = edited(identity_ocr_result_id_middlename, ocrResult.middlename);
        ocrResult.sex = edited(identity_ocr_result_id_sex, ocrResult.sex);
        ocrResult.birthDate = edited(identity_ocr_result_id_birthdate, ocrResult.birthDate);
        ocrResult.address = edited(identity_ocr_result_id_address, ocrResult.address);
    }

    /**
     * Falls back to the stored value only when the box is absent. A present but cleared box saves
     * an empty string, not the old value.
     */
    private static String edited(EditText field, String shown) {
        return field == null ? shown : field.getText().toString();
    }

    @Override
    public void disableControls() {

    }

    @Override
    public void enableControls() {

    }
}
