/*
 * Runs the sign-in screen: the typed or stored mobile number and password are put into a
 * five-table SQL query in TGEmployeeGLB.tlvStr2, which Sup.get_generic_ex runs on an AsyncTask
 * thread. The first result row is copied into TGEmployeeGLB statics and reduced to a result word.
 * On the UI thread, AfterDoInBackground first compares app versions and may stop at a
 * forced-upgrade dialog, then acts on that word with a toast or by opening PreWelComeScreen. All
 * shared state lives on the static Sup, copied from MainActivity.Sup when this class loads, so
 * MainActivity must have built it first.
 */
package anthropic.trueguide.hrsystem.employee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanrolix.TGEmployeeGLB;
import lanrolix.LanroLix;

import trueguidelibrary.TrueGuideLibrary;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class Login extends AppCompatActivity {

    Button loginButton;
    EditText mobnoBox,passwordBox;
    /**
     * Copied once, when the class is initialised; if MainActivity.Sup is reassigned later, this
     * field keeps the old reference.
     */
    public static LanroLix Sup = MainActivity.Sup;
    private boolean isLogin = false;
    public static SharedPreferences sharedPreferences;
    private int login = 0;
    int backpress=0;
    Map<String, Boolean> perm = new HashMap<>();
    List<String> listPermissionsNeeded = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Sup.log.dont_disconnect=true;

        // The boolean result is ignored, so onCreate goes on wiring the screen even while a
        // permission request is still pending.
        checkAndRequestPermissions();

        // Lifts StrictMode thread checks for the UI thread on API levels above GINGERBREAD.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        loginButton = findViewById(R.id.login);

        mobnoBox = findViewById(R.id.mblnumbox);
        passwordBox = findViewById(R.id.password);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mobile number is checked before the password; either one empty after
                // trimming shows a toast and returns before any task is started.
                Sup.loginobj.mobno = mobnoBox.getText().toString().trim();
                if(Sup.loginobj.mobno.length()==0){
                    Toast.makeText(Login.this, "Please enter the main1 id", Toast.LENGTH_LONG).show();
                    return;
                }
                Sup.loginobj.cnfrmpass = passwordBox.getText().toString().trim();
                if(Sup.loginobj.cnfrmpass.length()==0){
                    Toast.makeText(Login.this, "Please enter the password", Toast.LENGTH_LONG).show();
                    return;
                }
                Sup.loginobj.tutil.MobileNumber = Sup.loginobj.mobno;

                System.out.println("mobno"+Sup.loginobj.mobno);

                // Cleared again in onPostExecute once the background login finishes.
                Sup.log.async_on=true;
                new AsyncTaskRunnerLogin().execute();
            }
        });
        // Set before the auto-login click below, because a successful login may call save_config,
        // which needs this path.
        TrueGuideLibrary.configFileName = getFilesDir() + "/TrueGuide/Databases/config.txt";

        isLogin = Sup.isAutoLogin();
        System.out.println("Auto main1 check->"+isLogin);
        // Auto-login fills both boxes from Sup.log and fires the button, so it goes through the
        // same validation and background task as a real tap.
        if(isLogin){
            mobnoBox.setText(Sup.log.MobileNumber);
            passwordBox.setText(Sup.log.Password);
            loginButton.performClick();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        // The settings item is consumed here with no further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // doubles single quotes so a value can sit inside a quoted SQL literal
    private static String sqlQuote(String value) {
        // Example: O'Neil becomes O''Neil, so the quote cannot end the SQL literal early.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs on the AsyncTask thread and returns NoReg, Err, Unapproved, Welcome or an empty string;
     * if Sup or its log or glbObj is missing, it ends the process instead.
     */
    public String Login() {

        if (Sup == null || Sup.log == null || Sup.glbObj == null) {
            System.exit(0);
            return "";
        }

        // Matches the user row by mobile number and password, then joins employee, unit, center
        // and company rows on usrid, unitid, hrcntrid and companyid.
        TGEmployeeGLB.tlvStr2 = "select thrusertbl.usrid,thremployeetbl.status,empid,usrname,thremployeetbl.unitid,thremployeetbl.hrcntrid,thrunittbl.unitname,thrcentertbl.center," +
                "thrcompanytbl.companyname,thrcompanytbl.companyid from " +
                "trueguide.thrusertbl,trueguide.thremployeetbl,trueguide.thrunittbl,trueguide.thrcentertbl,trueguide.thrcompanytbl " +
                "where mobno='" + sqlQuote(Sup.loginobj.mobno) + "' and password='" + sqlQuote(Sup.loginobj.cnfrmpass) + "' and" +
                " thremployeetbl.usrid=thrusertbl.usrid and thrunittbl.unitid=thremployeetbl.unitid and thrcentertbl.hrcntrid=thremployeetbl.hrcntrid and thremployeetbl.companyid=thrcompanytbl.companyid";

        // The outcome is read afterwards from Sup.log.error_code and Sup.glbObj.genMap, not from a
        // return value.
        Sup.get_generic_ex("");

        // Error code 2 maps to NoReg; any other nonzero code maps to Err.
        if (Sup.log.error_code == 2) {
            //reguser_pass not registered.
            return "NoReg";
        }
        if (Sup.log.error_code != 0) {
            return "Err";
        }

        // Keys "1" to "10" follow the ten select columns in order, and only index 0, the first
        // row, is read; the user id is stored both in TGEmployeeGLB and in loginobj.
        TGEmployeeGLB.userid=Sup.loginobj.userid=Sup.glbObj.genMap.get("1").get(0).toString();
        TGEmployeeGLB.status=Sup.glbObj.genMap.get("2").get(0).toString();
        TGEmployeeGLB.empid_cur = Sup.glbObj.genMap.get("3").get(0).toString();
        TGEmployeeGLB.username= Sup.glbObj.genMap.get("4").get(0).toString();
        TGEmployeeGLB.unitid_cur = Sup.glbObj.genMap.get("5").get(0).toString();
        TGEmployeeGLB.hrcntrid_cur = Sup.glbObj.genMap.get("6").get(0).toString();
        TGEmployeeGLB.unitname_cur = Sup.glbObj.genMap.get("7").get(0).toString();
        TGEmployeeGLB.center_name=Sup.glbObj.genMap.get("8").get(0).toString();
        TGEmployeeGLB.company_name=Sup.glbObj.genMap.get("9").get(0).toString();
        TGEmployeeGLB.hrcompanyid_cur=Sup.glbObj.genMap.get("10").get(0).toString();


        Sup.log.error_code = 0;

        // Both sides of & are always evaluated, and parseInt throws on non-numeric text. Example:
        // userid 42 with status 0 gives Unapproved; status 1 gives Welcome; userid 0 or status 2
        // falls through to the empty result.
        if (Integer.parseInt(TGEmployeeGLB.userid) > 0 & Integer.parseInt(TGEmployeeGLB.status) == 0 ) {
            return "Unapproved";
        }

        if (Integer.parseInt(TGEmployeeGLB.userid) > 0 & Integer.parseInt(TGEmployeeGLB.status) == 1) {
            // When file operations are on, the credentials are saved under keys U and P in the
            // config file set up in onCreate.
            if(TrueGuideLibrary.fileOp) {
                //creating the config file
                System.out.println("in here create config file");
                TrueGuideLibrary.configMap.put("U",Sup.loginobj.mobno);
                TrueGuideLibrary.configMap.put("P",Sup.loginobj.cnfrmpass);
                TrueGuideLibrary.save_config();
            }
            return "Welcome";
        }
        return "";
    }

    /**
     * onPreExecute shows the busy dialog; doInBackground clears error_code so a stale code cannot
     * decide the result, then calls Login(); onPostExecute closes the dialog, clears async_on and
     * passes the word to AfterDoInBackground.
     */
    class AsyncTaskRunnerLogin extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        @Override
        protected String doInBackground(String... params) {
            Sup.log.error_code = 0;
            return Login();
        }

        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            Sup.log.async_on = false;
            AfterDoInBackground(result);
        }

        protected void onPreExecute() {
            String message="";
            // Uses Sup.log.busyMsg when it has text, otherwise the default network message.
            if(!Sup.log.busyMsg.isEmpty()){
                message = Sup.log.busyMsg;
            }else{
                message = "Please wait while we load from network";
            }
            progressDialog = ProgressDialog.show(Login.this, message,"loading.. " );
        }
    }

    /**
     * The version check runs before the result is looked at. Example: a database version of 12
     * against a local 10 opens the upgrade dialog and returns, so even Welcome is not acted on; an
     * empty database version skips the check.
     */
    public void AfterDoInBackground(String result)
    {
        System.out.println(" Result in post exeute-->"+result);

        String app_version_in_db = Sup.log.app_version_in_db;



        if(app_version_in_db.length()!=0) {
            int dbint = Integer.parseInt(app_version_in_db);
            int finalversion = Integer.parseInt(Sup.log.version);

            System.out.println("version in libraray====="+finalversion);
            System.out.println("version in db========"+dbint);

            if ((dbint > finalversion)) {
                System.out.println("In here======="+Sup.log.app_link);
                Sup.log.link = Sup.log.app_link;
                UpgradeAlertBoxOpen();
                return;
            }

        }


        // Each result is tested in its own if; an empty result matches none, so nothing is shown.
        if (result.equalsIgnoreCase("Unapproved")) {
            Toast.makeText(Sup, "U r not yet approved", Toast.LENGTH_SHORT).show();
        }

        if (result.equalsIgnoreCase("JoinErr")) {
            Toast.makeText(Sup, "U r not joined to any company a a super visor", Toast.LENGTH_SHORT).show();

        }
        // NoReg shows the same toast as Unapproved and also deletes the saved config when file
        // operations are on.
        if (result.equalsIgnoreCase("Error") || result.equalsIgnoreCase("NoReg")) {
            Toast.makeText(Sup, "U r not yet approved", Toast.LENGTH_SHORT).show();
            if(TrueGuideLibrary.fileOp == true){
                TrueGuideLibrary.deleteConfig();
            }
        }
        if (result.equalsIgnoreCase("Otp")) {
        }
        if (result.equalsIgnoreCase("OtpPass")) {
        }

        if (result.equalsIgnoreCase("RoleReg")) {
            Sup.error.handleError(getApplicationContext());
        }
        if (result.equalsIgnoreCase("Err")) {
            Toast.makeText(Sup,"Something went wrong",Toast.LENGTH_SHORT).show();
        }
        // PreWelComeScreen is started without finishing this activity.
        if (result.equalsIgnoreCase("Welcome")) {
            Sup.log.dont_disconnect = true;
            Intent in = new Intent(this,PreWelComeScreen.class);
            startActivity(in);
        }
    }

    /**
     * The dialog cannot be cancelled, and its only button opens Sup.log.link with ACTION_VIEW,
     * clears the task on JELLY_BEAN and later, then exits the process.
     */
    public void UpgradeAlertBoxOpen() {
        backpress=2;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Upgrade");
        builder.setMessage(Sup.log.UpgradeErrorString).setCancelable(false).setPositiveButton("Upgrade",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(Sup.log.link));
                        startActivity(i);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            finishAffinity();
                        }
                        System.exit(0);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Request code sent by checkAndRequestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                if (grantResults.length > 0) {
                    for (int i=0; i < permissions.length ; i++)
                    {
                        System.out.println( "Permissions=" +permissions[i]);

                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]) || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                showDialogOK("SMS and Location Services Permission required for this app",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        System.exit(1);
                                                }
                                            }
                                        });
                            } else {
                                Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * The same listener serves both buttons, so callers tell them apart by the which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    /**
     * Returns false right after asking for a missing permission, and the answer goes to
     * onRequestPermissionsResult. Otherwise it checks up to 200 times, sleeping a second between
     * checks, and ends the process with status 1 if storage access is still not granted.
     */
    private  boolean checkAndRequestPermissions()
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
            // the answer comes to onRequestPermissionsResult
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
     * Back ends the whole process instead of returning to the previous screen.
     */
    @Override
    public void onBackPressed() {
        System.exit(0);
    }

}
