/*
 * Runs stored snipes one at a time in a foreground service. Each start command adds an id to a
 * queue, and next() takes ids in order. next() skips missing or inactive snipes, marks late fire
 * alarms as missed, and hands the rest to a Bidder. The Bidder either bids or, in the settle
 * phase, checks the result. The done callback saves the outcome through record, posts a
 * notification, reschedules the snipe if it is still active, releases the bidder and calls next()
 * again. The service stops once the queue is empty.
 */
package jp.velledor.watchsnipe

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** 予約を1件ずつ走らせる前面サービス。発射なら入札、だめ押し後なら結果の確認 */
class SnipeService : Service() {
    private val queue = ArrayDeque<Long>()
    private var bidder: Bidder? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notif.ensure(this)
        startForeground(Notif.ID_WORKING, Notif.working(this, "入札の準備中"))
        val id = intent?.getLongExtra("snipe_id", -1L) ?: -1L
        // Ids of 0 or below and ids already queued are not added. The service still enters the
        // foreground, and if no bidder is running, next() may stop it at once.
        if (id > 0 && id !in queue) queue.add(id)
        if (bidder == null) next()
        return START_NOT_STICKY
    }

    private fun next() {
        val id = queue.removeFirstOrNull()
        if (id == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        val s = SnipeStore.get(this, id)
        // A missing or inactive entry is dropped, and the queue moves on to the next id.
        if (s == null || !s.active) { next(); return }
        val name = s.title.ifEmpty { s.aid }.take(24)
        // 終わった後に届いた発射のアラームは、間に合わなかったとして閉じる
        if (s.phase == Snipe.PHASE_FIRE && s.endAt > 0 && Clock.now(this) > s.endAt) {
            s.status = Snipe.STATUS_MISSED
            s.result = "終了時刻を過ぎてから動いたので入札しませんでした"
            SnipeStore.put(this, s)
            Notif.result(this, s, "${Snipe.label(s.status)}：$name", s.result)
            next()
            return
        }
        val log = StepLog().apply { markStart() }
        val b = Bidders.forSnipe(this, log)
        bidder = b
        // A snipe in PHASE_SETTLE only checks who won; every other phase runs the bidding.
        val settle = s.phase == Snipe.PHASE_SETTLE
        s.status = if (settle) Snipe.STATUS_SETTLING else Snipe.STATUS_RUNNING
        SnipeStore.put(this, s)
        startForeground(Notif.ID_WORKING, Notif.working(this,
            (if (settle) "結果を確かめています：" else "入札の操作中：") + name))
        // record runs first so that the notification shows the new status. Rescheduling happens
        // only while the snipe is active. bidder is cleared before next(), so the following start
        // command does not wait on a finished run.
        val done = { out: BidOutcome ->
            record(s, out, log)
            Notif.result(this, s, "${Snipe.label(s.status)}：$name", out.detail)
            if (s.active) Scheduler.schedule(this, s)
            b.close()
            bidder = null
            next()
        }
        if (settle) b.settle(s, done)
        else b.run(s, {
            // Called for each bid placed: it counts the bid and, except in dry runs, uses up one
            // free bid.
            s.bids++
            if (!s.dryRun) Membership.consumeOne(this)
        }, done)
    }

    /** 結果を予約に書き込み、次の段取り（状態・発射時刻）を決めて保存する */
    private fun record(s: Snipe, out: BidOutcome, log: StepLog) {
        // Only known values are copied over: a positive price, a positive endAt and a bid count of
        // 0 or more.
        out.state?.let { st ->
            if (st.price > 0) s.price = st.price
            if (st.endAt > 0) s.endAt = st.endAt
            if (st.bids >= 0) s.itemBids = st.bids
        }
        s.result = out.detail
        if (s.dryRun) s.log = log.toString()
        // The store is read again here, so a cancel pressed in MainActivity during the run is not
        // overwritten.
        s.status = statusFor(out)
        // 取り消しは、走っている間に押されてもそのまま残す
        if (SnipeStore.get(this, s.id)?.status == Snipe.STATUS_CANCELED) s.status = Snipe.STATUS_CANCELED
        when (s.status) {
            // A leading bid is checked again SETTLE_AFTER_MS after the end, for example 60 s after
            // a 10:00:00 end.
            Snipe.STATUS_WATCHING -> { s.phase = Snipe.PHASE_SETTLE; s.fireAt = s.endAt + SETTLE_AFTER_MS }
            Snipe.STATUS_WAITING -> {
                if (out.code == "continue") s.windows++
                s.phase = Snipe.PHASE_FIRE
                // The next fire time is endAt minus the lead, but never earlier than now. For
                // example, a new end of 10:05:00 with a 5 s lead fires at 10:04:55, or at once if
                // that time has passed.
                s.fireAt = maxOf(s.endAt - s.leadSec * 1000L, Clock.now(this))
            }
        }
        SnipeStore.put(this, s)
    }

    companion object {
        /** 終了からこれだけ待って、勝ち負けを確かめに行く */
        const val SETTLE_AFTER_MS = 60_000L

        /** 結果の code を予約の状態にする */
        fun statusFor(out: BidOutcome): String = when (out.code) {
            "reached_confirm" -> Snipe.STATUS_DONE
            "highest", "sniped_full" -> Snipe.STATUS_WATCHING
            "ended" -> when (out.state?.won) {
                // An ended auction with an unknown winner becomes STATUS_UNKNOWN, not lost.
                true -> Snipe.STATUS_WON
                false -> Snipe.STATUS_LOST
                null -> Snipe.STATUS_UNKNOWN
            }
            "over_budget" -> Snipe.STATUS_OVER_BUDGET
            "quota" -> Snipe.STATUS_QUOTA
            // 次の延長の区切りでまた入れる／まだ終わっていなければ新しい終了に向けて発射し直す
            "continue", "open" -> Snipe.STATUS_WAITING
            else -> Snipe.STATUS_FAILED
        }
    }
}
