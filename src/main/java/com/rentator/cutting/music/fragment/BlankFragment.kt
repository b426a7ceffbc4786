/*
 * Shows the fragment_blank layout and, once its widgets are ready, sets the top bar title to a
 * fixed test label.
 */
package com.rentator.cutting.music.fragment

import com.rentator.cutting.music.R
import com.rentator.cutting.music.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_blank.*

class BlankFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_blank
    }

    override fun initKotlinWidget() {
        topBar.setTitle("Test")
    }
}
