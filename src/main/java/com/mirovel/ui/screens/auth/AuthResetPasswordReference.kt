/*
 * Wraps an AuthViewModel as a no-argument callback that runs resetPassword, and describes itself
 * to the superclass by arity 0, owner, name and JVM signature.
 */
package com.mirovel.ui.screens.auth

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AuthResetPasswordReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        AuthViewModel::class.java,
        "resetPassword",
        "resetPassword()V",
        0,
    ),
    Function0<Unit> {

    override fun invoke() {
        (receiver as AuthViewModel).resetPassword()
    }
}
