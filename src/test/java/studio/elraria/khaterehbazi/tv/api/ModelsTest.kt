/*
 * Checks the wire models as plain JVM tests: how command acknowledgements are read, how commands
 * are written as JSON and how room state with each round shape is decoded.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {
    @Test fun parseAckReadsEveryEnvelope() {
        fun ack(text: String) = parseAck(Json.parseToJsonElement(text))
        assertEquals(CommandResult.Ok, ack("""{"ok":true}"""))
        // The string "true" counts as success too.
        assertEquals(CommandResult.Ok, ack("""{"ok":"true"}"""))
        // The error object's code wins over the top-level reason, which is used only when no error
        // object is given.
        assertEquals(CommandResult.Rejected("wrongPhase"), ack("""{"ok":false,"error":{"code":"wrongPhase"},"reason":"x"}"""))
        assertEquals(CommandResult.Rejected("paused"), ack("""{"ok":false,"reason":"paused"}"""))
        // A null ok falls back to unknown, and an envelope that is not an object reads as
        // invalidCommand.
        assertEquals(CommandResult.Rejected("unknown"), ack("""{"ok":null}"""))
        assertEquals(CommandResult.Rejected("invalidCommand"), ack("""["ok"]"""))
    }

    @Test fun commandsGoOutWithTheirWireLiterals() {
        assertEquals("""{"type":"pause"}""", Command.PauseGame.toJson().toString())
        assertEquals("""{"type":"skipTurn"}""", Command.SkipTurn.toJson().toString())
        // Arguments sit beside type at the top level, and a settings patch carries only the fields
        // that are set.
        assertEquals("""{"type":"kick","playerId":"p3"}""", Command.Kick("p3").toJson().toString())
        assertEquals(
            """{"type":"updateSettings","settings":{"targetCards":5}}""",
            Command.UpdateSettings(SettingsPatch(targetCards = 5)).toJson().toString(),
        )
        // A null field is left out rather than sent as null.
        assertEquals(
            """{"type":"override","acceptGuessesFrom":["p2"]}""",
            Command.Override(acceptGuessesFrom = listOf("p2")).toJson().toString(),
        )
    }

    @Test fun parseStateDecodesEachRoundShape() {
        // Unknown keys such as later are ignored while decoding.
        val revealed = parseState(
            """{"sessionId":"K7QM","phase":"inGame","later":1,"drawPileCount":7,"serverTime":9,
              "round":{"phase":"revealed","number":2,"activePlayerId":"p1","card":{"id":"c1","yearShamsi":1350},
                "answers":[{"kind":"steal","playerId":"p2","year":1350,"correct":true},{"kind":"pass","playerId":"p3","auto":true}],
                "outcome":{"kind":"stolen","playerId":"p2"}}}""",
        )
        assertEquals(7, revealed.drawPileCount)
        val round = revealed.round as ViewRound.Revealed
        assertEquals(RoundOutcome.Stolen("p2"), round.outcome)
        // A stolen outcome names its stealer as the round's winner.
        assertEquals("p2", round.outcome.winner)
        assertEquals(JudgedAnswer.Steal("p2", year = 1350, correct = true), round.answers[0])
        assertEquals(JudgedAnswer.Pass("p3", auto = true), round.answers[1])

        fun round(json: String) = parseState("""{"sessionId":"X","round":$json}""").round
        val playing = round("""{"phase":"playing","number":1,"activePlayerId":"p1","startedAt":5,"activePlacement":{"slot":2,"lockedIn":true}}""")
        assertEquals(ActivePlacement(slot = 2, lockedIn = true), (playing as ViewRound.Playing).activePlacement)
        // The stand-in server never sends a placement: no pick.
        val bare = round("""{"phase":"playing","number":1,"activePlayerId":"p1","startedAt":5}""") as ViewRound.Playing
        assertEquals(ActivePlacement(null, false), bare.activePlacement)
        // An unrecognised round phase decodes to Unknown instead of failing.
        assertTrue(round("""{"phase":"later","number":3}""") is ViewRound.Unknown)
        // An unknown outcome kind is read as Discarded, and a card without a year still decodes.
        val odd = round("""{"phase":"revealed","number":1,"activePlayerId":"p1","card":{"id":"c"},"outcome":{"kind":"??"}}""")
        assertEquals(RoundOutcome.Discarded, (odd as ViewRound.Revealed).outcome)
    }
}
