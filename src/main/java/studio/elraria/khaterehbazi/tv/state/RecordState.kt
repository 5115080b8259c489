/*
 * Four playback states; recordState() picks one from round and audio flags.
 */
package studio.elraria.khaterehbazi.tv.state

enum class RecordState {
    Idle,
    Playing,
    Paused,
    Stopping,
}
