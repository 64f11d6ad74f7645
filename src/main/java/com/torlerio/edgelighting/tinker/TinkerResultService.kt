package com.torlerio.edgelighting.tinker

import com.tencent.tinker.lib.service.DefaultTinkerResultService
import com.tencent.tinker.lib.service.PatchResult
import com.tencent.tinker.lib.util.TinkerLog
import com.tencent.tinker.lib.util.TinkerServiceInternals
import com.torlerio.edgelighting.model.TinkerRestartEvent
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * Instead of killing the process like the default service, a successful patch is announced with
 * TinkerRestartEvent, and the Dart side decides when to restart.
 */
class TinkerResultService : DefaultTinkerResultService() {
    override fun onPatchResult(result: PatchResult?) {
        if (result == null) {
            TinkerLog.e(TAG, "TinkerResultService received null result")
            return
        }
        TinkerLog.i(TAG, "TinkerResultService received a result: %s", result.toString())
        TinkerServiceInternals.killTinkerPatchServiceProcess(applicationContext)
        if (result.isSuccess) {
            deleteRawPatchFile(File(result.rawPatchFilePath))
            EventBus.getDefault().post(TinkerRestartEvent())
        }
    }

    companion object {
        private const val TAG = "Tinker.TinkerResultService"
    }
}
