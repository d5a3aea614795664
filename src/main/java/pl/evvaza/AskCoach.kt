/*
 * Sends the user's question and consent flag to the coach endpoint, then hands the returned reply
 * and mode to the callback.
 */
package pl.evvaza

fun askCoach(
    state: AppState,
    question: String,
    consent: Boolean,
    onReply: (reply: String, mode: String) -> Unit
) = state.run {
    val body = json("message" to question, "consent" to consent)
    val result = api.call("/coach", "POST", body)
    onReply(str(result, "reply"), str(result, "mode"))
}
