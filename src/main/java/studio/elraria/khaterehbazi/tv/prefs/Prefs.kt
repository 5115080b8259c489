package studio.elraria.khaterehbazi.tv.prefs

/**
 * Local persistence behind a tiny interface. Covers the TV's saved state: base-URL/app-key
 * overrides, the language/theme prefs, the remembered hosted room, and the remembered guest token.
 */
interface Prefs {
    var baseUrlOverride: String?
    var appKeyOverride: String?
    var language: String
    var theme: String
    /**
     * Null means no hosted room is remembered.
     */
    var savedRoom: SavedRoom?
    var guestToken: String?
}
