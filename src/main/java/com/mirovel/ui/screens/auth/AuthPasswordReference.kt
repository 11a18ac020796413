package com.mirovel.ui.screens.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument reference that forwards each String to the receiver's updatePassword. The receiver
 * must be an AuthViewModel.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AuthPassword(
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

    override fun invoke(p0: String) {
        (receiver as AuthViewModel).updatePassword(p0)
    }
}
