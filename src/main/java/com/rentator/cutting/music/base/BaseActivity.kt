package com.rentator.cutting.music.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import org.greenrobot.eventbus.EventBus

/**
 * Base of every screen: sets the content view from getContentViewId(), then calls init().
 */
abstract class BaseActivity : AppCompatActivity() {

    // Java subclasses (AdActivity) read these as fields.
    lateinit var mActivity: AppCompatActivity
    lateinit var mContext: Context

    private var loadingDialog: QMUITipDialog? = null

    abstract fun getContentViewId(): Int

    abstract fun init()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = this
        mContext = this
        setContentView(getContentViewId())
        // QMUI's skin tints the top bar's back arrow in the theme's colour (white until applied)
        QMUISkinManager.defaultInstance(this).register(this)
        init()
    }

    /**
     * Registers this screen's @Subscribe methods until onDestroy.
     */
    fun registerEventBus() {
        EventBus.getDefault().register(this)
    }

    fun showNormalTip(view: View?, text: String) {
        showTip(view, text, QMUITipDialog.Builder.ICON_TYPE_INFO)
    }

    fun showErrorTip(view: View?, text: String) {
        showTip(view, text, QMUITipDialog.Builder.ICON_TYPE_FAIL)
    }

    /**
     * A tip dialog that closes itself after 1.5 s.
     */
    private fun showTip(view: View?, text: String, iconType: Int) {
        val dialog = QMUITipDialog.Builder(this)
            .setIconType(iconType)
            .setTipWord(text)
            .create()
        dialog.show()
        (view ?: window.decorView).postDelayed({ dialog.dismiss() }, 1500)
    }

    /**
     * A loading dialog that the back key can close.
     */
    fun showLoading(text: String) {
        showLoadingDialog(text, true)
    }

    /**
     * A loading dialog that stays until hideLoading() (for saving and other work that must end).
     */
    fun showLoadingC(text: String) {
        showLoadingDialog(text, false)
    }

    private fun showLoadingDialog(text: String, cancelable: Boolean) {
        hideLoading()
        loadingDialog = QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .setTipWord(text)
            .create(cancelable)
        loadingDialog!!.show()
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * The top bar's back button: the same as the back key.
     */
    open fun doOnBackPressed() {
        onBackPressed()
    }

    /**
     * Called when the user comes back from the permission settings page.
     */
    open fun turnSystemPermissionBack() {
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == XXPermissions.REQUEST_CODE) {
            turnSystemPermissionBack()
        }
    }

    override fun onDestroy() {
        hideLoading()
        QMUISkinManager.defaultInstance(this).unRegister(this)
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }
}
