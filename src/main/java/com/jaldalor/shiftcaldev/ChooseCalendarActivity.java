/*
 * Lets the user choose a current calendar, and optionally a compare calendar, from shift files on
 * the device or from up to three numbered slots on a sync server, then hands the choice back
 * through the result intent. onCreate restores the earlier selection from the launch extras. The
 * context menus and onActivityResult then act on whichever entry was picked last: pickedFile for a
 * device file, or mCloudPos and currentCloudFile for a cloud slot. Each server task in the
 * AsyncTask inner classes first needs storedUser, a network and a token from Utils.obtainToken,
 * and updates the shared selection fields in onPostExecute. Files in the older format are
 * converted by updateFile and saveData before they are selected, uploaded or imported.
 */
package com.jaldalor.shiftcaldev;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.jaldalor.shiftcaldev.data.DateInfo;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.data.Event;
import com.jaldalor.shiftcaldev.data.EventHolder;
import com.jaldalor.shiftcaldev.data.LabelData;
import com.jaldalor.shiftcaldev.data.LabelHolder;
import com.jaldalor.shiftcaldev.data.Shift;
import com.jaldalor.shiftcaldev.data.ShiftHolder;
import com.jaldalor.shiftcaldev.data.TokenHolder;
import com.jaldalor.shiftcaldev.utils.Utils;
import com.jaldalor.shiftcaldev.views.CloudList;
import com.jaldalor.shiftcaldev.views.FileList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class ChooseCalendarActivity extends Activity implements View.OnClickListener,FileList.FilePickedListener,CloudList.CloudFilePickedListener,TextView.OnEditorActionListener,CompoundButton.OnCheckedChangeListener
{		
	static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult matches each one to decide
	 * what a returned name or account means.
	 */
	final int REQUEST_CODE_CLOUD_ACCOUNT = 201;
	final int COPY = 202;
	final int RENAME = 203;
	final int REQUEST_CODE_SHARED_LIST = 204;
	final int NEW_CAL = 205;
	final int SEARCH = 206;
	
	/**
	 * Holds the recovery intent from a failed token request in fetchToken.
	 */
	Intent intent = null;
	/**
	 * Account that owned the cloud selection when the screen opened. Cancel is refused once
	 * storedUser differs from it, because the caller's cloud slots would then belong to another
	 * account.
	 */
	String currentDisplayedUser = null;
	/**
	 * Owner reported by the shared list for the last picked shared entry; it is copied into
	 * currentOwner or compareOwner when that entry is chosen.
	 */
	String currentlySelectedCloudOwner = null;
	LinearLayout sharedCloudView;
	ScrollView cloudScroll;
	
	ImageButton newCalendar;
	/**
	 * Placeholder label; done, cancel and scanFiles compare label text against it to tell whether
	 * anything is selected.
	 */
	final String NONE_SELECTED = "No Calendar Selected";	
	/**
	 * Returned to the caller so that it reloads a calendar whose content may have changed even
	 * when the name stayed the same; reloadCompare does the same for the compare calendar.
	 */
	boolean reloadCurrent = false;
	boolean reloadCompare = false;
	/**
	 * True while the owned-calendars radio is in effect. Refresh uses it to decide which list to
	 * reload, and the context menu uses it to decide which menu to show.
	 */
	boolean ownedSelected = true;
    String TAG = "ChooseCalendar";
    ImageButton phone;
    ImageButton cloud;
    CloudList sharedList;    
	/**
	 * Chooses the calendar folder: the public ShiftWorkCalendars folder when true, the app's
	 * private files otherwise.
	 */
	boolean external = false;
	/**
	 * Returned as newCal so the caller knows the chosen name is a freshly named calendar.
	 */
	boolean newCal = false;
	ImageButton refresh,done,cancel,discard;	
	/**
	 * Name of the last tapped device file. It stays "None" until a file is picked, which keeps the
	 * context menu inert while mCloudPos is also 0.
	 */
	String pickedFile = "None";
	TextView currentText,compareText,compareTextView;
	Button clearCompare,searchCalendar;
	ArrayList<String> fileList;
	FileList fileListView;
	ImageButton slot1ShareButton,slot2ShareButton,slot3ShareButton;
	TextView cloudMessage,slot1Text,slot2Text,slot3Text;
	LinearLayout cloudView;
	ScrollView phoneView;
	Button login;
	boolean cloudSelected = false;
	/**
	 * Slot 1 to 3 of the last picked cloud entry, or 0 after a device file was picked; every
	 * context menu action branches on it.
	 */
	int mCloudPos = 0;
	/**
	 * Signed-in account name, kept in preferences. Null means no account, and every server task
	 * then stops before connecting.
	 */
	String storedUser = null;
	TokenHolder tokenHolder;
	RadioButton radioOwned;
	RadioButton radioShared;
	Context context;
	/**
	 * 0 means the current calendar is a device file; 1 to 3 is its cloud slot. compareSlot follows
	 * the same rule.
	 */
	int currentSlot = 0;
	int compareSlot = 0; 
	/**
	 * Null for a calendar in the user's own slots; otherwise the account that shared it.
	 * compareOwner follows the same rule.
	 */
	String currentOwner;
	String compareOwner;
	boolean proFeaturesActivated = false;
	/**
	 * Flag from the file list for the last picked file; it chooses between the full and the
	 * reduced device file menu.
	 */
	boolean shown = true;
	/**
	 * Index of the current file in the last scan, or -1; compare holds the same for the compare
	 * file. Both go to the file list so it can disable those rows.
	 */
	int current;
	int compare;
	/**
	 * Character sum of the string last read by readString. updateFile adds it to its checksum
	 * right after each call, before the next read overwrites it.
	 */
	int readSum;
	ProgressBar progress,progressDevice;
	Activity activity;
	/**
	 * 0 for a normal open, in which the earlier selection is restored and cancel is allowed. Any
	 * other value forces a choice, and 3 also offers to create a calendar when the folder is
	 * empty.
	 */
	int loadStatus = 0;
	/**
	 * Name shown in the last picked cloud slot; renaming, deleting and selecting a cloud entry all
	 * use it.
	 */
	String currentCloudFile;
	/**
	 * OAuth audience scope that fetchToken hands to GoogleAuthUtil.
	 */
	static final String scope = "audience:server:client_id:"
	        + "YOUR_CLIENT_ID" + ".apps.googleusercontent.com";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		Utils.setOrientation(this);
		setContentView(R.layout.calendar_chooser);			
		fileList = new ArrayList<String>();
		tokenHolder = TokenHolder.getHolder();		
		activity = this;		
		// Fills storedUser, which the login label below and every later cloud task read, so it
		// must run before them.
		loadSettings();
		cloudMessage = (TextView) findViewById(R.id.cloudChooserMessage);
		radioOwned = (RadioButton)findViewById(R.id.radioOwned);
		radioShared = (RadioButton)findViewById(R.id.radioShared);
		radioOwned.setOnCheckedChangeListener(this);
		radioShared.setOnCheckedChangeListener(this);
		sharedCloudView = (LinearLayout) findViewById(R.id.sharedCloudView);
		cloudScroll = (ScrollView) findViewById(R.id.cloudScroll);
		context = this;
		progress = (ProgressBar) findViewById(R.id.chooserProgress);
		progressDevice = (ProgressBar) findViewById(R.id.chooserProgress2);
		final Intent launchIntent = getIntent();
		external = launchIntent.getBooleanExtra("external",false);
		proFeaturesActivated = launchIntent.getBooleanExtra("pro",false);
		loadStatus = launchIntent.getIntExtra("loadStatus",0);
		newCalendar = (ImageButton) findViewById(R.id.newCalendar);
		newCalendar.setOnClickListener(this);
		searchCalendar = (Button) findViewById(R.id.searchCalendar);
		searchCalendar.setOnClickListener(this);
		phoneView = (ScrollView)findViewById(R.id.deviceScroll);
		cloudView = (LinearLayout)findViewById(R.id.cloudView);
		refresh = (ImageButton) findViewById(R.id.chooserRefresh);
		refresh.setOnClickListener(this);
		cancel = (ImageButton) findViewById(R.id.chooserCancel);	
		cancel.setOnClickListener(this);
		clearCompare = (Button) findViewById(R.id.clearCompare);
		clearCompare.setOnClickListener(this);
		currentText = (TextView) findViewById(R.id.chooserText);
		compareText = (TextView) findViewById(R.id.compareText);
		compareTextView = (TextView)findViewById(R.id.compareTextView);
		login = (Button) findViewById(R.id.chooserChangeAccount);	    
	    login.setOnClickListener(this);
	    if(storedUser!=null)
	    {
	    	login.setText(storedUser);	    	
	    }
	    cloud = (ImageButton) findViewById(R.id.chooserCloud);
	    cloud.setOnClickListener(this);
	    phone = (ImageButton) findViewById(R.id.chooserPhone);
	    phone.setOnClickListener(this);
	    compareText.setOnClickListener(this);
	    // Without the pro flag the compare controls are hidden here, and onCreateContextMenu hides
	    // the compare menu items as well.
	    if(!proFeaturesActivated)
	    {
	    	compareText.setVisibility(View.GONE);
	    	compareTextView.setVisibility(View.GONE);	    	
	    	clearCompare.setVisibility(View.GONE);
	    }	    
	    discard = (ImageButton) findViewById(R.id.chooserDelete);
	    discard.setOnClickListener(this);
	    discard.setVisibility(View.GONE);
		currentText.setText(NONE_SELECTED);
        // Only a normal open restores the caller's previous choice. Names arrive with the .shft
        // suffix, which removeSuffix strips for display.
        if(loadStatus == 0)
        {
		    if(launchIntent.hasExtra("currentFile"))
		    {		    	
		    	currentText.setText(removeSuffix(launchIntent.getStringExtra("currentFile")));
		    }
		    if(launchIntent.hasExtra("compareFile"))
		    {
		    	compareText.setText(removeSuffix(launchIntent.getStringExtra("compareFile")));
		    	clearCompare.setVisibility(View.VISIBLE);
		    }
		    currentSlot = launchIntent.getIntExtra("currentSlot",0);		    
		    if(currentSlot>0)
		    {
		    	currentOwner = launchIntent.getStringExtra("currentOwner");
		    	Utils.log("Choose Owner: " + currentOwner);
		    	// A non-null owner means the current calendar is shared by another account, so the
		    	// cloud view later opens on the shared list instead of the owned one.
		    	if(currentOwner != null)
		    		ownedSelected = false;
		    }
		    compareSlot = launchIntent.getIntExtra("compareSlot", 0);
		    if(compareSlot>0)
		    {		    	
		    	compareOwner = launchIntent.getStringExtra("compareOwner");
		    }
		    // Records which account the restored cloud selections belong to, so that cancel can
		    // detect an account switch.
		    if(currentSlot>0||compareSlot>0)
		    {
		    	currentDisplayedUser = storedUser;
		    }
        }
	    // The compare label is still empty when no compareFile extra came or restoring was
	    // skipped; it then gets the placeholder, and the clear button is hidden.
	    if(compareText.getText().toString().equals(""))
	    {
	    	compareText.setText(NONE_SELECTED);
	    	clearCompare.setVisibility(View.GONE);
	    }
	    done = (ImageButton) findViewById(R.id.chooserDone);
	    done.setOnClickListener(this);	    
		fileListView = (FileList) findViewById(R.id.fileList);
		fileListView.setFilePickedListener(this);		
		registerForContextMenu(fileListView);
		sharedList = (CloudList)findViewById(R.id.sharedFileList);
		sharedList.setFilePickedListener(this);
		registerForContextMenu(sharedList);
		slot1Text = (TextView)findViewById(R.id.slot1text);
		slot2Text = (TextView)findViewById(R.id.slot2text);
		slot3Text = (TextView)findViewById(R.id.slot3text);
		slot1Text.setOnClickListener(this);
		// Taps reach onClick, which records the slot and then opens this menu through
		// performLongClick. User long presses are turned off, so the menu only appears after a tap
		// has set mCloudPos.
		registerForContextMenu(slot1Text);
		slot1Text.setLongClickable(false);
		slot2Text.setOnClickListener(this);
		registerForContextMenu(slot2Text);
		slot2Text.setLongClickable(false);
		slot3Text.setOnClickListener(this);
		registerForContextMenu(slot3Text);
		slot3Text.setLongClickable(false);
		slot1ShareButton = (ImageButton) findViewById(R.id.slot1button);
		slot2ShareButton = (ImageButton) findViewById(R.id.slot2button);
		slot3ShareButton = (ImageButton) findViewById(R.id.slot3button);
		slot1ShareButton.setOnClickListener(this);
		slot2ShareButton.setOnClickListener(this);
		slot3ShareButton.setOnClickListener(this);		
	    // Fills the device list and marks the current and compare rows; the result tells whether
	    // any calendar exists at all.
	    boolean files = scanFiles();
	    // With loadStatus 3 the user must choose: a hint appears when files exist, otherwise the
	    // offer to create one.
	    if(loadStatus==3)
	    {	    	
	    	if(files)
	    	{
	    		Toast.makeText(this, "Select a Calendar", Toast.LENGTH_SHORT).show();
	    	}
	    	else
	    	{
	    		askForNewCalendar();
	    	}
	    }
	    // A current cloud calendar opens the cloud view straight away, and that also starts
	    // loading the slot list.
	    if(currentSlot>0)
	    {
	    	onClick(cloud);
	    }
	}

	/**
	 * Offers to create a calendar. OK takes the same path as the new-calendar button, which opens
	 * the name screen under NEW_CAL.
	 */
	private void askForNewCalendar() 
	{		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.create();
		alert.setTitle("Create New Calendar?");
		alert.setMessage("Would you like to Create a new Calendar?");
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) 
			{				
				createNewCalendar();				
			}
		});
		alert.show();		
	}

	private void createNewCalendar() 
	{		
		onClick(newCalendar);
	}

	/**
	 * Reads the saved account from the currentUser2 key of the private shiftCalSettings
	 * preferences; saveSettings writes the same key.
	 */
	private void loadSettings()
	{
		SharedPreferences prefs = getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
		storedUser = prefs.getString("currentUser2", null);				
	}
	private void saveSettings()
	{
		SharedPreferences prefs = getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("currentUser2",storedUser);
		// commit writes synchronously, so the account is stored even if the activity finishes
		// right after.
		editor.commit();
	}
	/**
	 * Builds the menu for whichever list opened it, using state set just before. cloudSelected
	 * chooses cloud or device menus, ownedSelected chooses owned or shared, and shown chooses the
	 * full or reduced device menu. The compare item is hidden without pro features.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    if(cloudSelected)
	    {
	    	if(ownedSelected)
	    	{
	    		inflater.inflate(R.menu.cloudmenu, menu);
	    	}
	    	else
	    	{
	    		inflater.inflate(R.menu.sharedcloudmenu, menu);
	    	}
	    	MenuItem item = menu.findItem(R.id.fileMenuCompare);
	    	item.setVisible(proFeaturesActivated);
	    }
	    else
	    {
	    	if(shown)
	    	{
	    		inflater.inflate(R.menu.filemenu, menu);
	    		MenuItem item = menu.findItem(R.id.fileMenuCompare);
	    		item.setVisible(proFeaturesActivated);
	    	}
	    	else
	    	{
	    		inflater.inflate(R.menu.filemenunotshown, menu);
	    	}	    	
	    }
	}
	/**
	 * Applies the chosen action to the last picked entry: a device file when mCloudPos is 0,
	 * otherwise cloud slot mCloudPos. When nothing has been picked, the menu event is consumed and
	 * nothing happens.
	 */
	public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		if(mCloudPos != 0 || !pickedFile.equalsIgnoreCase("None"))
		{					
			switch (item.getItemId()) 
			{
			// Making a device file current first checks for the older format. If the file is in
			// that format, the update dialog takes over and the break skips the selection.
			case R.id.fileMenuMain:
				reloadCurrent = true;
				if(mCloudPos == 0)
				{
					if(!checkFileIsPreviousVersion(pickedFile,true,false,null))
					{
						currentText.setText(pickedFile);
					}
					else
					{						
						break;		
					}			
				}
				else
				{					
					currentText.setText(currentCloudFile);
				}					
				// currentSlot becomes 0 for a device file or the slot number for a cloud entry; an
				// owner is taken from the shared list only while the shared view is active.
				currentSlot = mCloudPos;
				if(!ownedSelected)
					currentOwner = currentlySelectedCloudOwner;
				else
					currentOwner = null;					
				// Rescans so that the file list disables the newly selected row.
				scanFiles();				
				return true;			
			case R.id.fileMenuCompare:				
				if(mCloudPos == 0)
				{
					if(!checkFileIsPreviousVersion(pickedFile,false,false,null))
					{
						compareText.setText(pickedFile);		
					}
					else
					{						
						break;
					}					
				}
				else
				{					
					compareText.setText(currentCloudFile);
				}
				reloadCompare = true;
				clearCompare.setVisibility(View.VISIBLE);	
				compareSlot = mCloudPos;
				if(!ownedSelected)
					compareOwner = currentlySelectedCloudOwner;
				else
					compareOwner = null;					
				scanFiles();				
				return true;
			case R.id.cloudMenuShare:
				if(mCloudPos!=0)
					shareCloud(mCloudPos);						
				return true;
			// Cloud names are sent with noSuffix. The RENAME branch of onActivityResult checks
			// mCloudPos again to choose between a device rename and a server rename.
			case R.id.fileMenuRename:
				Intent intent = new Intent(this,NewCalendar.class);
				intent.putExtra("title", "Rename to");
				if(mCloudPos == 0)
					intent.putExtra("current", pickedFile);
				else
				{
					intent.putExtra("current", currentCloudFile);
					intent.putExtra("noSuffix",true);
				}				
				startActivityForResult(intent,RENAME);							
				return true;
			case R.id.fileMenuDelete:
				if(mCloudPos == 0)
					deleteCalendar(pickedFile);
				else
					createDeleteCloudAlert();
				return true;
			case R.id.download:
				if(mCloudPos>0)
					download(mCloudPos);
				return true;
			// Only asks for the new name; the copy itself happens in onActivityResult from
			// pickedFile.
			case R.id.fileMenuCopy:
				Intent copyIntent = new Intent(this,NewCalendar.class);
				copyIntent.putExtra("title", "Copied Calendar name");
				startActivityForResult(copyIntent,COPY);
				return true;
			case R.id.sendCloud:
				sendCloud(pickedFile,false);				
				return true;
			default:
				return super.onContextItemSelected(item);
			}
			// Reached only through the breaks above, when an older-format file was handed to the
			// update dialog.
			return super.onContextItemSelected(item);
		}
		else
		{
			return true;
		}
	}
	/**
	 * Asks for confirmation before deleting the cloud calendar; the slot comes from mCloudPos when
	 * OK is pressed, not when the dialog opens.
	 */
	private void createDeleteCloudAlert() 
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);		
		alert.create();
		alert.setTitle("Are you sure?");
		alert.setMessage("Delete calendar "+currentCloudFile);
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{	
				deleteCloudFile(currentCloudFile);
			}
		});
		alert.show();		
	}
	/**
	 * Deletes the cached copy named "cloud" or "comp", chosen by the current flag, plus the slot
	 * number and .test from the calendar folder. For example, compare slot 2 is comp2.test.
	 */
	@SuppressWarnings("unused")
	private void resetFile(int slot, boolean current)
	{
		File dir = getDir();
		if(dir!=null)
		{
			String name;
			if(current)
				name = "cloud";
			else
				name = "comp";
			File resetFile = new File(dir,name+slot+".test");
			if(resetFile!=null)
			{
				resetFile.delete();
			}
		}
	}
	/**
	 * Starts DeleteCloud for slot mCloudPos; the name travels with the request and appears in the
	 * toast.
	 */
	private void deleteCloudFile(String name) 
	{
		Toast.makeText(this, "Deleting "+name, Toast.LENGTH_SHORT).show();
		new DeleteCloud(mCloudPos,name).execute();		
	}
	/**
	 * Starts GetCalendar for the slot, which writes the calendar into the device folder and then
	 * rescans.
	 */
	private void download(int pos) 
	{
		Toast.makeText(this, "Downloading...", Toast.LENGTH_SHORT).show();
		new GetCalendar(pos).execute();		
	}
	/**
	 * Uploads a device file to the first free cloud slot. An older-format file instead gets the
	 * update dialog, and its converted copy is uploaded from saveData. newCalendar true uploads an
	 * empty calendar without reading any file.
	 */
	private void sendCloud(String pickedFile,boolean newCalendar) 
	{
		if(!checkFileIsPreviousVersion(pickedFile,false,true,null))
		{
			new SendCalendar(removeSuffix(pickedFile).toString(),newCalendar).execute();
		}		
	}
	/**
	 * Back behaves like the cancel button, so the same account and loadStatus checks apply.
	 */
	public void onBackPressed()
	{
		onClick(cancel);
	}
	/**
	 * Returns the calendar folder: the app's files dir, or ShiftWorkCalendars under external
	 * storage, created when it does not exist. It returns null only when external storage is
	 * chosen but not mounted, so callers test for null.
	 */
	private File getDir()
	{		
		File path;
		File dir = null;
		if(!external || isExternalStorageWritable()) 
		{
			if(external)
				path = Environment.getExternalStorageDirectory();			
			else
				path = this.getFilesDir(); 
			
			if(external)
			{
				dir = new File(path,"ShiftWorkCalendars");
				dir.mkdir();
			}
			else
			{
				dir = path;
			}
		}
		return dir;
	}
	/**
	 * Lists .shft files in any letter case and rebuilds fileList. While doing so it records the
	 * rows of the current and compare calendars, but only when they are device files (slot 0).
	 * Returns true when the folder holds at least one calendar, and false when it holds none or
	 * cannot be listed.
	 */
	private boolean scanFiles()
	{
		boolean found = false;
		File dir = getDir();
		if(dir!=null)
		{
			FilenameFilter filter = new FilenameFilter() 
			{
				public boolean accept(File dir, String file) 
				{
					if(file.toLowerCase().endsWith(".shft"))
						return true;
					else
						return false;
				}
			};
			String[] list = dir.list(filter);			
			fileList.clear();
			current = -1;
			compare = -1;
			if(list!=null)
			{
				for(int i = 0;i<list.length;i++)
				{
					// Labels are stored without the suffix, so "Work" matches Work.shft; a file
					// named Work.SHFT is listed but never matched.
					if(currentSlot==0 && (currentText.getText().toString()+".shft").equals(list[i]))
						current = i;
					if(compareSlot==0 && (compareText.getText().toString()+".shft").equals(list[i]))
						compare = i;
					fileList.add(list[i]);
				}
				fileListView.setDisable(current,compare);
				fileListView.setFiles(fileList);
				if(list.length!=0)
					found = true;
			}
		}
		return found;
	}
	/**
	 * Only the MEDIA_MOUNTED state counts as writable; any other state, read-only included, shows
	 * a toast and returns false.
	 */
	public boolean isExternalStorageWritable() 
	{
	    String state = Environment.getExternalStorageState();
	    boolean writable;
	    if (Environment.MEDIA_MOUNTED.equals(state)) 
	    {
	        writable = true;
	    } 
	    else 
	    {
	        writable = false;
	        Toast.makeText(this, "Storage Unavailable", Toast.LENGTH_SHORT).show();
	    }
	    return writable;
	}
	
	/**
	 * Dispatches results by request code. A returned name is checked first and rejected if it
	 * already exists as a device file, before the NEW_CAL, RENAME and COPY branches run; that
	 * check is skipped while the cloud view is active.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == SEARCH && resultCode == RESULT_OK)
	    {
	    	String importFile = data.getStringExtra("importfile");	    	
	    	importFile(importFile);
	    }
	    else
		if (requestCode != REQUEST_CODE_CLOUD_ACCOUNT && resultCode == RESULT_OK && mCloudPos == 0) 
	    {
			// Example: asking for a new "Work" while Work.shft exists stops here with a toast;
			// with the cloud view active, the same name goes on to the upload.
			String fName = data.getStringExtra("name");
			// An OK result that carries no name extra stops all further handling here.
			if(fName==null)
				return;
			File dir = getDir();
			if(dir!=null)
			{
				String newName = addSuffix(fName);
				File checkFile = new File(dir,newName);
		        if(checkFile.exists())
		        {
		        	if(!cloudSelected)
					{					
						Toast.makeText(this, "File Already Exists", Toast.LENGTH_SHORT).show();
						return;
					}
		        }
			}				
		}
	    // After the account screen the device list is rescanned. On OK the cached token is
	    // dropped, so the next task fetches one for the new account, and a current cloud calendar
	    // is cleared when the account was removed or changed.
	    if(requestCode == REQUEST_CODE_CLOUD_ACCOUNT)
	    {
	    	scanFiles();
	    	if(resultCode == RESULT_OK)
	    	{
	    		tokenHolder.setToken(null);
	    		String newUser = data.getStringExtra("currentUser"); 
	    		if(newUser == null)
	    			clearCloudCal();
	    		if(storedUser != null && newUser!=null)
	    		{
		    		if(!storedUser.equalsIgnoreCase(newUser))
		    		{	    			
		    			clearCloudCal();	    			
		    		}
	    		}
	    		storedUser = newUser;
	    		if(storedUser!=null)
	    			login.setText(storedUser);
	    		else
	    			login.setText("Choose");
		    	onClick(refresh);
	    	}
	    	// Runs even on cancel, which writes back the unchanged account.
	    	saveSettings();
	    }
	    // A new calendar created in the cloud view is uploaded empty to the first free slot. On
	    // the device it is selected at once and the activity closes via done, with newCal set in
	    // the result.
	    if(requestCode == NEW_CAL && resultCode == RESULT_OK)
	    {	    	
	    	boolean newCloud = cloudSelected;
	    	if(newCloud)
	    	{	    		
	    		String name = data.getStringExtra("name");
	    		sendCloud(name,true);	    		
	    	}
	    	else
	    	{
	    		currentText.setText(data.getStringExtra("name"));	    		
	    		newCal = true;
	    		currentSlot = 0;
	    		mCloudPos = 0;
	    		onClick(done);
	    	}
	    }
	    // Device rename: the old name comes from pickedFile and the new one from the name screen.
	    // If the target exists, the rename stops with a toast.
	    if(requestCode == RENAME && resultCode == RESULT_OK)
	    {
	    	if(mCloudPos == 0)
	    	{
				File dir = getDir();
				if(dir==null)
					return;
		    	String filename = data.getStringExtra("name");
		    	String newName = addSuffix(filename);
		    	filename = pickedFile;
		    	String oldName = addSuffix(filename);
		    	File newFile = new File(dir, newName);
		    	File oldFile = new File(dir, oldName);
		    	if(newFile.exists())
		    	{
		    		Toast.makeText(this, "Already exists",Toast.LENGTH_SHORT).show();	
		    		return;
		    	}			        
		    	oldFile.renameTo(newFile);
		    	scanFiles();
	    	}
	    	else
	    	{
	    		renameCloud(data.getStringExtra("name"));
	    	}
	    }
	    // Copies the last picked device file under the new name; the list is rescanned whether the
	    // copy failed or not.
	    if(requestCode == COPY && resultCode == RESULT_OK)
	    {
	    	File dir = getDir();
			if(dir!=null)
			{
		    	String filename = data.getStringExtra("name");
		    	String newName = addSuffix(filename);
		    	filename = pickedFile;		    	
		    	String oldName = addSuffix(filename);
		    	File newFile = new File(dir, newName);		    	
		    	File oldFile = new File(dir,oldName);  
		    	if(newFile.exists())
		    	{
		    		Toast.makeText(this, "Already exists",Toast.LENGTH_SHORT).show();		    		
		    	}
		    	else
		    	{
		    		try 
		    		{
						copy(oldFile, newFile);
					} 
		    		catch (IOException e) 
					{					
						Toast.makeText(this, "There was a problem",Toast.LENGTH_SHORT).show();
					} 		
			    	scanFiles();
		    	}
			}
	    }	    
	}
	/**
	 * Brings a file chosen in the search screen into the calendar folder. Existing names are
	 * refused. An older-format file is converted with updateFile; any other file is copied byte
	 * for byte.
	 */
	private void importFile(String importFile) 
	{	    
		File dir = getDir();
		if(dir!=null)
		{
			File fileToBeImported= new File(importFile);	    
			String fileNameToBeImported=fileToBeImported.getName();	    
			// A .test name becomes a .shft name, so Cache.test turns into Cache.shft; other names
			// keep their own form.
			if(fileNameToBeImported.endsWith(".test"))
				{    
					fileNameToBeImported=fileNameToBeImported.replace(".test", "");	    
					fileNameToBeImported =addSuffix(fileNameToBeImported);	    
				}
	    
			File importedFile = new File(dir,fileNameToBeImported);
	    
			if(importedFile.exists())					
			{
				Toast.makeText(this,"A Calendar already exists with this name", Toast.LENGTH_LONG).show();
	    
			}
			else
			{					
				// The display name is not used here because the imported file overrides the path,
				// and with a file given, no dialog is shown.
				if(checkFileIsPreviousVersion("Test", true, false, fileToBeImported))
				{
					// imported true makes saveData skip the selection and upload steps after
					// writing.
					updateFile(fileToBeImported, importedFile, null, true, false,true);
				}
				else		    			
				{	    		
					try {	    			
						copy(fileToBeImported,importedFile);
					}	    		
					catch (IOException e)	    		
					{	    			
						Toast.makeText(this, "There was a problem importing the Calendar",Toast.LENGTH_LONG).show();	    		
						return;
					}			
				}
				// An update that stopped early has written nothing and shown its own message.
				if(importedFile.exists())
					Toast.makeText(this, "Calendar Imported: " + removeSuffix(fileNameToBeImported), Toast.LENGTH_SHORT).show();
			    scanFiles();
			  }
		}      
		  }
	/**
	 * Drops the current selection only when it is a cloud slot, since that slot belongs to the
	 * account being left; a device file stays selected.
	 */
	private void clearCloudCal() 
	{
		if(currentSlot>0)
		{
			currentText.setText("No Calendar Selected");
			currentSlot = 0;
		}
	}
	/**
	 * Starts RenameCalendar for slot mCloudPos; the labels are updated in its onPostExecute once
	 * the server answers 200.
	 */
	private void renameCloud(String newName) 
	{
		Toast.makeText(this, "Renaming to "+newName, Toast.LENGTH_SHORT).show();
		new RenameCalendar(mCloudPos,newName).execute();		
	}
	/**
	 * Streams src to dst in 1 KB chunks; read returns -1 at end of file, which ends the loop. Both
	 * streams are closed in finally, so a failure to open dst still closes src. An existing dst is
	 * overwritten.
	 */
	public void copy(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
	    OutputStream out = null;
	    try
	    {
	    out = new FileOutputStream(dst);	    
	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) 
	    {
	        out.write(buf, 0, len);
	    }
	    }
	    finally
	    {
	    in.close();
	    if(out!=null)
	    	out.close();
	    }
	}
	/**
	 * Handles every button by comparing v in turn. The checks are independent ifs, so one call can
	 * run more than one branch.
	 */
	public void onClick(View v) 
	{				
		if(v==cloud)
		{
			newCalendar.setVisibility(View.GONE);
			searchCalendar.setVisibility(View.GONE);
			phone.setVisibility(View.VISIBLE);
			cloud.setVisibility(View.GONE);
			refresh.setVisibility(View.VISIBLE);
			// Reassigning v makes the refresh branch below run in the same call, so opening the
			// cloud view also loads its list.
			v = refresh;
		}
		if(v == searchCalendar)
		{
			Intent intent = new Intent(this,SearchDevice.class);			
			startActivityForResult(intent,SEARCH);
		}
		if(v==refresh)
		{
			phoneView.setVisibility(View.GONE);
			cloudView.setVisibility(View.VISIBLE);		
			cloudSelected = true;			
			// setChecked on a button that is already checked fires no change event, so the handler
			// is called directly to make sure a reload happens.
			if(ownedSelected)
			{
				if(radioOwned.isChecked())
				{
					onCheckedChanged(radioOwned,true);
				}
				else
				{
					radioOwned.setChecked(true);
				}
			}
			else
			{
				if(radioShared.isChecked())
				{
					onCheckedChanged(radioShared,true);
				}
				else
				{
					radioShared.setChecked(true);
				}
			}
		}		
		// A slot tap records the slot number and its name; slots reading "(Empty)" are ignored.
		if(v==slot1Text)
		{
			if(slot1Text.getText().toString().equalsIgnoreCase("(Empty)"))
				return;			
			currentCloudFile = slot1Text.getText().toString();
			mCloudPos = 1;			
			// Shows the context menu registered in onCreate; onCreateContextMenu and
			// onContextItemSelected then work with the mCloudPos set just above.
			slot1Text.performLongClick();			
		}
		if(v==slot2Text)
		{
			if(slot2Text.getText().toString().equalsIgnoreCase("(Empty)"))
				return;			
			currentCloudFile = slot2Text.getText().toString();
			mCloudPos = 2;			
			slot2Text.performLongClick();			
		}
		if(v==slot3Text)
		{
			if(slot3Text.getText().toString().equalsIgnoreCase("(Empty)"))
				return;			
			currentCloudFile = slot3Text.getText().toString();
			mCloudPos = 3;			
			slot3Text.performLongClick();			
		}
		// The share buttons open the sharing screen for their slot, but do nothing for an empty
		// slot.
		if(v==slot1ShareButton)
		{
			if(slot1Text.getText().toString().equalsIgnoreCase("(Empty)"))
				return;
			shareCloud(1);			
		}
		if(v==slot2ShareButton)
		{
			if(slot2Text.getText().toString().equalsIgnoreCase("(Empty)"))
				return;
			shareCloud(2);			
		}
		if(v==slot3ShareButton)
		{
			if(slot3Text.getText().toString().equalsIgnoreCase("(Empty)"))
				return;
			shareCloud(3);			
		}
		if(v==phone)
		{					
			newCalendar.setVisibility(View.VISIBLE);
			searchCalendar.setVisibility(View.VISIBLE);
			refresh.setVisibility(View.GONE);
			phone.setVisibility(View.GONE);
			cloud.setVisibility(View.VISIBLE);
			phoneView.setVisibility(View.VISIBLE);
			cloudView.setVisibility(View.GONE);
			cloudSelected = false;
		}
		if(v==login)
		{
			login();
		}
		// Tapping the compare label or the clear button drops the compare calendar and lets the
		// file list enable that row again.
		if(v==compareText || v==clearCompare)
		{
			compareSlot = 0;
		    compareText.setText(NONE_SELECTED);
		    fileListView.enableCompare();
		    clearCompare.setVisibility(View.GONE);
		}
		if(v==discard)
		{
			if(currentText.hasFocus())
			{				
			}
		}
		if(v==newCalendar)
		{		
			Intent intent = new Intent(this,NewCalendar.class);
			intent.putExtra("title","New Calendar Name");
			startActivityForResult(intent,NEW_CAL);
		}
		// Refused when the signed-in account changed since opening, or when a choice is required;
		// otherwise the activity finishes with RESULT_CANCELED.
		if(v==cancel)
		{
			if((currentDisplayedUser != null && !currentDisplayedUser.equalsIgnoreCase(storedUser)))
			{
				Toast.makeText(this, "Account changed, unable to cancel. Choose a calendar or sign back in with original account.", Toast.LENGTH_SHORT).show();
				return;
			}
			if(loadStatus != 0)
			{
				Toast.makeText(this, "Choose a Calendar", Toast.LENGTH_SHORT).show();
				return;
			}
			setResult(RESULT_CANCELED);
			finish();
		}
		// Returns the selection with .shft added to the names, an empty compare sent as "", and
		// the slots, owners, account and reload flags alongside. For example, current "Work" in
		// slot 0 goes back as currentFile Work.shft with currentSlot 0.
		if(v==done)
		{
			String currentTextString = currentText.getText().toString();
			if(currentTextString.equals(NONE_SELECTED))
			{
				Toast.makeText(this, "Choose a calendar", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("currentFile", addSuffix(currentTextString));
			if(compareText.getText().toString().equals(NONE_SELECTED))
				intent.putExtra("compareFile", "");
			else
				intent.putExtra("compareFile", addSuffix(compareText.getText().toString()));
			intent.putExtra("external", external);
			intent.putExtra("newCal", newCal);
			intent.putExtra("currentSlot", currentSlot);
			intent.putExtra("compareSlot", compareSlot);
			intent.putExtra("currentOwner", currentOwner);
			intent.putExtra("compareOwner", compareOwner);
			intent.putExtra("currentUser",storedUser);
			intent.putExtra("reloadCurrent",reloadCurrent);
			intent.putExtra("reloadCompare",reloadCompare);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	/**
	 * Opens the sharing screen for one of storedUser's slots, passing the account as owner.
	 */
	private void shareCloud(int pos) 
	{
		Intent sharedIntent = new Intent(this,SharedListActivity.class);
		sharedIntent.putExtra("owner",storedUser);
		sharedIntent.putExtra("slot",pos);
		startActivityForResult(sharedIntent,REQUEST_CODE_SHARED_LIST);
	}
	/**
	 * Asks for confirmation and then deletes a device file. If it is the current calendar, the
	 * label falls back to the placeholder, and the list is rescanned.
	 */
	private void deleteCalendar(final String filename) 
	{
		if(!currentText.getText().toString().trim().equals(""))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.create();
			alert.setTitle("Are you sure?");
			alert.setMessage("Delete calendar "+filename);
			alert.setNegativeButton(android.R.string.cancel, null);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{	
					File dir = getDir();
					if(dir!=null)
					{
				    	String newName = addSuffix(filename);						
				    	if(currentText.getText().toString().equals(filename))
							currentText.setText(NONE_SELECTED);
				    	File newFile = new File(dir, newName);		    	
				    	newFile.delete();
				    	scanFiles();
				    }
				}
			});
			alert.show();
		}
	}
	
	/**
	 * Appends .shft unless it is already there, so "Work" gives Work.shft and Work.shft stays as
	 * it is. null and "" come back unchanged.
	 */
	private String addSuffix(String text) 
	{
		if(text!=null && !text.equals(""))
		{
			if(!text.endsWith(".shft"))
				text = text + ".shft";
		}
		return text;		
	}
	
	/**
	 * Removes every ".shft" occurrence, not only a trailing one, so a.shft.shft gives "a".
	 */
	private CharSequence removeSuffix(String text) 
	{
		if(text==null)
		return null;
		return text.replace(".shft", "");
	}
	/**
	 * Called by the file list on a tap; resetting mCloudPos to 0 makes the next menu action target
	 * this device file.
	 */
	public void filePicked(String filename, boolean shown) 
	{		
		this.shown  = shown;
		pickedFile = filename;
		mCloudPos = 0;
	}
	
	/**
	 * Opens the account screen with the current account; onActivityResult handles its answer under
	 * REQUEST_CODE_CLOUD_ACCOUNT.
	 */
	private void login() 
	{		
		Intent intent = new Intent(this, CloudAccountActivity.class);
		intent.putExtra("currentUser", storedUser);
		startActivityForResult(intent, REQUEST_CODE_CLOUD_ACCOUNT);
	}
	private void getCloudList()
	{		
		new GetList().execute();	
	}
	/**
	 * Appends one shared entry, showing the text "null" as "(Empty)"; the index argument plays no
	 * part.
	 */
	private void addList(int i, ArrayList<String> arrayList, String string) 
	{	
		if(string.equals("null"))
		{
			string = "(Empty)";			
		}
		arrayList.add(string);
	}
	
	/**
	 * Loads the names in the user's three owned slots. doInBackground returns either a message or
	 * the HTTP status followed by the body, and onPostExecute fills the slots only when the text
	 * starts with 200.
	 */
	public class GetList extends AsyncTask<Void, Void, String>
	{
		String mResponse = "There was a problem";
		@Override
		protected void onPreExecute() 
		{		
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			cloudScroll.setVisibility(View.GONE);
			cloudMessage.setVisibility(View.GONE);						
			// Slots read "(Empty)" while loading, so taps on them are ignored until the list
			// arrives.
			slot1Text.setText("(Empty)");
			slot2Text.setText("(Empty)");
			slot3Text.setText("(Empty)");
		}
		@Override
		protected String doInBackground(Void... params) 
		{	
			if(storedUser == null)
			{
				mResponse = "No Account Selected";				
				return mResponse;
			}
			if(!isNetworkAvailable())
			{
				mResponse = "No Network";
				return mResponse;
			}			
			// Fills tokenHolder for storedUser; a null token afterwards means none could be
			// obtained.
			Utils.obtainToken(activity, storedUser);			
			if(tokenHolder.getToken() == null)
			{
				mResponse = "No Token";				
				return mResponse;
			}			
			mResponse = "Malformed URL Exception";
			try 
			{
			      URL url = new URL("https://calendar-sync.example/getlist2");			      
			      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			      conn.setReadTimeout(11000 /* milliseconds */);
			      conn.setConnectTimeout(10000 /* milliseconds */);
			      conn.setRequestMethod("POST");			      
			      conn.setDoInput(true);
			      conn.setDoOutput(true);			      
			      // The token travels in the form-encoded POST body, not in the URL.
			      Uri.Builder builder = new Uri.Builder()  
			              .appendQueryParameter("token", tokenHolder.getToken()); 			            			      
			      String query = builder.build().getEncodedQuery();			      
			      OutputStream os = conn.getOutputStream();
			      BufferedWriter writer = new BufferedWriter(
			              new OutputStreamWriter(os, "UTF-8"));
			      writer.write(query);
			      writer.flush();
			      writer.close();
			      os.close();			      
			      InputStream in = conn.getInputStream();
			      BufferedReader r = new BufferedReader(new InputStreamReader(in));
			      StringBuilder str = new StringBuilder();

			      String line = null;
			      while ((line = r.readLine()) != null) 
			      {
			          str.append(line);
			      }
			      in.close();

			      String listResponse = str.toString();
			      // Status and body are joined, so 200 and "1:Work2:null3:Home" give
			      // "2001:Work2:null3:Home".
			      mResponse = conn.getResponseCode()+listResponse;		          
			    } catch (MalformedURLException e) 
			    {
			      return mResponse;
			    } 
			    catch (IOException e) 
			    {
			      // Any IO failure, including running past the 10 s connect or 11 s read limit, is
			      // reported as a weak connection.
			      return "Weak internet connection";
			    }
		      return mResponse;
			}
		@Override
		protected void onPostExecute(String result) 
		{		
			progress.setVisibility(View.GONE);
			if(!result.startsWith("200"))
			{
				cloudMessage.setText(result);
				cloudMessage.setVisibility(View.VISIBLE);
			}
			else
			{
				// The scroll is shown only if the owned radio is still checked, since the user may
				// have switched views while loading.
				if(radioOwned.isChecked())
					cloudScroll.setVisibility(View.VISIBLE);
				setText(result);
			}
		}
		/**
		 * Cuts the reply at the "1:", "2:" and "3:" markers after turning each "null" into
		 * "(Empty)". For example, "2001:Work2:(Empty)3:Home" gives slot 1 "Work", slot 2 "(Empty)"
		 * and slot 3 "Home". If a later marker is absent, the remaining slots keep the "(Empty)"
		 * set in onPreExecute.
		 */
		private void setText(String result) 
		{
			result = result.replace("null", "(Empty)");
			int start,end;
			start = result.indexOf("1:")+2;
			if(start ==-1)
				return;
			end = result.indexOf("2:");
			if(end == -1)
				return;
			slot1Text.setText(result.substring(start,end));
			start = end+2;
			end = result.indexOf("3:");
			if(end == -1)
				return;
			slot2Text.setText(result.substring(start,end));
			start = end+2;
			slot3Text.setText(result.substring(start));			
		}		
	}
	/**
	 * Deletes one owned slot on the server. doInBackground returns 0 without an account or
	 * network, 1 without a token, 2 on an IO failure, or else the HTTP status; only 200 counts as
	 * success.
	 */
	public class DeleteCloud extends AsyncTask<Void, Void, Integer>
	{
		String name;
		int slot = 0;		
		public DeleteCloud(int slot, String name) 
		{	
			this.name = name;
			this.slot = slot;
		}
		@Override
		protected void onPreExecute() 
		{		
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}
		@Override
		protected Integer doInBackground(Void... params) 
		{	
			if(storedUser == null)
			{								
				return 0;
			}
			if(!isNetworkAvailable())
			{				
				return 0;
			}			
			Utils.obtainToken(activity, storedUser);			
			if(tokenHolder.getToken() == null)
			{				
				return 1;
			}						
			int returnCode;
			try 
			{
			      URL url = new URL("https://calendar-sync.example/deletecalendar2");			      
			      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			      conn.setReadTimeout(11000 /* milliseconds */);
			      conn.setConnectTimeout(10000 /* milliseconds */);
			      conn.setRequestMethod("POST");			      
			      conn.setDoInput(true);
			      conn.setDoOutput(true);			      
			      Uri.Builder builder = new Uri.Builder()  
			              .appendQueryParameter("token", tokenHolder.getToken())
			              .appendQueryParameter("slot", ""+slot)
			              .appendQueryParameter("name", name);			            			      
			      String query = builder.build().getEncodedQuery();			      
			      OutputStream os = conn.getOutputStream();
			      BufferedWriter writer = new BufferedWriter(
			              new OutputStreamWriter(os, "UTF-8"));
			      writer.write(query);
			      writer.flush();
			      writer.close();
			      os.close();			      
			      // The status is read before the body. A status of 400 or above makes
			      // getInputStream throw, which lands in the IO catch and returns 2.
			      returnCode = conn.getResponseCode();
			      
			      InputStream in = conn.getInputStream();
			      BufferedReader r = new BufferedReader(new InputStreamReader(in));
			      StringBuilder str = new StringBuilder();

			      String line = null;
			      while ((line = r.readLine()) != null) 
			      {
			          str.append(line);
			      }
			      in.close();			      
			} catch (MalformedURLException e) 
			    {
			      return 1;
			    } 
			    catch (IOException e) 
			    {
			      return 2;
			    }
		      return returnCode;
			}
		@Override
		protected void onPostExecute(Integer result) 
		{		
			progress.setVisibility(View.GONE);
			if(result == 200)
			{								
				// Refresh reloads whichever list, owned or shared, is active.
				onClick(refresh);
				Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show();								
				// A deleted slot can no longer stay selected as the current or compare calendar;
				// a calendar shared from another account in the same slot number stays.
				if(currentSlot==slot && currentOwner==null)
				{
					currentSlot=0;
					currentText.setText(NONE_SELECTED);					
				}
				if(compareSlot==slot && compareOwner==null)
				{
					compareSlot=0;
					compareText.setText(NONE_SELECTED);					
					clearCompare.setVisibility(View.GONE);
				}
			}
			else
			{
				Toast.makeText(context, "There was a problem: "+result, Toast.LENGTH_SHORT).show();
			}
		}		
	}
	/**
	 * Renames one owned slot on the server, using the same result codes as DeleteCloud.
	 */
	public class RenameCalendar extends AsyncTask<Void, Void, Integer>
	{
		int slot = 0;
		String renameTo;
		public RenameCalendar(int slot, String renameTo) 
		{	
			this.renameTo = renameTo;
			this.slot = slot;
		}
		@Override
		protected void onPreExecute() 
		{		
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
		}
		@Override
		protected Integer doInBackground(Void... params) 
		{	
			if(storedUser == null)
			{								
				return 0;
			}
			if(!isNetworkAvailable())
			{				
				return 0;
			}			
			Utils.obtainToken(activity, storedUser);			
			if(tokenHolder.getToken() == null)
			{				
				return 1;
			}						
			int returnCode;
			try 
			{
			      URL url = new URL("https://calendar-sync.example/renamecalendar2");			      
			      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			      conn.setReadTimeout(11000 /* milliseconds */);
			      conn.setConnectTimeout(10000 /* milliseconds */);
			      conn.setRequestMethod("POST");			      
			      conn.setDoInput(true);
			      conn.setDoOutput(true);			      
			      // The current time in milliseconds is sent as the modified stamp.
			      long time = System.currentTimeMillis();
			      Uri.Builder builder = new Uri.Builder()  
			              .appendQueryParameter("token", tokenHolder.getToken())
			              .appendQueryParameter("slot", ""+slot)
			              .appendQueryParameter("modified", ""+time)
			              .appendQueryParameter("name", renameTo);			            			      
			      String query = builder.build().getEncodedQuery();			      
			      OutputStream os = conn.getOutputStream();
			      BufferedWriter writer = new BufferedWriter(
			              new OutputStreamWriter(os, "UTF-8"));
			      writer.write(query);
			      writer.flush();
			      writer.close();
			      os.close();			      
			      returnCode = conn.getResponseCode();
			      
			      InputStream in = conn.getInputStream();
			      BufferedReader r = new BufferedReader(new InputStreamReader(in));
			      StringBuilder str = new StringBuilder();

			      String line = null;
			      while ((line = r.readLine()) != null) 
			      {
			          str.append(line);
			      }
			      in.close();			      
			} catch (MalformedURLException e) 
			    {
			      return 1;
			    } 
			    catch (IOException e) 
			    {
			      return 2;
			    }
		      return returnCode;
			}
		@Override
		protected void onPostExecute(Integer result) 
		{		
			progress.setVisibility(View.GONE);
			if(result == 200)
			{								
				// Labels of selections in the renamed slot take the new name, so done returns it.
				if(slot==currentSlot)
					currentText.setText(renameTo);
				if(slot==compareSlot)
					compareText.setText(renameTo);
				onClick(refresh);
			}
			else
			{
				Toast.makeText(context, "There was a problem: "+result, Toast.LENGTH_SHORT).show();
			}
		}		
	}
	/**
	 * Compares canonical paths, which resolve "..", symlinks and repeated separators. The
	 * separator added to the folder path stops a sibling such as files2 from passing for files. An
	 * empty name resolves to the folder itself, whose path lacks that trailing separator, so it is
	 * rejected too, and so is any IOException.
	 */
	private boolean isInsideDir(File dir, File file) 
	{
		try 
		{
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} 
		catch (IOException e) 
		{
			return false;
		}
	}
	/**
	 * A connection that is still being set up counts as available, so a task can still fail later
	 * on a timeout.
	 */
	private boolean isNetworkAvailable() 
	{
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	/**
	 * Offers to make a freshly uploaded slot the current calendar. Nothing changes when that slot
	 * is already the compare calendar. The owner is cleared because uploads go to the user's own
	 * slots.
	 */
	public void createSelectAsMainDialog(final int pos, final String fileName)
	{		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);		
		alert.create();
		alert.setTitle("Use Cloud Calendar?");
		alert.setMessage("Set as Current Calendar");
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{	
				reloadCurrent = true;
				if(compareSlot!=pos)
				{
					currentCloudFile = fileName;
					currentText.setText(currentCloudFile);	
					currentOwner = null;		    	
					currentSlot = pos;
				}
			}
		});
		alert.show();		
	}	

	/**
	 * Called by the shared list with a slot, owner and name. A null name stores "None", and a null
	 * owner keeps the previous owner value.
	 */
	public void cloudFilePicked(int mCloudPos, String pickedOwner, String cloudFilename) 
	{		
		this.mCloudPos = mCloudPos;
		if(cloudFilename==null)
		{
			currentCloudFile = "None";
		}
		else
		{
			this.currentCloudFile = cloudFilename;
			if(pickedOwner!=null)
				currentlySelectedCloudOwner = pickedOwner;
		}
	}
	/**
	 * Gets an ID token for storedUser through GoogleAuthUtil with the scope above. When the user
	 * must grant consent, the returned intent is launched under request code 99 and null is
	 * returned. Other auth errors also give null, and without an account nothing is requested.
	 */
	protected String fetchToken() throws IOException 
	{		
        String token = null;
        if (storedUser != null) 
        {
            try 
            {
                Account account = new Account(storedUser, "com.google");
                token = GoogleAuthUtil.getToken(
                		context,account, scope);
            } 
            catch (UserRecoverableAuthException e) 
            {
                intent = e.getIntent();
                startActivityForResult(intent, 99);
            } catch (GoogleAuthException e) 
            {

            } 
        }
        return token;
    }
	/**
	 * Uploads a calendar in two requests: first the slot list, to find a free slot, then the
	 * Base64 data to that slot. onPostExecute shows the result text as a toast; "Success" also
	 * triggers the selection steps.
	 */
	public class SendCalendar extends AsyncTask<Void, Void, String>
	{
		int mSlot = 0;
		boolean newCal = false;
		String mFilename = "";
		String mResponse = "There was a problem";		
		SendCalendar(String filename,boolean newCal)
		{			
			this.newCal = newCal;
			this.mFilename = filename;			
			// A "Cloud: " prefix is removed, so the name matches both the file on disk and the
			// name stored on the server.
			if(mFilename.startsWith("Cloud: "))
			{
				mFilename = mFilename.replace("Cloud: ","");
			}					
		}
		@Override
		protected void onPreExecute() 
		{		
			super.onPreExecute();			
			progressDevice.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(Void... params) 
		{				
			if(storedUser == null)
			{
				mResponse = "No Account Selected";				
				return mResponse;
			}
			if(!isNetworkAvailable())
			{
				mResponse = "No Network";
				return mResponse;
			}			
			Utils.obtainToken(activity, storedUser);			
			if(tokenHolder.getToken() == null)
			{
				mResponse = "No Token";				
				return mResponse;
			}
			mResponse = "Malformed URL Exception";
			try 
			{
			      URL url = new URL("https://calendar-sync.example/getlist2");			      
			      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			      conn.setReadTimeout(11000 /* milliseconds */);
			      conn.setConnectTimeout(10000 /* milliseconds */);
			      conn.setRequestMethod("POST");			      
			      conn.setDoInput(true);
			      conn.setDoOutput(true);			      
			      Uri.Builder builder = new Uri.Builder()  
			              .appendQueryParameter("token", tokenHolder.getToken()); 			            			      
			      String query = builder.build().getEncodedQuery();			      
			      OutputStream os = conn.getOutputStream();
			      BufferedWriter writer = new BufferedWriter(
			              new OutputStreamWriter(os, "UTF-8"));
			      writer.write(query);
			      writer.flush();
			      writer.close();
			      os.close();			      
			      InputStream in = conn.getInputStream();
			      BufferedReader r = new BufferedReader(new InputStreamReader(in));
			      StringBuilder str = new StringBuilder();

			      String line = null;
			      while ((line = r.readLine()) != null) 
			      {
			          str.append(line);
			      }
			      in.close();

			      String listResponse = str.toString();
			      // Takes the lowest empty slot; 0 means all three are taken, and nothing is sent.
			      mSlot = obtainNextSlot(listResponse);	      
			      if(mSlot==0)
			      	return "Cloud Calendars Full";			      
			    } catch (MalformedURLException e) 
			    {
			      return mResponse;
			    } 
			    catch (IOException e) 
			    {
			      return "Weak internet connection";
			    }
			   
			   String calendarData = null;
			   // A new calendar is uploaded with no data, so calendarData stays null. Only an
			   // existing file is read from the calendar folder (external ShiftWorkCalendars or
			   // the app's own files) and Base64-encoded without line breaks.
			   if(!newCal)
			   {
				   File path = Environment.getExternalStorageDirectory();
				   File dir = external ? new File(path,"ShiftWorkCalendars") : getFilesDir();
				   File file = new File(dir, mFilename+".shft");
				   FileInputStream fin = null;
				   try 
				   {
					    // create FileInputStream object
					     fin = new FileInputStream(file);	
					    	 
					    DataInputStream d = new DataInputStream(fin);
					    // The whole file is read into memory at once; readFully throws if the file
					    // is shorter than its reported length, which ends as "Failed".
					    byte[] data = new byte[(int) file.length()];
					    d.readFully(data);
					    
					    calendarData = Base64.encodeToString(data, Base64.NO_WRAP);
					    
					 } 
				   catch (FileNotFoundException e) 
					 {
						 mResponse = "File Not Found";	
			    		 return mResponse;
					 }
				   catch (IOException ioe) 
			    	 {
					 mResponse = "Failed";	
					 return mResponse;
			    	 }
				   finally 
			    	 {
					   if (fin!=null) 
					    {
						   try 
					       {
					        fin.close();
					       } 
						   catch (IOException ioe) 
							   {
							   }
					      }			    	  
			    	 }
			   }
				try
				{
			      URL url = new URL("https://calendar-sync.example/sendcalendar2");			      
			      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			      conn.setReadTimeout(11000 /* milliseconds */);
			      conn.setConnectTimeout(10000 /* milliseconds */);
			      conn.setRequestMethod("POST");			      
			      conn.setDoInput(true);
			      conn.setDoOutput(true);			      
			      Uri.Builder builder = new Uri.Builder()  
			              .appendQueryParameter("token", tokenHolder.getToken()) 
			              .appendQueryParameter("data", calendarData)
			              .appendQueryParameter("slot", ""+mSlot)
			              .appendQueryParameter("name", mFilename)
			              .appendQueryParameter("check", "true");			            			      
			      String query = builder.build().getEncodedQuery();			      
			      OutputStream os = conn.getOutputStream();
			      BufferedWriter writer = new BufferedWriter(
			              new OutputStreamWriter(os, "UTF-8"));
			      writer.write(query);
			      writer.flush();
			      writer.close();
			      os.close();			      
			      // With check set, a 402 reply means the slot already holds data, and the upload
			      // is reported as such instead of "Success".
			      if(conn.getResponseCode()==402)
			    	  return "Slot already has data";			      
			      InputStream in = conn.getInputStream();
			      BufferedReader r = new BufferedReader(new InputStreamReader(in));
			      StringBuilder str = new StringBuilder();

			      String line = null;
			      while ((line = r.readLine()) != null) 
			      {
			          str.append(line);
			      }
			      in.close();
			      	      
			      mResponse = "Success";			      
			} catch (MalformedURLException e) 
			    {
			      return mResponse;
			    } 
			    catch (IOException e) 
			    {
			      return "Weak internet connection";
			    }		      
		      return mResponse;
			}		
		/**
		 * Looks for "n:null" in the raw list text, lowest slot first, so "2001:Work2:null3:null"
		 * gives 2.
		 */
		private int obtainNextSlot(String responseString) 
		{		
			if(responseString.contains("1:null"))
			{
				return 1;
			}
			if(responseString.contains("2:null"))
			{
				return 2;
			}
			if(responseString.contains("3:null"))
			{
				return 3;
			}
			return 0;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);			
			progressDevice.setVisibility(View.GONE);
			Toast.makeText(context, result, Toast.LENGTH_LONG).show();
			if(result.equals("Success"))
			{			
				// A newly created cloud calendar needs no question: it is selected below.
				if(!newCal)
					createSelectAsMainDialog(mSlot,mFilename);
				// For a newly created cloud calendar, this selects it as the current one and
				// closes the activity at once.
				if(newCal && mSlot>0)
				{
					newCal = true;
					currentText.setText(mFilename);
					currentSlot = mSlot;
					mCloudPos = mSlot;
					onClick(done);
				}
			}
		}
	}
	/**
	 * Downloads one slot and saves it as a device file under the name the server gives, then
	 * rescans. Without the two markers the reply is not parsed, mResponse stays "Problem unknown"
	 * and calName stays "", which the folder check below rejects.
	 */
	public class GetCalendar extends AsyncTask<Void, Void, String>
	{
		int mSlot = 0;
		String mResponse = "Problem unknown";
		String calendarData = "";
		
		GetCalendar(int pos)
		{
			mSlot = pos;
		}
		
		@Override
		protected void onPreExecute() 
		{		
			super.onPreExecute();			
			progress.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(Void... params) 
		{
			if(storedUser == null)
			{
				mResponse = "No Account Selected";				
				return mResponse;
			}
			if(!isNetworkAvailable())
			{
				mResponse = "No Network";
				return mResponse;
			}			
			String calName = "";
			Utils.obtainToken(activity, storedUser);			
			if(tokenHolder.getToken() == null)
			{
				return "No Token";
			}
			try 
			{
			      URL url = new URL("https://calendar-sync.example/getcalendar2");			      
			      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			      conn.setReadTimeout(11000 /* milliseconds */);
			      conn.setConnectTimeout(10000 /* milliseconds */);
			      conn.setRequestMethod("POST");			      
			      conn.setDoInput(true);
			      conn.setDoOutput(true);			      
			      Uri.Builder builder = new Uri.Builder()  
			              .appendQueryParameter("token", tokenHolder.getToken())
			              .appendQueryParameter("slot", ""+mSlot);			            			      
			      String query = builder.build().getEncodedQuery();			      
			      OutputStream os = conn.getOutputStream();
			      BufferedWriter writer = new BufferedWriter(
			              new OutputStreamWriter(os, "UTF-8"));
			      writer.write(query);
			      writer.flush();
			      writer.close();
			      os.close();

				// Any status other than 200 stops before the body is read.
				if(conn.getResponseCode()!=200)
			    {
			    	mResponse = "There was a problem: "+conn.getResponseCode();			    	
			    	return mResponse;
			    }
			      
			      InputStream in = conn.getInputStream();
			      BufferedReader r = new BufferedReader(new InputStreamReader(in));
			      StringBuilder str = new StringBuilder();

			      String line = null;
			      while ((line = r.readLine()) != null) 
			      {
			          str.append(line);
			      }
			      in.close();

			      String s = str.toString();			      

			      // the calendar name sits between two '!' markers, the encoded data follows
			      int index0 = s.indexOf(33);
			      int index1 = s.indexOf(33,1);
			      if(index0>-1 && index1>-1)
			      {
			    	  calName = s.substring(index0+1, index1);
			    	  calendarData = s.substring(index1+1);
			    	  mResponse = "Success";
			      }
			    } catch (MalformedURLException e) {
			      return "Malformed URL Exception";
			    } catch (IOException e) {
			      return "Weak internet connection";
			    }
		      
		    File path = Environment.getExternalStorageDirectory();
		    File dir = external ? new File(path,"ShiftWorkCalendars") : getFilesDir();
		    // addSuffix leaves "" unchanged, so an unparsed reply points at the folder itself.
		    File file = new File(dir, addSuffix(calName));
		    // This resolves the server-supplied name against the folder. Any name that would land
		    // outside the calendar folder, for example one containing "../", is refused before
		    // anything is written.
		    if(!isInsideDir(dir, file))
		    {
		    	return "Failed: Invalid Calendar name";
		    }
		    // A download refuses to replace an existing device calendar.
		    if(file.exists())
		    {
		    	return "Failed: File already Exists";
		    }
		    FileOutputStream fos = null;
		    // NO_WRAP matches the way SendCalendar encodes uploads.
		    byte[] data = Base64.decode(calendarData, Base64.NO_WRAP);

	        // write to the calendar folder
		    try 
	        {
		    	fos = new FileOutputStream(file);		    
		    	DataOutputStream s = new DataOutputStream(fos);
			    s.write(data);
	        } 
	        catch (FileNotFoundException e) 
	        {
	    		 return "File Not Found";
	        }
			catch (IOException ioe) 
			{
				return "Failed";
			}
			finally 
			{
				if (fos!=null) 
				{
					try 
					{
						fos.close();
					} 
					catch (IOException ioe) 
					{
					}
				}
				
			}
		      return mResponse;
			}
		@Override
		protected void onPostExecute(String result) 
		{
			progress.setVisibility(View.GONE);			
			super.onPostExecute(result);
			Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			// The rescan lists the downloaded calendar in the device view.
			scanFiles();
		}		
	}
	/**
	 * Returning false leaves editor actions to the default handling.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{		
		return false;
	}
	/**
	 * Only the newly checked radio reacts. Owned hides the shared list and loads the owned slots;
	 * shared hides the owned slots and loads what others share. Uncheck events are ignored, so
	 * each switch starts a single task.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{	
		if(isChecked)
		{
			if(buttonView==radioOwned)
			{
				ownedSelected = true;
				sharedCloudView.setVisibility(View.GONE);
				getCloudList();			
			}
			if(buttonView==radioShared)
			{
				ownedSelected = false;
				cloudScroll.setVisibility(View.GONE);
				sharedCloudView.setVisibility(View.VISIBLE);
				new GetSharedList().execute();
			}
		}
	}
	/**
	 * Works like GetList, but for calendars other accounts share with this one; the status and
	 * body are returned joined.
	 */
	public class GetSharedList extends AsyncTask<Void, Void, String>
	{
		String mResponse = "There was a problem";
		@Override
		protected void onPreExecute() 
		{		
			super.onPreExecute();
			progress.setVisibility(View.VISIBLE);
			cloudMessage.setVisibility(View.GONE);
			sharedList.setVisibility(View.GONE);			
		}
		@Override
		protected String doInBackground(Void... params) 
		{	
			if(storedUser == null)
			{
				mResponse = "No Account Selected";				
				return mResponse;
			}
			if(!isNetworkAvailable())
			{
				mResponse = "No Network";
				return mResponse;
			}			
			Utils.obtainToken(activity, storedUser);			
			if(tokenHolder.getToken() == null)
			{
				mResponse = "No Token";				
				return mResponse;
			}			
			mResponse = "Malformed URL Exception";
			try 
			{
			      URL url = new URL("https://calendar-sync.example/getaccesslist2");			      
			      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			      conn.setReadTimeout(11000 /* milliseconds */);
			      conn.setConnectTimeout(10000 /* milliseconds */);
			      conn.setRequestMethod("POST");			      
			      conn.setDoInput(true);
			      conn.setDoOutput(true);			      
			      Uri.Builder builder = new Uri.Builder()  
			              .appendQueryParameter("token", tokenHolder.getToken()); 			            			      
			      String query = builder.build().getEncodedQuery();			      
			      OutputStream os = conn.getOutputStream();
			      BufferedWriter writer = new BufferedWriter(
			              new OutputStreamWriter(os, "UTF-8"));
			      writer.write(query);
			      writer.flush();
			      writer.close();
			      os.close();			      
			      InputStream in = conn.getInputStream();
			      BufferedReader r = new BufferedReader(new InputStreamReader(in));
			      StringBuilder str = new StringBuilder();

			      String line = null;
			      while ((line = r.readLine()) != null) 
			      {
			          str.append(line);
			      }
			      in.close();

			      String listResponse = str.toString();
			      mResponse = conn.getResponseCode()+listResponse;		          
			    } catch (MalformedURLException e) 
			    {
			      return mResponse;
			    } 
			    catch (IOException e) 
			    {
			      return "Weak internet connection";
			    }
		      return mResponse;			      
		}	
		@Override
		protected void onPostExecute(String result) 
		{		
			progress.setVisibility(View.GONE);
			if(!result.startsWith("200"))
			{				
				cloudMessage.setVisibility(View.VISIBLE);
				cloudMessage.setText(result);				
			}
			else
			{				
				if(radioShared.isChecked())
					sharedList.setVisibility(View.VISIBLE);
				ArrayList<String> list = new ArrayList<String>();
				// "2000" is status 200 followed by a body starting with 0, which is shown as three
				// empty entries.
				if(result.startsWith("2000"))
				{
					list.add("(Empty)");
					list.add("(Empty)");
					list.add("(Empty)");
				}
				else
				{
					// Otherwise entries are separated by semicolons and handed to the list one by
					// one, with "null" shown as "(Empty)".
					String[] sharedWithMe = result.split(";");					
					for(int i = 0;i<sharedWithMe.length;i++)
					{
						addList(i,list,sharedWithMe[i]);
					}
				}
				sharedList.setFiles(list);
				sharedList.invalidate();
			}
		}			
	}
	/**
	 * Returns true only when the file starts with byte 77 followed by version 1, the layout
	 * updateFile reads. A missing or unreadable file, another first byte or another version gives
	 * false, the last with a toast. For a file from the folder, true also opens the update dialog,
	 * so callers stop their own action. GZIP files written by saveData start with byte 31 and so
	 * always give false.
	 */
	@SuppressWarnings("unused")
	private boolean checkFileIsPreviousVersion(final String displayName, final boolean isCurrent, final boolean sendToCloud,File imported) 
	{
		boolean result = false;				
		String filename = addSuffix(displayName);		
		File dir = getDir();		
		File file = new File(dir,filename);
		if(imported!=null)
		{
			file = imported;
		}
		FileInputStream fin = null;	             
		try 
	    {
	    	fin = new FileInputStream(file);
	    	int headerByte = fin.read();
	    	if(headerByte != 77)
	    	{	    		
	    		return false;	    		
	    	}
	    	int version = fin.read();
	    	final int FILE_VERSION = 1;
	    	if(version != FILE_VERSION)
	    	{
	    		Toast.makeText(this, "Version incompatible", Toast.LENGTH_SHORT).show();	    		
	    		return false;	
	    	}	    			   
	    } 
	    catch(IOException e)
	    {
	    	if(fin!=null)
			{
	    		try 
	    		{
					fin.close();
				} 
	    		catch (IOException e1) 
				{					
					return false;
				}
			}
	    	// A read failure counts as not the older format, so the caller goes ahead normally.
	    	return result;	    	
	    }
	    finally
	    {
	    	if(fin!=null)
			{
	    		try 
	    		{
					fin.close();
				} 
	    		catch (IOException e1) 
				{					
				}
			}
	    }
		// An imported file gets no dialog; importFile converts it directly.
		if(imported==null)
			askUpdate(displayName,isCurrent,sendToCloud);		
		return true;
	}
	/**
	 * On OK, writes a converted copy beside the old one with _Updated added, so Work.shft gives
	 * Work_Updated.shft and the original stays. saveData then applies the requested action
	 * (current, compare or upload) to the copy.
	 */
	private void askUpdate(final String displayName, final boolean isCurrent, final boolean sendToCloud) 
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);		
		alert.create();
		alert.setTitle("Update this Calendar?");
		alert.setMessage(displayName+" was created in an earlier version\n" +
				"Create an updated Calendar?");
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{	
				File dir = getDir();
				if(dir!=null)
				{					 
					String newName = displayName+"_Updated";					
			    	File oldFile = new File(dir,addSuffix(displayName));
			    	File updatedFile = new File(dir,addSuffix(newName));
			    	updateFile(oldFile,updatedFile,newName,isCurrent,sendToCloud,false);
				    scanFiles();
				}				
			}			
		});
		alert.show();
		
	}
	/**
	 * Reads the older format in order: two header bytes, label records, shift records, then 7440
	 * day records (20 years from 2013, 12 months, 31 days each), with a one-byte checksum after
	 * each section. A bad header or an early end of file shows a toast and returns before saving.
	 * A checksum mismatch or read error shows a toast and still calls saveData.
	 */
	private void updateFile(File oldFile,File updatedFile,final String newName, final boolean isCurrent, final boolean sendToCloud,boolean imported) 
	{
		int checkSum;
		int compSum;
		int headerByte;
		LabelHolder labelHolder = null;
		ShiftHolder shiftHolder = null;
		DateInfoHolder dateInfoHolder = null;
		EventHolder eventHolder = null;
		boolean failed = false;
		boolean checked = true;
		FileInputStream fin;
		try 
		{
			fin = new FileInputStream(oldFile);
			
			checkSum = 0;
			headerByte = fin.read();			
			if(headerByte!=77)
			{
				Toast.makeText(this, "Incompatible File", Toast.LENGTH_SHORT).show();
				return;
			}
			headerByte = fin.read();
			final int FILE_VERSION = 1;	
			if(headerByte!=FILE_VERSION)
			{
				Toast.makeText(this, "Wrong Version", Toast.LENGTH_SHORT).show();
				return;
			}
			final int MAXYEARS = 20;
			
//			Label Data
			checkSum = 0;
			labelHolder = new LabelHolder();
			labelHolder.clear();			
			shiftHolder = new ShiftHolder();
			shiftHolder.clear();
			dateInfoHolder = new DateInfoHolder();
			dateInfoHolder.clear();
			eventHolder = new EventHolder();
			eventHolder.clear();
			
			// The count byte is the last index, so labelCount+1 records follow and record 0 is
			// read but never kept. A count of 3 reads four labels and keeps those of indices 1 to
			// 3 whose label is not empty.
			int labelCount = fin.read();			
			for(int i = 0;i<=labelCount;i++)
			{
				LabelData labelData = new LabelData();
				int a = fin.read();
				int r = fin.read();
				int g = fin.read();
				int b = fin.read();
				labelData.setColour(r, g, b);
				// The alpha byte counts toward the checksum even though setColour takes only red,
				// green and blue.
				checkSum += a+r+g+b;
				String descriptionString = readString(fin);
				labelData.setDescription(descriptionString);
				checkSum += readSum;				
				String labelString = readString(fin);
				labelData.setLabel(labelString);	
				checkSum += readSum;
				labelData.setId(i);
				if(i>0)
				{
					if(!labelData.getLabel().equalsIgnoreCase(""))
						labelHolder.addLabel(labelData);
				}
			}		
			// Only the low byte of the sum is compared. A sum of 300 gives 44, which matches a
			// stored 44. A sum of 200 becomes -56, and the stored byte is cast the same way, so it
			// still matches.
			checkSum = getByte(checkSum,3);			
			compSum = (byte)fin.read();			
			if(checkSum != compSum)
			{
				checked = false;				
			}
			checkSum = 0;
			
			// Shifts follow the same last-index rule as labels; each record is a name string
			// followed by a pattern string.
			int shiftCount = fin.read();			
			for(int i = 0;i<=shiftCount;i++)
			{
				Shift s = new Shift();				
				String name = readString(fin);
				s.setName(name);				
				checkSum += readSum;
				String shiftString = readString(fin);
				// Both strings add their readSum to the checksum, the name right after its read
				// and the pattern at the end of the iteration, before the next readString resets
				// it.
				ArrayList<Integer> shift = decodeShiftSequence(shiftString);
				s.setShift(shift);
				if(i>0)
				{					
					if(s.getName()!=null)				
						if(!s.getName().equalsIgnoreCase(""))
							shiftHolder.addShift(s);					
				}											
				checkSum += readSum;
			}
			checkSum = getByte(checkSum,3);			
			compSum = (byte)fin.read();			
			if(checkSum != compSum)
			{
				checked = false;					
			}
			checkSum = 0;
			// Every month has 31 records, so short months still carry entries for days they do not
			// have.
			for(int y = 0;y<MAXYEARS;y++)
			{
				for(int m = 0; m<12;m++)
				{
					for(int d = 1;d<32;d++)
					{
						DateInfo dateInfo = new DateInfo();
						Event event = new Event();
						// -1 here means the file ended early; closeFile shows a toast, and the
						// method returns before anything is saved.
						int shiftCode = fin.read();
						checkSum+=shiftCode;
						if(shiftCode==-1)
						{							
							closeFile(fin);
							return;
						}
						// The year offset 2013 and the 0-based month match the GregorianCalendar
						// fields used for events below.
						dateInfo.setDateInfo(y+2013,m,d,shiftCode);							
						String comments = readString(fin);
						// A comment becomes an all-day green event starting at 09:00:01 and
						// lasting 3600000 ms, one hour.
						if(comments!=null && !comments.equalsIgnoreCase(""))
						{							
							event.setTitle(comments);
							event.setAllDay(true);
							event.setColour(Color.argb(255,0,255,0));
							GregorianCalendar cal = new GregorianCalendar();
							cal.set(y+2013,m,d,9,0,1);
							event.setStartTime(cal.getTimeInMillis());							
							event.setFinishTime(cal.getTimeInMillis()+3600000);							
							eventHolder.add(event);							
						}
						checkSum += readSum;							
						int options = fin.read();
						checkSum += options;
						if(options==-1)
						{							
							closeFile(fin);
							return;
						}
						// Bit 128 marks a public holiday and bit 64 a payday; both can be set
						// together, as in options 192.
						final int PUBLIC_HOL = 128;						
						if((options&PUBLIC_HOL) == PUBLIC_HOL)
						{							
							dateInfo.setPublicHolidayString("Public Holiday");
							dateInfo.setHoliday(true);
						}
						final int PAYDAY = 64;
						if((options&PAYDAY) == PAYDAY)
						{
							dateInfo.setPayday(true);
						}						
						dateInfoHolder.add(dateInfo);
					}					
				}				
			}
			checkSum = getByte(checkSum,3);			
			compSum = (byte)fin.read();			
			if(checkSum != compSum)
			{
				checked = false;					
			}		
			fin.close();
		} 
		catch(IOException e){failed = true;}
		// A checksum mismatch gets its own message; both kinds of failure still continue into
		// saveData.
		if(!checked)
		{
			failed = true;
		}
		if(!failed)
			Toast.makeText(this, "Calendar Updated", Toast.LENGTH_SHORT).show();			
		else
			if(checked)
				Toast.makeText(this, "Update Failed", Toast.LENGTH_SHORT).show();			
			else
				Toast.makeText(this, "Checksum Error", Toast.LENGTH_SHORT).show();			
		saveData(updatedFile,newName,isCurrent,sendToCloud,labelHolder,shiftHolder,dateInfoHolder,eventHolder,imported);
		return;
	}
	/**
	 * Writes the current format: a GZIP stream with a 64 KB buffer holding bytes 0 and 1, then
	 * labels, tidied day info, events and shifts in that order. Any write failure returns before
	 * the follow-up step. After a write that is not an import, the copy is either uploaded or
	 * selected as the current or compare calendar.
	 */
	private void saveData(final File updatedFile, String newName, boolean isCurrent, boolean sendToCloud, LabelHolder labelHolder, ShiftHolder shiftHolder, DateInfoHolder dateInfoHolder, EventHolder eventHolder,boolean imported) 
	{
		DataOutputStream dos = null;
		try 
		{
			FileOutputStream fos = new FileOutputStream(updatedFile);
			GZIPOutputStream zos = new GZIPOutputStream(fos,65536);
			dos = new DataOutputStream(zos); 
			dos.write(0);
			dos.write(1);			
			labelHolder.saveData(dos);
			dateInfoHolder.tidy();
			dateInfoHolder.saveData(dos);
			eventHolder.saveData(dos);
			shiftHolder.saveData(dos);
		}
		catch (FileNotFoundException e) 
		{
			return;
		} 
		catch (IOException e) 
		{
			return;
		}
		finally
		{
			// Closing the DataOutputStream also closes the GZIP stream, which writes the GZIP
			// trailer the file needs to be complete.
			if(dos!=null)
				try 
			{
				dos.close();
			} 
			catch (IOException e) 
			{
				return;
			}
		}
		if(!imported)
		{
			if(sendToCloud)
			{
				// The new file is GZIP, so the older-format check lets it through and the upload
				// goes ahead.
				sendCloud(newName,false);
			}
			else
			{			
				// Selected as a device file, with slot 0 and no owner, and flagged for reload so
				// the caller reads the new content.
				if(isCurrent)
				{
					currentText.setText(newName);
					reloadCurrent = true;
					currentSlot = 0;
					currentOwner = null;
				}
				else
				{
					compareText.setText(newName);
					reloadCompare = true;
					compareSlot = 0;
					compareOwner = null;
				}		
				scanFiles();
			}
		}
	}
	/**
	 * Maps each character to its code minus 64, so "ABC" gives 1, 2, 3 and "@" gives 0.
	 */
	private ArrayList<Integer> decodeShiftSequence(String shiftString) 
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		for(int i = 0;i<shiftString.length();i++)
		{
			char c= shiftString.charAt(i);			
			list.add(c-64);
		}
		return list;
	}
	/**
	 * Reports a failed conversion and closes the stream.
	 */
	private void closeFile(FileInputStream fin) 
	{
		Toast.makeText(this,"Import Failed",Toast.LENGTH_SHORT).show();
		try 
		{
			fin.close();
		} 
		catch (IOException e) 
		{							
			Toast.makeText(this, "There was a problem",Toast.LENGTH_SHORT).show();
		}		
	}
	/**
	 * Takes byte i of sum, counting 0 as the most significant and 3 as the least, as a signed
	 * byte. Case 3 uses an unsigned shift that keeps the low 8 bits, so 0x1234 gives 0x34; case 2
	 * gives 0x12 for the same sum.
	 */
	private byte getByte(int sum, int i) 
	{
		byte b = 0;
		switch(i)
		{
		case 3:
			b = (byte) ((sum<<24)>>>24);
			
			break;
		case 2:
			b = (byte) ((sum<<16)>>24);
			
			break;
		case 1:
			b = (byte) ((sum<<8)>>24);
			break;			
		case 0:					
			b = (byte)(sum>>24);
			break;
		}
		return b;
	}
	/**
	 * Reads a length byte and then that many single-byte characters, leaving their sum in readSum
	 * for the caller's checksum. A length of 0 gives "". At end of file read returns -1, so no
	 * characters are read. An IOException prints a message and returns "".
	 */
	public String readString(InputStream fin) 
	{		
		readSum = 0;
		String name = "";
		StringBuilder nameBuilder = new StringBuilder("");
		try 
		{
			int len = fin.read();
			for(int i = 0;i<len;i++)
			{
				// A byte read past the end of the file is -1, which becomes char 0xFFFF and still
				// counts toward readSum.
				char ch = (char)fin.read();
				readSum += ch;
				nameBuilder.append(ch);
			}
			name = nameBuilder.toString();
		} 
		catch (IOException e) 
		{
			System.out.println("Writing error!");
		}		
		return name;
	}
}
