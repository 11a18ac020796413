/*
 * Wraps an AuthViewModel as a one-argument String callback that forwards to updateEmail, and
 * describes itself to the superclass by arity, owner, name and JVM signature.
 */
package com.mirovel.ui.screens.auth

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AuthEmailReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        AuthViewModel::class.java,
        "updateEmail",
        "updateEmail(Ljava/lang/String;)V",
        0,
    ),
    Function1<String, Unit> {

    /**
     * A receiver of another type makes the cast throw.
     */
    override fun invoke(email: String) {
        (receiver as AuthViewModel).updateEmail(email)
    }
}
