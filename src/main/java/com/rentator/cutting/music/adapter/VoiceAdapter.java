/*
 * Shows a list of text options with one selected row, starting at the first. The selected row's
 * TextView gets the selected state, and convert sets that state from checkPosition on every bind.
 */
package com.rentator.cutting.music.adapter;

import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rentator.cutting.music.R;

import java.util.List;

public class VoiceAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    private int checkPosition = 0;

    public VoiceAdapter(@Nullable List<String> data) {
        super(R.layout.item_voice, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        TextView tv = helper.getView(R.id.tv_item);
        tv.setText(item);
        tv.setSelected(getItemPosition(item) == checkPosition);
    }

    public void updateCheck(int position) {
        // Choosing the current position returns early. Otherwise the old and new rows are rebound;
        // for example, moving from 0 to 3 refreshes rows 0 and 3.
        if (position == checkPosition) {
            return;
        }
        int oldCheckPosition = checkPosition;
        checkPosition = position;
        notifyItemChanged(oldCheckPosition);
        notifyItemChanged(checkPosition);
    }

    public int getCheckPosition() {
        return checkPosition;
    }
}
