/*
 * Three blocking states; AppUi holds at most one in its nullable blocker.
 */
package studio.elraria.khaterehbazi.tv.state

enum class Blocker {
    Unreachable,

    NotAuthorised,

    UpdateRequired,
}
