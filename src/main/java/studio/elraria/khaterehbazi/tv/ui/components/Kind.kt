/*
 * Declares an enum with four fixed constants: Hot, Primary, Quiet, Ghost.
 */
package studio.elraria.khaterehbazi.tv.ui.components

enum class Kind { Hot, Primary, Quiet, Ghost }
