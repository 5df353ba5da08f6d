/*
 * Drives the Swing wizard inside the test JVM, as a user would, and checks the results it shows
 * and the files it writes. startWizard points preferences at target/wizard-prefs, sets a user
 * property and calls Main.main, then finds the frame by its title. Every read and change of a
 * component runs on the event thread through edt. await repeats such a query every 100 ms for up
 * to 60 s, so each step waits for the state it needs. All tests share one frame, one static
 * temporary directory and one preferences root, so each one begins by choosing a menu item.
 */
package org.prirolio.tools.ciscat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prirolio.tools.ciscat.util.CiscatUtilities;

/**
 * The wizard through its real start (Main with no arguments, under a display), each job driven on the
 * event thread as a user would and checked on its outputs; each panel's screenshot is saved under
 * target/screenshots.
 */
class WizardIT {
	/**
	 * Absolute, because guidesExpiredBuildAndExit starts this class in another JVM.
	 */
	private static final String DEFS = new File("src/test/resources/oval/definitions.xml").getAbsolutePath();
	private static final String VARS = new File("src/test/resources/oval/variables.xml").getAbsolutePath();
	/**
	 * Set by start and shared by every test.
	 */
	private static Frame frame;

	@TempDir
	static Path dir;

	@BeforeAll
	static void startWizard() throws Exception {
		// When no display is present, every test of the class is skipped.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the wizard needs a display (.ci/run starts Xvfb)");
		// kept after the tests: the preferences are written back after the tests end
		System.setProperty("java.util.prefs.userRoot", new File("target/wizard-prefs").getAbsolutePath());
		// Set before Main.main runs.
		CiscatUtilities.getInstance().setUserProperty("display.ssh.test.menu", "true");
		start();
	}

	static void start() throws Exception {
		Main.main(new String[0]);
		// Main.main has returned, so await retries until a showing frame with this title exists.
		frame = await(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && f.getTitle().equals("Configuration Assessment Tool")) {
					return f;
				}
			}
			return null;
		});
	}

	/** Run in a JVM of its own from the jar: starts the wizard and chooses the menu items given, in turn. */
	public static void main(String[] items) throws Exception {
		// Used only by guidesExpiredBuildAndExit in a child JVM; the 2 s pause gives each item's
		// action time before the next item is chosen.
		start();
		for (String item : items) {
			menu(item);
			Thread.sleep(2000);
		}
	}

	static <T> T edt(Callable<T> task) throws Exception {
		// A one-element array carries the result out of the Runnable, which cannot return a value.
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				// A Runnable cannot throw checked exceptions, so they are wrapped; invokeAndWait
				// passes them on wrapped in InvocationTargetException.
				throw new IllegalStateException(e);
			}
		});
		// An unchecked cast, so the caller's T must match what the task returns.
		return (T) result[0];
	}

	/** The task's value once it is neither null nor false, asked on the event thread. */
	static <T> T await(Callable<T> task) throws Exception {
		// Thread.sleep sits in the loop's update part, so it runs only after a failed try and a
		// ready value returns at once.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			T value = edt(task);
			// Null and FALSE both mean not yet, so a Boolean query such as run::isEnabled waits
			// until it is true.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		throw new AssertionError("timed out");
	}

	static <T extends Component> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Only showing components count; c itself is checked before its children, depth first.
		if (type.isInstance(c) && c.isShowing()) {
			found.add(type.cast(c));
		}
		// A JMenu keeps its items in its popup rather than among its children, so
		// getMenuComponents reaches them; a component that is no container ends the recursion.
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			found.addAll(all(child, type));
		}
		return found;
	}

	static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) throws Exception {
		// The first match in depth-first order is returned.
		return await(() -> all(root, type).stream().filter(test).findFirst().orElse(null));
	}

	static AbstractButton button(Component root, String text) throws Exception {
		// Only enabled buttons match, so a button disabled during work is waited for until it is
		// enabled again.
		return find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled());
	}

	/** Chooses the menu item; it runs after this returns, so that a modal dialog it opens does not block. */
	static void menu(String text) throws Exception {
		// The wait for the item happens on the calling thread; only the click is posted.
		SwingUtilities.invokeLater(item(text)::doClick);
	}

	static AbstractButton item(String text) throws Exception {
		// The items of a closed menu are not showing, so all only finds the JMenus, and their
		// items are filtered by text without a showing check.
		return await(() -> (AbstractButton) all(frame, JMenu.class).stream().flatMap(m -> List.of(m.getMenuComponents()).stream())
				.filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())).findFirst().orElse(null));
	}

	static void type(String name, String text) throws Exception {
		JTextComponent field = find(frame, JTextComponent.class, f -> name.equals(f.getName()));
		edt(() -> {
			field.setText(text);
			// postActionEvent fires the field's action listeners as Enter would, so the wizard
			// reacts to the new text; other text components get only setText.
			if (field instanceof JTextField) {
				((JTextField) field).postActionEvent();
			}
			return null;
		});
	}

	static String text(String name) throws Exception {
		JTextComponent field = find(frame, JTextComponent.class, f -> name.equals(f.getName()));
		// Waits for a field with this component name, then reads it on the event thread.
		return edt(field::getText);
	}

	static JDialog dialog(String title) throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows()) {
				// Matches only a showing JDialog whose title is exactly equal.
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					return (JDialog) w;
				}
			}
			return null;
		});
	}

	static void shot(Component c, String name) throws Exception {
		File file = new File("target/screenshots/" + name + ".png");
		file.getParentFile().mkdirs();
		BufferedImage image = edt(() -> {
			// The component's current size is used, so it must have a width and height above zero
			// for BufferedImage to accept them.
			BufferedImage i = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			c.paint(i.getGraphics());
			return i;
		});
		ImageIO.write(image, "png", file);
	}

	/** Waits until the background work of the step is done: Next is enabled again. */
	static void idle() throws Exception {
		// Any one of these buttons that is enabled and visible counts as done, whichever page is
		// shown.
		await(() -> all(frame, AbstractButton.class).stream().anyMatch(b -> b.isEnabled() && b.isVisible()
				&& List.of("Next", "New Assessment", "Create Dashboard", "Generate Reports", "Test Connection").contains(b.getText())));
	}

	/** Clicks the button of the window; with later, after this returns (for a button opening a modal dialog). */
	static void click(Component root, String text, boolean later) throws Exception {
		AbstractButton b = button(root, text);
		// Posting the click returns at once, for a button that opens a modal dialog; otherwise the
		// click has run on the event thread before this returns.
		if (later) {
			SwingUtilities.invokeLater(b::doClick);
		} else {
			edt(() -> {
				b.doClick();
				return null;
			});
		}
	}

	/** Every button the window shows lies inside it, once the window is laid out again. */
	static void buttonsInside() throws Exception {
		JRootPane root = ((JFrame) frame).getRootPane();
		List<String> outside = edt(() -> {
			// validate lays the window out again, so the bounds reflect the current texts.
			frame.validate();
			return all(frame, AbstractButton.class).stream()
					.filter(b -> !new Rectangle(root.getSize()).contains(SwingUtilities.convertRectangle(b.getParent(), b.getBounds(), root)))
					.map(AbstractButton::getText).toList();
		});
		assertTrue(outside.isEmpty(), outside.toString());
	}

	/** The existing files the results page lists. */
	static List<File> reports() throws Exception {
		List<File> files = new ArrayList<>();
		// One entry per line; lines that name no existing file, such as score lines, are dropped.
		for (String line : text("results").split("\n")) {
			File file = new File(line.trim());
			if (file.isFile()) {
				files.add(file);
			}
		}
		return files;
	}

	@Test
	void newAssessmentWithResultLocationRerunAndAnotherBenchmark() throws Exception {
		Path results = Files.createDirectories(dir.resolve("results"));
		menu("Set Result Location");
		// Waits for the chooser inside the dialog the menu item opened.
		JFileChooser chooser = find(dialog("Choose result location"), JFileChooser.class, c -> true);
		edt(() -> {
			chooser.setSelectedFile(results.toFile());
			chooser.approveSelection();
			return null;
		});
		menu("New Assessment");
		// a profile title wider than the window
		Path longTitle = Path.of("target/test-classes/scap12/long-title.xml");
		// Writes a copy of solo.xml into test-classes with the title All replaced by 'All rules '
		// twelve times, then checks that every button still lies inside the window.
		Files.writeString(longTitle, Files.readString(longTitle.resolveSibling("solo.xml")).replace("<title>All</title>", "<title>" + "All rules ".repeat(12) + "</title>"));
		type("benchmark", longTitle.toAbsolutePath().toString());
		find(frame, JLabel.class, l -> l.getText().startsWith("All rules All rules"));
		buttonsInside();
		type("benchmark", new File("src/test/resources/scap12/test-collection.xml").getAbsolutePath());
		click(frame, "Select Profile...", true);
		JDialog profiles = dialog("Select Profile");
		// The only showing list in the dialog.
		JList<String> list = find(profiles, JList.class, l -> true);
		edt(() -> {
			list.setSelectedValue("Level 1", false);
			return null;
		});
		shot(profiles, "profile-dialog");
		click(profiles, "OK", false);
		find(frame, JLabel.class, l -> "Level 1".equals(l.getText()));
		shot(frame, "benchmark-selection");
		click(frame, "Next", false);
		// The values table is ready once it has one row; column 1 of that row receives the value.
		JTable values = find(frame, JTable.class, t -> t.getRowCount() == 1);
		edt(() -> {
			values.setValueAt("nosuchuser", 0, 1);
			return null;
		});
		click(frame, "CSV", false);
		shot(frame, "assessment");
		click(frame, "Next", false);
		// Waits for the background run to finish before moving on to the results page.
		idle();
		shot(frame, "progress");
		click(frame, "Next", false);
		String shown = text("results");
		assertTrue(shown.contains("Test Benchmark One: 42.857142857142854"), shown);
		// A file in the chosen location is reduced to the text after its last hyphen, e.g.
		// a-b-report.csv gives report.csv; a file elsewhere keeps its full path and makes the
		// comparison fail.
		List<String> written = reports().stream().map(f -> f.getParentFile().toPath().equals(results) ? f.getName().replaceAll(".*-", "") : f.getPath()).toList();
		assertEquals(List.of("report.csv", "report.html"), written, shown);
		shot(frame, "results");

		// Go Back to the values page, where Re-Run Assessment runs it again (a second later: other file names)
		Thread.sleep(1100);
		click(frame, "Go Back", false);
		click(frame, "Re-Run Assessment", false);
		idle();
		click(frame, "Next", false);
		// The CSV and the HTML of each of the two runs.
		assertEquals(4, results.toFile().list().length);

		// Add Another Benchmark: the queue is assessed again together with the XCCDF 1.1 sample of the list
		click(frame, "Add Another Benchmark", false);
		// The benchmark list is ready once it holds five entries.
		JList<String> benchmarks = find(frame, JList.class, l -> l.getModel().getSize() == 5);
		edt(() -> {
			benchmarks.setSelectedValue("Sample XCCDF 1.1 Benchmark", false);
			return null;
		});
		find(frame, JLabel.class, l -> "Level 1".equals(l.getText()));
		click(frame, "Next", false);
		// Two lines in the queue: the collection and the sample.
		assertEquals(2, text("queued").split("\\n").length, text("queued"));
		click(frame, "Next", false);
		idle();
		click(frame, "Next", false);
		shown = text("results");
		assertTrue(shown.contains("Test Benchmark One: 42.857142857142854\n  Sample XCCDF 1.1 Benchmark: 100.0"), shown);
	}

	@Test
	void definitionsAssessmentWithVariables() throws Exception {
		menu("Definition(s) Assessment");
		type("definitions", DEFS);
		type("variables", VARS);
		// Clicks the control labelled OVAL results XML report.
		click(frame, "OVAL results XML report", false);
		shot(frame, "definitions");
		click(frame, "Next", false);
		idle();
		click(frame, "Next", false);
		// The same counts the command line prints for these two files.
		assertTrue(text("results").contains("14 definitions: 7 true, 6 false, 1 not evaluated"), text("results"));
		assertTrue(reports().stream().anyMatch(f -> f.getName().endsWith("-oval-results.xml")), text("results"));
		shot(frame, "definition-results");
	}

	@Test
	void remoteTargetIsConnectedBeforeTheRun() throws Exception {
		try (TestSshServer server = new TestSshServer()) {
			// Set before the menu item, so the host field is prefilled; finally clears it so later
			// tests see no remote host.
			CiscatUtilities.getInstance().setUserProperty("ssh.session.host", "127.0.0.1");
			menu("Definition(s) Assessment");
			type("definitions", new File("src/test/resources/remote/definitions.xml").getAbsolutePath());
			type("variables", "");
			click(frame, "Next", false);
			// Waits until the host field has been filled from the property.
			find(frame, JTextField.class, f -> "host".equals(f.getName()) && "127.0.0.1".equals(f.getText()));
			type("port", String.valueOf(server.getPort()));
			type("user", "admin");
			type("password", "pw");
			shot(frame, "remote-target");
			click(frame, "Connect", false);
			idle();
			click(frame, "Next", false);
			assertTrue(text("results").contains("1 definitions: 1 true"), text("results"));
		} finally {
			CiscatUtilities.getInstance().setUserProperty("ssh.session.host", "");
		}
	}

	@Test
	void dashboardAndReportsOfSavedXmlReports() throws Exception {
		Path saved = Files.createDirectories(dir.resolve("saved"));
		// Two saved XML reports copied from the test resources, so the dashboard covers two
		// reports.
		for (String name : List.of("hostA-scap12-report.xml", "hostB-xccdf11-report.xml")) {
			Files.copy(Path.of("src/test/resources/reports", name), saved.resolve(name));
		}
		menu("Create Dashboard");
		type("folder", saved.toString());
		click(frame, "Create Dashboard", false);
		idle();
		assertTrue(text("messages").contains("Dashboard of 2 reports written"), text("messages"));
		// Both dashboard files must exist and be non-empty; Files.size throws if one is missing.
		assertTrue(Files.size(saved.resolve("dashboard.html")) > 0 && Files.size(saved.resolve("dashboard.csv")) > 0);
		shot(frame, "dashboard");

		menu("Generate Report(s)");
		type("report", saved.resolve("hostA-scap12-report.xml").toString());
		click(frame, "Text", false);
		click(frame, "CSV", false);
		click(frame, "Generate Reports", false);
		idle();
		// HTML is expected along with the chosen Text and CSV.
		for (String suffix : List.of(".html", ".txt", ".csv")) {
			Path report = saved.resolve("hostA-scap12-report" + suffix);
			assertTrue(Files.size(report) > 0 && text("written").contains(report.toString()), text("written"));
		}
		shot(frame, "report-generation");
	}

	@Test
	void vulnerabilityUpdateThenAssessment() throws Exception {
		Path feed = Path.of("src/test/resources/feed");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves files below src/test/resources/feed by request path and answers 404 otherwise; a
		// length of -1 means no body is sent.
		server.createContext("/", x -> {
			Path f = feed.resolve(x.getRequestURI().getPath().substring(1));
			x.sendResponseHeaders(Files.isRegularFile(f) ? 200 : 404, Files.isRegularFile(f) ? Files.size(f) : -1);
			if (Files.isRegularFile(f)) {
				Files.copy(f, x.getResponseBody());
			}
			x.close();
		});
		server.start();
		// The wizard downloads from this local server instead of a remote feed.
		CiscatUtilities.getInstance().setUserProperty("vulnerability.feed.url", "http://127.0.0.1:" + server.getAddress().getPort());
		Path content = Path.of("target/third-party-content");
		try {
			// The item stays disabled until definitions have been downloaded.
			assertFalse(item("Run Vulnerability Assessment").isEnabled());
			menu("Update Vulnerability Definitions");
			JDialog update = dialog("Update Vulnerability Definitions");
			click(update, "This platform only", false);
			click(update, "Update", false);
			find(update, JTextArea.class, a -> a.getText().contains("1 of 1 vulnerability definition file(s) downloaded"));
			shot(update, "vulnerability-update");
			click(update, "Close", false);
			AbstractButton run = item("Run Vulnerability Assessment");
			// Waits until the item is enabled after the update.
			await(run::isEnabled);
			menu("Run Vulnerability Assessment");
			click(frame, "CSV", false);
			shot(frame, "vulnerability-assessment");
			click(frame, "Next", false);
			idle();
			click(frame, "Next", false);
			// Two: one HTML and one CSV vulnerability results file.
			assertEquals(List.of("html", "csv").size(), reports().stream().filter(f -> f.getName().contains("-Vulnerability-Results.")).count(), text("results"));
			// again after another menu item has cleared the engine: the loaded definitions are registered again
			menu("Definition(s) Assessment");
			menu("Run Vulnerability Assessment");
			click(frame, "Next", false);
			idle();
			click(frame, "Next", false);
			assertTrue(text("results").contains("2 definitions: 1 true, 1 false"), text("results"));
		} finally {
			server.stop(0);
			try (Stream<Path> files = Files.walk(content)) {
				// Deletes the downloaded content deepest first, since a directory can be deleted
				// only once it is empty.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	@Test
	void automaticSelectionWithLevel2() throws Exception {
		menu("Automatic Benchmark Selection & Assessment");
		// The list is ready once it holds exactly one benchmark.
		find(frame, JList.class, l -> l.getModel().getSize() == 1);
		click(frame, "Use the level 2 profiles", false);
		shot(frame, "auto-assessment");
		click(frame, "Next", false);
		idle();
		click(frame, "Next", false);
		assertTrue(text("results").contains("Sample XCCDF 1.1 Benchmark: 100.0"), text("results"));
		// The first file listed must name the level 2 profile.
		assertTrue(Files.readString(reports().get(0).toPath()).contains("<td>Level 2</td>"));
		shot(frame, "auto-results");
	}

	@Test
	void resetPreferences() throws Exception {
		// Set to true first, so the reset is seen to clear it.
		CiscatUtilities.getInstance().putCiscatPreferenceBoolean("terms-of-use-accepted", true);
		menu("Reset Preferences");
		JDialog message = dialog("Message");
		find(message, JLabel.class, l -> "Preferences Reset".equals(l.getText()));
		click(message, "OK", false);
		assertFalse(CiscatUtilities.getInstance().getCiscatPreferenceBoolean("terms-of-use-accepted", false));
	}

	@Test
	void testSshConnection() throws Exception {
		try (TestSshServer server = new TestSshServer()) {
			String target = "admin@127.0.0.1:" + server.getPort();
			menu("Test SSH Connection");
			type("host", "127.0.0.1");
			type("port", String.valueOf(server.getPort()));
			type("user", "admin");
			type("password", "pw");
			click(frame, "Test Connection", false);
			// Waits for the success label naming user, host and port.
			find(frame, JLabel.class, l -> ("Connected to " + target).equals(l.getText()));
			shot(frame, "ssh-test");
			type("password", "wrong");
			type("user", "admin".repeat(20));
			click(frame, "Test Connection", false);
			// A 100-character user name makes the failure text long; the next line checks that the
			// layout still keeps every button inside.
			find(frame, JLabel.class, l -> l.getText().startsWith("Connection to " + "admin".repeat(20) + "@127.0.0.1:" + server.getPort() + " failed"));
			buttonsInside();
		}
	}

	@Test
	void about() throws Exception {
		menu("About");
		JDialog about = dialog("About");
		// Compares against the same messages the application reads, so the expected text follows
		// its bundle.
		find(about, JLabel.class, l -> ("Version: " + CiscatUtilities.getInstance().getMessage("application.version")).equals(l.getText()));
		find(about, JLabel.class, l -> ("Build date: " + CiscatUtilities.getInstance().getCiscatBuildDateString()).equals(l.getText()));
		find(about, JEditorPane.class, p -> p.getText().contains("Terms of Use"));
		shot(about, "about");
		click(about, "Close", false);
	}

	@Test
	void guidesExpiredBuildAndExit() throws Exception {
		Path opened = dir.resolve("opened.txt");
		// A shell script named xdg-open, put first on PATH, appends each address it is given to
		// opened.txt.
		Path handler = Files.createDirectories(dir.resolve("bin")).resolve("xdg-open");
		Files.writeString(handler, "#!/bin/sh\necho \"$1\" >> " + opened + "\n");
		handler.toFile().setExecutable(true);
		// a build past its validity: the bundle with an old build date, ahead of the jar's
		Path bundle = dir.resolve("expired/org/prirolio/tools/ciscat/Bundle.properties");
		Files.createDirectories(bundle.getParent());
		// replaceFirst swaps only the first build date line; the directory comes first on the
		// class path, so this bundle is found before the jar's.
		Files.writeString(bundle, Files.readString(Path.of("target/classes/org/prirolio/tools/ciscat/Bundle.properties"))
				.replaceFirst("application.build.date=.*", "application.build.date=2000-01-01"));
		// Runs WizardIT.main in a JVM of its own with separate preferences, choosing the two
		// guides and then Exit.
		ProcessBuilder wizard = new ProcessBuilder("java", "-Djava.util.prefs.userRoot=" + dir.resolve("prefs2"), "-cp",
				String.join(File.pathSeparator, dir.resolve("expired").toString(), new File("target/CISCAT.jar").getAbsolutePath(),
						new File("target/test-classes").getAbsolutePath()),
				getClass().getName(), "User's Guide", "XML Customization Guide", "Exit").inheritIO();
		wizard.environment().put("PATH", handler.getParent() + File.pathSeparator + System.getenv("PATH"));
		Process process = wizard.start();
		// Exit must end the child within 120 seconds and with status 0.
		assertTrue(process.waitFor(120, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		// The download address is expected first, then the file URLs of the two guides in the
		// order they were chosen.
		assertEquals(List.of(CiscatUtilities.getInstance().getMessage("application.download.url"),
				new File("target/docs/Users-Guide.html").getAbsoluteFile().toURI().toURL().toExternalForm(),
				new File("target/docs/XML-Customization-Guide.html").getAbsoluteFile().toURI().toURL().toExternalForm()),
				Files.readAllLines(opened));
	}
}
