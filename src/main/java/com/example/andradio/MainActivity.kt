/*
 * Builds the main screen in code, with a Stop button above a ListView of station names, and links
 * that screen to RadioPlayerService. The service is started and then bound, so Stop and the
 * lifecycle hooks can reach it through the binder, while a tapped station goes through
 * SharedViewModel instead. Stations load only after AdConfig.initialize calls back. They then fill
 * the shared list and the adapter in the same order.
 */
package com.example.andradio

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import com.example.andradio.config.AdConfig
import com.example.andradio.data.loadStations
import com.example.andradio.service.RadioPlayerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The start: a Stop button above the list of stations. Tapping a station plays it through the
 * service, which this screen starts and binds.
 */
class MainActivity : Activity() {
    /**
     * Null until the binding connects and again after a disconnect, so every use goes through ?.
     * and does nothing in between.
     */
    private var service: RadioPlayerService? = null
    /**
     * Lazy, so it is built on first use in onCreate, when the activity can serve as its context.
     */
    private val adapter by lazy { ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = (binder as RadioPlayerService.RadioPlayerBinder).getService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val stop = Button(this).apply {
            id = android.R.id.button1
            text = "Stop"
            setOnClickListener { service?.stopPlayback() }
        }
        val list = ListView(this).apply {
            id = android.R.id.list
            adapter = this@MainActivity.adapter
            // The position is the SharedViewModel index, because the adapter is filled from that
            // same list in the same order.
            setOnItemClickListener { _, _, position, _ -> SharedViewModel.getInstance().playStation(position) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(stop)
            addView(list)
        })

        val intent = Intent(this, RadioPlayerService::class.java)
        // Starting the service before binding keeps it running after unbindService in onDestroy; a
        // bound-only service would end then.
        startService(intent)
        bindService(intent, connection, BIND_AUTO_CREATE)
        // POST_NOTIFICATIONS exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        AdConfig.initialize(this) {
            // loadStations blocks, so it runs on the IO dispatcher; the results come back on Main.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val stations = withContext(Dispatchers.IO) { loadStations() }
                    // The shared list is set before the adapter shows any row, so a tap never
                    // names a station that isn't there yet.
                    SharedViewModel.getInstance().stations = stations
                    adapter.addAll(stations.map { it.name })
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The first onStart can come before the binding connects, and then this call does nothing.
        service?.setBackgroundState(false)
    }

    override fun onStop() {
        super.onStop()
        service?.setBackgroundState(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindService(connection)
    }
}
