/*
 * Binds local data to the signed-in user: a blank id only reports the local router count;
 * otherwise auto-push is paused, data from another account is wiped, the cloud copy is restored if
 * needed, then reconciled, pushed and pruned.
 */
package com.obtelin.ticket.data.cloud

/** [CloudSyncService.ensureAccountData] 中 withContext 内执行的块。 */
internal class EnsureAccountDataBlock(
    private val userId: String,
    private val service: CloudSyncService
) {
    suspend operator fun invoke(): Result<Int> {
        val s = service
        if (userId.isBlank()) return Result.success(s.routerRepo.listRouters().size)
        // Released in the finally block, so the push collector stays idle even if a step throws.
        s.holdAutoPush()
        try {
            // 1) 本地归属与当前登录用户不符 → 清空本地业务数据
            val foreign = s.localDataIsForeign(userId)
            if (foreign) {
                s.routerRepo.wipeAllBusinessData()
                s.prefs.lastCloudBackupMs = 0L
                s.prefs.activationDecided = false
            }
            s.prefs.dataAccountId = userId

            // 2) 清空后或本地为空 → 从云端拉取恢复
            if (foreign || s.routerRepo.listRouters().isEmpty()) {
                // Failures here and below are swallowed, so the result is success with whatever
                // local count remains.
                runCatching { s.pullAndRestore(true) }
            }

            // 3) 无条件与云端对账
            runCatching { s.routerRepo.reconcileFromCloud() }
            // 4) 本地路由器推送到云端
            runCatching { s.routerRepo.pushLocalRoutersToCloud() }
            // 5) 清理重复的云端路由器记录
            runCatching { s.routerRepo.pruneDuplicateCloudRouters() }
            val count = s.routerRepo.listRouters().size
            return Result.success(count)
        } finally {
            s.releaseAutoPush()
        }
    }
}
