/*
 * Shows one ad slot at the ad's size, as a solid placeholder since Compose for desktop has no
 * AndroidView, and loads the ad with screenName in its request. The ad view follows lifecycleOwner.
 */
package com.torlanix.cms.dcplugin.gam

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdView
import com.torlanix.ads.google.data.GoogleAdLoadingStatus
import com.torlanix.ads.google.data.NyGoogleAdItem

@Composable
fun renderAdItem(
    nyItem: NyGoogleAdItem,
    config: GamPluginPayload,
    adUnitIndex: Int,
    screenName: String,
    lifecycleOwner: LifecycleOwner,
    adStatusListener: (GoogleAdLoadingStatus) -> Unit
) {
    // Changing nyItem, screenName or lifecycleOwner disposes the old AdView and builds and loads a
    // new one; other recompositions keep it.
    DisposableEffect(nyItem, screenName, lifecycleOwner) {
        val adView = AdView(nyItem.adUnitId, nyItem.width, nyItem.height)
        // The loaded flag maps to SUCCESS or FAIL; the AdView shown here calls back inside loadAd,
        // before the observer below exists.
        adView.loadAd(mapOf("screenName" to screenName)) { loaded ->
            adStatusListener(if (loaded) GoogleAdLoadingStatus.SUCCESS else GoogleAdLoadingStatus.FAIL)
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) adView.pause()
            if (event == Lifecycle.Event.ON_RESUME) adView.resume()
        }
        // On an owner that is already resumed, the registry replays ON_CREATE, ON_START and
        // ON_RESUME to the new observer, so resume() runs at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer first keeps later pause or resume events off the destroyed
            // view.
            lifecycleOwner.lifecycle.removeObserver(observer)
            adView.destroy()
        }
    }
    // A 100x50 item gives a 100x50 dp light gray box, drawn whether or not the ad loaded.
    Box(Modifier.size(nyItem.width.dp, nyItem.height.dp).drawBehind { drawRect(Color.LightGray) })
}
