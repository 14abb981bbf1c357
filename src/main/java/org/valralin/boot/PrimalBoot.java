package org.valralin.boot;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Loads RuneLite's client on the running JVM when it is a supported version,
 * and otherwise relaunches with a suitable Java found on the player's computer,
 * or explains the problem when none is found.
 *
 * The client is loaded by name, only once the running JVM is known to be
 * supported.
 */
public final class PrimalBoot
{
	private static final String CLIENT_MAIN = "net.runelite.client.RuneLite";

	// Oldest and newest Java feature releases Primal supports.
	private static final int MINIMUM = 11;
	private static final int MAXIMUM = 25;

	private static final String DOWNLOAD_PAGE = "https://primal.example/download/";

	private PrimalBoot()
	{
	}

	public static void main(String[] args) throws Throwable
	{
		int runningFeature = feature(System.getProperty("java.specification.version"));

		if (supported(runningFeature))
		{
			Method clientMain = Class.forName(CLIENT_MAIN).getMethod("main", String[].class);
			try
			{
				// The cast passes args as the single String[] parameter; without it, varargs would
				// spread the strings as separate arguments and the call would fail.
				clientMain.invoke(null, (Object) args);
			}
			catch (InvocationTargetException e)
			{
				// Surface the client's real failure instead of the reflection wrapper.
				throw e.getCause();
			}
			return;
		}

		// The jar this class was loaded from, which the new process runs with -jar.
		File self = new File(PrimalBoot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Install newest = newestJava();

		// Relaunch at most once, so a chosen Java that still cannot run the
		// client does not keep spawning new launches.
		if (newest == null || Boolean.getBoolean("primal.boot.relaunched"))
		{
			explain(System.getProperty("java.version"));
			return;
		}

		List<String> command = new ArrayList<>();
		command.add(newest.executable.getAbsolutePath());
		// Read back by Boolean.getBoolean above, so the relaunched process shows the dialog
		// instead of launching again.
		command.add("-Dprimal.boot.relaunched=true");
		command.add("-Xmx1024m");
		command.add("-Xss2m");
		command.add("-jar");
		command.add(self.getAbsolutePath());
		for (String arg : args)
		{
			command.add(arg);
		}

		// The child inherits this console, and this process returns without waiting for it. The
		// working directory is the jar's own folder.
		new ProcessBuilder(command).directory(self.getParentFile()).inheritIO().start();
	}

	static boolean supported(int feature)
	{
		return feature >= MINIMUM && feature <= MAXIMUM;
	}

	/**
	 * Major feature release from a Java version string or the
	 * java.specification.version property. Old spellings ("11.0.2",
	 * "1.8.0_292") and pre-release tags ("25-ea") are accepted; anything
	 * without a leading number is 0 and rejected.
	 */
	static int feature(String javaVersion)
	{
		if (javaVersion == null)
		{
			return 0;
		}
		String v = javaVersion;
		// "1.8.0_292" becomes "8.0_292" and so feature 8, which is later rejected; "11.0.2" gives
		// 11 and "25-ea" gives 25.
		if (v.startsWith("1."))
		{
			v = v.substring(2);
		}
		int end = 0;
		while (end < v.length() && Character.isDigit(v.charAt(end)))
		{
			end++;
		}
		if (end == 0)
		{
			return 0;
		}
		try
		{
			// A digit run too long for an int throws here and counts as 0, not as a huge version.
			return Integer.parseInt(v.substring(0, end));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	static final class Install
	{
		final File executable;
		final int feature;

		Install(File executable, int feature)
		{
			this.executable = executable;
			this.feature = feature;
		}
	}

	/**
	 * Newest supported Java found among the candidate homes, or null if none.
	 */
	static Install newestJava()
	{
		Install best = null;
		for (File home : candidateHomes())
		{
			Install install = inspect(home);
			// Only a strictly newer feature replaces best, so on a tie the earlier candidate wins,
			// and JAVA_HOME is listed first.
			if (install != null && supported(install.feature)
				&& (best == null || install.feature > best.feature))
			{
				best = install;
			}
		}
		return best;
	}

	static List<File> candidateHomes()
	{
		List<File> candidates = new ArrayList<>();

		// Explicit search roots replace all of the platform defaults.
		String roots = System.getProperty("primal.boot.searchRoots");
		if (roots != null)
		{
			for (String root : roots.split(File.pathSeparator))
			{
				children(candidates, new File(root));
			}
			return candidates;
		}

		String explicit = System.getenv("JAVA_HOME");
		if (explicit != null)
		{
			candidates.add(new File(explicit));
		}

		String home = System.getProperty("user.home", "");
		String os = System.getProperty("os.name", "").toLowerCase();

		if (os.contains("win"))
		{
			// Java/ plus the common vendor folders under each Program Files directory.
			String[] programDirs = { "ProgramFiles", "ProgramW6432", "ProgramFiles(x86)" };
			for (String var : programDirs)
			{
				String dir = System.getenv(var);
				if (dir != null)
				{
					for (String vendor : new String[] {
						"Java", "Eclipse Adoptium", "Eclipse Foundation", "AdoptOpenJDK", "Microsoft",
						"Zulu", "Amazon Corretto", "BellSoft", "Semeru", "OpenJDK" })
					{
						children(candidates, new File(dir, vendor));
					}
				}
			}
			// RuneLite's bundled JRE and per-user JDK installs.
			String local = System.getenv("LOCALAPPDATA");
			if (local != null)
			{
				candidates.add(new File(local, "RuneLite\\jre"));
				children(candidates, new File(local, "Programs\\Eclipse Adoptium"));
			}
		}
		else if (os.contains("mac"))
		{
			children(candidates, new File("/Library/Java/JavaVirtualMachines"), "Contents/Home");
			children(candidates, new File(home, "Library/Java/JavaVirtualMachines"), "Contents/Home");
			candidates.add(new File("/Applications/RuneLite.app/Contents/Resources/jre"));
		}
		else
		{
			children(candidates, new File("/usr/lib/jvm"));
			children(candidates, new File("/usr/java"));
		}

		// Per-user JDK downloads under the home directory, on every platform.
		children(candidates, new File(home, ".jdks"));

		return candidates;
	}

	/** Adds every direct subdirectory, optionally through a nested path. */
	private static void children(List<File> into, File parent, String... nested)
	{
		// listFiles gives null for a missing, unreadable or non-directory path, which simply adds
		// nothing.
		File[] found = parent.listFiles();
		if (found == null)
		{
			return;
		}
		for (File dir : found)
		{
			if (dir.isDirectory())
			{
				// Only the first nested path is used. For example, on macOS each bundle resolves
				// to its Contents/Home.
				into.add(nested.length == 0 ? dir : new File(dir, nested[0]));
			}
		}
	}

	/**
	 * Accepts a Java home only when it has a launcher in bin and a release
	 * file declaring JAVA_VERSION. The version is read from that file rather
	 * than by running the candidate.
	 */
	static Install inspect(File home)
	{
		File bin = new File(home, "bin");
		File executable = null;
		// On Windows, javaw.exe is tried first because it opens no console window. Plain java is
		// the fallback elsewhere.
		for (String name : new String[] { "javaw.exe", "java.exe", "java" })
		{
			File candidate = new File(bin, name);
			if (candidate.isFile())
			{
				executable = candidate;
				break;
			}
		}
		if (executable == null)
		{
			return null;
		}

		File release = new File(home, "release");
		if (!release.isFile())
		{
			return null;
		}
		Properties p = new Properties();
		InputStream in = null;
		try
		{
			in = new FileInputStream(release);
			p.load(in);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception ignore)
			{
			}
		}
		String version = p.getProperty("JAVA_VERSION");
		if (version == null)
		{
			return null;
		}
		// Release files quote their values, as in JAVA_VERSION="17.0.2", and Properties keeps the
		// quotes, so they are stripped before parsing.
		return new Install(executable, feature(version.replace("\"", "").trim()));
	}

	private static void explain(String running)
	{
		String message = "Primal needs Java 11 to 25, and this computer has Java " + running + ".\n"
			+ "(Java 26 and newer removed a part of Java the game still uses.)\n\n"
			+ "The easiest fix is the Primal app from our download page: it includes its own Java,\n"
			+ "so it works no matter which Java is installed.";

		// A dialog cannot be shown without a display, so the message and the page go to stderr
		// instead.
		if (GraphicsEnvironment.isHeadless())
		{
			System.err.println(message + "\n" + DOWNLOAD_PAGE);
			return;
		}

		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception ignore)
		{
			// the message is useless without a dialog, not without a theme
		}

		Object[] buttons = { "Open download page", "Close" };
		int choice = JOptionPane.showOptionDialog(null, message, "Primal",
			JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons, buttons[0]);

		// Closing the dialog returns -1, so only the first button opens the page.
		if (choice == 0 && Desktop.isDesktopSupported())
		{
			try
			{
				Desktop.getDesktop().browse(new URI(DOWNLOAD_PAGE));
			}
			catch (Exception ignore)
			{
				// nothing left to fall back to after offering the page
			}
		}
	}
}
