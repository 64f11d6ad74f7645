/*
 * Top-level lazy shortcuts to AppLike's companion state, usable only after onCreate.
 */
@file:JvmName("AppLikeKt")

package com.torlerio.edgelighting

val app by lazy { AppLike.instance }

val mmkv by lazy { AppLike.mmkv }

val eventViewModel by lazy { AppLike.eventViewModelInstance }
