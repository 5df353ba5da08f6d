package org.prirolio.tools.ciscat.handlers;

import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Where a run's checks execute: on this machine, or over an SSH session to a plain host or to a
 * Cisco IOS or ASA device.
 */
public class ConnectionInfo {
	public static final String LOCAL = "LOCAL";
	public static final String SSH = "SSH";
	public static final String IOS = "IOS";
	public static final String ASA = "ASA";

	private String sessionType = LOCAL;

	/**
	 * The connection a benchmark's content asks for: IOS or ASA when an XCCDF platform CPE
	 * ({@code cpe:/o:cisco:ios…}, {@code …:cisco:asa…}, {@code …:cisco:adaptive_security_appliance…})
	 * or an OVAL {@code affected} family ({@code ios}, {@code iosxe}, {@code asa}) names the device;
	 * otherwise plain SSH when the user property {@code ssh.session.host} names a host, else LOCAL.
	 */
	public static ConnectionInfo forContent(Node content) {
		ConnectionInfo info = new ConnectionInfo();
		Element root = content instanceof Document ? ((Document) content).getDocumentElement() : (Element) content;
		StringBuilder marks = new StringBuilder();
		if (root != null) {
			marks.append(attributes(root, "platform", "idref")).append(attributes(root, "affected", "family"));
		}
		String found = marks.toString().toLowerCase();
		String host = CiscatUtilities.getInstance().getUserProperty("ssh.session.host");
		if (found.matches("(?s).*(:cisco:asa|:cisco:adaptive_security_appliance| asa ).*")) {
			info.setSessionType(ASA);
		} else if (found.matches("(?s).*(:cisco:ios| ios | iosxe ).*")) {
			info.setSessionType(IOS);
		} else if (host != null && !host.isEmpty()) {
			info.setSessionType(SSH);
		}
		return info;
	}

	/** " value value … " of the attribute on every element with the local name, at any depth. */
	private static String attributes(Element root, String element, String attribute) {
		StringBuilder values = new StringBuilder(" ");
		NodeList nodes = root.getElementsByTagNameNS("*", element);
		for (int i = 0; i < nodes.getLength(); i++) {
			values.append(((Element) nodes.item(i)).getAttribute(attribute)).append(' ');
		}
		return values.toString();
	}

	public String getSessionType() {
		return sessionType;
	}

	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}

	public boolean isRemote() {
		return !LOCAL.equalsIgnoreCase(sessionType);
	}
}
