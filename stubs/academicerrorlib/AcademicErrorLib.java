/*
 * Stand-in for the maker's error library academicerrorlib.AcademicErrorLib, which can't be had:
 * it shows the library's pending message as a toast. Only the members that the app calls are here.
 */
package academicerrorlib;

import android.content.Context;
import android.widget.Toast;

import trueguidelibrary.TrueGuideLibrary;

public class AcademicErrorLib {

    private final TrueGuideLibrary tutil;

    public AcademicErrorLib(TrueGuideLibrary tutil) {
        this.tutil = tutil;
    }

    public void handleError(Context context) {
        if (tutil.toastBox) {
            Toast.makeText(context, tutil.toastMsg, Toast.LENGTH_LONG).show();
            tutil.toastBox = false;
        }
    }
}
