package uk.zenmetia.app.data

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** An invite link opened from outside the app, held until the UI handles it. */
object InviteLink {
    private val pendingState = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> get() = pendingState

    fun offer(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW) intent.dataString?.let { pendingState.value = it }
    }

    fun consume() { pendingState.value = null }
}
