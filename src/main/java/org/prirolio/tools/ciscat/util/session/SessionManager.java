package org.prirolio.tools.ciscat.util.session;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.prirolio.tools.ciscat.handlers.ConnectionInfo;
import org.prirolio.tools.ciscat.impl.scap12.Scap12Checklist;
import org.prirolio.tools.ciscat.xccdf12.checklist.Xccdf12Checklist;

/**
 * The remote session of the assessments: created from the selected run's connection info,
 * connected once, used by the checklists registered with it, and disconnected at the end.
 */
public final class SessionManager {
	private static final SessionManager instance = new SessionManager();

	private RemoteSession session;
	private final Set<String> checklists = ConcurrentHashMap.newKeySet();

	public static SessionManager getInstance() {
		return instance;
	}

	/** A remote target starts a session of its type; a local one leaves none. */
	public void setConnectionInfo(ConnectionInfo info) {
		if (info != null && info.isRemote()) {
			if (session == null || !session.getSessionType().equalsIgnoreCase(info.getSessionType())) {
				session = new RemoteSession(info.getSessionType());
			}
		}
	}

	public RemoteSession getSession() {
		return session;
	}

	/** The session a registered checklist's commands run over; null for a local checklist. */
	public RemoteSession getSession(String benchmarkId) {
		return checklists.contains(benchmarkId) ? session : null;
	}

	public void register(Scap12Checklist checklist) {
		register(checklist.getBenchmarkId());
	}

	public void register(Xccdf12Checklist checklist) {
		register(checklist.getId());
	}

	private void register(String benchmarkId) {
		checklists.add(benchmarkId);
	}

	/** Forgets which checklists use the session, before another benchmark is chosen. */
	public void clearChecklist() {
		checklists.clear();
	}

	public void disconnect() {
		if (session != null) {
			session.disconnect();
			session = null;
		}
		checklists.clear();
	}
}
