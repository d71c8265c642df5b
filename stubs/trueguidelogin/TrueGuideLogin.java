/*
 * Stand-in for the maker's login library trueguidelogin.TrueGuideLogin, which can't be had. It holds
 * the login fields and answers auto-login from the config file that TrueGuideLibrary.save_config()
 * writes. Only the members that the app calls are here.
 */
package trueguidelogin;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import trueguidelibrary.TrueGuideLibrary;

public class TrueGuideLogin {

    public TrueGuideLibrary tutil;
    public String mobno = "";
    public String cnfrmpass = "";
    public String userid = "";

    public TrueGuideLogin(TrueGuideLibrary tutil) {
        this.tutil = tutil;
    }

    // the stand-in keeps no database of its own, only the config file: make its folder
    public void InitDbHandler(Context context) {
        new File(TrueGuideLibrary.configFileName).getParentFile().mkdirs();
    }

    public boolean isAutoLogin() {
        Properties config = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(TrueGuideLibrary.configFileName))) {
            config.load(in);
        } catch (IOException e) {
            return false;
        }
        String mobileNumber = config.getProperty("U");
        String password = config.getProperty("P");
        if (mobileNumber == null || password == null) {
            return false;
        }
        tutil.MobileNumber = mobileNumber;
        tutil.Password = password;
        return true;
    }
}
