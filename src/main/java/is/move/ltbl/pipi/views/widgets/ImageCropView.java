/*
 * Lets the user pick a square crop of a bitmap that may be rotated by a quarter-turn multiple. The
 * crop square is a white outline as wide as the view and centred vertically; one finger pans the
 * image and a pinch zooms it. mPosX, mPosY and scale place the top-left corner of the scaled,
 * rotated content in view pixels. Every gesture updates them and then calls limitPos, and both
 * onDraw and createResultBitmap render from them. setBitmap and each layout pass call reset, which
 * refits the content.
 */
package is.move.ltbl.pipi.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ImageCropView extends View {


    private float mLastTouchX;
    private float mLastTouchY;
    private float mPosX;
    private float mPosY;
    private float scale = 1.0f;

    private float minScale = 0.1f;
    private float maxScale = 1.0f;

    private ScaleGestureDetector detector;

    private int contentWidth;
    private int contentHeight;
    /**
     * The original image size passed to setBitmap, swapped for quarter turns. It only feeds
     * maxScale.
     */
    private int origWidth;
    private int origHeight;
    private Bitmap bitmap = null;
    private int rotation = 0;

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch multiplies the current scale. The minimum is applied last, so minScale
                // wins if maxScale is smaller.
                scale *= detector.getScaleFactor();

                // Don't let the object get too small or too large.
                scale = Math.max(Math.min(scale, maxScale), minScale);
                // This recentres the content on the pinch focus point rather than keeping the
                // pixel under the fingers fixed.
                mPosX = detector.getFocusX() - getContentWidth() * scale / 2;
                mPosY = detector.getFocusY() - getContentHeight() * scale / 2;
                limitPos();
                invalidate();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });

        setBackgroundColor(Color.BLACK);
    }

    private int getContentWidth() {
        return contentWidth;
    }

    private int getContentHeight() {
        return contentHeight;
    }

    public void setBitmap(Bitmap bitmap)
    {
        setBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * w and h are the original image size and may differ from the bitmap's own size; they only set
     * maxScale. This overload keeps whatever rotation was set before, swapping the sizes for a
     * quarter turn as the four-argument overload does.
     */
    public void setBitmap(Bitmap bitmap, int w, int h)
    {
        this.bitmap = bitmap;

        this.contentWidth = bitmap.getWidth();
        this.contentHeight = bitmap.getHeight();
        this.origWidth = w;
        this.origHeight = h;

        // A quarter turn swaps width and height, so the content sizes describe the image as drawn.
        if (rotation==90||rotation==270) {
            int temp = contentWidth; contentWidth = contentHeight; contentHeight = temp;
            temp = origWidth; origWidth = origHeight; origHeight = temp;
        }

        reset();
    }

    public void setBitmap(Bitmap bitmap, int w, int h, int rotation)
    {
        Log.d("imagecrop", w + "x" + h+", rot="+rotation);

        this.bitmap = bitmap;

        this.contentWidth = bitmap.getWidth();
        this.contentHeight = bitmap.getHeight();
        this.origWidth = w;
        this.origHeight = h;
        this.rotation = rotation;

        if (rotation==90||rotation==270) {
            int temp = contentWidth; contentWidth = contentHeight; contentHeight = temp;
            temp = origWidth; origWidth = origHeight; origHeight = temp;
        }

        reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only one-finger events pan. With more fingers, only the scale detector reacts. Returning
        // true keeps the gesture's later events coming here.
        if (ev.getPointerCount()==1) {
            final int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    final float x = ev.getX();
                    final float y = ev.getY();

                    mLastTouchX = x;
                    mLastTouchY = y;

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    mPosX += dx;
                    mPosY += dy;

                    mLastTouchX = x;
                    mLastTouchY = y;

                    limitPos();
                    invalidate();
                    break;
                }
            }
        }

        // Let the ScaleGestureDetector inspect all events.
        this.detector.onTouchEvent(ev);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // perform rotation
        float trnx = mPosX;
        float trny = mPosY;
        // Matrix.setRotate turns the bitmap about its top-left corner, which moves it into
        // negative coordinates. Shifting by the scaled content size brings it back. Example: at 90
        // degrees the image spans x from minus its height to 0, so x moves right by contentWidth
        // times scale, and after the swap contentWidth is that height.
        if (rotation==90||rotation==180) {
            trnx += contentWidth * scale;
        }
        if (rotation==180||rotation==270) {
            trny += contentHeight * scale;
        }
        Log.d("imagecrop", "trn="+trnx+","+trny+" scale="+scale+" rot="+rotation);

        canvas.save();
        canvas.translate(trnx, trny);
        canvas.scale(scale, scale);
        if (this.bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            canvas.drawBitmap(this.bitmap, matrix, new Paint());
        }
        canvas.restore();


        // draw square box
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        // The outline is width by width. On a 1080 by 1920 view it runs from y 420 to y 1500.
        canvas.drawRect(new Rect(0, (getHeight()-getWidth())/2, getWidth(), (getHeight()+getWidth())/2), paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Every layout pass refits the image, which discards the current pan and zoom.
        reset();
    }

    private void reset() {

        // Landscape content is scaled so its height fills the square, then centred horizontally.
        // Other content is scaled so its width fills the view, then centred vertically. Example: a
        // 1080 by 1920 view with 4000 by 3000 content gives scale 0.36, a scaled width of 1440,
        // mPosX -180 and mPosY 420. This fitting scale is also the lowest zoom allowed.
        if (getContentWidth()>getContentHeight()) {
            scale = minScale = (float)getWidth()/getContentHeight();
            maxScale = (float)origHeight/getWidth();
            mPosX = ((getWidth()) - (getContentWidth() * scale)) / 2;
            mPosY = (getHeight() - getWidth()) /2;
        }
        else
        {
            scale = minScale = (float)getWidth()/getContentWidth();
            maxScale = (float)origWidth/getWidth();
            mPosX = 0;
            mPosY = ((getHeight()) - (getContentHeight() * scale)) / 2;
        }

        Log.d("imagecrop", mPosX + ", " + mPosY);

        invalidate();
    }

    private void limitPos()
    {
        // Keeps the square covered. The left edge stays at x -2 or less, and the right edge stays
        // at or past the view's right side. The top stays at or above the square's top, and the
        // bottom at or below its bottom. In each pair the second check runs last, so it wins when
        // both cannot hold.
        if (mPosX>=-2) {
            mPosX = -2;
        }
        if (mPosX+contentWidth*scale < getWidth()) {
            mPosX = getWidth()-contentWidth*scale;
        }

        float minY = (getHeight() - getWidth()) /2;

        if (mPosY>minY) {
            mPosY = minY;
        }

        if (mPosY+contentHeight*scale < minY+getWidth()) {
            mPosY = minY+getWidth()-contentHeight*scale;
        }
    }

    public Bitmap createResultBitmap(int resolution)
    {
        // The output is square, with no alpha channel. Without a bitmap it is returned blank.
        Bitmap resultbmp = Bitmap.createBitmap(resolution, resolution, Bitmap.Config.RGB_565);
        // Converts view pixels to output pixels, for example 640 / 1080, about 0.59.
        float resolutionRatio = (float)resolution / getWidth();
        Canvas canvas = new Canvas(resultbmp);

        // perform rotation
        float trnx = mPosX;
        float trny = mPosY;
        if (rotation==90||rotation==180) {
            trnx += contentWidth * scale;
        }
        if (rotation==180||rotation==270) {
            trny += contentHeight * scale;
        }
        // Subtracting the square's top puts the outline's top edge at output row 0, so exactly the
        // outlined area fills the result.
        canvas.translate(trnx*resolutionRatio, (trny - (getHeight()-getWidth())/2) * resolutionRatio);
        canvas.scale(scale*resolutionRatio, scale*resolutionRatio);
        if (this.bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            canvas.drawBitmap(this.bitmap, matrix, new Paint());
        }
        return resultbmp;
    }
}
