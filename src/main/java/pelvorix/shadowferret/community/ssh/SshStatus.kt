/*
 * The three states an SshClientManager publishes; Error carries a reason.
 */
package pelvorix.shadowferret.community.ssh

sealed class SshStatus {
    data object Connected : SshStatus()
    data class Error(val message: String) : SshStatus()
    data object Disconnected : SshStatus()
}
