/*
 * Shows audio items as cells with a play toggle, a check mark and the duration, and keeps a
 * bounded multi-selection. checkData holds the checked models in the order they were checked,
 * never more than checkSize of them. playPosition marks the single cell that shows the pause icon.
 * The cell height is computed once and reused for every cell.
 */
package com.rentator.cutting.music.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.rentator.cutting.music.R;
import com.rentator.cutting.music.entity.MediaModel;

import java.util.ArrayList;
import java.util.List;

public class PickerAudioAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {
    private final ArrayList<MediaModel> checkData = new ArrayList<>();
    private final int checkSize;
    private Listener mListener;
    private int playPosition = -1;
    private int size = 0;

    public PickerAudioAdapter(@Nullable List<MediaModel> data, int checkSize) {
        super(R.layout.item_picker_audio, data);
        this.checkSize = checkSize;
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        if (size == 0) {
            // The height is a quarter of the screen width minus 25dp, computed on the first bind
            // only. For example, a 1080px-wide screen at density 3 gives (1080 - 75) / 4 = 251px.
            size = (QMUIDisplayHelper.getScreenWidth(getContext()) - QMUIDisplayHelper.dp2px(getContext(), 25)) / 4;
        }
        View v1 = helper.getView(R.id.v_item1);
        v1.getLayoutParams().height = size;
        View v2 = helper.getView(R.id.v_item2);
        v2.getLayoutParams().height = size;

        ImageView iv1 = helper.getView(R.id.iv_item1);
        ImageView iv2 = helper.getView(R.id.iv_item2);
        int itemPosition = getItemPosition(item);
        if (itemPosition == playPosition) {
            iv1.setImageResource(R.mipmap.ic_picker_audio_pause);
        } else {
            iv1.setImageResource(R.mipmap.ic_picker_audio_play);
        }
        if (checkData.contains(item)) {
            iv2.setImageResource(R.mipmap.ic_picker_audio_check);
        } else {
            iv2.setImageResource(R.mipmap.ic_picker_audio_check_f);
        }
        helper.setText(R.id.tv_item, item.getDuration());

        // Checking is toggled inside the adapter itself, while play taps go out to the listener.
        iv2.setOnClickListener((v) -> updateCheck(itemPosition));

        if (mListener != null) {
            iv1.setOnClickListener(v -> mListener.onPlay(item, playPosition, itemPosition));
        }
    }

    private void updateCheck(int position) {
        MediaModel item = getItem(position);
        if (checkData.contains(item)) {
            checkData.remove(item);
        } else {
            // When the selection is full, the most recently checked item is dropped to make room.
            // With checkSize 2 and A then B checked, checking C leaves A and C. The dropped item's
            // row is refreshed so its check mark clears.
            if (checkData.size() == checkSize) {
                MediaModel model = checkData.get(checkSize - 1);
                int pos = getItemPosition(model);
                checkData.remove(model);
                notifyItemChanged(pos);
            }
            checkData.add(item);
        }
        notifyItemChanged(position);
    }

    public void updatePlayPosition(int playPosition) {
        int oldPlayPosition = this.playPosition;
        this.playPosition = playPosition;
        if (oldPlayPosition != -1) {
            notifyItemChanged(oldPlayPosition);
        }
        if (this.playPosition != -1) {
            notifyItemChanged(this.playPosition);
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so changing it changes which cells show
     * as checked once they rebind.
     */
    public ArrayList<MediaModel> getCheckData() {
        return checkData;
    }

    public PickerAudioAdapter setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    public interface Listener {
        void onPlay(MediaModel item, int playPosition, int itemPosition);
    }
}
