/*
 * Runs one background sync pass through SyncHelper.performSync and maps its boolean result to a
 * WorkManager result, asking for a retry when the pass fails.
 */
package com.sollevio.agrofacil

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SyncWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        Log.d("SyncWorker", "=== doWork() started ===")
        val success = SyncHelper.performSync(applicationContext)
        Log.d("SyncWorker", "=== doWork() finished, success=$success ===")
        return if (success) Result.success() else Result.retry()
    }
}
