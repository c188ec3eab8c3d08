/*
 * Decides whether a Google Ad Manager widget may show and renders its ad units in a vertical
 * column. The host calls onCreate first to store the event emitter and the page's navId, then
 * render decodes the payload map into a GamPluginPayload asynchronously. The display check
 * compares the payload type and daily frequency against the last display times kept in
 * DCGamPluginPrefs. Those times are written back when the rendered ad leaves composition, which
 * throttles the next check.
 */
package com.torlanix.cms.dcplugin.gam

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.designcloud.app.androiduicore.plugin.pluginSDK.IPluginEventEmitter
import com.designcloud.app.androiduicore.plugin.pluginSDK.IWidgetPlugin
import com.designcloud.app.androiduicore.plugin.pluginSDK.WidgetPluginContext
import com.designcloud.app.androiduicore.presentation.navigation.ScreenData
import com.torlanix.ads.google.data.GoogleAdLoadingStatus
import com.torlanix.ads.google.data.toNyGoogleAdItem
import com.torlanix.core.shared.preferences.designcloud.plugin.DCGamPluginPrefs
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class GamPlugin : IWidgetPlugin {

    override val name: String = "@91app-design-cloud/google-ad-manager"
    override val version: String = "1.0.0"

    /**
     * Both fields are set once in onCreate and only read later, so render relies on onCreate
     * having run first.
     */
    private var eventEmitter: IPluginEventEmitter? = null
    private var navId: String? = null

    override fun onCreate(context: WidgetPluginContext) {
        eventEmitter = context.eventEmitter
        // Capture the containing page's navId so each ad item can forward it as screenName.
        navId = (context.dcViewModel?.currentScreenInfo as? ScreenData)?.navRoute?.navId
    }

    /**
     * Pop-up and floating ads are allowed only when more than frequencyPerDay whole days have
     * passed since their stored last display time; a missing time counts as 0, so a first display
     * always passes. For example, frequencyPerDay 2 gives 172,800,000 ms, and a null frequency
     * gives one day.
     */
    fun isDueForDisplay(
        type: String?,
        prefs: DCGamPluginPrefs,
        frequencyPerDay: Int?,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        // Throttle window between displays in milliseconds.
        val frequencyIntervalMs = (frequencyPerDay ?: 1) * (24 * 60 * 60 * 1000L)

        // Last popup/floating display time from local storage
        val lastDisplayMs: Long = when (type) {
            "popUp" -> prefs.popUpLastDisplayTime
            "floating" -> prefs.floatingLastDisplayTime
            else -> null
        } ?: 0L

        // The comparison is strict, so exactly one interval after the last display is still too
        // soon. Banners skip throttling, and any other or null type is never shown.
        return when (type) {
            "popUp", "floating" ->
                now - lastDisplayMs > frequencyIntervalMs
            "banner" -> true
            else -> false
        }
    }

    @Composable
    override fun render(view: View, payload: Map<String, Any?>?) {
        val context = view.context
        // Decoding restarts whenever the payload map changes, and the state holds null until it
        // finishes or when decoding fails.
        val payloadState = produceState<GamPluginPayload?>(
            initialValue = null,
            key1 = payload,
            producer = { value = decodePayloadForRender(payload) }
        )
        val prefs = remember { DCGamPluginPrefs(context) }

        // 決策可以顯示嗎?
        val isDueForDisplay = remember(payloadState.value?.type) {
            // This is keyed on the type only, so it runs once with a null type (result false) and
            // again after decoding fills in the type. A change in frequency alone does not re-run
            // the check.
            val currentPayload = payloadState.value
            isDueForDisplay(currentPayload?.type, prefs, currentPayload?.frequency)
        }

        // Shown tracking for the current display decision
        LaunchedEffect(isDueForDisplay) {
            if (isDueForDisplay) {
                snapshotFlow { payloadState.value }.filterNotNull().first()
            }
        }

        // Returning here skips every effect and remember call below it, so a throttled ad neither
        // renders nor updates its stored display time.
        if (!isDueForDisplay) {
            return
        }

        // A payload that is still decoding or failed to decode renders nothing.
        val currentPayload = payloadState.value ?: return

        // Record the display time when the ad leaves composition
        DisposableEffect(Unit) {
            // The time is stored when the ad leaves composition, not when it first appears. The
            // next check therefore measures its interval from that moment, and banners store
            // nothing.
            onDispose {
                val shownAt = System.currentTimeMillis()
                when (payloadState.value?.type) {
                    "popUp" -> prefs.popUpLastDisplayTime = shownAt
                    "floating" -> prefs.floatingLastDisplayTime = shownAt
                }
            }
        }

        // Map ad units to GAM ad items
        val adItems = remember(payloadState.value?.adUnits) {
            // The list is rebuilt only when the adUnits reference changes.
            payloadState.value?.adUnits?.map { it.toNyGoogleAdItem() } ?: emptyList()
        }

        val lifecycleOwner = LocalLifecycleOwner.current

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(currentPayload.spacing.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Ad units that map to null are skipped but keep their position, so adUnitIndex always
            // matches the unit's index in adUnits.
            adItems.forEachIndexed { adUnitIndex, nyGoogleAdItem ->
                if (nyGoogleAdItem != null) {
                    val adStatusListener = remember(payloadState) {
                        { status: GoogleAdLoadingStatus ->
                            // Failed pop-up and floating ads need no handling here
                            if (status == GoogleAdLoadingStatus.FAIL &&
                                (payloadState.value?.type == "floating" || payloadState.value?.type == "popUp")
                            ) {
                            }
                        }
                    }
                    // This falls back to an empty name when the page's screen info held no
                    // ScreenData or navId.
                    val screenName = navId ?: ""
                    renderAdItem(
                        nyItem = nyGoogleAdItem,
                        config = currentPayload,
                        adUnitIndex = adUnitIndex,
                        screenName = screenName,
                        lifecycleOwner = lifecycleOwner,
                        adStatusListener = adStatusListener
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // no-op
    }

    companion object {
        /**
         * Any exception thrown by GamPluginPayload.fromMap is caught and turned into null, so a
         * malformed payload hides the widget instead of crashing composition.
         */
        private fun decodePayloadForRender(payload: Map<String, Any?>?): GamPluginPayload? {
            return payload?.let { payloadMap ->
                runCatching {
                    GamPluginPayload.fromMap(payloadMap)
                }.getOrNull()
            }
        }
    }
}
