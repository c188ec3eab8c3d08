/*
 * The start: does the host app's part under Robolectric with the payload file -Dpayload and the
 * page's navId -DnavId. Each render's frame goes to target/gam-frame-N.png.
 */
package com.torlanix.cms.dcplugin.gam

import android.view.View
import androidx.compose.ui.ImageComposeScene
import com.designcloud.app.androiduicore.plugin.pluginSDK.DCViewModel
import com.designcloud.app.androiduicore.plugin.pluginSDK.IPluginEventEmitter
import com.designcloud.app.androiduicore.plugin.pluginSDK.WidgetPluginContext
import com.designcloud.app.androiduicore.presentation.navigation.NavRoute
import com.designcloud.app.androiduicore.presentation.navigation.ScreenData
import com.torlanix.core.shared.preferences.designcloud.plugin.DCGamPluginPrefs
import java.io.File
import org.jetbrains.skia.Image
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Renders the page once and leaves composition, as the host does; gives the frame. */
fun renderPage(plugin: GamPlugin, payload: Map<String, Any?>): Image {
    // Each call composes the plugin fresh in a 400x400 scene and hands it a new View on the
    // Robolectric application.
    val scene = ImageComposeScene(400, 400) { plugin.render(View(RuntimeEnvironment.getApplication()), payload) }
    // Frames at 0, 16 and 32 ms let effects from the first composition run, and let any state they
    // set recompose before the kept frame.
    repeat(3) { scene.render(it * 16_000_000L) }
    // close() disposes the composition and runs every onDispose, as leaving the page does.
    return scene.render(50_000_000L).also { scene.close() }
}

@RunWith(RobolectricTestRunner::class)
class GamPluginExample {
    @Test
    fun run() {
        // plain() turns the JSON into maps, lists and scalars, the shapes GamPluginPayload.fromMap
        // casts to.
        @Suppress("UNCHECKED_CAST")
        val payload = JSONObject(File(System.getProperty("payload")).readText()).plain() as Map<String, Any?>
        val plugin = GamPlugin()
        println("${plugin.name} ${plugin.version}")
        // Without -DnavId the route's navId is null.
        val screen = ScreenData(NavRoute(System.getProperty("navId")))
        plugin.onCreate(WidgetPluginContext(object : IPluginEventEmitter {}, DCViewModel(screen)))
        val prefs = DCGamPluginPrefs(RuntimeEnvironment.getApplication())
        for (frame in 1..2) {
            // The target directory must exist, or writeBytes throws; encodeToData writes PNG by
            // default.
            File("target/gam-frame-$frame.png").writeBytes(renderPage(plugin, payload).encodeToData()!!.bytes)
            // Prints both stored display times after each render; a time that was never written
            // prints null.
            println("render $frame: popUp ${prefs.popUpLastDisplayTime}, floating ${prefs.floatingLastDisplayTime}")
        }
        plugin.onDestroy()
    }

    /**
     * JSONObject.NULL becomes null, so a JSON null adUnitId reaches fromMap as a null String?.
     */
    private fun Any?.plain(): Any? = when (this) {
        is JSONObject -> keys().asSequence().associateWith { get(it).plain() }
        is JSONArray -> (0 until length()).map { get(it).plain() }
        JSONObject.NULL -> null
        else -> this
    }
}
