/*
 * Loads advertising settings once from a remote JSON file and answers later questions about
 * whether to show ads and which ad unit IDs to use. initialize fetches and parses the file on a
 * worker thread, stores the result in config, and then runs onConfigLoaded on the main thread,
 * whether the load worked or not. The getters only read config, so they return remote values only
 * after that callback. Before it, or after a failed load, they return their fallbacks.
 */
package com.example.andradio.config

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object AdConfig {
    private const val TAG = "AdConfig"
    private val CONFIG_URL get() = "${AppConfig.DATA_URL}/radios/hr/AdConfig.json"
    /**
     * The worker thread in initialize writes this and every getter reads it. It is reset to null
     * on an empty body or any exception, so a failed reload also drops earlier settings.
     */
    private var config: AdConfigData? = null

    fun initialize(context: Context, onConfigLoaded: () -> Unit) {
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(CONFIG_URL)
                .build()

            // Android does not allow network calls on the main thread, so the blocking execute()
            // runs on a plain thread started here.
            Thread {
                try {
                    val response = client.newCall(request).execute()
                    val jsonString = response.body?.string()
                    
                    if (jsonString != null) {
                        val gson = Gson()
                        // Malformed JSON makes Gson throw, and the catch below handles that the
                        // same way as an empty body.
                        config = gson.fromJson(jsonString, AdConfigData::class.java)
                        Log.d(TAG, "=== Ad Configuration Loaded ===")
                        Log.d(TAG, "Display Ads: ${config?.settings?.displayAds}")
                        Log.d(TAG, "Test Mode: ${config?.settings?.testMode}")
                        Log.d(TAG, "Interstitial Threshold: ${config?.settings?.thresholdForInterstitial}")
                        
                        // Posting to the main looper lets the callback touch UI.
                        Handler(Looper.getMainLooper()).post {
                            onConfigLoaded()
                        }
                    } else {
                        Log.e(TAG, "Empty response from server")
                        config = null
                        Handler(Looper.getMainLooper()).post {
                            onConfigLoaded()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to load remote config", e)
                    config = null
                    Handler(Looper.getMainLooper()).post {
                        onConfigLoaded()
                    }
                }
            }.start()
        } catch (e: Exception) {
            // Only setup failures before the thread starts land here, and then the callback runs
            // at once on the caller's thread instead of being posted.
            Log.e(TAG, "Error initializing AdConfig", e)
            config = null
            onConfigLoaded()
        }
    }

    fun shouldDisplayAds(): Boolean {
        // No config, or no settings block, gives false, so ads stay off until a load succeeds.
        val result = config?.settings?.displayAds ?: false
        Log.d(TAG, "shouldDisplayAds() returning: $result")
        return result
    }

    fun isTestMode(): Boolean {
        val result = config?.settings?.testMode ?: false
        Log.d(TAG, "isTestMode() returning: $result")
        return result
    }

    fun getThresholdForInterstitial(): Int {
        return config?.settings?.thresholdForInterstitial ?: 4
    }

    fun getAppId(): String {
        // Test mode picks the test block of IDs, otherwise the production block. A missing block
        // or field falls back to the fixed string. The banner and interstitial getters make the
        // same choice.
        val ids = if (isTestMode()) config?.test else config?.production
        return when {
            isTestMode() -> ids?.appId ?: "ca-app-pub-0000000000000000~0000000000"
            else -> ids?.appId ?: config?.production?.appId ?: "ca-app-pub-0000000000000000~0000000000"
        }.also { result ->
            Log.d(TAG, "getAppId() returning: $result")
        }
    }

    fun getBannerId(): String {
        val ids = if (isTestMode()) config?.test else config?.production
        return when {
            isTestMode() -> ids?.bannerId ?: "ca-app-pub-0000000000000000/0000000001"
            else -> ids?.bannerId ?: config?.production?.bannerId ?: "ca-app-pub-0000000000000000/0000000001"
        }.also { result ->
            Log.d(TAG, "getBannerId() returning: $result")
        }
    }

    fun getInterstitialId(): String {
        val ids = if (isTestMode()) config?.test else config?.production
        return when {
            isTestMode() -> ids?.interstitialId ?: "ca-app-pub-0000000000000000/0000000002"
            else -> ids?.interstitialId ?: config?.production?.interstitialId ?: "ca-app-pub-0000000000000000/0000000002"
        }.also { result ->
            Log.d(TAG, "getInterstitialId() returning: $result")
        }
    }
}
