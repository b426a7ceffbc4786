/*
 * Lists material names as rows with a play button and, when isUse is true, a use toggle. Two
 * indexes, playPosition and usePosition, mark the single playing row and the single chosen row,
 * with -1 meaning none. convert reads them to pick icons and labels, and the update methods change
 * them and rebind only the affected rows. A play tap never changes playPosition itself; it is only
 * reported to the Listener, and the icon changes only through updatePlayPosition.
 */
package com.rentator.cutting.music.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;
import com.rentator.cutting.music.R;

import java.util.List;

public class MaterialAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    private Listener mListener;
    private final boolean isUse;
    private int playPosition = -1;
    private int usePosition = -1;

    public MaterialAdapter(@Nullable List<String> data, boolean isUse) {
        super(R.layout.item_material, data);
        this.isUse = isUse;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, String item) {
        QMUIAlphaImageButton qib = helper.getView(R.id.qib_item);
        // The position is found by looking the string up in the data, so equal strings resolve to
        // the index of the first match.
        int itemPosition = getItemPosition(item);
        if (itemPosition == playPosition) {
            qib.setImageResource(R.mipmap.ic_pause);
        } else {
            qib.setImageResource(R.mipmap.ic_play);
        }
        helper.setText(R.id.tv_item, item);

        QMUIAlphaTextView qtv = helper.getView(R.id.qtv_item);
        if (isUse) {
            if (itemPosition == usePosition) {
                qtv.setText(R.string.use_material_);
            } else {
                qtv.setText(R.string.use_material);
            }
            qtv.setVisibility(View.VISIBLE);
            // Tapping the chosen row again clears the choice, and tapping any other row moves the
            // choice there, so at most one row is marked as used.
            qtv.setOnClickListener(v -> {
                if (usePosition == itemPosition) {
                    updateUsePosition(-1);
                } else {
                    updateUsePosition(itemPosition);
                }
                if (mListener != null) {
                    mListener.updateUse();
                }
            });
        } else {
            qtv.setVisibility(View.GONE);
        }

        // The click handler is set only if a listener exists at bind time. setListener must
        // therefore come before the rows are bound, or their play buttons stay inert until they
        // are rebound.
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

    public MaterialAdapter setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    public interface Listener {
        void onPlay(String item, int playPosition, int itemPosition);

        default void updateUse() {
        }
    }
}
