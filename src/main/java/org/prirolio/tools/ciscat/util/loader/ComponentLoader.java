package org.prirolio.tools.ciscat.util.loader;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.impl.scap11.Scap11Benchmark;
import org.prirolio.tools.ciscat.scap.checklist.ChecklistSession;
import org.prirolio.tools.ciscat.scap.checklist.Scap11ChecklistImpl;
import org.prirolio.tools.ciscat.scap.checklist.XccdfNamespaceContext;
import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds the components an XCCDF 1.1 checklist's checks point at, beside the benchmark: each
 * check-content-ref href is read once and filed by its root element (OVAL definitions as "oval",
 * or "patches" when the href names patches; OCIL as "ocil"); the CPE dictionary is the file named
 * like the benchmark with "cpe-dictionary" for "xccdf" (as SCAP 1.0/1.1 streams name their files),
 * its OVAL ("cpe-oval") the file its checks name. The first document of each role is kept in the
 * checklist's session with its href as component id.
 */
public final class ComponentLoader {
	private static final ComponentLoader instance = new ComponentLoader();
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.impl.scap11");
	private static final XccdfNamespaceContext NS = new XccdfNamespaceContext();
	private final Map<Scap11ChecklistImpl, Scap11Benchmark> owners = Collections.synchronizedMap(new WeakHashMap<>());

	public static ComponentLoader getInstance() {
		return instance;
	}

	/** The benchmark whose files and session the checklist's components go with. */
	public void register(Scap11ChecklistImpl checklist, Scap11Benchmark owner) {
		owners.put(checklist, owner);
	}

	public void load(Scap11ChecklistImpl checklist) {
		Scap11Benchmark owner = owners.get(checklist);
		ChecklistSession.Configuration configuration = owner.getSession().getConfiguration();
		Set<String> hrefs = new LinkedHashSet<>();
		NodeList refs = XPathUtilities.selectNodes(checklist.getDocument(), "//xccdf:check-content-ref/@href", NS);
		for (int i = 0; i < refs.getLength(); i++) {
			hrefs.add(refs.item(i).getNodeValue());
		}
		for (String href : hrefs) {
			add(configuration, owner, href, null);
		}
		String name = owner.getSourceName();
		if (name.contains("xccdf")) {
			Document dictionary = add(configuration, owner, name.replace("xccdf", "cpe-dictionary"), "cpe");
			Node check = dictionary == null ? null : XPathUtilities.selectNode(dictionary, "//cpe-dict:check/@href", NS);
			if (check != null) {
				add(configuration, owner, check.getNodeValue(), "cpe-oval");
			}
		}
	}

	private Document add(ChecklistSession.Configuration configuration, Scap11Benchmark owner, String href, String role) {
		Document document = owner.readComponent(href);
		if (document == null) {
			log.warn("ComponentLoader::load -- No component '" + href + "' beside the benchmark");
			return null;
		}
		if (role == null) {
			String root = document.getDocumentElement().getLocalName();
			role = root.equals("oval_definitions") ? (href.contains("patches") ? "patches" : "oval") : root.equals("ocil") ? "ocil" : null;
		}
		if (role != null && !configuration.getDocuments().containsKey(role)) {
			configuration.getDocuments().put(role, document);
			configuration.getComponentIds().put(role, href);
		}
		return document;
	}
}
