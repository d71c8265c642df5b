package anthropic.trueguide.hrsystem.employee;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// The app's start under Robolectric, its host here (not one of the tests; see README): launches
// MainActivity as the launcher does, against the database that the settings name, and prints what
// the screens show. With -Dmobno=... -Dpassword=... it logs in and shows the day's shift.
public class StartApp extends AppTestBase {

    // not annotated, so that the start leaves the database as it stands
    @Override
    public void emptyTables() {
    }

    @Test
    public void start() {
        MainActivity main = splash();
        if (MainActivity.Sup.log.error_code != 0) {
            System.out.println("Splash: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        Login login = next(main, Login.class);
        System.out.println("Login: mobile number [" + text(login, R.id.mblnumbox) + "], password, button " + text(login, R.id.login));
        if (System.getProperty("mobno") != null) {
            type(login, System.getProperty("mobno"), System.getProperty("password", ""));
            if (shadowOf(login).peekNextStartedActivity() == null) {
                System.out.println("Login: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            PreWelComeScreen screen = next(login, PreWelComeScreen.class);
            for (int id : new int[] {R.id.Dt, R.id.Shift, R.id.Week, R.id.fbacktxt}) {
                System.out.println("Shift screen: " + text(screen, id));
            }
        }
    }
}
