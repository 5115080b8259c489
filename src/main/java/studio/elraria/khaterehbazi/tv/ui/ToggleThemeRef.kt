/*
 * Bound zero-argument function object for MainViewModel.toggleTheme; invoke casts the stored
 * receiver, so any other receiver type throws.
 */
package studio.elraria.khaterehbazi.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import studio.elraria.khaterehbazi.tv.MainViewModel

internal class ToggleThemeRef(receiver: Any?): FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "toggleTheme", "toggleTheme()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).toggleTheme()
    }
}
