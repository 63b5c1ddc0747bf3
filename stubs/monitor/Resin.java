// Stand-in of the monitor's lib/resin.jar launcher (the maker's Resin-based monitor server, which can't be had
// here). ServerUtil runs it as "<monitor>/jdk/bin/java -D... -jar <monitor>/lib/resin.jar <action>"; it prints
// the action with its working folder and ports, writes the action to monitor.status there, and ends.

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Resin {

    public static void main(String[] args) throws Exception {
        String action = args[args.length - 1];
        System.out.println("monitor stand-in: " + action + " in " + new File("").getAbsolutePath()
                + ", server_default_port=" + System.getProperty("server_default_port")
                + ", watchdog_port=" + System.getProperty("watchdog_port"));
        Files.write(Paths.get("monitor.status"), action.getBytes(StandardCharsets.UTF_8));
    }
}
