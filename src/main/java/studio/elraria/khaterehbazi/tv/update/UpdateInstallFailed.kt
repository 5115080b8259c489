package studio.elraria.khaterehbazi.tv.update

/** The package installer finished the session with a failure [code] (a PackageInstaller status). */
class UpdateInstallFailed(val code: Int) : Exception("Install failed with status $code")
