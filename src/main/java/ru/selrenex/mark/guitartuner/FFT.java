/*
 * Measures how strongly a block of 44.1 kHz samples contains each of 59 fixed frequencies by
 * correlating it with a sine and a cosine at each one. All the work happens in the constructor.
 * getSpectrum and getString then read the 59 scores kept in img, either as six nine-bin windows or
 * as six per-string scores.
 */
package ru.selrenex.mark.guitartuner;

public class FFT {
    private static final float nD = 293.66f;
    private static final float nA = 220f;
    private static final float nE2 = 164.81f;
    private static final float nG = 392.00f;
    private static final float nH = 493.88f;
    private static final float nE = 659.26f;
    /**
     * Entries 0-53 form six blocks of nine that step 3 Hz from 12 Hz below to 12 Hz above 659.26,
     * 493.88, 392, 293.66, 220 and 164.81, so index 9*s+4 is the note itself (for example 380+4*3
     * = 392). Entries 54-58 are 246.94, 196, 146.83, 110 and 82.405.
     */
    private static final double[] incrementS = new double[]{
            647.26f+0*3, 647.26f+1*3, 647.26f+2*3,
            647.26f+3*3, 647.26f+4*3, 647.26f+5*3,
            647.26f+6*3, 647.26f+7*3, 647.26f+8*3,


            481.88f+0*3,
            481.88f+1*3, 481.88f+2*3, 481.88f+3*3, 481.88f+4*3, 481.88f+5*3, 481.88f+6*3, 481.88f+7*3, 481.88f+8*3,


            380+0*3, 380+1*3, 380+2*3, 380+3*3, 380+4*3, 380+5*3, 380+6*3, 380+7*3, 380+8*3,

            281.66f+0*3,
            281.66f+1*3, 281.66f+2*3, 281.66f+3*3, 281.66f+4*3, 281.66f+5*3, 281.66f+6*3, 281.66f+7*3, 281.66f+8*3,

            208+0*3, 208+1*3, 208+2*3, 208+3*3, 208+4*3, 208+5*3, 208+6*3, 208+7*3, 208+8*3,

            152.81f+0*3,
            152.81f+1*3,  152.81f+2*3, 152.81f+3*3, 152.81f+4*3, 152.81f+5*3, 152.81f+6*3, 152.81f+7*3, 152.81f+8*3,

            246.94f,  196,

            146.83f, 110, 82.405f
    };

    final String TAG = "MyTag";
    double[] increment = new double[59];
    double[] real;
    double img[];


    // Correlates the first 3500 samples with sine and cosine at every frequency of incrementS
    public FFT(double[] input) {
        real = input;
        for (int i = 0; i < 59; i++)
            increment[i] = 2 * Math.PI * incrementS[i] / 44100;
        img = new double[59];
        double[] rr = new double[59];
        // Reads input[0..3499], so input must be at least that long; later entries are ignored.
        for (int i = 0; i < 3500; i++) {
            for (int j = 0; j < 59; j++) {
                img[j] += real[i] * Math.sin(increment[j] * i);
                rr[j] += real[i] * Math.cos(increment[j] * i);
            }
        }
        for (int j = 0; j < 59; j++) {
            // |sin sum| + |cos sum| stands in for the magnitude, and img is reused to hold it.
            img[j] = (Math.abs(img[j]) + Math.abs(rr[j]));
        }
    }

    public double[] getSpectrum() {
        double[] res = new double[54];
        System.arraycopy(img, 0, res, 0, 54);
        return res;
    }

    public double[] getString() {
        double[] r = new double[6];
        // Index 4 is 659.26, 49 is 164.81, 58 is 82.405, 54 is 246.94, and 55-57 are 196, 146.83
        // and 110.
        r[0] = img[4] - (img[49] + img[58]); //E
        r[1] = img[54] - (img[49] + img[58] + img[4]) * 2; //H
        r[2] = img[55]; //G
        r[3] = img[56]; //D
        r[4] = img[57]; //A
        r[5] = img[49] + img[58]; //E2
        return r;
    }
}
