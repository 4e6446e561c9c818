/*
 * Stand-in for the unserved FabButton: a round button that shows its icon. Its progress ring and the end
 * icon that follows a finished progress are not drawn; while progress shows, the button takes no clicks.
 */
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FabButton extends ImageButton {

    public FabButton(Context context) {
        super(context);
    }

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(Drawable icon, Drawable endIcon) {
        setImageDrawable(icon);
    }

    public void showProgress(boolean show) {
        setEnabled(!show);
    }

    public void setIndeterminate(boolean indeterminate) {
    }
}
