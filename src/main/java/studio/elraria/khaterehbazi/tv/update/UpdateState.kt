/*
 * Models the app-update lifecycle as a closed set of states; every state except None carries its
 * AppUpdateInfo.
 */
package studio.elraria.khaterehbazi.tv.update

import studio.elraria.khaterehbazi.tv.api.AppUpdateInfo

sealed interface UpdateState {
    data object None : UpdateState
    /**
     * error defaults to null, so Available can be built without an error.
     */
    data class Available(val info: AppUpdateInfo, val error: UpdateError? = null) : UpdateState
    data class Downloading(val info: AppUpdateInfo, val percent: Int) : UpdateState
    data class Installing(val info: AppUpdateInfo) : UpdateState
}
