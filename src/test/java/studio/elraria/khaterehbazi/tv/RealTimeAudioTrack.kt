package studio.elraria.khaterehbazi.tv

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The host's audio output, for the tests and the start (robolectric.properties). Robolectric's own
 * AudioTrack counts every written frame as played at once, so a clip ends as soon as it is written;
 * this one plays the written frames at the track's sample rate, in real time, while it plays.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack

    /** Frames played up to [since], the System.nanoTime() the count was last brought up to; -1 while paused. */
    private var played = 0L
    private var since = -1L

    /** Brings [played] up to now: the time since [since] at the sample rate, never past what was written. */
    private fun advance() {
        if (since < 0) return
        val now = System.nanoTime()
        val due = (now - since) * track.sampleRate / 1_000_000_000L
        val written = super.getPlaybackHeadPosition().toLong()
        if (played + due >= written) {
            played = written
            since = now
        } else {
            played += due
            since += due * 1_000_000_000L / track.sampleRate
        }
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        advance()
        return played.toInt()
    }

    @Implementation
    override fun play() {
        super.play()
        if (since < 0) since = System.nanoTime()
    }

    @Implementation
    protected fun native_pause() {
        advance()
        since = -1L
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0L
        if (since >= 0) since = System.nanoTime()
    }
}
