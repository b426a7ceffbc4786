package com.rentator.cutting.music.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.hjq.permissions.XXPermissions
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
        init()
    }

    /**
     * Registers this screen's @Subscribe methods; a second call does nothing. Unregistered in
     * onDestroy.
     */
    fun registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun showNormalTip(view: View?, text: String) {
        showTip(view, text, QMUITipDialog.Builder.ICON_TYPE_INFO)
    }

    fun showErrorTip(view: View?, text: String) {
        showTip(view, text, QMUITipDialog.Builder.ICON_TYPE_FAIL)
    }

    /**
     * A tip dialog that closes itself after 1.5 s; a null view uses the window's decor view.
     */
    private fun showTip(view: View?, text: String, iconType: Int) {
        if (isFinishing || isDestroyed) return
        val dialog = QMUITipDialog.Builder(this)
            .setIconType(iconType)
            .setTipWord(text)
            .create()
        dialog.show()
        // A view that left its window would hold the runnable until re-attached, so the decor view
        // takes over then.
        val host = if (view != null && view.isAttachedToWindow) view else window.decorView
        host.postDelayed({ dismissSafely(dialog) }, 1500)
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
        if (isFinishing || isDestroyed) return
        val builder = QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
        if (text.isNotEmpty()) builder.setTipWord(text)
        loadingDialog = builder.create(cancelable).also { it.show() }
    }

    fun hideLoading() {
        loadingDialog?.let { dismissSafely(it) }
        loadingDialog = null
    }

    private fun dismissSafely(dialog: QMUITipDialog) {
        try {
            if (dialog.isShowing) dialog.dismiss()
        } catch (e: Exception) {
            // The window went away with the screen.
        }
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
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }
}
