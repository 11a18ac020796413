/*
 * Copies shared image URIs into private app storage and returns the new file paths, joined with
 * commas in the same form as the input.
 */
package com.mirovel.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID

object ImageUtils {

    /**
     * 把逗号分隔的图片 URI 逐个复制到应用私有目录 files/images，
     * 返回新文件路径，按同样的逗号格式拼接；没有可复制的图片时返回 null。
     * 需在 IO 线程调用。
     */
    fun copyImageToInternalStorage(context: Context, path: String): String? {
        val imagesDir = File(context.filesDir, "images").apply { mkdirs() }
        // Blank entries are dropped, and a URI whose stream cannot be opened is skipped. For "a,
        // ,b" with b unreadable, only a's copy is returned.
        val copied = path.split(",").map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { uriString ->
            val input = runCatching { context.contentResolver.openInputStream(Uri.parse(uriString)) }.getOrNull()
                ?: return@mapNotNull null
            // Each copy gets a random name, so the same URI given twice yields two files.
            val target = File(imagesDir, "img_${UUID.randomUUID()}.jpg")
            input.use { source ->
                target.outputStream().use { sink -> source.copyTo(sink) }
            }
            target.absolutePath
        }
        return if (copied.isEmpty()) null else copied.joinToString(",")
    }
}
