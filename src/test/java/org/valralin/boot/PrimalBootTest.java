/*
 * Tests the launcher's choice of Java. Each fake Java home is a folder whose bin/java is a shell
 * script that records its working folder and arguments in a "ran" file, with an optional release
 * file that declares JAVA_VERSION. System properties steer the launcher:
 * java.specification.version fakes the running Java, primal.boot.searchRoots lists the folders to
 * search, and primal.boot.relaunched marks a second launch. Relaunch tests poll for "ran" because
 * the child process runs on its own.
 */
package org.valralin.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrimalBootTest
{
	@TempDir
	Path temp;

	/**
	 * JUnit makes a new instance per test by default, so this holds the real value before any test
	 * overrides it.
	 */
	private final String specification = System.getProperty("java.specification.version");

	@AfterEach
	void restore()
	{
		// Without this reset, later tests in the same JVM would see a faked Java version or
		// leftover search roots.
		System.setProperty("java.specification.version", specification);
		System.clearProperty("primal.boot.searchRoots");
		System.clearProperty("primal.boot.relaunched");
	}

	/** A Java home whose bin/java records its working folder and arguments in the file "ran". */
	private static File home(File root, String name, String version) throws IOException
	{
		File home = new File(root, name);
		File java = new File(home, "bin/java");
		java.getParentFile().mkdirs();
		// An absolute path lets the script find this file whatever working folder the launcher
		// gives the child.
		String ran = new File(home, "ran").getAbsolutePath();
		// Written whole and then moved, so the test never reads half of it.
		Files.write(java.toPath(), ("#!/bin/sh\n{ pwd; for a in \"$@\"; do echo \"$a\"; done; } > '" + ran
			+ ".tmp' && mv '" + ran + ".tmp' '" + ran + "'\n").getBytes(StandardCharsets.UTF_8));
		// Files.write leaves the script non-executable, so without this it could not run as a
		// launcher.
		java.setExecutable(true);
		// A null version leaves out the release file, giving a home with a launcher but no
		// declared version.
		if (version != null)
		{
			Files.write(new File(home, "release").toPath(),
				("JAVA_VERSION=\"" + version + "\"\n").getBytes(StandardCharsets.UTF_8));
		}
		return home;
	}

	/** Runs main and returns what it printed: stdout first, then stderr. */
	private static String[] capture(String... args) throws Throwable
	{
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true, "UTF-8"));
		System.setErr(new PrintStream(errBytes, true, "UTF-8"));
		try
		{
			PrimalBoot.main(args);
		}
		finally
		{
			// This restores the streams in finally, so a throwing main does not leave them
			// captured for later tests.
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { outBytes.toString("UTF-8"), errBytes.toString("UTF-8") };
	}

	@Test
	void startsTheClientWithTheArgumentsOnASupportedJava() throws Throwable
	{
		// This expects the JVM running the tests to count as supported, so main starts the client
		// in-process. The output shows "b c" arriving as one argument.
		String out = capture("a", "b c")[0];
		assertTrue(out.contains("Client started on Java " + System.getProperty("java.version") + " with [a, b c]"), out);
	}

	@Test
	void relaunchesWithTheNewestSupportedJava() throws Throwable
	{
		File first = temp.resolve("first").toFile();
		File second = temp.resolve("second").toFile();
		File older = home(first, "older", "11.0.2");
		File newer = home(second, "newer", "21.0.1");
		File tooNew = home(second, "too-new", "26");
		File unknown = home(first, "unknown", null);
		System.setProperty("primal.boot.searchRoots", first + File.pathSeparator + second);
		// Faking 1.8 makes the running Java unsupported, forcing a search. Of the candidates,
		// 11.0.2 gives 11, 21.0.1 gives 21 and 26 is out of range, while unknown has no release,
		// so newer should run.
		System.setProperty("java.specification.version", "1.8");

		PrimalBoot.main(new String[] { "a", "b c" });

		File ran = new File(newer, "ran");
		// This waits at most 100 × 100 ms, or 10 s, for the child to write its record.
		for (int i = 0; i < 100 && !ran.isFile(); i++)
		{
			Thread.sleep(100);
		}
		List<String> lines = Files.readAllLines(ran.toPath(), StandardCharsets.UTF_8);
		File self = new File(PrimalBoot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The record's first line is pwd, and it must be the folder holding the code PrimalBoot
		// was loaded from.
		assertEquals(self.getParentFile().getCanonicalFile(), new File(lines.get(0)).getCanonicalFile());
		assertEquals(Arrays.asList("-Dprimal.boot.relaunched=true", "-Xmx1024m", "-Xss2m", "-jar",
			self.getAbsolutePath(), "a", "b c"), lines.subList(1, lines.size()));
		for (File other : new File[] { older, tooNew, unknown })
		{
			assertFalse(new File(other, "ran").exists(), other.getName());
		}
	}

	@Test
	void explainsWhenNoJavaIsFoundOrAfterARelaunch() throws Throwable
	{
		File good = home(temp.resolve("jdks").toFile(), "good", "17.0.2");
		// 26 is above the supported range, and the empty search root offers nothing, so main must
		// print the explanation to stderr.
		System.setProperty("java.specification.version", "26");
		System.setProperty("primal.boot.searchRoots", temp.resolve("empty").toString());
		String none = capture()[1];
		System.setProperty("primal.boot.searchRoots", good.getParent());
		// A valid Java 17 home is now reachable, but the relaunched flag must still stop a second
		// relaunch.
		System.setProperty("primal.boot.relaunched", "true");
		String relaunched = capture()[1];

		for (String err : new String[] { none, relaunched })
		{
			assertTrue(err.contains("needs Java 11 to 25, and this computer has Java "
				+ System.getProperty("java.version")), err);
			assertTrue(err.contains("https://primal.example/download/"), err);
		}
		// The pause gives any wrongly started child time to write its record before its absence is
		// checked.
		Thread.sleep(500);
		assertFalse(new File(good, "ran").exists());
	}

	@Test
	void featureReadsEachSpellingAndRejectsTheRest()
	{
		// The old 1.x spelling gives its second part, so "1.8.0_292" becomes 8. A suffix such as
		// "-ea" is dropped, while null, non-numeric and overflowing text give 0.
		assertEquals(8, PrimalBoot.feature("1.8.0_292"));
		assertEquals(11, PrimalBoot.feature("11.0.2"));
		assertEquals(25, PrimalBoot.feature("25-ea"));
		assertEquals(0, PrimalBoot.feature(null));
		assertEquals(0, PrimalBoot.feature("ea"));
		assertEquals(0, PrimalBoot.feature("99999999999"));
		assertFalse(PrimalBoot.supported(10));
		assertTrue(PrimalBoot.supported(11));
		assertTrue(PrimalBoot.supported(25));
		assertFalse(PrimalBoot.supported(26));
	}

	@Test
	void inspectNeedsALauncherAndAJavaVersion() throws IOException
	{
		File root = temp.toFile();
		File quoted = home(root, "quoted", "17.0.2");
		PrimalBoot.Install install = PrimalBoot.inspect(quoted);
		assertEquals(17, install.feature);
		assertEquals(new File(quoted, "bin/java"), install.executable);

		assertNull(PrimalBoot.inspect(home(root, "no-release", null)));
		File noVersion = home(root, "no-version", null);
		Files.write(new File(noVersion, "release").toPath(), "IMPLEMENTOR=\"x\"\n".getBytes(StandardCharsets.UTF_8));
		assertNull(PrimalBoot.inspect(noVersion));
		File noLauncher = home(root, "no-launcher", "17.0.2");
		// The release file stays valid, so the null result comes from the missing launcher alone.
		new File(noLauncher, "bin/java").delete();
		assertNull(PrimalBoot.inspect(noLauncher));
	}

	@Test
	void searchRootsListFoldersOnlyAndTheEarlierWinsATie() throws IOException
	{
		File first = temp.resolve("first").toFile();
		File second = temp.resolve("second").toFile();
		File early = home(first, "early", "21.0.1");
		File late = home(second, "late", "21.0.3");
		// A plain file inside a root must not be listed as a candidate home.
		Files.write(new File(first, "notes.txt").toPath(), new byte[0]);
		System.setProperty("primal.boot.searchRoots", first + File.pathSeparator + second);

		assertArrayEquals(new File[] { early, late }, PrimalBoot.candidateHomes().toArray());
		// Both homes are feature 21, so the earlier root wins even though 21.0.3 is the later
		// update.
		assertEquals(new File(early, "bin/java"), PrimalBoot.newestJava().executable);
	}
}
