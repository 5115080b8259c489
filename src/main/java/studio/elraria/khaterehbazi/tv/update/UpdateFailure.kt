package studio.elraria.khaterehbazi.tv.update

/** A failed update step, carrying the [error] kind to show. */
class UpdateFailure(val error: UpdateError, cause: Throwable? = null) :
    Exception("Update failed: $error", cause)
