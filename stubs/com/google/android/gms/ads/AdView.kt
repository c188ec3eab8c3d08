/*
 * Stand-in for the Google Mobile Ads SDK's ad view, which is not served: only the members that
 * renderAdItem uses. loadAd prints the request in place of the call to the ad server.
 */
package com.google.android.gms.ads

class AdView(private val adUnitId: String, private val width: Int, private val height: Int) {
    /** A blank ad unit id fails to load; any other loads. */
    fun loadAd(customTargeting: Map<String, String>, onLoaded: (Boolean) -> Unit) {
        println("ad request: $adUnitId ${width}x$height $customTargeting")
        onLoaded(adUnitId.isNotBlank())
    }

    // Nothing refreshes or holds resources in this stand-in.
    fun pause() {}
    fun resume() {}
    fun destroy() {}
}
