/*
 * Robolectric tests of ChooseCalendarActivity's cloud features, run against the CloudServer from
 * the stubserver package, which is started and reset before each test. Each test first registers
 * accounts and stores calendars through raw HTTPS form posts, as earlier sessions would have done.
 * It then drives the chooser through clicks, long-click context menus and the NewCalendar screen,
 * and checks toasts, slot texts, files and result intents. AsyncTasks are queued on a
 * PausedExecutorService, so no request runs until settle works through the queue and the main
 * looper in turns. Some tests go on to MainActivity, to follow a chosen cloud calendar through
 * loading and saving.
 */
package com.jaldalor.shiftcaldev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldalor.shiftcaldev.data.TokenHolder;
import com.jaldalor.shiftcaldev.data.DateInfoHolder;
import com.jaldalor.shiftcaldev.data.EventHolder;
import com.jaldalor.shiftcaldev.data.LabelHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import stubserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ChooseCalendarCloudTest {

    /**
     * Accounts are sent to the server as the token "idtoken:" followed by the account.
     */
    static final String ALICE = "alice@example.com";
    static final String BOB = "bob@example.com";
    /**
     * Raw file content. It is written to device files, uploaded and downloaded unchanged, then
     * compared byte for byte.
     */
    static final byte[] CALENDAR = {31, -117, 8, 0, 0, 1, 2, 3};
    /**
     * Static so that settle can run its queue. startCloud replaces it for each test.
     */
    static PausedExecutorService background;

    @Before
    public void connect() {
        startCloud();
    }

    static void startCloud() {
        CloudServer.start();
        CloudServer.reset();
        // Clears any token held from an earlier test.
        TokenHolder.getHolder().setToken(null);
        background = new PausedExecutorService();
        // From here on, AsyncTasks wait in background until settle runs them.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the queued network tasks and their results until none is left. */
    static void settle() {
        // A task's result on the main looper can queue another task, so the loop repeats until a
        // round runs nothing. For example, a fetch whose callback starts a second fetch needs two
        // rounds.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /** Sets the server up as earlier sessions would have left it. */
    static int post(String host, String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // form alternates keys and values, so it must have an even length. An odd count reads past
        // the end and throws. ("token", "idtoken:x", "slot", "2") becomes
        // token=idtoken%3Ax&slot=2.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://" + host + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // The response code is returned, but the callers ignore it.
        return conn.getResponseCode();
    }

    /** Picks an item of the context menu that the view's long click opened. */
    static void choose(int itemId) {
        // The long-click menu appears as an AlertDialog whose list adapter holds MenuItems. The
        // item is found by id rather than by position, and settle then completes the request that
        // the item starts.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    static void tap(View view, float y) {
        // A down and an up at x 5. With y 5 this hits the first row of a list.
        MainActivityTest.touch(view, 5, y, MotionEvent.ACTION_DOWN);
        MainActivityTest.touch(view, 5, y, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    static File deviceFile(String name) {
        // The device calendars folder on external storage, created on demand.
        File dir = new File(Environment.getExternalStorageDirectory(), "ShiftWorkCalendars");
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Answers the NewCalendar screen the caller started with the given name. */
    static void enterName(Activity caller, String name) {
        // Consumes the NewCalendar intent the caller started, fills in and confirms that screen,
        // then hands its result code and intent back to the caller.
        Intent started = shadowOf(caller).getNextStartedActivity();
        NewCalendar screen = Robolectric.buildActivity(NewCalendar.class, started).setup().get();
        screen.edit.setText(name);
        screen.findViewById(R.id.newCalendarOK).performClick();
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    static void register(String account) throws Exception {
        post("cloud.example", "/registeruser2", "token", "idtoken:" + account);
    }

    static void store(String account, int slot, String name, byte[] data) throws Exception {
        // NO_WRAP keeps line breaks out of the encoded data field.
        post("calendar-sync.example", "/sendcalendar2", "token", "idtoken:" + account, "slot", "" + slot,
                "name", name, "data", Base64.encodeToString(data, Base64.NO_WRAP));
    }

    /** Opens the chooser, as MainActivity does, with the account signed in, and its cloud view. */
    static ChooseCalendarActivity cloudView(String account) {
        // The chooser takes the signed-in account from currentUser2. The "external" extra puts its
        // device calendars on external storage.
        RuntimeEnvironment.getApplication().getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE)
                .edit().putString("currentUser2", account).commit();
        ChooseCalendarActivity activity = Robolectric.buildActivity(ChooseCalendarActivity.class,
                new Intent().putExtra("external", true)).setup().get();
        activity.findViewById(R.id.chooserCloud).performClick();
        settle();
        return activity;
    }

    /** Sends the only device calendar to the cloud. */
    static ChooseCalendarActivity upload(String account, String name) throws Exception {
        // Writes the file that the device list shows as its first row. chooserPhone switches back
        // to that list, and the tap at y 5 selects the file.
        FileOutputStream out = new FileOutputStream(deviceFile(name + ".shft"));
        out.write(CALENDAR);
        out.close();
        ChooseCalendarActivity activity = cloudView(account);
        activity.findViewById(R.id.chooserPhone).performClick();
        tap(activity.findViewById(R.id.fileList), 5);
        choose(R.id.sendCloud);
        return activity;
    }

    @Test
    public void uploadedDeviceCalendarIsListedInTheCloud() throws Exception {
        register(ALICE);
        ChooseCalendarActivity activity = upload(ALICE, "Rota");
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // After a successful send, a dialog asks whether to use the cloud calendar. Reopening the
        // cloud view then shows the upload in slot 1.
        assertEquals("Use Cloud Calendar?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        activity.findViewById(R.id.chooserCloud).performClick();
        settle();
        assertEquals("Rota", text(activity, R.id.slot1text).getText().toString());
    }

    @Test
    public void downloadWritesTheCloudCalendarToTheDevice() throws Exception {
        register(ALICE);
        store(ALICE, 2, "Nights", CALENDAR);
        ChooseCalendarActivity activity = cloudView(ALICE);
        // A short click on a slot's text opens that slot's menu, where choose picks the download.
        activity.findViewById(R.id.slot2text).performClick();
        choose(R.id.download);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        DataInputStream in = new DataInputStream(new FileInputStream(deviceFile("Nights.shft")));
        byte[] data = new byte[CALENDAR.length];
        in.readFully(data);
        // read returning -1 proves the file has no bytes beyond CALENDAR.
        assertEquals(-1, in.read());
        in.close();
        assertArrayEquals(CALENDAR, data);
    }

    /** Without "external" the calendars live in the app's own folder, and the cloud sends and fetches them there. */
    @Test
    public void internalStorageSendsAndReceivesItsOwnFiles() throws Exception {
        register(ALICE);
        store(ALICE, 2, "Nights", CALENDAR);
        // Internal storage is the app's own files folder, reached through getFileStreamPath.
        FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath("Rota.shft"));
        out.write(CALENDAR);
        out.close();
        RuntimeEnvironment.getApplication().getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE)
                .edit().putString("currentUser2", ALICE).commit();
        ChooseCalendarActivity activity = Robolectric.buildActivity(ChooseCalendarActivity.class).setup().get();
        tap(activity.findViewById(R.id.fileList), 5);
        choose(R.id.sendCloud);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.chooserCloud).performClick();
        settle();
        activity.findViewById(R.id.slot2text).performClick();
        choose(R.id.download);
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Nights.shft").exists());
    }

    @Test
    public void deleteEmptiesTheSlot() throws Exception {
        register(ALICE);
        store(ALICE, 1, "Old", CALENDAR);
        ChooseCalendarActivity activity = cloudView(ALICE);
        activity.findViewById(R.id.slot1text).performClick();
        choose(R.id.fileMenuDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("(Empty)", text(activity, R.id.slot1text).getText().toString());
    }

    @Test
    public void renameRenamesTheSlot() throws Exception {
        register(ALICE);
        store(ALICE, 3, "Days", CALENDAR);
        ChooseCalendarActivity activity = cloudView(ALICE);
        activity.findViewById(R.id.slot3text).performClick();
        choose(R.id.fileMenuRename);
        // The new name goes through the NewCalendar screen, and the slot text shows it once the
        // request has settled.
        enterName(activity, "Early Days");
        assertEquals("Early Days", text(activity, R.id.slot3text).getText().toString());
    }

    @Test
    public void calendarSharedByOneAccountIsChosenByTheOther() throws Exception {
        register(ALICE);
        register(BOB);
        LabelHolder labels = new LabelHolder();
        labels.addLabel(MainActivityTest.label(4, "L"));
        // A calendar written with writeCalendar and stored as its raw bytes, so MainActivity can
        // later load label "L" from the cloud.
        File team = deviceFile("Team.tmp");
        MainActivityTest.writeCalendar(team, labels, new DateInfoHolder(), new EventHolder());
        byte[] teamData = new byte[(int) team.length()];
        new DataInputStream(new FileInputStream(team)).readFully(teamData);
        store(ALICE, 2, "Team", teamData);
        ChooseCalendarActivity owner = cloudView(ALICE);
        // The slot's button opens SharedListActivity for that calendar.
        owner.findViewById(R.id.slot2button).performClick();
        SharedListActivity share = Robolectric.buildActivity(SharedListActivity.class,
                shadowOf(owner).getNextStartedActivity()).setup().get();
        settle();
        share.findViewById(R.id.sharedlistAdd).performClick();
        // The account is typed in mixed case, yet the other account then sees the shared calendar.
        enterName(share, "Bob@Example.com");
        share.findViewById(R.id.sharedListDone).performClick();
        settle();
        assertTrue(share.isFinishing());

        // Signing in with another account drops the token, as the account screen's result does.
        TokenHolder.getHolder().setToken(null);
        ChooseCalendarActivity other = cloudView(BOB);
        other.findViewById(R.id.radioShared).performClick();
        settle();
        View list = other.findViewById(R.id.sharedFileList);
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        tap(list, 5);
        choose(R.id.fileMenuMain);
        other.findViewById(R.id.chooserDone).performClick();
        Intent result = shadowOf(other).getResultIntent();
        // The chosen shared calendar comes back under its name plus ".shft", with the owner's slot
        // 2 and the owner's account.
        assertEquals("Team.shft", result.getStringExtra("currentFile"));
        assertEquals(2, result.getIntExtra("currentSlot", 0));
        assertEquals(ALICE, result.getStringExtra("currentOwner"));

        // MainActivity downloads the chosen calendar, and uploads it to the owner's slot on save.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first started activity is consumed and answered with the chooser's result, so
        // MainActivity loads the shared calendar.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, result);
        settle();
        assertEquals("L", LabelHolder.getHolder().getLabel(0).getLabel());
        LabelHolder.getHolder().getLabel(0).setLabel("Late");
        shadowOf(main).clickMenuItem(R.id.menuLabels);
        // Changes the label and returns from the labels screen, after which the calendar is
        // expected to go to the owner's slot.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        settle();
        LabelHolder.getHolder().clear();
        // Reloads as the owner, with the holders emptied and no token, so "Late" can only come
        // from the copy in the owner's slot.
        result.putExtra("currentOwner", (String) null).putExtra("reloadCurrent", true);
        RuntimeEnvironment.getApplication().getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE)
                .edit().putString("currentUser2", ALICE).commit();
        TokenHolder.getHolder().setToken(null);
        shadowOf(main).clickMenuItem(R.id.menuCalendars);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, result);
        settle();
        assertEquals("Late", LabelHolder.getHolder().getLabel(0).getLabel());
    }

    @Test
    public void failedDownloadOfCurrentAsksForAnotherChoice() throws Exception {
        // A stale calendar with label "Stale" is written to internal storage as cloud1.shft. The
        // zero-label assert shows it is not loaded when the download fails.
        LabelHolder stale = new LabelHolder();
        stale.addLabel(MainActivityTest.label(4, "Stale"));
        MainActivityTest.writeCalendar(RuntimeEnvironment.getApplication().getFileStreamPath("cloud1.shft"),
                stale, new DateInfoHolder(), new EventHolder());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("currentFile", "Work.shft").putExtra("compareFile", "").putExtra("newCal", true));
        shadowOf(main).clickMenuItem(R.id.menuDev);
        // The dev screen result turns on a forced cloud download failure for the next download.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("devCloudDownloadFail", true));
        shadowOf(main).clickMenuItem(R.id.menuCalendars);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("currentFile", "Rota.shft").putExtra("compareFile", "").putExtra("currentSlot", 1));
        settle();
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, LabelHolder.getHolder().getCount());
        // After the failure, MainActivity starts another screen with loadStatus 3, asking for a
        // new choice.
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("loadStatus", 0));
    }

    /** The list answers "1:null" both for an empty slot and for a calendar named "null". */
    @Test
    public void takenSlotShowsSlotAlreadyHasData() throws Exception {
        register(ALICE);
        store(ALICE, 1, "null", CALENDAR);
        upload(ALICE, "Rota");
        // Slot 1 already holds a calendar named "null", so the upload to slot 1 is refused with
        // this toast.
        assertEquals("Slot already has data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownTokenShowsWeakInternetConnection() {
        // This account was never registered with the server, so the cloud view shows this message.
        ChooseCalendarActivity activity = cloudView("carol@example.com");
        assertEquals("Weak internet connection", text(activity, R.id.cloudChooserMessage).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cloudChooserMessage).getVisibility());
    }
}
