/*
 * Animates an ArcProgress. On each frame it sets the progress to the value linearly interpolated
 * between startValue and endValue.
 */
package app.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.github.lzyzsd.circleprogress.ArcProgress;

public class ProgressAnimation extends Animation {
    public ArcProgress progressView;
    public float startValue;
    public float endValue;

    public ProgressAnimation(ArcProgress progressView, float startValue, float endValue) {
        this.progressView = progressView;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        // Example: start 20, end 80 and time 0.5 give 50. A result such as 50.7 is truncated to 50
        // by the int cast.
        float value = startValue + (endValue - startValue) * interpolatedTime;
        progressView.setProgress((int) value);
    }
}
