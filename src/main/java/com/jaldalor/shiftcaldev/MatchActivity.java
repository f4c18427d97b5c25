/*
 * Lets the user pick labels in two LabelMatcher views, one for the current calendar and one for a
 * comparison, and returns the chosen ids. Accept requires at least one pick in each view, then
 * puts both lists in the result intent; cancel returns RESULT_CANCELED with no data.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jaldalor.shiftcaldev.views.LabelMatcher;

import java.util.ArrayList;

public class MatchActivity extends Activity implements View.OnClickListener
{
	ImageButton accept, cancel;
	
	LabelMatcher currentMatcher, compareMatcher;
	
	protected void onCreate(@Nullable Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.match);
		
		accept = (ImageButton)findViewById(R.id.matchAccept);
		accept.setOnClickListener(this);
		
		cancel = (ImageButton)findViewById(R.id.matchCancel);
		cancel.setOnClickListener(this);
		
		currentMatcher = (LabelMatcher)findViewById(R.id.matchLabelMatcherCurrent);
		compareMatcher = (LabelMatcher)findViewById(R.id.matchLabelMatcherCompare);
		// Called before either matcher's useData call.
		compareMatcher.setHolder(false);
		
		currentMatcher.useData();
		compareMatcher.useData();
	}

	@Override
	public void onClick(View v) 
	{
		if (v == accept)
		{
			// Each side needs a selection; the first empty one shows a toast and keeps the screen
			// open.
			if (currentMatcher.getPressedCount() == 0)
			{
				Toast.makeText(this, "Select at least one Label from the Current Calendar", Toast.LENGTH_SHORT).show();
				
				return;
			}
			
			if (compareMatcher.getPressedCount() == 0)
			{
				Toast.makeText(this, "Select at least one Label from the Compare Calendar", Toast.LENGTH_SHORT).show();
				
				return;
			}
			
			ArrayList<Integer> currentList = new ArrayList<Integer>();
			ArrayList<Integer> compareList = new ArrayList<Integer>();
			
			// Fills the lists from each matcher, and they are returned under the keys
			// "currentLabels" and "compareLabels".
			currentMatcher.getPressedItems(currentList);
			compareMatcher.getPressedItems(compareList);
			
			Intent i = new Intent();
			
			i.putIntegerArrayListExtra("currentLabels", currentList);
			i.putIntegerArrayListExtra("compareLabels", compareList);
			
			setResult(RESULT_OK, i);
			finish();
		}
		
		if (v == cancel)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
