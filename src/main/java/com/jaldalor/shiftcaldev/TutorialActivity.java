/*
 * Lists tutorial topics and opens a video for the topic tapped, through a view intent handled by
 * whatever app claims the link. The done button closes the screen. The adapter is filled once in
 * onCreate, and each list position is what onItemClick maps to a link.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

public class TutorialActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener  {
	
	ImageButton done;
	ListView listView;
	ArrayAdapter<String> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		done = (ImageButton) findViewById(R.id.tutorialDone);
		done.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.tutorialList);
		listView.setOnItemClickListener(this);
		
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * The order of these entries fixes positions 0, 1 and 2 in onItemClick, so adding or
	 * reordering titles means updating the switch to match.
	 */
	private void setAdapter() {
		adapter.clear();
		adapter.add("Getting Started");
		adapter.add("Multiple Calendars / Cloud Store and Share");
		adapter.add("Pro Features");
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
			// getting started tutorial
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/29QkiMhuY68?rel=0&showinfo=0")));
			break;
		case 1:
			// Cloud Connect
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/j4xwTuE8VEg?rel=0&showinfo=0")));
			break;
		case 2:
			// pro features
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/i5nq_KFNnJ0?rel=0&showinfo=0")));
			break;

		// Any other position opens nothing.
		default:
			break;
		}
	}
	
	private void openDoc() {
		
	}

}
