package org.prirolio.tools.ciscat.listener;

import java.util.EventListener;

/**
 * Told the score of each checklist (or definitions document) once it has been evaluated.
 */
public interface ChecklistListener extends EventListener {

	void checklistScored(String title, String score);
}
