/*
 * Handles the alarm that fires before a snipe ends. It loads that snipe and warns the user only if
 * the snipe is still active, real (not a dry run), waiting, and the user is neither a member nor
 * has free uses left.
 */
package jp.velledor.watchsnipe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** ────────────────────────────────────────────────────────────────────
 *  終了前のアラームで呼ばれる。無料の自動入札の回数が残っていない非会員に、
 *  このままでは自動で入札しないことを知らせる。
 * ──────────────────────────────────────────────────────────────────── */
class NoticeReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing extra gives -1, and if the lookup returns null the receiver does nothing.
        val id = intent.getLongExtra("snipe_id", -1)
        val s = SnipeStore.get(ctx, id) ?: return
        // アラーム発火時点の状態で判定する
        if (!s.active || s.dryRun || s.status != Snipe.STATUS_WAITING) return
        if (Membership.isMember(ctx) || Membership.remaining(ctx) > 0) return
        Funnel.hit(ctx, "quota_warn_notice")
        val name = s.title.ifEmpty { s.aid }
        // Passing "notice" as buyFrom adds the join button and tells MainActivity where the tap
        // came from.
        Notif.result(ctx, s,
            "まもなく終了：このままでは自動で入札しません",
            "「$name」は約30分後に終了します。無料の自動入札の回数を使い切っているので、このままでは入札しません。会員になると自動で入札します（月500円・年5,000円）。",
            "notice")
    }
}
