/*
 * Lets replay capture ask whether recording is active or buffering, and hand over a queue of
 * buffered snapshots; by default there is no masking generation and none is stale.
 */
package com.posthog.android.replay

internal interface PostHogReplayBufferDelegate {
    fun isActive(): Boolean

    fun isBuffering(): Boolean

    fun shouldBufferSnapshot(): Boolean = isBuffering()

    fun willBufferSnapshot() {}

    fun currentMaskingGeneration(): Int? = null

    fun currentCaptureMaskingGeneration(): Int? = null

    fun isMaskingGenerationStale(generation: Int): Boolean = false

    fun onReplayBufferSnapshot(replayQueue: PostHogReplayQueue)
}
