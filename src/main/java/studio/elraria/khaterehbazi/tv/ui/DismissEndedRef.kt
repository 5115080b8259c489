/*
 * Bound function object for HostController.dismissEnded; invoke casts the stored receiver, so a
 * receiver that is not a HostController throws.
 */
package studio.elraria.khaterehbazi.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import studio.elraria.khaterehbazi.tv.state.HostController

internal class DismissEndedRef(receiver: Any?): FunctionReferenceImpl(0, receiver, HostController::class.java, "dismissEnded", "dismissEnded()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as HostController).dismissEnded()
    }
}
