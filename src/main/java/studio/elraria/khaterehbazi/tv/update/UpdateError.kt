package studio.elraria.khaterehbazi.tv.update

/** Why an update did not go through; each kind has its own `update_error_*` text. */
enum class UpdateError {
    Network,
    Checksum,
    Permission,
    Install,
}
