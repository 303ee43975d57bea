package com.talbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.talbetix.TestHost;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;
import com.talbetix.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    private TalbeTixApplication app;
    private StandInServer server;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        server = TestHost.server();
    }

    /** Opens the login screen (as the drawer does) and taps Create account. */
    private CreateAccount openFromLogin() {
        LoginRegister login = Robolectric.buildActivity(LoginRegister.class).setup().get();
        // Before any login, the login screen's label reads Create account; after one it reads
        // Update account, which the end of the first test checks.
        assertEquals(app.getString(R.string.create_account),
                ((TextView) login.findViewById(R.id.create_account_text)).getText().toString());
        login.findViewById(R.id.create_account_button).performClick();
        return TestHost.follow(login, CreateAccount.class);
    }

    /** Fills the form; state 0 is the "Select your state" entry. */
    private static void fill(CreateAccount screen, String email, int state) {
        ((EditText) screen.findViewById(R.id.email_address)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText("pinot");
        screen.findViewById(R.id.birth_date).performClick();
        // The date picker is a dialog fragment, and it is shown only after the main looper runs.
        idle();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // Months count from 0, so this is 5 January 1980, the date the first test expects in the
        // profile.
        dialog.updateDate(1980, 0, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) screen.findViewById(R.id.location_spinner)).setSelection(state);
        // Idling lets the spinner's selection callback run before the button is tapped.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static AlertDialog dialogAfter(CreateAccount screen) {
        // The screen is reused for several submissions, so the wait is for a dialog other than the
        // last one shown, not for any dialog.
        Dialog before = ShadowAlertDialog.getLatestDialog();
        screen.findViewById(R.id.create_account_button).performClick();
        TestHost.runUntil(() -> ShadowAlertDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void newAccountIsRegisteredAndLogsIn() throws Exception {
        CreateAccount screen = openFromLogin();
        assertEquals(app.getString(R.string.register),
                ((TextView) screen.findViewById(R.id.create_account_text)).getText().toString());
        // State 5 is the entry the server stores as California, as the profile check below shows.
        fill(screen, "cara@example.com", 5);
        // The expected date uses the device's own date format, as the screen does.
        String dob = android.text.format.DateFormat.getDateFormat(app).format(new GregorianCalendar(1980, 0, 5).getTime());
        assertEquals(app.getString(R.string.birth_date_text) + dob,
                ((TextView) screen.findViewById(R.id.birth_date)).getText().toString());
        ((Switch) screen.findViewById(R.id.sync_wines_button)).setChecked(false);
        // the user opens the state list to look, and closes it without picking another
        screen.findViewById(R.id.location_spinner).performClick();
        idle();
        // Closing the list without a pick must leave state 5 selected.
        ShadowListPopupWindow.getLatestListPopupWindow().dismiss();

        AlertDialog dialog = dialogAfter(screen);
        assertEquals(app.getString(R.string.create_account_success), shadowOf(dialog).getTitle().toString());
        assertTrue(app.isLoggedIn());
        // Login is checked on both sides: the app's flag and the server's session for the bridge
        // token.
        assertTrue(server.loggedIn(app.getBridgeToken()));
        String profile = new HttpUtils().getText(ApiUrls.getProfileUrl(app));
        // The profile also records the switch turned off above as Sync wines 0.
        assertTrue(profile, profile.contains("cara@example.com") && profile.contains(dob)
                && profile.contains("California") && profile.contains("<dt>Sync wines</dt><dd>0</dd>"));

        // Confirming the dialog finishes the screen; a new login screen then offers Update
        // account.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        LoginRegister again = Robolectric.buildActivity(LoginRegister.class).setup().get();
        assertEquals(app.getString(R.string.update_account),
                ((TextView) again.findViewById(R.id.create_account_text)).getText().toString());
    }

    @Test
    public void missingStateOrBadEmailIsRefusedWithoutSending() {
        CreateAccount screen = openFromLogin();
        // State 0 is refused first; then an address with no dot after the @ is refused with the
        // e-mail message.
        fill(screen, "dan@example.com", 0);
        assertEquals(app.getString(R.string.registration_error_text), shadowOf(dialogAfter(screen)).getMessage().toString());

        fill(screen, "dan@example", 3);
        assertEquals(app.getString(R.string.please_provide_email), shadowOf(dialogAfter(screen)).getMessage().toString());

        // Neither refusal stores an e-mail, logs in on the server or closes the screen.
        assertNull(app.getEmailAddress());
        assertFalse(server.loggedIn(app.getBridgeToken()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void emailAlreadyTakenShowsTheServersAnswer() throws Exception {
        // Registers the address first from another phone so that the server refuses it here.
        LoginRegisterTest.accountOnAnotherPhone(app, "eve@example.com", "other");
        CreateAccount screen = openFromLogin();
        fill(screen, "eve@example.com", 5);

        AlertDialog dialog = dialogAfter(screen);
        // The dialog title is the server's own message text.
        assertEquals("That e-mail address is already registered", shadowOf(dialog).getTitle().toString());
        assertFalse(app.isLoggedIn());
        assertFalse(server.loggedIn(app.getBridgeToken()));
        // Even after a refusal, confirming the dialog closes the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }
}
