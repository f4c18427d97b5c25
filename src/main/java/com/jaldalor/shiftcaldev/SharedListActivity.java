/*
 * Shows and edits the list of account names that share a given slot, loaded from and saved to a
 * remote server. onCreate reads the owner account and slot from the launching intent.
 * GetSharedList then gets a Google token for the owner, posts the token and slot, and decodes the
 * ';'-prefixed reply into list, which MyArrayAdapter displays directly. Rows are added or edited
 * through NewCalendar launched for a result, and removed with an animation. Done runs
 * SetSharedList, which re-encodes list in the same format, skips the request if it matches the
 * text first received, and closes the screen on success.
 */
package com.jaldalor.shiftcaldev;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.jaldalor.shiftcaldev.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class SharedListActivity extends Activity implements OnClickListener {
	ListView listView;
	ImageButton done, cancel, add;
	Context context;
	MyArrayAdapter adapter;
	ProgressBar progress;
	TextView emptyText;
	String currentUser;
	int slot = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setOrientation(this);
		setContentView(R.layout.sharedlist);
		listView = (ListView) findViewById(R.id.listView);
		// The adapter wraps list itself, so every change to list shows after notifyDataSetChanged;
		// -1 is passed as the resource because getView inflates its own row layout.
		adapter = new MyArrayAdapter(this, -1, list);
		listView.setAdapter(adapter);

		context = this;

		done = (ImageButton) findViewById(R.id.sharedListDone);
		cancel = (ImageButton) findViewById(R.id.sharedlistCancel);
		add = (ImageButton) findViewById(R.id.sharedlistAdd);
		progress = (ProgressBar) findViewById(R.id.sharedListProgress);
		emptyText = (TextView) findViewById(R.id.sharedListEmpty);

		add.setOnClickListener(this);
		done.setOnClickListener(this);
		cancel.setOnClickListener(this);

		Intent i = getIntent();
		currentUser = "";
		currentUser = i.getStringExtra("owner");
		slot = i.getIntExtra("slot", 0);
		// A missing owner, or a slot of 0 (what getIntExtra yields when the "slot" extra is
		// absent), gets a message and finish().
		if (currentUser == null || slot == 0) {
			Toast.makeText(this, "There was a problem", Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		// The load starts at once; the progress bar and busy flag stay on until the server
		// replies.
		getSharedList();
	}

	private void getSharedList() {
		new GetSharedList().execute();

	}

	/**
	 * Called after each load, each returned result and each removal, so the empty text follows the
	 * current size of list.
	 */
	private void checkIfEmpty() {
		if (list.size() == 0) {
			emptyText.setVisibility(View.VISIBLE);
		} else {
			emptyText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == done) {
			setSharedList();
		}
		if (v == cancel) {
			finish();
		}
		if (v == add) {
			// Adding is refused while a load or save runs, since a finishing load clears and
			// refills list.
			if (busy) {
				Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent i = new Intent(this, NewCalendar.class);
				i.putExtra("title", "Account name");
				i.putExtra("account", true);
				// The entered name is expected back in the "name" extra under request code
				// NEW_USER.
				startActivityForResult(i, NEW_USER);
			}
		}

	}

	Intent intent = null;
	/**
	 * NEW_USER is also the request code fetchToken uses for the authorization recovery screen;
	 * EDIT replaces the entry at currentPos.
	 */
	final int NEW_USER = 100;
	final int EDIT = 101;

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NEW_USER && resultCode == Activity.RESULT_OK) {
			String newuser = data.getStringExtra("name");
			// Null results and names already in the list are ignored, so adding the same account
			// twice leaves one entry.
			if (newuser != null && !list.contains(newuser)) {
				list.add(newuser);
				adapter.notifyDataSetChanged();
			}
		}
		if (requestCode == EDIT && resultCode == Activity.RESULT_OK) {
			String newuser = data.getStringExtra("name");
			if (newuser != null) {
				// currentPos was set by editItem when the edit screen opened; unlike adding, no
				// duplicate check is made here.
				list.set(currentPos, newuser);
				adapter.notifyDataSetChanged();
			}
		}

		checkIfEmpty();

	}

	private void setSharedList() {
		new SetSharedList().execute();

	}

	/**
	 * Loads the current shared list: the token fetch and POST run off the main thread, and
	 * onPostExecute either fills list or closes the screen.
	 */
	public class GetSharedList extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			busy = true;
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(final Void... params) {
			// 400 is returned whenever no token is obtained or the request or the reading of its
			// answer throws.
			int result = 400;
			String token = null;
			try {
				token = fetchToken();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (token == null) {
				// Error retrieving token.
				return 400;
			}
			URL url;
			HttpsURLConnection conn = null;
			try {
				url = new URL("https://sharedlist-server.example/getsharedlist2");
				conn = (HttpsURLConnection) url
						.openConnection();
				conn.setReadTimeout(11000 /* milliseconds */);
				conn.setConnectTimeout(10000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				// Token and slot are sent as a form-encoded POST body, and Uri.Builder
				// percent-encodes the values; for slot 3 the body ends in slot=3 after the token
				// pair.
				Uri.Builder builder = new Uri.Builder().appendQueryParameter(
						"token", token);
				builder.appendQueryParameter("slot", "" + slot);

				String query = builder.build().getEncodedQuery();

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();

				// The body is read only after the status is known; an error status makes
				// getInputStream throw, and so does a read that fails partway, so result becomes
				// 400 and no partial list is taken for the server's.
				result = conn.getResponseCode();

				// read the response
				InputStream in = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));

				StringBuilder str = new StringBuilder();
				String line = null;
				// readLine drops line breaks, so a multi-line reply is joined into one string
				// before decoding.
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
				in.close();
				mResponse = str.toString();

			} catch (MalformedURLException e) {
			} catch (IOException e) {
				result = 400;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Integer value) {
			super.onPostExecute(value);

			// Any status other than 200, including the 400 for a token or I/O failure, closes the
			// screen with a message.
			if (value != 200) {
				Toast.makeText(context, "There was a problem",
						Toast.LENGTH_SHORT).show();
				finish();
			}
			if (value == 200) {
				decodeResponse(mResponse);
				checkIfEmpty();
				adapter.notifyDataSetChanged();
				// The raw reply is kept so SetSharedList can tell whether the list changed.
				initialResult = mResponse;
			}
			busy = false;

			progress.setVisibility(View.GONE);
		}

		// entries are each preceded by ';'
		private void decodeResponse(final String response) {
			// Worked example: ";a;b" yields "a" from between the first two ';' and "b" from the
			// tail. Text before the first ';' is skipped, so "x;a" yields only "a". An empty
			// middle entry, as in ";a;;b", is kept as "", but an empty tail is dropped, and an
			// empty reply leaves list empty.
			list.clear();
			int start = 0;
			int end = 0;
			while (true) {
				start = response.indexOf(';', end);
				if (start == -1) {
					return;
				}
				start++;
				end = response.indexOf(';', start);
				if (end != -1) {
					list.add(response.substring(start, end));
				}

				if (end == -1) {
					String s = response.substring(start);
					if (s.length() > 0) {
						list.add(s);
					}
					break;
				}
			}

		}
	}

	/**
	 * Saves the edited list: it encodes list on the main thread, skips the request when nothing
	 * changed, and closes the screen on success.
	 */
	public class SetSharedList extends AsyncTask<Void, Void, Integer> {
		String sharedList = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			busy = true;
			// Encoding happens in onPreExecute, on the main thread, so the string reflects list at
			// the moment done was pressed; [a, b] becomes ";a;b", the format decodeResponse reads,
			// and an empty list becomes "".
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				sb.append(";");
				sb.append(list.get(i));
			}
			sharedList = sb.toString();
		}

		@Override
		protected Integer doInBackground(final Void... params) {
			// testing if anything changed
			if (sharedList.equalsIgnoreCase(initialResult)) {
				// 616 marks "unchanged", and onPostExecute treats it like 200. The comparison
				// ignores letter case, so a rename that only changes case counts as unchanged.
				return 616;
			}

			int result = 400;

			String token = null;
			try {
				token = fetchToken();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (token == null) {
				// Error retrieving token.
				return 400;
			}
			URL url;
			try {
				url = new URL("https://sharedlist-server.example/setsharedlist2");
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				conn.setReadTimeout(11000 /* milliseconds */);
				conn.setConnectTimeout(10000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				Uri.Builder builder = new Uri.Builder().appendQueryParameter(
						"token", token);
				builder.appendQueryParameter("slot", "" + slot);
				// The whole encoded list travels as one sharedlist parameter alongside token and
				// slot.
				builder.appendQueryParameter("sharedlist", sharedList);

				String query = builder.build().getEncodedQuery();

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();

				result = conn.getResponseCode();

				// read the response
				InputStream in = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));

				StringBuilder str = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
				in.close();
				String response = str.toString();
				mResponse = "" + conn.getResponseCode() + response;

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Integer value) {
			super.onPostExecute(value);
			busy = false;
			progress.setVisibility(View.GONE);

			// On failure the screen stays open so done can be pressed again; on success or no
			// change it closes.
			if (value != 200 && value != 616) {
				Toast.makeText(context, "There was a problem",
						Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}

		}
	}

	ArrayList<String> list = new ArrayList<String>();
	String mResponse = "";
	/**
	 * Scope passed to GoogleAuthUtil.getToken; the audience:server:client_id: form asks for a
	 * token addressed to the named server client.
	 */
	static final String scope = "audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

	int currentPos = -1;

	/**
	 * Returns a token for currentUser, or null when there is no user or authorization fails. A
	 * recoverable failure launches the screen the exception supplies, under NEW_USER, and still
	 * returns null, so the caller reports 400.
	 */
	protected String fetchToken() throws IOException {
		String token = null;
		if (currentUser != null) {
			try {
				Account account = new Account(currentUser,
						GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
				token = GoogleAuthUtil.getToken(context, account, scope);
			} catch (UserRecoverableAuthException userRecoverableException) {
				intent = userRecoverableException.getIntent();
				startActivityForResult(intent, NEW_USER);
			} catch (GoogleAuthException fatalException) {

			}
		}
		return token;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Renders each name with a remove button and two ways to edit; values is the same list object
	 * as the activity's list.
	 */
	public class MyArrayAdapter extends ArrayAdapter<String> {
		Context context;
		ArrayList<String> values;

		public MyArrayAdapter(final Context context, final int textViewResourceId,
				final ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			values = objects;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			// Each call inflates a fresh row, and its listeners capture this binding's position
			// and name.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.listviewlayout, parent,
					false);
			TextView textView = (TextView) rowView
					.findViewById(R.id.listViewText);
			// Tapping the text and tapping the edit button both open the editor for this row.
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {

					editItem(position);
				}
			});

			textView.setText(values.get(position));
			ImageButton imageButton = (ImageButton) rowView
					.findViewById(R.id.listViewButton);
			final String name = values.get(position);
			imageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					View p = (View) v.getParent();
					// The row shrinks and fades over 1000 ms before its item is removed. The
					// name is the one captured when the row was bound, so rows removed in the
					// meantime do not shift it.
					p.animate().setDuration(1000).scaleY(0.01f).alpha(0)
							.withEndAction(new Runnable() {
								@Override
								public void run() {
									removeItem(name);
									checkIfEmpty();
								}
							});
				}

				// ArrayList.remove(Object) drops only the first entry equal to name.
				private void removeItem(final String name) {
					list.remove(name);
					adapter.notifyDataSetChanged();
				}
			});

			ImageButton editButton = (ImageButton) rowView
					.findViewById(R.id.listViewButtonEdit);
			editButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					editItem(position);
				}
			});

			return rowView;
		}

		/**
		 * Opens the editor prefilled with the current name; currentPos records which entry
		 * onActivityResult replaces when EDIT returns.
		 */
		protected void editItem(final int position) {
			Intent i = new Intent(context, NewCalendar.class);
			i.putExtra("title", "Account Name");
			i.putExtra("account", true);
			i.putExtra("current", list.get(position));
			startActivityForResult(i, EDIT);
			currentPos = position;
		}
	}

	/**
	 * True from a task's onPreExecute until its onPostExecute; the add button checks it.
	 */
	boolean busy = false;
	/**
	 * Raw reply of the last successful load, compared with the re-encoded list on save; it starts
	 * empty.
	 */
	String initialResult = "";

}
