/*
 * Stand-in for the maker's network library trueguidelibrary.TrueGuideLibrary together with the
 * TrueGuide server behind it, neither of which can be had. It does the server's work itself: SQL
 * on PostgreSQL over JDBC, and files under a folder of this machine. Only the members that the
 * app calls are here. Settings (Java system properties; the defaults point at this machine):
 *   trueguide.db.url, trueguide.db.user, trueguide.db.password   the server's database
 *   trueguide.server.dir                                          the folder that server paths lie under
 *   trueguide.app.version, trueguide.app.link, trueguide.upgrade.message
 *                                        the app version that the server publishes (empty: none), its link and message
 */
package trueguidelibrary;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TrueGuideLibrary {

    public static String configFileName = "";
    public static boolean fileOp = true;
    public static Map<String, String> configMap = new HashMap<>();
    public static int tgVer = 0;

    public int error_code = 0;
    public String rcv_buff = "";
    public String delim = "\\.";
    public boolean skip_comp = false;   // the stand-in compresses nothing
    public boolean dont_disconnect = false;
    public boolean async_on = false;
    public String busyMsg = "";
    public String MobileNumber = "";
    public String Password = "";
    public String version = "";
    public String app_version_in_db;
    public String app_link;
    public String link = "";
    public String UpgradeErrorString;
    public boolean toastBox = false;
    public String toastMsg = "";

    private Connection connection;
    private Path uploadPath;
    private byte[] fetched = new byte[0];

    public TrueGuideLibrary(String configPath) {
        configFileName = configPath;
        app_version_in_db = setting("trueguide.app.version", "");
        app_link = setting("trueguide.app.link", "");
        UpgradeErrorString = setting("trueguide.upgrade.message", "A new version of the app is out: please upgrade.");
        connect();
    }

    private static String setting(String name, String otherwise) {
        return System.getProperty(name, otherwise);
    }

    private boolean connect() {
        try {
            connection = DriverManager.getConnection(setting("trueguide.db.url", "jdbc:postgresql://localhost:55432/trueguide"),
                    setting("trueguide.db.user", "trueguide"), setting("trueguide.db.password", "trueguide"));
            return true;
        } catch (SQLException e) {
            error_code = 101;
            println("server not reachable: " + e.getMessage());
            return false;
        }
    }

    public static void addVersionInfo(String lib, String ver) {
        System.out.println("library " + lib + " version " + ver);
    }

    public static void save_config() {
        Properties config = new Properties();
        config.putAll(configMap);
        try (Writer out = Files.newBufferedWriter(Paths.get(configFileName))) {
            config.store(out, null);
        } catch (IOException e) {
            System.out.println("config not saved: " + e);
        }
    }

    public static void deleteConfig() {
        configMap.clear();
        try {
            Files.deleteIfExists(Paths.get(configFileName));
        } catch (IOException e) {
            System.out.println("config not deleted: " + e);
        }
    }

    public void println(String s) {
        System.out.println(s);
    }

    public String do_all_network_thread(int reqType, String tlv) {
        performFulloperation(reqType, tlv.length(), tlv);
        return rcv_buff;
    }

    /*
     * One request to the server. 709 and 714 run SQL; 557 names the server file that sendImage
     * uploads to, 1002 runs such an uploaded file as SQL, 558 fetches a server file for
     * save_image_replace. The reply in rcv_buff lists the rows, each "record#r" followed by one
     * field "r^c_c#value" a column c; error_code 2 means no row, 101 no server, 1 a failed request.
     */
    public void performFulloperation(int reqType, int len, String tlv) {
        String req = tlv.substring(0, len);
        error_code = 0;
        rcv_buff = "";
        if (connection == null && !connect()) {
            rcv_buff = "ErrorCode#101";
            return;
        }
        try {
            if (reqType == 709 || reqType == 714) {
                runSql(req);
            } else if (reqType == 557) {
                uploadPath = serverPath(req);
            } else if (reqType == 1002) {
                runUploaded(uploadPath.resolveSibling(req));
            } else if (reqType == 558) {
                Path file = serverPath(req);
                if (Files.exists(file)) {
                    fetched = Files.readAllBytes(file);
                } else {
                    fail(2, "no file " + req);
                }
            } else {
                fail(1, "unknown request " + reqType);
            }
        } catch (SQLException | IOException e) {
            fail(1, e.getMessage());
        } finally {
            if (!dont_disconnect) {
                disconnect();
            }
        }
    }

    private void fail(int code, String why) {
        error_code = code;
        rcv_buff = "ErrorCode#" + code;
        println("request failed (" + code + "): " + why);
    }

    private void disconnect() {
        try {
            connection.close();
        } catch (SQLException e) {
            println("disconnect: " + e.getMessage());
        }
        connection = null;
    }

    private Path serverPath(String path) {
        return Paths.get(setting("trueguide.server.dir", System.getProperty("java.io.tmpdir") + "/trueguide-server"), path).normalize();
    }

    private void runSql(String sql) throws SQLException {
        try (Statement st = connection.createStatement()) {
            StringBuilder reply = new StringBuilder();
            int rows = 0;
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    rows++;
                    reply.append(rows == 1 ? "" : "&").append("record#").append(rows);
                    for (int c = 1; c <= columns; c++) {
                        reply.append('&').append(rows).append('^').append(c).append('_').append(c).append('#').append(encode(rs.getString(c)));
                    }
                }
            } else if (st.getUpdateCount() > 0) {
                rows = 1;
                reply.append("record#1&1^1_1#").append(st.getUpdateCount());
            }
            if (rows == 0) {
                fail(2, "no row");
            } else {
                rcv_buff = reply.toString();
            }
        }
    }

    // '&', '#' and '^' frame the reply, and 'r' too, so that no value spells "record" or "ErrorCode"
    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("r", "%72");
    }

    private void runUploaded(Path file) throws IOException {
        String errors = "";
        try (Statement st = connection.createStatement()) {
            st.execute(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (SQLException e) {
            errors = e.getMessage();
        }
        Files.write(file.resolveSibling("ins_err.txt"), errors.getBytes(StandardCharsets.UTF_8));
    }

    // "X^c_c" with delim "\\^": column c's values, one a row, in order
    public List GetValuesFromTbl(String id) {
        String[] wanted = id.split(delim);
        List<String> values = new ArrayList<>();
        for (String field : rcv_buff.split("&")) {
            String[] tagAndValue = field.split("#", 2);
            String[] tag = tagAndValue[0].split(delim);
            if (tagAndValue.length == 2 && tag.length == 2 && tag[1].equals(wanted[wanted.length - 1])) {
                values.add(URLDecoder.decode(tagAndValue[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    public void sendImage(int reqType, String localFile) throws IOException {
        Files.createDirectories(uploadPath.getParent());
        Files.copy(Paths.get(localFile), uploadPath, StandardCopyOption.REPLACE_EXISTING);
    }

    public void save_image_replace(int reqType, String localPath) throws IOException {
        Files.write(Paths.get(localPath), fetched);
    }
}
