/*
 * Renders one grid cell of a revealed round by taking the judged answer at the given index and
 * handing it to GuessRow. GuessRow also gets the round, the host state, the compact flag and a
 * winner flag.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.JudgedAnswer
import studio.elraria.khaterehbazi.tv.api.ViewRound

internal class RevealScreenIndexedItem(val items: List<JudgedAnswer>, val round: ViewRound.Revealed, val state: HostState, val winner: String?, val compact: Boolean) {
                @Composable
                operator fun invoke(scope: LazyGridItemScope, index: Int) {
                    val answer = items[index]
                    // The winner flag is true only when the answer's playerId equals winner. The
                    // index is passed to GuessRow along with the answer itself.
                    GuessRow(index, answer, round, state, answer.playerId == winner, indexOf(state, answer.playerId), compact)
                }
            }
