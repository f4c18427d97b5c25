/*
 * Edits the set of shifts, each a name plus a list of labels, on a working copy taken from the
 * shared ShiftHolder, so nothing reaches the main data until done. The spinner selects a shift.
 * ShiftDisplay shows that shift's labels, the label picker adds to them, and backspace removes
 * from them. Before a new selection is shown, applyShift writes the text field and displayed
 * labels into the shift selected before, so currentPosition must still point at it when
 * onItemSelected runs. Done applies the current edits and copies the working copy back; cancel
 * just closes.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jaldalor.shiftcaldev.data.LabelPickerData;
import com.jaldalor.shiftcaldev.data.LabelPickerDataHolder;
import com.jaldalor.shiftcaldev.data.Shift;
import com.jaldalor.shiftcaldev.data.ShiftHolder;
import com.jaldalor.shiftcaldev.utils.Utils;
import com.jaldalor.shiftcaldev.views.LabelPickerHorizontal;
import com.jaldalor.shiftcaldev.views.LabelPickerHorizontal.LabelEventListener;
import com.jaldalor.shiftcaldev.views.ShiftDisplay;
import com.jaldalor.shiftcaldev.views.ShiftDisplay.ResizedListener;
import com.jaldalor.shiftcaldev.views.ShiftDisplay.ShiftDisplayListener;

import java.util.ArrayList;

public class ShiftActivity extends Activity implements OnItemSelectedListener,
         OnLongClickListener, LabelEventListener,
        OnClickListener, ResizedListener, OnEditorActionListener,
        ShiftDisplayListener {
    Spinner spinner;
    ImageButton discard, cancel, add, backspace, done, editButton;
    LabelPickerHorizontal labelView;
    LabelPickerData lab;
    ScrollView scroller;
    HorizontalScrollView horizontalScrollView;
    /**
     * Working copy; all edits land here and reach ShiftHolder.getHolder() only through copyFrom on
     * done, so cancel discards them.
     */
    ShiftHolder tempHolder;
    LabelPickerDataHolder labelData;
    ShiftDisplay shiftDisplay;
    ArrayAdapter<String> adapter;
    EditText editText;
    TextView textView;
    /**
     * Set after a deletion so the next applyShift skips writing the cleared display into whichever
     * shift now sits at currentPosition.
     */
    boolean justDeleted = false;
    /**
     * Index in tempHolder of the shift shown in the display and the text field.
     */
    int currentPosition = 0;
    String TAG = "Act";
    ArrayList<String> shiftList = new ArrayList<String>();
    Shift shift = new Shift();

    @Override
    protected void
            onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get the main data
        // keep working copy
        tempHolder = new ShiftHolder();
        ShiftHolder mainHolder = ShiftHolder.getHolder();
        mainHolder.copyTo(tempHolder);
        Utils.setOrientation(this);
        setContentView(R.layout.shift);
        // create the spinner shift selector
        spinner = (Spinner) findViewById(R.id.spinner);
        // create the rest of the buttons
        discard = (ImageButton) findViewById(R.id.discard);
        discard.setOnClickListener(this);
        cancel = (ImageButton) findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        add = (ImageButton) findViewById(R.id.shiftsAdd);
        add.setOnClickListener(this);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal);

        editButton = (ImageButton) findViewById(R.id.edit);
        editButton.setOnClickListener(this);
        editText = (EditText) findViewById(R.id.shiftEdit);
        editText.setOnEditorActionListener(this);
        textView = (TextView) findViewById(R.id.shiftTextView);
        done = (ImageButton) findViewById(R.id.shiftDone);
        done.setOnClickListener(this);
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, shiftList);
        updateSpinnerList();
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // set up the labels used
        labelView = (LabelPickerHorizontal) findViewById(R.id.labelHorizontal);
        labelView.useData();
        labelView.setLabelEventListener(this);
        shiftDisplay = (ShiftDisplay) findViewById(R.id.shiftDisplay);
        shiftDisplay.setShiftDisplayListener(this);
        shiftDisplay.setResizedListener(this);
        backspace = (ImageButton) findViewById(R.id.backspace);
        backspace.setOnClickListener(this);
        backspace.setOnLongClickListener(this);

        scroller = (ScrollView) findViewById(R.id.scroller);
        // see if their are shifts to edit
        if (tempHolder.getShift(currentPosition) != null) {
            shiftDisplay.setShift(tempHolder.getShift(currentPosition));
            editText.setText(tempHolder.getShift(currentPosition).getName());
            editText.requestFocus();
        }
        // With no shifts, one is created at once so the screen always has a shift to edit.
        if (tempHolder.getCount() < 1) {
            onClick(add);
            editText.setText(tempHolder.getShift(0).getName());
            editText.requestFocus();
        }
    }

    private void updateSpinnerList() {
        shiftList.clear();
        for (int i = 0; i < tempHolder.getCount(); i++) {
            shiftList.add(tempHolder.getShift(i).getName());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void labelEvent(final int event, final int index, final int id,
            final int xpos, final int ypos) {
        // Only the label id is used; the event type, index and coordinates are ignored.
        shiftDisplay.addLabel(id);
    }

    @Override
    public void onClick(final View v) {
        if (v == add) {
            // At most 20 shifts; further adds do nothing.
            if (tempHolder.getCount() >= 20) {
                return;
            }
            // New shifts go at the end and are named from their 1-based position: with 3 existing,
            // position is 3 and the name is "Shift 4". Selecting it triggers onItemSelected, which
            // saves the previous shift first.
            int position = tempHolder.getCount();
            Shift shift = new Shift();
            shift.setName("Shift " + (position + 1));
            tempHolder.addShift(shift);
            updateSpinnerList();
            spinner.setSelection(position);
        }
        if (v == discard) {
            // The last remaining shift cannot be deleted.
            if (shiftList.size() == 1) {
                return;
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.create();
            alert.setTitle("Are you sure?");
            alert.setMessage("Delete "
                    + tempHolder.getShift(currentPosition).getName());
            alert.setNegativeButton(android.R.string.cancel, null);
            alert.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            tempHolder.removeShift(currentPosition);
                            justDeleted = true;
                            shiftDisplay.clear();
                            updateSpinnerList();
                            // The shift before the deleted one is selected, so deleting index 2
                            // selects 1; justDeleted makes the resulting onItemSelected skip
                            // applyShift, so the cleared display is not saved into any shift.
                            int position = currentPosition - 1;
                            // When the first shift is deleted the spinner is already at 0 and fires
                            // no selection event, so the display is refreshed and justDeleted cleared
                            // directly.
                            if (position < 0) {
                                position = 0;
                                justDeleted = false;
                                showCurrentShiftInformation(position);
                            }
                            spinner.setSelection(position);
                        }
                    });
            alert.show();
        }

        if (v == backspace) {
            shiftDisplay.removeLabel();
        }
        if (v == cancel) {
            finish();
        }
        if (v == done) {
            // Edits to the shown shift are stored only on a selection change, so they are applied
            // here before the copy back.
            applyShift();
            ShiftHolder mainHolder = ShiftHolder.getHolder();
            // send the working copy back to the main data
            mainHolder.copyFrom(tempHolder);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void applyShift() {
        // store the edited name and labels in the current shift
        if (justDeleted) {
            justDeleted = false;
            return;
        }
        // Nothing is stored when no shift exists at currentPosition. The shift's own label list is
        // handed to shiftDisplay.getShift, and the spinner names are refreshed so a rename shows
        // at once.
        Shift shift = tempHolder.getShift(currentPosition);
        if (shift != null) {
            ArrayList<Integer> arrayList = shift.getShift();
            shift.setName(editText.getText().toString());
            shiftDisplay.getShift(arrayList);
            updateSpinnerList();
        }
    }

    @Override
    public void resized() {
        // Keeps the bottom of the scroll view visible as the display grows, then redraws the
        // display.
        scroller.fullScroll(ScrollView.FOCUS_DOWN);
        shiftDisplay.invalidate();
    }

    @Override
    public boolean onLongClick(final View v) {
        // A long press on backspace clears all labels; returning false leaves the event
        // unconsumed.
        shiftDisplay.clear();
        return false;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // Order matters: applyShift stores the edits under the old currentPosition before
        // showCurrentShiftInformation moves it.
        applyShift();
        showCurrentShiftInformation(position);
    }

    private void showCurrentShiftInformation(final int position) {
        currentPosition = position;
        shiftDisplay.setShift(tempHolder.getShift(position));
        editText.setText(tempHolder.getShift(position).getName());
        editText.requestFocus();
    }

    @Override
    public void onNothingSelected(final AdapterView<?> arg0) {
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (v == editText) {
            // The keyboard's done action commits the name right away so the spinner shows it;
            // returning false lets the default handling continue.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Shift shift = tempHolder.getShift(currentPosition);
                if (shift != null) {
                    shift.setName(editText.getText().toString());
                    updateSpinnerList();
                }
            }
        }
        return false;
    }

    @Override
    public void hintVisible(final boolean visible) {
        // The hint text and the backspace button take turns: one is visible whenever the other is
        // hidden.
        if (visible) {
            textView.setVisibility(View.VISIBLE);
            backspace.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.INVISIBLE);
            backspace.setVisibility(View.VISIBLE);
        }
    }
}
