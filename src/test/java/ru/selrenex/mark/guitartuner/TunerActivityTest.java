/*
 * Tests TunerActivity under Robolectric, with the Screen and Speaker shadows replacing SurfaceView
 * and AudioTrack and Microphone feeding every AudioRecord. Most tests set what the microphone
 * hears, launch the activity, answer or pre-grant RECORD_AUDIO, and then block in
 * Screen.frameAfter until the reading thread has posted enough frames. They then pause, join
 * Screen.painter() and only afterwards stop and destroy the activity. Results are read back from
 * the last frame's green pixels (lit string circles and the needle's x on row 240) and from
 * Speaker.played(). Screen and Speaker keep their state in static fields, so resetDevice clears
 * both before each test.
 */
package ru.selrenex.mark.guitartuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import device.Microphone;
import device.Screen;
import device.Speaker;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.class, Speaker.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TunerActivityTest {
    /** Fundamentals of the strings in the order of their circles: E H G D A E. */
    private static final double[] PITCH = {329.63, 246.94, 196.00, 146.83, 110.00, 82.405};
    // A single zero sample; Microphone loops it, so the reader hears zeros for as long as it
    // reads.
    private static final short[] SILENCE = new short[1];

    // Frames, painter and played samples live in static fields of the shadows and would otherwise
    // carry over from the previous test.
    @Before
    public void resetDevice() {
        Screen.reset();
        Speaker.reset();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void launchScalesToPortraitWidth() {
        // 360 dp at xxhdpi (3 px per dp) is 1080 px wide, and both views are expected at that
        // width over 480, which is 2.25.
        assertLaunchScales(1080 / 480f);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void launchScalesToLandscapeWidth() {
        // 640 dp at 3 px per dp is 1920 px, so the expected scale is 1920 / 854, about 2.248.
        assertLaunchScales(1920 / 854f);
    }

    private void assertLaunchScales(float deltaX) {
        ActivityController<TunerActivity> tuner = Robolectric.buildActivity(TunerActivity.class).setup();
        View image = tuner.get().findViewById(R.id.imageView);
        View surface = tuner.get().findViewById(R.id.surfaceView);
        assertEquals(deltaX, image.getScaleX(), 1e-4);
        assertEquals(deltaX, image.getScaleY(), 1e-4);
        assertEquals(deltaX, surface.getScaleX(), 1e-4);
        assertEquals(deltaX, surface.getScaleY(), 1e-4);
        // The cast holds because Screen's holder extends FakeSurfaceHolder; the activity must have
        // registered itself as its callback.
        assertTrue(((FakeSurfaceHolder) tuner.get().surfaceView.getHolder()).getCallbacks().contains(tuner.get()));
        tuner.pause().stop().destroy();
    }

    @Test
    public void denyingOrCancellingTheMicrophoneFinishes() {
        // The first case is a denial and the second is an empty result, which is how a cancelled
        // request arrives; both must finish without drawing a frame.
        for (int[] results : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            ActivityController<TunerActivity> tuner = Robolectric.buildActivity(TunerActivity.class).setup();
            answer(tuner, results);
            assertTrue(tuner.get().isFinishing());
            assertEquals(0, Screen.frames());
            tuner.pause().stop().destroy();
        }
    }

    @Test
    public void allowingTheMicrophoneStartsReading() throws Exception {
        Microphone.hear(SILENCE);
        ActivityController<TunerActivity> tuner = Robolectric.buildActivity(TunerActivity.class).setup();
        answer(tuner, PackageManager.PERMISSION_GRANTED);
        assertFalse(tuner.get().isFinishing());
        Screen.frameAfter(2);
        // frameAfter returns after 30 s even without enough frames, so the count is checked
        // separately.
        assertTrue(Screen.frames() >= 2);
        // After the dialog's pause and resume cycle the field is expected to be 1.
        assertEquals(1, tuner.get().readers);
        tuner.pause();
        // Lets the drawing thread end before stop and destroy; the join's 10 s timeout is not
        // checked.
        Screen.painter().join(10000);
        tuner.stop().destroy();
    }

    /**
     * Answers the activity's RECORD_AUDIO request as the user would: the request's dialog pauses
     * the activity, which gets the results and then resumes. No results means a cancelled request.
     */
    static void answer(ActivityController<TunerActivity> tuner, int... results) {
        PermissionsRequest request = shadowOf(tuner.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        tuner.pause();
        // Only a leading PERMISSION_GRANTED grants anything; the grant is made before the callback
        // so that later permission checks agree with the result.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            shadowOf(tuner.get().getApplication()).grantPermissions(request.requestedPermissions);
        tuner.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        tuner.resume();
    }

    @Test
    public void aStringLightsItsCircleAndCentresTheNeedle() throws Exception {
        // String 1 is H (246.94 Hz) and string 5 is the low E (82.405 Hz); each must light only
        // its own circle, with the needle within 5 px of the centre tick.
        for (int string : new int[]{1, 5}) {
            Bitmap screen = screenHearing(tone(PITCH[string]));
            boolean[] expected = new boolean[6];
            expected[string] = true;
            assertArrayEquals(expected, lit(screen));
            assertEquals(190, needleX(screen), 5);
        }
        // The same A at amplitude 10 instead of 6000 must light nothing and leave the needle
        // within 2 px of the centre.
        Bitmap quiet = screenHearing(tone(PITCH[4], 10));
        assertArrayEquals(new boolean[6], lit(quiet));
        assertEquals(190, needleX(quiet), 2);
    }

    @Test
    public void needleSwingsRightWhenSharpAndLeftWhenFlat() throws Exception {
        // A at 111.5 Hz must put the needle past x 205, and 108.5 Hz must put it before x 175.
        assertTrue(needleX(screenHearing(tone(PITCH[4] + 1.5))) > 205);
        assertTrue(needleX(screenHearing(tone(PITCH[4] - 1.5))) < 175);
    }

    @Test
    public void inTuneStringPlaysItsReferenceTone() throws Exception {
        screenHearing(tone(PITCH[4] + 1.5));
        // Speaker is not reset between the two screenHearing calls, so this zero also means the
        // later count comes only from the in-tune run.
        assertEquals(0, Speaker.played().length);

        screenHearing(tone(PITCH[4]));
        short[] played = Speaker.played();
        assertTrue(played.length > 0);
        // Playback must come in whole blocks of 4410 samples, which is 0.1 s at 44100 Hz, and the
        // first block must peak within 1 Hz of 110.
        assertEquals(0, played.length % 4410);
        assertEquals(110, loudestPitch(played, 4410), 1);
    }

    @Test
    public void pausingWhileAFrameIsInTunePlaysNoToneOnTheReleasedTrack() throws Exception {
        BlockingQueue<Throwable> crashes = new LinkedBlockingQueue<>();
        // Collects crashes from any thread, including the tuner's own threads, which would not
        // fail the test by themselves.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            Microphone.hear(tone(PITCH[0]));
            // Granting up front means no request dialog, so no pause and resume cycle comes
            // between launch and the paused state under test.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ActivityController<TunerActivity> tuner = Robolectric.buildActivity(TunerActivity.class).create().start();
            // Holding the surface keeps the reading thread from drawing its first frame, where
            // the top E is already in tune, until the activity has paused.
            synchronized (tuner.get().surfaceView.getHolder()) {
                tuner.postCreate(null).resume().visible();
                // Polls every 10 ms for up to about 10 s until a tuner thread is BLOCKED on the
                // held holder, and only then pauses.
                for (int wait = 0; wait < 1000 && tunerThreads().stream().noneMatch(thread -> thread.getState() == Thread.State.BLOCKED); wait++)
                    Thread.sleep(10);
                tuner.pause();
            }
            // Waits for the reading thread and any tone thread to end, so a late write would
            // already show in Speaker.played().
            for (Thread thread : tunerThreads()) thread.join(10000);
            assertEquals(0, Speaker.played().length);
            assertEquals(null, crashes.poll(1, TimeUnit.SECONDS));
            tuner.stop().destroy();
        } finally {
            // Restores the default handler so the collector does not leak into later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /** Threads now running the tuner's own code: its reading thread and any reference tone. */
    private static List<Thread> tunerThreads() {
        List<Thread> threads = new ArrayList<>();
        // A thread counts if any frame on its stack belongs to a nested or anonymous class of
        // TunerActivity; threads running only its outer methods are not matched.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith(TunerActivity.class.getName() + "$")) {
                    threads.add(thread.getKey());
                    break;
                }
        return threads;
    }

    @Test
    public void pauseStopsReadingAndResumeRestartsIt() throws Exception {
        Microphone.hear(tone(PITCH[4]));
        ActivityController<TunerActivity> tuner = launchWithMicrophone();
        Screen.frameAfter(2);
        tuner.pause();
        Screen.painter().join(10000);
        assertFalse(Screen.painter().isAlive());
        // After the pause, recording must have stopped and the track must be released.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, tuner.get().audioRecord.getRecordingState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tuner.get().track.getState());

        // Screen is not reset here, so the wait below is for two frames beyond this count.
        int frames = Screen.frames();
        tuner.resume();
        assertEquals(AudioTrack.STATE_INITIALIZED, tuner.get().track.getState());
        Screen.frameAfter(frames + 2);
        assertTrue(Screen.frames() >= frames + 2);
        tuner.pause();
        Screen.painter().join(10000);
        tuner.stop().destroy();
        // Only destroy is expected to release the AudioRecord, which pause merely stopped.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, tuner.get().audioRecord.getState());
    }

    private static ActivityController<TunerActivity> launchWithMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(TunerActivity.class).setup();
    }

    /** The screen after the tuner has heard the sound for eight frames, one more than it sums. */
    private static Bitmap screenHearing(short[] sound) throws Exception {
        // Resets the frame count so that frameAfter(8) counts only this launch; Speaker is left as
        // it is, so played samples add up across calls within a test.
        Screen.reset();
        Microphone.hear(sound);
        ActivityController<TunerActivity> tuner = launchWithMicrophone();
        Bitmap screen = Screen.frameAfter(8);
        tuner.pause();
        Screen.painter().join(10000);
        tuner.stop().destroy();
        return screen;
    }

    private static short[] tone(double hz) {
        return tone(hz, 6000);
    }

    /** One second of a string's fundamental with its second harmonic, each of the given amplitude. */
    private static short[] tone(double hz, int amplitude) {
        short[] samples = new short[44100];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) (amplitude * (Math.sin(2 * Math.PI * hz * i / 44100) + Math.sin(4 * Math.PI * hz * i / 44100)));
        return samples;
    }

    private static boolean green(int pixel) {
        // Both limits are needed, so white or yellow pixels, which have a high red value, do not
        // count as green.
        return Color.green(pixel) > 100 && Color.red(pixel) < 100;
    }

    /** Which of the six string circles (centre 45, 40 + 60 i) are drawn green. */
    private static boolean[] lit(Bitmap screen) {
        boolean[] lit = new boolean[6];
        // Circle i is searched in the box x 15 to 75, y 12 + 60 i to 68 + 60 i; for example i = 1
        // covers y 72 to 128 around its centre at 100.
        for (int i = 0; i < 6; i++)
            for (int x = 15; x <= 75; x++)
                for (int y = 12 + 60 * i; y <= 68 + 60 * i; y++)
                    lit[i] |= green(screen.getPixel(x, y));
        return lit;
    }

    /** Where the needle crosses y 240; x 190 is the centre tick. */
    private static float needleX(Bitmap screen) {
        float sum = 0;
        int count = 0;
        // Starts at x 80, past the circles, which end at x 75. The result is the mean x of the
        // green pixels; with none, 0f / 0 gives NaN, and any assertion on it fails.
        for (int x = 80; x < screen.getWidth(); x++)
            if (green(screen.getPixel(x, 240))) {
                sum += x;
                count++;
            }
        return sum / count;
    }

    /** The frequency, in 0.5 Hz steps from 50 to 1000, that the first samples hold most. */
    private static double loudestPitch(short[] samples, int length) {
        double best = 0, loudest = 0;
        // Tests 1901 frequencies, correlating the first length samples with cosine and sine and
        // comparing re² + im²; because the test is strict, ties keep the lower frequency.
        for (double hz = 50; hz <= 1000; hz += 0.5) {
            double re = 0, im = 0;
            for (int i = 0; i < length; i++) {
                re += samples[i] * Math.cos(2 * Math.PI * hz * i / 44100);
                im += samples[i] * Math.sin(2 * Math.PI * hz * i / 44100);
            }
            if (re * re + im * im > loudest) {
                loudest = re * re + im * im;
                best = hz;
            }
        }
        return best;
    }
}
