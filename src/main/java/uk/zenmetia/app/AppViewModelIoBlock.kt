package uk.zenmetia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// IO wrapper executed on background dispatcher
private class AppViewModelIoBlock(val block: () -> Any?) {
    /**
     * Caller suspends until block finishes; its result is returned as is.
     */
    suspend operator fun invoke() = withContext(Dispatchers.IO) { block() }
}
