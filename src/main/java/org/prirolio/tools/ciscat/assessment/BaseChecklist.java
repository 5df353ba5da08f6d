package org.prirolio.tools.ciscat.assessment;

import gov.nist.scap.schema.scap.source.x12.ComponentRefDocument;

import org.prirolio.tools.ciscat.handlers.ConnectionInfo;
import org.prirolio.tools.ciscat.impl.scap12.Datastream;
import org.prirolio.tools.ciscat.util.session.RemoteSession;
import org.prirolio.tools.ciscat.util.session.SessionManager;

/**
 * What a checklist of a SCAP 1.2 data stream knows of its place: the data stream it belongs to,
 * the component reference it was found through, and the remote session its checks run over.
 */
public abstract class BaseChecklist {
	protected final Datastream resultContext;
	protected final ComponentRefDocument.ComponentRef componentRef;
	protected RemoteSession remoteSession;

	protected BaseChecklist(Datastream datastream, ComponentRefDocument.ComponentRef ref) {
		this.resultContext = datastream;
		this.componentRef = ref;
	}

	/** The href of the component reference, e.g. "#scap_org.example_comp_xccdf". */
	protected String getBenchmarkHref() {
		return componentRef.getHref();
	}

	/** A remote target starts the session the checks will run over. */
	protected void applyConnectionInfo(ConnectionInfo info) {
		SessionManager.getInstance().setConnectionInfo(info);
	}
}
