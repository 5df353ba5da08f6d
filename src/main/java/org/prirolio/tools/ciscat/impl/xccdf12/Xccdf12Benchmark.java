/*
 * Runs a standalone XCCDF 1.2 benchmark DOM. parse() loads the component documents found beside
 * the source file into content: OVAL definitions from the check hrefs, the CPE dictionary and CPE
 * OVAL by file-name convention, and a tailoring file. It then builds an Xccdf12Checklist that
 * reports to the run's shared Listeners. Nearly every profile, interactive-value and lifecycle
 * method delegates to that checklist, so parse must run before them. The run maps onto checklist
 * calls: prepareRun, start, initialize (tailor), assess (evaluate, then score), report and finish.
 */
package org.prirolio.tools.ciscat.impl.xccdf12;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.gui.ReportSettings;
import org.prirolio.tools.ciscat.impl.common.SingleContextCollection;
import org.prirolio.tools.ciscat.impl.scap12.NamespaceContext;
import org.prirolio.tools.ciscat.impl.scap12.XccdfRun;
import org.prirolio.tools.ciscat.model.Profile;
import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.prirolio.tools.ciscat.xccdf12.checklist.CollectionData;
import org.prirolio.tools.ciscat.xccdf12.checklist.Xccdf12Checklist;
import org.prirolio.tools.ciscat.xccdf12.checklist.Xccdf12Collection;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A standalone XCCDF 1.2 benchmark with the components its checks point at beside it, and its run.
 */
public class Xccdf12Benchmark extends SingleContextCollection implements Xccdf12Collection {
	/**
	 * Component documents and their hrefs, keyed by role ("oval", "patches", "cpe", "cpe-oval",
	 * "tailoring"); only parse fills it.
	 */
	private final CollectionData content = new CollectionData();
	/**
	 * Null until parse; only getTitle and setDataStream allow for that.
	 */
	private Xccdf12Checklist checklist;

	public Xccdf12Benchmark(Document document) {
		super(document);
	}

	@Override
	public CollectionData getContent() {
		return content;
	}

	@Override
	public String getCollectionId() {
		// DOM returns an empty string when the root has no id attribute.
		return document.getDocumentElement().getAttribute("id");
	}

	@Override
	public String getTitle() {
		// Before parse, normalize-space collapses whitespace, so "  CIS\n  Benchmark " reads as
		// "CIS Benchmark".
		return checklist != null ? checklist.getTitle() : XPathUtilities.selectString(document, "normalize-space(/xccdf:Benchmark/xccdf:title[1])", new NamespaceContext());
	}

	@Override
	protected String getValidatorSchema() {
		return "/org/prirolio/tools/ciscat/xsd/validator-xccdf12-benchmark.xsd";
	}

	/** The component document the href names beside the benchmark, or null. */
	protected Document loadComponent(String href) {
		// The href resolves against the source file's directory, so file:/b/x-xccdf.xml with
		// "oval.xml" reads /b/oval.xml; File(URI) needs a file: URI.
		File file = new File(new File(URI.create(sourceUri)).getParentFile(), href);
		return file.isFile() ? XmlUtilities.getInstance().loadFile(file) : null;
	}

	/**
	 * Finds the components: the OVAL definitions the rules' checks name ("oval", or "patches"
	 * for a name holding "patch"), NAME-cpe-dictionary.xml ("cpe") and NAME-cpe-oval.xml
	 * ("cpe-oval") for NAME-xccdf.xml, and the tailoring FILE-tailoring.xml for FILE.xml; then
	 * builds the checklist.
	 */
	@Override
	protected void parse() {
		NodeList hrefs = XPathUtilities.selectNodes(document, "//xccdf:check[@system='http://oval.mitre.org/XMLSchema/oval-definitions-5']/xccdf:check-content-ref/@href", new NamespaceContext());
		for (int i = 0; i < hrefs.getLength(); i++) {
			String href = hrefs.item(i).getNodeValue();
			// "CIS_Patches.xml" lowercases to contain "patch" and gets role "patches"; any later
			// href with a role already filled is skipped.
			addComponent(href.toLowerCase().contains("patch") ? "patches" : "oval", href);
		}
		String path = URI.create(sourceUri).getPath();
		// For file:/b/CIS_X-xccdf.xml, name is "CIS_X-xccdf" and base is "CIS_X", giving
		// CIS_X-cpe-dictionary.xml, CIS_X-cpe-oval.xml and CIS_X-xccdf-tailoring.xml.
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.xml$", "");
		String base = name.replaceAll("-xccdf$", "");
		addComponent("cpe", base + "-cpe-dictionary.xml");
		addComponent("cpe-oval", base + "-cpe-oval.xml");
		Document tailoring = loadComponent(name + "-tailoring.xml");
		if (tailoring != null) {
			// Tailoring bypasses addComponent and records its href in tailoringHrefs, not in the
			// hrefs map.
			content.documents.put("tailoring", tailoring);
			content.tailoringHrefs.put("tailoring", name + "-tailoring.xml");
		}
		checklist = new Xccdf12Checklist(document, this);
		// One Listeners object serves all four roles, so every listener added to the run gets the
		// checklist's calls.
		checklist.setResultReporter(getReporter());
		checklist.setValueHandler(getReporter());
		checklist.setFailureHandler(getReporter());
		checklist.setChecklistListener(getReporter());
		// A data stream set before parse only reached the base class, so it is passed on here.
		if (getDatastream() != null) {
			checklist.setDataStream(getDatastream());
		}
	}

	/** The first document found for a role is kept. */
	private void addComponent(String role, String href) {
		if (!content.getDocuments().containsKey(role)) {
			Document component = loadComponent(href);
			if (component != null) {
				content.getDocuments().put(role, component);
				content.getHrefs().put(role, href);
			}
		}
	}

	@Override
	protected void loadRunComponents() {
		checklist.loadComponents();
	}

	@Override
	public Profile getProfile() {
		return checklist.getSelectedProfile();
	}

	@Override
	public Profile getProfile(String id) {
		return checklist.getProfile(id);
	}

	@Override
	public Profile getDefaultProfile() {
		return checklist.getDefaultProfile();
	}

	@Override
	public LinkedList getProfileIds() {
		return checklist.getProfileIds();
	}

	@Override
	public Map getProfiles() {
		return checklist.getProfiles();
	}

	@Override
	public void selectProfile(Profile profile) {
		checklist.setSelectedProfile(profile);
	}

	@Override
	public ArrayList getInteractiveValues() {
		return checklist.getInteractiveValues();
	}

	@Override
	public void applyInteractiveValues() {
		checklist.processInteractiveValues();
	}

	@Override
	public void setDataStream(DataStream ds) {
		super.setDataStream(ds);
		// Before parse only the base class keeps it; parse forwards it later.
		if (checklist != null) {
			checklist.setDataStream(ds);
		}
	}

	@Override
	public void setReportSettings(ReportSettings settings) {
		super.setReportSettings(settings);
		// The base class may have just created the DataStream, so it is pushed again to reach the
		// checklist.
		setDataStream(getDatastream());
	}

	@Override
	public void prepareRun() {
		loadComponents();
		checklist.postSelect();
		// Kept for isPlatformValid after the checklist's CPE check.
		platformValid = checklist.validateChecklistCpe();
	}

	@Override
	public void start() {
		super.start();
		// The base class records its own start time, and the checklist keeps its own mark.
		checklist.markStartTime();
	}

	@Override
	public void initialize() {
		checklist.tailor();
	}

	/** Evaluates the selected rules and tells the listeners the score. */
	@Override
	public void assess() {
		checklist.evaluate();
		// The score is read from the benchmark after evaluate has filled in the results.
		getReporter().checklistScored(getTitle(), XccdfRun.getScore(checklist.getBenchmark()));
	}

	@Override
	public void report() {
		checklist.reportGeneration();
	}

	@Override
	public void finish() {
		// The elapsed time comes from the checklist's marks, not from the base class's finish.
		checklist.reportElapsedTime();
	}

}
