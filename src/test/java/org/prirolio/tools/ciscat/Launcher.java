/*
 * Runs the packaged jar in a separate JVM for the integration tests and keeps what it did. Each
 * call to run builds the command, sends its input string on standard input, waits, then stores the
 * exit status and the captured output and error text in the public fields. The preferences
 * directory is made once per instance, so any state the program stores there carries over from one
 * run to the next. Each run overwrites exit, out and err.
 */
package org.prirolio.tools.ciscat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the packaged program as the README says (java -jar target/CISCAT.jar ...), with its own
 * preferences, feeding the given console input, and keeps its exit status and output.
 */
public final class Launcher {
	/**
	 * The jar's folder and the working directory of every started process, so a relative path in
	 * args resolves against target.
	 */
	public static final File HOME = new File("target").getAbsoluteFile();

	public final Path prefs;
	public int exit;
	public String out;
	public String err;

	public Launcher() throws IOException {
		// Given to each child as java.util.prefs.userRoot, so its preferences stay apart from the
		// user's and from those of other Launcher instances.
		prefs = Files.createTempDirectory("prefs");
	}

	public Launcher run(String input, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList("java", "-Djava.awt.headless=true",
				"-Djava.util.prefs.userRoot=" + prefs, "-jar", new File(HOME, "CISCAT.jar").getPath()));
		command.addAll(Arrays.asList(args));
		Path outFile = Files.createTempFile("out", ".txt");
		Path errFile = Files.createTempFile("err", ".txt");
		Process process = new ProcessBuilder(command).directory(HOME).redirectOutput(outFile.toFile())
				.redirectError(errFile.toFile()).start();
		// Closing the stream after the input gives the program end of input, so a prompt with no
		// line left sees the end instead of waiting.
		process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		// A child still running after 300 seconds is killed and the test fails, with the whole
		// command in the message.
		if (!process.waitFor(300, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IllegalStateException("timed out: " + command);
		}
		exit = process.exitValue();
		// Output and error went to temporary files, and they are read only once the process has
		// exited.
		out = Files.readString(outFile);
		err = Files.readString(errFile);
		return this;
	}
}
