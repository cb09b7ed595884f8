/*
 * Starts the bid for the snipe id in the alarm broadcast via Scheduler; if starting throws, it
 * posts a notification asking the user to bid by hand.
 */
package jp.velledor.watchsnipe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** アラームの発火を受けて、該当する予約の入札を開始する */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getLongExtra("snipe_id", -1L)
        // A missing extra yields -1, so any non-positive id is ignored.
        if (id <= 0L) return
        try {
            Scheduler.startNow(ctx, id)
        } catch (_: Exception) {
            // 開始できなかったら、手動での入札を促す結果通知を出す
            val s = SnipeStore.get(ctx, id) ?: return
            val name = s.title.ifEmpty { s.aid }.take(24)
            Notif.result(
                ctx, s,
                "入札の準備ができませんでした：$name",
                "スマホの設定でアプリの動きが止められているようです。電池の設定でウォッチスナイプを「制限なし」にしてください。今回は商品ページから手動で入札してください"
            )
        }
    }
}
