/*
 * Wraps an AuthViewModel as a one-argument String callback that forwards to updateConfirmPassword,
 * and describes itself to the superclass by arity, owner, name and JVM signature.
 */
package com.mirovel.ui.screens.auth

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AuthConfirmPasswordReference(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        AuthViewModel::class.java,
        "updateConfirmPassword",
        "updateConfirmPassword(Ljava/lang/String;)V",
        0,
    ),
    Function1<String, Unit> {

    /**
     * Any receiver other than an AuthViewModel makes the cast throw.
     */
    override fun invoke(confirmPassword: String) {
        (receiver as AuthViewModel).updateConfirmPassword(confirmPassword)
    }
}
