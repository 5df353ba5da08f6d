package org.prirolio.tools.ciscat.benchmark;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.w3c.dom.Document;

/**
 * What loading content rests on: the ids of a collection's prefixed data streams and components,
 * a definitions folder that is a plain file, and a protected stream of over four million bytes.
 */
class ContentLoadingTest {
	@Test
	void prefixedDataStreamsAndComponentsHaveIds() {
		File collection = new File("target/test-classes/scap12/test-collection.xml");
		Document doc = BenchmarkFactory.getInstance().readCustomBenchmark(collection).getBenchmarkDocument().getDocument();
		assertNotNull(doc.getElementById("scap_org.test_datastream_one"));
		assertNotNull(doc.getElementById("scap_org.test_comp_oval"));
	}

	@Test
	void definitionsFolderThatIsAFileHoldsNothing(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("plain.txt"), "");
		OvalDefinitionsManager.getInstance().loadDefinitions(file.toString());
		assertTrue(OvalDefinitionsManager.getInstance().getDefinitionNames().isEmpty());
	}

	@Test
	void streamOverFourMillionBytesIsReadToItsEnd() {
		assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> assertNotNull(XmlUtilities.getInstance().decryptStream(new ByteArrayInputStream(new byte[4000016]))));
	}
}
