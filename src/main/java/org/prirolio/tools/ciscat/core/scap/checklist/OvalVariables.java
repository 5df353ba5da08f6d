package org.prirolio.tools.ciscat.core.scap.checklist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An OVAL variables document, whose values feed the external variables of the definitions.
 */
public class OvalVariables {
	private final Document document;

	public OvalVariables(Document document) {
		this.document = document;
	}

	/** Hands every variable's values (by variable id) to the OVAL engine for the external variables. */
	public void apply() {
		if (document == null) {
			LogManager.getLogger("org.prirolio.tools.ciscat.oval").warn("OvalVariables -- the variables file did not load");
			return;
		}
		Map<String, List<String>> values = new HashMap<>();
		NodeList variables = document.getElementsByTagNameNS("*", "variable");
		for (int i = 0; i < variables.getLength(); i++) {
			Element variable = (Element) variables.item(i);
			List<String> list = new ArrayList<>();
			NodeList valueNodes = variable.getElementsByTagNameNS("*", "value");
			for (int j = 0; j < valueNodes.getLength(); j++) {
				list.add(valueNodes.item(j).getTextContent());
			}
			values.put(variable.getAttribute("id"), list);
		}
		ChecklistRegistry.getInstance().setExternalVariables(values);
	}

}
