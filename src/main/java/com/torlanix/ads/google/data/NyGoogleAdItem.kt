/* One Google ad to load and show: its ad unit id and its size in dp. */
package com.torlanix.ads.google.data

import com.torlanix.cms.dcplugin.gam.GamPluginPayload

enum class GoogleAdLoadingStatus { SUCCESS, FAIL }

data class NyGoogleAdItem(val adUnitId: String, val width: Int, val height: Int)

/** A unit with no usable ad unit id gives null. */
fun GamPluginPayload.AdUnit.toNyGoogleAdItem(): NyGoogleAdItem? =
    adUnitId?.takeIf { it.isNotBlank() }?.let { NyGoogleAdItem(it, width, height) }
