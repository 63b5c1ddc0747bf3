/*
 * Small string helpers: one parses a yyyy-MM-dd folder name into epoch milliseconds in the default
 * time zone, the other turns both slash kinds into the system's separator.
 */
package weaver.permainfile.utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class StringUtil {

    /**
     * 补丁目录名(yyyy-MM-dd)转时间戳
     */
    public static long dateToStamp(String s) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s).getTime();
    }

    /**
     * 路径中的 / 和 \ 统一为当前系统的分隔符
     */
    public static String transformPath(String path) {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }
}
