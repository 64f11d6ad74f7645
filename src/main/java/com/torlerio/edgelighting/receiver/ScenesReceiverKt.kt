/*
 * Extra keys and reason values that ScenesReceiver matches against its incoming broadcasts.
 */
@file:JvmName("ScenesReceiverKt")

package com.torlerio.edgelighting.receiver

const val SYSTEM_HOME_KEY = "homekey"
const val SYSTEM_HOME_RECENT_APPS = "recentapps"
const val SYSTEM_GESTURE_HOME_KEY = "fs_gesture"
const val SYSTEM_REASON = "reason"
const val HEADSET_STATE = "state"
