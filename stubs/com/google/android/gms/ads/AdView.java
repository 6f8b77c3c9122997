/*
 * Stand-in for Google Mobile Ads' AdView, which no registry here serves and whose ad network is not
 * rebuilt: a plain view that only keeps whether it is paused.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public boolean paused;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Real one also pauses ad refresh.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
