/*
 * An ImageView whose content is cut to a rounded rectangle. After the image draws, a path covering
 * everything outside that rectangle is painted with CLEAR, which leaves those pixels transparent.
 * An optional white circular border is stroked before the mask. The path is rebuilt when the size
 * or the corner radius changes.
 */
package is.move.ltbl.pipi.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedCornerImageView extends ImageView {
    private Paint maskPaint;
    private Paint borderPaint;
    private int cornerRadius = 10;
    private int borderWidth = 0;
    private Path maskPath;

    public RoundedCornerImageView(Context context) {
        this(context, null);
    }

    public RoundedCornerImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RoundedCornerImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    private void init() {
        // For CLEAR to leave transparent pixels, drawing needs an off-screen buffer with alpha,
        // and the hardware layer provides one.
        ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_HARDWARE, null);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        if (borderPaint != null)
            borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setCornerRadius(int r) {
        cornerRadius = r;
        generateMaskPath(getWidth(), getHeight());
        invalidate();
    }

    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (w != oldW || h != oldH) {
            // Each size change replaces the radius with the width. A radius that large rounds each
            // side fully, so a square view is cut to a circle matching the border.
            cornerRadius = w;
            generateMaskPath(w, h);
        }
    }

    private void generateMaskPath(int w, int h) {
        maskPath = new Path();
        maskPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
        // The inverse fill covers only the area outside the rounded rectangle, which is the area
        // to erase.
        maskPath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    protected void onDraw(Canvas canvas) {
        // On an opaque canvas the cleared corners could not become transparent, so a layer with
        // alpha is saved first.
        if (canvas.isOpaque())
            canvas.saveLayerAlpha(0f, 0f, canvas.getWidth(), canvas.getHeight(), 255, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

        super.onDraw(canvas);

        if (borderPaint != null && borderWidth > 0) {
            // Half the width serves as both centre coordinates and the radius, so the circle fits
            // a square view.
            float cx = (float) (canvas.getWidth() / 2);
            canvas.drawCircle(cx, cx, cx, borderPaint);
        }

        // The mask is drawn last, so it also clears border or image pixels outside the rounded
        // shape.
        if (maskPath != null) {
            canvas.drawPath(maskPath, maskPaint);
        }
    }
}
