package com.example.andradio

import com.example.andradio.data.RadioStation
import com.example.andradio.service.RadioPlayerService

/**
 * Keeps the loaded stations and which one plays, shared by the screen and the service's
 * notification buttons. Stations play through RadioPlayerService.
 */
class SharedViewModel private constructor() {
    var stations: List<RadioStation> = emptyList()
    private var currentIndex = 0

    fun playStation(index: Int) {
        val station = stations.getOrNull(index) ?: return
        currentIndex = index
        RadioPlayerService.instance?.playStation(station)
    }

    // Both wrap around at either end of the list; with no stations loaded they do nothing.
    fun playNextStation() {
        if (stations.isNotEmpty()) playStation((currentIndex + 1) % stations.size)
    }

    fun playPreviousStation() {
        if (stations.isNotEmpty()) playStation(Math.floorMod(currentIndex - 1, stations.size))
    }

    companion object {
        private val instance = SharedViewModel()

        fun getInstance() = instance
    }
}
