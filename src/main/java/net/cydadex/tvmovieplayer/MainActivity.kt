/*
 * Hosts the Compose UI and ties the application's storage repository to the lifecycle: observation
 * runs between onStart and onStop, and every resume rereads permission state and drives.
 */
package net.cydadex.tvmovieplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    private val app: TvPlayerApplication
        get() = application as TvPlayerApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { TvPlayerApp(app = app) }
    }

    override fun onStart() {
        super.onStart()
        app.storageRepository.startObserving()
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on each resume because permission can change while the activity is paused.
        app.storageRepository.refreshPermissionState()
        app.storageRepository.refreshDrivesSync()
    }

    override fun onStop() {
        app.storageRepository.stopObserving()
        super.onStop()
    }
}
