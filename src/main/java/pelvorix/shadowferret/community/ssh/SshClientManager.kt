/*
 * Runs one SSH tunnel at a time. start() first tears down any earlier client, then builds a MINA
 * SshClient that reads no host config and no key files, connects, logs in with the password and
 * opens a dynamic forwarding tracker on the given loopback port, publishing each outcome on
 * status. The three volatile fields hold the current client, session and proxy. close() detaches
 * all three before closing them, so the identity checks in start() and in the session close
 * listener can tell whether their own attempt is still current. stop() ends in Disconnected, a
 * failed start() in Error.
 */
package pelvorix.shadowferret.community.ssh

import android.content.Context
import android.util.Log
import java.io.Closeable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.keyprovider.KeyIdentityProvider
import org.apache.sshd.common.util.io.PathUtils
import org.apache.sshd.common.util.net.SshdSocketAddress
import pelvorix.shadowferret.community.R

/**
 * Logs in to an SSH server with a password and serves a SOCKS5 proxy on 127.0.0.1 through that
 * session (dynamic port forwarding, as `ssh -D` does).
 */
class SshClientManager(private val context: Context) {

    companion object {
        private const val TAG = "SshClientManager"
        /**
         * Bounds the TCP connect and the authentication exchange separately, so one attempt can
         * block for about twenty seconds before it fails.
         */
        private const val TIMEOUT_MS = 10_000L
    }

    private val _status = MutableStateFlow<SshStatus>(SshStatus.Disconnected)
    val status: StateFlow<SshStatus> = _status.asStateFlow()

    /**
     * Volatile so that a stop() on another thread sees the objects a blocked start() has just
     * published, and the reverse; each field is null whenever no tunnel is up.
     */
    @Volatile private var client: SshClient? = null
    @Volatile private var session: ClientSession? = null
    @Volatile private var proxy: Closeable? = null

    /**
     * Blocks until the proxy listens or the attempt fails, so call it off the main thread. A running
     * tunnel is closed first, so the status passes through Disconnected before Connected again.
     */
    fun start(host: String, port: Int, username: String, password: String, localPort: Int) {
        close()
        _status.value = SshStatus.Disconnected
        Log.i(TAG, context.getString(R.string.log_ssh_init))
        // Android has no user.home; MINA looks for ~/.ssh there when the client is set up.
        PathUtils.setUserHomeFolderResolver { context.filesDir.toPath() }
        val sshClient = SshClient.setUpDefaultClient().apply {
            // The EMPTY resolver and EMPTY_KEYS_PROVIDER keep MINA from reading ssh config or
            // default key files, so the password added below is the only identity offered.
            hostConfigEntryResolver = HostConfigEntryResolver.EMPTY
            keyIdentityProvider = KeyIdentityProvider.EMPTY_KEYS_PROVIDER
        }
        // Published before the blocking connect, so a stop() that arrives meanwhile can close a
        // client that is still waiting in connect or auth.
        client = sshClient
        try {
            sshClient.start()
            Log.i(TAG, context.getString(R.string.log_ssh_connecting, host, port))
            val sshSession = sshClient.connect(username, host, port).verify(TIMEOUT_MS).session
            session = sshSession
            Log.i(TAG, context.getString(R.string.log_ssh_established))
            Log.i(TAG, context.getString(R.string.log_ssh_auth, username))
            sshSession.addPasswordIdentity(password)
            try {
                sshSession.auth().verify(TIMEOUT_MS)
            } catch (e: Exception) {
                Log.e(TAG, context.getString(R.string.log_ssh_auth_failed, e.message))
                throw e
            }
            Log.i(TAG, context.getString(R.string.log_ssh_auth_success))
            Log.i(TAG, context.getString(R.string.log_ssh_socks_start, localPort))
            // The tracker is kept only as a Closeable; closing it in close() stops the local SOCKS
            // listener before the session itself is closed.
            proxy = sshSession.createDynamicPortForwardingTracker(SshdSocketAddress("127.0.0.1", localPort))
            // A session that drops later, and not through stop(), is reported as an error.
            sshSession.addCloseFutureListener {
                // close() nulls session before it closes anything, so a close caused by stop() or
                // a restart fails this identity check and reports nothing.
                if (session === sshSession) _status.value = SshStatus.Error(context.getString(R.string.log_ssh_stopped))
            }
            _status.value = SshStatus.Connected
            Log.i(TAG, context.getString(R.string.log_ssh_active, localPort))
        } catch (e: Exception) {
            // Some failures carry no message, so the exception's class name is used instead, e.g.
            // a bare SshException is reported as "SshException".
            val message = e.message ?: e.javaClass.simpleName
            Log.e(TAG, context.getString(R.string.log_ssh_unknown_error, message))
            // After a stop() during the attempt this client is no longer current and stays silent.
            if (client === sshClient) {
                close()
                _status.value = SshStatus.Error(message)
            }
        }
    }

    fun stop() {
        Log.i(TAG, context.getString(R.string.log_ssh_stopping))
        close()
        _status.value = SshStatus.Disconnected
        Log.i(TAG, context.getString(R.string.log_ssh_stopped))
    }

    private fun close() {
        // Snapshots and clears the fields before closing, so the listener and the checks in
        // start() already see the tunnel as gone. Each close is wrapped on its own, so one that
        // throws never leaves the others open. The order is proxy, then the session (closed at
        // once rather than gracefully), then the client.
        val sshClient = client
        val sshSession = session
        val socksProxy = proxy
        client = null
        session = null
        proxy = null
        runCatching { socksProxy?.close() }
        runCatching { sshSession?.close(true) }
        runCatching { sshClient?.stop() }
    }
}
