/*
 * Applies a list of file operations written one per line as "TYPE|path" in a conf file inside a
 * given directory. op reads the list and first backs up every existing target into a directory
 * named like the given one, with "permainfile" replaced by "permainfileBackup". It then runs
 * DELETE, or runs CREATE and REPLACE by copying the same-named entry from the given directory onto
 * the target path. Each line is rewritten into a ".temp" file, with a FINISH marker and time when
 * it succeeded, and that file then takes the conf's place, so finished lines are skipped on later
 * runs. The five public entry methods differ only in the conf name they pass to op.
 */
package weaver.permainfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import weaver.permainfile.utils.CommonUtil;
import weaver.permainfile.utils.StringUtil;

public class FileOperating {

    /**
     * Formats the time written after the FINISH marker.
     */
    private static SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final String WEAVERPF = "weaver-pf.conf";

    private static final String EM7PF = "em7-pf.conf";

    private static final String ESPF = "es-pf.conf";

    private static  final String EBPF = "eb-pf.conf";

    private static  final String EMPF = "em-pf.conf";

    /**
     * The same directory is both where the conf is looked up and where op takes the replacement
     * files from, e.g. "/opt/permainfile" gives "/opt/permainfile/weaver-pf.conf".
     */
    public static void ecop(File file) throws IOException {
        File ecprop = new File(file + File.separator + WEAVERPF);
        op(ecprop, file);
    }

    public static void em7op(File file) throws IOException {
        File em7prop = new File(file + File.separator + EM7PF);
        op(em7prop, file);
    }

    public static void esop(File file) throws IOException {
        File esprop = new File(file + File.separator + ESPF);
        op(esprop, file);
    }

    public static void ebop(File file) throws IOException {
        File ebprop = new File(file + File.separator + EBPF);
        op(ebprop, file);
    }
    public static void emop(File file) throws IOException {
        File emprop = new File(file + File.separator + EMPF);
        op(emprop, file);
    }

    /**
     * prop is the operation list and file is the directory holding the new copies; nothing happens
     * when the list cannot be read.
     */
    public static void op(File prop, File file) {
        List<String> lines;
        if ((lines = readLines(prop)) == null) return;

        // createNewFile leaves an existing temp file as it is, and every later write appends to
        // it.
        File tempprop = new File(prop.getAbsolutePath() + ".temp");
        try {
            tempprop.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //先备份要修改的文件
        for (String d : lines) {
            // A line containing FINISH anywhere was completed on an earlier run, so it is neither
            // backed up nor applied again.
            if (d.contains("FINISH")) {
                System.out.println("# FILE  BACKUP:" + d + "\t\tFINISHED-JUMP!");
                continue;
            }

            if (!d.contains("|")) continue;
            // The split is at the first "|": "REPLACE|/ecology/lib/a.jar" gives type "REPLACE" and
            // filename "/ecology/lib/a.jar".
            String type = d.substring(0, d.indexOf("|"));
            String filename = d.substring(type.length() + 1);

            filename = StringUtil.transformPath(filename);

            if ("".equals(filename) || !filename.contains(File.separator)) continue;
            // targetPath is the parent directory, and targetfilename keeps its leading separator
            // (e.g. "/a.jar") so it can be appended straight to a directory path.
            String targetPath =filename.substring(0, filename.lastIndexOf(File.separator));

            String targetfilename = filename.substring(filename.lastIndexOf(File.separator));//   /api_imm

            try {
                File oldFile = new File(filename);
                // The backup name is built from the source directory, e.g. "/opt/permainfile" plus
                // "/a.jar" gives "/opt/permainfileBackup/a.jar"; replace changes every occurrence
                // of "permainfile" in the path.
                File bakFile = new File(file.getAbsolutePath().replace("permainfile", "permainfileBackup") + targetfilename);
                // Targets that do not exist yet have nothing to back up.
                if (oldFile.exists()) {
                    if (!oldFile.isDirectory()) {
                        CommonUtil.copyFile(oldFile, bakFile);
                        System.out.println("# FILE  BACKUP:" + oldFile.getAbsolutePath() + "\t=>\t" + bakFile.getAbsolutePath() + "\t\tSUCCESS!");
                    } else {
                        File sourceFile = new File(file.getAbsolutePath() + targetfilename);

                        // For a directory target, the file list comes from the new copy in the
                        // source directory, so only files the update will overwrite are backed up.
                        List<String> files = CommonUtil.getAllFile(sourceFile.getAbsolutePath(), true);
                        for (String s : files) {
                            File f = new File(s);
                            try {
                                // Maps each source file to its deployed place by swapping the
                                // source prefix for the target's parent:
                                // "/opt/permainfile/api/x.class" with targetPath
                                // "/ecology/classbean" becomes "/ecology/classbean/api/x.class".
                                String oldpath = f.getAbsolutePath().replace(file.getAbsolutePath(), targetPath);
                                String bakpath = f.getAbsolutePath().replace("permainfile", "permainfileBackup");
                                oldFile = new File(oldpath);
                                bakFile = new File(bakpath);
                                if (oldFile.isDirectory()) continue;
                                System.out.println("# FILE  BACKUP:" + oldFile.getAbsolutePath() +"\t=>\t"+ bakFile.getAbsolutePath() + "\t\tSUCCESS!");
                                CommonUtil.copyFile(oldFile, bakFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }

            } catch (IOException e) {
                System.out.println("# FILE  BACKUP:" + filename + "\t\tFAILED!");
                e.printStackTrace();
            }
        }

        System.out.println("\n");

        // This pass starts only after every backup has been tried; a failed backup does not stop
        // the operation.
        for (String d : lines) {
            // FINISH lines, lines without "|" and unknown types leave this false, so they are
            // copied to the temp file without a new marker.
            boolean finished = false;// 用来标记操作是否成功

            if (d.contains("FINISH")) {
                System.out.println("# FILE  OPERATING:" + d + "\t\tFINISHED-JUMP!");
            } else if (d.contains("|")) {
                String type = d.substring(0, d.indexOf("|"));
                String filename = d.substring(type.length() + 1);
                filename = StringUtil.transformPath(filename);

                // Lines skipped here never reach the temp file, so they are left out of the
                // rewritten conf.
                if ("".equals(filename) || !filename.contains(File.separator)) continue;
                String targetfilename = filename.substring(filename.lastIndexOf(File.separator));

                if ("DELETE".equals(type)){

                    try {
                        CommonUtil.deleteFolder(filename);
                        System.out.println("# FILE  " + type + ":" + filename + "\t\tSUCCESS!");
                        finished = true;
                    } catch (Exception e) {
                        System.out.println("# FILE  " + type + ":" + filename + "\t\tFAILED!");
                        e.printStackTrace();
                    }
                } else if ("CREATE".equals(type) || "REPLACE".equals(type)) {
                    try {
                        File newFile = new File(filename);
                        File sourceFile = new File(file.getAbsolutePath() + targetfilename);
                        if (sourceFile.isDirectory()) {
                            CommonUtil.copyDir(sourceFile.getAbsolutePath(), newFile.getAbsolutePath());
                        } else {
                            CommonUtil.copyFile(sourceFile, newFile);
                        }
                        try{
                            // On systems other than Windows the target gets mode 775; a chmod
                            // error is ignored and does not mark the line as failed.
                            String os = System.getProperty("os.name");
                            if (os.toLowerCase().startsWith("win")) {
                                System.out.println(os + " can't gunzip");
                            } else {
                                try {
                                    ServerUtil.chmod(newFile.getAbsolutePath(), "775");
                                } catch (Exception e) {
                                }
                            }
                        }catch (Exception e){
                        }
                        System.out.println("# FILE  " + type + ":" + file.getAbsolutePath() + targetfilename +"\t\tSUCCESS!");
                        finished = true;
                    } catch (IOException e) {
                        System.out.println("# FILE  "+type+":"+file.getAbsolutePath()+targetfilename+"\t\tFAILED!");
                        e.printStackTrace();
                    }
                }

            }
            //记录操作结果
            FileWriter fileWriter = null;
            try {
                // The writer is reopened in append mode for each line, so lines already written
                // stay in the temp file if a later step throws.
                fileWriter = new FileWriter(tempprop, true);
                // "REPLACE|/x/a.jar" becomes "REPLACE|/x/a.jar", a tab, "FINISH", a tab and the
                // yyyy-MM-dd HH:mm:ss time; every line ends with CRLF whatever the platform.
                String appends = finished ? "\t" + "FINISH" + "\t" + simpleDateFormat.format(new Date()) + "\r\n" : "\r\n";
                fileWriter.write(d + appends);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileWriter != null) fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }//for


        // The old conf is deleted before the rename; if renameTo then returns false, only the
        // ".temp" file holds the list.
        CommonUtil.deleteFolder(prop.getAbsolutePath());
        try {
            boolean mv = tempprop.renameTo(prop);
            if (!mv) throw new Exception();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every line of the list in the platform's default charset, or null when the file
     * cannot be opened or read.
     */
    private static List<String> readLines(File prop) {
        System.out.println("CONF PATH:" + prop.getAbsolutePath());
        List<String> arrayList = new ArrayList<>();
        InputStreamReader input = null;
        BufferedReader bf = null;
        try {
            input = new InputStreamReader(new FileInputStream(prop));
            bf = new BufferedReader(input);
            String str;
            while ((str = bf.readLine()) != null) {
                arrayList.add(str);
            }
        } catch (Exception e) {
            System.out.println(prop.getName() +"未找到文件");
            return null;
        } finally {
            try {
                bf.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return arrayList;
    }
}
