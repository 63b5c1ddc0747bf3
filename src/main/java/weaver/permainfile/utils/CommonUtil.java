/*
 * File-system helpers for locating the folder of a class's code source, copying single files and
 * whole trees, listing and deleting trees recursively, and running the external unzip command.
 * copyDir depends on getAllFile returning absolute paths that start with the absolute source
 * folder, so it can cut off that prefix and put the rest under the target folder.
 */
package weaver.permainfile.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class CommonUtil {

    /**
     * 取class所在jar包(或classes目录)的上级目录
     * @return 绝对路径, 无法确定时为null
     */
    public static String getJarDir(Class<?> clazz) {
        try {
            // toURI decodes percent-escaped characters in the location. Any failure, such as a
            // null code source or a location that is not a file URI, is caught and gives null.
            File jar = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
            // For a jar this is the folder that holds the jar. For a classes directory it is that
            // directory's parent.
            return jar.getParentFile().getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        // The path is made absolute first so that a bare relative name such as "x.txt" still has a
        // parent folder; without it, getParentFile would return null.
        File parent = target.getAbsoluteFile().getParentFile();
        if (!parent.exists()) parent.mkdirs();
        // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException when the target
        // is already there.
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyDir(String sourceDir, String targetDir) throws IOException {
        // The source is made absolute so its length matches the prefix of the paths getAllFile
        // returns. For example, with source /a/src and entry /a/src/x/y.txt, the suffix /x/y.txt
        // is appended to targetDir.
        sourceDir = new File(sourceDir).getAbsolutePath();
        new File(targetDir).mkdirs();
        // Directories are listed as well, so empty ones are recreated in the target.
        for (String s : getAllFile(sourceDir, true)) {
            File target = new File(targetDir + s.substring(sourceDir.length()));
            if (new File(s).isDirectory()) {
                target.mkdirs();
            } else {
                copyFile(new File(s), target);
            }
        }
    }

    /**
     * 递归列出目录下所有文件
     * @param isAddDirectory 是否同时列出子目录本身
     */
    public static List<String> getAllFile(String dirPath, boolean isAddDirectory) {
        List<String> list = new ArrayList<>();
        File[] files = new File(dirPath).listFiles();
        // listFiles returns null when the path is not a readable directory, and the method then
        // returns an empty list.
        if (files == null) return list;
        for (File f : files) {
            if (f.isDirectory()) {
                // A directory is added before its contents, so copyDir creates a folder before the
                // files inside it.
                if (isAddDirectory) list.add(f.getAbsolutePath());
                list.addAll(getAllFile(f.getAbsolutePath(), isAddDirectory));
            } else {
                list.add(f.getAbsolutePath());
            }
        }
        return list;
    }

    public static void deleteFolder(String path) {
        File file = new File(path);
        // A symbolic link is not followed: only the link itself is removed, and what it points to
        // is left as it was.
        File[] files = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (files != null) {
            for (File f : files) deleteFolder(f.getAbsolutePath());
        }
        // The result is ignored. A folder is removed only if all of its entries were deleted
        // first.
        file.delete();
    }

    public static void unzipOnLinux(String zipPath, String targetDir) throws Exception {
        // Arguments are passed to unzip directly, without a shell. The -o option overwrites
        // existing files without prompting.
        ProcessBuilder builder = new ProcessBuilder("unzip", "-o", zipPath, "-d", targetDir);
        // Merging the error stream means reading stdout drains both streams, so unzip cannot stall
        // on a full error pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = br.readLine()) != null) {
            System.out.println(line);
        }
        br.close();
        // The exit code is checked only after all output has been read. Any nonzero exit becomes
        // an exception.
        if (process.waitFor() != 0) throw new Exception("unzip " + zipPath + " failed");
    }
}
