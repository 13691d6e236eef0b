/*
 * Runs SshClientManager against a real MINA server on loopback under Robolectric. One test pushes
 * bytes through the SOCKS5 port to an echo server and checks that stop() closes the listener. The
 * other checks that a wrong password and a closed port both end in Error. Each test gets a fresh
 * server, and tearDown stops the manager before the server.
 */
package pelvorix.shadowferret.community.ssh

import androidx.test.core.app.ApplicationProvider
import java.io.DataInputStream
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pelvorix.shadowferret.community.PASSWORD
import pelvorix.shadowferret.community.USER
import pelvorix.shadowferret.community.startEchoServer
import pelvorix.shadowferret.community.startSshServer

@RunWith(RobolectricTestRunner::class)
class SshClientManagerTest {
    private val sshServer = startSshServer()
    private val manager = SshClientManager(ApplicationProvider.getApplicationContext())

    @After
    fun tearDown() {
        manager.stop()
        sshServer.stop(true)
    }

    @Test
    fun servesSocksThroughTheSessionUntilStopped() {
        val echo = startEchoServer()
        manager.start("127.0.0.1", sshServer.port, USER, PASSWORD, 10808)
        assertEquals(SshStatus.Connected, manager.status.value)
        // Matches the English text of log_ssh_active, so changing that string resource breaks this
        // assertion.
        assertTrue(ShadowLog.getLogsForTag("SshClientManager").any { it.msg == "SSH tunnel active, SOCKS5 on 127.0.0.1:10808" })

        Socket("127.0.0.1", 10808).use { socket ->
            val out = socket.getOutputStream()
            val input = DataInputStream(socket.getInputStream())
            // The greeting and IPv4 CONNECT as TcpSession sends them.
            out.write(byteArrayOf(5, 1, 0))
            assertArrayEquals(byteArrayOf(5, 0), ByteArray(2).also { input.readFully(it) })
            // CONNECT request: version 5, command 1, reserved 0, address type 1 (IPv4), then four
            // address bytes and the port, 10 bytes in all.
            out.write(ByteBuffer.allocate(10).put(5).put(1).put(0).put(1).put(byteArrayOf(127, 0, 0, 1)).putShort(echo.localPort.toShort()).array())
            // Byte 1 of the 10-byte reply is the status, and 0 means success.
            assertEquals(0, ByteArray(10).also { input.readFully(it) }[1].toInt())
            out.write("ping".toByteArray())
            assertEquals("ping", String(ByteArray(4).also { input.readFully(it) }))
        }

        manager.stop()
        assertEquals(SshStatus.Disconnected, manager.status.value)
        // Nothing listens on the port any more once stop() has returned.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 10808) }
    }

    @Test
    fun wrongPasswordOrNoServerIsAnError() {
        manager.start("127.0.0.1", sshServer.port, USER, "wrong", 10808)
        assertTrue(manager.status.value is SshStatus.Error)

        // Binding port 0 and closing at once yields a port that nothing listens on.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Calling start() again without stop() also exercises the close() at its beginning.
        manager.start("127.0.0.1", closedPort, USER, PASSWORD, 10808)
        assertTrue(manager.status.value is SshStatus.Error)
    }
}
