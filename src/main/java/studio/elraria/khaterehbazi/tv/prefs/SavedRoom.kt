/*
 * Bundles a room code, host token and join URL as one value.
 */
package studio.elraria.khaterehbazi.tv.prefs

data class SavedRoom(val roomCode: String, val hostToken: String, val joinUrl: String)
