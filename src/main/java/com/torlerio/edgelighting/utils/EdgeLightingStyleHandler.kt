/*
 * Builds the floating edge-lighting overlay views, one builder for each visual style, and keeps
 * each view in step with the shared eventViewModel events: color, stroke width, stroke alpha,
 * screen radius and show/hide. Each builder inflates its view without a parent, applies the
 * events' current values once, and then registers observers through observeUntilDetached. Those
 * observers act only while the view is attached and are removed when it first leaves its window.
 * The view is returned detached, and the caller must attach it before live updates take effect.
 * Every builder registers LiveData observers, so it must run on the main thread.
 */
package com.torlerio.edgelighting.utils

import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.torlerio.edgelighting.R
import com.torlerio.edgelighting.ext.dp
import com.torlerio.edgelighting.ext.dpi
import com.torlerio.edgelighting.app
import com.torlerio.edgelighting.eventViewModel
import com.torlerio.edgelighting.ui.widgets.oneui3.view.EchoEffectView
import com.torlerio.edgelighting.ui.widgets.oneui3.view.EdgeLightNotiEffectView
import com.torlerio.edgelighting.ui.widgets.oneui3.view.GlowGradientEffect
import com.torlerio.edgelighting.ui.widgets.oneui3.view.GradientMultiLineEffectView
import com.torlerio.edgelighting.ui.widgets.oneui3.view.LineSpreadEffectView
import com.lzf.easyfloat.utils.DisplayUtils

/**
 * Inflated with a null root, so the view has no parent, no layout params from a parent and no
 * window until the caller adds it somewhere.
 */
fun handleStyleBase(inflater: LayoutInflater): View {
    val view = inflater.inflate(R.layout.float_edge_lighting_base_layout, null)
    val effectView = view.findViewById<EdgeLightNotiEffectView>(R.id.effectView)
    // The screen size comes from DisplayUtils in pixels and is set before any event value is
    // applied.
    effectView.setScreenSize(DisplayUtils.getScreenWidth(inflater.context), DisplayUtils.getScreenHeight(inflater.context))

    eventViewModel.apply {
        this.edgeColorChangeEvent.value?.let {
            // The event holds the color as hex digits without the leading '#'. For example,
            // "FF5722" becomes "#FF5722". A string that Color.parseColor rejects throws
            // IllegalArgumentException, from here during building or later from inside the
            // observer.
            effectView.setMainColor(Color.parseColor("#$it"))
        }

        this.edgeStrokeWidthChangeEvent.value?.let {
            effectView.setStrokeWidth(it)
        }

        eventViewModel.edgeStrokeAlphaChangeEvent.value?.let {
            // The stored alpha is applied at build time only when isEdgeLightingShow() returns
            // true. The alpha observer below applies every later change with no such check.
            if (isEdgeLightingShow()) {
                effectView.changeAlpha(it)
            }
        }

        eventViewModel.edgeScreenRadiusChangeEvent.value?.let {
            effectView.setScreenRadius(it)
        }

        this.edgeLightShowEvent.value?.let {
            if (it) {
                view.visibility = View.VISIBLE
                // The view is still detached here, so View.post queues the runnable until the view
                // is attached. show() or hide() then runs once the view is in a window, while the
                // visibility change takes effect immediately.
                view.post {
                    effectView.show()

                }
            } else {
                view.visibility = View.GONE
                view.post {
                    effectView.hide()
                }
            }
        }

        // observeForever delivers the current value right away, while the view is still detached,
        // so the attach check drops that first delivery; that is why the current values are
        // applied explicitly above. These observers are removed once the view leaves its window
        // (observeUntilDetached), so a replaced style view is not kept alive by them.
        this.edgeLightShowEvent.observeUntilDetached(view) {
            // This check ignores deliveries that arrive while the view is outside a window. It
            // covers the immediate delivery from observeForever and any change made before the
            // caller attaches the view.
            if (view.isAttachedToWindow) {
                // Logs at error level on every show/hide delivery; the message names the style so
                // the builders can be told apart in the log.
                Log.e("edgeLightShowEvent", "handleStyleBase:")
                if (it) {
                    view.visibility = View.VISIBLE
                    view.post {

                        effectView.show()
                    }

                } else {
                    view.visibility = View.GONE
                    view.post {
                        effectView.hide()
                    }
                }
            }
        }

        this.edgeColorChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                effectView.setMainColor(Color.parseColor("#$it"))
            }
        }

        // The stroke width is passed through unchanged here. The wave style is the only builder
        // that converts it with dp and dpi.
        this.edgeStrokeWidthChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                effectView.setStrokeWidth(it)
            }
        }

        this.edgeStrokeAlphaChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                effectView.changeAlpha(it)
            }

        }

        this.edgeScreenRadiusChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                effectView.setScreenRadius(it)
            }
        }
    }
    return view
}

/**
 * Follows the same build, apply and observe order as handleStyleBase, using the multi-line layout
 * and GradientMultiLineEffectView instead.
 */
fun handleStyleMultiLine(inflater: LayoutInflater): View {
    val view =
        inflater.inflate(R.layout.float_edge_lighting_multi_line_layout, null)

    val effectView = view.findViewById<GradientMultiLineEffectView>(R.id.effectView)
    // fixed line color type
    effectView.setLineColorType(GradientMultiLineEffectView.LINE_COLOR_MAIN)

    // The line color type is already fixed when the screen size and the event values are applied.
    effectView.setScreenSize(
        DisplayUtils.getScreenWidth(inflater.context),
        DisplayUtils.getScreenHeight(inflater.context)
    )

    eventViewModel.apply {
        this.edgeColorChangeEvent.value?.let {
            effectView.setMainColor(Color.parseColor("#$it"))
        }

        this.edgeStrokeWidthChangeEvent.value?.let {
            effectView.setStrokeWidth(it)
        }

        eventViewModel.edgeStrokeAlphaChangeEvent.value?.let {
            if (isEdgeLightingShow()) {
                effectView.changeAlpha(it)
            }
        }

        eventViewModel.edgeScreenRadiusChangeEvent.value?.let {
            effectView.setScreenRadius(it)
        }

        this.edgeLightShowEvent.value?.let {
            if (it) {
                view.visibility = View.VISIBLE
                view.post {
                    effectView.show()

                }
            } else {
                view.visibility = View.GONE
                view.post {
                    effectView.hide()
                }
            }
        }

        this.edgeLightShowEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                // Reacts to show/hide in the same way as the base style, with its own log message.
                Log.e("edgeLightShowEvent", "handleStyleMultiLine:")
                if (it) {
                    view.visibility = View.VISIBLE
                    view.post {

                        effectView.show()
                    }

                } else {
                    view.visibility = View.GONE
                    view.post {
                        effectView.hide()
                    }
                }
            }
        }

        this.edgeColorChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                effectView.setMainColor(Color.parseColor("#$it"))
            }
        }

        this.edgeStrokeWidthChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                effectView.setStrokeWidth(it)
            }
        }

        this.edgeStrokeAlphaChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                effectView.changeAlpha(it)
            }

        }

        this.edgeScreenRadiusChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                effectView.setScreenRadius(it)
            }
        }
    }
    return view
}


/**
 * Builds the glow effect in code inside a container inflated from XML. The cast throws
 * ClassCastException if that layout's root is not a FrameLayout.
 */
fun handleStyleGlow(inflater: LayoutInflater): View {
    val layout = inflater.inflate(R.layout.float_edge_lighting_container_layout, null) as FrameLayout
    // Built with the application context rather than the inflater's context.
    val glowGradientEffect = GlowGradientEffect(app)
    // Added without layout params, so FrameLayout's default params apply, which are MATCH_PARENT
    // in both directions.
    layout.addView(glowGradientEffect)

    eventViewModel.apply {
        this.edgeColorChangeEvent.value?.let {
            glowGradientEffect.setMainColor(Color.parseColor("#$it"))
        }

        this.edgeStrokeWidthChangeEvent.value?.let {
            glowGradientEffect.setStrokeWidth(it)
        }

        eventViewModel.edgeStrokeAlphaChangeEvent.value?.let {
            if (isEdgeLightingShow()) {
                glowGradientEffect.changeAlpha(it)
            }
        }

        eventViewModel.edgeScreenRadiusChangeEvent.value?.let {
            glowGradientEffect.setScreenRadius(it)
        }

        this.edgeLightShowEvent.value?.let {
            if (it) {
                layout.visibility = View.VISIBLE
                layout.post {
                    glowGradientEffect.show()

                }
            } else {
                layout.visibility = View.GONE
                layout.post {
                    glowGradientEffect.hide()
                }
            }
        }

        // Observers are tied to the container rather than the glow view, because the container is
        // the view the caller attaches and detaches. Detaching the container removes all five
        // observers.
        this.edgeLightShowEvent.observeUntilDetached(layout) {
            if (layout.isAttachedToWindow) {
                Log.e("edgeLightShowEvent", "handleStyleGlow:")
                if (it) {
                    layout.visibility = View.VISIBLE
                    layout.post {

                        glowGradientEffect.show()
                    }

                } else {
                    layout.visibility = View.GONE
                    layout.post {

                        glowGradientEffect.hide()
                    }
                }
            }
        }

        this.edgeColorChangeEvent.observeUntilDetached(layout) {
            if (layout.isAttachedToWindow) {
                glowGradientEffect.setMainColor(Color.parseColor("#$it"))
            }
        }

        this.edgeStrokeWidthChangeEvent.observeUntilDetached(layout) {
            if (layout.isAttachedToWindow) {
                glowGradientEffect.setStrokeWidth(it)
            }
        }

        this.edgeStrokeAlphaChangeEvent.observeUntilDetached(layout) {
            if (layout.isAttachedToWindow) {
                glowGradientEffect.changeAlpha(it)
            }

        }

        this.edgeScreenRadiusChangeEvent.observeUntilDetached(layout) {
            if (layout.isAttachedToWindow) {
                glowGradientEffect.setScreenRadius(it)
            }
        }
    }


    return layout
}

/**
 * Inflates the echo layout and drives EchoEffectView. Show and hide map to startAnimation and
 * stopAnimation instead of show and hide.
 */
fun handleStyleEcho(inflater: LayoutInflater): View {
    val view = inflater.inflate(R.layout.float_edge_lighting_echo_layout, null)
    val effectView = view.findViewById<EchoEffectView>(R.id.effectView)
    // initialize() runs before the screen size and any event value are set on the view.
    effectView.initialize()
    effectView.setScreenSize(DisplayUtils.getScreenWidth(inflater.context), DisplayUtils.getScreenHeight(inflater.context))

    eventViewModel.apply {
        this.edgeColorChangeEvent.value?.let {
            // The echo view takes the parsed color through setPaintColor. The color string format
            // is the same as in the other styles.
            effectView.setPaintColor(Color.parseColor("#$it"))
        }

        eventViewModel.edgeStrokeAlphaChangeEvent.value?.let {
            if (isEdgeLightingShow()) {
                effectView.changeAlpha(it)
            }
        }

        this.edgeLightShowEvent.value?.let {
            if (it) {
                view.visibility = View.VISIBLE
                view.post {
                    effectView.startAnimation()
                }
            } else {
                view.visibility = View.GONE
                view.post {
                    effectView.stopAnimation()
                }
            }
        }

        this.edgeLightShowEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                Log.e("edgeLightShowEvent", "handleStyleEcho:")
                if (it) {
                    view.visibility = View.VISIBLE
                    view.post {
                        effectView.startAnimation()
                    }
                } else {
                    view.visibility = View.GONE
                    view.post {
                        effectView.stopAnimation()
                    }
                }
            }
        }

        this.edgeColorChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                effectView.setPaintColor(Color.parseColor("#$it"))
            }
        }

        this.edgeStrokeWidthChangeEvent.observeUntilDetached(view) {
        }

        this.edgeStrokeAlphaChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                effectView.changeAlpha(it)
            }

        }

        this.edgeScreenRadiusChangeEvent.observeUntilDetached(view) {
        }
    }
    return view
}

/**
 * Drives LineSpreadEffectView. No screen size is passed; the drawing area comes from
 * setCurrentRect, which is derived from the stroke width.
 */
fun handleStyleWave(inflater: LayoutInflater): View {
    val view = inflater.inflate(R.layout.float_edge_lighting_wave_layout, null)
    val lineSpreadEffectView = view.findViewById<LineSpreadEffectView>(R.id.effectView)


    eventViewModel.apply {
        this.edgeColorChangeEvent.value?.let {
            lineSpreadEffectView.setPaintColor(Color.parseColor("#$it"))
        }

        this.edgeStrokeAlphaChangeEvent.value?.let {
            if (isEdgeLightingShow()) {
                lineSpreadEffectView.changeAlpha(it)
            }
        }

        this.edgeStrokeWidthChangeEvent.value?.let {
            // The width goes through dp for the stroke and through dpi for the inset of the
            // drawing rectangle.
            lineSpreadEffectView.setStrokeWidth(it.dp)
            // The rectangle is the full screen inset by it.dpi on every side. On a 1080 x 2400
            // screen with it.dpi equal to 12, it is Rect(12, 12, 1068, 2388).
            lineSpreadEffectView.setCurrentRect(
                Rect(
                    it.dpi,
                    it.dpi,
                    DisplayUtils.getScreenWidth(inflater.context) - it.dpi,
                    DisplayUtils.getScreenHeight(inflater.context) - it.dpi
                )
            )
        }

        this.edgeScreenRadiusChangeEvent.value?.let {
            lineSpreadEffectView.setScreenRadius(it)
        }

        this.edgeLightShowEvent.value?.let {
            if (it) {
                view.visibility = View.VISIBLE
                view.post {
                    // Show and hide map to startLineAnimation and stopLineAnimation.
                    lineSpreadEffectView.startLineAnimation()

                }
            } else {
                view.visibility = View.GONE
                view.post {
                    lineSpreadEffectView.stopLineAnimation()
                }
            }
        }

        this.edgeLightShowEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                Log.e("edgeLightShowEvent", "handleStyleWave:")
                if (it) {
                    view.visibility = View.VISIBLE
                    view.post {
                        lineSpreadEffectView.startLineAnimation()
                    }
                } else {
                    view.visibility = View.GONE
                    view.post {
                        lineSpreadEffectView.stopLineAnimation()
                    }
                }
            }
        }

        this.edgeColorChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                lineSpreadEffectView.setPaintColor(Color.parseColor("#$it"))
            }
        }

        // The screen size is read again on each change, so the rectangle follows the display size
        // at that moment. The lambda captures the inflater, which stays reachable until the
        // observer is removed.
        this.edgeStrokeWidthChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                lineSpreadEffectView.setStrokeWidth(it.dp)
                lineSpreadEffectView.setCurrentRect(
                    Rect(
                        it.dpi,
                        it.dpi,
                        DisplayUtils.getScreenWidth(inflater.context) - it.dpi,
                        DisplayUtils.getScreenHeight(inflater.context) - it.dpi
                    )
                )

            }
        }

        // Unlike the build-time alpha above, every change is applied here while the view is
        // attached.
        this.edgeStrokeAlphaChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                lineSpreadEffectView.changeAlpha(it)
            }

        }

        // The radius is passed to setScreenRadius as received.
        this.edgeScreenRadiusChangeEvent.observeUntilDetached(view) {
            if (view.isAttachedToWindow) {
                lineSpreadEffectView.setScreenRadius(it)
            }
        }
    }
    return view
}

/**
 * observeForever until the view is detached from its window: the style view is replaced, never
 * attached again, so its observers are removed then and do not keep the old view and effect alive.
 */
private fun <T> LiveData<T>.observeUntilDetached(view: View, observer: Observer<T>) {
    // If the LiveData already holds a value, observeForever delivers it at once, before the detach
    // listener below is added.
    observeForever(observer)
    // The listener stays on the view after it fires. Only the observer is removed, and
    // re-attaching the view does not register it again.
    view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        // The observer is removed on the first detach and never added back, so a view that is
        // detached and attached again no longer receives event updates.
        override fun onViewDetachedFromWindow(v: View) = removeObserver(observer)
    })
}
