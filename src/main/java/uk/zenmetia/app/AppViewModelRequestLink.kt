package uk.zenmetia.app

import kotlinx.coroutines.flow.update

private class AppViewModelRequestLink(val email: String, val model: AppViewModel) {
    suspend operator fun invoke() {
        val e = email.trim()
        // The returned id is kept and passed to pollLink below.
        val pollId = model.io { model.api.requestLink(e) }
        model.store.setEmail(e)
        model.mutable.update { it.copy(screen = Screen.Waiting(e, null)) }
        model.wait { model.io { model.api.pollLink(pollId) } }
    }
}
