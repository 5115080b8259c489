package studio.elraria.khaterehbazi.tv.update

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat

import kotlinx.coroutines.flow.MutableStateFlow

import studio.elraria.khaterehbazi.tv.telemetry.Report

/**
 * Receives the status of the install session that [AppUpdater] commits. When the installer needs
 * the viewer's consent it starts the installer's confirmation screen; every other status is final
 * and is published in [results].
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status carries no outcome.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
            try {
                if (confirm != null) {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return
                }
            } catch (e: ActivityNotFoundException) {
                Report.nonFatal("update_confirm", e)
            }
            // Without a confirmation screen the session cannot go on.
            results.value = PackageInstaller.STATUS_FAILURE
            return
        }
        results.value = status
    }

    companion object {
        /** The latest final status, or null once [AppUpdater] has taken it. */
        val results = MutableStateFlow<Int?>(null)
    }
}
