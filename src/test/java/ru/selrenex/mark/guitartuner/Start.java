package ru.selrenex.mark.guitartuner;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import device.Microphone;
import device.Screen;
import device.Speaker;

/**
 * The start, as a user runs the tuner: mvn -B test -Dtest=Start -Dmic=a2.wav. It launches the
 * tuner, allows the microphone (the request's dialog pauses the tuner meanwhile), lets it hear the
 * recording for twenty frames, pauses it and writes the last screen to target/tuner.png and what
 * the speaker played to target/tone.wav.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.class, Speaker.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        Microphone.hear(Microphone.recording(new File(System.getProperty("mic"))));
        ActivityController<TunerActivity> tuner = Robolectric.buildActivity(TunerActivity.class).setup();
        TunerActivityTest.answer(tuner, PackageManager.PERMISSION_GRANTED);
        Bitmap screen = Screen.frameAfter(20);
        tuner.pause();
        Screen.painter().join(10000);
        try (FileOutputStream png = new FileOutputStream("target/tuner.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        short[] tone = Speaker.played();
        ByteBuffer bytes = ByteBuffer.allocate(tone.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(tone);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()),
                new AudioFormat(44100, 16, 1, true, false), tone.length), AudioFileFormat.Type.WAVE, new File("target/tone.wav"));
        System.out.println("Wrote target/tuner.png (" + Screen.frames() + " frames heard) and target/tone.wav ("
                + tone.length + " samples played)");
        tuner.stop().destroy();
    }
}
