/*
 * Bound zero-argument function object that calls HostController.dismissGuestOver on its stored
 * receiver; a non-HostController receiver fails the cast on invoke.
 */
package studio.elraria.khaterehbazi.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import studio.elraria.khaterehbazi.tv.state.HostController

internal class DismissGuestOverRef(receiver: Any?): FunctionReferenceImpl(0, receiver, HostController::class.java, "dismissGuestOver", "dismissGuestOver()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as HostController).dismissGuestOver()
    }
}
