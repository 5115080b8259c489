/*
 * Three connection phases: initial connecting, live, and reconnecting.
 */
package studio.elraria.khaterehbazi.tv.state

enum class Connection {
    Connecting,

    Live,

    Reconnecting,
}
