/*
 * Lists saved materials from the LitePal store, each row with a play button, in one of two modes
 * chosen by isUse. In use mode the text button toggles a single chosen row, tracked in
 * usePosition. In the other mode it becomes a delete button: after a confirmation dialog it
 * removes the record from the database and the row from the adapter. playPosition marks the one
 * row that shows the pause icon, with -1 meaning none, and only updatePlayPosition changes it.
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
import com.rentator.cutting.music.entity.MyMaterialModel;

import java.util.List;

import org.litepal.LitePal;

public class MyMaterialAdapter extends BaseQuickAdapter<MyMaterialModel, BaseViewHolder> {
    private Listener mListener;
    private final boolean isUse;
    private int playPosition = -1;
    private int usePosition = -1;

    public MyMaterialAdapter(@Nullable List<MyMaterialModel> data, boolean isUse) {
        super(R.layout.item_material, data);
        this.isUse = isUse;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, MyMaterialModel item) {
        QMUIAlphaImageButton qib = helper.getView(R.id.qib_item);
        int itemPosition = getItemPosition(item);
        if (itemPosition == playPosition) {
            qib.setImageResource(R.mipmap.ic_pause);
        } else {
            qib.setImageResource(R.mipmap.ic_play);
        }
        helper.setText(R.id.tv_item, item.getName());

        QMUIAlphaTextView qtv = helper.getView(R.id.qtv_item);
        if (isUse) {
            if (itemPosition == usePosition) {
                qtv.setText(R.string.use_material_);
            } else {
                qtv.setText(R.string.use_material);
            }
            // Clicking the chosen row again resets usePosition to -1, and any other row takes over
            // the choice. updateMyUse then lets the host react after the change.
            qtv.setOnClickListener(v -> {
                if (usePosition == itemPosition) {
                    updateUsePosition(-1);
                } else {
                    updateUsePosition(itemPosition);
                }
                if (mListener != null) {
                    mListener.updateMyUse();
                }
            });
        } else {
            // Delete mode gives the text button a fixed color and a delete label. The dialog's
            // first action only closes it; the second performs the deletion.
            qtv.setTextColor(Color.parseColor("#FF6A91"));
            qtv.setText(R.string.delete);
            qtv.setOnClickListener(v ->
                    new QMUIDialog.MessageDialogBuilder(getContext())
                            .setMessage("确定删除此素材？")
                            .addAction("取消", (dialog, index) -> dialog.dismiss())
                            .addAction("确定", (dialog, index) -> {
                                dialog.dismiss();
                                // Play state is cleared before remove, so the stored index is not
                                // left pointing at whichever row shifts into the removed slot.
                                updatePlayPosition(-1);
                                // The database record goes first, then the adapter row, and only
                                // then does onDelete notify the host.
                                LitePal.delete(MyMaterialModel.class, item.getId());
                                remove(item);
                                if (mListener != null) {
                                    mListener.onDelete();
                                }
                            }).show()
            );
        }

        if (mListener != null) {
            qib.setOnClickListener(v -> mListener.onPlay(item, playPosition, itemPosition));
        }
    }

    /**
     * Both the previous and the new row are rebound, so only one pause icon shows. For example,
     * moving from 2 to 5 refreshes rows 2 and 5, and passing -1 refreshes only the old row.
     */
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

    public void updateUsePosition(int usePosition) {
        int oldUsePosition = this.usePosition;
        this.usePosition = usePosition;
        if (oldUsePosition != -1) {
            notifyItemChanged(oldUsePosition);
        }
        if (this.usePosition != -1) {
            notifyItemChanged(this.usePosition);
        }
    }

    public int getUsePosition() {
        return usePosition;
    }

    public MyMaterialAdapter setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    public interface Listener {
        void onPlay(MyMaterialModel item, int playPosition, int itemPosition);

        default void updateMyUse() {
        }

        default void onDelete() {
        }
    }
}
