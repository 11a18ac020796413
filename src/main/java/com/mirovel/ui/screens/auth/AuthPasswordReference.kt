/*
 * Wraps an AuthViewModel as a one-argument String callback that forwards to updatePassword, and
 * describes itself to the superclass by arity, owner, name and JVM signature.
 */
package com.mirovel.ui.screens.auth

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AuthPasswordReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        AuthViewModel::class.java,
        "updatePassword",
        "updatePassword(Ljava/lang/String;)V",
        0,
    ),
    Function1<String, Unit> {

    /**
     * A receiver of another type makes the cast throw.
     */
    override fun invoke(password: String) {
        (receiver as AuthViewModel).updatePassword(password)
    }
}
