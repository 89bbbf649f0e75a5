package com.example.andradio.config

/**
 * The ad settings as AdConfig.json holds them. Every field may be absent, so each is nullable and
 * AdConfig's getters fall back per field.
 */
data class AdConfigData(
    val settings: AdSettings?,
    val test: AdIds?,
    val production: AdIds?
)

data class AdSettings(
    val displayAds: Boolean?,
    val testMode: Boolean?,
    val thresholdForInterstitial: Int?
)

data class AdIds(
    val appId: String?,
    val bannerId: String?,
    val interstitialId: String?
)
