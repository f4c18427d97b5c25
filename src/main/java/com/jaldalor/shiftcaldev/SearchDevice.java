/*
 * Searches device storage for calendar files and returns the one the user picks. onCreate resolves
 * mainDir, creating a ShiftWorkCalendars folder on external storage. It then starts FindFileTask,
 * which walks the external storage root and then /storage/ on a background thread. searchDir posts
 * each match to the UI thread, where it is appended to fileArray, the list behind the adapter.
 * searchCancelled is set by cancel and accept and stops the walk; accept returns the selected path
 * in the importfile extra.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class SearchDevice extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    final String TAG = "SearchDevice";

    ListView listView;
    ArrayAdapter<String> adapter;
    ImageButton accept;
    ImageButton cancel;
    ProgressBar progress;
    TextView textView;

    int selectedItem = -1;
    View selectedView = null;

    File mainDir;

    boolean searchCancelled = false;

    ArrayList<String> fileArray = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_device);

        listView = (ListView) findViewById(R.id.searchDeviceListView);
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, fileArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        progress = (ProgressBar) findViewById(R.id.searchDeviceProgress);
        accept = (ImageButton) findViewById(R.id.searchDeviceAccept);
        accept.setOnClickListener(this);
        cancel = (ImageButton) findViewById(R.id.searchDeviceCancel);
        cancel.setOnClickListener(this);
        textView = (TextView) findViewById(R.id.searchDeviceTextView);

        mainDir = getMainDir();

        findFiles();
    }

    private void findFiles() {
        new FindFileTask().execute();
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            Toast.makeText(this, "Storage Unavailable", Toast.LENGTH_SHORT).show();
            onClick(cancel);
            return false;
        }
    }

    private File getMainDir() {
        File dir = null;
        if (isExternalStorageWritable()) {
            File path = Environment.getExternalStorageDirectory();
            dir = new File(path, "ShiftWorkCalendars");
            dir.mkdir();
        }
        return dir;
    }

    private class FindFileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
            // The list is emptied and the view refreshed on the UI thread before the background
            // walk starts adding to it.
            fileArray.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File dir = Environment.getExternalStorageDirectory();
            searchDir(dir);
            // This root overlaps the first when the external storage directory lies under
            // /storage/; the contains check in searchDir lists such paths only once.
            File storageDir = new File("/storage/");
            if (storageDir != null && storageDir.exists()) {
                searchDir(storageDir);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean s) {
            super.onPostExecute(s);
            progress.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            // The empty-result text appears only when nothing was found.
            if (fileArray.size() == 0) {
                textView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            adapter.notifyDataSetChanged();
        }

    }

    private void searchDir(File dir) {

        String fileType;
        // Only files directly inside mainDir are matched on .test; everywhere else, including
        // folders below mainDir whose paths differ, the extension is .shft. The path comparison
        // ignores case.
        if (mainDir != null && dir.toString().equalsIgnoreCase(mainDir.toString())) {
            fileType = ".test";
        } else {
            fileType = ".shft";
        }

        File[] entries = dir.listFiles();
        // listFiles gives null for a folder it cannot read, and such a folder is skipped.
        if (entries != null) {
            for (File file : entries) {
                // Checked before every entry, so a cancel stops the current folder and, through
                // the same check in each caller's loop, unwinds the whole recursion.
                if (searchCancelled) {
                    return;
                }
                if (file != null && file.isDirectory()) {
                    searchDir(file);
                } else if (file != null && file.toString().endsWith(fileType)) {
                    // The list backs the adapter, so it is changed and announced on the UI thread.
                    final String found = file.getAbsolutePath();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!fileArray.contains(found)) {
                                fileArray.add(found);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }

    }

    @Override
    public void onClick(View v) {

        if (v == cancel) {
            searchCancelled = true;
            finish();
        }
        if (v == accept) {
            // With no results, accept acts as cancel. Otherwise the search is stopped first, even
            // when no row is selected yet and only the toast is shown.
            if (fileArray.size() == 0) {
                onClick(cancel);
            } else {
                searchCancelled = true;
                if (selectedItem < 0) {
                    Toast.makeText(this, "Select a Calendar", Toast.LENGTH_SHORT).show();
                } else {
                    Intent i = new Intent();
                    // selectedItem is the position saved by onItemClick, an index into fileArray.
                    i.putExtra("importfile", fileArray.get(selectedItem));
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The clicked row turns grey, and the previous row gets the colour read from the clicked
        // view before the change; clicking the row that is already selected does nothing.
        if (view != selectedView) {
            int colour = view.getDrawingCacheBackgroundColor();
            view.setBackgroundColor(Color.GRAY);
            if (selectedView != null) {
                selectedView.setBackgroundColor(colour);
            }
            selectedView = view;
            selectedItem = position;
        }

    }
}
