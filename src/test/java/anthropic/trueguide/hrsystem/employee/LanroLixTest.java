/*
 * Tests the LanroLix object that the splash creates by calling its data methods directly, against
 * the test database and a temporary folder used as the server's file root. Each test sets
 * TGEmployeeGLB.tlvStr2 or passes SQL, calls a method, then checks sup.glbObj.genMap,
 * sup.log.error_code or the returned value. After each test the screen, uid and cache map in
 * TGEmployeeGLB are reset, so no cached columns carry over.
 */
package anthropic.trueguide.hrsystem.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lanrolix.LanroLix;
import lanrolix.TGEmployeeGLB;

public class LanroLixTest extends AppTestBase {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    LanroLix sup;

    @Before
    public void startTheApp() {
        // Server paths given to the library resolve under this temporary folder.
        System.setProperty("trueguide.server.dir", server.getRoot().getPath());
        splash();
        sup = MainActivity.Sup;
    }

    @After
    public void forgetTheScreen() {
        TGEmployeeGLB.screen = "";
        TGEmployeeGLB.uid = "";
        TGEmployeeGLB.opt_map.clear();
    }

    @Test
    public void aSelectIsReadPageByPage() throws SQLException {
        // 301 rows exercise paging. The mobno values hold '&', '#' and '^', which frame the reply,
        // to check that they survive the encoding.
        db.createStatement().execute("insert into trueguide.thrusertbl(usrname, mobno)"
                + " select 'user ' || i, 'r&d #' || i || '^' from generate_series(1, 301) i");
        TGEmployeeGLB.tlvStr2 = "select usrid, usrname, mobno from trueguide.thrusertbl order by usrid";
        sup.get_generic_ex("");
        assertEquals(0, sup.log.error_code);
        // genMap is keyed by column number as a string, and each list holds one value per row, in
        // query order.
        assertEquals(301, sup.glbObj.genMap.get("1").size());
        assertEquals("user 301", sup.glbObj.genMap.get("2").get(300));
        assertEquals("r&d #1^", sup.glbObj.genMap.get("3").get(0));

        TGEmployeeGLB.tlvStr2 = "select usrid from trueguide.thrusertbl where usrid < 0";
        sup.get_generic_ex("");
        // Error code 2 means no row, and Recs drops to 0.
        assertEquals(2, sup.log.error_code);
        assertEquals(0, sup.glbObj.Recs);
    }

    @Test
    public void nonSelectAnswersWhatItChanged() throws SQLException {
        db.createStatement().execute("insert into trueguide.thrusertbl(usrname) values ('a'), ('b')");
        // An update replies with its count of changed rows as a string.
        assertEquals("2", sup.non_select("update trueguide.thrusertbl set usrname = 'c'"));
        // With returning, the reply is the new row's id, 3 after the two earlier rows.
        assertEquals("3", sup.non_select("insert into trueguide.thrusertbl(usrname) values ('d') returning usrid"));

        // Changing no row gives "-1" with error code 2.
        assertEquals("-1", sup.non_select("update trueguide.thrusertbl set usrname = 'e' where usrid < 0"));
        assertEquals(2, sup.log.error_code);
        assertEquals("-1", sup.non_select("update trueguide.nosuchtbl set usrname = 'e'"));
        // A failing statement gives "-1" with a code other than success or no row.
        assertTrue(sup.log.error_code != 0 && sup.log.error_code != 2);
    }

    @Test
    public void aScreensColumnsComeFromItsCacheOnceLoaded() throws SQLException {
        db.createStatement().execute("insert into trueguide.thrusertbl(usrname) values ('before')");
        TGEmployeeGLB.screen = "users";
        TGEmployeeGLB.uid = "1";
        TGEmployeeGLB.tlvStr2 = "select usrname from trueguide.thrusertbl";
        // Nothing is cached for this screen before its first load.
        assertNull(sup.get_list("1"));
        sup.get_generic_ex("");
        assertEquals(Arrays.asList("before"), sup.get_list("1"));

        db.createStatement().execute("update trueguide.thrusertbl set usrname = 'after'");
        // isOptimised is true while the screen and uid stay the same, so the reload below reuses
        // the cache and still gives "before".
        assertTrue(sup.isOptimised());
        sup.get_generic_ex("");
        assertEquals(Arrays.asList("before"), sup.get_list("1"));

        // A different screen skips the cache and queries afresh.
        TGEmployeeGLB.screen = "other";
        sup.get_generic_ex("");
        assertEquals(Arrays.asList("after"), sup.get_list("1"));
    }

    @Test
    public void filesGoToTheServerAndComeBack() throws IOException, SQLException {
        Path pic = server.getRoot().toPath().resolve("var/trueguide/pic");
        Files.createDirectories(pic);
        Files.write(pic.resolve("note.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        // Download_File writes under the working folder: these land in target/lanrolix
        sup.glbObj.localimagePath = new File("/target/lanrolix");
        // The first path resolves under the server folder, the second under the working folder.
        File note = sup.Download_File("/var/trueguide/pic/note.txt", "/target/lanrolix/note.txt");
        assertEquals("hello", read(note));
        // A missing server file gives null.
        assertNull(sup.Download_File("/var/trueguide/pic/none.txt", "/target/lanrolix/none.txt"));

        File sql = server.newFile("upload.sql");
        Files.write(sql.toPath(), "insert into trueguide.thrusertbl(usrname) values ('uploaded');".getBytes(StandardCharsets.UTF_8));
        // upload_and_exec returns the error file, which is empty when the SQL ran.
        assertEquals("", read(sup.upload_and_exec(sql.getPath())));
        assertTrue(db.createStatement().executeQuery("select 1 from trueguide.thrusertbl where usrname = 'uploaded'").next());

        Files.write(sql.toPath(), "insert into trueguide.nosuchtbl values (1);".getBytes(StandardCharsets.UTF_8));
        // On failure the file holds the database's message, which names the missing table.
        assertTrue(read(sup.upload_and_exec(sql.getPath())).contains("nosuchtbl"));
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
