/*
 * Watches the system clipboard for plain-text clips and drives a prompt flag and a content flow
 * for the UI. checkClipboard identifies the current clip by its description timestamp, skips the
 * clip last saved as handled, and raises shouldShowPrompt for a new one. readClipboardContent then
 * pulls the text, filters it and publishes it to clipboardContent. markAsProcessed saves the
 * pending identifier to SharedPreferences so the same clip is not prompted again after a restart,
 * so it should follow a checkClipboard call.
 */
package com.mirovel.ui.clipboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Detects clipboard text and manages the prompt state for it.
 */
@Singleton
class ClipboardDetector @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val PREFS_NAME = "clipboard_prefs"
        private const val KEY_LAST_PROCESSED_HASH = "last_processed_hash"
        // 自动丢弃超过此时长的剪贴板内容（毫秒）：30分钟
        private const val CLIPBOARD_EXPIRY_MS = 30 * 60 * 1000L
    }

    private val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // 已处理的剪贴板标识（持久化，避免重复提示）
    private var lastProcessedHash: Int = prefs.getInt(KEY_LAST_PROCESSED_HASH, 0)

    // 最近一次检测到的剪贴板内容标识（未处理）
    private var _pendingClipIdentifier: Int = 0

    private val _clipboardContent = MutableStateFlow<ClipboardContent?>(null)
    val clipboardContent: StateFlow<ClipboardContent?> = _clipboardContent.asStateFlow()

    private val _shouldShowPrompt = MutableStateFlow(false)
    val shouldShowPrompt: StateFlow<Boolean> = _shouldShowPrompt.asStateFlow()

    /**
     * 检查剪贴板是否有可检测内容。返回 true 表示检测到新内容。
     */
    fun checkClipboard(): Boolean {
        return try {
            if (!clipboardManager.hasPrimaryClip()) {
                clearPrompt()
                return false
            }

            val clipDescription = clipboardManager.primaryClipDescription ?: run {
                clearPrompt()
                return false
            }

            // 只处理纯文本内容
            if (!clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                clearPrompt()
                return false
            }

            // 使用 timestamp 作为标识，读取失败时用描述对象的哈希
            var clipTimestamp = 0L
            // toInt keeps only the low 32 bits of the millisecond timestamp; if reading it throws,
            // clipTimestamp stays 0 and the expiry check below is skipped.
            val clipIdentifier = try {
                clipTimestamp = clipDescription.timestamp
                clipTimestamp.toInt()
            } catch (_: Exception) {
                clipDescription.hashCode()
            }

            // 同一内容已处理过，跳过
            if (clipIdentifier == lastProcessedHash) {
                return false
            }

            // 剪贴板内容超过阈值时间（30分钟），直接丢弃（视为无新内容）
            if (clipTimestamp > 0 && System.currentTimeMillis() - clipTimestamp > CLIPBOARD_EXPIRY_MS) {
                // Stale clips are saved as handled rather than just ignored, so later checks stop
                // at the identifier match above; a clip copied 31 minutes ago has more than
                // 1,800,000 ms elapsed and lands here.
                _pendingClipIdentifier = clipIdentifier
                markAsProcessed()
                return false
            }

            // 检测到新内容，标记待处理并触发提示
            _pendingClipIdentifier = clipIdentifier
            _shouldShowPrompt.value = true
            true
        } catch (_: Exception) {
            // Any failure from the clipboard service counts as no new content.
            clearPrompt()
            false
        }
    }

    /**
     * 读取剪贴板的文本内容。
     * @return 剪贴板文本，null 表示没有可用的文本
     */
    fun readClipboardContent(): String? {
        return try {
            val clip = clipboardManager.primaryClip ?: return null
            val text = extractText(clip)
            // Text shorter than three characters or made only of digits, such as 123456, returns
            // null and leaves clipboardContent unchanged.
            if (!text.isNullOrBlank() && isWorthPrompting(text)) {
                _clipboardContent.value = ClipboardContent(text)
                text
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun extractText(clip: ClipData): String? {
        if (clip.itemCount == 0) return null
        // Only the first item is read; coerceToText covers items that carry something other than
        // plain text.
        val item = clip.getItemAt(0)

        // 优先获取纯文本
        item.text?.let { return it.toString() }

        // 强转文本
        try {
            item.coerceToText(context)?.let { return it.toString() }
        } catch (_: Exception) { }

        return null
    }

    /**
     * 判断剪贴板文本是否值得弹出提示。
     * 过滤：太短、纯数字的文本。
     */
    private fun isWorthPrompting(text: String): Boolean {
        if (text.length < 3) return false
        // 纯数字不提示
        if (text.all { it.isDigit() }) return false
        return true
    }

    /**
     * 标记当前剪贴板内容已处理。
     */
    fun markAsProcessed() {
        // Saves the identifier left by the last checkClipboard call, or 0 if no check has set one
        // yet.
        lastProcessedHash = _pendingClipIdentifier
        prefs.edit().putInt(KEY_LAST_PROCESSED_HASH, lastProcessedHash).apply()
        clearPrompt()
    }

    /**
     * 清除当前提示状态。
     */
    fun clearPrompt() {
        _shouldShowPrompt.value = false
    }

    /**
     * 获取当前剪贴板内容。
     */
    fun getCurrentContent(): String? {
        // Cached text comes first, so a newer clip is not read while clipboardContent holds a
        // value, and this class never sets it back to null.
        return _clipboardContent.value?.text ?: readClipboardContent()
    }
}
