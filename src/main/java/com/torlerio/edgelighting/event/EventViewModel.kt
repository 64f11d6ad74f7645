/*
 * Groups the edge-lighting change events as UnPeekLiveData fields, one per setting, each typed by
 * the value it carries.
 */
package com.torlerio.edgelighting.event

import com.kunminx.architecture.ui.callback.UnPeekLiveData

/**
 * Not a ViewModel subclass, so its lifetime follows whoever creates and holds the instance.
 */
class EventViewModel {

    //发送是否应该显示边缘灯光
    val edgeLightShowEvent = UnPeekLiveData<Boolean>()

    // 改变边缘灯光颜色
    val edgeColorChangeEvent = UnPeekLiveData<String>()

    // 改变边缘灯光宽度
    val edgeStrokeWidthChangeEvent = UnPeekLiveData<Float>()

    // 改变边缘灯光透明度
    val edgeStrokeAlphaChangeEvent = UnPeekLiveData<Float>()

    // 改变边缘灯光圆角弧度
    val edgeScreenRadiusChangeEvent = UnPeekLiveData<Float>()

    // 改变边缘灯光样式
    val edgeStyleChangeEvent = UnPeekLiveData<Int>()

    // 改变边缘灯光持续时间
    val edgeDurationChangeEvent = UnPeekLiveData<Int>()

}
