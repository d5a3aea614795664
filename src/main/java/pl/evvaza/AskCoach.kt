package pl.evvaza

import androidx.compose.runtime.MutableState

suspend fun askCoach(
    state: AppState,
    question: MutableState<String>,
    consent: MutableState<Boolean>,
    reply: MutableState<String>,
    mode: MutableState<String>
) = state.run {
    // Consent travels with every question, not once per session.
    val body = json("message" to question.value, "consent" to consent.value)
    val result = api.call("/coach", "POST", body)
    // Reply and mode stay unchanged if the call throws.
    reply.value = str(result, "reply")
    mode.value = str(result, "mode")
}
