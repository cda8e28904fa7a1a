/*
 * Shows the current user's roomies in a list under a header of invite and new-group buttons, and
 * creates a one-to-one room when a member is tapped. initView must run once friendListView is set;
 * it builds the adapter over friendList, adds the header and starts the first fetch. addFriendList
 * fills tempFriendList from APIHelper.getMyRoomies, and notifyDataSet copies that into friendList
 * on the UI thread, where the adapter reads it directly. createRoom sends the room request, opens
 * a photo view for the new room and finishes the host activity.
 */
package is.move.ltbl.pipi.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoTalkLinkMessageBuilder;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.activites.InviteByOrbiActivity;
import is.move.ltbl.pipi.activites.RoomCreateActivity;
import is.move.ltbl.pipi.models.Photo;
import is.move.ltbl.pipi.models.Room;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MemberListFragment extends  BaseFragment implements AdapterView.OnItemClickListener{

	private static final String TAG=MemberListFragment.class.getSimpleName();
	public final static int ROOMIES_MEMBER_MINIMUM=2;
	public final static int ROOMIES_MEMBER_MAXIMUM=5;

	final int REQ_RETURN_FROM_VIEW = 302;


	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		// Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout is not attached here; the framework adds the
		// returned view to the container.
		return inflater.inflate(R.layout.member_list_fragment, null);
	}

	
	


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The album-add item is reported as handled, so it is not passed on to the activity or
		// other fragments, and nothing else happens.
		case R.id.action_album_add:
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	//Member list  control
	ListView friendListView;
	/**
	 * Both lists are created in initView; friendList is the same list object the adapter holds, so
	 * it has to be changed in place rather than reassigned for the adapter to see the change.
	 */
	MemberListAdapter adapter;
	ArrayList<User> friendList;
	ArrayList<User> tempFriendList;

	public void initView() {
		friendList=new ArrayList<User>();
		
		tempFriendList=new ArrayList<User>();
		
		// The adapter keeps a reference to friendList, not a copy, and shows the myRoomies string
		// as a section label above the member rows.
		adapter=new MemberListAdapter(getActivity(), R.string.myRoomies,R.layout.contactsuseritem, friendList);
		friendListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Recomputes the visible row count from the first and last visible positions, e.g.
				// first 3 and last 7 give 5 rows, and forwards it with the total count.
				onScroll(view, view.getFirstVisiblePosition(), view.getLastVisiblePosition() - view.getFirstVisiblePosition() + 1, view.getCount());
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		// The header is added before setAdapter because older platform versions reject
		// addHeaderView once an adapter is set; it takes list position 0, which onItemClick skips.
		initHeaderView(friendListView);
		friendListView.setAdapter(adapter);
		friendListView.setOnItemClickListener(this);
		// Starts the first load; rows appear only once notifyDataSet has run.
		refreshMemberlist();
	}
	
	//header box
	LinearLayout inviteByKakaolinkButton;
	LinearLayout inviteByOrbiButton;
	LinearLayout startGroupButton;
	KakaoLink kakaoLink;
	
	protected void initHeaderView(ListView listView)
	{
		// Inflated without a parent; addHeaderView at the end of this method attaches it to the
		// list.
		View friendListHeader=getLayoutInflater(null).inflate(R.layout.member_list_header_fragment, null);
		inviteByKakaolinkButton=(LinearLayout)friendListHeader.findViewById(R.id.inviteByKakaolink);
		inviteByKakaolinkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inviteByKakaolinkClicked();
			}
		});
		
		

		
		inviteByOrbiButton=(LinearLayout)friendListHeader.findViewById(R.id.inviteByOrbiButton);
		// The Orbi invite button is made visible and given a click handler only for the roomie
		// login type; otherwise it keeps the visibility set in the layout.
		if("roomie".equals(activity.loginType))
		{
			inviteByOrbiButton.setVisibility(View.VISIBLE);
			inviteByOrbiButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inviteByOrbiClicked();
				}
			});
		}
		startGroupButton=(LinearLayout)friendListHeader.findViewById(R.id.startGroupButton);
		startGroupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startGroupButtonClicked();
			}
		});
		
		listView.addHeaderView(friendListHeader);
	}

	
	
	

	void refreshMemberlist() {
		// The progress dialog brackets the fetch; endProgress is reached even when the fetch
		// fails, since addFriendList handles its exceptions and returns normally.
		activity.startProgress(R.string.dialog_readingmembwers);
		addFriendList();
		activity.endProgress();
	}

	public void addFriendList() {
		try {
			// On success the staging list is replaced by the fetched list; on either exception the
			// error goes to the activity and the visible list stays as it was.
			tempFriendList = APIHelper.getMyRoomies(activity.token);
		} catch (APIException e) {
			activity.handleAPIException(e);
			return;
		} catch (JSONException e) {
			activity.handleJSONException(e);
			return;
		}

		notifyDataSet();
	}

	
	public void inviteByKakaolinkClicked()
	{
		// Builds a KakaoTalk message with one app button carrying a market referrer parameter for
		// Android and a default action for iOS, then sends it; any exception is shown as a generic
		// error toast.
		try {
			// 1. get kakaolink
			kakaoLink = KakaoLink.getKakaoLink(getActivity());
			// 2. create message builder
			final KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
			// 3. set message
			kakaoTalkLinkMessageBuilder.addAppButton(getString(R.string.kakaolink_invite_message),
			    new AppActionBuilder()
			        .addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder().setMarketParam("referrer=kakaotalklink").build())
			        .addActionInfo(AppActionInfoBuilder.createiOSActionInfoBuilder().build())
			        .build());
			// 4. send message
			kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), getActivity());
		} catch (Exception e) {
			activity.toastAlert(getString(R.string.dialog_unexpectederror));
		}
	}
	
	public void inviteByOrbiClicked()
	{
		Intent intent=new Intent(getActivity().getApplicationContext(),Shared.getWrappedClass(InviteByOrbiActivity.class));
		startActivity(intent);		
	}
	
	public void startGroupButtonClicked()
	{
		Intent intent=new Intent(getActivity(),Shared.getWrappedClass(RoomCreateActivity.class));
		startActivity(intent);
	}


	public void notifyDataSet() {
		// Runs on the UI thread because the adapter's backing list and its change notification
		// must be handled there, while addFriendList may run on a worker thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Order matters: replace, notify, then clear the staging list so the next fetch
				// starts empty.
				friendList.clear();
				friendList.addAll(tempFriendList);
				adapter.notifyDataSetChanged();
				tempFriendList.clear();

			}
		});

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Position 0 is the header view added in initHeaderView, so taps on it are ignored.
		if(position==0){return;}
		
		// Subtracting one maps list positions onto adapter positions, which hold their own section
		// row: list position 1 gives adapter position 0, the section label, for which getItem
		// returns null and nothing happens; list position 2 gives adapter position 1, the first
		// member.
		Object item=adapter.getItem(position-1);//header offset
		if(item instanceof User)
		{
			User user=(User)item;
			String chatName=user.getName();
			createRoom(chatName, user,null);		
		}		
	}

	/**
	 * Returns null, after showing a toast, when the URI cannot be opened; createRoom stops when it
	 * gets that null.
	 */
	protected InputStream getImageStream(Uri uri) {
		InputStream is = null;
		try {
			is = getActivity().getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			activity.toastAlert(R.string.dialog_imagesaveerror);

		}
		return is;
	}
	

	protected void createRoom(String name, User user, Uri imageUri) {
		InputStream is = null;

		if (imageUri != null) {
			is = getImageStream(imageUri);
			if (is == null)
				return;
		}
		// Builds a flat array of alternating keys and values for APIHelper.createRoom. With name
		// Kim, no image and user id 7 it is name, Kim, image, 2, perm, manage, uids[], 7; when an
		// image stream is present the image pair is left out and the stream is sent instead.
		ArrayList<String> params = new ArrayList<String>();
		params.add("name");
		params.add(name);

		if (is == null) {
			params.add("image");
			params.add("2");
		}
		params.add("perm");
		params.add("manage");
		params.add("uids[]");
		params.add(user.getId());
		try {
			activity.startProgress(R.string.dialog_creatingroom, true);
			Room room = APIHelper.createRoom(is, params.toArray(new String[0]),activity.token);
			String gid = room.getId();
			Photo photo = APIHelper.createPhotoView(gid, activity.token);

			Intent intent;
			// Opens the new room's photo view through a path built from the room id and the photo
			// id, then finishes the host activity.
			intent = activity.getNextIntent("photo/" + gid + "/" + photo.getId() + "?from=stream");
			startActivityForResult(intent, REQ_RETURN_FROM_VIEW);
			activity.finish();
		} catch (APIException e) {
			activity.handleAPIException(e, true);

			return;
		} catch (JSONException e) {
			activity.handleJSONException(e, true);

			return;
		} finally {
			// Runs on success and after either handled exception, so the progress dialog is closed
			// on every path.
			activity.endProgress();
		}
	}

	/**
	 * Adapter over the shared member list that puts one section label row ahead of the members;
	 * the list view's own header sits above that row.
	 */
	class MemberListAdapter extends BaseAdapter {
		private final static int VIEW_TYPE_HEADER = 0;
		private final static int VIEW_TYPE_USERITEM = 1;
		private final static int COUNT_VIEW_TYPE = 2;
		private LayoutInflater layoutInflater;
		private List<User> memberList;
		private Context context;
		private int layoutId;
		private int headerTextId;

		public MemberListAdapter(Context _context, int headerTextId,int layoutId, ArrayList<User> _memberList) {
			this.context = _context;
			this.layoutInflater = LayoutInflater.from(context);
			memberList = _memberList;
			this.layoutId = layoutId;
			this.headerTextId = headerTextId;
		}

		@Override
		public int getCount() {
			// One extra row for the section label, e.g. 3 members give 4 rows; an empty list gives
			// 0 rows, so the label is hidden as well.
			return memberList.size() > 0 ? memberList.size() + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null : memberList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick works from positions instead.
			return 0;
		}

		public int getItemViewType(int position) {
			return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_USERITEM;
		}

		/**
		 * Two view types make the list recycle label rows and member rows separately, so getView
		 * can cast the holder stored in a recycled view to the type of its position.
		 */
		public int getViewTypeCount() {
			return COUNT_VIEW_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View resultView = convertView;

			// A newly inflated row gets its holder stored as the view tag; recycled rows reuse the
			// holder read back from that tag.
			if (resultView == null) {
				Object viewHolder = null;

				switch (getItemViewType(position)) {
				case VIEW_TYPE_HEADER:
					resultView = layoutInflater.inflate(R.layout.listsectionheader, parent, false);
					SectionHolder sectionHolder = new SectionHolder();
					sectionHolder.sectionView = (TextView) resultView.findViewById(R.id.sectionView);
					viewHolder = sectionHolder;
					break;
				case VIEW_TYPE_USERITEM:
					resultView = layoutInflater.inflate(layoutId, parent,false);
					ViewUserItemHolder viewUserItemHolder = new ViewUserItemHolder();
					viewUserItemHolder.memberNameLabel = (TextView) resultView.findViewById(R.id.memberNameLabel);
					viewUserItemHolder.memberIconImage = (ImageView) resultView.findViewById(R.id.memberIconImage);
					viewHolder = viewUserItemHolder;
					break;
				}

				resultView.setTag(viewHolder);
			}

			Object viewHolder = resultView.getTag();

			switch (getItemViewType(position)) {
			case VIEW_TYPE_HEADER:
				resultView = bindHeaderView(resultView,(SectionHolder) viewHolder);
				break;
			case VIEW_TYPE_USERITEM:
				User user = (User) getItem(position);
				resultView = bindUserItemView(resultView, user,(ViewUserItemHolder) viewHolder);
				break;
			}
			return resultView;
		}

		private View bindHeaderView(View view, SectionHolder viewHolder) {
			viewHolder.sectionView.setText(headerTextId);

			return view;
		}

		private View bindUserItemView(View view, User user,ViewUserItemHolder viewHolder) {

			// The name is set first, so it still shows when reading the image throws
			// JSONException, which is passed to the activity.
			viewHolder.memberNameLabel.setText(activity.getDisplayName(user));
			try {
				activity.fetchImageToImageView(user.getImage(), viewHolder.memberIconImage);
			} catch (JSONException e) {
				activity.handleJSONException(e);
			}
			return view;
		}

		class ViewUserItemHolder {
			ImageView memberIconImage;
			TextView memberNameLabel;

		}

		class SectionHolder {
			TextView sectionView;

		}

	}

}
