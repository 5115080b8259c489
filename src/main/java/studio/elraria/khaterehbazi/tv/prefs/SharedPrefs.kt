/*
 * Keeps each preference under a string key in the private "kb" SharedPreferences file, reading on
 * every get and applying an edit on every set. Nullable values remove their key when set to null,
 * while language and theme default to "fa" and "dark" when unset.
 */
package studio.elraria.khaterehbazi.tv.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** Implementation backed by SharedPreferences("kb"). */
class SharedPrefs(context: Context) : Prefs {
    private val p: SharedPreferences = context.getSharedPreferences("kb", Context.MODE_PRIVATE)

    /**
     * Assigning null deletes the key rather than storing an empty value.
     */
    override var baseUrlOverride: String?
        get() = p.getString("baseUrl", null)
        set(v) = p.edit { if (v == null) remove("baseUrl") else putString("baseUrl", v) }

    override var appKeyOverride: String?
        get() = p.getString("appKey", null)
        set(v) = p.edit { if (v == null) remove("appKey") else putString("appKey", v) }

    override var language: String
        get() = p.getString("lang", "fa") ?: "fa"
        set(v) = p.edit { putString("lang", v) }

    override var theme: String
        get() = p.getString("theme", "dark") ?: "dark"
        set(v) = p.edit { putString("theme", v) }

    override var savedRoom: SavedRoom?
        get() {
            // A room is returned only when both code and token are stored; a missing join URL
            // reads back as an empty string.
            val code = p.getString("room.code", null) ?: return null
            val token = p.getString("room.token", null) ?: return null
            val url = p.getString("room.joinUrl", "") ?: ""
            return SavedRoom(code, token, url)
        }
        set(v) = p.edit {
            if (v == null) {
                // Clearing drops all three keys, so the getter returns null afterwards.
                remove("room.code"); remove("room.token"); remove("room.joinUrl")
            } else {
                putString("room.code", v.roomCode); putString("room.token", v.hostToken)
                putString("room.joinUrl", v.joinUrl)
            }
        }

    override var guestToken: String?
        get() = p.getString("guest.token", null)
        set(v) = p.edit { if (v == null) remove("guest.token") else putString("guest.token", v) }
}
