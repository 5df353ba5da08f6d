package org.prirolio.tools.ciscat.impl.scap12;

import gov.nist.checklists.xccdf.x12.TailoringType;
import gov.nist.scap.schema.scap.source.x12.ComponentDocument;
import gov.nist.scap.schema.scap.source.x12.ComponentRefDocument;
import gov.nist.scap.schema.scap.source.x12.DataStreamDocument;
import gov.nist.scap.schema.scap.source.x12.RefListType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.xmlbeans.XmlObject;
import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.prirolio.tools.ciscat.api.ResultContext;
import org.prirolio.tools.ciscat.api.ResultSource;
import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.result.ResultDocument;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.w3c.dom.Document;

/**
 * A data stream of a SCAP 1.2 collection: its XCCDF checklists and OVAL definitions as runs,
 * and the components they use.
 */
public final class Datastream implements ResultContext {
	private final Scap12DatastreamCollection collection;
	private final DataStreamDocument.DataStream stream;
	/** Component-ref id to the run of its XCCDF checklist or of its OVAL definitions. */
	private final Map<String, BenchmarkRun> xccdfRuns = new LinkedHashMap<>();
	private final Map<String, BenchmarkRun> ovalRuns = new LinkedHashMap<>();
	private final Map<String, String> componentIds = new HashMap<>();
	private BenchmarkRun selected;
	private boolean validated;
	private boolean componentsLoaded;
	private boolean idFiltering = true;

	public Datastream(Scap12DatastreamCollection collection, DataStreamDocument.DataStream stream) {
		this.collection = collection;
		this.stream = stream;
	}

	public Scap12DatastreamCollection getCollection() {
		return collection;
	}

	@Override
	public String getId() {
		return stream.getId();
	}

	@Override
	public String getName() {
		return stream.getId();
	}

	/** A copy of the XML object as a document of its own. */
	public static Document toDocument(XmlObject xml) {
		Document document = XmlUtilities.getInstance().createDocument();
		document.appendChild(document.importNode(xml.getDomNode(), true));
		document.normalizeDocument();
		return document;
	}

	private static ComponentRefDocument.ComponentRef[] refs(RefListType list) {
		return list == null ? new ComponentRefDocument.ComponentRef[0] : list.getComponentRefArray();
	}

	/**
	 * Builds a run for each checklist (a Benchmark, with the collection's tailoring and the
	 * tailorings of the data stream) and for each OVAL definitions component of the checks.
	 */
	@Override
	public void validate() {
		if (validated) {
			return;
		}
		validated = true;
		List<TailoringType> tailorings = new ArrayList<>();
		if (collection.hasTailoring()) {
			tailorings.add(collection.getTailoring());
		}
		for (ComponentRefDocument.ComponentRef ref : refs(stream.getChecklists())) {
			ComponentDocument.Component component = collection.findComponent(ref.getHref());
			if (component != null && component.isSetTailoring()) {
				tailorings.add(component.getTailoring());
			}
		}
		for (ComponentRefDocument.ComponentRef ref : refs(stream.getChecklists())) {
			ComponentDocument.Component component = collection.findComponent(ref.getHref());
			if (component != null && component.isSetBenchmark()) {
				Scap12Checklist checklist = new Scap12Checklist(this, ref);
				tailorings.forEach(checklist::addTailoring);
				checklist.loadProfiles();
				XccdfRun run = new XccdfRun(checklist);
				run.setEvaluationContext(this);
				xccdfRuns.put(ref.getId(), run);
				componentIds.put(ref.getId(), component.getId());
			}
		}
		for (ComponentRefDocument.ComponentRef ref : refs(stream.getChecks())) {
			ComponentDocument.Component component = collection.findComponent(ref.getHref());
			if (component != null && component.isSetOvalDefinitions()) {
				ResultDocument run = new ResultDocument(toDocument(component.getOvalDefinitions()));
				run.setEvaluationContext(this);
				ovalRuns.put(ref.getId(), run);
				componentIds.put(ref.getId(), component.getId());
			}
		}
	}

	/**
	 * For an XCCDF run: registers the OVAL components of the checks (reporting to the run) and
	 * the CPE dictionaries with the engine, then loads the checklist; for an OVAL run: loads it.
	 */
	@Override
	public void loadComponents() {
		if (componentsLoaded) {
			return;
		}
		componentsLoaded = true;
		BenchmarkRun run = getRun();
		if (run instanceof ResultDocument) {
			((ResultDocument) run).loadComponents();
			return;
		}
		ChecklistRegistry engine = ChecklistRegistry.getInstance();
		for (ComponentRefDocument.ComponentRef ref : refs(stream.getChecks())) {
			ComponentDocument.Component component = collection.findComponent(ref.getHref());
			if (component != null && component.isSetOvalDefinitions()) {
				engine.loadDefinitions(component.getOvalDefinitions(), run.getReporter());
			}
		}
		for (ComponentRefDocument.ComponentRef ref : refs(stream.getDictionaries())) {
			ComponentDocument.Component component = collection.findComponent(ref.getHref());
			if (component != null && component.isSetCpeList()) {
				engine.loadDictionary(ref.getId(), new CpeDictionary(component.getCpeList()));
			}
		}
		((XccdfRun) run).getChecklist().loadComponents();
	}

	/** The selected run, else the default XCCDF run. */
	@Override
	public BenchmarkRun getRun() {
		return selected != null ? selected : getDefaultXccdf();
	}

	@Override
	public BenchmarkRun getDefaultXccdf() {
		return xccdfRuns.isEmpty() ? null : xccdfRuns.values().iterator().next();
	}

	/** By component-ref id, component id or benchmark id. */
	@Override
	public BenchmarkRun getXccdf(String id) {
		for (Map.Entry<String, BenchmarkRun> entry : xccdfRuns.entrySet()) {
			Scap12Checklist checklist = ((XccdfRun) entry.getValue()).getChecklist();
			if (matches(entry.getKey(), id) || id.equals(checklist.getBenchmarkId())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/** By component-ref id or component id. */
	@Override
	public BenchmarkRun getOvalDefinitions(String id) {
		for (Map.Entry<String, BenchmarkRun> entry : ovalRuns.entrySet()) {
			if (matches(entry.getKey(), id)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/** Whether the id names the component-ref or the component it points at. */
	private boolean matches(String refId, String id) {
		return refId.equals(id) || id.equals(componentIds.get(refId));
	}

	@Override
	public LinkedList getXccdfIds() {
		return new LinkedList(xccdfRuns.keySet());
	}

	@Override
	public LinkedList getOvalIds() {
		return new LinkedList(ovalRuns.keySet());
	}

	@Override
	public void selectBenchmark(BenchmarkRun run) {
		selected = run;
	}

	@Override
	public void disableIdFiltering() {
		idFiltering = false;
	}

	@Override
	public boolean isIdFiltering() {
		return idFiltering;
	}

	/** The data stream becomes the collection's current one: its runs are built. */
	public void activate() {
		validate();
	}

	public void execute() {
		getRun().assess();
	}

	/** The selected XCCDF run's checklist, or the selected OVAL run itself. */
	public ResultSource getChecklist() {
		BenchmarkRun run = getRun();
		return run instanceof XccdfRun ? ((XccdfRun) run).getChecklist() : (ResultSource) run;
	}

	public OvalResultsDocument.OvalResults getOvalResults() {
		BenchmarkRun run = getRun();
		return run instanceof XccdfRun ? ((XccdfRun) run).getChecklist().getOvalResults() : ((ResultDocument) run).getOvalResults();
	}

}
