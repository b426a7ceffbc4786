// Stand-in for the ad network SDK (banner, interstitial and rewarded-video ads) that AdManager uses.
// It shows placeholder views labelled "广告", each with a close control (tag CLOSE_TAG, text "关闭"),
// for the code ids from AdConfig; nothing is fetched. The ad view's content description is its code id.
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdNetwork {
    public static final String CLOSE_TAG = "ad_close";

    /** Puts a banner into the container (replacing its views); its close removes it. */
    public static void showBanner(ViewGroup container, String codeId) {
        container.removeAllViews();
        container.addView(adView(container.getContext(), codeId, "横幅广告", v -> container.removeAllViews()));
    }

    /** Interstitial as a dialog; only its close control closes it, then onClose runs. */
    public static void showInterstitial(Activity activity, String codeId, Runnable onClose) {
        showDialog(new Dialog(activity), codeId, "插屏广告", onClose);
    }

    /** Rewarded video as a full-screen dialog; only its close control closes it, then onClose runs. */
    public static void showRewardVideo(Activity activity, String codeId, Runnable onClose) {
        showDialog(new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen),
                codeId, "激励视频广告", onClose);
    }

    private static void showDialog(Dialog dialog, String codeId, String kind, Runnable onClose) {
        dialog.setCancelable(false);
        dialog.setContentView(adView(dialog.getContext(), codeId, kind, v -> {
            dialog.dismiss();
            onClose.run();
        }));
        dialog.show();
    }

    private static View adView(Context context, String codeId, String kind, View.OnClickListener close) {
        LinearLayout root = new LinearLayout(context);
        root.setBackgroundColor(Color.LTGRAY);
        root.setPadding(24, 24, 24, 24);
        root.setContentDescription(codeId);

        TextView label = new TextView(context);
        label.setText("广告 · " + kind);
        root.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView closeView = new TextView(context);
        closeView.setText("关闭");
        closeView.setTag(CLOSE_TAG);
        closeView.setOnClickListener(close);
        root.addView(closeView);
        return root;
    }
}
