/*
 * Tests K8sClusterInstall.initMonitor and ServerUtil start and stop against monitor zips that
 * stubs/monitor/pack.sh builds once into a folder shared by the class. Each test unzips one named
 * zip into its own temporary folder. It then checks the files the monitor leaves behind: the
 * temKey properties, a saved key file, and monitor.status written by the monitor jar when it runs.
 */
package weaver.permainfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weaver.permainfile.utils.CommonUtil;

/** The Kubernetes install and the monitor start/stop, with stubs/monitor as the monitor. */
public class MonitorJobTest {

    /**
     * A class rule, so the folder exists before pack runs, is shared by every test, and is removed
     * after the last one.
     */
    @ClassRule
    public static TemporaryFolder server = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void pack() throws Exception {
        // The script's output goes to pack.log in the shared folder. A nonzero exit fails the
        // class setup, and with it every test.
        Process pack = new ProcessBuilder("bash", "stubs/monitor/pack.sh", server.getRoot().getPath())
                .redirectErrorStream(true).redirectOutput(new File(server.getRoot(), "pack.log")).start();
        assertEquals(0, pack.waitFor());
    }

    private String unpack(String name) throws Exception {
        String yopt = tmp.newFolder("yopt").getAbsolutePath();
        CommonUtil.unzipOnLinux(new File(server.getRoot(), name + ".zip").getAbsolutePath(), yopt);
        // Expects each zip to hold a top-level folder with the same name as the zip.
        return yopt + File.separator + name;
    }

    @Test
    public void masterGetsANewTemporaryLogin() throws Exception {
        String monitor = unpack("monitor3");
        File temKey = new File(monitor, "app/temKey");

        // initMonitor runs twice to check that a second run replaces the single login entry
        // instead of adding one.
        K8sClusterInstall.initMonitor(monitor);
        Properties first = load(temKey);
        K8sClusterInstall.initMonitor(monitor);
        Properties second = load(temKey);

        assertEquals(1, first.size());
        assertEquals(1, second.size());
        String login = second.stringPropertyNames().iterator().next();
        // The login is passed as the failure message. Both the login and its value must be 16
        // uppercase hex characters.
        assertTrue(login, login.matches("[0-9A-F]{16}"));
        assertTrue(second.getProperty(login).matches("[0-9A-F]{16}"));
        assertNotEquals(first, second);
    }

    @Test
    public void robotSavesTheKeyItsInitialiserPrints() throws Exception {
        String monitor = unpack("monitor-robot");
        // These are static fields, so they stay set for later tests. The nanoTime suffix gives a
        // file name that no earlier run has left behind.
        K8sClusterInstall.hostname = "permainfile-test-" + System.nanoTime();
        K8sClusterInstall.ip = "127.0.0.1";
        File saved = new File("/data/monitor-" + K8sClusterInstall.hostname + ".properties");
        try {
            K8sClusterInstall.initMonitor(monitor);

            Properties props = load(saved);
            assertEquals(read(new File(monitor, "app/key")).trim(), props.getProperty("key"));
            assertEquals("127.0.0.1", props.getProperty("ip"));
        } finally {
            // Runs even when an assertion fails, so the file written outside the temporary folder
            // is always removed.
            saved.delete();
        }
    }

    @Test
    public void startsAndStopsTheMonitor() throws Exception {
        String monitor = unpack("monitor3");
        File status = new File(monitor, "monitor.status");
        // A static root that ServerUtil.start and stop use to find the unpacked monitor.
        ServerUtil.rootPath = monitor;

        ServerUtil.start();
        assertEquals("start", read(status));
        ServerUtil.stop();
        assertEquals("stop", read(status));

        // Checks that start still runs the monitor when its jdk folder is named jdkm instead.
        assertTrue(new File(monitor, "jdk").renameTo(new File(monitor, "jdkm")));
        ServerUtil.start();
        assertEquals("start", read(status));
    }

    /**
     * Properties.load on a stream reads ISO-8859-1, which covers the hex keys these tests expect.
     */
    private static Properties load(File file) throws IOException {
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return props;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
