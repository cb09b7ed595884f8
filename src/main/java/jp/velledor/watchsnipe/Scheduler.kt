/*
 * Turns a Snipe into AlarmManager alarms and back out again. schedule sets the fire alarm and,
 * when it applies, the 30-minute notice; cancel removes both. Each alarm is a broadcast
 * PendingIntent built by alarm() from the receiver class and the snipe id, so the same arguments
 * always rebuild a matching intent. Snipe times are on the server clock and go through
 * Clock.toLocal before they are handed to the system. startNow starts SnipeService with the id,
 * whether or not an alarm fired.
 */
package jp.velledor.watchsnipe

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 予約のアラーム（発射・終了30分前の知らせ）と、入札サービスの起動 */
object Scheduler {
    /** 終了のこれだけ前に、無料の回数切れを知らせる（NoticeReceiver） */
    private const val NOTICE_BEFORE_MS = 30 * 60 * 1000L

    /** fireAt（サーバ時計）に AlarmReceiver、本番の予約中なら終了30分前に NoticeReceiver */
    fun schedule(ctx: Context, s: Snipe) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val fire = alarm(ctx, AlarmReceiver::class.java, s.id)
        // fireAt is on the server clock, so it is converted to device time before it is passed to
        // the system.
        val at = Clock.toLocal(ctx, s.fireAt)
        // 正確なアラームが許されていなければ、多少ずれても動くアラームにする
        if (am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, fire)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, fire)
        // For example, an endAt of 10:00 gives a notice at 9:30. The notice is set only for real
        // waiting snipes whose notice time is still ahead.
        val noticeAt = s.endAt - NOTICE_BEFORE_MS
        if (!s.dryRun && s.status == Snipe.STATUS_WAITING && noticeAt > Clock.now(ctx))
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Clock.toLocal(ctx, noticeAt),
                alarm(ctx, NoticeReceiver::class.java, s.id))
    }

    fun cancel(ctx: Context, s: Snipe) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // This works because alarm() rebuilds an equal PendingIntent: same request code, same
        // receiver class.
        am.cancel(alarm(ctx, AlarmReceiver::class.java, s.id))
        am.cancel(alarm(ctx, NoticeReceiver::class.java, s.id))
    }

    /** 入札サービスを前面で起動する。システムに断られたら例外のまま返す */
    fun startNow(ctx: Context, id: Long) {
        ctx.startForegroundService(Intent(ctx, SnipeService::class.java).putExtra("snipe_id", id))
    }

    /**
     * The request code comes from the id, and the receiver class sits in the Intent, so the fire
     * and notice alarms of one snipe stay apart. FLAG_UPDATE_CURRENT refreshes the extras when the
     * alarm is rescheduled.
     */
    private fun alarm(ctx: Context, cls: Class<out BroadcastReceiver>, id: Long): PendingIntent =
        PendingIntent.getBroadcast(ctx, id.toInt(), Intent(ctx, cls).putExtra("snipe_id", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
