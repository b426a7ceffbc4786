/*
 * Routes entry to LauncherActivity through PrivacyDialog. If showPrivacy returns false, the
 * launcher opens at once; otherwise the dialog listener decides.
 */
package com.rentator.cutting.music.activity

import com.rentator.cutting.music.R
import com.rentator.cutting.music.base.BaseActivity
import com.rentator.cutting.music.view.PrivacyDialog
import org.jetbrains.anko.startActivity

class StartActivity : BaseActivity() {

    override fun getContentViewId() = R.layout.activity_start

    override fun init() {
        val showPrivacy = PrivacyDialog.showPrivacy(this, object : PrivacyDialog.OnClickBottomListener {
            override fun onNegtiveClick() {
                // Declining finishes this screen without opening the launcher.
                finish()
            }

            override fun onPositiveClick() {
                startActivity<LauncherActivity>()
                finish()
            }
        })
        if (!showPrivacy) {
            startActivity<LauncherActivity>()
            finish()
        }
    }
}
