// Stand-in for the phone's speaker: an AudioTrack that keeps every sample written to it.
package device;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    private static short[] played = new short[0];

    /**
     * Stores samples instead of playing them, always reporting all written and ignoring format and
     * blocking.
     */
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        synchronized (Speaker.class) {
            int from = played.length;
            played = Arrays.copyOf(played, from + sizeInShorts);
            System.arraycopy(audioData, offsetInShorts, played, from, sizeInShorts);
        }
        return sizeInShorts;
    }

    public static synchronized short[] played() {
        return played;
    }

    public static synchronized void reset() {
        played = new short[0];
    }
}
