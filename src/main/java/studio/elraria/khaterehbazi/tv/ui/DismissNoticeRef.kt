/*
 * One-argument bound function object: invoke hands the Long notice id straight to
 * HostController.dismissNotice on the stored receiver, which must be a HostController.
 */
package studio.elraria.khaterehbazi.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import studio.elraria.khaterehbazi.tv.state.HostController

internal class DismissNoticeRef(receiver: Any?): FunctionReferenceImpl(1, receiver, HostController::class.java, "dismissNotice", "dismissNotice(J)V", 0), (kotlin.Long) -> Any? {
    override fun invoke(noticeId: kotlin.Long) {
        (receiver as HostController).dismissNotice(noticeId)
    }
}
