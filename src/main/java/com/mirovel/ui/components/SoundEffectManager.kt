package com.mirovel.ui.components

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.mirovel.R

/**
 * 音效管理器
 * 用 SoundPool 播放创建、完成、放下、重置四种短音效
 */
class SoundEffectManager(context: Context) {

    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    private val createSoundId = soundPool.load(context, R.raw.sound_create, 1)
    private val completeSoundId = soundPool.load(context, R.raw.sound_complete, 1)
    private val deleteSoundId = soundPool.load(context, R.raw.sound_delete, 1)
    private val resetSoundId = soundPool.load(context, R.raw.sound_reset, 1)

    fun playCreateSound() = play(createSoundId)

    fun playCompleteSound() = play(completeSoundId)

    fun playDeleteSound() = play(deleteSoundId)

    fun playResetSound() = play(resetSoundId)

    fun release() {
        soundPool.release()
    }

    private fun play(soundId: Int) {
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
    }
}
