/*
 * Reads the device address book into a name-sorted list of (display name, phone number) pairs and
 * an index from hashed phone number to name. The constructor does all the work in two passes. The
 * first pass collects the ids and names of contacts that have a phone number. The second walks
 * every phone row, keeps the rows whose contact id was collected, and hashes each number that
 * normalizeContactForHashing accepts. User.getDisplayName looks names up through
 * contactHashToName.
 */
package is.move.ltbl.pipi.models;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Pair;

import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class Contacts implements Iterable<Pair<String,String>> {

    private static final String TAG = "Contacts";

    /**
     * One entry per kept phone row, so a contact with two numbers appears twice; the constructor
     * sorts it by name at the end.
     */
    private ArrayList<Pair<String,String>> contacts = new ArrayList<Pair<String,String>>();
    /**
     * Keyed by the digest of the normalized number; when two numbers give the same digest, the
     * later row's name wins.
     */
    private HashMap<String,String> contactHashToName = new HashMap<String,String>();

    public Contacts(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cur, phoneCur;
        cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        int idcolumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
        int displaynamecolumn = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int hasphonecolumn = cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

        TreeMap<String,String> idToName = new TreeMap<String, String>();
        while (cur.moveToNext()) {
            String id = cur.getString(idcolumn);
            String name = cur.getString(displaynamecolumn);
            String hasphone = cur.getString(hasphonecolumn);
            Log.v(TAG, "received name "+name+" with id="+id+" and hasphone="+hasphone);
            // Only contacts flagged as having a phone number go into idToName, and the phone pass
            // below skips any row whose contact id is absent here.
            if (cur.getInt(hasphonecolumn) == 1) {
                idToName.put(id, name);
            }
        }
        cur.close();

        phoneCur = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null,
                null,
                null);
        String defaultICC = Shared.getDefaultICC(context);
        idcolumn = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        int numbercolumn = phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        while (phoneCur.moveToNext()) {
            String phonenumber = phoneCur.getString(numbercolumn);
            String id = phoneCur.getString(idcolumn);
            String name = idToName.get(id);
            // Rows are also skipped when the number is null or the display name is just the number
            // itself.
            if (name == null || phonenumber == null || name.equals(phonenumber)) continue;
            contacts.add(new Pair<String, String>(name, phonenumber));
            String normalized = normalizeContactForHashing(defaultICC, phonenumber);
            if (normalized != null) {
                contactHashToName.put(APIHelper.digestPhone(normalized), name);
            }
        }
        phoneCur.close();

        // String.compareTo is case-sensitive, so "bob" sorts after "Zoe".
        Collections.sort(contacts, new Comparator<Pair<String,String>>() {
            @Override
            public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
                return lhs.first.compareTo(rhs.first);
            }
        });

    }

    /**
     * Builds the hashing form of a local number: defaultICC, a space, then only the digits. With
     * defaultICC d and "(555) 123-4567" it gives d + " 5551234567". A number already starting with
     * "+" or a null defaultICC gives null, so such numbers get no hash entry.
     */
    public static String normalizeContactForHashing(String defaultICC, String phone) {
        if (defaultICC == null) return null;
        phone = phone.trim();
        if (!phone.startsWith("+")) {
            phone = defaultICC + " " + phone.replaceAll("[^0-9]", "");
            return phone;
        } else {
            return null;
        }
    }

    @Override
    public Iterator<Pair<String, String>> iterator() {
        return contacts.iterator();
    }

    /**
     * Returns the backing list itself, so changes made through it show up in iteration.
     */
    public ArrayList<Pair<String,String>> get() {
        return contacts;
    }

    public String contactHashToName(String hash) {
        return contactHashToName.get(hash);
    }

}
