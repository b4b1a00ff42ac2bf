/*
 * Shows a list of key/value items as rows, each with a title view holding the key and an edit
 * field holding the value, and writes what the user types back into the same item objects.
 * setEditEnable switches editing on or off for every row and rebinds all rows so the change shows
 * at once. getDataList reads the edited list back as a map from key to value, so it holds whatever
 * the user last typed.
 */
package com.alrodor.identity.ocr.ui.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alrodor.identity.ocr.R;
import com.alrodor.identity.ocr.widget.OcrContentTitleView;
import com.alrodor.identity.ocr.widget.OcrEditText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OcrResultProAdapter extends RecyclerView.Adapter<OcrResultProAdapter.MViewHolder> {

    /**
     * Held by reference, not copied, so edits made in the rows also change the caller's items.
     */
    private List<ItemBean> dataList;
    private boolean editEnable = true;

    public OcrResultProAdapter(List<ItemBean> input) {
        this.dataList = input;
    }

    public void setEditEnable(boolean enable) {
        this.editEnable = enable;

        // Rebinding every row is what pushes the new flag into fields already on screen.
        notifyDataSetChanged();
    }

    @Override
    public MViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new MViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_id_card_pro_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final MViewHolder mViewHolder, int i) {
        mViewHolder.identity_ocr_result_page_id_value.setEnabled(editEnable);
        mViewHolder.identity_ocr_result_page_id_value.setText(dataList.get(i).value);
        mViewHolder.identity_ocr_title_view.setText(dataList.get(i).key);

        // Each edit is written into the item at the row's current adapter position, which keeps
        // the list in step with what is shown.
        mViewHolder.identity_ocr_result_page_id_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Looked up when the edit happens rather than taken from i, because a recycled
                // holder can move to another position after it was bound.
                int adapterPosition = mViewHolder.getAdapterPosition();
                dataList.get(adapterPosition).value = s.toString();
            }
        });
    }

    public Map<String, Object> getDataList() {
        Map<String, Object> result = new HashMap<>();
        // Items with the same key collapse into one entry, and the later item in the list wins.
        for (ItemBean itemBean : dataList) {
            result.put(itemBean.key, itemBean.value);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public static class MViewHolder extends RecyclerView.ViewHolder {
        OcrContentTitleView identity_ocr_title_view;
        OcrEditText identity_ocr_result_page_id_value;

        public MViewHolder(View itemView) {
            super(itemView);
            identity_ocr_title_view = itemView.findViewById(R.id.identity_ocr_title_view);
            identity_ocr_result_page_id_value = itemView.findViewById(R.id.identity_ocr_result_page_id_value);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
        }
    }

}
