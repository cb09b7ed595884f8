package jp.velledor.watchsnipe

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiddenPageTest {
    @Test fun loadsTheItemPageAndEvaluatesAScript() {
        Stage.site()
        val page = HiddenPage(RuntimeEnvironment.getApplication(), null)
        page.load("https://auctions.yahoo.co.jp/jp/auction/x100000001")
        Stage.until("load") { page.loadFinished }
        var got: String? = null
        page.eval("(function(){return document.title+'|'+document.getElementById('inputPrice').value})()") { got = it }
        Stage.until("eval") { got != null }
        assertEquals("Yahoo!オークション - ヴィンテージ 腕時計 手巻き|1100", got)
        page.close()
    }
}
