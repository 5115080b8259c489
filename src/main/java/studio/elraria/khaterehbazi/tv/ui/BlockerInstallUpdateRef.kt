/*
 * Lets a MainViewModel's installUpdate be passed around as a zero-argument function value bound to
 * one receiver.
 */
package studio.elraria.khaterehbazi.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import studio.elraria.khaterehbazi.tv.MainViewModel

/**
 * Zero-argument reference to installUpdate; a non-MainViewModel receiver throws
 * ClassCastException.
 */
internal class BlockerInstallUpdateRef(receiver: Any?): FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "installUpdate", "installUpdate()V", 0), () -> Any? {
    /**
     * The receiver is cast on each call, not when the reference is built.
     */
    override fun invoke() {
        (receiver as MainViewModel).installUpdate()
    }
}
