package com.rentator.cutting.music.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rentator.cutting.music.R;
import com.rentator.cutting.music.activity.PrivacyActivity;

/**
 * The first-run notice about the user agreement and the privacy policy. Shown until the user
 * agrees; the agreement is kept in SharedPreferences.
 */
public class PrivacyDialog extends Dialog {
    private static final String KEY_AGREED = "agreed";

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }

    private final SharedPreferences mPrefs;
    private final OnClickBottomListener mListener;

    private PrivacyDialog(Activity activity, SharedPreferences prefs, OnClickBottomListener listener) {
        super(activity);
        mPrefs = prefs;
        mListener = listener;
    }

    /**
     * Shows the dialog unless the user agreed before; returns whether it was shown.
     */
    public static boolean showPrivacy(Activity activity, OnClickBottomListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences("privacy", Activity.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_AGREED, false)) {
            return false;
        }
        new PrivacyDialog(activity, prefs, listener).show();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        // Only the buttons close it.
        setCancelable(false);

        TextView message = findViewById(R.id.tv_privacy_message);
        message.setText(buildMessage());
        message.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.btn_privacy_agree).setOnClickListener(v -> {
            mPrefs.edit().putBoolean(KEY_AGREED, true).apply();
            dismiss();
            mListener.onPositiveClick();
        });
        findViewById(R.id.btn_privacy_disagree).setOnClickListener(v -> {
            dismiss();
            mListener.onNegtiveClick();
        });
    }

    private CharSequence buildMessage() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append("欢迎使用").append(getContext().getString(R.string.app_name)).append("！\n")
                .append("我们非常重视您的个人信息和隐私保护。在您使用本应用前，请仔细阅读并理解");
        appendLink(text, "《用户协议》", PrivacyActivity.ShowUserAgreement);
        text.append("和");
        appendLink(text, "《隐私政策》", PrivacyActivity.ShowPolicy);
        text.append("的全部内容。\n")
                .append("为了选择、编辑、录制和保存音频，我们会在您使用相应功能时申请存储和麦克风权限，您可以拒绝。\n")
                .append("点击“同意”即表示您已阅读并同意上述协议，开始使用我们的服务。");
        return text;
    }

    private void appendLink(SpannableStringBuilder text, String label, int type) {
        int start = text.length();
        text.append(label);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                PrivacyActivity.showRule(getContext(), type);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
