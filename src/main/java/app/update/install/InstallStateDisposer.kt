/*
 * Forwards each install state update to a wrapped listener, then passes itself to a dispose
 * callback once the status is terminal.
 */
package app.update.install

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus

internal class InstallStateDisposer(
    val listener: InstallStateUpdatedListener,
    val disposeAction: (InstallStateDisposer) -> Unit
) : InstallStateUpdatedListener {
    override fun onStateUpdate(state: InstallState) {
        listener.onStateUpdate(state)

        // Any status not listed here leaves the wrapper attached for further updates.
        when (state.installStatus()) {
            InstallStatus.CANCELED,
            InstallStatus.DOWNLOADED,
            InstallStatus.FAILED,
            InstallStatus.UNKNOWN -> disposeAction(this)
        }
    }
}
