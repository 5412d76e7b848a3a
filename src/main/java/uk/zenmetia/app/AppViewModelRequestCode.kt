package uk.zenmetia.app

import kotlinx.coroutines.flow.update

private class AppViewModelRequestCode(val email: String, val model: AppViewModel) {
    suspend operator fun invoke() {
        val e = email.trim()
        // The store and screen change only after the request call returns.
        model.io { model.api.requestCode(e) }; model.store.setEmail(e)
        model.mutable.update { it.copy(screen = Screen.Code(e)) }
    }
}
