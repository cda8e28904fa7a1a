/*
 * Lets the user pick phone contacts to invite and returns their numbers as the activity result.
 * initViews wires up the quick-index bar, two section adapters chained into one list, and a filter
 * box. It then either recalls or asks whether registered contacts should be looked up on the
 * server. initContacts records that answer and runs refreshContacts, which onResume repeats from
 * then on. refreshContacts splits newly seen numbers into registered users and plain contacts.
 * filterWith and scrollToKey both work on the normalized keys that Contact builds so that Korean
 * names sort and match by jamo.
 */
package is.move.ltbl.pipi.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import is.move.ltbl.pipi.R;
import is.move.ltbl.pipi.models.User;
import is.move.ltbl.pipi.network.APIException;
import is.move.ltbl.pipi.network.APIHelper;
import is.move.ltbl.pipi.utils.Shared;
import is.move.ltbl.pipi.views.adapters.ChainedAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends BaseActivity {
	private final static String TAG = "ContactsActivity";

	/**
	 * Defaults to an empty array, so the exclusion check in refreshContacts passes every user when
	 * nothing has been set.
	 */
	String [] uidsToExclude = new String[0];
	/**
	 * When true, inviteButtonClicked finishes even with nothing selected and returns an empty
	 * phone array.
	 */
	boolean allowSkip = false;

	public static final String EXTRA_UIDS_TO_EXCLUDE = "uids_to_exclude";
	public static final String EXTRA_ALLOW_SKIP = "allow_skip";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setScreenView(R.layout.contacts);
	}

	@Override
	public void onResume() {
		super.onResume();
		synchronized (this) {
			// Skips refreshing until initContacts has run, so nothing is read before the
			// registered-contacts question is answered.
			if (initialContactsLoaded) {
				refreshContacts();
			}
		}
	}

	boolean initialContactsLoaded = false;
	boolean suggestUsers = false;

	void initContacts(boolean suggestUsers) {
		synchronized (this) {
			this.initialContactsLoaded = true;
			this.suggestUsers = suggestUsers;
		}
		refreshContacts();
	}

	/**
	 * Checks each phone number only once per activity instance, because checkedPhones remembers
	 * it. A later resume therefore only adds contacts that have newly appeared. The server lookup
	 * runs in line in this method, and both result lists are merged and re-sorted on the UI
	 * thread.
	 */
	void refreshContacts() {
		startProgress(R.string.dialog_readingcontacts);
		List<Pair<String, String>> newContacts = new ArrayList<Pair<String, String>>();
		for (Pair<String, String> pair : app.getContacts(true))
			if (!checkedPhones.contains(pair.second)) {
				checkedPhones.add(pair.second);
				newContacts.add(pair);
			}

		// Registered users are looked up only when the user agreed, either now or earlier through
		// the "suggest-users" preference.
		if (suggestUsers) {
			// read user contacts from server
			String mcc = APIHelper.getMCCPrefix(this);
			ArrayList<String> params = new ArrayList<String>();
			for (Pair<String, String> pair : newContacts) {
				// Numbers without a leading "+" get the default country code when one is known.
				// Otherwise they get the prefix from getMCCPrefix.
				String realMcc = !pair.second.trim().startsWith("+") && defaultICC != null ? "+" + defaultICC + ":" : mcc;
				// Sends one repeated "line[]" parameter per encrypted number, so params holds
				// pairs of name and value.
				params.add("line[]");
				params.add(APIHelper.encryptPhone(realMcc + pair.second));
			}

			if (params.size() > 0) {
				try {
					JSONObject json = APIHelper.requestPost("/u/me/contacts/registered", params.toArray(new String[0]), token);
					JSONArray result = json.getJSONObject("list").getJSONArray("elements");

					final ArrayList<Contact> list = new ArrayList<Contact>();
					for (int i = 0; i < result.length(); i++) {
						JSONObject item = result.getJSONObject(i);
						String contact = APIHelper.decryptPhone(item.getString("contact"));
						// Strips as many leading characters as the local prefix has, so the
						// remainder can be compared with the raw contact numbers used as
						// phoneToUser keys.
						String phone = contact.substring(mcc.length());
						User user = User.fromJSON(item);

						// Users that are excluded, or that are the current user, are left out of
						// the registered section. They are still recorded in phoneToUser below, so
						// they do not show up as plain contacts either.
						if (Arrays.asList(uidsToExclude).indexOf(user.getId()) == -1 && !user.getId().equals(uid)) {
							Contact c = new Contact();
							c.user = user;
							c.name = getDisplayName(user);
							c.phone = phone;
							list.add(c);
						}
						phoneToUser.put(phone, user);
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							userContacts.addAll(list);
							Collections.sort(userContacts);
						}
					});
				} catch (APIException e) {
					handleAPIException(e);
				} catch (JSONException e) {
					handleJSONException(e);
				}
			}
		}

		// Any new number the server did not return as a registered user becomes a plain contact,
		// using its address-book name.
		final ArrayList<Contact> list = new ArrayList<Contact>();
		for (Pair<String, String> pair : newContacts)
			if (!phoneToUser.containsKey(pair.second)) {
				Contact c = new Contact();
				c.name = pair.first;
				c.phone = pair.second;
				list.add(c);
			}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contacts.addAll(list);
				Collections.sort(contacts);
				adapter.notifyDataSetChanged();
			}
		});

		endProgress();
	}

	ListView contactsList;
	LinearLayout contactsQuickBarPane;
	EditText contactsFilterText;

	List<Contact> userContacts;
	List<Contact> userFiltered;
	List<Contact> contacts;
	List<Contact> filtered;
	/**
	 * These are synchronized because refreshContacts fills them while callbacks posted to the UI
	 * thread run separately.
	 */
	Set<String> checkedPhones = Collections.synchronizedSet(new HashSet<String>());
	Map<String, User> phoneToUser = Collections.synchronizedMap(new HashMap<String, User>());
	ContactListAdapter userContactsAdapter;
	ContactListAdapter contactsAdapter;
	ChainedAdapter adapter;

	void initViews() {
		setScreenTitle(R.string.inviteothers);
		setBackButton();
		setRightButton(R.string.invite, R.drawable.navigation_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteButtonClicked();
			}
		});

		// 퀵바 텍스트 뷰를 텍스트에 따라 설정
		int quickbarCount = contactsQuickBarPane.getChildCount();
		for (int i = 0; i < quickbarCount; i++) {
			TextView item = (TextView) contactsQuickBarPane.getChildAt(i);
			String text = item.getText().toString();
			// "*" gets a null tag, which scrollToKey treats as "jump to the top". Other labels are
			// normalized so they compare against Contact keys.
			item.setTag(text.equals("*") ? null : Contact.normalizeName(text));
		}

		// 퀵바를 터치하면 터치한 항목에 해당하는 위치로 스크롤한다
		contactsQuickBarPane.setOnTouchListener(new View.OnTouchListener() {
			// Returns true only when a visible child was hit, so the touch is consumed only on a
			// label.
			public boolean onTouch(View source, MotionEvent event) {
				ViewGroup v = (ViewGroup) source;
				int x = (int) (event.getX() + v.getScrollX());
				int y = (int) (event.getY() + v.getScrollY());
				int count = v.getChildCount();
				Rect bbox = new Rect();
				// Hidden children are skipped, so after shrink() the remaining labels still map
				// correctly to the touched point.
				for (int i = count - 1; i >= 0; i--) {
					View vv = v.getChildAt(i);
					if (vv.getVisibility() == View.VISIBLE) {
						vv.getHitRect(bbox);
						if (bbox.contains(x, y)) {
							scrollToKey((String) vv.getTag());
							return true;
						}
					}
				}
				return false;
			}
		});

		// 현재 키보드가 올라와 있는지 여부를 대략적으로 판단한다.
		final View viewToListen = contactsList;
		viewToListen.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				// Starts at the minimum int so the first layout counts as a height increase and
				// runs restore().
				private int prevHeight = Integer.MIN_VALUE;

				@Override
				public void onGlobalLayout() {
					int height = viewToListen.getHeight();
					if (prevHeight != height) {
						Log.d("keyboard", "prev=" + prevHeight + " now=" + height);
						// A shorter list is taken to mean the keyboard opened. Every second label
						// is then hidden so the bar fits in less space.
						if (prevHeight > height)
							shrink();
						else
							restore();
						prevHeight = height;
					}
				}

				private void shrink() {
					int count = contactsQuickBarPane.getChildCount();
					for (int i = 0; i < count; i++)
						if (i % 2 == 1)
							contactsQuickBarPane.getChildAt(i).setVisibility(View.GONE);
				}

				private void restore() {
					int count = contactsQuickBarPane.getChildCount();
					for (int i = 0; i < count; i++)
						contactsQuickBarPane.getChildAt(i).setVisibility(View.VISIBLE);
				}
			});

		userContacts = Collections.synchronizedList(new ArrayList<Contact>());
		userFiltered = Collections.synchronizedList(new ArrayList<Contact>());
		contacts = Collections.synchronizedList(new ArrayList<Contact>());
		filtered = Collections.synchronizedList(new ArrayList<Contact>());

		// Adds a header row and reuses the rows of the shared adapter, but binds the user's
		// display name and avatar instead of raw contact fields.
		userContactsAdapter = new ContactListAdapter(R.string.section_registeredusers, R.layout.contactsuseritem, userContacts, userFiltered) {
			@Override
			public void bindView(View view, Contact contact) {
				TextView memberNameLabel = (TextView) view.findViewById(R.id.memberNameLabel);
				ImageView memberIconImage = (ImageView) view.findViewById(R.id.memberIconImage);

				memberNameLabel.setText(getDisplayName(contact.user));
				try {
					fetchImageToImageView(contact.user.getImage(), memberIconImage);
				} catch (JSONException e) {
					handleJSONException(e);
				}
			}
		};

		contactsAdapter = new ContactListAdapter(R.string.section_contacts, R.layout.contactsitem, contacts, filtered) {
			@Override
			public void bindView(View view, Contact contact) {
				TextView name = (TextView) view.findViewById(R.id.contactNameLabel);
				TextView phone = (TextView) view.findViewById(R.id.contactPhoneLabel);
				name.setText(contact.name);
				phone.setText(contact.phone);
			}
		};

		// Registered users come first, then plain contacts. scrollToKey relies on this order when
		// it computes list positions.
		adapter = new ChainedAdapter(userContactsAdapter, contactsAdapter);
		contactsList.setAdapter(adapter);

		askForCheckingRegisteredContacts();

		// 필터 텍스트 박스에 입력할 때마다 필터 & 리스트 뷰 반영함.
		hideSoftKeyboard();
		contactsFilterText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				filterWith(contactsFilterText.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

		});
	}

	/**
	 * A "yes" is saved in preferences, so the question is skipped from then on. A "no" is not
	 * saved, so the question comes back next time. Cancelling the dialog closes the activity.
	 */
	protected void askForCheckingRegisteredContacts() {
		SharedPreferences prefs = Shared.getPreferences(this);
		if (prefs.getBoolean("suggest-users", false)) {
			initContacts(true);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_registeredcontacts);
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean("suggest-users", true);
						if (!edit.commit())
							Log.w(TAG, "failed to store preferences");
						initContacts(true);
					}
				});
			builder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Loads only address-book contacts, with no server lookup.
						initContacts(false);
					}
				});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Gathers the phones of selected registered users first, then those of selected plain
	 * contacts, and returns them under the "phones" extra.
	 */
	void inviteButtonClicked() {
		List<String> selected = new ArrayList<String>();
		for (Contact c : this.userContacts)
			if (c.selected)
				selected.add(c.phone);
		for (Contact c : this.contacts)
			if (c.selected)
				selected.add(c.phone);
		String[] phonestrs = selected.toArray(new String[0]);
		if (!allowSkip && phonestrs.length == 0) {
			alert(R.string.dialog_nocontactstoinvite);
		} else {
			Intent intent = new Intent();
			intent.putExtra("phones", phonestrs);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * A null contact, such as a section header row, is ignored.
	 */
	void toggleItem(Contact c) {
		if (c != null) {
			c.selected = !c.selected;
			adapter.notifyDataSetChanged();
		}
	}

	boolean filtering;

	/**
	 * The query is normalized the same way as the keys, so a plain substring test also matches
	 * initial consonants. For example, "ㄱ" normalizes to U+0000, which is also the first char of
	 * the key of "김".
	 */
	public void filterWith(String query) {
		String s = Contact.normalizeName(query);

		// 필터링된 객체를 저장할 리스트. 처음에 비워야 한다
		userFiltered.clear();
		filtered.clear();

		// Normalization drops spaces, so a query made only of spaces also clears the filter.
		if (s.length() == 0) {
			// 필터를 지운다
			filtering = false;
		} else {
			// 필터에 해당하는 항목만 뽑아 낸다
			filtering = true;
			for (Contact c : this.userContacts)
				if (c.key().contains(s))
					userFiltered.add(c);
			for (Contact c : this.contacts)
				if (c.key().contains(s))
					filtered.add(c);
		}

		// 어댑터가 연결된 object들을 새로 읽도록 요청한다
		adapter.notifyDataSetChanged();
	}

	public void scrollToKey(String key) {
		// Only the plain-contacts section is searched. This assumes it is sorted by key, which
		// holds for contacts after sorting and for filtered because it is built from contacts in
		// order.
		List<Contact> target = filtering ? filtered : contacts;
		int count = target.size();
		int selected;
		if (key != null) {
			// 적당히 선형 검색으로
			selected = adapter.getCount() - 1;
			// Picks the first contact whose key is not less than the label, or the last row if
			// none is. The row index is the user section's count, which includes its header, plus
			// one for the contacts header plus i. For example, with 3 users and i=2 this gives
			// 4+1+2=7.
			for (int i = 0; i < count; i++) {
				if (target.get(i).key().compareTo(key) >= 0) {
					selected = userContactsAdapter.getCount() + 1 + i;
					break;
				}
			}
		} else {
			selected = 0;
		}
		contactsList.setSelection(selected);
	}

	static class Contact implements Comparable<Contact> {
		// 호환용 자모 ㄱ..ㅎ (U+3131..U+314E) => 초성 인덱스, 초성으로 쓰이지 않는 자모는 -1
		private static final int[] CHOSEONG_MAPPING = {
			0,   1,  -1,  2,  -1,  -1,  3,    4,  5,   -1,
			-1,  -1,  -1,  -1,  -1,  -1,  6,   7,  8,   -1,
			9,   10,  11,  12,  13,  14,  15,  16,  17,  18};

		/**
		 * For example, 'A' (0x41) becomes 0x141, and U+1161 becomes 0x61. Chars from U+1200 up are
		 * left unchanged.
		 */
		static char relocateChar(char c) {
			// 한글 자모 U+1100..11FF 를 U+0000..00FF 로 옮기고, 그보다 작은 문자는
			// U+0100 이후로 밀어서 자모가 다른 문자보다 먼저 정렬되게 한다.
			int t = c & 0xff00;
			if (t == 0x1100) {
				c -= 0x1100;
			} else if (t < 0x1100) {
				// else => U+0100..
				c += 0x100;
			}
			return c;
		}

		static String normalizeName(String name) {
			// 한글 문자열을 가나다순으로 검색하기 위해 정규화 한다
			// 소문자 => 대문자, 음절 => 자소 분리, ㄱ..ㅎ => 초성 자모, 공백 제거
			StringBuilder sb = new StringBuilder();
			int len = name.length();
			for (int i = 0; i < len; i++) {
				char c = name.charAt(i);
				// Decomposes a syllable with the Unicode Hangul formulas. For example, '가' has
				// offset 0, which gives lead U+1100 and vowel U+1161 and no final, because 0 % 28
				// == 0.
				if ('가' <= c && c <= '힣') {
					c -= 0xac00;
					sb.append(relocateChar((char) (0x1100 + c / 588)));
					sb.append(relocateChar((char) (0x1161 + (c / 28) % 21)));
					if (c % 28 != 0)
						sb.append(relocateChar((char) (0x11a8 + (c % 28) - 1)));
				} else if ('ㄱ' <= c && c <= 'ㅎ') {
					// 변환 테이블을 적용한다.
					int d = CHOSEONG_MAPPING[c - 0x3131];
					// A compatibility jamo with no initial-consonant index is kept as it is.
					if (d >= 0)
						c = (char) (0x1100 + d);
					sb.append(relocateChar(c));
				} else if (!Character.isSpaceChar(c)) {
					sb.append(relocateChar(Character.toUpperCase(c)));
				}
			}
			return sb.toString();
		}

		String key;

		/**
		 * Computed on first use and cached, so name must not change after the key has been read.
		 */
		String key() {
			if (key == null)
				key = normalizeName(this.name);
			return key;
		}

		User user = null;
		String name;
		String phone;
		boolean selected;

		@Override
		public int compareTo(Contact another) {
			return key().compareTo(another.key());
		}
	};

	/**
	 * Shows a header row at position 0, then either the full list or the filtered list, depending
	 * on the activity-wide filtering flag.
	 */
	abstract class ContactListAdapter extends BaseAdapter {
		/**
		 * Marks rows inflated by this adapter, so that a recycled view from the other section,
		 * with a different layout, is never rebound here.
		 */
		private Object tag;

		private int layoutId;
		private List<Contact> original;
		private List<Contact> filtered;
		private TextView headerView;

		public ContactListAdapter(int headerTextId, int layoutId, List<Contact> original, List<Contact> filtered) {
			this.tag = new Object();
			this.original = original;
			this.filtered = filtered;
			this.layoutId = layoutId;

			this.headerView = (TextView) getLayout(R.layout.listsectionheader);
			this.headerView.setText(headerTextId);
		}

		private List<Contact> currentList() {
			return filtering ? this.filtered : this.original;
		}

		@Override
		public int getCount() {
			return currentList().size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for the header, and toggleItem ignores null.
			return position == 0 ? null : currentList().get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public abstract void bindView(View view, Contact item);

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (position == 0) {
				v = this.headerView;
			} else {
				v = convertView;
				if (v == null || v.getTag() != this.tag) {
					v = getLayout(this.layoutId);
					v.setTag(this.tag);
				}

				Contact contact = (Contact) getItem(position);

				// Both row layouts must contain this checkbox, because it is set here for every
				// row.
				CheckBox check = (CheckBox) v.findViewById(R.id.memberCheckbox);
				check.setChecked(contact.selected);

				bindView(v, contact);
			}
			return v;
		}

	};
}
