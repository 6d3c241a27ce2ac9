package testsupport

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Advances the main looper's virtual time a second at a time, letting the ad SDKs' own threads run
 * between steps (their 60 s timeouts start once those threads sent a request), until the condition
 * holds; 20 s of real time at most. Tells whether it held.
 */
fun idleSdkUntil(condition: () -> Boolean): Boolean = (1..2000).any {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    Thread.sleep(10)
    condition()
}
