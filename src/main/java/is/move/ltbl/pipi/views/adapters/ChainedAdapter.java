/*
 * Presents two list adapters as one list: rows of the first come before rows of the second. Each
 * per-row call subtracts the first adapter's count from the position to route it to the right
 * child. Both children share one observer, so a change in either refreshes the combined list.
 */
package is.move.ltbl.pipi.views.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class ChainedAdapter extends BaseAdapter {
	
	private ListAdapter first;
	private ListAdapter second;
	
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
		
		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};
	
	public ChainedAdapter(ListAdapter first, ListAdapter second) {
		this.first  = first;
		this.second = second;
		// Registering on both children forwards each of their change and invalidate events to
		// whoever observes this adapter.
		this.first.registerDataSetObserver(observer);
		this.second.registerDataSetObserver(observer);
	}
	
	@Override
	public int getCount() {
		return this.first.getCount() + this.second.getCount();
	}
	
	@Override
	public Object getItem(int position) {
		int nfirst = this.first.getCount();
		return (position < nfirst) ?
				this.first .getItem(position) :
				this.second.getItem(position - nfirst);
	}
	
	@Override
	public long getItemId(int position ) {
		int nfirst = this.first.getCount();
		return (position < nfirst) ?
				this.first .getItemId(position) :
				this.second.getItemId(position - nfirst);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int nfirst = this.first.getCount();
		return (position < nfirst) ?
				this.first .getView(position, convertView, parent) :
				this.second.getView(position - nfirst, convertView, parent);
	}
	
	@Override
	public int getViewTypeCount() {
		return this.first.getViewTypeCount() + this.second.getViewTypeCount();
	}
	
	@Override
	public int getItemViewType(int position) {
		int nfirst = this.first.getCount();
		// The second adapter's types are shifted past the first's, so the two ranges never overlap
		// and recycled views go back to the child that made them. For example, if the first has 2
		// types and the second has 1, the second's type 0 becomes 2.
		return (position < nfirst) ?
				this.first .getItemViewType(position) :
				this.first.getViewTypeCount() + this.second.getItemViewType(position - nfirst);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return this.first .areAllItemsEnabled() && this.second.areAllItemsEnabled();
	}
	
	@Override
	public boolean isEnabled(int position) {
		int nfirst = this.first.getCount();
		return (position < nfirst) ?
				this.first .isEnabled(position) :
				this.second.isEnabled(position - nfirst);
	}
}
