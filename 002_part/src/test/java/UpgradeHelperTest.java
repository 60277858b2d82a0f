/*
 * Tests the upgrade helper ega_lin_716_1I through its four installer hooks and its public utility
 * methods, each on a fresh install folder holding lib and agent/logs. jar writes test jars with an
 * Agent-Version manifest attribute from name and content pairs, and entries reads a jar back into
 * a name-to-content table. Together they let the upgrade test check which entries survive when the
 * old and new agent jars are merged. Other tests cover log rollover, line files, process lookup
 * under a Windows OS name, eg_btm.jar replacement, folder copy and command output.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives ega_lin_716_1I as the agent installer does, on an install laid out in a temporary folder.
 */
class UpgradeHelperTest
{
    @TempDir
    Path dir;

    Path install;
    ega_lin_716_1I helper;

    @BeforeEach
    void layOut() throws Exception
    {
        install = dir.resolve("install");
        Files.createDirectories(install.resolve("lib"));
        Files.createDirectories(install.resolve("agent/logs"));
        // Given with a trailing separator, as AgentUpgrade's main passes it.
        helper = new ega_lin_716_1I(install + File.separator);
    }

    @Test
    void agentJarUpgrade() throws Exception
    {
        Path agentJar = install.resolve("lib/eg_agent.jar");
        // The old agent jar is version 1 with Old and Common entries.
        jar(agentJar, "1", "a/Old.class", "old", "a/Common.class", "old common");
        byte[] oldBytes = Files.readAllBytes(agentJar);
        // A one-byte file named after the helper, which postInstallProcessing is expected to
        // remove.
        Files.write(install.resolve("ega_lin_716_1I.class"), new byte[] {1});

        // The hooks are called through the interface in the installer's order.
        UpgradeHelper installer = helper;
        installer.preInstallProcessing();
        installer.filePreProcessing("lib/eg_agent.jar");
        // Before the copy, the old jar is kept byte for byte under two names.
        assertArrayEquals(oldBytes, Files.readAllBytes(install.resolve("lib/eg_agent_old.jar")));
        assertArrayEquals(oldBytes, Files.readAllBytes(install.resolve("lib/eg_agent_ega_lin_716_1I")));
        // Overwrites the jar as the installer's copy would: version 2 with a new Common and an
        // added New.
        jar(agentJar, "2", "a/Common.class", "new common", "a/New.class", "new");
        installer.filePostProcessing("lib/eg_agent.jar");
        installer.postInstallProcessing();

        Hashtable expected = new Hashtable();
        expected.put("a/Old.class", "old");
        expected.put("a/Common.class", "new common");
        expected.put("a/New.class", "new");
        // The merge keeps Old from the old jar, takes Common from the new one and adds New.
        assertEquals(expected, entries(agentJar));
        try (JarFile merged = new JarFile(agentJar.toFile()))
        {
            // The manifest of the old jar, version 1, is the one kept.
            assertEquals("1", merged.getManifest().getMainAttributes().getValue("Agent-Version"));
        }
        // The old and temporary jars and the helper class file must all be gone.
        assertFalse(Files.exists(install.resolve("lib/eg_agent_old.jar")));
        assertFalse(Files.exists(install.resolve("lib/eg_agent_tmp.jar")));
        assertFalse(Files.exists(install.resolve("ega_lin_716_1I.class")));
        String log = Files.readString(install.resolve("agent/logs/autoupgrade.log"));
        assertTrue(log.contains("deleting eg_agent_old.jar file.....true"), log);
        assertTrue(log.contains("Helper class deleted successfully"), log);
    }

    @Test
    void withoutTheOldJarTheNewJarStaysAsItIs() throws Exception
    {
        Path agentJar = install.resolve("lib/eg_agent.jar");
        jar(agentJar, "2", "a/New.class", "new");
        byte[] newBytes = Files.readAllBytes(agentJar);
        // With no eg_agent_old.jar present, the new jar must stay byte for byte the same.
        helper.filePostProcessing("lib/eg_agent.jar");
        assertArrayEquals(newBytes, Files.readAllBytes(agentJar));
        assertTrue(Files.readString(install.resolve("agent/logs/autoupgrade.log")).contains("eg_agent_old.jar does not exist"));
    }

    @Test
    void logRollsOverAtAMillionBytes() throws Exception
    {
        Path log = install.resolve("agent/logs/autoupgrade.log");
        // 999,999 zero bytes, one short of a million.
        Files.write(log, new byte[999999]);
        // The existing .1 file must be replaced, not appended to.
        Files.writeString(install.resolve("agent/logs/autoupgrade.log.1"), "older");
        helper.postInstallProcessing();
        // The first line takes the log past 999,999 bytes; the second rolls it over.
        assertEquals(999999 + " writeToAgentAutoUpgradeLogGoing to delete the helper class".length() + System.lineSeparator().length(),
            Files.size(install.resolve("agent/logs/autoupgrade.log.1")));
        assertEquals(" writeToAgentAutoUpgradeLogHelper class deleted successfully" + System.lineSeparator(), Files.readString(log));
    }

    @Test
    void readFileAndStore() throws Exception
    {
        String file = dir.resolve("lines.txt").toString();
        // The blank element must not come back from readFile.
        assertTrue(helper.store(file, new ArrayList(Arrays.asList("one", "", "two"))));
        assertEquals(Arrays.asList("one", "two"), helper.readFile(file));
        // An empty list stores nothing and leaves the file as it was.
        assertFalse(helper.store(file, new ArrayList()));
        assertEquals(Arrays.asList("one", "two"), helper.readFile(file));
        // A missing file reads as null, one that can't be read as an empty list.
        assertNull(helper.readFile(dir.resolve("missing.txt").toString()));
        // Reading a folder gives an empty list.
        assertEquals(new ArrayList(), helper.readFile(dir.toString()));
    }

    @Test
    void getPidAndKillProcessesOnWindows() throws Exception
    {
        // Sets eg.install.dir to this install and puts a processkill stub in its bin folder for
        // the Windows branch to run.
        System.setProperty("eg.install.dir", install.toString());
        Files.createDirectories(install.resolve("bin"));
        Files.copy(Path.of("../stubs/processkill"), install.resolve("bin/processkill"));
        // A copy of sleep under a unique name, so a lookup by name finds only this process.
        Path sleeper = dir.resolve("egsleeper");
        Files.copy(Path.of("/bin/sleep"), sleeper);
        Process process = new ProcessBuilder(sleeper.toString(), "60").start();
        try
        {
            assertNull(helper.getPid("egsleeper"));  // os.name is not Windows here
            // Overriding getOSName is what selects the Windows branch.
            ega_lin_716_1I windows = new ega_lin_716_1I(install + File.separator)
            {
                public String getOSName()
                {
                    return "Windows 10";
                }
            };
            ArrayList pids = windows.getPid("egsleeper");
            assertEquals(Arrays.asList(String.valueOf(process.pid())), pids);
            windows.killProcesses(pids);
            // killProcesses must end the process within 10 seconds.
            assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        }
        finally
        {
            // destroy runs in finally so the sleeper can't outlive a failing test.
            process.destroy();
        }
    }

    @Test
    void updateBTMJarReplacesEveryCopy() throws Exception
    {
        Files.createDirectories(install.resolve("lib/apm/Java"));
        // The new eg_btm.jar is read from lib/apm/Java.
        Files.writeString(install.resolve("lib/apm/Java/eg_btm.jar"), "new btm");
        Path apps = dir.resolve("apps");
        Files.createDirectories(apps.resolve("web/WEB-INF/lib"));
        Files.writeString(apps.resolve("eg_btm.jar"), "old btm");
        Files.writeString(apps.resolve("web/WEB-INF/lib/eg_btm.jar"), "old btm");
        Files.writeString(apps.resolve("web/other.jar"), "other");
        // Every eg_btm.jar under apps must be replaced, at any depth, while other jars stay
        // untouched.
        assertTrue(helper.updateBTMJar(apps.toString()));
        assertEquals("new btm", Files.readString(apps.resolve("eg_btm.jar")));
        assertEquals("new btm", Files.readString(apps.resolve("web/WEB-INF/lib/eg_btm.jar")));
        assertEquals("other", Files.readString(apps.resolve("web/other.jar")));
        // apps holds eg_btm.jar and web, and lib holds eg_btm.jar: 3 in all, so no extra or
        // temporary files may be left.
        assertEquals(3, apps.toFile().list().length + apps.resolve("web/WEB-INF/lib").toFile().list().length);
    }

    @Test
    void copyCreateAndDeleteFolders() throws Exception
    {
        Path src = dir.resolve("src");
        Files.createDirectories(src.resolve("sub"));
        Files.writeString(src.resolve("a.txt"), "a");
        Files.writeString(src.resolve("sub/b.txt"), "b");
        Path dest = dir.resolve("dest/copy");
        // Makes the nested folder together with its missing parent dest.
        assertTrue(helper.createDirIfNeeded(dest.toString()));
        // The copy is recursive, so sub/b.txt must arrive too.
        assertTrue(helper.copyFiles(src.toString(), dest.toString()));
        assertEquals("a", Files.readString(dest.resolve("a.txt")));
        assertEquals("b", Files.readString(dest.resolve("sub/b.txt")));
        // deleteDir must remove a folder that still holds files.
        assertTrue(ega_lin_716_1I.deleteDir(dest.toFile()));
        assertFalse(Files.exists(dest));
    }

    @Test
    void commandOutputAndOSInfo()
    {
        // Output is split on line ends, one string per line.
        assertEquals(Arrays.asList("hello", "world"), helper.getCommandOutputLines("printf hello\\nworld\\n"));
        // An unknown command gives an empty list, not null.
        assertEquals(new ArrayList(), helper.getCommandOutputLines("no-such-command-here"));
        assertEquals("32bit", helper.getOSInfo());  // cmd.exe can't run here
    }

    static void jar(Path file, String version, String... namesAndContents) throws Exception
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Agent-Version", version);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file.toFile()), manifest))
        {
            // Arguments come in pairs, a name then its content, so i steps by 2.
            for (int i = 0; i < namesAndContents.length; i += 2)
            {
                out.putNextEntry(new JarEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes());
                out.closeEntry();
            }
        }
    }

    /** Entry names to contents, the manifest left out. */
    static Hashtable entries(Path file) throws Exception
    {
        Hashtable entries = new Hashtable();
        try (JarFile jar = new JarFile(file.toFile()))
        {
            for (Enumeration e = jar.entries(); e.hasMoreElements();)
            {
                JarEntry entry = (JarEntry) e.nextElement();
                // META-INF/ entries are left out so the manifest doesn't enter the comparison.
                if (!entry.getName().startsWith("META-INF/"))
                    entries.put(entry.getName(), new String(jar.getInputStream(entry).readAllBytes()));
            }
        }
        return entries;
    }
}
