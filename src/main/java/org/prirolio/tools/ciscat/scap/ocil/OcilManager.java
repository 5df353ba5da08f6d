package org.prirolio.tools.ciscat.scap.ocil;

import gov.nist.scap.schema.ocil.x20.OCILType;

import java.util.concurrent.CopyOnWriteArrayList;

import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.prirolio.tools.ciscat.util.XmlNamespaces;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The OCIL questionnaires of the benchmarks being assessed and their known answers. The answer to
 * a boolean question is the user property named by the question's id ("-DQUESTION-ID=yes"): "yes"
 * or "true" takes the test action's when_true result, anything else its when_false result.
 */
public final class OcilManager {
	private static final OcilManager instance = new OcilManager();
	private static final XmlNamespaces.Context NS = new XmlNamespaces.Context("ocil", XmlNamespaces.OCIL);
	private final CopyOnWriteArrayList documents = new CopyOnWriteArrayList();

	public static OcilManager getInstance() {
		return instance;
	}

	public void load(OCILType ocil) {
		documents.add(XmlUtilities.getInstance().parseXmlObject(ocil));
	}

	/**
	 * The XCCDF result of a questionnaire: "fail" when a test action fails, else "pass" when all
	 * pass, else the result of the last one that did not; "notchecked" when a question has no known
	 * answer or there is no such questionnaire.
	 */
	public String evaluate(String questionnaireId) {
		for (Object ocil : documents) {
			NodeList refs = XPathUtilities.selectNodes((Node) ocil, "/*/ocil:questionnaires/ocil:questionnaire[@id = '" + questionnaireId + "']/ocil:actions/ocil:test_action_ref", NS);
			if (refs.getLength() == 0) {
				continue;
			}
			String result = "pass";
			for (int i = 0; i < refs.getLength(); i++) {
				Element action = (Element) XPathUtilities.selectNode((Node) ocil, "/*/ocil:test_actions/*[@id = '" + refs.item(i).getTextContent().trim() + "']", NS);
				String answer = action == null ? null : CiscatUtilities.getInstance().getUserProperty(action.getAttribute("question_ref"));
				if (answer == null || answer.length() == 0) {
					return "notchecked";
				}
				boolean yes = answer.equalsIgnoreCase("yes") || answer.equalsIgnoreCase("true");
				String outcome = XPathUtilities.selectString(action, yes ? "ocil:when_true/ocil:result" : "ocil:when_false/ocil:result", NS).trim();
				if (outcome.equals("FAIL")) {
					return "fail";
				}
				result = outcome.equals("PASS") ? result : outcome.equals("NOT_APPLICABLE") ? "notapplicable" : outcome.equals("NOT_TESTED") ? "notchecked" : outcome.toLowerCase();
			}
			return result;
		}
		return "notchecked";
	}
}
