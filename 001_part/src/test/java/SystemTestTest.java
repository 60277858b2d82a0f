/*
 * Exercises SystemTest end to end. Some tests build it in this JVM and read its resultSets,
 * cpuDDList and memDDList fields directly. Others launch its main in a child JVM whose PATH is
 * only a temporary folder, then parse the printed rows back into a key-to-values table. script
 * writes a shell script into that folder, print wraps fixed text in a here-document, and link
 * forwards a name to the real command under /usr/bin, so each test decides which commands exist
 * and what they print. Expected rows hold eight values, with -5 wherever a field has no source.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs SystemTest as its main does: in this JVM on the machine's own commands, or in a child
 * process whose PATH is a folder of the test's choosing, holding links to real commands or
 * scripts that print fixed output.
 */
class SystemTestTest
{
	/**
	 * JUnit makes a fresh empty folder for each test, so in a child run any command the test
	 * neither scripts nor links is simply not found.
	 */
	@TempDir
	Path bin;

	/**
	 * Every child run gets these options before its own, which is why every row key read back
	 * starts with localhost.
	 */
	static final String[] ARGS = {"-host", "localhost", "-duration", "1"};

	/** The first sample differs from the second, which is the one read. */
	static final String LINUX_VMSTAT =
		"procs -----------memory---------- ---swap-- -----io---- -system-- ------cpu-----\n"
		+ " r  b   swpd   free   buff  cache   si   so    bi    bo   in   cs us sy id wa st\n"
		+ " 9  9      0 999999      0      0    0    0     0     0    0    0 50 50  0  0  0\n"
		+ " 2  1      0 204800  22064 348420    0    0     0     0   58   86  5  3 87  3  2\n";

	@Test
	void summaryRowFromVmstatFreeAndMeminfo() throws Exception
	{
		// Real vmstat, free, cat, grep and which are forwarded but mpstat is not, so the run
		// reports no mpstat and publishes only the Summary row.
		link("vmstat", "free", "cat", "grep", "which");
		String out = run();
		assertTrue(out.contains("No mpstat found"), out);
		Hashtable rows = rows(out);
		assertEquals(1, rows.size(), out);
		double[] v = (double[]) rows.get("localhost:#Summary");
		assertEquals(8, v.length);
		// Field 0 is checked as a percentage and field 5, free memory in MB, only as positive,
		// since the machine's real values vary.
		assertTrue(v[0] >= 0 && v[0] <= 100, out);
		assertTrue(v[5] > 0, out);
		assertEquals(-5.0, v[6]);  // Linux vmstat has no scan column
		// Used swap is compared with /proc/meminfo to within 1 MB, because swap use can shift
		// between the child's reading and this one.
		assertEquals(usedSwapMB(), v[4], 1.0);
	}

	@Test
	void mpstatAddsARowPerProcessor()
	{
		// Runs in this JVM on the machine's real PATH, so this test relies on mpstat being
		// installed.
		SystemTest test = new SystemTest(ARGS);
		assertTrue(test.executeTest());
		int cpus = Runtime.getRuntime().availableProcessors();
		// One row per processor the JVM reports, plus Summary.
		assertEquals(cpus + 1, test.resultSets.size());
		// Processor rows leave field 5 at -5, and only Summary carries free memory.
		for (int i = 0; i < cpus; i++)
			assertEquals(-5.0, ((double[]) test.resultSets.get("localhost:#Processor_" + i))[5]);
		assertTrue(((double[]) test.resultSets.get("localhost:#Summary"))[5] > 0);
	}

	@Test
	void includeWaitTakesCpuFromIdle() throws Exception
	{
		script("vmstat", print(LINUX_VMSTAT));
		// From the second LINUX_VMSTAT sample (us 5, sy 3, id 87, st 2): CPU is us+sy = 8 by
		// default and 100-87 = 13 with -include_wait. Free is 204800 KB / 1024 = 200 MB, and st 2
		// lands in field 7.
		assertRow(run(), "Summary", 8, 3, 2, 1, -5, 200, -5, 2);
		assertRow(run("-include_wait", "Y"), "Summary", 13, 3, 2, 1, -5, 200, -5, 2);
	}

	@Test
	void optionsAndEarlyReturn()
	{
		// Flag values are matched in any case: no, YES and y.
		SystemTest test = new SystemTest(new String[] {"-host", "h", "-duration", "1",
			"-enable_memory_diagnosis", "no", "-use_top_for_DD", "YES", "-include_wait", "y"});
		assertFalse(test.isEnabledFreeMemDD);
		assertTrue(test.use_top_forDD);
		assertTrue(test.isCpuFromIdle);
		assertEquals(8, test.numOutputFields);
		// With -duration before -host, the constructor leaves -include_wait unapplied and
		// numOutputFields at 0, as asserted below.
		test = new SystemTest(new String[] {"-duration", "1", "-host", "h", "-include_wait", "y"});
		assertFalse(test.isCpuFromIdle);
		assertEquals(0, test.numOutputFields);
	}

	@Test
	void cachedRunRunsNoCommandUntilStopTest()
	{
		SystemTest test = new SystemTest(new String[] {"-host", "localhost", "-duration", "1", "-cache_test_results", "Yes"});
		try
		{
			assertTrue(test.executeTest());
			Hashtable live = copy(test.resultSets);
			long start = System.currentTimeMillis();
			// With caching on, the second run must return within a second and repeat the first
			// run's rows.
			assertTrue(test.executeTest());
			assertTrue(System.currentTimeMillis() - start < 1000);
			assertEquals(live, copy(test.resultSets));
			// After stopTest, the next run must execute vmstat again.
			test.stopTest();
			start = System.currentTimeMillis();
			assertTrue(test.executeTest());
			assertTrue(System.currentTimeMillis() - start >= 1000);  // vmstat 1 2 waits a second
		}
		finally
		{
			test.stopTest();
		}
	}

	@Test
	void ddListsGetTheSummaryUntilFreeTest() throws Exception
	{
		SystemTest test = new SystemTest(ARGS);
		final boolean[] done = {false};
		// Keeps a processor busy while executeTest runs, the load under which Summary is expected
		// on both diagnosis lists.
		Thread spinner = new Thread(() -> { while (!done[0]) { Thread.onSpinWait(); } });
		spinner.start();
		try
		{
			test.executeTest();
		}
		finally
		{
			// Set in finally so the spinner ends even when executeTest throws.
			done[0] = true;
		}
		assertEquals(Arrays.asList("#Summary"), test.cpuDDList);
		assertEquals(Arrays.asList("#Summary"), test.memDDList);
		// freeTest empties both lists.
		test.freeTest();
		assertTrue(test.cpuDDList.isEmpty() && test.memDDList.isEmpty());
	}

	@Test
	void topOutputLines()
	{
		ArrayList lines = new SystemTest(ARGS).getTopCommandOutput();
		// Needs a real top on this machine whose first line starts with "top - ".
		assertTrue(((String) lines.get(0)).startsWith("top - "));
	}

	@Test
	void agentlessAndContainerTargetsRunNoCommand()
	{
		for (String option : new String[] {"-agentless", "-container_app"})
		{
			// Each option set to true on its own must make the test passive, succeed and publish
			// no rows.
			SystemTest test = new SystemTest(new String[] {"-host", "h", "-duration", "1", option, "true"});
			assertTrue(test.executeTest());
			assertTrue(test.isPassive && test.isDynamicInfoTest);
			assertTrue(test.resultSets.isEmpty());
		}
	}

	@Test
	void missingOrFailingVmstat() throws Exception
	{
		// The folder is empty here, so vmstat is missing.
		assertTrue(run().contains("Error: Failed to run vmstat"));
		// A vmstat that writes only to stderr and exits 1 must give the same error and no rows.
		script("vmstat", "echo 'vmstat: cannot read' >&2; exit 1\n");
		String out = run();
		assertTrue(out.contains("Error: Failed to run vmstat"), out);
		assertTrue(rows(out).isEmpty(), out);
	}

	@Test
	void vmstatLayouts() throws Exception
	{
		// A procs group line puts the columns on the third line; pagesize scales a K free value;
		// sr is the scan column.
		script("vmstat", print("System configuration (pagesize = 8192)\n"
			+ "procs    memory        page                       cpu\n"
			+ " r b w   swap  free  re  mf pi po fr de sr us sy id\n"
			+ " 9 9 0   100   64K    0   0  0  0  0  0  0 50 50  0\n"
			+ " 2 1 0   100   512K   0   0  0  0  0  0 17 10  4 86\n"));
		// CPU 10+4 = 14, sy 4, r 2, b 1. The free value 512K with 8192-byte pages gives 4096 MB,
		// and sr 17 lands in field 6.
		assertRow(run(), "Summary", 14, 4, 2, 1, -5, 4096, 17, -5);
		// A frs free column: system cpu is read from su, not from the faults group's sy.
		script("vmstat", print(" kthr     memory          page                  cpu\n"
			+ " r b   avm   frs  flt  re  pi  po  fr  sr  sy  us  su  id\n"
			+ " 9 9  1000  9999   0   0   0   0   0   0  99  50  50   0\n"
			+ " 3 0  1000  4096   0   0   0   0   0   0  99  20   7  73\n"));
		// CPU us 20 + su 7 = 27, free 4096 KB / 1024 = 4 MB, sr 0 in field 6.
		assertRow(run(), "Summary", 27, 7, 3, 0, -5, 4, 0, -5);
	}

	@Test
	void mpstatTwelveHourRows() throws Exception
	{
		// which is linked so the scripted mpstat can be found; cat and grep are not, so swap stays
		// -5.
		link("which");
		script("vmstat", print(LINUX_VMSTAT));
		String head = "10:15:02 PM  CPU    %usr   %nice    %sys %iowait    %irq   %soft  %steal  %guest  %gnice   %idle\n";
		script("mpstat", print("Linux 6.1.0 (host) \t12/17/26 \t_x86_64_\t(2 CPU)\n\n" + head
			+ "10:15:02 PM  all   90.00    0.00    5.00    0.00    0.00    0.00    0.00    0.00    0.00    5.00\n"
			+ "10:15:02 PM    0   90.00    0.00    5.00    0.00    0.00    0.00    0.00    0.00    0.00    5.00\n"
			+ "10:15:02 PM    1   90.00    0.00    5.00    0.00    0.00    0.00    0.00    0.00    0.00    5.00\n\n" + head
			+ "10:15:03 PM  all   10.00    1.00    5.00    3.00    0.50    0.50    1.50    0.00    0.00   78.50\n"
			+ "10:15:03 PM    0   20.00    0.00    4.00    0.00    0.00    0.00    0.00    0.00    0.00   76.00\n"
			+ "10:15:03 PM    1    0.00    2.00    6.00    6.00    1.00    1.00    4.00    0.00    0.00   80.00\n\n"
			+ "Average:     CPU    %usr   %nice    %sys %iowait    %irq   %soft  %steal  %guest  %gnice   %idle\n"
			+ "Average:     all   50.00    0.50    5.00    1.50    0.25    0.25    0.75    0.00    0.00   41.75\n"));
		// The PM column shifts every field, and only the second sample may be read, not the first
		// one of 90s or the Average lines.
		String out = run();
		assertEquals(3, rows(out).size(), out);
		// CPU is 100 minus idle: 100-78.5 = 21.5, sys 5, steal 1.5. r, b and free still come from
		// vmstat.
		assertRow(out, "Summary", 21.5, 5, 2, 1, -5, 200, -5, 1.5);
		// Processor rows carry only CPU (100-76 = 24 and 100-80 = 20) and sys.
		assertRow(out, "Processor_0", 24, 4, -5, -5, -5, -5, -5, -5);
		assertRow(out, "Processor_1", 20, 6, -5, -5, -5, -5, -5, -5);
	}

	@Test
	void freeAndSwapLayouts() throws Exception
	{
		link("grep");
		script("vmstat", print(LINUX_VMSTAT));
		// free -m with an available column gives free plus buff/cache; meminfo swap in kB lines.
		script("free", print("               total        used        free      shared  buff/cache   available\n"
			+ "Mem:            7821        2100        3000         150        2721        5300\n"
			+ "Swap:           2047        1023        1024\n"));
		script("cat", print("SwapCached:            0 kB\nSwapTotal:       2097148 kB\nSwapFree:        1048576 kB\n"));
		// free 3000 + buff/cache 2721 = 5721 MB, and used swap (2097148-1048576) kB / 1024.
		assertRow(run(), "Summary", 8, 3, 2, 1, 1048572 / 1024.0, 5721, -5, 2);
		// Older free -m reads the -/+ buffers/cache line; one Swap line counts bytes.
		script("free", print("             total       used       free     shared    buffers     cached\n"
			+ "Mem:          7821       2100       3000          0        150       2571\n"
			+ "-/+ buffers/cache:       1379       6442\n"
			+ "Swap:         2047       1023       1024\n"));
		script("cat", print("Swap:  2147483648 1048576 2146435072\n"));
		// free is the -/+ line's 6442, and used swap is 1048576 bytes, which is 1 MB.
		assertRow(run(), "Summary", 8, 3, 2, 1, 1, 6442, -5, 2);
	}

	String run(String... options) throws Exception
	{
		ArrayList cmd = new ArrayList(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", new File("target/classes").getAbsolutePath(), "SystemTest"));
		cmd.addAll(Arrays.asList(ARGS));
		cmd.addAll(Arrays.asList(options));
		// stderr is merged into the output so error lines show up in the assertion messages.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// Only the test folder is on PATH, so the child finds just the commands this test put
		// there.
		pb.environment().put("PATH", bin.toString());
		Process p = pb.start();
		// All output is read before waitFor, so a full pipe can't stall the child.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	void script(String name, String body) throws Exception
	{
		Path file = bin.resolve(name);
		// The shebang names /bin/sh by full path because PATH can't be used to find it.
		Files.writeString(file, "#!/bin/sh\n" + body);
		file.toFile().setExecutable(true);
	}

	static String print(String text)
	{
		// /bin/cat is named by full path for the same reason. The quoted 'EOF' stops the shell
		// from expanding $ and backslashes, and every text passed in ends with a newline so EOF
		// stands on its own line.
		return "/bin/cat <<'EOF'\n" + text + "EOF\n";
	}

	void link(String... names) throws Exception
	{
		// exec replaces the script's shell, and "$@" passes the arguments on unchanged.
		for (String name : names)
			script(name, "exec /usr/bin/" + name + " \"$@\"\n");
	}

	/** Rows of the published lines, the last run's where main ran twice. */
	static Hashtable rows(String out)
	{
		Hashtable rows = new Hashtable();
		for (String line : out.split("\n"))
		{
			String[] t = line.trim().split("\\s+");
			// Only published row lines count, so Error lines and notes are skipped.
			if (!t[0].startsWith("localhost:#"))
				continue;
			double[] v = new double[t.length - 1];
			for (int i = 1; i < t.length; i++)
				v[i - 1] = Double.parseDouble(t[i]);
			// A later line with the same key replaces the earlier one.
			rows.put(t[0], v);
		}
		return rows;
	}

	static void assertRow(String out, String title, double... expected)
	{
		double[] v = (double[]) rows(out).get("localhost:#" + title);
		assertNotNull(v, out);
		// Compared with a 1e-6 tolerance so computed values like 1048572/1024 match.
		assertArrayEquals(expected, v, 1e-6, out);
	}

	static Hashtable copy(Hashtable resultSets)
	{
		Hashtable copy = new Hashtable();
		for (Enumeration e = resultSets.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			// Arrays are stored as strings because double[] equals compares identity, not
			// contents.
			copy.put(key, Arrays.toString((double[]) resultSets.get(key)));
		}
		return copy;
	}

	static double usedSwapMB() throws Exception
	{
		double total = 0, free = 0;
		for (String line : Files.readAllLines(Path.of("/proc/meminfo")))
		{
			String[] t = line.split("\\s+");
			if (t[0].equals("SwapTotal:"))
				total = Double.parseDouble(t[1]);
			else if (t[0].equals("SwapFree:"))
				free = Double.parseDouble(t[1]);
		}
		// kB are converted to MB, and -5 with no swap matches what the run prints then.
		return total > 0 ? (total - free) / 1024 : -5.0;
	}
}
