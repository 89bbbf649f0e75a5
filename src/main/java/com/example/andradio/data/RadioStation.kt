package com.example.andradio.data

/** One station of the list: the name shown to the user and the stream that plays. */
data class RadioStation(
    val name: String,
    val streamUrl: String
)

/** The station list as hr_stations.json holds it. */
data class RadioStationsResponse(
    val stations: List<RadioStation>
)
