/*
 * Shows the signed-in user's received invitations one at a time and lets them accept or decline
 * each one. setupViews checks the launching URI, and loadInvitations fetches and parses the list,
 * then fills invitations on the UI thread and shows index 0. showInvitationAt sets
 * invitationIndex, which getCurrentInvitation, hasNextInvitation and the accept and decline posts
 * all read. After a successful accept or decline, a dialog's listener moves to the next
 * invitation, or after the last one opens RoomsActivity and finishes.
 */
package is.move.ltbl.pipi.activites;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.Invitation;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;
import is.move.ltbl.pipi.views.widgets.RoundedCornerImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationActivity extends BaseActivity
{
  // Views
  ImageView coverImage;
  TextView invitationMessageLabel;
  LinearLayout invitationMemberPhotos;
  // Data
  ArrayList<Invitation> invitations; // received invitations
  /**
   * Set only by showInvitationAt, so it points into invitations only once the list has been
   * loaded.
   */
  int invitationIndex; // current invitation index to show.
  /**
   * Null when the query parameter is absent; when it is set, an empty invitation list closes the
   * screen quietly instead of showing an alert.
   */
  String backToGroup; // which group to go back after viewing
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    getSupportActionBar().hide();
    
    setScreenView(R.layout.invitation);
  }
  
  /**
   * Only a URI whose path is exactly the single segment "invitation" is accepted, e.g.
   * .../invitation?back_to_group=x; a longer path or any other segment shows the bad-access alert.
   */
  public void setupViews()
  {
    // check if it's coming from valid url
    Intent intent = getIntent();
    Uri data = intent.getData();
    List<String> segments = data.getPathSegments();
    if(segments.size() == 1 && segments.get(0).equals("invitation"))
    {
      backToGroup = data.getQueryParameter("back_to_group");
      
      setScreenTitle(R.string.invitations);
      
      // Created empty here so it exists before the UI-thread callback in loadInvitations adds to
      // it.
      invitations = new ArrayList<Invitation>();
      loadInvitations();
      
    }
    else
    {
      // Handle bogus URL
      alert(R.string.dialog_badaccess, true);
    }
    
  }
  
  /**
   * Reads the array at list.elements from the received-invitations response; showInvitationAt
   * later reads each invitation's room members from these parsed objects.
   */
  public void loadInvitations()
  {
    startProgress(R.string.dialog_readingreceivedinvitations, true);
    try
    {
      JSONObject result = APIHelper
          .requestGet("/u/me/invitations/received?members=1", token);
      
      JSONArray inv_json = result.getJSONObject("list").getJSONArray("elements");
      
      final int ninv = inv_json.length();
      
      // With no invitations, nothing is shown: an alert appears when backToGroup is null,
      // otherwise the activity finishes, and the progress is ended before returning.
      if (ninv == 0)
      {
        if(backToGroup == null)
        {
          alert(R.string.dialog_noreceivedinvitations, true);
        }
        else
        {
          finish();
        }
        endProgress();
        return;
      }
      
      // Elements are parsed into a local list first, so a JSONException in any element skips the
      // UI update and invitations is never left half filled.
      final ArrayList<Invitation> list = new ArrayList<Invitation>();
      for (int i = 0; i < ninv; i++)
      {
        list.add(Invitation.fromJSON(inv_json.getJSONObject(i)));
      }
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          invitations.addAll(list);
          // Display always begins at the first invitation.
          showInvitationAt(0);
        }
      });
    }
    catch (APIException e)
    {
      handleAPIException(e, true);
    }
    catch (JSONException e)
    {
      handleJSONException(e, true);
    }
    endProgress();
  }
  
  Invitation getCurrentInvitation()
  {
    return invitations.get(invitationIndex);
  }
  
  boolean hasNextInvitation()
  {
    // With 3 invitations this is true at indexes 0 and 1 and false at 2; for an empty list it is
    // false, since 0 < -1 fails.
    return invitationIndex < invitations.size() - 1;
  }
  
  void nextInvitation()
  {
    if (hasNextInvitation())
    {
      showInvitationAt(invitationIndex + 1);
    }
  }
  
  /**
   * index must lie within invitations. The title counter is 1-based, so index 1 of 3 shows "(2/3)"
   * after the invitations string; then the cover image, message and member photo row are rebuilt
   * for that invitation.
   */
  public void showInvitationAt(int index)
  {
    Shared.getMPMetrics(this).track("visit_invitation", null);
    
    invitationIndex = index;
    setScreenTitle(getString(R.string.invitations) + " (" + (index + 1) + "/"
        + invitations.size() + ")");
    
    Invitation inv = getCurrentInvitation();
    
    try
    {
      fetchImageToImageView(inv.getRoom().getCoverImage(), coverImage);
    }
    catch (JSONException e)
    {
      handleJSONException(e);
    }
    
    // Insert data
    String html = getString(R.string.dialog_invitationinfo,
        TextUtils.htmlEncode(getDisplayName(inv.getCreatedBy())),
        TextUtils.htmlEncode(inv.getRoom().getName()));
    
    // Creator and room names were HTML-escaped above, so characters such as < or & in them show as
    // text when the template is parsed here.
    invitationMessageLabel.setText(Html.fromHtml(html));
    
    // Converts dp to pixels with rounding: 25dp for each photo and 7dp of gap split across both
    // sides; at density 2.0, pixels is 50 and margin_pixels is 14, giving 7 on each side.
    final float scale = getResources().getDisplayMetrics().density;
    final int pixels = (int) (25 * scale + 0.5f);
    final int margin_pixels = (int) (7 * scale + 0.5f);
    
    List<User> members = inv.getRoom().getMembers();
    // Clearing first stops photos from the previous invitation piling up when nextInvitation
    // reuses this row.
    invitationMemberPhotos.removeAllViews();
    for (int i = 0; i < members.size(); i++)
    {
      // The default profile background stays visible if a member's image never loads; a
      // JSONException from getImage is ignored so one bad member does not stop the rest.
      ImageView iv = new RoundedCornerImageView(this);
      iv.setBackgroundResource(R.drawable.default_profile);
      invitationMemberPhotos.addView(iv);
      User member = members.get(i);
      
      try
      {
        fetchImageToImageView(member.getImage(), iv, pixels);
      }
      catch (JSONException e)
      {
      }
      
      // The view was added to the row first, which is what gives it LinearLayout params to cast
      // and resize here.
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
      lp.width = pixels;
      lp.height = pixels;
      lp.setMargins(margin_pixels / 2, 0, margin_pixels / 2, 0);
      
    }
  }
  
  /**
   * On an API error the error is reported and the method returns with no dialog, so the screen
   * stays on the same invitation; only success shows the dialog whose listener advances.
   */
  public void acceptInvitation()
  {
    try
    {
      startProgress(R.string.dialog_acceptinginvitation, false);
      
      APIHelper.requestPost(
          "/u/me/invitations/" + getCurrentInvitation().getId() + "/accept",
          token);
      
      endProgress();
    }
    catch (APIException e)
    {
      handleAPIException(e);
      return;
    }
    finally
    {
      endProgress();
    }
    
    alert(R.string.dialog_acceptedinvitation, alertListener);
    
    Shared.getMPMetrics(this).track("invitation_accept", null);
  }
  
  /**
   * Follows the same flow as acceptInvitation, but posts to the decline endpoint and tracks a
   * decline event.
   */
  public void declineInvitation()
  {
    try
    {
      startProgress(R.string.dialog_declininginvitation, false);
      
      APIHelper.requestPost(
          "/u/me/invitations/" + getCurrentInvitation().getId() + "/decline",
          token);
      
      endProgress();
    }
    catch (APIException e)
    {
      handleAPIException(e);
      return;
    }
    finally
    {
      endProgress();
    }
    
    alert(R.string.dialog_declinedinvitation, alertListener);
    Shared.getMPMetrics(this).track("invitation_decline", null);
  }
  
  /**
   * Shared by the accept and decline dialogs: dismissing one shows the next invitation, or when
   * the current one is the last, opens RoomsActivity and closes this screen.
   */
  private DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener()
  {
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      if (hasNextInvitation())
      {
        nextInvitation();
      }
      else
      {
        startActivity(new Intent(getBaseContext(), RoomsActivity.class));
        finish();
      }
    }
  };
}
