// Stand-in for the blur library's BlurView (the library, a renderer, is not served here): a plain
// FrameLayout that draws its frame-clear drawable as background instead of a blur of the target.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private BlurTarget target;
    private float blurRadius;
    private boolean autoUpdate;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(BlurTarget target, float scaleFactor, boolean applyNoise) {
        this.target = target;
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable drawable) {
        setBackground(drawable);
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        this.blurRadius = radius;
        return this;
    }

    public BlurView setBlurAutoUpdate(boolean enabled) {
        this.autoUpdate = enabled;
        return this;
    }
}
