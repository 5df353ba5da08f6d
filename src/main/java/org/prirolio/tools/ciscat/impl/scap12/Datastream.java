package org.prirolio.tools.ciscat.impl.scap12;

import gov.nist.scap.schema.scap.source.x12.DataStreamDocument;
import java.util.LinkedList;
import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.prirolio.tools.ciscat.api.ResultContext;
import org.prirolio.tools.ciscat.api.ResultSource;
import org.prirolio.tools.ciscat.model.BenchmarkRun;

/**
 * A data stream of a SCAP 1.2 collection: its XCCDF checklists and OVAL definitions as runs,
 * and the components they use.
 */
public final class Datastream implements ResultContext {
	private final Scap12DatastreamCollection collection;
	private final DataStreamDocument.DataStream stream;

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
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public void validate() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public void loadComponents() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public BenchmarkRun getRun() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public BenchmarkRun getDefaultXccdf() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public BenchmarkRun getXccdf(String id) {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public BenchmarkRun getOvalDefinitions(String id) {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public LinkedList getXccdfIds() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public LinkedList getOvalIds() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public void selectBenchmark(BenchmarkRun run) {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public void disableIdFiltering() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public boolean isIdFiltering() {
		throw new UnsupportedOperationException("issue 4");
	}

	public void activate() {
		throw new UnsupportedOperationException("issue 4");
	}

	public void execute() {
		throw new UnsupportedOperationException("issue 4");
	}

	public ResultSource getChecklist() {
		throw new UnsupportedOperationException("issue 4");
	}

	public OvalResultsDocument.OvalResults getOvalResults() {
		throw new UnsupportedOperationException("issue 4");
	}

}
