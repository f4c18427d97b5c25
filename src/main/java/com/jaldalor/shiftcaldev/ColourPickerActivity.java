/*
 * Lets the user pick an event colour, starting from the "colour" extra. BaseColour picks the
 * strongest channel, the seekbar sets that channel's value and ColourPicker the other two, as in
 * LabelActivity; ColourViewer shows the picked colour. Done returns it in the "colour" extra with
 * RESULT_OK, Cancel returns RESULT_CANCELED.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.jaldalor.shiftcaldev.views.BaseColour;
import com.jaldalor.shiftcaldev.views.ColourPicker;
import com.jaldalor.shiftcaldev.views.ColourViewer;

public class ColourPickerActivity extends Activity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, ColourPicker.OnNewColourListener, BaseColour.OnNewBaseListener {

    ColourPicker colourPicker;
    SeekBar seekBar;
    BaseColour baseColour;
    ColourViewer colourViewer;
    Button done, cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colour_picker);

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        baseColour = (BaseColour) findViewById(R.id.baseColour);
        baseColour.setOnNewBaseListener(this);

        colourPicker = (ColourPicker) findViewById(R.id.colourPicker);
        colourPicker.setOnNewColourListener(this);

        colourViewer = (ColourViewer) findViewById(R.id.colourViewer);

        done = (Button) findViewById(R.id.colourPickerDone);
        done.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.colourPickerCancel);
        cancel.setOnClickListener(this);

        // The base and the seekbar reach the picker through newBase and onProgressChanged.
        colourViewer.setColour(getIntent().getIntExtra("colour", Color.RED));
        baseColour.setBaseByColour(colourViewer.getColour());
        seekBar.setProgress(colourViewer.getMax());
    }

    public void onClick(View v) {
        if (v == cancel) {
            setResult(RESULT_CANCELED);
            finish();
        }

        if (v == done) {
            Intent i = new Intent();
            i.putExtra("colour", colourViewer.getColour());
            setResult(RESULT_OK, i);
            finish();
        }
    }

    public void newBase(int base) {
        colourPicker.setBase(base);
    }

    public void newColour(int red, int green, int blue) {
        colourViewer.setColour(Color.argb(255, red, green, blue));
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        colourPicker.setBaseValue(progress);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
