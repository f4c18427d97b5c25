/*
 * Shows the start layout only as a view of the terms: the terms section is hidden, a single close
 * button is revealed, and any click finishes the activity without recording acceptance.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class TermsActivity extends Activity implements View.OnClickListener {

	ImageButton button;
	LinearLayout layout;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.start_layout);

		button = (ImageButton) findViewById(R.id.termsButton);
		button.setOnClickListener(this);
		
		layout = (LinearLayout) findViewById(R.id.termsLayout);
		layout.setVisibility(View.GONE);
		button.setVisibility(View.VISIBLE);
		
		
	}

	@Override
	public void onClick(View v) {
		finish();
	}
	

}
