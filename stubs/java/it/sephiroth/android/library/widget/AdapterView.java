// Stand-in for the HListView library's AdapterView (not served by any registry): a horizontal row of
// its adapter's views, one per position, rebuilt when the adapter's data changes; taps report the item.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public abstract class AdapterView<T extends Adapter> extends HorizontalScrollView {
    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private final LinearLayout row;
    private T adapter;
    private OnItemClickListener onItemClickListener;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public T getAdapter() {
        return adapter;
    }

    /**
     * A null adapter throws NullPointerException in this stub, while the library's AdapterView
     * accepts null.
     */
    public void setAdapter(T adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        fill();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Scrolls the item at the position into view. */
    public void setSelection(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                if (position >= 0 && position < row.getChildCount()) {
                    smoothScrollTo(row.getChildAt(position).getLeft(), 0);
                }
            }
        });
    }

    /**
     * Builds a view for every position at once and never passes a recycled view, unlike the
     * library, which creates only the visible items and reuses scrapped ones.
     */
    private void fill() {
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View child = adapter.getView(i, null, row);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(AdapterView.this, v, position, adapter.getItemId(position));
                    }
                }
            });
            row.addView(child);
        }
    }
}
