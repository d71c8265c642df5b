/*
 * Shows the splash screen: it makes sure storage write permission is granted, then builds the
 * shared LanroLix instance Sup on an AsyncTask thread and opens Login. When the permission has to
 * be asked for, the task is started from onRequestPermissionsResult once the grant arrives. If
 * construction leaves error code 101, the task sets a toast message and hands off to
 * Sup.error.handleError instead of opening Login. Login copies the static Sup into its own field
 * when it first loads, so the assignment here must finish before Login starts.
 */
package anthropic.trueguide.hrsystem.employee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanrolix.LanroLix;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends AppCompatActivity {

    ImageView splshimg;
    private boolean isLogin=false;
    public String ip1 = "";
    public String instid = "";
    public String instname = "";

    public static SharedPreferences sharedPreferences;
    public static Object logBack;
    public static LanroLix flBack;
    /**
     * Assigned in AsyncTaskSetting.doInBackground and read by Login and the screens after it.
     */
    public static LanroLix Sup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        splshimg = findViewById(R.id.splshimg);

        // Starts setup only when the permission is already granted; otherwise
        // onRequestPermissionsResult starts it after the user grants it.
        if (checkAndRequestPermissions()) {
            new AsyncTaskSetting().execute();
        }
    }

    /**
     * Runs the LanroLix constructor off the UI thread and returns netErr or Success for
     * onPostExecute to act on.
     */
    class AsyncTaskSetting extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            // A value of 9 is lower than the default priority of 0, so this work gives way to the
            // UI thread.
            android.os.Process.setThreadPriority(9);

            Sup = new LanroLix(MainActivity.this);

            // Code 101 after construction is treated as an unreachable server; toastBox and
            // toastMsg are filled so handleError can show the message.
            if (Sup.log.error_code == 101){
                Sup.log.toastBox = true;
                Sup.log.toastMsg = "Unable To Reach Server,Please Check The Internet Connection!!!!";
                return "netErr";
            }
            return "Success";
        }

        protected void onPostExecute(String result) {

            if (progressDialog != null)
            {
                if (progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }

            // netErr passes to the error handler and stays on the splash; Success waits 10 ms on
            // the UI thread, then starts Login without finishing this activity.
            if (result.equalsIgnoreCase("netErr")) {
                Sup.error.handleError(MainActivity.this);
            }
            else if (result.equalsIgnoreCase("Success")) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startActivity(new Intent(getApplicationContext(),Login.class));
            }
        }
    }

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Returns false after asking for a missing permission. Otherwise it checks up to 200 times, a
     * second apart, and exits with status 1 if access is still not granted.
     */
    private boolean checkAndRequestPermissions()
    {
        int ExternalSotrage = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        int ExternalSotrage1 = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (ExternalSotrage1 != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(WRITE_EXTERNAL_STORAGE);
        }
        if (ExternalSotrage != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty())
        {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
            // the answer comes to onRequestPermissionsResult, which goes on once it is granted
            return false;
        }

        // poll once a second, up to 200 times, until the permission is granted
        int wait_loop = 200;
        int ch=0;
        while(wait_loop>0) {
            ch = ContextCompat.checkSelfPermission(this,WRITE_EXTERNAL_STORAGE);

            if(ch==PackageManager.PERMISSION_GRANTED)
                break;
            wait_loop--;
            try {
                Thread.sleep(1*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ch = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        if (ch == PackageManager.PERMISSION_GRANTED) {
            return true;
        }else{
            System.out.println("We are bailing out as permission not granted ");
            System.exit(1);
        }
        return false;
    }

    /**
     * The map starts with the permission marked granted and is then overwritten with the real
     * results. A grant starts AsyncTaskSetting. A denial with a rationale shows a dialog whose OK
     * runs checkAndRequestPermissions again, so a later grant comes back here and starts setup,
     * while Cancel does nothing. A denial without a rationale only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                Map<String, Integer> perms = new HashMap<>();
                perms.put(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);




                    if (perms.get(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || perms.get(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE))
                        {
                            showDialogOK("SMS and Location Services Permission required for this app",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {

                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkAndRequestPermissions();
                                                    break;
                                            }
                                        }
                                    });
                        }
                        else
                        {
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        new AsyncTaskSetting().execute();
                    }
                }
            }
        }

    }
    /**
     * Both buttons share one listener; the caller reacts only to BUTTON_POSITIVE.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    protected void onPause(){

        System.out.println("Activity paused");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
