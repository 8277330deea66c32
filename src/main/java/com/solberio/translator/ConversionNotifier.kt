/*
 * Builds and posts the two notifications of a conversion batch: an ongoing, low-importance
 * progress notification under PROGRESS_ID and a one-off completion notice under DONE_ID, each on
 * its own channel. Titles and counts come from a BatchSnapshot. The post and cancel helpers catch
 * every exception, so a notification failure never breaks the caller. Tapping either notification
 * opens MainActivity.
 */
package com.solberio.translator

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object ConversionNotifier {
    const val CHANNEL_PROGRESS = "conversion_progress"
    const val CHANNEL_DONE = "conversion_done"
    const val PROGRESS_ID = 1410
    const val DONE_ID = 1411

    /**
     * Creating a channel that already exists does not reset its importance or sound, so this can
     * be called before every post.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_PROGRESS,
                "转换进度",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "在后台显示批量视频转 MP3 的进度"
                // The progress channel is silenced, since it is reposted on every progress change.
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_DONE,
                "转换完成提醒",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "整批视频全部转换结束后提醒一次"
                enableVibration(false)
                setShowBadge(true)
            }
        )
    }

    fun buildProgress(context: Context, snapshot: BatchSnapshot?): Notification {
        // A null snapshot gives 0%, a total of 0 and the single-video title with its generic name.
        val progress = snapshot?.overallProgress?.coerceIn(0, 100) ?: 0
        val total = snapshot?.total ?: 0
        // Failed jobs count as finished steps, so the step number keeps advancing after a failure.
        val finishedSteps = snapshot?.let { it.completedCount + it.failedCount } ?: 0
        val current = snapshot?.currentJob
        // With total 5, 2 completed and 1 failed, the title shows 4/5 and the text shows 3/5.
        val title = when {
            total <= 1 -> "正在转换 · ${current?.sourceName ?: "视频音轨"}"
            current != null -> "正在转换 ${finishedSteps + 1}/$total · ${current.sourceName}"
            else -> "正在转换 · $total 个视频"
        }
        val text = when {
            total <= 1 -> "$progress% · 正在转换音频…"
            else -> "$progress% · 已完成 $finishedSteps/$total"
        }
        // setOnlyAlertOnce keeps frequent re-notifies from alerting again, and setOngoing stops
        // the user from swiping the notification away.
        return Notification.Builder(context, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_stat_conversion)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openIntent(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setProgress(100, progress, false)
            .build()
    }

    fun buildCompleted(context: Context, snapshot: BatchSnapshot): Notification {
        val total = snapshot.total
        val completed = snapshot.completedCount
        val failed = snapshot.failedCount
        // With total 3, 2 completed and 1 failed, the last branch is chosen. With total 1 and
        // completed 0, the second branch is chosen.
        val text = when {
            total <= 1 && completed == 1 -> "视频已转换为 MP3"
            total <= 1 -> "这条视频没有转换完成"
            failed == 0 -> "共 $total 条视频，已全部转换完成"
            else -> "共 $total 条，$completed 条完成，$failed 条未完成"
        }
        return Notification.Builder(context, CHANNEL_DONE)
            .setSmallIcon(R.drawable.ic_stat_conversion)
            .setContentTitle("扎啤！我已转换完成")
            .setContentText(text)
            .setContentIntent(openIntent(context))
            .setAutoCancel(true)
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_STATUS)
            .build()
    }

    /**
     * Both notifications share request code 0, so they share one PendingIntent. CLEAR_TOP with
     * SINGLE_TOP brings an existing MainActivity forward rather than stacking a new one.
     */
    private fun openIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun postProgress(context: Context, snapshot: BatchSnapshot?) {
        try {
            ensureChannels(context)
            context.getSystemService(NotificationManager::class.java)
                .notify(PROGRESS_ID, buildProgress(context, snapshot))
        } catch (_: Exception) {
        }
    }

    fun postCompleted(context: Context, snapshot: BatchSnapshot) {
        try {
            ensureChannels(context)
            val manager = context.getSystemService(NotificationManager::class.java)
            // The progress notification is removed first, so only the completion notice remains.
            manager.cancel(PROGRESS_ID)
            manager.notify(DONE_ID, buildCompleted(context, snapshot))
        } catch (_: Exception) {
        }
    }

    fun cancelProgress(context: Context) {
        try {
            context.getSystemService(NotificationManager::class.java).cancel(PROGRESS_ID)
        } catch (_: Exception) {
        }
    }

    /**
     * Removes both the progress and the completion notification.
     */
    fun cancelAll(context: Context) {
        try {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.cancel(PROGRESS_ID)
            manager.cancel(DONE_ID)
        } catch (_: Exception) {
        }
    }
}
