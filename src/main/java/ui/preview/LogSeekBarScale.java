/*
 * Maps a linear slider onto a logarithmic 0..1 scale. progressToValue computes (100^p - 1) / 99
 * for p in 0..1, so a SeekBar reading must first be divided by 1000. setSeekBarProgress normalises
 * value into [min, max], applies the inverse, scales to 0..1000 and clamps. For example, a halfway
 * value 0.5 gives log(50.5) / log(100) ≈ 0.8517, which becomes progress 852.
 */
package ui.preview;

import android.widget.SeekBar;

public abstract class LogSeekBarScale {
    public static double progressToValue(double progress)
    {
        return (Math.pow(100, progress) - 1) / 99;
    }

    private static double valueToProgress(double value)
    {
        return Math.log(1 + 99 * value) / Math.log(100);
    }

    public static void setSeekBarProgress(SeekBar seekBar, double min, double max, double value)
    {
        seekBar.setMax(1000);
        double fraction = (value - min) / (max - min);
        int progress = (int)(valueToProgress(fraction) * 1000 + 0.5);
        if (progress < 0) {
            progress = 0;
        } else if (progress > 1000) {
            progress = 1000;
        }

        seekBar.setProgress(progress);
    }
}
