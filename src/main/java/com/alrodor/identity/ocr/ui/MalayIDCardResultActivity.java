/*
 * Shows the front-side ID card fields read by OCR: setContentResultView sets the layout, then
 * initUI looks up five text views and fills each from the front-card OCR result fetched from the
 * IdentityCenter singleton.
 */
package com.alrodor.identity.ocr.ui;

import android.widget.TextView;

import com.alrodor.identity.ocr.R;
import com.alrodor.identity.platform.IdentityCenter;

public class MalayIDCardResultActivity extends BaseIDCardResultActivity {


    /**
     * Assigned in initUI; each stays null if the layout has no view with that id, and the checks
     * there then skip it.
     */
    private TextView identity_ocr_result_id_id;
    private TextView identity_ocr_result_id_personal_name;
    private TextView identity_ocr_result_id_sex;
    private TextView identity_ocr_result_id_nationality;
    private TextView identity_ocr_result_id_address;

    @Override
    protected void setContentResultView(){
        setContentView(R.layout.activity_malay_id_card_result);
    }

    /**
     * Empty, so enabling or disabling controls has no effect on this screen.
     */
    @Override
    public void enableControls(){

    }

    @Override
    public void disableControls(){

    }

    @Override
    public void initUI() {
        identity_ocr_result_id_id = findViewById(R.id.identity_ocr_result_id_id);
        identity_ocr_result_id_personal_name = findViewById(R.id.identity_ocr_result_id_personal_name);
        identity_ocr_result_id_sex = findViewById(R.id.identity_ocr_result_id_sex);
        identity_ocr_result_id_nationality = findViewById(R.id.identity_ocr_result_id_nationality);
        identity_ocr_result_id_address = findViewById(R.id.identity_ocr_result_id_address);

        // The check covers only the view; the OCR result chain is dereferenced as is, so it must
        // be non-null when initUI runs.
        if(identity_ocr_result_id_id != null){
            identity_ocr_result_id_id.setText(IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.idNumber);
        }

        if(identity_ocr_result_id_personal_name != null){
            identity_ocr_result_id_personal_name.setText(IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.name);
        }

        if(identity_ocr_result_id_sex != null){
            identity_ocr_result_id_sex.setText(IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.sex);
        }

        if(identity_ocr_result_id_nationality != null){
            identity_ocr_result_id_nationality.setText(IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.nationality);
        }

        if(identity_ocr_result_id_address != null){
            identity_ocr_result_id_address.setText(IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult.address);
        }
    }

    /**
     * Empty, so confirming the OCR data takes no action on this screen.
     */
    @Override
    public void confirmOcrIdInfo(){

    }
}
