/*
 * Places all children at equal angles around one circle centred in the view, starting at the top.
 * Measuring passes the parent's specs straight to the children, and layout then uses their
 * measured sizes to fit the circle inside the bounds. LayoutParams adds nothing to the base class
 * and exists only so the parameter checks accept this layout's own type.
 */
package is.move.ltbl.pipi.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out evenly on a circle inside its bounds, each centred on its point.
 */
public class CircleLayout extends ViewGroup {

    public CircleLayout(Context context) {
        super(context);
    }

    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Children do not affect the layout's own size; it takes the size the parent offers, or
        // the suggested minimum.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // Child coordinates are relative to this view, so the centre is half its own width and
        // height, not an offset of l and t.
        int cx = (r - l) / 2;
        int cy = (b - t) / 2;
        int maxChild = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            maxChild = Math.max(maxChild, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        // Takes the largest child dimension off the smaller half-size so children stay inside; for
        // example, 300x200 with a 40px child gives a radius of 100 - 20 = 80, clamped at 0 when a
        // child is too big.
        int radius = Math.max(0, Math.min(cx, cy) - maxChild / 2);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Starting at -π/2 puts child 0 at the top, and because y grows downward the rest go
            // clockwise; four children land at the top, right, bottom and left.
            double angle = 2 * Math.PI * i / count - Math.PI / 2;
            int x = cx + (int) (radius * Math.cos(angle)) - child.getMeasuredWidth() / 2;
            int y = cy + (int) (radius * Math.sin(angle)) - child.getMeasuredHeight() / 2;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
