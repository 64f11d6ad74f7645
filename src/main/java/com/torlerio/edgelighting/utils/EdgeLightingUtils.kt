/*
 * Owns one full-screen overlay window that holds the current edge-lighting style view, and drives
 * showing and hiding through edgeLightShowEvent. init must run first: it needs overlay permission,
 * fills the layout params, adds the view and rebuilds it whenever edgeStyleChangeEvent changes.
 * showLighting and hideLightingImmediately share one main-thread handler and each clears its
 * pending tasks before posting, so the latest call decides when the light hides.
 */
package com.torlerio.edgelighting.utils

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.hardware.input.InputManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.torlerio.edgelighting.app
import com.torlerio.edgelighting.eventViewModel
import com.lzf.easyfloat.permission.PermissionUtils
import com.lzf.easyfloat.utils.DisplayUtils

object EdgeLightingUtils {
    private val windowManager: WindowManager
    private val windowLayoutParams: WindowManager.LayoutParams

    private var effectContainerView: View? = null

    /**
     * Bound to the main looper, so show and hide values are set on the main thread whatever thread
     * calls in.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Runs on first access to the object, so app must already be available by then.
     */
    init {
        windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowLayoutParams = WindowManager.LayoutParams()
    }

    /**
     * Without overlay permission nothing is set up and no observer is registered; each further
     * call with permission adds another observer.
     */
    fun init() {
        // 没有悬浮窗权限不执行
        if (!PermissionUtils.checkPermission(app)) return

        initWindowLayoutParams()
        addEdgeLightingFloatView()
        eventViewModel.edgeStyleChangeEvent.observeForever {
            addEdgeLightingFloatView()
        }
    }

    private fun initWindowLayoutParams() {
        // 设置悬浮窗布局属性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0 及以上
            windowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            windowLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
        }
        // 设置背景颜色透明
        windowLayoutParams.format = PixelFormat.RGBA_8888
        // 左上角对齐
        windowLayoutParams.gravity = Gravity.START or Gravity.TOP
        // 设置 Android12 透明度不被更改
        setAndroid12SecurityAlpha()

        // Not focusable and not touchable, so the overlay never takes input and touches reach the
        // apps beneath.
        windowLayoutParams.flags =
                // 当前窗口不获取焦点，允许外部窗口事件
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                // 当前窗口不拦截任何触摸事件
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                // 窗口布局在整个屏幕内
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                // 接收窗口以外的触摸通知
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                // 允许窗口超出屏幕范围
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS

        windowLayoutParams.width = DisplayUtils.getScreenWidth(app)
        windowLayoutParams.height = DisplayUtils.getScreenHeight(app)
    }

    private fun setAndroid12SecurityAlpha() {
        // Runs only on Android 12 and later, where touches passing through an untrusted overlay
        // are blocked unless its alpha is at most the system's maximum obscuring opacity.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) return

        // 反射获取系统允许的最大遮挡透明度
        try {
            val inputManager = app.getSystemService(Context.INPUT_SERVICE) as InputManager
            val maxObscuringOpacity = (inputManager::class.java)
                .getDeclaredMethod("getMaximumObscuringOpacityForTouch")
                .invoke(inputManager)
            // If the method is missing or returns a non-Float, the exception is caught and alpha
            // keeps its default.
            windowLayoutParams.alpha = maxObscuringOpacity as Float
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun addEdgeLightingFloatView() {
        try {
            // The old view is removed first so only one overlay stays attached; a failed removal
            // is logged and ignored.
            effectContainerView?.let { windowManager.removeView(effectContainerView) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        effectContainerView = createEffectContainerView()

        // 添加悬浮窗的视图
        effectContainerView?.let {
            try {
                windowManager.addView(it, windowLayoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Drops every pending show and hide task; a light already shown then has no scheduled hide.
     */
    fun clearHandlerCallback() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun createEffectContainerView(): View {
        val layoutInflater = LayoutInflater.from(app)
        // Style values 0 to 4 pick a layout; null or any other value gives an empty View.
        return when (eventViewModel.edgeStyleChangeEvent.value) {
            0 -> {
                handleStyleBase(layoutInflater)
            }

            1 -> {
                handleStyleMultiLine(layoutInflater)
            }

            2 -> {
                handleStyleGlow(layoutInflater)
            }

            3 -> {
                handleStyleEcho(layoutInflater)
            }

            4 -> {
                handleStyleWave(layoutInflater)
            }

            else -> {
                View(app)
            }
        }
    }

    fun showLighting() {
        val duration = eventViewModel.edgeDurationChangeEvent.value
        // With no duration set, nothing happens at all.
        duration?.let {
            // Clearing first cancels a pending hide: with a 3 s duration, a second trigger at 2 s
            // keeps the light on until 5 s.
            handler.removeCallbacksAndMessages(null)
            // 显示氛围光效
            handler.post {
                eventViewModel.edgeLightShowEvent.value = true
            }
            Log.e("showLighting", "showLighting: 开始显示")
            // In always-show mode no hide is scheduled, so the light stays on.
            if (isAlwaysEdgeLightingShow()) return
            // x秒后隐藏，持续时间期间触发后会取消之前的隐藏任务
            handler.postDelayed({
                eventViewModel.edgeLightShowEvent.value = false
            }, duration * 1000L)
        }
    }

    /**
     * Clears pending tasks, including a show not yet run, then hides after a 500 ms delay rather
     * than at once.
     */
    fun hideLightingImmediately() {
        handler.removeCallbacksAndMessages(null)
        // 隐藏氛围光效
        handler.postDelayed({
            eventViewModel.edgeLightShowEvent.value = false
        }, 500)
    }
}
