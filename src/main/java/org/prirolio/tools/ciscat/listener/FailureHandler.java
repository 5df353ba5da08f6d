package org.prirolio.tools.ciscat.listener;

import java.util.EventListener;

/**
 * Called when a checklist's platform (CPE) does not apply to the target.
 */
public interface FailureHandler extends EventListener {

	void handle();
}
