/*
 * Drives the app under Robolectric against a real PostgreSQL database and gives subclasses the
 * steps to reach and work its screens. Before each test it grants storage permission, sends
 * AsyncTask work to a paused executor and empties the tables. After each test it clears the
 * trueguide.* system properties and closes its JDBC connection. A test starts with splash or
 * startApp, moves on with next to build each activity the previous one launched, and calls settle
 * after any action that starts background work. employee and insert seed rows through the test's
 * own connection db.
 */
package anthropic.trueguide.hrsystem.employee;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Starts the app as its launcher does, against the PostgreSQL that .ci/run starts.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * AsyncTasks queue here instead of running, so a test decides when background work happens;
     * settle drains the queue and hasQueuedTasks shows whether anything was sent.
     */
    final PausedExecutorService background = new PausedExecutorService();
    Connection db;

    @Before
    public void setUpApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // This must happen before any activity is built, or tasks started during onCreate would
        // run outside the test's control.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    // the tests' own database, which .ci/run makes beside the app's; each test begins with empty tables
    @Before
    public void emptyTables() throws SQLException {
        String url = "jdbc:postgresql://localhost:55432/trueguide_test";
        // TrueGuideLibrary reads trueguide.db.url when it connects, so the app works on the same
        // database that this connection empties and seeds.
        System.setProperty("trueguide.db.url", url);
        db = DriverManager.getConnection(url, "trueguide", "trueguide");
        // restart identity resets the serial columns, so the first row of each table gets id 1 in
        // every test; the login test relies on this when it expects ids of "1".
        db.createStatement().execute("truncate trueguide.thrusertbl, trueguide.thremployeetbl, trueguide.thrunittbl,"
                + " trueguide.thrcentertbl, trueguide.thrcompanytbl, trueguide.thremployeeweekoffshifttbl restart identity");
    }

    @After
    public void tearDownApp() throws SQLException {
        // Properties a test set, such as the published app version or the server folder, would
        // otherwise leak into the next test in the same JVM.
        System.getProperties().stringPropertyNames().stream().filter(p -> p.startsWith("trueguide.")).forEach(System::clearProperty);
        if (db != null) {
            db.close();
        }
    }

    // runs the AsyncTasks that the app started, then what they post back
    void settle() {
        // This loops because a result posted to the main looper can start another AsyncTask; it
        // stops only once a pass leaves the executor empty.
        while (background.hasQueuedTasks()) {
            background.runAll();
            shadowOf(getMainLooper()).idle();
        }
        // Runs pending main-thread messages even when no task was ever queued.
        shadowOf(getMainLooper()).idle();
    }

    MainActivity splash() {
        // setup takes the activity through create, start and resume, and settle then finishes the
        // splash's background load.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // each start of the app is a new process on a device, where these statics begin anew
        Login.Sup = MainActivity.Sup;
        // Without these copies, Login and PreWelComeScreen would keep the instance from an earlier
        // start in the same JVM instead of the one this splash built.
        PreWelComeScreen.Sup = MainActivity.Sup;
        return main;
    }

    Login startApp() {
        return next(splash(), Login.class);
    }

    <T extends Activity> T next(Activity from, Class<T> type) {
        // The intent is removed once read, so each call sees the next launch. If nothing was
        // launched, intent is null and the test errors on the line below.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the intent passes the launcher's extras on to the new activity.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    void type(Login login, String mobileNumber, String password) {
        ((TextView) login.findViewById(R.id.mblnumbox)).setText(mobileNumber);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        // The click only queues the request; settle completes it, so its toast or next intent is
        // ready to check.
        login.findViewById(R.id.login).performClick();
        settle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // a user, their employee row (shift on 2026-12-18) and its unit, centre and company; returns empid
    int employee(String mobileNumber, String password, int status, int shift, int weekoff) throws SQLException {
        // Each call also inserts its own unit, centre and company. After the truncate, the n-th
        // call therefore gets id n in every table.
        int user = insert("insert into trueguide.thrusertbl(usrname, mobno, password) values (?, ?, ?) returning usrid",
                "Asha " + mobileNumber, mobileNumber, password);
        int unit = insert("insert into trueguide.thrunittbl(unitname) values (?) returning unitid", "Packing");
        int centre = insert("insert into trueguide.thrcentertbl(center) values (?) returning hrcntrid", "North");
        int company = insert("insert into trueguide.thrcompanytbl(companyname) values (?) returning companyid", "Acme & Sons");
        // status, shift and weekoff are stored as given; updt is the fixed date that the shift
        // screen later shows.
        return insert("insert into trueguide.thremployeetbl(usrid, status, unitid, hrcntrid, companyid, shift, weekoff, updt)"
                + " values (?, ?, ?, ?, ?, ?, ?, date '2026-12-18') returning empid", user, status, unit, centre, company, shift, weekoff);
    }

    /**
     * Values bind to the placeholders in order; JDBC parameters count from 1.
     */
    int insert(String sql, Object... values) throws SQLException {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            // executeQuery needs a result set, so each statement must end with returning. Only the
            // first column of the first row is returned.
            ResultSet rs = st.executeQuery();
            // If no row came back, getInt throws SQLException.
            rs.next();
            return rs.getInt(1);
        }
    }
}
