/*
 * A LinearLayout that opens and closes by animating its own layout height between zero and its
 * measured height. toggleAnimate flips isExpand at once and then starts the matching animation, so
 * isExpand reports the target state even while the animation runs. reset returns the view to the
 * hidden, collapsed state without animating.
 */
package is.move.ltbl.pipi.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandableView extends LinearLayout{

    private boolean isExpand = false;

    public ExpandableView(Context context) {
        super(context);
    }

    public ExpandableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Marks the view collapsed and hides it, so the next toggleAnimate expands it.
     */
    public void reset(){
        this.isExpand = false;
        measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setVisibility(View.GONE);
    }

    public boolean isExpand(){
        return this.isExpand;
    }

    public void toggleAnimate(){
        Animation a;
        if(!this.isExpand){
            a =  new ExpandAnimation(this);
            this.isExpand = true;
        }
        else{
            a = new CollapseAnimation(this);
            this.isExpand = false;
        }
        startAnimation(a);
    }

    /**
     * Shrinks the view from its last measured height to zero, then hides it. The constructor sets
     * the height to 0, and the first frame sets it back near initialHeight.
     */
    public class CollapseAnimation extends Animation {

        int initialHeight;
        private View mAnimatedView;

        public CollapseAnimation(View view) {
            mAnimatedView = view;
            initialHeight = mAnimatedView.getMeasuredHeight();
            mAnimatedView.getLayoutParams().height = 0;
            mAnimatedView.setVisibility(View.VISIBLE);
            // The duration in milliseconds equals the height in density-independent pixels. For
            // example, 300 px at density 2 lasts 150 ms, so taller views take longer at the same
            // on-screen speed.
            setDuration(((int)(initialHeight / mAnimatedView.getContext().getResources()
                    .getDisplayMetrics().density)));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // On the last frame the view goes GONE instead of staying at height zero.
            if(interpolatedTime == 1)
                mAnimatedView.setVisibility(View.GONE);
            else
            {
                mAnimatedView.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                mAnimatedView.requestLayout();
            }
        }
    }

    public class ExpandAnimation extends Animation {

        private View mAnimatedView;
        private int targetHeight;

        /**
         * Measuring first gives the content height even while the view is GONE.
         */
        public ExpandAnimation(View view) {
            mAnimatedView = view;
            view.measure(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            targetHeight = view.getMeasuredHeight();
            mAnimatedView.getLayoutParams().height = 0;
            mAnimatedView.setVisibility(View.VISIBLE);
            setDuration(((int)(targetHeight / mAnimatedView.getContext().getResources()
                    .getDisplayMetrics().density)));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // The final frame restores WRAP_CONTENT rather than a fixed pixel height, so later
            // content changes can still resize the view.
            mAnimatedView.getLayoutParams().height = (interpolatedTime == 1)
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : (int)(targetHeight * interpolatedTime);
            mAnimatedView.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
