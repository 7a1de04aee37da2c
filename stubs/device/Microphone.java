// Stand-in for the phone's microphone: every AudioRecord hears the given samples (16-bit mono,
// 44100 Hz) over and over, as a string held.
package device;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioSystem;

public class Microphone {
    public static void hear(short[] samples) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int at = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++, at = (at + 1) % samples.length)
                    audioData[offsetInShorts + i] = samples[at];
                return sizeInShorts;
            }
        });
    }

    /** The samples of a 16-bit mono PCM WAV file. */
    public static short[] recording(File wav) throws Exception {
        byte[] bytes = AudioSystem.getAudioInputStream(wav).readAllBytes();
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }
}
