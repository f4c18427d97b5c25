/*
 * Lists up to 20 upcoming events from the shared EventHolder, starting at the date passed in the
 * intent, and returns the start date of the event the user picks as this activity's result.
 * getAllFutureEvents also fills idList, which eventPicked indexes by row position to find the
 * event id before looking the event up again.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaldalor.shiftcaldev.data.Event;
import com.jaldalor.shiftcaldev.data.EventHolder;
import com.jaldalor.shiftcaldev.views.EventList;

import java.util.ArrayList;
import java.util.Calendar;

public class EventsActivity extends Activity implements EventList.EventPickedListener{

	EventHolder eventHolder = EventHolder.getHolder();
	
	EventList eventList;
	
	Event event;
	
	boolean is24hour = true;
	
	ArrayList<Event> list;
	/**
	 * Filled by getAllFutureEvents; a picked row index selects the matching event id here.
	 */
	ArrayList<Integer> idList = new ArrayList<Integer>();
	
	TextView eventsNone;
	
	/**
	 * Reused to split an event's start time into year, month and day fields.
	 */
	Calendar start = Calendar.getInstance();
	Calendar end = Calendar.getInstance();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.events);
        
        eventList = (EventList)findViewById(R.id.eventsList);
        eventList.setShowAll(true);
        eventList.setEventPickedListener(this);
        eventsNone = (TextView)findViewById(R.id.eventsNone);
        
        Intent i = getIntent();
        is24hour = i.getBooleanExtra("is24hour", true);
        int y = i.getIntExtra("year", 2010);
        int m = i.getIntExtra("month", 0);
        int d = i.getIntExtra("date", 1);
       
        // Caps the list at 20 events; an empty result shows the "none" text instead.
        list = eventHolder.getAllFutureEvents(20, y, m, d, idList);
        if(list.size() > 0){
        	eventsNone.setVisibility(View.GONE);
        }
        else{
        	eventsNone.setVisibility(View.VISIBLE);
        }
        eventList.setEvents(list);
        eventList.set24hour(is24hour);
	}
	
    public void eventPicked(int index){
    	int id = idList.get(index);
    	event = eventHolder.get(id);
    	// If the id no longer resolves to an event, nothing happens and the activity stays open.
    	if(event!=null){
    		start.setTimeInMillis(event.getStartTime());
    		
    		int d = start.get(Calendar.DAY_OF_MONTH);
    		int m = start.get(Calendar.MONTH);
    		int y = start.get(Calendar.YEAR);
    		
    		
    		Intent i = new Intent();
    		// Uses the same keys this activity reads in onCreate, with a zero-based month from
    		// Calendar.
    		i.putExtra("year", y);
    		i.putExtra("month", m);
    		i.putExtra("date", d);
    		
    		setResult(RESULT_OK, i);
    		finish();
    	}
    }
	
}
