/*
 * Tests AgentPermain.op, which applies dated patch folders inside a kind folder to the paths named
 * in each patch's conf. Conf lines have the form ACTION|path and end in CRLF. After a run, every
 * line is expected to contain a tab-delimited FINISH marker. Overwritten or deleted files are
 * expected under a mirror tree whose path has permainfileBackup in place of permainfile. The int
 * argument chooses the conf file name, in the order of the confs array.
 */
package weaver.permainfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appliesPatchesOldestFirstAndOnlyOnce() throws IOException {
        File web = tmp.newFolder("web");
        write(new File(web, "a.txt"), "old");
        write(new File(web, "b.txt"), "b");
        File ec = tmp.newFolder("permainfile", "ec");
        File first = new File(ec, "2026-12-01");
        write(new File(first, "a.txt"), "v1");
        write(new File(first, "newdir/sub/x.txt"), "x");
        // REPLACE puts the patch's a.txt over the target. CREATE brings in the patch's newdir
        // tree, including its nested sub folder.
        write(new File(first, "weaver-pf.conf"), "REPLACE|" + web + "/a.txt\r\nCREATE|" + web + "/newdir\r\n");
        File second = new File(ec, "2026-12-02");
        write(new File(second, "a.txt"), "v2");
        // Backslash paths and a trailing blank line check that op normalises separators and skips
        // empty lines.
        write(new File(second, "weaver-pf.conf"), "REPLACE|" + web.getPath().replace('/', '\\') + "\\a.txt\r\nDELETE|" + web + "/b.txt\r\n\r\n");
        // A loose file and a folder whose name is not a date must both be ignored.
        write(new File(ec, "readme.txt"), "loose");
        new File(ec, "notes").mkdir();

        // a listing order in which the later patch comes first
        AgentPermain.op(listing(ec, "2026-12-02", "readme.txt", "notes", "2026-12-01"), 0);

        assertEquals("v2", read(new File(web, "a.txt")));
        assertEquals("x", read(new File(web, "newdir/sub/x.txt")));
        assertFalse(new File(web, "b.txt").exists());
        // The first backup holds the original "old" and the second holds "v1", the first patch's
        // result. Together they show the patches were applied oldest first.
        assertEquals("old", read(new File(backup(first), "a.txt")));
        assertEquals("v1", read(new File(backup(second), "a.txt")));
        assertEquals("b", read(new File(backup(second), "b.txt")));
        String firstConf = read(new File(first, "weaver-pf.conf"));
        String secondConf = read(new File(second, "weaver-pf.conf"));
        // split drops trailing empty strings, so a final blank line is not checked for FINISH.
        for (String line : (firstConf + secondConf).split("\r\n")) {
            assertTrue(line, line.contains("\tFINISH\t"));
        }

        write(new File(web, "a.txt"), "edited");
        // Runs again on a plain File. The edited content and the unchanged confs show that
        // finished patches are skipped.
        AgentPermain.op(ec, 0);
        assertEquals("edited", read(new File(web, "a.txt")));
        assertEquals(firstConf, read(new File(first, "weaver-pf.conf")));
        assertEquals(secondConf, read(new File(second, "weaver-pf.conf")));
    }

    @Test
    public void eachKindReadsItsOwnConf() throws IOException {
        String[] confs = {"weaver-pf.conf", "em7-pf.conf", "es-pf.conf", "eb-pf.conf", "em-pf.conf"};
        // The type index follows the confs order, from 0 for weaver-pf.conf to 4 for em-pf.conf.
        for (int type = 0; type < confs.length; type++) {
            File kind = tmp.newFolder("permainfile", "kind" + type);
            File patch = new File(kind, "2026-12-01");
            File target = new File(tmp.getRoot(), "out" + type + "/f.txt");
            write(new File(patch, "f.txt"), "kind" + type);
            write(new File(patch, confs[type]), "CREATE|" + target + "\r\n");

            AgentPermain.op(kind, type);

            assertEquals(confs[type], "kind" + type, read(target));
        }
    }

    @Test
    public void changesNothingWithoutADatedPatchAndItsConf() throws IOException {
        File keep = new File(tmp.getRoot(), "web/keep.txt");
        write(keep, "keep");
        File ec = tmp.newFolder("permainfile", "ec");
        // This conf sits in a folder whose name is not a date, and the dated folder has no conf,
        // so nothing may change.
        write(new File(ec, "notes/weaver-pf.conf"), "DELETE|" + keep + "\r\n");
        write(new File(ec, "readme.txt"), "loose");
        write(new File(ec, "2026-12-01/keep.txt"), "new");

        AgentPermain.op(listing(ec, "notes", "readme.txt", "2026-12-01"), 0);
        // A kind folder that does not exist must neither fail nor create anything.
        AgentPermain.op(new File(tmp.getRoot(), "permainfile/em"), 4);

        assertEquals("keep", read(keep));
        assertFalse(new File(tmp.getRoot(), "permainfileBackup").exists());
    }

    /** the kind folder, listing its entries in the given order as a file system may */
    private static File listing(final File dir, final String... names) {
        // Only listFiles is overridden. Every other method sees the real folder at the same path.
        return new File(dir.getPath()) {
            @Override
            public File[] listFiles() {
                File[] files = new File[names.length];
                for (int i = 0; i < names.length; i++) files[i] = new File(dir, names[i]);
                return files;
            }
        };
    }

    private static File backup(File patch) {
        // Maps a patch folder to its backup, for example .../permainfile/ec/X to
        // .../permainfileBackup/ec/X.
        return new File(patch.getAbsolutePath().replace("permainfile", "permainfileBackup"));
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are created first, so nested paths such as newdir/sub/x.txt can be
        // written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
