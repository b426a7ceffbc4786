package com.rentator.cutting.music.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.greenrobot.eventbus.EventBus

/**
 * Base of the fragments: inflates getLayoutId(), then calls initKotlinWidget() once the view
 * exists, so Kotlin synthetics on the fragment's view work there.
 */
abstract class BaseFragment : Fragment() {

    lateinit var mContext: Context

    abstract fun getLayoutId(): Int

    abstract fun initKotlinWidget()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initKotlinWidget()
    }

    /**
     * Registers once: a recreated view calls this again.
     */
    fun registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun showNormalTip(view: View?, text: String) {
        (activity as BaseActivity).showNormalTip(view, text)
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }
}
