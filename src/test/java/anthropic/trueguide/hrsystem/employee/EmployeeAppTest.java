/*
 * Tests the app end to end through its screens: the splash, the login and the day's shift screen,
 * each against rows seeded for that test. A test seeds employees, starts the app, types
 * credentials, then checks toasts, view text, launched intents, the TGEmployeeGLB statics and the
 * rows the app writes. Some tests change trueguide.* properties to make the server unreachable or
 * to publish a newer version; tearDownApp clears these afterwards.
 */
package anthropic.trueguide.hrsystem.employee;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import lanrolix.TGEmployeeGLB;

public class EmployeeAppTest extends AppTestBase {

    @Test
    public void appStartShowsTheSplashThenLogin() {
        MainActivity main = splash();
        // The splash image must have a drawable loaded.
        assertNotNull(((ImageView) main.findViewById(R.id.splshimg)).getDrawable());
        // Error code 0 shows the splash's load from the server succeeded.
        assertEquals(0, MainActivity.Sup.log.error_code);
        assertNotNull(MainActivity.Sup.loginobj);
        assertNotNull(MainActivity.Sup.error);

        Login login = next(main, Login.class);
        assertEquals("", text(login, R.id.mblnumbox));
        assertEquals("", text(login, R.id.password));
        assertEquals("Login", text(login, R.id.login));
        RoboMenu menu = new RoboMenu(login);
        login.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
    }

    @Test
    public void withoutTheStoragePermissionTheSplashAsksAndGoesOnOnceGranted() {
        // This undoes the grant made in setUpApp for this test only.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing goes to the server until the permission is granted.
        assertFalse(background.hasQueuedTasks());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Feeds the activity the answer the system would give once the user grants the permission.
        main.onRequestPermissionsResult(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS,
                new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        // The test built MainActivity itself instead of calling splash, so it copies Sup by hand
        // before Login starts.
        Login.Sup = MainActivity.Sup;
        next(main, Login.class);
    }

    @Test
    public void onlyAnApprovedEmployeeWithTheRightPasswordLogsIn() throws SQLException {
        // Status 1 is approved and 0 is not, as the refused attempts below show.
        int empid = employee("9000000001", "secret", 1, 0, 0);
        employee("9000000002", "wait", 0, 0, 0);
        // The apostrophe checks that a quote in a password still matches; the later login with it
        // succeeds.
        employee("9000000003", "it's", 1, 0, 0);
        Login login = startApp();

        // An unknown number, a wrong password and an unapproved user all get the same toast and
        // stay on the login screen.
        String[][] refused = {{"9999999999", "secret"}, {"9000000001", "wrong"}, {"9000000002", "wait"}};
        for (String[] attempt : refused) {
            int toasts = ShadowToast.shownToastCount();
            type(login, attempt[0], attempt[1]);
            // Exactly one toast per attempt.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("U r not yet approved", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).getNextStartedActivity());
        }

        type(login, "9000000003", "it's");
        // Reading the intent also removes it, so the next login's intent is the one that next
        // checks.
        assertEquals(PreWelComeScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        type(login, "9000000001", "secret");
        next(login, PreWelComeScreen.class);
        // The app keeps these as strings. Each id is "1" because the identities restart and this
        // was the first employee call.
        assertEquals(String.valueOf(empid), TGEmployeeGLB.empid_cur);
        assertEquals("1", TGEmployeeGLB.userid);
        assertEquals("Asha 9000000001", TGEmployeeGLB.username);
        assertEquals("1", TGEmployeeGLB.unitid_cur);
        assertEquals("Packing", TGEmployeeGLB.unitname_cur);
        assertEquals("1", TGEmployeeGLB.hrcntrid_cur);
        assertEquals("North", TGEmployeeGLB.center_name);
        assertEquals("1", TGEmployeeGLB.hrcompanyid_cur);
        assertEquals("Acme & Sons", TGEmployeeGLB.company_name);
    }

    @Test
    public void anEmptyFieldIsToldAndNothingIsSent() {
        Login login = startApp();
        login.findViewById(R.id.login).performClick();
        // The toast text is checked exactly as the app spells it.
        assertEquals("Please enter the main1 id", ShadowToast.getTextOfLatestToast());
        // An empty field stops the request before any task is queued.
        assertFalse(background.hasQueuedTasks());

        ((TextView) login.findViewById(R.id.mblnumbox)).setText("9000000001");
        login.findViewById(R.id.login).performClick();
        assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast());
        assertFalse(background.hasQueuedTasks());
    }

    @Test
    public void theShiftScreenShowsTheDaysShiftAndFeedback() throws SQLException {
        employee("9000000001", "day", 1, 0, 0);
        int night = employee("9000000002", "night", 1, 1, 1);
        // Stat -1 marks the day as leave for this employee; insert needs a returning clause, hence
        // returning stat.
        insert("insert into trueguide.thremployeeweekoffshifttbl(empid, dt, stat, key) values (?, date '2026-12-18', -1, ?) returning stat",
                night, night + "-2026-12-18");
        int gone = employee("9000000003", "gone", 1, 0, 0);
        Login login = startApp();

        type(login, "9000000001", "day");
        PreWelComeScreen screen = next(login, PreWelComeScreen.class);
        // The date shown comes from the employee row's updt.
        assertEquals("Date:2026-12-18", text(screen, R.id.Dt));
        assertEquals("Shift: DAY SHIFT", text(screen, R.id.Shift));
        // The trailing space is part of the app's text.
        assertEquals("WeekOff: NO ", text(screen, R.id.Week));
        assertEquals("-", text(screen, R.id.fbacktxt));

        type(login, "9000000002", "night");
        screen = next(login, PreWelComeScreen.class);
        // Shift 1 shows as night and weekoff 1 as YES, while the feedback row's stat -1 shows as
        // ON LEAVE.
        assertEquals("Shift: NIGHT SHIFT", text(screen, R.id.Shift));
        assertEquals("WeekOff: YES", text(screen, R.id.Week));
        assertEquals("ON LEAVE", text(screen, R.id.fbacktxt));

        // the employee's row is gone by the time the screen asks for it
        type(login, "9000000003", "gone");
        // The login has finished and its intent is queued, but the screen is built only by next,
        // so its own query finds no row.
        db.createStatement().execute("delete from trueguide.thremployeetbl where empid = " + gone);
        screen = next(login, PreWelComeScreen.class);
        assertEquals("NO DATA FOUND", ShadowToast.getTextOfLatestToast());
        assertEquals("Date:NA/NA/NA", text(screen, R.id.Dt));
        assertEquals("Shift:NA", text(screen, R.id.Shift));
        assertEquals("WeekOff:NA", text(screen, R.id.Week));
        // Pressing a button with no data gives the same toast and leaves the feedback at "-".
        screen.findViewById(R.id.present).performClick();
        settle();
        assertEquals("NO DATA FOUND", ShadowToast.getTextOfLatestToast());
        assertEquals("-", text(screen, R.id.fbacktxt));
    }

    @Test
    public void eachPressMarksTheDaysOneRow() throws SQLException {
        int empid = employee("9000000001", "secret", 1, 0, 0);
        Login login = startApp();
        type(login, "9000000001", "secret");
        PreWelComeScreen screen = next(login, PreWelComeScreen.class);

        int[] buttons = {R.id.present, R.id.abscent, R.id.leave};
        String[] labels = {"PRESENT", "ABSCENT", "ON LEAVE"};
        // The stat each button should store, in the same order as buttons and labels.
        int[] stats = {1, 0, -1};
        for (int i = 0; i < buttons.length; i++) {
            // Resetting makes the latest toast the one from this press.
            ShadowToast.reset();
            screen.findViewById(buttons[i]).performClick();
            settle();
            assertEquals(labels[i], text(screen, R.id.fbacktxt));
            assertEquals("FeedBack Added Successfull", ShadowToast.getTextOfLatestToast());
            ResultSet rs = db.createStatement().executeQuery(
                    "select count(*), min(stat), min(dt)::text from trueguide.thremployeeweekoffshifttbl where empid = " + empid);
            rs.next();
            // The count stays 1 after every press, so a press replaces the day's row instead of
            // adding another.
            assertEquals(1, rs.getInt(1));
            assertEquals(stats[i], rs.getInt(2));
            assertEquals("2026-12-18", rs.getString(3));
        }
    }

    @Test
    public void aSuccessfulLoginLogsInByItselfAtTheNextStartUntilOneFails() throws SQLException {
        employee("9000000001", "secret", 1, 0, 0);
        Login first = startApp();
        type(first, "9000000001", "secret");
        next(first, PreWelComeScreen.class);
        // the saved login stays in the app's own folder
        assertTrue(new File(first.getFilesDir(), "TrueGuide/Databases/config.txt").exists());

        // The second start fills the fields from the saved login and moves on without typing, so
        // next finds the launch.
        Login again = startApp();
        assertEquals("9000000001", text(again, R.id.mblnumbox));
        assertEquals("secret", text(again, R.id.password));
        next(again, PreWelComeScreen.class);

        // A failed login here must stop the next start from logging in by itself.
        type(again, "9000000001", "wrong");
        Login afterFailure = startApp();
        assertEquals("", text(afterFailure, R.id.mblnumbox));
        assertNull(shadowOf(afterFailure).getNextStartedActivity());
    }

    @Test
    public void anUnreachableServerIsTold() throws SQLException {
        // setProperty returns the previous value, the test database URL, which is kept to be
        // restored. Nothing listens on port 1, so the connection fails.
        String server = System.setProperty("trueguide.db.url", "jdbc:postgresql://localhost:1/trueguide");
        MainActivity main = splash();
        assertEquals("Unable To Reach Server,Please Check The Internet Connection!!!!", ShadowToast.getTextOfLatestToast());
        // The splash stays put when the server can't be reached.
        assertNull(shadowOf(main).getNextStartedActivity());

        // the server goes away after the splash
        System.setProperty("trueguide.db.url", server);
        employee("9000000001", "secret", 1, 0, 0);
        Login login = startApp();
        // Ends every other session on the test database while keeping the test's own; the app's
        // login request then fails with the toast below.
        db.createStatement().execute("select pg_terminate_backend(pid) from pg_stat_activity"
                + " where datname = 'trueguide_test' and pid <> pg_backend_pid()");
        type(login, "9000000001", "secret");
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aNewerPublishedVersionAsksForAnUpgrade() throws SQLException {
        employee("9000000001", "secret", 1, 0, 0);
        // Set before startApp so that the start which follows sees a published version.
        System.setProperty("trueguide.app.version", "3");
        System.setProperty("trueguide.upgrade.message", "Version 3 is out");
        Login login = startApp();
        type(login, "9000000001", "secret");
        // A newer published version shows this dialog instead of moving on.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgrade", shadowOf(dialog).getTitle().toString());
        assertEquals("Version 3 is out", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Version "0" is not newer than the app, so the login goes through.
        System.setProperty("trueguide.app.version", "0");
        login = startApp();
        type(login, "9000000001", "secret");
        next(login, PreWelComeScreen.class);
    }

    @Test
    public void backOnTheShiftScreenAsksBeforeExit() throws SQLException {
        employee("9000000001", "secret", 1, 0, 0);
        Login login = startApp();
        type(login, "9000000001", "secret");
        PreWelComeScreen screen = next(login, PreWelComeScreen.class);

        // Back shows a confirmation dialog instead of leaving.
        screen.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do You Really Want To Exit???", shadowOf(dialog).getMessage().toString());
        // The negative answer closes the dialog and the screen keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
    }
}
