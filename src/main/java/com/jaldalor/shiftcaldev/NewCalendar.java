/*
 * Asks for a name, prefilled from the "current" extra and titled from "title", and returns it
 * under "name". With the "account" extra a second EditText is used, "." is allowed and the result
 * is lowercased; otherwise ".shft" is appended unless "noSuffix" is set. A blank or disallowed
 * name shows a toast and keeps the screen open.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldalor.shiftcaldev.utils.Utils;

public class NewCalendar extends Activity implements View.OnClickListener
{
	ImageButton ok, cancel;
	EditText edit;
	String message, title;
	boolean account;
	boolean noSuffix = false;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Utils.setOrientation(this);

		setContentView(R.layout.new_calendar);

		ok = (ImageButton)findViewById(R.id.newCalendarOK);
		ok.setOnClickListener(this);

		cancel = (ImageButton)findViewById(R.id.newCalendarCancel);
		cancel.setOnClickListener(this);

		edit = (EditText)findViewById(R.id.newCalendarEditText);
		
		Intent i = getIntent();

		String current = i.getStringExtra("current");

		account = i.getBooleanExtra("account", false);

		noSuffix = i.getBooleanExtra("noSuffix", false);

		if (account)
		{
			// Swaps in the account field; the default field then stays hidden, since only the
			// chosen field is made visible.
			edit = (EditText)findViewById(R.id.newCalendarEditTextAccount);
		}
		
		edit.setVisibility(View.VISIBLE);
		
		if(current != null)
		{
			edit.append(current);
		}

		title = i.getStringExtra("title");

		if (title == null)
		{
			title = "";
		}

		TextView titleText = (TextView)findViewById(R.id.newCalendarTitle);

		titleText.setText(title);
	}

	/**
	 * Returns the trimmed name, or null if it is empty or contains a
	 * character that is not allowed ("." is only allowed for accounts).
	 */
	private String getQualifiedName(String newName)
	{
		// Trimming first means "  Rota  " is checked and returned as "Rota", and a name of only
		// spaces becomes empty and is rejected.
		newName = newName.trim();

		if (newName.equals(""))
		{
			newName = null;
		} else if (newName.contains("!"))
		{
			newName = null;
		} else if (!account && newName.contains("."))
		{
			newName = null;
		} else if (newName.contains("/"))
		{
			newName = null;
		} else if (newName.contains("$"))
		{
			newName = null;
		} else if (newName.contains("%"))
		{
			newName = null;
		}

		return newName;
	}

	public void onClick(View v)
	{
		if (v == ok)
		{
			String name;

			name = edit.getText().toString();

			name = getQualifiedName(name);

			if (name == null)
			{
				Toast.makeText(this, "Name not allowed", Toast.LENGTH_SHORT).show();

				return;
			}

			// For example, "Rota" becomes "Rota.shft", while an account name "Team.A" becomes
			// "team.a" with no suffix.
			if (!account && !noSuffix)
			{
				name += ".shft";
			}

			if (account)
			{
				name = name.toLowerCase();
			}

			Intent intent = new Intent();

			intent.putExtra("name", name);

			setResult(RESULT_OK, intent);
			finish();
		}

		if (v == cancel)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
