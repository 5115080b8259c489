/*
 * Bound function object that calls HostController.start on its stored receiver; a receiver of
 * another type fails the cast.
 */
package studio.elraria.khaterehbazi.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import studio.elraria.khaterehbazi.tv.state.HostController

internal class StartRef(receiver: Any?): FunctionReferenceImpl(0, receiver, HostController::class.java, "start", "start()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as HostController).start()
    }
}
