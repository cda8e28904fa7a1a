/*
 * Shows a room's info screen: a header with rename and leave actions, then a list whose first row
 * opens a member picker, followed by one row per member. initCover reads the room id from a data
 * URI of the form roomies/<gid>. refreshViews then fetches the room and its members through
 * APIHelper and copies them into the members list that the adapter shares. Invites, leaving and
 * renaming each call APIHelper between startProgress and endProgress. Invites and renames then
 * refresh the list, and ids picked in SelectMemberActivity are sent as invitations.
 */
package is.move.ltbl.pipi.activites;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Room;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class InfoActivity extends BaseActivityWithSidebar {
  
  private static final String TAG = "AlbumMembersActivity";
  
  /**
   * This request code links the add row's picker launch to onActivityResult.
   */
  final int REQ_PICK_ROOMIES = 200;
  
  String gid;
  /**
   * The adapter holds this same list instance, so notifyDataset mutates it in place rather than
   * replacing it.
   */
  ArrayList<User> members = new ArrayList<User>();
  BaseAdapter memberAdapter;
  
  LinearLayout changeGroupNameButton;
  LinearLayout leaveRoomButton;
  ListView albumMembersList;
  
  Room room;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Shared.trackScreen(app, TAG);
    setContentView(R.layout.albummembers);
    
    initView();
    
  }
  
  public void initView() {
    memberAdapter = new MemberListAdapter(this, members);

    // The header is added before setAdapter, which older ListView versions require.
    initOptionView();
    
    // initCover must run before refreshViews, because it sets the gid used by the API calls.
    initCover();
    
    refreshViews(true);
  }

  public void initOptionView() {
    final View optionView = LayoutInflater.from(this).inflate(R.layout.info_option_list, null);
    changeGroupNameButton = (LinearLayout)optionView.findViewById(R.id.changeGroupNameButton);
    leaveRoomButton = (LinearLayout)optionView.findViewById(R.id.leaveRoomButton);
    
    changeGroupNameButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // room is read at click time, so it holds whatever the last successful refresh loaded.
        changeGroupName(room.getName());
      }
    });
    
    leaveRoomButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        leaveAlbum();
      }
    });
    
    albumMembersList.addHeaderView(optionView);
    albumMembersList.setAdapter(memberAdapter);
  }
  
  public void initCover() {
    Uri uri = getIntent().getData();
    List<String> path = uri.getPathSegments();
    
    // For a path /roomies/abc the segments are ["roomies", "abc"], giving gid "abc". Any other
    // shape shows the bad-access alert.
    if (path.size() == 2 && path.get(0).equals("roomies")) {
      gid = path.get(1);
      Log.i(TAG, "AlbumMembersActivity: gid=" + gid + " uid=" + uid);
    } else {
      alert(R.string.dialog_badaccess, true);
    }
  }
  
  protected void refreshViews(boolean finishOnError) {
    try {
      // finishOnError is true only for the first load, so a later failed refresh leaves the screen
      // open.
      startProgress(R.string.dialog_readingalbummembers,finishOnError);
      room = APIHelper.getRoomInfo(gid, token);
      final ArrayList<User> newMembers = APIHelper.getRoomiesInRoom(gid, token);
      endProgress();
      notifyDataset(newMembers);
    } 
    catch (APIException e) {
      handleAPIException(e, finishOnError);
    }
    catch (JSONException e) {
      handleJSONException(e, finishOnError);
    } finally {
      // endProgress also runs here, so the progress indicator closes on the exception paths too.
      endProgress();
    }
   
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    setHomeAsUp();
    setTitle(R.string.groupinfo);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = false;

    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      ret = true;
      break;
    default:
      ret = super.onOptionsItemSelected(item);
    }
    return ret;
  }

  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful pick is handled. The parcelable User list is reduced to ids before
    // inviting.
    if (requestCode == REQ_PICK_ROOMIES && resultCode == RESULT_OK) {
      ArrayList<User> roomies = data.getParcelableArrayListExtra("roomies");
      ArrayList<String> uids = new ArrayList<String>();
      for (User user : roomies) {
        uids.add(user.getId());
      }
      inviteToAlbum(uids.toArray(new String[uids.size()]));
    }
  }
  
  public void albumMemberListClicked(int position) {
    // the list header shifts positions by one
    final Object obj = memberAdapter.getItem(position - 1);
    if(obj instanceof User) {
      User u = (User)obj;
      String memberId = u.getId();
      startActivity(getNextIntent("profile/" + memberId));
    }
  }
  
  /**
   * Adapter position 0 is the add row, and each later position p shows members[p - 1]. getCount
   * therefore adds one, so an empty member list still shows the add row.
   */
  private class MemberListAdapter extends BaseAdapter {
    public static final int VIEW_TYPE_SECTION = 3; 
    public static final int VIEW_TYPE_ITEM = 4;
    /**
     * ListView requires view types in the range 0 to count - 1, so a count of 5 covers the types 3
     * and 4.
     */
    public static final int COUNT_VIEW_TYPE = 5;

    private Context context;
    private ArrayList<User> members;
    private LayoutInflater layoutInflater;

    public MemberListAdapter(Context context, ArrayList<User> members) {
      this.context = context;
      this.layoutInflater = LayoutInflater.from(context);
      this.members = members;
    }
    
    @Override
    public View getView(int pos, View convertView, ViewGroup parentView) {
      final int type = getItemViewType(pos);
      View view = convertView;
      switch(type) {
      case VIEW_TYPE_SECTION:
        // The add row reuses convertView and sets its click listener only when it inflates a new
        // view.
        if(view == null) {
          view = this.layoutInflater.inflate(R.layout.member_list_add, parentView, false);

          view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
              startActivityForResult(new Intent(InfoActivity.this, SelectMemberActivity.class), REQ_PICK_ROOMIES);
            }
          });
        }
        break;
      case VIEW_TYPE_ITEM:
        // Member rows are inflated fresh every time; convertView is not reused here.
        view = this.layoutInflater.inflate(R.layout.albummembersitem, parentView, false);
        TextView memberNameLabel = (TextView)view.findViewById(R.id.memberNameLabel);
        ImageView memberIconImage = (ImageView)view.findViewById(R.id.memberIconImage);
        User user = (User)getItem(pos);
        memberNameLabel.setText(getDisplayName(user));
        try {
          // A user with no image gets the default profile drawable instead of a fetch.
          if (user.getImage() == null)
            memberIconImage.setImageResource(R.drawable.default_profile);
          else
            fetchImageToImageView(user.getImage(), memberIconImage);
        } catch (JSONException e) {
          handleJSONException(e);
        }
        break;
      }
      
      return view;
    }

    @Override
    public int getViewTypeCount() {
      return COUNT_VIEW_TYPE;
    }

    @Override
    public int getItemViewType(int position) {
      if (position == 0){
        return VIEW_TYPE_SECTION;
      }else{
        return VIEW_TYPE_ITEM;
      }
    }
    
    @Override
    public long getItemId(int pos) {
      // Every row reports id 0.
      return 0;
    }

    @Override
    public Object getItem(int pos) {
        // Position 1 maps to members index 0; getView asks for items only at the member positions.
        return members.get(pos - 1);
    }
    
    @Override
    public int getCount() {
        // A null list gives 0 rows; otherwise one extra row is counted for the add row.
        return (members == null) ? 0 : members.size() + 1;
    }
    
  }
  
  /**
   * On an API error the method returns before refreshing, so the list is reloaded, with
   * finishOnError false, only after a successful invite has been tracked.
   */
  void inviteToAlbum(final String[] uids) {
    try {
      startProgress(R.string.dialog_sendinginvitation, false);
      APIHelper.sendInviteToRoom(gid, uids, token);
      Shared.getMPMetrics(this).track("album_invite", null);
      endProgress();
    } catch (APIException e) {
      handleAPIException(e);
      return;
    } finally {
      endProgress();
    }
    refreshViews(false);
  }
  
  /**
   * A single API call with the progress dialog; it does not refresh the list.
   */
  protected void resendInvitation(String iid) {
    try {
      startProgress(R.string.dialog_resendinginvitation);
      APIHelper.resendInvitation(iid, token);
      endProgress();
    } catch (APIException e) {
      handleAPIException(e);
      return;
    } finally {
      endProgress();
    }
  }
  
  public void leaveAlbum() {
    // Only the confirm button leads to doLeaveAlbum; cancel passes a null listener and just closes
    // the dialog.
    AlertDialog dialog = commonViews.createConfirmationDialog(
        getText(R.string.dialog_albumleaveconfirmation), 
        getText(R.string.dialog_proceedalbumleave), 
        getText(R.string.confirmalbumleave), 
        getText(android.R.string.cancel),
        new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        doLeaveAlbum();
      }
    }, null);
    hideSoftKeyboard();
    dialog.show();
  }
  
  protected void doLeaveAlbum() {
    try {
      startProgress(R.string.dialog_leavingalbum, false);
      // The cached group name is cleared before the leave request is sent.
      app.setCachedGroupName(gid, null);
      APIHelper.leaveRoom(gid, uid, token);
      endProgress();
      toastAlert(R.string.dialog_leftalbum);
      // CLEAR_TOP with SINGLE_TOP returns to an existing RoomsActivity, removing the activities
      // above it and reusing that instance instead of creating a new one.
      Intent intent = new Intent(this, RoomsActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      finish();
    } catch (APIException e) {
      handleAPIException(e);
      return;
    } finally {
      endProgress();
    }
  }
  
  protected void changeGroupName(String name) {
    final View view = LayoutInflater.from(this).inflate(R.layout.settingsnewgroupname, (ViewGroup) findViewById(R.id.newGroupNameDialog));
    final TextView newGroupNameText = (TextView)view.findViewById(R.id.newGroupNameText);
    newGroupNameText.setText(name);
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(view);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        changeGroupNameTo(newGroupNameText.getText().toString());
      }
    });
    
    // The no button has an empty handler, so the dialog closes with no change.
    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    
    builder.create().show();
    
  }
  
  
  public void changeGroupNameTo(String newname) {
    try {
      startProgress(R.string.dialog_changingalbumname, false);
      // The cached name is cleared before the request and set to the new name only after the POST
      // succeeds, so a failure leaves no cached name.
      app.setCachedGroupName(gid, null);
      // The rename is a POST to /g/<gid> with a single name/value pair.
      APIHelper.requestPost("/g/" + gid, new String[] { "name", newname }, token);
      app.setCachedGroupName(gid, newname);
      endProgress();
      toastAlert(R.string.dialog_changedalbumname);
      refreshViews(false);
    } catch (APIException e) {
      handleAPIException(e);
      return;
    } finally {
      endProgress();
    }

  }

  /**
   * Clearing and refilling the shared list before notifying keeps the adapter's reference valid.
   */
  public void notifyDataset(ArrayList<User> newMembers) {
    this.members.clear();
    this.members.addAll(newMembers);
    memberAdapter.notifyDataSetChanged();
  }
}
