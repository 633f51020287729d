/*
 * Stand-in (stubs/audio): the device's microphone and audio player, which the Robolectric host lacks.
 * Sound is taken as [BYTES_PER_SECOND] bytes a second both ways: a recording holds as many bytes as the time
 * it was held gives, and a file plays for as long as its length gives. The host registers both shadows for
 * every run (src/test/resources/robolectric.properties).
 */
package stubs.audio

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/** 16 kbit/s, a voice message's AAC rate. */
const val BYTES_PER_SECOND = 2000

/** What the microphone hears in [ms] milliseconds. */
fun recordedSound(ms: Long) = ByteArray((ms * BYTES_PER_SECOND / 1000).toInt()) { (it % 251).toByte() }

/** The microphone: once the recorder stops, its output file holds what was heard since it started. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(recordedSound(SystemClock.elapsedRealtime() - startedAt))
    }
}

/** The audio player: a file plays for the time its length gives, then completes. */
@Implements(MediaPlayer::class)
class AudioPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        val ms = File(path).length() * 1000 / BYTES_PER_SECOND
        addMediaInfo(DataSource.toDataSource(path), MediaInfo(ms.toInt(), 0))
        super.setDataSource(path)
    }
}
