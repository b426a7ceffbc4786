/*
 * Shows a feedback screen that reads no input: submit shows a thank-you toast and closes, and the
 * top bar's back button also calls finish.
 */
package com.rentator.cutting.music.activity

import android.widget.TextView
import android.widget.Toast
import com.rentator.cutting.music.R
import com.rentator.cutting.music.base.BaseActivity
import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : BaseActivity() {

    override fun getContentViewId(): Int {
        return R.layout.activity_feedback
    }

    override fun init() {
        topBar.setTitle("给点意见")
        topBar.addLeftBackImageButton()
            .setOnClickListener { finish() }

        findViewById<TextView>(R.id.submit).setOnClickListener {
            // The toast is shown before finish and stays visible after the screen closes.
            Toast.makeText(this, "谢谢您的宝贵意见~", Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
