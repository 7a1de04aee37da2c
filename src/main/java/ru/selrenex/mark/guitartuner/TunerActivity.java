/*
 * Turns microphone audio into a guitar-tuner display. A thread started by readStart reads 16-bit
 * mono audio at 44.1 kHz, smooths the first 3500 samples and removes their local mean, then passes
 * them to FFT. String scores summed over the last seven frames pick a string, and getAngle turns
 * that string's nine-bin window into a needle position between -12 and +12 Hz. The thread draws
 * the needle, a scrolling trace and a grid, and it calls genTone when the needle is centred.
 * onResume and onPause start and stop the thread and create and release the AudioTrack.
 */
package ru.selrenex.mark.guitartuner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

public class TunerActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private static final int PERMISSION_REQUEST_CODE = 1;
    boolean isNote = false;
    SurfaceView surfaceView;
    final String TAG = "MyTag";
    /**
     * Samples per read, about 0.46 s at 44.1 kHz; the loop uses only the first 3950 of them, which
     * are 3500 plus the 450-sample lookahead of the mean filter.
     */
    int myBufferSize = 1024 * 20;
    int minSize;
    volatile boolean isReading = false;
    /**
     * Generation counter: each readStart takes the next value, and a thread keeps looping only
     * while its value is still the latest, so a new start retires any earlier thread.
     */
    volatile int readers = 0;
    AudioRecord audioRecord;
    boolean isRecordInit = false;
    private static boolean grantedPermissions;
    /**
     * Bins 1-7 point at kπ/16, and bins 0 and 8 sit just inside 0 and π/2, so bin 4, the exact
     * note, points at π/4.
     */
    private static final double[] angle0 = new double[]{
            0.003926990816987242,
            0.19634954084936207,
            0.39269908169872414,
            0.5890486225480862,
            0.7853981633974483,
            0.9817477042468103,
            1.1780972450961724,
            1.3744467859455345,
            1.5668693359779093
    };
    int k = -200;
    int sampleRate = 44100;


    private static final float delF = 1.3458252f;
    private static final float dnE2 = 122.46018f;
    private static final float nD = 293.66f;
    private static final float nA = 220f;
    private static final float nE2 = 164.81f;
    private static final float nG = 392.00f;
    private static final float nH = 493.88f;
    private static final float nE = 659.26f;
    AudioTrack track;
    private int stA = 52 + 10;
    private int stB = stA + 120;
    private boolean isPlaying = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuner);

        // The image and SurfaceView are scaled by the screen width over 480 px in portrait or over
        // 854 px in landscape; for example, 1080 px in portrait gives 2.25. A width of zero keeps
        // the default of 1.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float dw = metrics.widthPixels;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (dw > 0) {
                deltaX = dw / 480f;
            }
        } else {
            if (dw > 0) {
                deltaX = dw / 854f;
            }
        }
        ImageView imageView = findViewById(R.id.imageView);
        imageView.setScaleX(deltaX);
        imageView.setScaleY(deltaX);

        //Permissions
        grantedPermissions = false;
        isRecordInit = false;
        // check if the permission has already been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            grantedPermissions = true;
        } else {
            //no then request missing permissions
            requestMultiplePermissions();
        }
        if (grantedPermissions) {
            createAudioRecorder();
            isRecordInit = true;
        }
        // ============ SurfaceView ==================
        surfaceView = findViewById(R.id.surfaceView);
        surfaceView.setScaleX(deltaX);
        surfaceView.setScaleY(deltaX);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // Minimum AudioTrack buffer, used by onResume for each new track.
        minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * request the audio recording permission
     */
    public void requestMultiplePermissions() {
        grantedPermissions = false;
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.RECORD_AUDIO},
                PERMISSION_REQUEST_CODE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (hasAllPermissionsGranted(grantResults)) {
                    // All permissions are granted
                    grantedPermissions = true;
                    try {
                        // onResume has already run with isRecordInit false, so recording is
                        // started here directly; the onResume after the dialog finds it reading.
                        createAudioRecorder();
                        recordStart();
                        isRecordInit = true;
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                } else {
                    grantedPermissions = false;
                    // Without the permission no audio can be read, so the activity closes.
                    finish();
                }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Any denial gives false, and an empty array, as from a cancelled request, also gives false.
     */
    public boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }


    /**
     * create the microphone recorder with twice the minimal internal buffer
     */
    @SuppressLint("MissingPermission")
    void createAudioRecorder() {
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minInternalBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        int internalBufferSize = minInternalBufferSize * 2;
        Log.d(TAG, "minInternalBufferSize = " + minInternalBufferSize + ", internalBufferSize = " + internalBufferSize
                + ", myBufferSize = " + myBufferSize);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, internalBufferSize);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Capture starts only when the recorder exists and no thread is reading, so the resume
        // after the permission dialog does not start a second reader.
        if (isRecordInit && !isReading) recordStart();
        // A new track is made on each resume to pair with the release in onPause.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
    }

    @Override
    protected synchronized void onPause() {
        super.onPause();
        if (isRecordInit)
            recordStop();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) track.stop();
        track.flush();
        track.stop();
        track.release();
    }

    @SuppressLint("MissingPermission")
    public void recordStart() {
        audioRecord.startRecording();
        audioRecord.getRecordingState();
        readStart();
    }


    public void recordStop() {
        // The loop flag is cleared before the recorder stops, so the reading thread leaves at its
        // next check.
        readStop(null);
        audioRecord.stop();
    }

    public void readStart() {
        isReading = true;
        // Generation captured for the new thread; see readers.
        final int reader = ++readers;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Returns at once if no recorder was ever created, for example before permission
                // is granted.
                if (audioRecord == null) {
                    return;
                }
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.GREEN);
                paint.setStyle(Paint.Style.STROKE);
                paint.setTextSize(20);
                short[] buffer = new short[myBufferSize];
                short[] bufferFilter = new short[5];
                // Per-frame results are indexed by tik, which cycles 0-6, so rows 0-6 hold the
                // last seven frames and row 7 stays empty.
                double[][] spectrums = new double[8][54];
                double[][] strings = new double[8][6];

                int counter = 0;
                int tik = 0;
                int gridOffset = 0;
                int scaleNote = 0;


                Path myPath = new Path();

                RectF mRect = new RectF();
                mRect.set(90, 250, 290, 370);

                while (isReading && reader == readers) {
                    audioRecord.read(buffer, 0, myBufferSize);
                    // Only indices 0-3499 are written, and FFT reads only those.
                    double[] bufferDouble = new double[32768];
                    myPath = new Path();
                    myPath.moveTo(0, 200);
                    double av = 0;
                    int num, len;
                    int DC = 3500;
                    for (num = 0; num < DC; num++) {
                        // bufferFilter is a ring of five in which counter runs 0 to 4 and then
                        // wraps to 0. It keeps its contents between frames, so a frame's first
                        // samples are averaged with the last ones of the frame before, or with
                        // zeros on the first frame.
                        bufferFilter[counter] = buffer[num];
                        if (counter > 3)
                            counter = 0;
                        else
                            counter++;
                        double u = 0;
                        for (short cc : bufferFilter) {
                            u = u + cc;
                        }

                        // u is the mean of the five most recent samples, a simple low-pass.
                        u /= 5;

                        // av is a running sum that reaches 450 samples either way of num, once num
                        // reaches 450.
                        len = 450;
                        // Both ends are added while num < 450, so at num = 449 av holds
                        // buffer[0..899]; after that each step drops buffer[num-450] and adds
                        // buffer[num+450], so num = 450 covers buffer[1..900]. The reads reach at
                        // most buffer[3949].
                        if (num < len)
                            av += buffer[num] + buffer[num + len];
                        else if (num < (DC + len))
                            av = av - buffer[num - len] + buffer[num + len];
                        else
                            av -= buffer[num];


                        // Subtracting the 900-sample mean removes DC and slow drift; during the
                        // first 450 samples av is still a partial sum, so less is subtracted.
                        bufferDouble[num] = u - av / (2 * len);

                    }
                    FFT fft_do = new FFT(bufferDouble);
                    // This frame's six string scores overwrite the row from seven frames ago.
                    strings[tik] = fft_do.getString();

                    double[] sum = new double[6];
                    double j = 0;
                    // Each string's score is summed over rows 0-6, which are the last seven
                    // frames.
                    for (int i = 0; i < 6; i++) {
                        for (int p = 0; p < 7; p++) {
                            j += strings[p][i];
                        }
                        sum[i] = j;
                        j = 0;
                    }


                    double max = 0;
                    double[] m = new double[2];
                    // max collects the total of all six sums, while m keeps the index and value of
                    // the largest. m starts at zero, so only a positive sum can be picked.
                    for (int i = 0; i < 6; i++) {
                        max += sum[i];
                        if (m[1] < sum[i]) {
                            m[1] = sum[i];
                            m[0] = i;
                        }
                    }
                    scaleNote = -1;
                    // A string is chosen only if it holds more than half the total and exceeds
                    // 300000. For example, sums of 400000, 50000 and 100000 with the rest zero
                    // total 550000; 400000 passes both tests, so scaleNote = 0.
                    if (m[1] > (max / 2))
                        if (m[1] > 300000)
                            scaleNote = (int) m[0];

                    spectrums[tik] = fft_do.getSpectrum();

                    double[] rez2 = new double[9];
                    double q = 0;
                    int p = 0;
                    // The chosen string's window is spectrum bins 9*scaleNote to 9*scaleNote+8.
                    // With scaleNote -1 the range starts at -9, and the break ends the loop before
                    // any index is read.
                    int stat = 9 * scaleNote;
                    int fin = stat + 9;
                    for (int i = stat; i < fin; i++) {

                        if (scaleNote == -1)
                            break;
                        // Each bin is summed over the last seven frames, like the string scores.
                        for (int gu = 0; gu < 7; gu++) {
                            q += spectrums[gu][i];
                        }
                        rez2[p] = q;
                        p++;
                        q = 0;
                    }
                    float angleZ = 0;
                    if (scaleNote != -1) {
                        // angleZ stays 0 when no string is chosen, and the trace treats 0 as a
                        // gap.
                        angleZ = getAngle(rez2);
                    }


                    myPath.reset();
                    // The newest angle goes to slot 0, and the shift then copies it into slot 1 as
                    // well, dropping the oldest of the 65 entries.
                    angleHistory[0] = angleZ;
                    for (int e = (angleHistory.length - 1); e > 0; e--) angleHistory[e] = angleHistory[e - 1];
                    isNote = false;
                    // The newest point is at y = 220 and each older one is 5 px higher. x is
                    // angle+100, so an in-tune 90 falls on the centre line at 190. A zero angle
                    // breaks the line, leaving gaps where no note was heard.
                    for (int e = 0, yP = 220; e < angleHistory.length; e++, yP -= 5) {

                        if (angleHistory[e] != 0) {
                            if (!isNote) {
                                isNote = true;
                                myPath.moveTo(angleHistory[e] + 100f, yP);
                            } else
                                myPath.lineTo(angleHistory[e] + 100f, yP);
                        } else {
                            myPath.moveTo(angleHistory[e] + 100f, yP);
                            isNote=false;
                        }
                    }
                    // After seven frames tik wraps and isPlaying is cleared, so genTone fires at
                    // most once per seven-frame cycle.
                    if (++tik > 6) {
                        tik = 0;
                        isPlaying = false;
                    }
                    gridOffset++;
                    Canvas canvas;
                    // gridOffset cycles 0-60, which moves the horizontal grid lines up 5 px per
                    // frame.
                    if (gridOffset > 60) gridOffset = 0;
                    SurfaceHolder surfaceHolder = surfaceView.getHolder();
                    synchronized (surfaceHolder) {
                        canvas = null;
                        try {
                            canvas = surfaceHolder.lockCanvas(null);
                            // lockCanvas can return null, for example when the surface is not
                            // ready; continue skips the frame, and the finally posts only a canvas
                            // that was actually locked.
                            if (canvas == null)
                                continue;
                            canvas.drawColor(Color.BLACK);
                            canvas.drawPath(myPath, paint);
                            //Рисуем сетку
                            Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paint2.setColor(Color.RED);
                            paint2.setAlpha(127);
                            paint2.setTextSize(50f);
                            paint2.setFakeBoldText(true);
                            canvas.drawLine(0, 300 - (gridOffset * 5), 390, 300 - (gridOffset * 5), paint2);
                            canvas.drawLine(0, 200 - (gridOffset * 5), 390, 200 - (gridOffset * 5), paint2);
                            canvas.drawLine(0, 100 - (gridOffset * 5), 390, 100 - (gridOffset * 5), paint2);
                            canvas.drawLine(0, 400 - (gridOffset * 5), 390, 400 - (gridOffset * 5), paint2);
                            canvas.drawLine(0, 500 - (gridOffset * 5), 390, 500 - (gridOffset * 5), paint2);
                            canvas.drawLine(0, 600 - (gridOffset * 5), 390, 600 - (gridOffset * 5), paint2);

                            canvas.drawLine(90, 600, 90, 0, paint2);
                            canvas.drawLine(190, 600, 190, 0, paint2);
                            canvas.drawLine(290, 600, 290, 0, paint2);

                            // Six string labels run down the left edge 60 px apart; the chosen
                            // string is drawn green and the rest half-transparent red.
                            for (int i = 0; i < 6; i++) {
                                if (scaleNote == i)
                                    paint2.setColor(Color.GREEN);
                                else {
                                    paint2.setColor(Color.RED);
                                    paint2.setAlpha(127);
                                }
                                paint2.setTextSize(30f);
                                paint2.setStyle(Paint.Style.FILL_AND_STROKE);
                                String noteName = getNote(i);
                                canvas.drawText(noteName, 30, 50 + i * 60, paint2);
                                paint2.setTextSize(15f);
                                canvas.drawText("" + (i + 1), 50, 50 + i * 60, paint2);

                                paint2.setStyle(Paint.Style.STROKE);
                                canvas.drawCircle(45f, 40 + i * 60, 25f, paint2);
                            }
                            // Within one unit of the centre value 90, the pivot circle turns green
                            // and, unless a tone already played this cycle, a 0.1 s reference tone
                            // for the chosen string starts.
                            if(angleZ > 89 && angleZ < 91){
                                paint2.setStyle(Paint.Style.FILL_AND_STROKE);
                                paint2.setColor(Color.GREEN);
                                if(!isPlaying)
                                    genTone(scaleNote,10);
                            }

                            if (scaleNote != -1) {

                                // Two lines from either side of the pivot at (190, 350) meet at
                                // (100+angleZ, 220) to form the needle; with no string chosen the
                                // needle points straight up at 190.
                                canvas.drawLine(186, 350, 100 + angleZ, 220, paint);
                                canvas.drawLine(194, 350, 100 + angleZ, 220, paint);
                            } else {
                                canvas.drawLine(194, 350, 190, 220, paint);
                                canvas.drawLine(186, 350, 190, 220, paint);
                            }
                            canvas.drawCircle(190, 350, 20f, paint2);

                            // A scale arc and five ticks sit above the pivot, labelled -12 and +12
                            // Hz.
                            canvas.drawArc(mRect, -60, -60, false, paint);

                            canvas.drawLine(190, 250, 190, 260, paint);
                            canvas.drawLine(164, 252, 166, 262, paint);
                            canvas.drawLine(216, 252, 214, 262, paint);
                            canvas.drawLine(138, 257, 141, 267, paint);
                            canvas.drawLine(242, 257, 239, 267, paint);

                            canvas.drawText("-12", 125, 290, paint);
                            canvas.drawText("+12   Hz", 220, 290, paint);

                            canvas.drawCircle(190, 350, 4f, paint);
                        } finally {
                            if (canvas != null)
                                surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }
        }).start();
    }

    private float getAngle(double[] rez2) {
        double x = 0, y = 0;
        // Each bin becomes a vector of its strength in that bin's angle0 direction, and the
        // vectors are summed, so the sum leans toward the strongest bins.
        for (int y2 = 0; y2 < rez2.length; y2++) {
            x += Math.cos(angle0[y2]) * rez2[y2];
            y += Math.sin(angle0[y2]) * rez2[y2];
        }
        // atan(y/x) in degrees; energy only in bin 4 gives 45°.
        double na = Math.atan(y / x) * 180 / Math.PI;
        // Maps 45° to 90, the centre of the dial, and each π/16 (11.25°) bin step to 45 units; for
        // example, energy only in bin 5 gives 4·56.25-90 = 135.
        return (float) (-90 + 4 * na);
    }

    private String getNote(int i) {
        // Also sets the isNote field as a side effect; it is called after the trace for the frame
        // is built, so it does not change that frame's path.
        switch (i) {
            case 0:
                isNote = true;
                return "E";
            case 1:
                isNote = true;
                return "H";
            case 2:
                isNote = true;
                return "G";
            case 3:
                isNote = true;
                return "D";
            case 4:
                isNote = true;
                return "A";
            case 5:
                isNote = true;
                return "E";
        }
        isNote = false;
        return "";
    }

    /**
     * The last 65 needle angles, newest first; 0 marks a frame with no string.
     */
    private float[] angleHistory = new float[65];


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    public void readStop(View view) {
        // Only clears the flag; the reading thread stops at its next loop check.
        isReading = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reading is stopped before the recorder is released.
        isReading = false;
        if (audioRecord != null)
            audioRecord.release();
    }

    /**
     * Display scale set in onCreate; it is 1 until then.
     */
    private float deltaX = 1;

    private void genTone(int scaleNote, int tone) {
        isPlaying = true;

        // The defaults cover case 0 and any other value: Z = 659.26 Hz, and type scales the sine
        // amplitude.
        float type=3;
        float Z=nE;
        switch (scaleNote) {//Задаем тип инструмента
            case 0://E
                type =0.2f; break;
            case 1://H
                Z = 246.94f; type =1; break;
            case 2://G
                Z = 196f; type =2; break;
            case 3://D
                Z = 146.83f; type =2; break;
            case 4://A
                Z = 110f; break;
            case 5://E2
                Z = nE2; break;
            default:
                type =1; break;

        }
        // tone divides one second, so 10 gives 4410 samples, or 0.1 s.
        int bufferSize = sampleRate / tone;
        short[] sample = new short[bufferSize];

        double increment = 2 * Math.PI * Z / sampleRate;
        // The sawtooth climbs 21.84 per sample through the range ±1092, so it wraps about every
        // 100 samples.
        final float DELTA = 21.84f;
        float Delta = 0;
        // The sine peaks at 8191·type, for example 24573 for A and E2 where type stays 3; adding
        // the ±1092 sawtooth stays inside the short range.
        float angUp = 8191f * type;
        for (int q = 0; q < sample.length; q++) {
            // sawtooth offset running from -1092 to 1092
            if (Delta > 1092f) {
                Delta = -1092f;
            }
            // Each term is cast to short before the add, and sample starts at zero, so += just
            // stores the sum.
            sample[q] += ((short) (angUp * Math.sin((float) (q * increment))) + (short) Delta);
            Delta += DELTA;

        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // stop before play restarts the stream. write blocks in stream mode, hence the
                // separate thread. onPause may have released the track since this frame began.
                synchronized (TunerActivity.this) {
                    if (track.getState() != AudioTrack.STATE_INITIALIZED) return;
                    track.stop();
                    track.play();
                    track.write(sample, 0, sample.length);
                }
            }
        }).start();

    }
}
