/*
 * Turns orientation sensor readings, sampled at UI delay, into a quarter-turn index stored on
 * TranslateResultFragment and rotates that fragment's rotateView to match. onOrientationChanged
 * snaps the angle to an index, and rotation applies it only when the view model allows rotation
 * and the index has changed.
 */
package app.translate;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.ViewPropertyAnimator;

import androidx.fragment.app.FragmentActivity;

public final class RotationListener extends OrientationEventListener {

    public final TranslateResultFragment controller;

    public RotationListener(TranslateResultFragment controller, FragmentActivity activity) {
        super(activity, SensorManager.SENSOR_DELAY_UI);
        this.controller = controller;
    }

    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // Map the sensor angle to a quarter-turn index; 0 means upright.
        if (orientation <= 350 && orientation >= 10) {
            if (81 <= orientation && orientation < 100) {
                orientation = -1;
            } else if (171 <= orientation && orientation < 190) {
                orientation = 2;
            } else if (261 <= orientation && orientation < 280) {
                orientation = 1;
            } else {
                orientation = this.controller.orientationIndex;
            }
        } else {
            orientation = 0;
        }
        rotation(orientation);
    }

    private void rotation(int target) {
        if (controller.getViewModel().getRotationEnabled() && controller.orientationIndex != target) {
            controller.orientationIndex = target;
            // Index 2 is recorded but not animated, so the view keeps its previous angle. Other
            // indices animate over 500 ms to index times 90 degrees; for example, -1 turns to -90.
            if (target != 2) {
                ViewPropertyAnimator animator = controller.getBinding().rotateView.animate();
                animator.rotation(target * 90.0F).setDuration(500L).start();
            }
        }
    }
}
