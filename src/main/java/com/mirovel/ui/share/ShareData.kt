package com.mirovel.ui.share

import android.net.Uri

/** 从其他应用分享进来的内容：文字（没有则为空串）和图片 URI */
data class ShareData(
    val text: String,
    val imageUris: List<Uri>,
)
