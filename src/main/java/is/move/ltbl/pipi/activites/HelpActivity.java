/*
 * Shows a fixed set of help images in a swipeable pager, with a row of dot indicators and a done
 * button that fades in only on the last page. setupViews installs the adapter and hides the
 * content, then loadImageList calls updateImages. updateImages refreshes the adapter, builds a
 * PageIndicator sized from the adapter's count, registers it as the pager's page-change listener
 * and fades the content in. The adapter must exist before the indicator is built, because the
 * indicator sizes its dots and finds the last page through it. done stores a flag in shared
 * preferences and finishes with RESULT_OK.
 */
package is.move.ltbl.pipi.activites;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Window;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.Shared;

public class HelpActivity extends BaseActivity {
  
  /**
   * The order here is the page order, and the array length sets both the page count and the number
   * of indicator dots.
   */
  int[] imageIds = { 
      R.drawable.help_1,
      R.drawable.help_2,
      R.drawable.help_3,
      R.drawable.help_4,
      R.drawable.help_5,
  };
  
  ViewPager pager;
  ImagesAdapter adapter;
  PageIndicator indicator;
  ViewGroup contentViews;
  ProgressBar progress;
  Button doneButton;
  LinearLayout indicatorLayout;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // no title bar, action bar overlay
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    // Window features must be requested before any content view is set, so both requests come
    // before super.onCreate.
    super.onCreate(savedInstanceState);
  }
  
  public void setupViews() {
    adapter = new ImagesAdapter();
    pager.setAdapter(adapter);
    
    // The content stays hidden until updateImages fades it in.
    contentViews.setVisibility(View.INVISIBLE);
    
    // A finishing activity skips loading, so no indicator is built and the content is never shown.
    if (isFinishing()) return;
    
    loadImageList();
  }
  
  /**
   * Each page inflates the helppage layout and shows the image at its position. instantiateItem
   * returns the page view itself, so isViewFromObject compares by identity and destroyItem can
   * cast the key back to a View to remove it.
   */
  class ImagesAdapter extends PagerAdapter {
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View view = getLayout(R.layout.helppage);
      ImageView iv = (ImageView) view.findViewById(R.id.imageView);
      iv.setImageResource(imageIds[position]);
      container.addView(view);
      return view;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View)object);
    }

    @Override
    public int getCount() {
      return (imageIds != null) ? imageIds.length : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
    
  }
  
  class PageIndicator extends ViewPager.SimpleOnPageChangeListener {
    private LinearLayout mPageIndicatorLayout;
    private ImageView[] mPageIndicators;
    private int mSelectedPageIndicator = 0;
    private int ON_RES_ID = R.drawable.cover_counting1;
    private int OFF_RES_ID = R.drawable.cover_counting2;
    private int SPACING_IN_DIP = 10;
    
    public PageIndicator(LinearLayout layout) {
      float scaler = getResources().getDisplayMetrics().density;
      // The fixed dip gap is converted to pixels and rounded by adding 0.5 before truncating. At
      // density 1.5 that is 10*1.5+0.5 = 15.5, giving 15 px; at density 2.625 it is 26.75, giving
      // 26 px.
      int spacing = (int) (SPACING_IN_DIP * scaler + 0.5f);
      mPageIndicatorLayout = layout;
      mPageIndicators = new ImageView[adapter.getCount()];
      for (int i = 0; i < mPageIndicators.length; i++) {
        ImageView v = new ImageView(HelpActivity.this);
        v.setImageResource(OFF_RES_ID);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only dots after the first get a left margin, so spacing appears between dots and not
        // before the row.
        if (i != 0) {
          lp.leftMargin = spacing;
        }
        mPageIndicators[i] = v;
        mPageIndicatorLayout.addView(v, lp);
      }
      // This selects the first dot and sets the done button for page 0. With a single image, page
      // 0 is also the last page, so the button shows at once.
      onPageSelected(0);
    }
    
    /**
     * Dots at or beyond the adapter's current count are hidden.
     */
    public void update() {
      for (int i = 0; i < mPageIndicators.length; i++) {
        if (i < adapter.getCount()) {
          mPageIndicators[i].setVisibility(View.VISIBLE);
        }
        else {
          mPageIndicators[i].setVisibility(View.GONE);
        }
      }
    }
    
    @Override
    public void onPageSelected(int page) {
      // The previous dot is switched off before the new one is switched on. Because the index
      // starts at 0, the first call turns dot 0 off and then back on.
      mPageIndicators[mSelectedPageIndicator].setImageResource(OFF_RES_ID);
      mSelectedPageIndicator = page;
      mPageIndicators[mSelectedPageIndicator].setImageResource(ON_RES_ID);

      // The one-second fade replays each time the last page is selected again.
      if (isLastPage(page)) {
        doneButton.setVisibility(View.VISIBLE);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000L);
        doneButton.startAnimation(anim);
      }
      else {
        doneButton.setVisibility(View.GONE);
      }
    }
    
    public boolean isLastPage(int page) {
      // With five images, page index 4 is the last.
      return adapter.getCount()-1 == page;
    }
  }
  
  public void loadImageList() {
    // No bitmaps are passed; updateImages does not read its images argument.
    updateImages(null, getString(R.string.helpbutton));
  }
  
  void updateImages(Bitmap[] images, String buttonText) {
    adapter.notifyDataSetChanged();
    // An empty string keeps the button's existing label.
    if (buttonText.length() > 0) doneButton.setText(buttonText);
    indicator = new PageIndicator(indicatorLayout);
    pager.setOnPageChangeListener(indicator);
    
    progress.setVisibility(View.GONE);
    contentViews.setVisibility(View.VISIBLE);
    Animation anim = new AlphaAnimation(0.0f, 1.0f);
    anim.setDuration(500L);
    contentViews.startAnimation(anim);
  }
  
  @Override
  public void onBackPressed() {
    // The broadcast is sent before the default back handling finishes this activity.
    final Intent killSignal = new Intent(CLEAR_ACTIVITY_STACK);
    sendBroadcast(killSignal);
    super.onBackPressed();
  }

  public void done() {
    final SharedPreferences.Editor editor = Shared.getPreferences(this).edit();
    editor.putBoolean("hadCreateHelperActivity", true);
    editor.apply();
    setResult(RESULT_OK);
    finish();
  }
}
