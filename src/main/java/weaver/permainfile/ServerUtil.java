/*
 * Starts and stops a monitor service by running external commands, choosing the path by operating
 * system. On Windows it reads the state from `sc query` and runs `net start` or `net stop` only
 * when that state calls for it. Elsewhere it runs `java -jar lib/resin.jar` with the action and a
 * CLASSPATH built from tools.jar and the lib jars. The Windows and chmod commands each get a
 * WatchProcessThread that destroys them after a timeout. `IS_OS_WINDOWS` is fixed at class load,
 * and `rootPath` is the shared base for the JDK and lib lookups and the working directory.
 */
package weaver.permainfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServerUtil
{
  /**
   * Both the `sc query` and the `net` commands name this service.
   */
  static String MONITOR_WIN_SERVICE_NAME = "MONITOR3";
  static boolean IS_OS_WINDOWS = false;
  /**
   * Every JDK, jdkm and lib path below is built from this value, and it is also the working
   * directory of the launched processes.
   */
  static String rootPath = "";
  static {
    String osname = System.getProperty("os.name");
    // A null os.name counts as non-Windows, and the test ignores case and surrounding spaces, so "
    // Windows 10" gives true.
    IS_OS_WINDOWS = (osname != null) && (osname.trim().toLowerCase().startsWith("windows"));
  }
  /**
   * Returns true when any output line of `sc query` contains both STATE and RUNNING. Any
   * Throwable, including a failed start, is printed and yields false, so the caller then treats
   * the service as not running.
   */
  private static boolean doMonitorWinServiceStatus() { System.out.println("check monitor windows service...");
    try
    {
      ProcessBuilder serviceNameBuilder = new ProcessBuilder();
      serviceNameBuilder.directory(new File(rootPath));
      List<String> command = new ArrayList<>();
      command.add("sc");
      command.add("query");
      command.add(MONITOR_WIN_SERVICE_NAME);
      serviceNameBuilder.command(command);
      serviceNameBuilder.environment().putAll(System.getenv());
      // Merging stderr into stdout lets the one loop below drain all output, and error text is
      // tested like normal lines.
      serviceNameBuilder.redirectErrorStream(true);

      boolean success = false;
      Process p = null;
      InputStream input = null;
      try
      {
        p = serviceNameBuilder.start();

        // The watchdog starts before reading, so a hung query cannot block readLine forever. Once
        // the process is destroyed, the stream ends.
        WatchProcessThread.watch(p, 300000L, "检查 MonitorCilent windows服务");

        input = p.getInputStream();
        BufferedReader br = new BufferedReader(
          new InputStreamReader(input));
        String line = null;
        // The loop reads to the end instead of stopping at the first match, and `success` never
        // goes back to false once set.
        while ((line = br.readLine()) != null) {
          if ((line.indexOf("STATE") != -1) && (line.indexOf("RUNNING") != -1)) {
            success = true;
            System.out.println(" monitor windows service is runing...");
          }
        }
        return success;
      } finally {
        // The stream is closed and the process destroyed on every exit path, and a failure in
        // destroy is ignored.
        if (input != null)
          input.close();
        try {
          if (p != null)
            p.destroy();
        }
        catch (Exception e) {
        }
      }
    } catch (Throwable t) {
      System.out.println("doMonitorWinServiceStatus error, msg: " + t.getMessage());
      return false;
    }
  }

  /**
   * Runs `net <action> MONITOR3` from a fixed system32 directory and returns true only for exit
   * code 0. The collected output is printed only when a Throwable occurs, and false is returned in
   * that case.
   */
  private static boolean doMonitorWinService(String action)
  {
    String message = "";
    try
    {
      ProcessBuilder serviceNameBuilder = new ProcessBuilder();
      serviceNameBuilder.directory(new File("C:\\Windows\\system32"));
      List<String> command = new ArrayList<>();
      command.add("net");
      command.add(action);
      command.add(MONITOR_WIN_SERVICE_NAME);
      serviceNameBuilder.command(command);
      serviceNameBuilder.environment().putAll(System.getenv());
      serviceNameBuilder.redirectErrorStream(true);
      Process p = null;
      InputStream input = null;
      try {
        p = serviceNameBuilder.start();

        WatchProcessThread.watch(p, 300000L, action + " MonitorCilent windows服务");

        input = p.getInputStream();
        BufferedReader br = new BufferedReader(
          new InputStreamReader(input));
        String line = null;
        while ((line = br.readLine()) != null) {
          message = message + line;
        }
        // waitFor is reached only after the output stream has ended, so the exit code is read once
        // all output has been drained.
        return p.waitFor() == 0;
      } finally {
        if (input != null)
          input.close();
        try {
          if (p != null)
            p.destroy();
        }
        catch (Exception e) {
        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
      System.out.println(action + " monitor windows service:" + message);
    }return false;
  }

  /**
   * Runs `chmod -R <power> <monitorDir>` and echoes its output under a 30000 ms watchdog. The exit
   * status is not checked, and exceptions from start or reading reach the caller.
   */
  public static void chmod(String monitorDir, String power)
    throws Exception
  {
    ProcessBuilder builder = new ProcessBuilder();
    List<String> startCommand = new ArrayList<>();
    startCommand.add("chmod");
    startCommand.add("-R");
    startCommand.add(power);
    startCommand.add(monitorDir);
    builder = builder.command(startCommand);
    builder.redirectErrorStream(true);
    Process process = null;
    InputStream input = null;
    try {
      process = builder.start();

      WatchProcessThread.watch(process, 30000L, "chmod process timeout");

      input = process.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(input));
      String line = null;
      while ((line = br.readLine()) != null) {
        System.out.println(line);
      }
      process.waitFor();
    }
    finally
    {
      if (input != null) {
        input.close();
      }
      try {
        if (process != null)
          process.destroy();
      }
      catch (Exception e) {
      }
    }

  }

  /**
   * Uses rootPath/jdk if it exists and otherwise rootPath/jdkm, without checking that jdkm exists.
   * It then runs `java` with three system properties, `-jar lib/resin.jar` and the action, and
   * prints the command first.
   */
  private static void doMonitorResin(String action)
    throws Exception
  {
    String javahome = null;

    if (new File(rootPath, "jdk").exists())
      javahome = new File(rootPath, "jdk").getAbsolutePath();
    else {
      javahome = new File(rootPath, "jdkm").getAbsolutePath();
    }
    String javaExe = new File(javahome, "bin" + File.separator + "java").getAbsolutePath();
    String javac = new File(new File(javahome), "javac").getAbsolutePath();

    ProcessBuilder builder = new ProcessBuilder();
    builder.directory(new File(rootPath));
    List<String> startCommand = new ArrayList<>();
    startCommand.add(javaExe);
    startCommand.add("-Dserver_default_port=9081");
    startCommand.add("-Djavac_compiler=\"" + javac + "\"");
    startCommand.add("-Dwatchdog_port=7601");
    startCommand.add("-jar");
    startCommand.add(new File(rootPath, "lib" + File.separator + "resin.jar").getAbsolutePath());
    startCommand.add(action);
    builder = builder.command(startCommand);
    System.out.println(startCommand);
    HashMap<String, String> env = new HashMap<>();
    env.putAll(System.getenv());
    // The CLASSPATH replaces any inherited value, because it is put into the copied environment
    // after the copy is made.
    String classPath = calculateClassPath(rootPath);
    env.put("CLASSPATH", classPath);
    builder.environment().putAll(env);
    builder.redirectErrorStream(true);
    Process process = builder.start();
    // No watchdog is set here, so this call blocks until the launched process closes its output.
    readProcessOutput(process);
  }

  /**
   * Collects a readable tools.jar from jdkm/lib, or else from jdkm/jre/lib, and then every `.jar`
   * in lib in listFiles order. The list is joined with the platform separator, so [a.jar, b.jar]
   * becomes "a.jar:b.jar" on Unix.
   */
  private static String calculateClassPath(String resinHome)
  {
    ArrayList<String> classPath = new ArrayList<>();
    String toolJar = "tools.jar";

    String javaHome = new File(resinHome, "jdkm").getAbsolutePath();
    if ((javaHome != null) && (javaHome.trim().length() > 0))
    {
      File jarFile = new File(javaHome, "lib" + File.separator + toolJar);
      if (jarFile.canRead()) {
        addClassPath(classPath, jarFile.getAbsolutePath());
      }
      else {
        jarFile = new File(javaHome, "jre" + File.separator + "lib" + File.separator + toolJar);
        if (jarFile.canRead()) {
          addClassPath(classPath, jarFile.getAbsolutePath());
        }
      }
    }
    File resinLib = new File(resinHome, "lib");
    // listFiles returns null when lib is not a readable directory. The loop then throws a
    // NullPointerException, which start or stop catches and prints.
    File[] resinLibFiles = resinLib.listFiles();
    for (File resinLibFile : resinLibFiles) {
      if (resinLibFile.getName().endsWith(".jar")) {
        addClassPath(classPath, resinLibFile.getAbsolutePath());
      }
    }
    String cp = "";
    for (int i = 0; i < classPath.size(); i++) {
      // A separator goes before every entry except the first, so no separator is left at either
      // end.
      if (i != 0) {
        cp = cp + File.pathSeparatorChar;
      }
      cp = cp + classPath.get(i);
    }
    return cp;
  }

  private static void addClassPath(ArrayList<String> cp, String item)
  {
    // The list test is linear and keeps the first occurrence, so order follows the first time a
    // path is added.
    if (!cp.contains(item))
      cp.add(item);
  }

  private static void doResin(File resinHome, String action) throws Exception {
    ProcessBuilder builder = new ProcessBuilder();
    builder.directory(resinHome);
    // No shell is involved, so "&" reaches the launched program as a literal argument.
    builder = builder.command("nohup", new File(resinHome, action)
      .getAbsolutePath(), "&");
    builder.redirectErrorStream(true);
    Process process = builder.start();
    readProcessOutput(process);
  }

  /**
   * stdout is read to its end before stderr is read, and the error stream carries nothing when the
   * builder merged it.
   */
  private static void readProcessOutput(Process process)
  {
    read(process.getInputStream(), System.out);
    read(process.getErrorStream(), System.err);
  }

  /**
   * Copies lines to `out` until end of stream and always closes the stream. An IOException is
   * printed, not thrown.
   */
  private static void read(InputStream inputStream, PrintStream out)
  {
    try {
      BufferedReader reader = new BufferedReader(
        new InputStreamReader(inputStream));

      String line = null;
      while ((line = reader.readLine()) != null)
        out.println(line);
    }
    catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        inputStream.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * On Windows, `net stop` runs only when the query reports RUNNING. Elsewhere the resin.jar stop
   * runs unconditionally, and its exceptions are printed.
   */
  public static void stop()
  {
    if (IS_OS_WINDOWS) {
      if (doMonitorWinServiceStatus())
        doMonitorWinService("stop");
    } else
      try {
        doMonitorResin("stop");
      } catch (Exception e) {
        e.printStackTrace();
      }
  }

  /**
   * Mirrors stop: on Windows, `net start` runs only when the query does not report RUNNING.
   */
  public static void start()
  {
    if (IS_OS_WINDOWS) {
      if (!doMonitorWinServiceStatus())
        doMonitorWinService("start");
    } else
      try {
        doMonitorResin("start");
      } catch (Exception e) {
        e.printStackTrace();
      }
  }

  /**
   * Polls a process every 2000 ms and destroys it at the first poll after the timeout has passed.
   * With 30000 ms, the check at 30000 is not greater than the timeout, so the kill happens at
   * about 32000 ms.
   */
  static class WatchProcessThread
    implements Runnable
  {
    private static final long INTERVAL = 2000L;
    public static final long DEFAULT_TIMEOUT = 10000L;
    private Process process = null;

    private long timeout = 0L;

    private long startTime = 0L;
    private String msg = null;

    public WatchProcessThread(Process process, long timeout, String msg) {
      this.process = process;
      this.timeout = timeout;
      this.msg = msg;
    }

    public void setProcess(Process process)
    {
      this.process = process;
    }

    @Override
    public void run() {
      try {
        // The clock starts when this thread runs, not when watch was called, so a delayed thread
        // start extends the allowed time.
        this.startTime = System.currentTimeMillis();
        while (this.process != null) {
          Thread.sleep(INTERVAL);
          try {
            // exitValue returns only after the process has exited, which ends the loop. While the
            // process runs, it throws IllegalThreadStateException.
            this.process.exitValue();
            this.process = null;
          } catch (IllegalThreadStateException e) {
            // still running: kill it once the timeout has passed
            if (System.currentTimeMillis() - this.startTime > this.timeout) {
              System.out.println("外部进程(" + this.msg + ")执行超时，强制终止...");
              this.process.destroy();
              this.process = null;
            }
          }
        } } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    public static void watch(Process process, long timeout, String msg)
    {
      // A zero or negative timeout falls back to DEFAULT_TIMEOUT, 10000 ms.
      if (timeout <= 0L) timeout = DEFAULT_TIMEOUT;
      new Thread(new WatchProcessThread(process, timeout, msg)).start();
    }
  }
}
