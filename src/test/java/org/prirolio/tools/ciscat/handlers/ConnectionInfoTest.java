/*
 * Parses short XML snippets with namespace awareness and asks ConnectionInfo.forContent for their
 * session type. Cisco platform CPEs in XCCDF 1.1 and 1.2, and an OVAL affected family of asa, map
 * to device types. Other content maps to LOCAL, or to SSH once the user property ssh.session.host
 * is set. That property lives in a shared singleton, so it is overwritten after each test.
 */
package org.prirolio.tools.ciscat.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.w3c.dom.Document;

class ConnectionInfoTest {

	/**
	 * The factory is made namespace-aware so that the elements carry the XCCDF and OVAL namespace
	 * URIs written in the snippets.
	 */
	private static String typeOf(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return ConnectionInfo.forContent(doc.getDocumentElement()).getSessionType();
	}

	@AfterEach
	void clearHost() {
		// Without this, a host set by one test would still be set when the next test runs.
		CiscatUtilities.getInstance().setUserProperty("ssh.session.host", "");
	}

	@Test
	void ciscoPlatformsAndFamiliesAskForTheirDevice() throws Exception {
		assertEquals("IOS", typeOf("<Benchmark xmlns='http://checklists.nist.gov/xccdf/1.2'><platform idref='cpe:/o:cisco:ios:15.0'/></Benchmark>"));
		assertEquals("ASA", typeOf("<Benchmark xmlns='http://checklists.nist.gov/xccdf/1.1'><platform idref='cpe:/a:cisco:adaptive_security_appliance_software'/></Benchmark>"));
		assertEquals("ASA", typeOf("<oval_definitions xmlns='http://oval.mitre.org/XMLSchema/oval-definitions-5'><definitions><definition>"
				+ "<metadata><affected family='asa'/></metadata></definition></definitions></oval_definitions>"));
	}

	@Test
	void otherContentIsLocalUnlessTheUserNamesAnSshHost() throws Exception {
		String xml = "<oval_definitions xmlns='http://oval.mitre.org/XMLSchema/oval-definitions-5'><definitions><definition>"
				+ "<metadata><affected family='unix'><platform>Cisco IOS</platform></affected></metadata></definition></definitions></oval_definitions>";
		// Naming Cisco IOS only in the platform text under a unix family does not make the content
		// a device.
		assertEquals("LOCAL", typeOf(xml));
		CiscatUtilities.getInstance().setUserProperty("ssh.session.host", "127.0.0.1");
		// Once a host is named, the same content is assessed over SSH.
		assertEquals("SSH", typeOf(xml));
		// A Cisco CPE still maps to IOS when a host is set, and it does so even without a version.
		assertEquals("IOS", typeOf("<Benchmark xmlns='http://checklists.nist.gov/xccdf/1.2'><platform idref='cpe:/o:cisco:ios'/></Benchmark>"));
	}
}
