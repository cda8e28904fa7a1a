/*
 * A finger-drawing layer over a bitmap, with a short undo history. initBitmap creates the bitmap
 * once. Each touch-down and each putSticker first calls commitBitmap, which pushes a copy of the
 * current pixels onto the front of previousBitmaps, so one rollbackBitmap undoes one stroke or
 * sticker. revision counts commits minus rollbacks, and the listener is called after each commit
 * and each successful rollback. Strokes and stickers are drawn while holding a lock on the bitmap
 * object.
 */
package is.move.ltbl.pipi.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

public class PhotoOverlayView extends View implements View.OnTouchListener {

	private static final String TAG = "PhotoOverlayView";
	/**
	 * The most snapshots kept. A commit at this size first recycles the oldest snapshots.
	 */
	static final int MAX_HISTORY_SIZE = 5;
	private float lastX;
	private float lastY;
	private Bitmap bitmap = null;
	private LinkedList<Bitmap> previousBitmaps = new LinkedList<Bitmap>();
	private int revision = -1;
	private Paint paint;
	private OnSnapshotStateChangeListener snapshotStateChangeListener = null;

	public PhotoOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
		setWillNotCacheDrawing(true);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(3);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStyle(Paint.Style.STROKE);
	}

	public int getRevision() {
		return revision;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void initBitmap(int width, int height) {
		if (this.bitmap == null) {
			Log.v(TAG, "initializing bitmap (" + width + "x" + height + ")");
			this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// This first commit stores the blank bitmap and sets revision to 0, where
			// canRollbackBitmap does not allow an undo.
			this.commitBitmap();
			// onMeasure reports the bitmap's size, so a relayout is needed once the bitmap exists.
			requestLayout();
		}
	}

	public void setBrushWidth(float width) {
		paint.setStrokeWidth(width);
	}

	public void setBrushColor(int color) {
		paint.setColor(color);
		// Choosing a colour also turns erase mode off.
		paint.setXfermode(null);
	}

	public void setEraseMode(boolean eraseMode) {
		// CLEAR makes stroked pixels fully transparent instead of painting them.
		paint.setXfermode(eraseMode ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
	}

	public void putSticker(Bitmap bm, int left, int top) {
		commitBitmap();
		Canvas c = new Canvas(this.bitmap);
		synchronized (this.bitmap) {
			c.drawBitmap(bm, left, top, null);
		}
	}

	public void commitBitmap() {
		Log.v(TAG, "committing bitmap (previous size=" + previousBitmaps.size() + " revision=" + revision + ")");
		while (this.previousBitmaps.size() >= MAX_HISTORY_SIZE) {
			Bitmap pbmp = this.previousBitmaps.removeLast();
			pbmp.recycle();
		}
		// Each snapshot is an immutable copy, recycled when it is dropped or restored.
		Bitmap copiedbmp = this.bitmap.copy(this.bitmap.getConfig(), false);
		this.previousBitmaps.addFirst(copiedbmp);
		++this.revision;

		if (snapshotStateChangeListener != null) {
			snapshotStateChangeListener.onSnapshotStateChange();
		}
	}

	public void rollbackBitmap() {
		Log.v(TAG, "rolling bitmap back (previous size=" + previousBitmaps.size() + " revision=" + revision + ")");
		if (canRollbackBitmap()) {
			Bitmap copiedbmp = this.previousBitmaps.removeFirst();

			Canvas canvas = new Canvas(this.bitmap);
			Paint paint = new Paint();
			// SRC replaces pixels including alpha, so strokes drawn over transparent areas are
			// removed rather than blended.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			canvas.drawBitmap(copiedbmp, 0, 0, paint);
			copiedbmp.recycle();
			invalidate();

			--this.revision;

			if (snapshotStateChangeListener != null) {
				snapshotStateChangeListener.onSnapshotStateChange();
			}
		}
	}

	public boolean canRollbackBitmap() {
		// An undo needs both a revision above 0 and a stored snapshot, and the history cap can run
		// out first. For example, after 7 strokes revision is 7, but only 5 undos are possible.
		return this.revision > 0 && !this.previousBitmaps.isEmpty();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.bitmap != null) {
			canvas.drawBitmap(this.bitmap, 0, 0, null);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = true;
		if (this.bitmap == null || !isEnabled()) {
			result = false;
		} else {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				this.lastX = event.getX();
				this.lastY = event.getY();
				// The snapshot is taken before the stroke starts, so the whole stroke is one undo
				// step.
				commitBitmap();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				Canvas canvas = new Canvas(this.bitmap);
				synchronized (this.bitmap) {
					final int histsize = event.getHistorySize();
					float prevx = lastX;
					float prevy = lastY;
					// Batched historical samples are drawn before the latest point, so fast moves
					// still give a continuous line.
					for (int i = 0; i < histsize; ++i) {
						float curx = event.getHistoricalX(i);
						float cury = event.getHistoricalY(i);
						canvas.drawLine(prevx, prevy, curx, cury, paint);
						prevx = curx;
						prevy = cury;
					}

					this.lastX = event.getX();
					this.lastY = event.getY();
					canvas.drawLine(prevx, prevy, this.lastX, this.lastY, paint);
				}
				invalidate();

				break;
			default:
				// Other actions, such as cancel or an extra pointer, are not consumed.
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (this.bitmap != null) {
			// The measured size is forced to the bitmap's pixel size, whatever the parent allows.
			setMeasuredDimension(this.bitmap.getWidth(), this.bitmap.getHeight());
		}
	}

	public void setOnSnapshotStateChangeListener(OnSnapshotStateChangeListener listener) {
		this.snapshotStateChangeListener = listener;
	}

	public OnSnapshotStateChangeListener getOnSnapshotStateChangeListener() {
		return snapshotStateChangeListener;
	}

	public interface OnSnapshotStateChangeListener {
		void onSnapshotStateChange();
	}
}
