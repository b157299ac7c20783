/*
 * A frame layout that forwards size and window-attach changes to its owning feed ad view so the
 * ad's visibility is re-evaluated.
 */
package com.melvolor.gromore_reward

import android.content.Context
import android.widget.FrameLayout

internal class GroMoreFeedAdViewContainer(
    context: Context,
    private val owner: GroMoreFeedAdView
) : FrameLayout(context) {
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        owner.syncVisibility()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        owner.syncVisibility()
    }

    override fun onDetachedFromWindow() {
        // The ad view is removed before the base detach runs.
        owner.hideAd()
        super.onDetachedFromWindow()
    }
}
