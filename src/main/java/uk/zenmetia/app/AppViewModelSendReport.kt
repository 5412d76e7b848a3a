package uk.zenmetia.app

import org.json.JSONObject

private class AppViewModelSendReport(private val model: AppViewModel, val message: String, val details: String) {
    /**
     * Calls the api directly, not through model.io like the other actions.
     */
    suspend operator fun invoke(): JSONObject = model.api.report(message, details)
}
