/*
 * Lists MediaModel audio items, each row with a play button and a delete button. Deleting asks for
 * confirmation in a dialog, clears the play state, passes the item's path to
 * MediaUtils.deleteAudio, drops the row, and tells the listener whether any rows remain.
 * playPosition, -1 for none, marks the single row that shows the pause icon.
 */
package com.rentator.cutting.music.adapter;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.rentator.cutting.music.R;
import com.rentator.cutting.music.entity.MediaModel;
import com.rentator.cutting.music.util.MediaUtils;

import java.util.List;

public class MyWorksAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {
    private Listener mListener;
    private int playPosition = -1;

    public MyWorksAdapter(@Nullable List<MediaModel> data) {
        super(R.layout.item_material, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, MediaModel item) {
        QMUIAlphaImageButton qib = helper.getView(R.id.qib_item);
        int itemPosition = getItemPosition(item);
        if (itemPosition == playPosition) {
            qib.setImageResource(R.mipmap.ic_pause);
        } else {
            qib.setImageResource(R.mipmap.ic_play);
        }
        helper.setText(R.id.tv_item, item.getName());

        QMUIAlphaTextView qtv = helper.getView(R.id.qtv_item);
        qtv.setTextColor(Color.parseColor("#FF6A91"));
        qtv.setText(R.string.delete);
        qtv.setOnClickListener(v ->
                new QMUIDialog.MessageDialogBuilder(getContext())
                        .setMessage("确定删除此作品？")
                        .addAction("取消", (dialog, index) -> dialog.dismiss())
                        .addAction("确定", (dialog, index) -> {
                            dialog.dismiss();
                            // The play state is cleared before remove, so the saved index does not
                            // land on the row that moves up into the deleted slot.
                            updatePlayPosition(-1);
                            MediaUtils.deleteAudio(getContext(), item.getPath());
                            remove(item);
                            if (mListener != null) {
                                // The count is taken after remove, so deleting the only remaining
                                // row passes false, and deleting one of three passes true.
                                mListener.onDelete(getItemCount() > 0);
                            }
                        }).show()
        );

        // The handler is bound only if a listener is already set when the row binds. onPlay gets
        // both the current playPosition and this row's index, so the host can tell a tap on the
        // playing row from a tap on another row.
        if (mListener != null) {
            qib.setOnClickListener(v -> mListener.onPlay(item, playPosition, itemPosition));
        }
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

    public MyWorksAdapter setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    public interface Listener {
        void onPlay(MediaModel item, int playPosition, int itemPosition);

        void onDelete(boolean hasData);
    }
}
