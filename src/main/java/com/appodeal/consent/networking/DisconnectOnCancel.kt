/*
 * Cancellation callback that disconnects whatever HTTP connection the shared reference holds when
 * it fires.
 */
package com.appodeal.consent.networking

import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

internal class DisconnectOnCancel(private val ref: Ref.ObjectRef<HttpURLConnection?>) :
    Function1<Throwable?, Unit> {

    override fun invoke(cause: Throwable?) {
        ref.element?.disconnect()
    }

}
