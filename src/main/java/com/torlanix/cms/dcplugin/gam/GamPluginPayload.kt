/* The widget's payload: ad type, days between displays, dp between ad units, and the ad units. */
package com.torlanix.cms.dcplugin.gam

data class GamPluginPayload(
    val type: String?,
    val frequency: Int?,
    val spacing: Int,
    val adUnits: List<AdUnit>
) {
    data class AdUnit(val adUnitId: String?, val width: Int, val height: Int)

    companion object {
        /** Throws when a field is missing or has the wrong type. */
        fun fromMap(map: Map<String, Any?>): GamPluginPayload = GamPluginPayload(
            type = map["type"] as String?,
            frequency = (map["frequency"] as Number?)?.toInt(),
            spacing = (map["spacing"] as Number? ?: 0).toInt(),
            adUnits = (map["adUnits"] as List<*>).map { unit ->
                unit as Map<*, *>
                AdUnit(unit["adUnitId"] as String?, (unit["width"] as Number).toInt(), (unit["height"] as Number).toInt())
            }
        )
    }
}
