/*
 * Before the parent's onCreate, init_ copies the exclusion list and skip flag from the starting
 * Intent into fields, and IntentBuilder_ writes those same two extras, so the builder and init_
 * must keep their key strings in step. Every setContentView binds the list, quick bar and filter,
 * routes row clicks to toggleItem and then calls initViews. refreshContacts returns at once and
 * runs the parent's body on a BackgroundExecutor thread.
 */
package is.move.ltbl.pipi.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.utils.CrashlyticsLog;

/**
 * Subclass that reads the exclusion and skip extras before the screen is created, binds the
 * contact list, quick bar and filter, and reads the contacts on a background thread.
 */
public final class ContactsActivity_
    extends ContactsActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        // getExtras returns null when the Intent carries no extras; then both fields keep their
        // initial values.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Each key is checked separately, so an Intent built with only allowSkip(true) sets
            // allowSkip to true and leaves uidsToExclude untouched.
            if (extras_.containsKey("uids_to_exclude")) {
                uidsToExclude = extras_.getStringArray("uids_to_exclude");
            }
            if (extras_.containsKey("allow_skip")) {
                allowSkip = extras_.getBoolean("allow_skip");
            }
        }
    }

    private void afterSetContentView_() {
        contactsList = ((ListView) findViewById(R.id.contactsList));
        contactsQuickBarPane = ((LinearLayout) findViewById(R.id.contactsQuickBarPane));
        contactsFilterText = ((EditText) findViewById(R.id.contactsFilterText));
        {
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.contactsList));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    // The adapter's item is cast to Contact, so any other item type in the adapter
                    // would throw ClassCastException here.
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Section headers give a null item, which toggleItem ignores.
                        ContactsActivity_.this.toggleItem(((Contact) parent.getAdapter().getItem(position)));
                    }

                }
                );
            }
        }
        // initViews comes after the three lookups and the listener, and reruns on each
        // setContentView.
        initViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Example: on SDK level 4 a fresh back press (repeat count 0) calls onBackPressed
                // before super handles it; from level 5 only super runs.
                if (SdkVersionHelper.getSdkInt()< 5) {
                    if (event.getRepeatCount() == 0) {
                        onBackPressed();
                    }
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static ContactsActivity_.IntentBuilder_ intent(Context context) {
        return new ContactsActivity_.IntentBuilder_(context);
    }

    @Override
    void refreshContacts() {
        // Returns immediately; the parent's refresh runs on a BackgroundExecutor thread, so
        // results must reach views through the UI thread.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ContactsActivity_.super.refreshContacts();
                } catch (RuntimeException e) {
                    // A RuntimeException is logged with this class's simple name and not rethrown.
                    CrashlyticsLog.e(ContactsActivity_.class.getSimpleName(), "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }
        );
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, ContactsActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public ContactsActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public ContactsActivity_.IntentBuilder_ uidsToExclude(String[] uidsToExclude) {
            // Stored under uids_to_exclude, the key init_ reads back as a String array.
            intent_.putExtra("uids_to_exclude", uidsToExclude);
            return this;
        }

        public ContactsActivity_.IntentBuilder_ allowSkip(boolean allowSkip) {
            // Stored under allow_skip, read back by init_ with getBoolean.
            intent_.putExtra("allow_skip", allowSkip);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
