/*
 * Sets up a monitoring bundle on a cluster node. k8sClusterInitMonitor decides from the HOSTNAME
 * environment variable whether this node is the master, picks the matching zip in serverpath,
 * unpacks it once into a "yopt" directory beside serverpath (not on Windows) and passes the
 * unpacked directory to initMonitor. The master path creates a random login name and key, stores
 * them in app/temKey and prints them. The robot path runs init-monitor.sh and saves the key it
 * prints, with this node's ip and hostname, in /data/monitor-<hostname>.properties. Steps hand
 * values on through static fields, so decideMaster must run before either path reads hostname or
 * ip.
 */
package weaver.permainfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import weaver.permainfile.utils.CommonUtil;

public class K8sClusterInstall {

    /**
     * Set by k8sClusterInitMonitor; hostname and ip are filled in by decideMaster.
     */
    public static boolean isMaster = false;

    public static String hostname;

    public static String ip;
    /**
     * robotProp, KEY, loginId and ROBOT_PROP_NAME are set by initMasterMonitor and read by
     * setKeyToProp.
     */
    static Properties robotProp = null;
    static String KEY;
    static String loginId;

    static String ROBOT_PROP_NAME;

    static void k8sClusterInitMonitor(String serverpath) {
        isMaster = decideMaster();
        String zipName;
        if (isMaster) {
            zipName = "monitor3";
        } else {
            zipName = "monitor-robot";
        }

        File zipFile = new File(serverpath + File.separator + zipName + ".zip");

        // The target is a sibling of serverpath: "/app/server" gives "/app/yopt", and the bundle
        // ends up in "/app/yopt/monitor3" or "/app/yopt/monitor-robot".
        String targetDir = new File(serverpath).getParentFile().getAbsolutePath() + File.separator + "yopt";


        String os = System.getProperty("os.name");
        if (!os.toLowerCase().startsWith("win")) {
            // Unpacking happens only when that folder is missing, so a rerun keeps the copy
            // unpacked earlier.
            if (!new File(targetDir + File.separator + zipName).exists()) {
                File yopt = new File(targetDir);
                if (!yopt.exists()) {
                    yopt.mkdirs();
                }

                try {
                    CommonUtil.unzipOnLinux(zipFile.getAbsolutePath(), targetDir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            if (os.toLowerCase().startsWith("win")) {
                System.out.println(os + " can't gunzip");
            } else {
                try {
                    ServerUtil.chmod(targetDir + File.separator + zipName, "775");
                } catch (Exception e) {
                }
            }

            // Runs on Windows too, although nothing was unpacked there.
            initMonitor(targetDir + File.separator + zipName);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static boolean decideMaster() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            hostname = System.getenv("HOSTNAME");
            ip = addr.getHostAddress();
            System.out.println("内网IP地址：" + ip + "主机名：" + hostname);

            // "monitor-0" counts as master and "monitor-1" does not; a missing HOSTNAME throws on
            // trim, which is caught and treated as a robot node.
            return hostname.trim().contains("-0");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void initMonitor(String monitorDir) {
        // The choice rests on the directory name alone; "monitor-robot" does not contain
        // "monitor3", so it takes the robot path.
        if (monitorDir.contains("monitor3")) {
            initMasterMonitor(monitorDir);
        } else {
            initRobotMonitor(monitorDir);
        }

    }

    private static void initRobotMonitor(String monitorDir) {
        try {
            ProcessBuilder builder = new ProcessBuilder();
            builder.directory(new File(monitorDir));

            List<String> startCommand = new ArrayList<>();
            startCommand.add("sh");
            startCommand.add("init-monitor.sh");

            builder = builder.command(startCommand);
            // Merging stderr into stdout lets the single reader below drain all output, so the
            // script cannot stall on a full error pipe.
            builder.redirectErrorStream(true);
            HashMap<String, String> env = new HashMap<String, String>();
            env.putAll(System.getenv());
            builder.environment().putAll(env);
            Process process = builder.start();


            InputStream input = null;
            String key = null;
            try {
                input = process.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                String line = null;
                while ((line = br.readLine()) != null) {
                    System.out.println(line);
                    // Every non-blank line without "Monitor Server KEY", with spaces and "="
                    // removed, overwrites key, so key ends as the last such line, e.g. "== AB12
                    // ==" gives "AB12".
                    String tmp = line.trim().replace(" ", "").replace("=", "");
                    if (!line.contains("Monitor Server KEY") && !"".equals(tmp)) {
                        key = tmp;
                    }
                }
                process.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                input.close();
            }


            // Any properties already in the per-host file are loaded first so other entries
            // survive; ip, key and hostname are overwritten.
            File monitorKey = new File("/data/monitor-" + hostname + ".properties");
            if (!monitorKey.getParentFile().exists()) monitorKey.getParentFile().mkdirs();
            if (!monitorKey.exists()) monitorKey.createNewFile();
            Properties properties = new Properties();
            properties.load(new FileInputStream(monitorKey));
            properties.setProperty("ip", ip);
            // If the script printed no usable line, key stays null and setProperty throws, which
            // the outer catch prints without rewriting the file.
            properties.setProperty("key", key);
            properties.setProperty("hostname", hostname);
            OutputStreamWriter writer = null;
            try {
                writer = new OutputStreamWriter(new FileOutputStream(monitorKey), "UTF-8");
                properties.store(writer, "GENERATED BY MONITOR WEB UTF-8");

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initMasterMonitor(String monitorDir) {

        ROBOT_PROP_NAME = monitorDir + File.separator + "app" + File.separator + "temKey";

        // Whatever temKey held is cleared in setKeyToProp, so the file ends with only the new
        // pair.
        robotProp = getProp(ROBOT_PROP_NAME);

        KEY = generateKey();
        loginId = generateKey();
        setKeyToProp();
        printPassword(loginId, KEY);

    }


    static String generateKey() {
        String uuid = UUID.randomUUID().toString();
        // The UUID gives 32 hex digits once the dashes are removed; substring(16) keeps the last
        // 16, upper-cased.
        return uuid.replaceAll("-", "").substring(16).toUpperCase();
    }

    public static void printPassword(String name, String pass) {
        String password = "=============Monitor temporary loginName/password=============\n" +
                "=              "
                + name
                +
                "/"
                + pass
                +
                "             "
                +
                "=\n"
                +
                "=============Monitor temporary loginName/password=============\n";
        System.out.println(password);
    }

    private static void setKeyToProp() {
        robotProp.clear();

        // loginId is stored as the property name and KEY as its value.
        robotProp.setProperty(loginId, KEY);
        FileOutputStream oFile = null;

        try {
            oFile = new FileOutputStream(new File(ROBOT_PROP_NAME));
            robotProp.store(oFile, "Initialized");

            oFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                oFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Creates an empty file when the path is missing; a load failure is ignored and an empty
     * Properties is returned.
     */
    static Properties getProp(String path) {

        File file = new File(path);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Properties properties = new Properties();

        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(path));
            properties.load(bufferedReader);
        } catch (Exception e) {

        }
        return properties;
    }

}
