/*
 * Tests the cloud account screen: each test builds CloudAccountActivity, fakes the account
 * chooser's answer through pick, and checks the toast, button texts and visible views that follow.
 * An account not yet registered passes through CloudTerms first, and the finished screen's result
 * is handed back to ChooseCalendarActivity. A registered account is adopted at once. Erasing is
 * confirmed in a dialog and then checked against the cloud itself. ALICE and the helpers
 * startCloud, register, post and settle come from ChooseCalendarCloudTest.
 */
package com.jaldalor.shiftcaldev;

import static com.jaldalor.shiftcaldev.ChooseCalendarCloudTest.ALICE;
import static com.jaldalor.shiftcaldev.ChooseCalendarCloudTest.post;
import static com.jaldalor.shiftcaldev.ChooseCalendarCloudTest.register;
import static com.jaldalor.shiftcaldev.ChooseCalendarCloudTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    @Before
    public void connect() {
        ChooseCalendarCloudTest.startCloud();
    }

    /** Picks the account in the chooser that the account button started. */
    static void pick(CloudAccountActivity screen, String account) {
        screen.findViewById(R.id.cloudAccountButton).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Only the component is compared, so the check holds for the system account chooser
        // (account type com.google) whatever extras the button adds.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null).getComponent(), chooser.getComponent());
        // The chooser is never shown; its answer is faked as RESULT_OK carrying the account name,
        // and settle lets the screen's follow-up work finish before the caller looks.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        settle();
    }

    @Test
    public void accountPickedFromTheChooserIsRegisteredAfterTheTerms() {
        ChooseCalendarActivity chooser = ChooseCalendarCloudTest.cloudView(null);
        chooser.findViewById(R.id.chooserChangeAccount).performClick();
        // The account screen is built from the intent the chooser screen sent, so it sees the same
        // extras.
        Intent accountIntent = shadowOf(chooser).getNextStartedActivity();
        CloudAccountActivity screen = Robolectric.buildActivity(CloudAccountActivity.class, accountIntent)
                .setup().get();
        pick(screen, ALICE);

        // ALICE is not registered yet, so the pick starts the terms screen rather than registering
        // straight away.
        Intent termsIntent = shadowOf(screen).getNextStartedActivity();
        CloudTerms terms = Robolectric.buildActivity(CloudTerms.class, termsIntent).setup().get();
        terms.findViewById(R.id.cloudTermsAccept).performClick();
        // The terms screen's own result code is passed back, so registration follows what
        // accepting set, not a code chosen by the test.
        shadowOf(screen).receiveResult(termsIntent, shadowOf(terms).getResultCode(), null);
        settle();
        assertEquals("Sucessfully registered", ShadowToast.getTextOfLatestToast());
        assertEquals(ALICE, ((Button) screen.findViewById(R.id.cloudAccountButton)).getText().toString());

        screen.findViewById(R.id.cloudAccountDone).performClick();
        // The account screen's result code and intent go back to the chooser under the intent that
        // started it.
        shadowOf(chooser).receiveResult(accountIntent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        settle();
        assertEquals(ALICE, ((Button) chooser.findViewById(R.id.chooserChangeAccount)).getText().toString());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.cloudScroll).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.cloudChooserMessage).getVisibility());
    }

    @Test
    public void registeredAccountIsAdoptedWithoutTheTerms() throws Exception {
        register(ALICE);
        CloudAccountActivity screen = Robolectric.buildActivity(CloudAccountActivity.class).setup().get();
        pick(screen, ALICE);
        // Null means nothing was started after the pick, so the terms screen is skipped for an
        // account the cloud already knows.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(ALICE, ((Button) screen.findViewById(R.id.cloudAccountButton)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cloudAccountErase).getVisibility());
    }

    @Test
    public void eraseUnregistersTheAccount() throws Exception {
        register(ALICE);
        // The currentUser extra opens the screen already signed in as ALICE.
        CloudAccountActivity screen = Robolectric.buildActivity(CloudAccountActivity.class,
                new Intent().putExtra("currentUser", ALICE)).setup().get();
        screen.findViewById(R.id.cloudAccountErase).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Sucessfully unregistered", ShadowToast.getTextOfLatestToast());
        assertEquals("Sign In", ((Button) screen.findViewById(R.id.cloudAccountButton)).getText().toString());
        // Asks the cloud directly; 401 is the status expected once ALICE is unregistered.
        assertEquals(401, post("cloud.example", "/checkuserregistration", "token", "idtoken:" + ALICE));
    }
}
