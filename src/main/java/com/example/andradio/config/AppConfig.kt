package com.example.andradio.config

object AppConfig {
    /**
     * The data server; the system property andradio.data.url points the app at another one.
     */
    val DATA_URL: String
        get() = System.getProperty("andradio.data.url", "https://radio-data.example")

    /**
     * Station list endpoint, fetched by loadStations.
     */
    val STATIONS_URL get() = "$DATA_URL/radios/hr/hr_stations.json"
}
