package com.example.andradio.config

object AppConfig {
    /**
     * Station list endpoint, fetched by loadStations.
     */
    const val STATIONS_URL = "https://radio-data.example/radios/hr/hr_stations.json"
}
