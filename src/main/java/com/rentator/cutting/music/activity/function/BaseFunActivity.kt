/*
 * Base for audio-processing screens. Subclasses read one or several MediaModel extras from the
 * intent and set up a top bar whose save button runs doSave once storage permissions are granted.
 * They can also show ads and store an FFmpeg subscriber, which is disposed when the activity is
 * destroyed.
 */
package com.rentator.cutting.music.activity.function

import android.Manifest
import android.view.ViewGroup
import android.widget.Toast
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rentator.cutting.music.R
import com.rentator.cutting.music.ad.AdActivity
import com.rentator.cutting.music.entity.MediaModel
import com.rentator.cutting.music.util.MyPermissionsUtils
import com.rentator.cutting.music.view.MyRxFFmpegSubscriber
import java.io.File

abstract class BaseFunActivity : AdActivity() {
    /**
     * Set only by a successful loadAudio; reading it before then throws.
     */
    protected lateinit var mAudio: MediaModel
    protected val mAudios = arrayListOf<MediaModel>()

    /*加载传递过来的单个音频*/
    protected fun loadAudio(): Boolean {
        // Returns true only when the extra is a MediaModel whose path exists on disk. Otherwise it
        // shows a toast, finishes and returns false, so callers should stop setup on false.
        val audioModel = intent.getSerializableExtra(AUDIO_MODEL)
        if (audioModel is MediaModel && File(audioModel.path).exists()) {
            mAudio = audioModel
            return true
        }
        Toast.makeText(this, "音频错误或不存在！", Toast.LENGTH_SHORT).show()
        finish()
        return false
    }

    /*加载传递过来的多个音频*/
    protected fun loadAudios(): Boolean {
        val audioModels = intent.getSerializableExtra(AUDIO_MODELS)
        // A non-empty list counts as success even if none of its elements are MediaModel; such
        // elements are skipped.
        if (audioModels is ArrayList<*> && audioModels.isNotEmpty()) {
            for (o in audioModels) {
                if (o is MediaModel) mAudios.add(o)
            }
            return true
        }
        Toast.makeText(this, "音频错误或不存在！", Toast.LENGTH_SHORT).show()
        finish()
        return false
    }


    protected fun initTopBar(topBar: QMUITopBarLayout, title: String?) {
        topBar.setTitle(title)
        topBar.addLeftBackImageButton().setOnClickListener { doOnBackPressed() }
        topBar.addRightTextButton("保存", R.id.top_bar_right_text).setOnClickListener {
            // doSave runs only through havePermission, after both read and write storage
            // permissions are granted.
            MyPermissionsUtils.requestPermissionsTurn(this, object : MyPermissionsUtils.HavePermissionListener {
                override fun havePermission() {
                    doSave()
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    protected fun showAd(bannerView: ViewGroup) {
        loadDialogAd()
        showBannerAd(bannerView)
    }

    protected var myRxFFmpegSubscriber: MyRxFFmpegSubscriber? = null
    override fun onDestroy() {
        // Disposes any subscription a subclass stored, before the activity's own teardown.
        myRxFFmpegSubscriber?.dispose()
        super.onDestroy()
    }

    protected abstract fun doSave()

    companion object {
        const val AUDIO_MODEL = "audioModel"
        const val AUDIO_MODELS = "audioModels"
    }
}
