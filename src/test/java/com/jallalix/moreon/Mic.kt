/*
 * A Robolectric shadow of MediaRecorder: getMaxAmplitude gives 5000 for its first six reads and 0
 * afterwards, and stop writes the shared words into the output file.
 */
package com.jallalix.moreon

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** The test's microphone: loud for the first half second of a recording, and [words] are what was said. */
@Implements(MediaRecorder::class)
class Mic : ShadowMediaRecorder() {
    private var reads = 0

    @Implementation fun getMaxAmplitude(): Int = if (reads++ < 6) 5000 else 0

    @Implementation override fun stop() { super.stop(); File(outputPath).writeText(words) }

    companion object { var words = "" }
}
