package dev.brirenia.hub

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        cleanupStaleUpdate(this)
        // The launch extras only pick the initial screen here; `open_settings`
        // seeds the refresh counter that is handed to HubScreen.
        val startIntent = intent
        // `== true` turns a missing intent into false.
        val openZenOnStart = startIntent?.getBooleanExtra("open_zen", false) == true
        val openSettingsOnStart = startIntent?.getBooleanExtra("open_settings", false) == true

        setContent {
            var showZenGarden by remember { mutableStateOf(openZenOnStart) }
            var showAppManager by remember { mutableStateOf(false) }
            // Starts at 1 when the launch asks for settings, so HubScreen gets a non-zero request
            // on first show. Each return from the manager adds one, so repeated requests still
            // pass a new value.
            var serviceRefreshRequest by remember { mutableIntStateOf(if (openSettingsOnStart) 1 else 0) }

            // If both flags are set, the garden wins over the app manager.
            if (showZenGarden) {
                GardenScreen(onBack = { showZenGarden = false })
            } else if (showAppManager) {
                AppManagerScreen(
                    onBack = { showAppManager = false },
                    onOpenServiceSettings = {
                        showAppManager = false
                        serviceRefreshRequest += 1
                    },
                )
            } else {
                HubScreen(
                    onOpenGarden = { showZenGarden = true },
                    onOpenManager = { showAppManager = true },
                    serviceRefreshRequest = serviceRefreshRequest,
                )
            }
        }
    }
}
