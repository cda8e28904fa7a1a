/*
 * Backs a grid of users, one cell per list entry in order, with the position doubling as the item
 * id. getView reuses a recycled cell or inflates a new one whose tag holds a holder for the icon,
 * and subclasses fill the cell in bindView.
 */
package is.move.ltbl.pipi.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.views.widgets.RoundedCornerImageView;

import java.util.ArrayList;

public abstract class SelectMemberAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;

    ArrayList<User> mUserArrayList;

    public SelectMemberAdapter(Context context, ArrayList<User> userArrayList) {
        mContext = context;
        mUserArrayList = userArrayList;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mUserArrayList.size();
    }

    public Object getItem(int position) {
        return mUserArrayList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the view is created here, and every cell, new or recycled, goes through bindView.
        // Subclasses must therefore set all content there, since a recycled cell still shows its
        // previous user.
        View view = (convertView == null) ? createView(position, parent) : convertView;
        return bindView(position, view, parent);
    }

    public View createView(int position, ViewGroup parent) {
        View v = mLayoutInflater.inflate(R.layout.select_member_grid_item, parent, false);
        ItemViewHolder vh = new ItemViewHolder();
        vh.memberIconImage = (RoundedCornerImageView) v.findViewById(R.id.memberIconImage);
        v.setTag(vh);
        return v;
    }

    public abstract View bindView(int position, View convertView, ViewGroup parent);

    public class ItemViewHolder {
        public RoundedCornerImageView memberIconImage;
    }
}
