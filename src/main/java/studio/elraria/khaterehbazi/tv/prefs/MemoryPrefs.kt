package studio.elraria.khaterehbazi.tv.prefs

/** In-memory implementation. */
class MemoryPrefs(
    override var baseUrlOverride: String? = null,
    override var appKeyOverride: String? = null,
    override var language: String = "fa",
    override var theme: String = "dark",
    override var savedRoom: SavedRoom? = null,
    override var guestToken: String? = null,
) : Prefs
