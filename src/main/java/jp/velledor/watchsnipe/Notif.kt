/*
 * Sets up two channels, a low-importance one for progress and a high-importance one for results,
 * and builds the notifications. working() only returns an ongoing notification for the caller to
 * show. result() ensures the channels, then posts under a per-snipe id, so each snipe replaces
 * only its own earlier result. Tapping either kind opens MainActivity.
 */
package jp.velledor.watchsnipe

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** 通知チャンネルと通知の生成 */
object Notif {
    /**
     * Channel ids persist on the device. A renamed id creates a new channel, and the user's
     * settings stay with the old one.
     */
    private const val CH_WORK = "work"     // 入札の準備中
    private const val CH_RESULT = "result" // 入札の結果
    /**
     * Result ids for non-negative snipe ids start at 100, so they do not clash with this id.
     */
    const val ID_WORKING = 1
    const val EXTRA_BUY_FROM = "buy_from"  // 「会員になる」から MainActivity へ渡す案内の出どころ

    /**
     * Recreating an existing channel id does not change its importance, so calling this before
     * every post is harmless.
     */
    fun ensure(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CH_WORK, "入札の準備中",
                NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(
            NotificationChannel(CH_RESULT, "入札の結果",
                NotificationManager.IMPORTANCE_HIGH))
    }

    /**
     * Every tap shares one PendingIntent, since the request code and intent are always the same.
     */
    private fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 0, Intent(ctx, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /** 「いま何をしているか」を示す通知 */
    fun working(ctx: Context, text: String): Notification = NotificationCompat
        .Builder(ctx, CH_WORK)
        .setSmallIcon(R.drawable.ic_stat)
        .setContentTitle("ウォッチスナイプ")
        .setContentText(text)
        .setOngoing(true)              // 消せない通知
        .setContentIntent(openApp(ctx))
        .build()

    /** 入札の結果などの通知。タップでアプリを開く＋商品ページへのボタン。
     *  buyFrom があるときは「会員になる」ボタンも足す */
    fun result(ctx: Context, s: Snipe, title: String, text: String,
               buyFrom: String? = null) {
        ensure(ctx)
        // Example: snipe id 1234567 gives 34567 + 100 = 34667.
        val id = (s.id % 100000).toInt() + 100  // スナイプごとの通知 ID
        val b = NotificationCompat.Builder(ctx, CH_RESULT)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx))
        // 「商品ページ」：ItemActivity で開く
        b.addAction(0, "商品ページ", PendingIntent.getActivity(
            ctx, id, Intent(ctx, ItemActivity::class.java).putExtra("url", s.url),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        // Extras are ignored when PendingIntents are matched, so the join action needs its own
        // request code (id + 50000) to avoid overwriting the product-page intent. With SINGLE_TOP,
        // an activity already on top receives the intent instead of a new copy starting.
        if (buyFrom != null) b.addAction(0, "会員になる",
            PendingIntent.getActivity(ctx, id + 50000,
                Intent(ctx, MainActivity::class.java).putExtra(EXTRA_BUY_FROM, buyFrom)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        // If posting throws SecurityException, the notification is silently dropped.
        try { NotificationManagerCompat.from(ctx).notify(id, b.build()) } catch (_: SecurityException) {}
    }
}
