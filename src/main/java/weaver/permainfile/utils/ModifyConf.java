/*
 * Reads the given file line by line, counting lines and keeping the number of the last line whose
 * trimmed text starts with "disable". The reader is closed even if reading fails.
 */
package weaver.permainfile.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ModifyConf
{
  public static void modifyconf(File monitorconf)
    throws Exception
  {
    BufferedReader in = new BufferedReader(
      new FileReader(monitorconf));
    String lineString = null;

    int inline = 0;
    int line = 0;
    try {
      while ((lineString = in.readLine()) != null) {
        line++;
        String triml = lineString.trim();
        if (triml.startsWith("disable"))
          inline = line;
      }
    } finally {
      in.close();
    }
  }
}
