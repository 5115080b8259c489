/*
 * Suspends until the view model's update check finishes, then returns to the caller.
 */
package studio.elraria.khaterehbazi.tv.ui

import studio.elraria.khaterehbazi.tv.MainViewModel

internal class BlockerCheckUpdate(private val vm: MainViewModel) {
    suspend fun run() {
        vm.checkUpdate()
    }
}
