/* Stand-in for the host app's plug-in SDK, which is not served: only the members that GamPlugin uses. */
package com.designcloud.app.androiduicore.plugin.pluginSDK

import android.view.View
import androidx.compose.runtime.Composable

interface IWidgetPlugin {
    val name: String
    val version: String
    fun onCreate(context: WidgetPluginContext)

    @Composable
    fun render(view: View, payload: Map<String, Any?>?)
    fun onDestroy()
}

interface IPluginEventEmitter

/** The page's view model; currentScreenInfo holds a ScreenData on a page with a route. */
class DCViewModel(val currentScreenInfo: Any?)

class WidgetPluginContext(val eventEmitter: IPluginEventEmitter?, val dcViewModel: DCViewModel?)
