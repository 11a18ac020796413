/*
 * Bundles five float wave parameters, with value equality and copy from the data class.
 */
package com.mirovel.ui.components

internal data class WaveConfig(
    val amplitude: Float,
    val frequency: Float,
    val phaseOffset: Float,
    val ySpread: Float,
    val strokeWidth: Float,
)
