/*
 * Shows notification kinds as checkable rows under section headers and keeps them in step with the
 * server. onCreate builds one view per menuItems entry up front, and the adapter just hands those
 * views back; refreshSettings then loads the current settings and checks each row on the UI
 * thread. Tapping the pause row opens a timeout picker that posts to the pause endpoint, and
 * tapping any other setting row toggles it by posting enable[] or disable[]. Each row's
 * CheckedTextView holds its displayed state, and each change is applied only after the server call
 * succeeds.
 */
package is.move.ltbl.pipi.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends BaseActivity
{
  BaseAdapter settingsMenuAdapter;
  ListView settingsMenuList;
  
  Map<String, Boolean> kinds;
  boolean paused;
  
  /**
   * Rows with a null kind are section headers. For the others, kind is the key sent to and read
   * from the server, with "pause" handled through its own endpoint. Array order is list order and
   * is the position used by clicks.
   */
  private MenuItem[] menuItems =
  {
   new MenuItem(R.string.pausenotifications, "pause"),
   new MenuItem(R.string.section_albumfeeds, null),
   new MenuItem(R.string.feed_post, "post"),
   new MenuItem(R.string.feed_group_add, "group-add"),
   new MenuItem(R.string.section_photofeeds, null),
   new MenuItem(R.string.feed_seen, "seen"),
   new MenuItem(R.string.feed_like, "like"),
   new MenuItem(R.string.feed_comment, "comment"),
   new MenuItem(R.string.feed_overlay, "overlay"),
   new MenuItem(R.string.feed_reply, "reply"),
   new MenuItem(R.string.section_otherfeeds, null),
   new MenuItem(R.string.feed_user_image, "user-image")
  };
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings);
    
    setHomeAsUp();
    setTitle(R.string.notificationsettings);
    
    // Initialize menu items
    for (MenuItem item : menuItems)
    {
      TextView view;
      // Every row with a kind gets a CheckedTextView, which isChecked and setChecked rely on when
      // they cast view.
      if (item.kind == null)
      {
        view = (TextView) getLayout(R.layout.listsectionheader);
      }
      else
      {
        view = (CheckedTextView) getLayout(R.layout.simple_list_item_checked);
      }
      
      // A literal title takes priority over the string resource id; every entry here uses a
      // resource id.
      if (item.title != null)
      {
        view.setText(item.title);
      }
      else
      {
        view.setText(item.titleId);
      }
      
      item.view = view;
    }
    
    // The adapter ignores convertView and returns the prebuilt view, so each row keeps its own
    // view and checked state while scrolling.
    settingsMenuAdapter = new BaseAdapter()
    {
      @Override
      public int getCount()
      {
        return menuItems.length;
      }
      
      @Override
      public Object getItem(int position)
      {
        return menuItems[position].kind;
      }
      
      @Override
      public long getItemId(int position)
      {
        return 0;
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        return menuItems[position].view;
      }
      
      // Header rows report disabled, so they are not clickable list items.
      @Override
      public boolean isEnabled(int position)
      {
        return menuItems[position].kind != null;
      }
    };
    
    settingsMenuList.setAdapter(settingsMenuAdapter);
    
    refreshSettings();
  }
  
  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
  {
    boolean result = true;
    switch (item.getItemId())
    {
      case android.R.id.home:
        finish();
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }
  
  /**
   * Row states are collected as index to boolean first and applied together on the UI thread, so
   * any API or JSON error returns before a single row changes. The pause row reads the top-level
   * "paused" field and the others read their kind from "kinds"; a missing key throws and aborts
   * all updates.
   */
  protected void refreshSettings()
  {
    final Map<Integer, Boolean> updates = new HashMap<Integer, Boolean>();
    
    try
    {
      startProgress(R.string.dialog_readingnotificationsettings);
      JSONObject result = APIHelper.requestGet("/u/me/notification", token);
      
      endProgress();
      
      JSONObject kinds = result.getJSONObject("kinds");
      
      for (int i = 0; i < menuItems.length; i++)
      {
        MenuItem item = menuItems[i];
        
        if (item.kind != null)
        {
          if (item.kind.equals("pause"))
          {
            updates.put(i, result.getBoolean("paused"));
          }
          else
          {
            updates.put(i, kinds.getBoolean(item.kind));
          }
        }
      }
    }
    catch (APIException e)
    {
      handleAPIException(e);
      return;
    }
    catch (JSONException e)
    {
      handleJSONException(e);
      return;
    }
    finally
    {
      endProgress();
    }
    
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        for (Map.Entry<Integer, Boolean> pair : updates.entrySet())
        {
          menuItems[pair.getKey()].setChecked(pair.getValue());
        }
        settingsMenuAdapter.notifyDataSetChanged();
      }
    });
  }
  
  /**
   * Header positions are ignored; pause opens a picker and every other kind toggles at once.
   */
  public void settingsMenuListClicked(int position)
  {
    final MenuItem item = menuItems[position];
    
    if (item.kind != null)
    {
      if (item.kind.equals("pause"))
      {
        final String[] timeoutTitles = getResources().getStringArray(
            R.array.pausenotificationsmenu);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pausenotificationsmenu);
        // Timeouts in seconds, matched by position to the pausenotificationsmenu string array: 0
        // resumes, then 1800, 3600, 21600 and 86400 (1440 * 60). which indexes timeouts, so the
        // title array can have no more than five entries.
        final int[] timeouts = new int[]
        { 0, 1800, 3600, 21600, 1440 * 60 };
        builder.setItems(timeoutTitles, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            String message;
            if (timeouts[which] == 0)
            {
              message = getString(R.string.dialog_willresumenotifications);
            }
            else
            {
              message = getString(R.string.dialog_willpausenotifications,
                  timeoutTitles[which]);
            }
            
            pauseNotifications(item, timeouts[which], message);
          }
        });
        builder.create().show();
      }
      else
      {
        updateNotification(item);
      }
    }
  }
  
  /**
   * The timeout is sent as its decimal string. After success, the pause row is checked for any
   * positive timeout and unchecked for 0; e.g. 1800 checks it. On an API error nothing changes and
   * no toast appears.
   */
  protected void pauseNotifications(final MenuItem item, final int timeout,
      final String message)
  {
    try
    {
      startProgress(R.string.dialog_updatingnotificationsettings);
      
      APIHelper.requestPost("/u/me/notification/pause", new String[]
      { "timeout", "" + timeout }, token);
      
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
    
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        item.setChecked(timeout > 0);
        toastAlert(message, Toast.LENGTH_SHORT);
        settingsMenuAdapter.notifyDataSetChanged();
      }
    });
    
  }
  
  /**
   * The request direction comes from the row's current state: a checked row sends disable[] with
   * its kind and is unchecked afterwards, and an unchecked row sends enable[]. The state flips
   * only after the server call succeeds.
   */
  protected void updateNotification(final MenuItem item)
  {
    final boolean enabled = item.isChecked();
    
    String key = enabled ? "disable[]" : "enable[]";
    
    try
    {
      startProgress(R.string.dialog_updatingnotificationsettings);
      
      APIHelper.requestPost("/u/me/notification", new String[]
      { key, item.kind }, token);
      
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
    
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        String feedName = item.title == null ? getString(item.titleId)
            : item.title;
        String message;
        if (enabled)
        {
          item.setChecked(false);
          
          message = getString(R.string.dialog_willdisablefeed, feedName);
        }
        else
        {
          item.setChecked(true);
          message = getString(R.string.dialog_willenablefeed, feedName);
        }
        toastAlert(message, Toast.LENGTH_SHORT);
        settingsMenuAdapter.notifyDataSetChanged();
      }
    });
  }
  
  /**
   * One list row. view stays null until onCreate assigns it, so isChecked and setChecked on a row
   * with a kind are valid only after that.
   */
  protected static class MenuItem
  {
    public View view;
    
    public String title;
    
    public int titleId;
    
    public String kind;
    
    public MenuItem(String title, String kind)
    {
      this.title = title;
      this.titleId = 0;
      this.kind = kind;
      this.view = null;
    }
    
    public MenuItem(int titleId, String kind)
    {
      this.title = null;
      this.titleId = titleId;
      this.kind = kind;
      this.view = null;
    }
    
    /**
     * Header rows (null kind) always report unchecked, and setChecked leaves them untouched.
     */
    public boolean isChecked()
    {
      return (this.kind != null)
          && ((CheckedTextView) this.view).isChecked();
    }
    
    public void setChecked(boolean checked)
    {
      if (this.kind != null)
      {
        ((CheckedTextView) this.view).setChecked(checked);
      }
    }
  }
}
