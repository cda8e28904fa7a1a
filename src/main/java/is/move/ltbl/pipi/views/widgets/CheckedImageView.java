/*
 * Draws an image and, while checked, a check-mark drawable over its bottom-right corner, inset by
 * configurable right and bottom offsets. The mark, the initial state and the offsets come from XML
 * attributes. toggle and setChecked change the state and request a redraw, and onDraw places the
 * mark by its intrinsic size each time.
 */
package is.move.ltbl.pipi.views.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import is.move.ltbl.pipi.R;

public class CheckedImageView extends ImageView implements Checkable {

    private static final String TAG = "CheckedImageView";

    private Drawable checkMark = null;

    private boolean checked = false;

    private int offsetRight = 0;
    private int offsetBottom = 0;

    /**
     * This constructor reads no attributes, so checkMark stays null and only the image is drawn,
     * whatever the checked state.
     */
    public CheckedImageView(Context context) {
        super(context);
    }

    public CheckedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getXMLAttribute(context, attrs);
    }

    public CheckedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getXMLAttribute(context, attrs);
    }

    private void getXMLAttribute(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckedImageView);
        checkMark = typedArray.getDrawable(R.styleable.CheckedImageView_checkedMark);
        checked = typedArray.getBoolean(R.styleable.CheckedImageView_checked, false);
        offsetRight = typedArray.getDimensionPixelOffset(R.styleable.CheckedImageView_checkedOffsetX, 0);
        offsetBottom = typedArray.getDimensionPixelOffset(R.styleable.CheckedImageView_checkedOffsetY, 0);
        // The TypedArray has to be recycled once all values are read; nothing may be read from it
        // afterwards.
        typedArray.recycle();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Redraws only on a real change, so repeated calls with the same value trigger no redraw.
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    /**
     * Returns null when there is no mark; otherwise the rect has the mark's intrinsic size, with
     * its right and bottom edges on the inset corner. E.g. a 100x100 view with offsets 4 and 6 and
     * a 24x24 mark gives left 72, top 70, right 96, bottom 94.
     */
    private Rect getCheckMarkBounds() {
        Rect rect;
        if(checkMark == null) {
            rect = null;
        } else {
            int imageWidth = getWidth();
            int imageHeight = getHeight();
            // edge coordinates of the available area for the check mark (non transparent pixels)
            int checkMarkAreaRight = imageWidth - offsetRight;
            int checkMarkAreaBottom = imageHeight - offsetBottom;

            // check mark width and height values
            int checkMarkWidth = checkMark.getIntrinsicWidth();
            int checkMarkHeight = checkMark.getIntrinsicHeight();

            // check mark edge coordinates
            int checkMarkLeft = checkMarkAreaRight - checkMarkWidth;
            int checkMarkRight = checkMarkAreaRight;
            int checkMarkTop = checkMarkAreaBottom - checkMarkHeight;
            int checkMarkBottom = checkMarkAreaBottom;

            rect = new Rect(checkMarkLeft, checkMarkTop, checkMarkRight, checkMarkBottom);
        }

        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(checked && checkMark != null) {
            // Clipping to the view keeps a mark larger than the view from drawing outside it,
            // at its own size.
            Rect checkMarkBounds = getCheckMarkBounds();
            // Bounds are recomputed on every draw, so a resized view moves the mark; save and
            // restore keep the clip from affecting later drawing on this canvas.
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), getHeight());
            checkMark.setBounds(checkMarkBounds);
            checkMark.draw(canvas);
            canvas.restore();
        }
    }
}
