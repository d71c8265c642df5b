/*
 * Shows the signed-in employee's shift, week-off flag and date, and lets them mark that date as
 * present, absent or on leave. On creation the screen wires three buttons and starts
 * Get_My_Shift_Details. That task reads shift, weekoff and updt from the employee table, then the
 * stored stat for that date, and fills shift_cur, weekoff_cur, updt_cur and feed_back.
 * Submit_feedback later reuses those fields to upsert the day's row. Both tasks reach the backend
 * through the shared static Sup, and a back press asks for confirmation before ending the process.
 */
package anthropic.trueguide.hrsystem.employee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import lanrolix.TGEmployeeGLB;
import lanrolix.LanroLix;

public class PreWelComeScreen extends AppCompatActivity {
    /**
     * This static reference is copied when the class is initialised, so it holds whatever
     * MainActivity.Sup was at that moment.
     */
    public static LanroLix Sup=MainActivity.Sup;
    TextView Dt;
    TextView Shift;
    TextView Week;
    TextView fbacktxt;
    Button present;
    Button abscent;
    Button leave;
    /**
     * These are filled by Get_My_Shift_Details and read by Submit_feedback; updt_cur stays empty
     * until a load succeeds, and Submit_feedback treats an empty updt_cur as no data.
     */
    public String shift_cur="";
    public String weekoff_cur="";
    public String updt_cur="";
    public String feed_back="";
    /**
     * The button pressed last sets these flags; Submit_feedback reads them in the background to
     * choose stat and again afterwards to choose the label.
     */
    public boolean pr=false;
    public boolean ab=false;
    public boolean lv=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_wel_come_screen);
        Sup.log.dont_disconnect=false;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Dt= findViewById(R.id.Dt);
        Shift= findViewById(R.id.Shift);
        Week= findViewById(R.id.Week);
        fbacktxt= findViewById(R.id.fbacktxt);
        present= findViewById(R.id.present);
        abscent= findViewById(R.id.abscent);
        leave= findViewById(R.id.leave);
        // Each button clears the other two flags before submitting, so val in Submit_feedback
        // comes from a single flag.
        present.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pr=true;
                ab=false;
                lv=false;
                new Submit_feedback().execute();
            }
        });
        abscent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ab=true;
                lv=false;
                pr=false;
                new Submit_feedback().execute();
            }
        });
        leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lv=true;
                pr=false;
                ab=false;
                new Submit_feedback().execute();
            }
        });
        // This load supplies the date and shift that the buttons mark; until it succeeds, every
        // submit returns NODATA.
        new Get_My_Shift_Details().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The id is read but not used, so every item falls through to the default handling.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed(){
        // Back never leaves the screen directly; it only opens the exit confirmation.
        AlertBoxOpen();
    }
    public void AlertBoxOpen(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Message");
        builder.setMessage("Do You Really Want To Exit???")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // finishAffinity exists only from API 16, so older devices go straight to
                        // System.exit, which ends the whole process.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                            finishAffinity();
                        }
                        System.exit(0);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }
    class Get_My_Shift_Details extends AsyncTask<String,String,String> {
        ProgressDialog progressDialog;
        @Override
        protected String doInBackground(String... strings) {
            Sup.log.error_code = 0;
            // The query text is passed through the static tlvStr2 rather than as an argument, and
            // it is set immediately before each get_generic_ex call.
            TGEmployeeGLB.tlvStr2 = "select shift,weekoff,updt from trueguide.thremployeetbl where empid='" + Sup.glbObj.empid_cur + "'";
            Sup.get_generic_ex("");
            // An error_code of 2 marks an empty result and becomes NODATA; any other non-zero code
            // becomes ERROR.
            if (Sup.log.error_code == 2) return "NODATA";
            if (Sup.log.error_code != 0) return "ERROR";
            // The genMap keys follow the position of the selected columns ("1" shift, "2" weekoff,
            // "3" updt), and only the first row is read.
            shift_cur = Sup.glbObj.genMap.get("1").get(0).toString();
            weekoff_cur = Sup.glbObj.genMap.get("2").get(0).toString();
            updt_cur = Sup.glbObj.genMap.get("3").get(0).toString();
            // The stored stat is looked up by the date just read, so this second query depends on
            // the first one succeeding.
            TGEmployeeGLB.tlvStr2 = "select stat from trueguide.thremployeeweekoffshifttbl where dt='" + updt_cur + "' and empid='" + Sup.glbObj.empid_cur + "'";
            Sup.get_generic_ex("");
            // no feedback row yet for this date
            if (Sup.log.error_code == 2) {
                feed_back = "-";
                Sup.log.error_code = 0;
            }
            if (Sup.log.error_code != 0) return "ERROR";
            // The dash marks that no row exists; otherwise genMap now holds this query's stat
            // column under "1", replacing the shift value read above.
            if (!feed_back.equalsIgnoreCase("-")) {
                feed_back = Sup.glbObj.genMap.get("1").get(0).toString();
            }
            return "SUCCESS";
        }
        @Override
        protected void onPostExecute(String s) {
            if(progressDialog!=null&&progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Sup.log.async_on=false;
            if(s.equalsIgnoreCase("NODATA")){
                Toast.makeText(PreWelComeScreen.this, "NO DATA FOUND", Toast.LENGTH_SHORT).show();
                Dt.setText("Date:"+"NA"+"/"+"NA"+"/"+"NA");
                Shift.setText("Shift:"+"NA");
                Week.setText("WeekOff:"+"NA");
                fbacktxt.setText("-");
            }
            if(s.equalsIgnoreCase("ERROR")){
                Toast.makeText(PreWelComeScreen.this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
            }
            // Codes other than 0 and 1 leave a field with its previous text; for example, a shift
            // of "2" leaves Shift unchanged.
            if(s.equalsIgnoreCase("SUCCESS")){
                Dt.setText("Date:"+updt_cur);
                if(shift_cur.equalsIgnoreCase("0")){
                    Shift.setText("Shift: DAY SHIFT");
                }
                if(shift_cur.equalsIgnoreCase("1")){
                    Shift.setText("Shift: NIGHT SHIFT");
                }
                if(weekoff_cur.equalsIgnoreCase("0")){
                    Week.setText("WeekOff: NO ");
                }
                if(weekoff_cur.equalsIgnoreCase("1")){
                    Week.setText("WeekOff: YES");
                }
                if(feed_back.equalsIgnoreCase("1")){
                    fbacktxt.setText("PRESENT");
                }
                else if(feed_back.equalsIgnoreCase("0")){
                    fbacktxt.setText("ABSCENT");
                }
                else if(feed_back.equalsIgnoreCase("-1")){
                    fbacktxt.setText("ON LEAVE");
                }
                else{
                    fbacktxt.setText(feed_back);
                }
            }
        }
        @Override
        protected void onPreExecute() {
            String msg="Please wait while we load from network";
            // A non-empty shared busyMsg replaces the default progress title.
            if(!Sup.log.busyMsg.isEmpty()){
                msg=Sup.log.busyMsg;
            }
            progressDialog=ProgressDialog.show(PreWelComeScreen.this,msg,"loading.. ");
        }
    }
    class Submit_feedback extends AsyncTask<String,String,String> {
        ProgressDialog progressDialog;
        @Override
        protected String doInBackground(String... strings) {
            Sup.log.error_code = 0;
            // the day's shift was not found: nothing to mark
            if (updt_cur.isEmpty()) return "NODATA";
            // stat: 1 present, 0 absent, -1 leave
            String val="";
            if(pr){
                val="1";
            }
            if(ab){
                val="0";
            }
            if(lv){
                val="-1";
            }
            // The key joins the employee id and date; for example, empid 17 with date D gives
            // "17-D", so marking the same date twice lands in the conflict branch.
            String key = Sup.glbObj.empid_cur+"-"+updt_cur;
            // On conflict only stat is rewritten, so shift and weekoff keep the values from the
            // first insert for that key.
            String upsql = "insert into trueguide.thremployeeweekoffshifttbl(empid,dt,shift,weekoff,stat,key) values('"+Sup.glbObj.empid_cur+"','"+updt_cur+"','"+shift_cur+"','"+weekoff_cur+"','"+val+
                    "','"+key+"') on conflict (key) do update set stat='" + val+ "'";
            Sup.non_select(upsql);
            if (Sup.log.error_code == 2) return "NODATA";
            if (Sup.log.error_code != 0) return "ERROR";
            return "SUCCESS";
        }
        @Override
        protected void onPostExecute(String s) {
            if(progressDialog!=null&&progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Sup.log.async_on=false;
            if(s.equalsIgnoreCase("NODATA")){
                Toast.makeText(PreWelComeScreen.this, "NO DATA FOUND", Toast.LENGTH_SHORT).show();
            }
            if(s.equalsIgnoreCase("ERROR")){
                Toast.makeText(PreWelComeScreen.this, "Something Went Wrong", Toast.LENGTH_SHORT).show();
            }
            if(s.equalsIgnoreCase("SUCCESS")){
                // The label is chosen from the same flags that chose val, so it matches what was
                // sent.
                if(pr){
                    fbacktxt.setText("PRESENT");
                }
                if(ab){
                    fbacktxt.setText("ABSCENT");
                }
                if(lv){
                    fbacktxt.setText("ON LEAVE");
                }
                Toast.makeText(PreWelComeScreen.this, "FeedBack Added Successfull", Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected void onPreExecute() {
            String msg="Please wait while we load from network";
            if(!Sup.log.busyMsg.isEmpty()){
                msg=Sup.log.busyMsg;
            }
            progressDialog=ProgressDialog.show(PreWelComeScreen.this,msg,"loading.. ");
        }
    }
}
