/*
 * Describes one available update in two parts: full-APK fields (URL, version code, size, MD5,
 * forced flag) and patch fields, where only the patch URL, tinker id and APK version name may be
 * null.
 */
package com.torlerio.edgelighting.model

/**
 * As a data class, equals, hashCode and copy use every field listed below.
 */
data class Version(
    val forcedUpgrade: Boolean,                // 是否强制更新
    val apkUrl: String,                        // 服务器上的apk下载地址
    val apkVersionCode: Int,                   // 应用的版本
    val apkDescription: String,                // 升级描述
    val apkSize: Int,                          // apk大小
    val apkMD5: String,                        // apk的md5校验
    val patcherUrl: String?,                   // 服务器上的补丁下载地址
    val tinkerId: String?,                     // 补丁发布的 tinkerId
    val patcherApkVersionName: String?,        // 补丁文件所属的apk的versionName
    val patcherVersionCode: Int,               // 补丁版本
    val patcherApkVersionCode: Int,            // 补丁apk对应的版本
    val forcePatch: Boolean,                   // 补丁是否强制更新
    val restartApp: Boolean                    // 补丁更新后是否重启应用
)
