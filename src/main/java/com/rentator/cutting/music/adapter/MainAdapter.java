/*
 * Treats each Integer in the data as a drawable resource id and shows it as the image of the
 * qib_item view in an item_main row.
 */
package com.rentator.cutting.music.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rentator.cutting.music.R;

import java.util.List;

public class MainAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {
    public MainAdapter(@Nullable List<Integer> data) {
        super(R.layout.item_main, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, Integer item) {
        helper.setImageResource(R.id.qib_item, item);
    }
}
