/*
 * Hosts the app's two Compose screens in one activity and turns the Connect button into a running
 * TunnelVpnService. The main screen reads the saved server fields from SettingsRepository, and the
 * running flag and traffic counters from TunnelVpnService's flows. Connect checks host and
 * username, asks for the VPN permission if needed and then starts the service in the foreground;
 * Disconnect sends the stop action. request records what this activity itself asked for, so the
 * status line can show Connecting or a refusal before the service reports anything. The settings
 * screen loads each stored value once and writes them all back together on Save.
 */
package pelvorix.shadowferret.community.ui

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.text.format.Formatter
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pelvorix.shadowferret.community.R
import pelvorix.shadowferret.community.data.SettingsRepository
import pelvorix.shadowferret.community.data.dataStore
import pelvorix.shadowferret.community.vpn.TunnelVpnService

/**
 * The launcher screen: server, status, live traffic, the connect button and the ad banner, with the
 * settings screen in its place while that is open.
 */
class MainActivity : ComponentActivity() {

    /**
     * What this activity last asked for, kept apart from the service's own running flag: NONE at
     * launch or after a stop, CONNECTING once the service was started, REFUSED when the permission
     * dialog was declined.
     */
    private enum class Request { NONE, CONNECTING, REFUSED }

    /**
     * Compose state, so MainScreen recomposes when the permission callback or a button changes it;
     * it is not saved and resets to NONE when the activity is recreated.
     */
    private var request by mutableStateOf(Request.NONE)

    /**
     * Registered as a field because result launchers must be registered before the activity
     * starts. RESULT_OK goes straight to startTunnel(); any other result only marks the request
     * REFUSED and starts nothing.
     */
    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) startTunnel() else request = Request.REFUSED
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One repository over the shared settings store feeds both screens.
        val repository = SettingsRepository(dataStore)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // rememberSaveable keeps the choice of screen across a configuration change,
                    // unlike request above.
                    var settingsOpen by rememberSaveable { mutableStateOf(false) }
                    if (settingsOpen) {
                        SettingsScreen(repository) { settingsOpen = false }
                    } else {
                        MainScreen(repository) { settingsOpen = true }
                    }
                }
            }
        }
    }

    /**
     * Returns false with no side effects when host or username is empty, and MainScreen turns that
     * into the incomplete-settings dialog; port and password are not checked. Otherwise it either
     * launches the system permission dialog, whose answer arrives in vpnPermission, or starts the
     * tunnel at once.
     */
    private fun connect(host: String, username: String): Boolean {
        if (host.isEmpty() || username.isEmpty()) return false
        // prepare() gives null once the user has granted this app the VPN permission.
        val permissionIntent = VpnService.prepare(this)
        if (permissionIntent != null) vpnPermission.launch(permissionIntent) else startTunnel()
        return true
    }

    private fun startTunnel() {
        request = Request.CONNECTING
        // Setting request before the start lets the status read Connecting until isServiceRunning
        // turns true.
        startForegroundService(Intent(this, TunnelVpnService::class.java).setAction(TunnelVpnService.ACTION_START))
    }

    private fun stopTunnel() {
        request = Request.NONE
        // request returns to NONE at once, so after this the button reads Disconnect only while
        // isServiceRunning still reports true.
        startService(Intent(this, TunnelVpnService::class.java).setAction(TunnelVpnService.ACTION_STOP))
    }

    @Composable
    private fun MainScreen(repository: SettingsRepository, openSettings: () -> Unit) {
        // The empty initial values hold until the store's first emission, so for a moment the
        // screen shows the no-server label.
        val host by repository.hostFlow.collectAsState("")
        val port by repository.portFlow.collectAsState("")
        val username by repository.usernameFlow.collectAsState("")
        val running by TunnelVpnService.isServiceRunning.collectAsState()
        val rate by TunnelVpnService.trafficStats.collectAsState()
        val total by TunnelVpnService.totalTraffic.collectAsState()
        var showIncomplete by remember { mutableStateOf(false) }
        // A tunnel counts as active while the service says it runs or while this activity waits
        // for it, e.g. running=false with request=CONNECTING shows the Disconnect button.
        val active = running || request == Request.CONNECTING
        // running wins over request, so a running service shows Connected whatever request holds;
        // REFUSED keeps the error text until another press changes request.
        val status = when {
            running -> R.string.status_connected
            request == Request.CONNECTING -> R.string.status_connecting
            request == Request.REFUSED -> R.string.status_error
            else -> R.string.status_disconnected
        }

        Column(
            Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            // The port is shown as stored text, so an empty port gives "host:"; StartApp waits for
            // exactly this "host:" text.
            Text(if (host.isEmpty()) stringResource(R.string.label_no_server) else "$host:$port")
            Text("${stringResource(R.string.status_label)}: ${stringResource(status)}")
            Text(stringResource(R.string.label_live_traffic), style = MaterialTheme.typography.titleMedium)
            // The first of each pair is what came in through the tunnel, the second what went out.
            Text("${stringResource(R.string.label_download)}: ${size(rate.first)}/s (${size(total.first)})")
            Text("${stringResource(R.string.label_upload)}: ${size(rate.second)}/s (${size(total.second)})")
            // A press while active always stops, even in the middle of connecting; otherwise
            // connect() either starts the tunnel or raises the dialog.
            Button(
                onClick = { if (active) stopTunnel() else if (!connect(host, username)) showIncomplete = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(if (active) R.string.btn_disconnect else R.string.btn_connect))
            }
            OutlinedButton(onClick = openSettings, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.btn_settings))
            }
            // The factory runs once, when the view is created. The ad load runs on the activity's
            // lifecycleScope with the IO dispatcher, so it is cancelled with the activity rather
            // than with this composable.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        webViewClient = AdWebViewClient()
                        lifecycleScope.launch(Dispatchers.IO) { loadRemoteAd(this@apply) }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(120.dp),
            )
        }

        if (showIncomplete) {
            AlertDialog(
                onDismissRequest = { showIncomplete = false },
                confirmButton = { TextButton(onClick = { showIncomplete = false }, content = okButton) },
                title = incompleteTitle,
                text = incompleteMessage,
            )
        }
    }

    /**
     * Formats byte counts in the platform's short size style for the current locale, e.g. 1536
     * bytes shows as about 1.5 kB.
     */
    private fun size(bytes: Long): String = Formatter.formatShortFileSize(this, bytes)

    @Composable
    private fun SettingsScreen(repository: SettingsRepository, close: () -> Unit) {
        // The fields start empty and are replaced by stored values once the LaunchedEffect below
        // has read them; plain remember keeps unsaved edits only for the life of this composition.
        var host by remember { mutableStateOf("") }
        var port by remember { mutableStateOf("") }
        var username by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var dns by remember { mutableStateOf("") }
        var dnsSecondary by remember { mutableStateOf("") }
        // Stays on until the stored flag arrives.
        var dnsProtection by remember { mutableStateOf(true) }
        val scope = rememberCoroutineScope()
        // Keyed on repository, so it reads each flow's first value once per opening of the screen;
        // later store changes do not overwrite the fields being edited.
        LaunchedEffect(repository) {
            host = repository.hostFlow.first()
            port = repository.portFlow.first()
            username = repository.usernameFlow.first()
            password = repository.passwordFlow.first()
            dns = repository.dnsFlow.first()
            dnsSecondary = repository.dnsSecondaryFlow.first()
            dnsProtection = repository.dnsProtectionFlow.first()
        }
        // System back behaves like the Back button: it closes without saving.
        BackHandler(onBack = close)

        Column(
            Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = close) { Text(stringResource(R.string.btn_back)) }
                Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineSmall)
            }
            OutlinedTextField(host, { host = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.label_host)) })
            OutlinedTextField(port, { port = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.label_port)) })
            OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.label_username)) })
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.label_password)) },
                visualTransformation = PasswordVisualTransformation(),
            )
            OutlinedTextField(dns, { dns = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.label_dns)) })
            OutlinedTextField(dnsSecondary, { dnsSecondary = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.label_dns_secondary)) })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.label_dns_protection), Modifier.weight(1f))
                Switch(dnsProtection, { dnsProtection = it })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel discards the edits and writes nothing.
                OutlinedButton(onClick = close) { Text(stringResource(R.string.btn_cancel)) }
                // Writes all seven values in one call and closes only after the call returns, so
                // the main screen's flows already hold the new values when it comes back.
                Button(onClick = {
                    scope.launch {
                        repository.saveSettings(host, port, username, password, dns, dnsSecondary, dnsProtection)
                        close()
                    }
                }) { Text(stringResource(R.string.btn_save)) }
            }
        }
    }
}
