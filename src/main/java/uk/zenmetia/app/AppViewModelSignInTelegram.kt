package uk.zenmetia.app

import org.json.JSONObject

private class AppViewModelSignInTelegram(private val model: AppViewModel, val r: JSONObject) {
    /**
     * getString throws JSONException when r has no "poll" string.
     */
    suspend operator fun invoke() = model.io { model.api.tgPoll(r.getString("poll")) }
}
