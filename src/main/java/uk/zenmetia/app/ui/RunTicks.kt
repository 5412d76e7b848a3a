package uk.zenmetia.app.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

// Counts up by one every second.
suspend fun runTicks(ticks: MutableLongState) {
    // Ends only when the coroutine is cancelled during delay.
    while (true) {
        ticks.longValue = ticks.longValue + 1L
        delay(1_000)
    }
}
