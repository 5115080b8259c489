package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

val ApiJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false      // encode "cardTo": null as omitted
    encodeDefaults = false     // encode an absent patch field as omitted
    coerceInputValues = true   // unknown/invalid enum values fall back to the default
}

/** Fixed era deck ids. */
val ERA_DECK_IDS = setOf("prerev", "tehrangeles", "y2000", "jadid")

/** Read one optional string field of an open (custom) JSON object, or null. */
internal fun JsonElement.field(name: String): String? =
    ((this as? JsonObject)?.get(name) as? JsonPrimitive)?.contentOrNull

// Command → wire object, with a per-subtype "type" literal.
private fun toJsonObj(type: String, vararg fields: Pair<String, JsonElement>): JsonObject =
    JsonObject(mapOf("type" to JsonPrimitive(type)) + fields)

/**
 * With no else branch, adding a Command subtype stops this compiling until it is mapped.
 */
fun Command.toJson(): JsonObject = when (this) {
    is Command.UpdateSettings -> toJsonObj(
        "updateSettings",
        "settings" to ApiJson.encodeToJsonElement(SettingsPatch.serializer(), settings),
    )
    is Command.Kick -> toJsonObj("kick", "playerId" to JsonPrimitive(playerId))
    Command.Start -> toJsonObj("start")
    Command.Reveal -> toJsonObj("reveal")
    is Command.Override -> toJsonObj(
        "override",
        *buildList<Pair<String, JsonElement>> {
            // A null field is left out of the object, never sent as JSON null.
            cardTo?.let { add("cardTo" to JsonPrimitive(it)) }
            acceptGuessesFrom?.let { add("acceptGuessesFrom" to JsonArray(it.map(::JsonPrimitive))) }
        }.toTypedArray(),
    )
    // Wire literals need not match subtype names. Renaming a subtype must keep its literal.
    Command.PauseGame -> toJsonObj("pause")
    Command.ResumeGame -> toJsonObj("resume")
    Command.SkipTurn -> toJsonObj("skipTurn")
    Command.PlayAgain -> toJsonObj("playAgain")
}

/**
 * Decode an ack envelope: `{"ok": true}`, or
 * `{"ok": false, "error": {"code": …}}` / `{"ok": false, "reason": …}` (read as a fallback).
 */
fun parseAck(element: JsonElement): CommandResult {
    // Anything other than a JSON object is rejected as "invalidCommand" rather than throwing.
    val obj = element as? JsonObject ?: return CommandResult.Rejected("invalidCommand")
    // The value is compared as text, so both true and "true" count as success. A missing, null or
    // false value is a rejection. An object or array here makes jsonPrimitive throw.
    val ok = obj["ok"]?.jsonPrimitive?.contentOrNull
    if (ok == "true") return CommandResult.Ok
    val errorObj = obj["error"] as? JsonObject
    // error.code wins over a top-level reason. If neither is present, the result is "unknown".
    val code = (errorObj?.get("code")?.jsonPrimitive?.content)
        ?: (obj["reason"] as? JsonPrimitive)?.content
    return CommandResult.Rejected(code ?: "unknown")
}

/** Decode a state snapshot from its JSON text. */
fun parseState(text: String): HostState = ApiJson.decodeFromString(HostState.serializer(), text)

/** Decode a state snapshot from an already-parsed JSON element. */
fun parseStateElement(element: JsonElement): HostState =
    ApiJson.decodeFromJsonElement(HostState.serializer(), element.jsonObject)

/** The outcome's winner — null for a discard. */
val RoundOutcome.winner: String?
    get() = when (this) {
        is RoundOutcome.Stolen -> playerId
        is RoundOutcome.Kept -> playerId
        RoundOutcome.Discarded -> null
    }
