/*
 * Shows a user list as one section header followed by one row per user: row 0 is the header and
 * row n is user n-1. getView reuses a recycled view or calls createView, which inflates the layout
 * for the row's type and stores a holder in its tag. Subclasses then fill the row in bindView.
 */
package is.move.ltbl.pipi.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.views.widgets.RoundedCornerImageView;

import java.util.ArrayList;

public abstract class MemberListAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;

    // constants
    public static final int VIEW_TYPE_SECTION = 0;
    public static final int VIEW_TYPE_USERITEM = 1;
    public static final int COUNT_VIEW_TYPE = 2;

    ArrayList<User> mUserArrayList;
    int mHeaderTitleRes;

    public MemberListAdapter(Context context, ArrayList<User> userArrayList, int headerTitleRes) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mUserArrayList = userArrayList;
        mHeaderTitleRes = headerTitleRes;
    }

    // one extra row for the section header; an empty list shows no rows at all
    public int getCount() {
        return (mUserArrayList.size() != 0) ? mUserArrayList.size() + 1 : 0;
    }

    public Object getItem(int position) {
        // Row 0 has no user behind it, so the header returns its position as its item, and user
        // rows shift back by one; e.g. position 3 yields the user at index 2.
        return (position != 0) ? mUserArrayList.get(position - 1) : position;
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        return (position == 0) ? VIEW_TYPE_SECTION : VIEW_TYPE_USERITEM;
    }

    public int getViewTypeCount() {
        return COUNT_VIEW_TYPE;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The list hands back a convertView only of the same view type as the row, so a recycled
        // header is never reused for a user row and the holder in its tag matches.
        View view = (convertView == null) ? createView(position, parent) : convertView;
        return bindView(position, view, parent);
    }

    public View createView(int position, ViewGroup parent) {
        View v;
        switch(getItemViewType(position)) {
            case VIEW_TYPE_SECTION:
                v = mLayoutInflater.inflate(R.layout.listsectionheader, parent, false);

                SectionViewHolder sectionViewHolder = new SectionViewHolder();
                sectionViewHolder.sectionView = (TextView) v.findViewById(R.id.sectionView);
                // The title is set once, at inflation; a recycled header view keeps this text,
                // which stays correct since one adapter has a single title.
                sectionViewHolder.sectionView.setText(getTitle());
                v.setTag(sectionViewHolder);

                return v;

            case VIEW_TYPE_USERITEM:
                v = mLayoutInflater.inflate(R.layout.checkuseritem, parent, false);

                ItemViewHolder itemViewHolder = new ItemViewHolder();
                itemViewHolder.memberIconImage = (RoundedCornerImageView) v.findViewById(R.id.memberIconImage);
                itemViewHolder.memberNameLabel = (TextView) v.findViewById(R.id.memberNameLabel);
                itemViewHolder.memberCheckbox = (CheckBox) v.findViewById(R.id.memberCheckbox);
                v.setTag(itemViewHolder);

                return v;

            default:
                return null;
        }
    }

    public String getTitle() {
        return mContext.getString(mHeaderTitleRes);
    }

    /**
     * Receives a view that already carries a SectionViewHolder or ItemViewHolder in its tag and
     * must return the view to show for that position.
     */
    public abstract View bindView(int position, View convertView, ViewGroup parent);

    public class SectionViewHolder {
        public TextView sectionView;
    }

    public class ItemViewHolder {
        public RoundedCornerImageView memberIconImage;
        public TextView memberNameLabel;
        public CheckBox memberCheckbox;
    }
}
