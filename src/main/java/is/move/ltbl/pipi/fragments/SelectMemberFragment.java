/*
 * Screen for picking several users at once. A vertical list shows two sections through
 * ChainedAdapter: the user's roomies first, then all roomies loaded page by page. Tapping a user
 * row toggles that user in selectedUserList, which a horizontal list displays; tapping an entry
 * there removes it. The done button returns the selection as the "roomies" extra with RESULT_OK
 * and finishes the activity. Loading starts with GetUserListTask. If it yields nothing, the first
 * all-member page is fetched at once; otherwise later pages are fetched as the list is scrolled.
 */
package is.move.ltbl.pipi.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.EndlessScrollListener;
import is.move.ltbl.pipi.views.adapters.ChainedAdapter;
import is.move.ltbl.pipi.views.adapters.MemberListAdapter;
import is.move.ltbl.pipi.views.adapters.SelectMemberAdapter;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

import org.json.JSONException;

public class SelectMemberFragment extends BaseFragment{
	public static final String TAG = "SelectMemberFragment";
	
	private final boolean DEBUG = false;
	
	/**
	 * Page size for every all-member request, also handed to the scroll listener.
	 */
	public static final int ALL_MEMBER_CALL_LIMIT = 20;
	
	ListView memberListView;
	HListView selectListView;
	
	Button selectDoneButton;
	
	/**
	 * Backs selectedUserAdapter and is the list returned to the caller. Both member adapters read
	 * it to set their checkboxes.
	 */
	ArrayList<User> selectedUserList;
	SelectMemberAdapter selectedUserAdapter;
	MemberListAdapter myFriendListAdapter;
	MemberListAdapter allMemberListAdapter;
	
	ArrayList<User> myFriendArrayList;
	ArrayList<User> allMemberArrayList;
	
	ChainedAdapter chainedAdapter;
	
	/**
	 * Number of all-member users received so far, used as the offset of the next page request.
	 */
	int allMemberListOffset = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_member_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}
	
	private void initView() {
		ViewGroup v = (ViewGroup) getView();
		if(v!=null){
			memberListView = (ListView) v.findViewById(R.id.memberList);
			selectListView = (HListView) v.findViewById(R.id.selectedMemberList);
			
			selectDoneButton = (Button) v.findViewById(R.id.selectDoneButton);
			
			initMemberList();
			// Creates selectedUserList, which the member adapters and the row click listener read.
			// It must run before any row is bound or tapped.
			initSelectedMemberGrid();
			
			selectDoneButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Returns users in the order they were tapped; ArrayList<User> implies User is
					// Parcelable.
					intent.putParcelableArrayListExtra("roomies", selectedUserList);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			});
		}
	}
	
	public void initMemberList() {
		myFriendArrayList = new ArrayList<User>();
		allMemberArrayList = new ArrayList<User>();
		
		myFriendListAdapter = new MemberListAdapter(getActivity(), myFriendArrayList, R.string.myRoomies) {
			public View bindView(int position, View v, ViewGroup parent) {
				// Only member rows are bound. Other types are returned unchanged.
				int listViewType = getItemViewType(position);
				switch (listViewType) {
				case VIEW_TYPE_USERITEM:
					ItemViewHolder itemViewHolder = (ItemViewHolder) v.getTag();
					User user = (User) getItem(position);
					
					itemViewHolder.memberNameLabel.setText(user.getName());
					
					try {
						// A user without an image gets the default drawable instead of a fetch;
						// reading the image can throw JSONException, which goes to the activity.
						if (user.getImage() == null) {
							itemViewHolder.memberIconImage.setImageResource(R.drawable.default_profile);
						} else {
							SelectMemberFragment.this.activity.fetchImageToImageView(user.getImage(),
									itemViewHolder.memberIconImage);
						}
					} catch (JSONException e) {
						SelectMemberFragment.this.activity.handleJSONException(e);
					}
					
					boolean isChecked = selectedUserList.contains(user);
					itemViewHolder.memberCheckbox.setChecked(isChecked);
					break;
				}
				return v;
			}
		};
		
		// Same binding as the friends adapter, but over the paged all-member list and with a
		// different string resource.
		allMemberListAdapter = new MemberListAdapter(getActivity(), allMemberArrayList, R.string.allRoomies) {
			public View bindView(int position, View v, ViewGroup parent) {
				int listViewType = getItemViewType(position);
				switch (listViewType) {
				case VIEW_TYPE_USERITEM:
					ItemViewHolder itemViewHolder = (ItemViewHolder) v.getTag();
					User user = (User) getItem(position);
					
					itemViewHolder.memberNameLabel.setText(user.getName());
					
					try {
						if (user.getImage() == null) {
							itemViewHolder.memberIconImage.setImageResource(R.drawable.default_profile);
						} else {
							SelectMemberFragment.this.activity.fetchImageToImageView(user.getImage(),
									itemViewHolder.memberIconImage);
						}
					} catch (JSONException e) {
						SelectMemberFragment.this.activity.handleJSONException(e);
					}
					
					boolean isChecked = selectedUserList.contains(user);
					itemViewHolder.memberCheckbox.setChecked(isChecked);
					break;
				}
				return v;
			}
		};
		
		// Friends come first, then all members; positions and view types are resolved across both
		// adapters.
		chainedAdapter = new ChainedAdapter(myFriendListAdapter, allMemberListAdapter);
		memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chained adapter offsets the second list's types by the first's type count.
				int listViewType = chainedAdapter.getItemViewType(position) % MemberListAdapter.COUNT_VIEW_TYPE;
				switch (listViewType) {
				case MemberListAdapter.VIEW_TYPE_USERITEM:
					Object obj = chainedAdapter.getItem(position);
					if (obj instanceof User) {
						User user = (User) obj;
						// contains uses User.equals, so the same user appearing in both sections
						// toggles a single entry.
						if (selectedUserList.contains(user)) {
							removeSelectedUser(user);
						} else {
							addSelectedUser(user);
						}
						
						Object objTag = view.getTag();
						if (objTag instanceof MemberListAdapter.ItemViewHolder) {
							MemberListAdapter.ItemViewHolder vh = (MemberListAdapter.ItemViewHolder) objTag;
							if (vh.memberCheckbox != null) {
								// The checkbox is flipped in place because addSelectedUser does
								// not refresh the member list; removeSelectedUser does refresh it,
								// and the rebind then agrees with this toggle.
								vh.memberCheckbox.toggle();
							}
						}
					}
					break;
				default:
					break;
				}
			}
		});
		memberListView.setAdapter(chainedAdapter);
		
		memberListView.setOnScrollListener(new EndlessScrollListener(ALL_MEMBER_CALL_LIMIT) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// page and totalItemsCount are ignored; the request starts at allMemberListOffset,
				// which only advances when a page arrives.
				new GetAllMemberListTask().execute(ALL_MEMBER_CALL_LIMIT, allMemberListOffset);
			}
		});
		
		// First load. Its result decides whether the all-member list is seeded right away.
		new GetUserListTask().execute();
	}
	
	private void initSelectedMemberGrid() {
		selectedUserList = new ArrayList<User>();
		selectedUserAdapter = new SelectMemberAdapter(getActivity(), selectedUserList) {
			@Override
			public View bindView(int position, View v, ViewGroup parent) {
				User user = (User) getItem(position);
				ItemViewHolder itemViewHolder = (ItemViewHolder) v.getTag();
				
				try {
					if(user.getImage() == null){
						itemViewHolder.memberIconImage.setImageResource(R.drawable.default_profile);
					} else {
						SelectMemberFragment.this.activity.fetchImageToImageView(user.getImage(), itemViewHolder.memberIconImage);
					}
				} catch (JSONException e) {
					SelectMemberFragment.this.activity.handleJSONException(e);
				}
				
				return v;
			}
		};
		// This list's click only removes. removeSelectedUser also refreshes the member list, so
		// that user's checkbox there clears.
		selectListView.setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> adapterView, View v, int position,
					long id) {
				Object obj = selectedUserAdapter.getItem(position);
				if(obj instanceof User){
					User user = (User) obj;
					removeSelectedUser(user);
				}
			}
		});
		selectListView.setAdapter(selectedUserAdapter);
	}

	public class GetUserListTask extends AsyncTask<Void, Void, ArrayList<User>> {
		@Override
		protected ArrayList<User> doInBackground(Void... params) {
			try {
				return APIHelper.getMyRoomies(activity.token);
			} catch (APIException e) {
				activity.handleAPIException(e);
			} catch (JSONException e) {
				activity.handleJSONException(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<User> tempList) {
			super.onPostExecute(tempList);
			setMyFriendArrayList(tempList);
		}

		public void setMyFriendArrayList(ArrayList<User> tempList) {
			// The list is cleared even on failure, so a failed reload leaves the friends section
			// empty.
			myFriendArrayList.clear();
			if(tempList != null){
				myFriendArrayList.addAll(tempList);
			}
			
			if(myFriendArrayList != null){
				if(myFriendArrayList.size() == 0){
					// Starts the all-member list at offset 0 when the user has no roomies or the
					// request failed.
					new GetAllMemberListTask().execute(ALL_MEMBER_CALL_LIMIT, 0);
				}
			}
			myFriendListAdapter.notifyDataSetChanged();
		}
	}
	
	public class GetAllMemberListTask extends AsyncTask<Integer, Void, ArrayList<User>>{
		@Override
		protected ArrayList<User> doInBackground(Integer... params) {
			try {
				int limit = params[0];
				int offset = params[1];
				
				return APIHelper.getAllRoomies(limit, offset, activity.token);
			} catch (APIException e) {
				activity.handleAPIException(e);
			} catch (JSONException e) {
				activity.handleJSONException(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<User> tempList) {
			super.onPostExecute(tempList);
			addAllMemberArrayList(tempList);
		}

		public void addAllMemberArrayList(ArrayList<User> tempList) {
			// A failed page changes nothing, so the next scroll asks for the same offset again.
			// After two full pages of 20, for example, the offset is 40.
			if(tempList == null){
				return;
			}
			allMemberListOffset += tempList.size();
			allMemberArrayList.addAll(tempList);
			allMemberListAdapter.notifyDataSetChanged();
		}
	}
	
	public void addSelectedUser(User user) {
		int selectedListSize = selectedUserList.size();
		// The weight is changed only on the transition from empty to one user.
		if(selectedListSize == 0){
			visibleGridView(true);
		}
		
		// No duplicate check here; the member click handler only calls this for users not already
		// selected.
		selectedUserList.add(user);
		// Scrolls the horizontal list toward its last entry so the new user is visible.
		selectListView.setSelection(selectedUserAdapter.getCount()-1);
		
		selectedUserAdapter.notifyDataSetChanged();
	}

	public void removeSelectedUser(User user) {
		// Removes the first equal element; if the user is absent, nothing changes except the
		// refresh below.
		selectedUserList.remove(user);
		
		if(selectedUserList.size() == 0){
			visibleGridView(false);
		}
		
		selectedUserAdapter.notifyDataSetChanged();
		// Rebinds the member rows so the removed user's checkbox clears, which matters when
		// removal starts from the horizontal list.
		chainedAdapter.notifyDataSetChanged();
	}

	public void visibleGridView(boolean visible){
		LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) memberListView.getLayoutParams();
		
		if(visible){
			// Only the member list's weight changes: 1 while any user is selected, 0 when none
			// are. requestLayout applies the new weight.
			layoutParam.weight = 1.0f;
		} else {
			layoutParam.weight = 0f;
		}
		memberListView.requestLayout();
	}
	
	private void compareUserList() {
	}
}
