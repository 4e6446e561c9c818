/*
 * Stand-in for the unserved BlurView library: a container that lays out and shows its children.
 * The blur behind it is cosmetic and is not drawn; the builder calls are kept so callers run unchanged.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControllerSettings setupWith(ViewGroup rootView) {
        return new ControllerSettings();
    }

    public void setBlurAutoUpdate(boolean enabled) {
    }

    public interface BlurAlgorithm {
    }

    public static class ControllerSettings {

        public ControllerSettings blurAlgorithm(BlurAlgorithm algorithm) {
            return this;
        }

        public ControllerSettings blurRadius(float radius) {
            return this;
        }

        public ControllerSettings setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
            return this;
        }
    }
}
