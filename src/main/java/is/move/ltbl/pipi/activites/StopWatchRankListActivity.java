/*
 * Shows daily, weekly and monthly stopwatch rankings as three swipeable pages, one
 * StopWatchRankListFragment each, built by a FragmentPagerAdapter from the tabsTitle array. Three
 * header buttons jump the ViewPager straight to their page through the adapter's index constants.
 * The home button in the action bar closes the activity.
 */
package is.move.ltbl.pipi.activites;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.fragments.StopWatchRankListFragment;

public class StopWatchRankListActivity extends BaseActivityWithSidebar {
	@SuppressWarnings("unused")
	private static final String TAG = StopWatchRankListActivity.class.getSimpleName();
	
	/**
	 * Its length sets the page count, and its order must match the index constants: position 0 is
	 * daily, 1 weekly and 2 monthly.
	 */
	private int[] tabsTitle = new int[] { R.string.dailyRank, R.string.weeklyRank, R.string.monthlyRank };
	
	ViewPager viewPager;
	LinearLayout rankDailyButton;
	LinearLayout rankWeeklyButton;
	LinearLayout rankMonthlyButton;

	
	TabsPagerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    setHomeAsUp();
		setTitle(R.string.stopwatch_rank);
		// The layout has to be set before the findViewById calls below, which would otherwise
		// return null.
		setContentView(R.layout.stopwatch_wrap_rank_list);
		viewPager = (ViewPager) findViewById(R.id.pager);
	    adapter = new TabsPagerAdapter(getSupportFragmentManager());
	    // The listener ignores every page change, so swiping does not update the header buttons.
	    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {}
			public void onPageScrolled(int position, float offset, int offsetPixels) {}
			public void onPageScrollStateChanged(int state) {}
		});
	    viewPager.setAdapter(adapter);

	    rankDailyButton = (LinearLayout) findViewById(R.id.rankDailyButton);
	    rankWeeklyButton = (LinearLayout) findViewById(R.id.rankWeeklyButton);
	    rankMonthlyButton = (LinearLayout) findViewById(R.id.rankMonthlyButton);
	    
	    rankDailyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Buttons select pages by index, so each constant must stay below getCount().
				viewPager.setCurrentItem(TabsPagerAdapter.FRAGMENT_TODAY_RANKS);
			}
		});
	    
	    rankWeeklyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewPager.setCurrentItem(TabsPagerAdapter.FRAGMENT_WEEKLY_RANKS);
			}
		});
	  
	    rankMonthlyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewPager.setCurrentItem(TabsPagerAdapter.FRAGMENT_MONTHLY_RANKS);
			}
		});

	}
	
	/**
	 * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager and calls getItem
	 * only when a page has none yet. The index passed to newInstance is therefore fixed when the
	 * fragment is first built.
	 */
	public class TabsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Each constant is both a page position and the argument newInstance receives, so a
		 * fragment learns which ranking to show from its position.
		 */
		public static final int FRAGMENT_TODAY_RANKS = 0;
		public static final int FRAGMENT_WEEKLY_RANKS = 1;
		public static final int FRAGMENT_MONTHLY_RANKS = 2;
		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		public CharSequence getPageTitle(int position) {
			// A position past the array end would throw, and getCount keeps the pager within it.
			return getString(tabsTitle[position]);
		}
		public Fragment getItem(int position) {
			// Positions without a case return null, so a fourth title would also need a matching
			// case here.
			Fragment ret = null;
			switch(position) {
			case FRAGMENT_TODAY_RANKS:
				ret = StopWatchRankListFragment.newInstance(FRAGMENT_TODAY_RANKS);
				break;
			case FRAGMENT_WEEKLY_RANKS:
				ret = StopWatchRankListFragment.newInstance(FRAGMENT_WEEKLY_RANKS);
				break;
			case FRAGMENT_MONTHLY_RANKS:
				ret = StopWatchRankListFragment.newInstance(FRAGMENT_MONTHLY_RANKS);
				break;
			}
			return ret;
		}
		public int getCount() {
			return tabsTitle.length;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem){
		int itemId = menuitem.getItemId();
		switch (itemId){
			// The up arrow enabled by setHomeAsUp simply finishes the activity.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(menuitem);
		}
	}
}
