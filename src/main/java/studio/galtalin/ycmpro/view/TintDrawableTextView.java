/*
 * Keeps a text view's compound drawables coloured like its current text, and applies the colour
 * again whenever the view's drawable state changes.
 */
package studio.galtalin.ycmpro.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A TextView whose compound drawables take its current text colour.
 */
public class TintDrawableTextView extends AppCompatTextView {

    public TintDrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintDrawables();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs after super, so getCurrentTextColor already reflects the new state, such as a
        // pressed colour from a colour state list.
        tintDrawables();
    }

    private void tintDrawables() {
        int color = getCurrentTextColor();
        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable != null) {
                // mutate keeps the filter off other views that share the same drawable resource;
                // SRC_IN keeps the drawable's shape and replaces its colours.
                drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
