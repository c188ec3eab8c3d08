/*
 * Runs GamPlugin through renderPage under Robolectric and checks two results of a render: the ad
 * requests AdView printed, and which rows at x 5 were painted. The default payload has three
 * 100x50 units spaced 10, with no id on the middle one. At the scene's density of 1 the test
 * expects slots at y 0–49 and 60–109, so the id-less unit gets no request and takes no room.
 * isDueForDisplay is checked on its own, with explicit times in ms.
 */
package com.torlanix.cms.dcplugin.gam

import com.designcloud.app.androiduicore.plugin.pluginSDK.DCViewModel
import com.designcloud.app.androiduicore.plugin.pluginSDK.WidgetPluginContext
import com.designcloud.app.androiduicore.presentation.navigation.NavRoute
import com.designcloud.app.androiduicore.presentation.navigation.ScreenData
import com.torlanix.core.shared.preferences.designcloud.plugin.DCGamPluginPrefs
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.jetbrains.skia.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GamPluginTest {
    private val prefs = DCGamPluginPrefs(RuntimeEnvironment.getApplication())

    private fun started(screenInfo: Any?) = GamPlugin().apply { onCreate(WidgetPluginContext(null, DCViewModel(screenInfo))) }

    private fun unit(id: String?) = mapOf("adUnitId" to id, "width" to 100, "height" to 50)

    private fun payload(type: String, adUnits: Any? = listOf(unit("/1/a"), unit(null), unit("/1/b"))) =
        mapOf("type" to type, "spacing" to 10, "adUnits" to adUnits)

    /** Renders the page: what was printed, and which of the rows ys are drawn. */
    private fun render(plugin: GamPlugin, payload: Map<String, Any?>, vararg ys: Int): Pair<String, List<Boolean>> {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Swapping System.out around renderPage collects the lines that AdView.loadAd prints.
        System.setOut(PrintStream(out))
        val frame = Bitmap.makeFromImage(renderPage(plugin, payload))
        System.setOut(stdout)
        // Unpainted pixels read 0 in ARGB, so any nonzero color at column 5 means a slot covers
        // that row.
        return out.toString().trim() to ys.map { frame.getColor(5, it) != 0 }
    }

    @Test
    fun rendersEachAdUnitSpacedWithThePageNavId() {
        val plugin = started(ScreenData(NavRoute("home")))
        val (out, drawn) = render(plugin, payload("banner"), 25, 55, 85, 115)
        assertEquals("ad request: /1/a 100x50 {screenName=home}\nad request: /1/b 100x50 {screenName=home}", out)
        assertEquals(listOf(true, false, true, false), drawn)
        plugin.onDestroy()
        assertTrue(render(started(null), payload("banner")).first.endsWith("{screenName=}"))
    }

    @Test
    fun malformedPayloadShowsNothing() {
        // A string for adUnits makes the List cast in fromMap throw; the test expects no request
        // and no painted row.
        assertEquals("" to listOf(false), render(started(null), payload("banner", adUnits = "none"), 25))
    }

    @Test
    fun popUpIsThrottledOnceItLeavesAndBannerIsNot() {
        val plugin = started(null)
        repeat(2) { assertEquals(listOf(true), render(plugin, payload("banner"), 25).second) }
        // Banner renders leave both stored times unset.
        assertTrue(prefs.popUpLastDisplayTime == null && prefs.floatingLastDisplayTime == null)
        assertEquals(listOf(true), render(plugin, payload("popUp"), 25).second)
        assertTrue(prefs.popUpLastDisplayTime != null)
        // The second pop-up on the same plugin, right after the first stored its time, prints and
        // paints nothing.
        assertEquals("" to listOf(false), render(plugin, payload("popUp"), 25))
    }

    @Test
    fun isDueForDisplayRules() {
        fun due(type: String?, frequency: Int?, now: Long) = GamPlugin().isDueForDisplay(type, prefs, frequency, now)
        val day = 24 * 60 * 60 * 1000L
        assertTrue(due("popUp", 1, day + 1))
        prefs.popUpLastDisplayTime = day
        prefs.floatingLastDisplayTime = 2 * day
        for ((type, last) in listOf("popUp" to day, "floating" to 2 * day)) {
            // With frequency 2 and the last display at one day, a now of 3 days is not due but 3
            // days plus 1 ms is, so the gap must exceed the period.
            assertFalse(due(type, 2, last + 2 * day))
            assertTrue(due(type, 2, last + 2 * day + 1))
            // A null frequency acts as one day here.
            assertFalse(due(type, null, last + day))
            assertTrue(due(type, null, last + day + 1))
        }
        // A banner is due at any time here, while the unknown type video and a null type are not
        // due even nine days on.
        assertTrue(due("banner", 1, day))
        assertFalse(due("video", 1, 9 * day))
        assertFalse(due(null, 1, 9 * day))
    }
}
