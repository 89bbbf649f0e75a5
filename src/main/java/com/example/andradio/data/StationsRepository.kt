/*
 * Fetches the station list JSON from AppConfig.STATIONS_URL with the shared client, parses it with
 * Moshi into RadioStationsResponse and returns its stations. Any failure surfaces as a thrown
 * Exception rather than an empty list.
 */
package com.example.andradio.data

import com.example.andradio.config.AppConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun loadStations(): List<RadioStation> {
    return try {
        val request = Request.Builder()
            .url(AppConfig.STATIONS_URL)
            .build()
        
        val response = StationsRepository.client.newCall(request).execute()
        val jsonString = response.body?.string() ?: throw Exception("Empty response from server")
        
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        
        val jsonAdapter = moshi.adapter(RadioStationsResponse::class.java)
        val stationsResponse = jsonAdapter.fromJson(jsonString)
        
        stationsResponse?.stations ?: throw Exception("Failed to parse stations data")
        
    } catch (e: Exception) {
        // Every failure, including the two thrown above, is wrapped with the original as cause,
        // e.g. "Failed to load stations: Empty response from server".
        throw Exception("Failed to load stations: ${e.message}", e)
    }
}

object StationsRepository {
    /** Shared by every station load, so connections are reused. */
    val client = OkHttpClient()
}
