/*
 * Runs a VPN service that routes the device's traffic through an SSH connection and exposes its
 * state and traffic counters as shared flows. ACTION_START shows the foreground notification and
 * starts three coroutines. The first reacts to network changes by starting SSH or tearing down the
 * interface. The second reacts to SSH status by building or closing the TUN interface. The third
 * polls the packet processor for stats. Building and teardown share this service's monitor and a
 * generation counter, so a teardown that wins the race is never undone by a late build.
 */
package pelvorix.shadowferret.community.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import pelvorix.shadowferret.community.R
import pelvorix.shadowferret.community.data.SettingsRepository
import pelvorix.shadowferret.community.data.dataStore
import pelvorix.shadowferret.community.ssh.SshClientManager
import pelvorix.shadowferret.community.ssh.SshStatus
import pelvorix.shadowferret.community.ui.MainActivity

class TunnelVpnService : VpnService() {

    /**
     * The SupervisorJob keeps one failing collector or poller from cancelling the other
     * coroutines, and the IO dispatcher suits the blocking settings reads and interface setup.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var settingsRepository: SettingsRepository
    private var sshClientManager: SshClientManager? = null
    private lateinit var networkMonitor: NetworkMonitor
    /**
     * This is written under the service lock but read without it by the stats poller, which runs
     * on another IO thread.
     */
    @Volatile private var packetProcessor: PacketProcessor? = null

    @Volatile private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Guards startVpn so a repeated ACTION_START does not launch a second set of collectors; only
     * stopVpn clears it.
     */
    private var isRunning = false

    // Each teardown counts one up, so an interface that an earlier Connected asked for and a
    // teardown has overtaken is not built.
    @Volatile private var interfaceGeneration = 0

    companion object {
        private const val TAG = "TunnelVpnService"
        private const val CHANNEL_ID = "tunnel_shadow"
        private const val NOTIFICATION_ID = 1
        const val ACTION_START = "pelvorix.shadowferret.community.START"
        const val ACTION_STOP = "pelvorix.shadowferret.community.STOP"

        private val _isServiceRunning = MutableStateFlow(false)
        val isServiceRunning: StateFlow<Boolean> = _isServiceRunning.asStateFlow()

        /**
         * Holds the first two values of the latest getAndResetStats result, sampled about once a
         * second, and drops to 0 to 0 whenever no processor exists.
         */
        private val _trafficStats = MutableStateFlow<Pair<Long, Long>>(0L to 0L)
        val trafficStats: StateFlow<Pair<Long, Long>> = _trafficStats.asStateFlow()

        /**
         * Takes the third value of the stats result; unlike trafficStats, it keeps its last value
         * when the processor is gone.
         */
        private val _totalTraffic = MutableStateFlow<Pair<Long, Long>>(0L to 0L)
        val totalTraffic: StateFlow<Pair<Long, Long>> = _totalTraffic.asStateFlow()
    }

    override fun onCreate() {
        super.onCreate()
        settingsRepository = SettingsRepository(dataStore)
        sshClientManager = SshClientManager(this)
        networkMonitor = NetworkMonitor(this)
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_title),
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    private fun showNotification() {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_content))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()

        // From API 34, startForeground needs an explicit foreground service type, so this passes
        // the special-use type.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, so neither branch runs and the service stays
        // started without a tunnel.
        when (intent?.action) {
            ACTION_START -> {
                showNotification()
                startVpn()
            }
            ACTION_STOP -> {
                stopVpn()
            }
        }
        return START_STICKY
    }

    private fun startVpn() {
        if (isRunning) return
        isRunning = true

        // Start Network Monitor
        serviceScope.launch {
            // collectLatest cancels a still-running startSsh if connectivity flips before it
            // finishes.
            networkMonitor.isOnline.collectLatest { isOnline ->
                if (isOnline) {
                    Log.i(TAG, getString(R.string.log_net_online))
                    startSsh()
                } else {
                    Log.i(TAG, getString(R.string.log_net_offline))
                    stopVpnInterface()
                }
            }
        }

        // Observe SSH status to bring up VPN interface
        serviceScope.launch {
            // Error and Disconnected only close the interface while SSH is left to its manager, so
            // a later Connected rebuilds the tunnel through establishVpnInterface.
            sshClientManager?.status?.collectLatest { status ->
                when (status) {
                    is SshStatus.Connected -> {
                        establishVpnInterface()
                    }
                    is SshStatus.Error -> {
                        Log.e(TAG, "SSH Error: ${status.message}")
                        stopVpnInterface()
                    }
                    is SshStatus.Disconnected -> {
                        stopVpnInterface()
                    }
                }
            }
        }

        // Stats poller
        serviceScope.launch {
            while (isActive) {
                delay(1000)
                // getAndResetStats clears the processor's counters, so each sample covers roughly
                // the last second only.
                val stats = packetProcessor?.getAndResetStats()
                if (stats != null) {
                    _trafficStats.value = stats.first to stats.second
                    _totalTraffic.value = stats.third
                } else {
                    _trafficStats.value = 0L to 0L
                }
            }
        }
    }

    suspend fun startSsh() {
        try {
            val host = settingsRepository.hostFlow.first()
            val portStr = settingsRepository.portFlow.first()
            val username = settingsRepository.usernameFlow.first()
            val password = settingsRepository.passwordFlow.first()

            if (host.isEmpty() || username.isEmpty()) {
                Log.e(TAG, "Host or Username is empty")
                return
            }

            // A non-numeric or empty port such as "abc" falls back to 22; 10808 is the local port
            // that the PacketProcessor later forwards to.
            val port = portStr.toIntOrNull() ?: 22
            sshClientManager?.start(host, port, username, password, 10808)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start SSH", e)
        }
    }

    fun establishVpnInterface() {
        // The generation is read before launching, so a teardown in between can be detected: with
        // 3 captured and a teardown raising it to 4, the check inside the lock returns without
        // building.
        val generation = interfaceGeneration
        serviceScope.launch {
            try {
                // An existing interface is reused as is, so repeated Connected events only
                // re-report the running state.
                if (vpnInterface != null) {
                    _isServiceRunning.value = true
                    return@launch
                }

                val dns = settingsRepository.dnsFlow.first()
                val dnsSecondary = settingsRepository.dnsSecondaryFlow.first()
                val dnsProtection = settingsRepository.dnsProtectionFlow.first()

                val builder = Builder()
                    .setSession(getString(R.string.vpn_session_name))
                    .addAddress("10.0.0.1", 24)
                    .addDnsServer(dns)
                    .addDnsServer(dnsSecondary)
                    .addRoute("0.0.0.0", 0)
                    .setMtu(1500)

                // Exclude this app from the VPN
                builder.addDisallowedApplication(packageName)

                // The teardown takes the same lock, so it waits for an interface being built here
                // and then closes it.
                synchronized(this@TunnelVpnService) {
                    if (generation != interfaceGeneration) return@launch
                    // establish returns null when the app is not prepared as the VPN, for example
                    // after another VPN took over or permission was revoked.
                    vpnInterface = builder.establish()

                    if (vpnInterface != null) {
                        // Any earlier processor is stopped before its reference is replaced, so
                        // two processors never read the same descriptor.
                        packetProcessor?.stop()
                        packetProcessor = PacketProcessor(
                            vpnInterface!!,
                            "127.0.0.1",
                            10808,
                            listOf(dns, dnsSecondary),
                            dnsProtection,
                            this@TunnelVpnService
                        )
                        packetProcessor?.start()
                        Log.i(TAG, "VPN established. DNS: $dns, $dnsSecondary, Protection: $dnsProtection")
                    } else {
                        Log.e(TAG, "Builder.establish() returned null")
                    }
                    _isServiceRunning.value = vpnInterface != null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to establish VPN interface", e)
                // A failure while reading settings or building leaves isServiceRunning false, even
                // if an interface was partly set up.
                _isServiceRunning.value = false
            }
        }
    }

    /**
     * This locks the same monitor as the synchronized block in establishVpnInterface, so closing
     * and building never interleave.
     */
    @Synchronized
    fun stopVpnInterface() {
        // Bumping the generation first makes any build queued before this teardown skip itself
        // once it gets the lock.
        interfaceGeneration++
        packetProcessor?.stop()
        packetProcessor = null
        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing VPN interface", e)
        }
        vpnInterface = null
        // This is set false under the lock, so observers never see true after the interface is
        // closed.
        _isServiceRunning.value = false
    }

    private fun stopVpn() {
        Log.i(TAG, getString(R.string.log_ssh_stopping))
        isRunning = false
        _isServiceRunning.value = false
        // cancelChildren stops the collectors and poller but leaves the scope usable, so a later
        // ACTION_START can launch them again; onDestroy cancels the scope itself.
        serviceScope.coroutineContext.cancelChildren()
        stopVpnInterface()
        sshClientManager?.stop()
        // The notification is removed before stopSelf, so no stale ongoing notification outlives
        // the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope first stops the collectors from rebuilding the interface after it
        // is closed below.
        serviceScope.cancel()
        // The system can destroy the service without ACTION_STOP, e.g. when the VPN is revoked.
        stopVpnInterface()
        sshClientManager?.stop()
    }
}
