/*
 * Rotates a view about the Y axis with a perspective depth shift, building a fresh matrix on every
 * frame from the interpolated time.
 */
package com.zalretro.gibsonguitartuner;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view about its vertical axis through (centerX, centerY), from one angle to the other.
 * With reverse the view moves away to depthZ as it turns; otherwise it comes back from depthZ.
 */
public class FlipAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    private final Camera camera = new Camera();

    public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear between the two angles: from 0 to 90 at time 0.25 gives 22.5 degrees.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();

        camera.save();
        // With reverse the Z shift grows from 0 to depthZ; otherwise it shrinks from depthZ to 0.
        // With depthZ 300 at time 0.25 that is 75 or 225.
        camera.translate(0.0f, 0.0f, depthZ * (reverse ? interpolatedTime : 1.0f - interpolatedTime));
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        // save and restore keep the shared Camera from building up transforms from one frame to
        // the next.
        camera.restore();

        // The camera turns about the origin, so the matrix moves the centre there first and back
        // afterwards, which makes (centerX, centerY) the pivot.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
