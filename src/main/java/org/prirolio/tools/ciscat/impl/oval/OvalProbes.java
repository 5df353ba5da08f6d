/*
 * Turns an OVAL object element into system-characteristics items. collect picks a probe by the
 * object's key, which is its namespace family and its local name cut at the last underscore. Each
 * probe runs shell commands through run and parses their output lines into Item entries, whose
 * namespace and type are mapped from definitions to system characteristics. Entity values and
 * matches come from the OvalInterpreter passed in. For the file probes, paths works out which
 * files to read and accepts only the equals operation. Items are built with id 0.
 */
package org.prirolio.tools.ciscat.impl.oval;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;

import org.prirolio.tools.ciscat.XXSLT;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Collects the items of OVAL objects from the target: family, uname, environment variables, text
 * file content, unix files and variable values. Every probe runs shell commands through the one
 * command runner (XXSLT.shellCommand), so that they run over the SSH session when one is connected.
 */
final class OvalProbes {
	/** Object types collected, as "family:local name" (family = the part of the namespace after '#'). */
	static final Set<String> SUPPORTED = Set.of("independent:family_object", "independent:textfilecontent54_object",
			"independent:environmentvariable58_object", "independent:variable_object", "unix:file_object", "unix:uname_object");

	/**
	 * Index b tests bit 04000 >> b, so "suid" is 04000, "uread" 0400 and "oexec" 01.
	 */
	private static final String[] MODE_BITS = { "suid", "sgid", "sticky", "uread", "uwrite", "uexec", "gread", "gwrite",
			"gexec", "oread", "owrite", "oexec" };

	private OvalProbes() {
	}

	/** One collected item: its type, its namespace and its entities in order; id once registered. */
	static final class Item {
		final String namespace;
		final String type;
		/**
		 * Name/value pairs in insertion order; a name may repeat, as with value or subexpression
		 * entries.
		 */
		final List<String[]> fields = new ArrayList<>();
		int id;

		Item(String namespace, String type) {
			this.namespace = namespace;
			this.type = type;
		}

		/**
		 * Stores the text of String.valueOf, so booleans become "true"/"false" and null becomes
		 * "null"; returns the item for chaining.
		 */
		Item add(String name, Object value) {
			fields.add(new String[] { name, String.valueOf(value) });
			return this;
		}

		List<String> values(String name) {
			List<String> values = new ArrayList<>();
			for (String[] field : fields) {
				if (field[0].equals(name)) {
					values.add(field[1]);
				}
			}
			return values;
		}
	}

	/**
	 * Gives the namespace text after '#' plus ":" plus the name up to its last underscore, plus
	 * the suffix. A textfilecontent54_test in a namespace ending "#independent" with "_object"
	 * gives "independent:textfilecontent54_object". With no '#', the whole namespace is kept.
	 */
	static String key(Element element, String suffix) {
		String ns = String.valueOf(element.getNamespaceURI());
		String name = element.getLocalName();
		int u = name.lastIndexOf('_');
		return ns.substring(ns.indexOf('#') + 1) + ":" + (u < 0 ? name : name.substring(0, u)) + suffix;
	}

	/** Whether the test's object type is collected. */
	static boolean supports(Element test) {
		return SUPPORTED.contains(key(test, "_object"));
	}

	static List<Item> collect(Element object, OvalInterpreter in) {
		List<Item> items = new ArrayList<>();
		switch (key(object, "_object")) {
		case "independent:family_object": {
			// No output gives "undefined", a Darwin kernel gives "macos", and anything else gives
			// "unix".
			List<String> out = run("uname -s");
			String os = out.isEmpty() ? "" : out.get(0).trim();
			items.add(item(object).add("family", os.isEmpty() ? "undefined" : os.startsWith("Darwin") ? "macos" : "unix"));
			break;
		}
		case "unix:uname_object": {
			List<String> out = run("uname -m; uname -n; uname -s; uname -r; uname -v; uname -p");
			// The six commands give six lines, in the order of the names below; with fewer lines
			// some entity would have no value.
			if (out.size() < 6) {
				throw new OvalInterpreter.OvalException("uname gave " + out);
			}
			String[] names = { "machine_class", "node_name", "os_name", "os_release", "os_version", "processor_type" };
			Item item = item(object);
			for (int i = 0; i < names.length; i++) {
				item.add(names[i], out.get(i));
			}
			items.add(item);
			break;
		}
		case "independent:environmentvariable58_object": {
			Element name = OvalInterpreter.child(object, "name");
			Map<String, String> env = new LinkedHashMap<>();
			String last = null;
			// A line starting with a word name and '=' begins a variable. A line without one is
			// joined to the previous value with a newline, so multi-line values stay whole. Lines
			// before the first variable are dropped.
			for (String line : run("env")) {
				int eq = line.indexOf('=');
				if (eq > 0 && line.substring(0, eq).matches("\\w+")) {
					last = line.substring(0, eq);
					env.put(last, line.substring(eq + 1));
				} else if (last != null) {
					env.put(last, env.get(last) + "\n" + line);
				}
			}
			for (Map.Entry<String, String> e : env.entrySet()) {
				// Without a name entity, every variable becomes an item.
				if (name == null || in.matches(name, e.getKey())) {
					items.add(item(object).add("name", e.getKey()).add("value", e.getValue()));
				}
			}
			break;
		}
		case "independent:variable_object": {
			String id = OvalInterpreter.child(object, "var_ref").getTextContent().trim();
			Item item = item(object).add("var_ref", id);
			for (String value : in.variable(id)) {
				item.add("value", value);
			}
			items.add(item);
			break;
		}
		case "independent:textfilecontent54_object": {
			Element pattern = OvalInterpreter.child(object, "pattern");
			Element instance = OvalInterpreter.child(object, "instance");
			for (String path : paths(object, in)) {
				// A missing or unreadable file gives no lines, since stderr is discarded, and then
				// no pattern is tried.
				List<String> lines = run("cat " + quote(path) + " 2>/dev/null");
				String content = String.join("\n", lines) + "\n";
				for (String p : pattern == null || lines.isEmpty() ? List.<String>of() : in.values(pattern)) {
					Matcher m = Pattern.compile(p, Pattern.MULTILINE).matcher(content);
					// n is the 1-based number of the match in the content, and it is tested
					// against the instance entity.
					for (int n = 1; m.find(); n++) {
						if (instance == null || in.matches(instance, String.valueOf(n))) {
							Item item = file(object, path).add("pattern", p).add("instance", n).add("text", m.group());
							for (int g = 1; g <= m.groupCount(); g++) {
								// Groups that took no part in the match are skipped, so a
								// subexpression's position in the item can differ from its group
								// number.
								if (m.group(g) != null) {
									item.add("subexpression", m.group(g));
								}
							}
							items.add(item);
						}
					}
				}
			}
			break;
		}
		case "unix:file_object":
			for (String path : paths(object, in)) {
				// Expects one line of eight '|'-separated fields: type, uid, gid, size, access,
				// change and modify times, and octal mode. Any other shape yields no item.
				List<String> out = run("stat -c '%F|%u|%g|%s|%X|%Z|%Y|%a' " + quote(path) + " 2>/dev/null");
				String[] stat = out.isEmpty() ? new String[0] : out.get(0).split("\\|");
				if (stat.length == 8) {
					// "regular empty file" and "regular file" both become "regular", while
					// "directory" stays as it is.
					String type = stat[0].replace("regular empty file", "regular file").replace(" file", "");
					Item item = file(object, path).add("type", type).add("group_id", stat[2]).add("user_id", stat[1])
							.add("a_time", stat[4]).add("c_time", stat[5]).add("m_time", stat[6]).add("size", stat[3]);
					// %a prints the mode in octal, so 4755 parses to 04755: suid, user rwx, and
					// read/execute for group and other.
					int mode = Integer.parseInt(stat[7], 8);
					for (int b = 0; b < MODE_BITS.length; b++) {
						item.add(MODE_BITS[b], (mode & (04000 >> b)) != 0);
					}
					items.add(item);
				}
			}
			break;
		default:
			throw new OvalInterpreter.OvalException("objects of type " + key(object, "_object") + " are not collected");
		}
		return items;
	}

	/** The files an object names: its filepath values, or each path joined with each filename (a nil filename: the path itself). */
	private static List<String> paths(Element object, OvalInterpreter in) {
		List<String> paths = new ArrayList<>();
		// When filepath is present, its values are used as whole paths and path/filename are
		// ignored.
		Element filepath = OvalInterpreter.child(object, "filepath");
		if (filepath != null) {
			paths.addAll(in.values(equalsOnly(filepath)));
			return paths;
		}
		Element path = OvalInterpreter.child(object, "path");
		Element filename = OvalInterpreter.child(object, "filename");
		if (path == null) {
			throw new OvalInterpreter.OvalException("object " + object.getAttribute("id") + " names no file");
		}
		for (String dir : in.values(equalsOnly(path))) {
			// An absent or xsi:nil filename means the object names the directory itself.
			if (filename == null || "true".equals(filename.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil"))) {
				paths.add(dir);
			} else {
				for (String name : in.values(equalsOnly(filename))) {
					// Joins with exactly one slash, so "/etc" or "/etc/" with "passwd" both give
					// "/etc/passwd".
					paths.add(dir.endsWith("/") ? dir + name : dir + "/" + name);
				}
			}
		}
		return paths;
	}

	private static Element equalsOnly(Element entity) {
		// Values are used as literal paths, so any operation other than equals stops collection
		// with an OvalException.
		String operation = OvalInterpreter.attr(entity, "operation", "equals");
		if (!operation.equals("equals")) {
			throw new OvalInterpreter.OvalException("operation '" + operation + "' on " + entity.getLocalName() + " is not supported");
		}
		return entity;
	}

	private static Item item(Element object) {
		// textfilecontent54_object in oval-definitions-5 becomes textfilecontent_item in
		// oval-system-characteristics-5.
		String ns = object.getNamespaceURI().replace("oval-definitions-5", "oval-system-characteristics-5");
		return new Item(ns, object.getLocalName().replace("textfilecontent54", "textfilecontent").replace("_object", "_item"));
	}

	private static Item file(Element object, String path) {
		// "/etc/passwd" gives path "/etc" and filename "passwd"; "/passwd" or a path with no slash
		// gets path "/".
		int slash = path.lastIndexOf('/');
		return item(object).add("filepath", path).add("path", slash > 0 ? path.substring(0, slash) : "/").add("filename", path.substring(slash + 1));
	}

	/** The output lines of a command on the target. */
	static List<String> run(String command) {
		// Each l element of the returned document is one output line, read in document order.
		NodeList lines = ((Document) XXSLT.shellCommand(command, 0)).getElementsByTagName("l");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lines.getLength(); i++) {
			out.add(lines.item(i).getTextContent());
		}
		return out;
	}

	/** A single-quoted /bin/sh word. */
	static String quote(String s) {
		// Each embedded quote becomes '\'' (close the quote, an escaped quote, reopen), so it's
		// becomes 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
