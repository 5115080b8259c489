package studio.elraria.khaterehbazi.tv.ui.screens

/** Resolves media paths to absolute URLs ([absolute]) and carries the
 *  [headers] to send with those requests. */
data class Media(val absolute: (String) -> String, val headers: Map<String, String>)
