/*
 * Wraps one shared Saxon transformer factory and one namespace-aware DOM builder to parse XML from
 * files, URLs, streams and strings, run named XSLT stylesheets over DOM nodes, and write the
 * results to DOM trees, strings or files. Callers reach everything through getInstance, whose
 * lazily built instance owns the factory, the builder and the stylesheet resolver that the methods
 * share. Parsing goes through an identity transformer into an empty document from createDocument;
 * report methods resolve a stylesheet by name through resolveStylesheet, set output properties and
 * parameters, then transform. Most methods log failures and return null, an empty value or their
 * input instead of throwing. It also runs shell commands, reads trustee lists and decrypts streams
 * that carry their key in their last bytes.
 */
package org.prirolio.tools.ciscat.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.prirolio.tools.ciscat.XXSLT;
import org.prirolio.tools.ciscat.impl.XsltErrorListener;
import org.prirolio.tools.ciscat.XsltErrorCollector;
import org.prirolio.tools.ciscat.StylesheetResolver;
import org.prirolio.tools.ciscat.benchmark.RestrictionsLoader;
import org.prirolio.tools.ciscat.impl.scap12.NamespaceContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no per-call state apart from what each method creates locally; the fields below are built
 * once in the private constructor and reused by every call on the single instance.
 */
public class XmlUtilities {

	/**
	 * Set once by getInstance and never replaced afterwards.
	 */
	private static XmlUtilities instance;

	/**
	 * Logger
	 */
	private Logger log = LogManager.getLogger(
			"org.prirolio.tools.ciscat.util");

	/**
	 * Turns a stylesheet name such as "xsl/profile.xsl" into a Source; only resolveStylesheet uses
	 * it.
	 */
	private StylesheetResolver resolver;

	/**
	 * Typed as Saxon's own factory class so that its configuration can be reached in the
	 * constructor.
	 */
	private TransformerFactoryImpl transformerFactory;
	private DocumentBuilderFactory documentBuilderFactory;
	/**
	 * Left null if the constructor's builder setup throws, in which case createDocument and every
	 * method that calls it cannot run.
	 */
	private DocumentBuilder documentBuilder;

	/**
	 * Constructor
	 */
	private XmlUtilities() {

		// Stylesheet resolver
		resolver = new StylesheetResolver();

		// The cast requires the JAXP lookup to select Saxon; if another factory were returned,
		// this line would throw ClassCastException and no instance would be built.
		transformerFactory = (TransformerFactoryImpl) TransformerFactory
				.newInstance();
		documentBuilderFactory = DocumentBuilderFactory.newInstance();

		// Sets Saxon's DOM level to 2 for the DOM nodes it reads through DOMSource and writes
		// through DOMResult in the methods below.
		transformerFactory.getConfiguration().setDOMLevel(2);

		try {
			// Both flags must be set before newDocumentBuilder, because the builder takes the
			// factory's settings when it is created; later changes to the factory do not reach it.
			documentBuilderFactory.setNamespaceAware(true);
			documentBuilderFactory.setXIncludeAware(true);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			log.warn("CiscatXmlUtilities::Constructor", e);
		}
	}

	/**
	 * Builds the instance on first use; the null check is repeated inside the lock so that two
	 * threads which both saw null before entering do not each build one.
	 */
	public static XmlUtilities getInstance() {

		if (instance == null) {

			synchronized (XmlUtilities.class) {

				if (instance == null) {
					instance = new XmlUtilities();
				}
			}
		}

		return instance;
	}

	/**
	 * Create a new Document
	 */
	public final Document createDocument() {

		// The new document is empty and has no document URI; the load methods below fill it
		// through a DOMResult and set the URI themselves.
		return documentBuilder.newDocument();
	}

	/**
	 * Parse an XmlObject into a DOM Document
	 *
	 * @param xml
	 * @return
	 */
	public final Document parseXmlObject(XmlObject xml) {

		Document doc = null;

		try {

			// Unlike the load methods, this parses with the shared DocumentBuilder rather than
			// Saxon, so XInclude processing applies here; on a parse error it returns null.
			doc = documentBuilder.parse(xml.newInputStream());
		} catch (SAXException e) {
			log.warn("CiscatXmlUtilities::createXmlDocument -- SAXException",
					e);
		} catch (IOException e) {
			log.warn("CiscatXmlUtilities::createXmlDocument -- IOException", e);
		}

		return doc;
	}

	/**
	 * Load a file into an XML Document
	 *
	 * @param file
	 * @return
	 */
	public final Document loadFile(File file) {

		// A File such as /tmp/a.xml becomes the URI file:/tmp/a.xml, which loadUri turns into a
		// URL string.
		return loadUri(file.toURI());
	}

	private Document loadUri(URI uri) {

		Document doc = null;

		try {

			// Converts back to a string because loadFromUrl takes the form that StreamSource
			// accepts as a system id.
			doc = loadFromUrl(uri.toURL().toExternalForm());
		} catch (MalformedURLException e) {
			log.warn("CiscatXmlUtilities -- loadXmlDocument(URI)", e);
		}

		return doc;
	}

	/**
	 * @param urlString
	 */
	public final Document loadFromUrl(String urlString) {

		// Returns null on either failure below, so a caller gets a document only if the parse and
		// the URI step both succeed.
		Document xml = createDocument();

		try {
			// newTransformer with no stylesheet gives an identity transform, so this copies the
			// parsed input unchanged into the empty document and acts as the parser.
			Transformer t = transformerFactory.newTransformer();
			XsltErrorListener listener = new XsltErrorListener();

			t.setErrorListener(listener);
			t.transform(new StreamSource(urlString), new DOMResult(xml));
		} catch (TransformerException e) {
			log.warn("CiscatXmlUtilities -- loadXmlDocument(String)", e);
			return null;
		}

		try {
			URI uri = new URI(urlString);
			// Runs after the parse; a string that Saxon could read but that is not a valid
			// java.net.URI still returns null and the parsed document is dropped.
			xml.setDocumentURI(uri.toString());
		} catch (URISyntaxException e) {
			log.warn("CiscatXmlUtilities -- loadXmlDocument(String)", e);
			return null;
		}

		return xml;
	}

	/**
	 *
	 * @param stream
	 * @return
	 */
	public final Document loadFromStream(ByteArrayInputStream stream) {

		// No document URI is set here, so getDocumentURI on the result stays null; use the
		// two-argument overload when a URI is needed.
		Document doc = createDocument();

		try {

			Transformer t = transformerFactory.newTransformer();

			XsltErrorListener listener = new XsltErrorListener();

			t.setErrorListener(listener);
			t.transform(new StreamSource(stream), new DOMResult(doc));

			return doc;
		} catch (TransformerException e) {
			log.warn("CiscatXmlUtilities -- loadXmlDocument(String, InputStream)", e);
			return null;
		}
	}

	/**
	 * Load an InputStream into an XmlDocument and set its document URI.
	 *
	 * @param uriString -- the document URI
	 * @param inStream -- the data to parse
	 * @return
	 */
	public final Document loadFromStream(final String uriString, final InputStream inStream) {

		Document xml = createDocument();

		try {

			Transformer t = transformerFactory.newTransformer();
			XsltErrorListener listener = new XsltErrorListener();
			t.setErrorListener(listener);
			// The StreamSource has no system id, so the parse does not see uriString; the URI is
			// only attached to the finished document below.
			t.transform(new StreamSource(inStream), new DOMResult(xml));
		} catch (TransformerException e) {
			log.warn("CiscatXmlUtilities -- loadXmlDocument(String, InputStream)", e);
			return null;
		}

		URI uri = null;
		try {
			uri = new URI(uriString);
			log.info("CiscatXmlUtilities::loadXmlDocument -- Setting document URI --> " + uri.toString());
			xml.setDocumentURI(uri.toString());
		} catch (URISyntaxException e) {
			log.warn("CiscatXmlUtilities -- loadXmlDocument(String, InputStream)", e);
			return null;
		}

		return xml;
	}

	/**
	 * Allows a caller to "turn a string into XML" by transforming it into an XmlDocument.
	 *
	 * On a transformation error the message is appended to the document as a comment.
	 *
	 * @param string
	 * @return
	 */
	public final Document parseString(String string) {

		// Never returns null: on a transform error the partly filled document comes back with a
		// comment holding the error message and location, which parseExecuteResult relies on.
		Document xml = createDocument();

		try {

			Transformer t = transformerFactory.newTransformer();
			// Uses the collecting listener rather than XsltErrorListener; errors that end the
			// parse still surface as the TransformerException caught below.
			XsltErrorCollector listener = new XsltErrorCollector();
			t.setErrorListener(listener);

			StringReader stringReader = new StringReader(string);
			StreamSource stringSource = new StreamSource(stringReader);
			DOMResult domResult = new DOMResult(xml);

			t.transform(stringSource, domResult);
		} catch (TransformerException e) {
			log.warn("CiscatXmlUtilities::stringToDocument -- TransformerException", e);
			xml.appendChild(xml.createComment(e.getMessageAndLocation()));
		}

		// Logs every parsed string in full at info level through logNode.
		logNode(xml);

		return xml;
	}

	/**
	 * Write the XML to the log.
	 *
	 * @param xml
	 */
	public final void logXml(XmlObject xml) {

		// Pretty print indents the saved text; save-outer writes the object's own element around
		// its contents rather than only its contents.
		XmlOptions opts = new XmlOptions();

		opts.setSavePrettyPrint();
		opts.setSaveOuter();

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			opts.setSavePrettyPrint();
			opts.setSaveOuter();

			xml.save(baos, opts);

			// ByteArrayOutputStream.toString decodes the bytes with the platform's default
			// charset.
			log.info(baos.toString());

			baos.close();

		} catch (IllegalArgumentException e) {
			log.warn("CiscatXmlUtilities -- logXml", e);
		} catch (TransformerFactoryConfigurationError e) {
			log.warn("CiscatXmlUtilities -- logXml", e);
		} catch (IOException e) {
			log.warn("CiscatXmlUtilities -- logXml", e);
		}
	}

	/**
	 * Write the Node to the log.
	 *
	 * @param node
	 */
	public final void logNode(Node node) {

		XmlOptions opts = new XmlOptions();

		opts.setSavePrettyPrint();
		opts.setSaveOuter();

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			opts.setSavePrettyPrint();
			opts.setSaveOuter();

			// The DOM node is first copied into an XmlObject so that XmlBeans' pretty printer can
			// format it; a node it cannot load ends in the XmlException branch.
			XmlObject xo = XmlObject.Factory.parse(node);
			xo.save(baos, opts);

			log.info(baos.toString());

			baos.close();

		} catch (IllegalArgumentException e) {
			log.warn("CiscatXmlUtilities -- logXml", e);
		} catch (TransformerFactoryConfigurationError e) {
			log.warn("CiscatXmlUtilities -- logXml", e);
		} catch (IOException e) {
			log.warn("CiscatXmlUtilities -- logXml", e);
		} catch (XmlException e) {
			log.warn("CiscatXmlUtilities -- logXml", e);
		}
	}

	/**
	 * Print the HTML (xml) found at the given system id as plain text to System.out.
	 *
	 * @param xml
	 */
	public final void printHtmlAsText(String xml) {

		log.info(xml);

		try {
			StreamSource ss = this.resolveStylesheet("xsl/xhtml2text.xsl");

			Transformer t = transformerFactory.newTransformer(ss);
			t.transform(new StreamSource(xml), new StreamResult(System.out));
		} catch (TransformerException e) {
			log.warn(e.getLocalizedMessage());
		}
	}

	/**
	 * Transform the document to only get the profile asked for by ID.
	 *
	 * @param doc
	 * @param profileId
	 * @return
	 */
	public final Document performProfileTransform(Document doc, String profileId) {

		log.info("CiscatXmlUtilities::performProfileTransform -- Begin: profileId = " + profileId);

		Document rtn = null;

		try {

			rtn = createDocument(); // Create a new document

			StreamSource ss = this.resolveStylesheet("xsl/profile.xsl");
			Transformer t = transformerFactory.newTransformer(ss);

			// The stylesheet receives the profile id as its "profile-id" parameter; that name must
			// match the parameter the stylesheet declares for the value to reach it.
			t.setParameter("profile-id", profileId);

			t.transform(new DOMSource(doc), new DOMResult(rtn));

			log.info("CiscatXmlUtilities::performProfileTransform -- End");

		} catch (TransformerException e) {
			log.warn("CiscatXmlUtilities::performProfileTransform -- TransformerException: " + e.getLocalizedMessage());
			rtn = null;
		}

		return rtn;
	}

	/**
	 * Runs the first vulnerability-report stylesheet with no parameters and returns its output as
	 * a new document, or null when the transform fails.
	 */
	public final Document vulnerabilityReportStep1(Node doc) {

		log.info("CiscatXmlUtilities::vulnerabilityReportStep1 -- [START]");

		Document rtn = null;

		try {

			rtn = createDocument(); // Create a new document

			StreamSource ss = resolveStylesheet("xsl/oval_vulnerability_report_step1.xsl");

			Transformer t = transformerFactory.newTransformer(ss);

			t.transform(new DOMSource(doc), new DOMResult(rtn));

			log.info("CiscatXmlUtilities::vulnerabilityReportStep1 -- [ END ]");

		} catch (TransformerException e) {
			log.warn("CiscatXmlUtilities::performProfileTransform -- TransformerException: ", e);
			rtn = null;
		}

		return rtn;
	}

	/**
	 * Do tailoring to this benchmark
	 *
	 * @param doc
	 * @return
	 */
	public final Document tailorBenchmark(Document doc) {

		log.info("CiscatXmlUtilities::tailorBenchmark -- Begin");

		Document rtn = createDocument();

		try {

			StreamSource ss = resolveStylesheet("xsl/adjust.xsl");

			Transformer t = transformerFactory.newTransformer(ss);

			t.transform(new DOMSource(doc), new DOMResult(rtn));

		} catch (TransformerException e) {
			log.warn("CiscatXmlUtilities::tailorBenchmark -- TransformerException: " + e.getLocalizedMessage());
			// The benchmark is kept as it was given.
			rtn = doc;
		}

		// Normalizes whichever document is returned, merging adjacent text nodes and removing
		// empty ones as DOM Level 3 normalizeDocument defines.
		rtn.normalizeDocument();

		log.info("CiscatXmlUtilities::tailorBenchmark -- End");

		return rtn;
	}

	/**
	 * Errors are logged only, so a caller cannot tell from the return whether the file was
	 * written.
	 */
	public final void saveXml(XmlObject xml, File f) {

		log.info("CiscatXmlUtilities::saveXml -- START");
		XmlOptions opts = new XmlOptions();

		opts.setSavePrettyPrint();
		opts.setSaveOuter();
		// Default namespace and suggested prefixes make XmlBeans write the namespaces it declares
		// with the prefixes from XmlNamespaces.suggestedPrefixes instead of generated ones.
		opts.setUseDefaultNamespace();
		opts.setSaveSuggestedPrefixes(XmlNamespaces.suggestedPrefixes);

		try {
			log.info(" [[START]] Saving to " + f.getAbsolutePath());
			xml.save(f, opts);
			log.info(" [[ END ]] Saving to " + f.getAbsolutePath());
		} catch (IOException e) {
			log.warn("CiscatXmlUtilities::saveXml -- IOException: ", e);
		}
	}

	/**
	 * Returns an empty string, not null, when saving fails, so callers must test for emptiness
	 * rather than null.
	 */
	public final String saveXmlToString(XmlObject xml) {

		log.info("CiscatXmlUtilities::saveXmlToString -- START");

		StringWriter sw = new StringWriter();

		XmlOptions opts = new XmlOptions();

		opts.setSavePrettyPrint();
		opts.setSaveOuter();
		opts.setUseDefaultNamespace();
		opts.setSaveSuggestedPrefixes(XmlNamespaces.suggestedPrefixes);
		// The text goes to a Writer, so this setting governs the encoding XmlBeans records for the
		// output rather than a byte conversion here.
		opts.setCharacterEncoding("UTF-8");

		try {
			log.info(" [[START]] Writing to String");
			xml.save(sw, opts);
			log.info(" [[ END ]] Writing to String");
			return sw.toString();
		} catch (IOException e) {
			log.warn("CiscatXmlUtilities::saveXmlToString -- IOException: ", e);
		}

		return "";
	}

	/**
	 * Bowdlerize the node. <p> The output stream is saved here, so the caller does not need to create or handle the files or streams.
	 */
	public final void bowdlerize(Node node, String file, String xsl) {

		log.info("bowdlerizing " + file);

		try {

			StreamSource ss = resolveStylesheet(xsl);

			Transformer t = transformerFactory.newTransformer(ss);

			// Output properties set on the transformer override the stylesheet's own xsl:output
			// settings for this run.
			t.setOutputProperty(OutputKeys.METHOD, "xml");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

			t.transform(new DOMSource(node), new StreamResult(file));

		} catch (TransformerConfigurationException e) {
			log.warn("TransformerConfigurationException -- " + e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			log.warn("IllegalArgumentException -- " + e.getLocalizedMessage());
		} catch (TransformerFactoryConfigurationError e) {
			log.warn("TransformerFactoryConfigurationError -- " + e.getLocalizedMessage());
		} catch (TransformerException e) {
			log.warn("TransformerException -- " + e.getLocalizedMessage());
		}
	}

	/**
	 * Bowdlerize the node and return the results in a string.
	 */
	public final String bowdlerizeToString(Node node, String xslt) {

		log.info("[START] bowdlerizeToString...");

		try {

			DOMSource domSource = new DOMSource(node);
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);

			StreamSource ss = resolveStylesheet(xslt);

			Transformer t = transformerFactory.newTransformer(ss);

			t.setOutputProperty(OutputKeys.METHOD, "xml");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			t.setOutputProperty("encoding", "UTF-8");

			RestrictionsLoader.getInstance();

			// Add in any parameters that are present in the System Env.
			// These variables (such as DEBUGGING) will be set from outside the
			// application, as a way to enable debugging in the software.
			String debugging = System.getenv("DEBUGGING");
			// Only the variable's presence is checked, so any value, even "false", sets the
			// stylesheet parameter debugging to true; when unset the stylesheet keeps its own
			// default.
			if (debugging != null) {
				t.setParameter("debugging", true);
			}

			log.info("CiscatXmlUtilities::runHtmlReportToString -- PRE-TRANSFORM...");
			t.transform(domSource, result);
			log.info("CiscatXmlUtilities::runHtmlReportToString -- POST-TRANSFORM...");

			return sw.toString();
		} catch (TransformerConfigurationException e) {
			log.warn("TransformerConfigurationException -- " + e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			log.warn("IllegalArgumentException -- " + e.getLocalizedMessage());
		} catch (TransformerFactoryConfigurationError e) {
			log.warn("TransformerFactoryConfigurationError -- " + e.getLocalizedMessage());
		} catch (TransformerException e) {
			log.warn("TransformerException -- " + e.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * The outer catch handles failures outside the transform, such as a URI that cannot become a
	 * URL, while the inner catches let the END log line run after a failed transform.
	 */
	public final void runHtmlReport(Node node, URI document, boolean includeFlag, String xslt) {

		try {
			// The file URL string serves as the output system id, so the report is written to that
			// location.
			String file = document.toURL().toExternalForm();
			log.info("START -- Running HTML Report");

			try {

				StreamSource ss = resolveStylesheet(xslt);

				Transformer t = transformerFactory.newTransformer(ss);

				t.setOutputProperty(OutputKeys.METHOD, "xml");
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				t.setOutputProperty("encoding", "UTF-8");

				// One flag drives both parameters, so unchecked items and failures are always
				// included or excluded together.
				t.setParameter("includeUncheckedItems", includeFlag);
				t.setParameter("includeFailures", includeFlag);

				RestrictionsLoader.getInstance();

				// Add in any parameters that are present in the System Env.
				// These variables (such as DEBUGGING) will be set from outside the
				// application, as a way to enable debugging in the software.
				String debugging = System.getenv("DEBUGGING");
				if (debugging != null) {
					t.setParameter("debugging", true);
				}

				log.info("CiscatXmlUtilities::runHtmlReport -- PRE-TRANSFORM...");
				t.transform(new DOMSource(node), new StreamResult(file));
				log.info("CiscatXmlUtilities::runHtmlReport -- POST-TRANSFORM...");

			} catch (TransformerConfigurationException e) {
				log.warn("CiscatXmlUtilities:runHtmlReport -- TransformerConfigurationException: " + e.getLocalizedMessage());
			} catch (IllegalArgumentException e) {
				log.warn("CiscatXmlUtilities:runHtmlReport -- IllegalArgumentException: " + e.getLocalizedMessage());
			} catch (TransformerFactoryConfigurationError e) {
				log.warn("CiscatXmlUtilities:runHtmlReport -- TransformerFactoryConfigurationError: " + e.getLocalizedMessage());
			} catch (TransformerException e) {
				log.warn("CiscatXmlUtilities:runHtmlReport -- TransformerException: " + e.getLocalizedMessage());
			}

			log.info("END -- Running HTML Report");
		} catch (Exception e) {
			log.warn("CiscatXmlUtilities:runHtmlReport -- Exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 *
	 * @param node
	 * @param includeFlag
	 * @param xslt
	 * @return
	 */
	public final String runHtmlReportToString(Node node, boolean includeFlag, String xslt) {

		// Returns the report text, or null on a TransformerException
		// (TransformerConfigurationException included as its subclass); other runtime exceptions
		// reach the caller.
		try {
			String includeRemediation = CiscatUtilities.getInstance().getUserProperty("include.csv.remediation");
			String includeTargetIP = CiscatUtilities.getInstance().getUserProperty("include.csv.target_ip");
			String includeHeaderRow = CiscatUtilities.getInstance().getUserProperty("include.csv.headers");
			String includeUsername = CiscatUtilities.getInstance().getUserProperty("include.csv.username");
			String includeScoring = CiscatUtilities.getInstance().getUserProperty("include.csv.scoring");
			String includeRuleScoring = CiscatUtilities.getInstance().getUserProperty("include.csv.rule.scoring");

			DOMSource domSource = new DOMSource(node);
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);

			StreamSource ss = resolveStylesheet(xslt);

			Transformer t = transformerFactory.newTransformer(ss);

			t.setOutputProperty(OutputKeys.METHOD, "xml");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			t.setOutputProperty("encoding", "UTF-8");

			t.setParameter("includeUncheckedItems", includeFlag);
			t.setParameter("includeFailures", includeFlag);
			// Each flag is true only when its property equals "true" ignoring case; "TRUE" gives
			// true, while a missing property or "yes" gives false.
			t.setParameter("includeRemediation", (includeRemediation != null && includeRemediation.equalsIgnoreCase("true")));
			t.setParameter("includeTargetIP", (includeTargetIP != null && includeTargetIP.equalsIgnoreCase("true")));
			t.setParameter("includeHeaderRow", (includeHeaderRow != null && includeHeaderRow.equalsIgnoreCase("true")));
			t.setParameter("includeUsername", (includeUsername != null && includeUsername.equalsIgnoreCase("true")));
			// Scoring is the one flag on by default: an unset include.csv.scoring gives true, and
			// only a value other than "true" in any case, such as "no", turns it off.
			t.setParameter("includeScoring", (includeScoring == null || includeScoring.equalsIgnoreCase("true")));
			t.setParameter("includeRuleScoring", (includeRuleScoring != null && includeRuleScoring.equalsIgnoreCase("true")));

			RestrictionsLoader.getInstance();

			// Add in any parameters that are present in the System Env.
			// These variables (such as DEBUGGING) will be set from outside the
			// application, as a way to enable debugging in the software.
			String debugging = System.getenv("DEBUGGING");
			if (debugging != null) {
				t.setParameter("debugging", true);
			}

			log.info("CiscatXmlUtilities::runHtmlReportToString -- PRE-TRANSFORM...");
			t.transform(domSource, result);
			log.info("CiscatXmlUtilities::runHtmlReportToString -- POST-TRANSFORM...");

			return sw.toString();
		} catch (TransformerException e) {
			// A failed transformation yields null.
			log.warn("CiscatXmlUtilities::runHtmlReportToString -- TransformerException: ", e);
		}
		return null;
	}

	/**
	 *
	 * @param node
	 * @param includeFlag
	 * @param xslt
	 * @return
	 */
	public final String runTextReportToString(Node node, boolean includeFlag, String xslt) {

		try {
			String includeRemediation = CiscatUtilities.getInstance().getUserProperty("include.csv.remediation");
			String includeTargetIP = CiscatUtilities.getInstance().getUserProperty("include.csv.target_ip");
			String includeHeaderRow = CiscatUtilities.getInstance().getUserProperty("include.csv.headers");
			String includeUsername = CiscatUtilities.getInstance().getUserProperty("include.csv.username");
			String includeScoring = CiscatUtilities.getInstance().getUserProperty("include.csv.scoring");
			String includeRuleScoring = CiscatUtilities.getInstance().getUserProperty("include.csv.rule.scoring");

			DOMSource domSource = new DOMSource(node);
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);

			StreamSource ss = resolveStylesheet(xslt);

			Transformer t = transformerFactory.newTransformer(ss);

			// Text output writes only the stylesheet's character data, with no markup or XML
			// declaration.
			t.setOutputProperty(OutputKeys.METHOD, "text");
			t.setOutputProperty("encoding", "UTF-8");

			t.setParameter("includeUncheckedItems", includeFlag);
			t.setParameter("includeRemediation", (includeRemediation != null && includeRemediation.equalsIgnoreCase("true")));
			t.setParameter("includeTargetIP", (includeTargetIP != null && includeTargetIP.equalsIgnoreCase("true")));
			t.setParameter("includeHeaderRow", (includeHeaderRow != null && includeHeaderRow.equalsIgnoreCase("true")));
			t.setParameter("includeUsername", (includeUsername != null && includeUsername.equalsIgnoreCase("true")));
			t.setParameter("includeScoring", (includeScoring == null || includeScoring.equalsIgnoreCase("true")));
			t.setParameter("includeRuleScoring", (includeRuleScoring != null && includeRuleScoring.equalsIgnoreCase("true")));

			// Add in any parameters that are present in the System Env.
			// These variables (such as DEBUGGING) will be set from outside the
			// application, as a way to enable debugging in the software.
			String debugging = System.getenv("DEBUGGING");
			if (debugging != null) {
				t.setParameter("debugging", true);
			}

			log.info("CiscatXmlUtilities::runHtmlReportToString -- PRE-TRANSFORM...");
			t.transform(domSource, result);
			log.info("CiscatXmlUtilities::runHtmlReportToString -- POST-TRANSFORM...");

			return sw.toString();
		} catch (TransformerException e) {
			// A failed transformation yields null.
			log.warn("CiscatXmlUtilities::runTextReportToString -- TransformerException: ", e);
		}
		return null;
	}

	/**
	 * Run the XSL to transform to text.
	 *
	 * @param node
	 * @param document
	 * @param includeFlag
	 * @param xslt
	 */
	public final void runTextReport(Node node, URI document, boolean includeFlag, String xslt) {

		try {
			String file = document.toURL().toExternalForm();
			log.info("START -- Run Text Report");

			try {

				StreamSource ss = resolveStylesheet(xslt);

				Transformer t = transformerFactory.newTransformer(ss);

				t.setOutputProperty(OutputKeys.METHOD, "text");
				t.setOutputProperty("encoding", "UTF-8");

				t.setParameter("includeUncheckedItems", includeFlag);

				t.transform(new DOMSource(node), new StreamResult(file));

			} catch (TransformerConfigurationException e) {
				log.warn("CiscatXmlUtilities:runTextReport -- TransformerConfigurationException: " + e.getLocalizedMessage());
			} catch (IllegalArgumentException e) {
				log.warn("CiscatXmlUtilities:runTextReport -- IllegalArgumentException: " + e.getLocalizedMessage());
			} catch (TransformerFactoryConfigurationError e) {
				log.warn("CiscatXmlUtilities:runTextReport -- TransformerFactoryConfigurationError: " + e.getLocalizedMessage());
			} catch (TransformerException e) {
				log.warn("CiscatXmlUtilities:runTextReport -- TransformerException: " + e.getLocalizedMessage());
			}

			log.info("END -- Run Text Report");
		} catch (Exception e) {
			log.warn("CiscatXmlUtilities:runTextReport -- " + e.getLocalizedMessage());
		}
	}

	/**
	 * Run the XSL to transform to CSV.
	 *
	 * @param node
	 * @param document
	 * @param includeFlag
	 * @param xslt
	 */
	public final void runCsvReport(Node node, URI document, boolean includeFlag, String xslt) {

		try {
			String file = document.toURL().toExternalForm();
			log.info("START -- Run CSV Report");

			try {
				// Properties are read on each call, so changes to the user settings take effect on
				// the next report without rebuilding anything.
				String includeRemediation = CiscatUtilities.getInstance().getUserProperty("include.csv.remediation");
				String includeTargetIP = CiscatUtilities.getInstance().getUserProperty("include.csv.target_ip");
				String includeHeaderRow = CiscatUtilities.getInstance().getUserProperty("include.csv.headers");
				String includeUsername = CiscatUtilities.getInstance().getUserProperty("include.csv.username");
				String includeScoring = CiscatUtilities.getInstance().getUserProperty("include.csv.scoring");
				String includeRuleScoring = CiscatUtilities.getInstance().getUserProperty("include.csv.rule.scoring");

				StreamSource ss = resolveStylesheet(xslt);

				Transformer t = transformerFactory.newTransformer(ss);

				t.setOutputProperty(OutputKeys.METHOD, "text");
				t.setOutputProperty("encoding", "UTF-8");

				t.setParameter("includeUncheckedItems", includeFlag);
				t.setParameter("includeRemediation", (includeRemediation != null && includeRemediation.equalsIgnoreCase("true")));
				t.setParameter("includeTargetIP", (includeTargetIP != null && includeTargetIP.equalsIgnoreCase("true")));
				t.setParameter("includeHeaderRow", (includeHeaderRow != null && includeHeaderRow.equalsIgnoreCase("true")));
				t.setParameter("includeUsername", (includeUsername != null && includeUsername.equalsIgnoreCase("true")));
				t.setParameter("includeScoring", (includeScoring == null || includeScoring.equalsIgnoreCase("true")));
				t.setParameter("includeRuleScoring", (includeRuleScoring != null && includeRuleScoring.equalsIgnoreCase("true")));

				t.transform(new DOMSource(node), new StreamResult(file));

			} catch (TransformerConfigurationException e) {
				log.warn("CiscatXmlUtilities:runCSVReport -- TransformerConfigurationException: " + e.getLocalizedMessage());
			} catch (IllegalArgumentException e) {
				log.warn("CiscatXmlUtilities:runCSVReport -- IllegalArgumentException: " + e.getLocalizedMessage());
			} catch (TransformerFactoryConfigurationError e) {
				log.warn("CiscatXmlUtilities:runCSVReport -- TransformerFactoryConfigurationError: " + e.getLocalizedMessage());
			} catch (TransformerException e) {
				log.warn("CiscatXmlUtilities:runCSVReport -- TransformerException: " + e.getLocalizedMessage());
			}

			log.info("END -- Run CSV Report");
		} catch (Exception e) {
			log.warn("CiscatXmlUtilities:runCSVReport -- Exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Generate an HTML report from the Aggregation Tool
	 *
	 * @param node
	 * @param filename
	 */
	public final void runAggregationHtmlReport(Node node, String filename) {

		log.info("START -- Run Aggregation CSV Report");

		try {
			StreamSource ss = resolveStylesheet("xsl/report-aggregation-html.xsl");
			Transformer t = transformerFactory.newTransformer(ss);

			// No METHOD is set here, so the output method comes from the stylesheet's own
			// xsl:output element.
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty("encoding", "UTF-8");

			t.transform(new DOMSource(node), new StreamResult(filename));

		} catch (TransformerConfigurationException e) {
			log.warn("CiscatXmlUtilities:runAggregationHtmlReport -- TransformerConfigurationException: " + e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			log.warn("CiscatXmlUtilities:runAggregationHtmlReport -- IllegalArgumentException: " + e.getLocalizedMessage());
		} catch (TransformerFactoryConfigurationError e) {
			log.warn("CiscatXmlUtilities:runAggregationHtmlReport -- TransformerFactoryConfigurationError: " + e.getLocalizedMessage());
		} catch (TransformerException e) {
			log.warn("CiscatXmlUtilities:runAggregationHtmlReport -- TransformerException: " + e.getLocalizedMessage());
		}

		log.info("END -- Run Aggregation CSV Report");
	}

	/**
	 * Generate a CSV output file for the Aggregation Tool
	 *
	 * @param node
	 * @param filename
	 */
	public final void runAggregationCsvReport(Node node, String filename) {

		log.info("START -- Run Aggregation CSV Report");

		try {
			StreamSource ss = resolveStylesheet("xsl/dashboard_results_to_csv.xsl");
			Transformer t = transformerFactory.newTransformer(ss);

			t.setOutputProperty(OutputKeys.METHOD, "text");
			t.setOutputProperty("encoding", "UTF-8");

			t.transform(new DOMSource(node), new StreamResult(filename));

		} catch (TransformerConfigurationException e) {
			log.warn("CiscatXmlUtilities:runAggregationCSVReport -- TransformerConfigurationException: " + e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			log.warn("CiscatXmlUtilities:runAggregationCSVReport -- IllegalArgumentException: " + e.getLocalizedMessage());
		} catch (TransformerFactoryConfigurationError e) {
			log.warn("CiscatXmlUtilities:runAggregationCSVReport -- TransformerFactoryConfigurationError: " + e.getLocalizedMessage());
		} catch (TransformerException e) {
			log.warn("CiscatXmlUtilities:runAggregationCSVReport -- TransformerException: " + e.getLocalizedMessage());
		}

		log.info("END -- Run Aggregation CSV Report");
	}

	/**
	 * Determine the full path for a command.
	 *
	 * @param command
	 * @return String
	 */
	public final String getCommandPath(String command) {

		// Single-quote the command name so the shell treats it as one literal argument
		String quotedCommand = "'" + command.replace("'", "'\\''") + "'";
		// With command ls the pipeline prints the second whitespace-separated field of whereis
		// output such as "ls: /bin/ls /usr/share/man/...", giving /bin/ls; a name like a'b is
		// quoted as 'a'\''b'.
		String preparedCommand = "whereis -b " + quotedCommand + " | awk {'print $2'}";

		log.info("CiscatXmlUtilities::getCommandPath -- [START]");
		log.info("CiscatXmlUtilities::getCommandPath -- Searching for command '" + command + "'");
		CopyOnWriteArrayList result = runShellCommand(preparedCommand);

		// Only the first output line is used; when the command yields no lines at all the bare
		// name is returned, so callers always get a non-null string.
		if (result.size() > 0) {
			String commandPath = (String) result.get(0);
			log.info("CiscatXmlUtilities::getCommandPath -- Found command path '" + commandPath);
			return commandPath;
		} else {
			log.info("CiscatXmlUtilities::getCommandPath -- Could not find command; returning non-path'd value...");
			return command;
		}
	}

	/**
	 * Run a single command that has been formatted (as required for your specific OS) and return the results, line by line, in a CopyOnWriteArrayList.
	 *
	 * @param command
	 * @return
	 */
	public final CopyOnWriteArrayList runShellCommand(String command) {
		// Always returns a list, never null; it is empty when the command result or the matched
		// lines are missing.
		CopyOnWriteArrayList results = new CopyOnWriteArrayList();
		String result;

		Node cmdResult = XXSLT.shellCommand(command, 0);

		if (cmdResult != null) {
			// Each l element under out becomes one entry, in document order, holding that
			// element's text.
			NodeList tokenNodes = XPathUtilities.selectNodes(cmdResult, "/command-result/out/l",
					new NamespaceContext());

			if (tokenNodes != null) {

				for (int j = 0; j < tokenNodes.getLength(); j++) {
					result = tokenNodes.item(j).getTextContent();
					log.info("CiscatXmlUtilities::parseShellCommandResults -- Adding result item '" + result + "'...");
					results.add(result);
				}
			}
		}

		log.info("CiscatXmlUtilities::parseShellCommandResults -- Returning CopyOnWriteArrayList of " + results.size() + " items...");

		return results;
	}

	/**
	 * Parse the node and return an XmlObject
	 *
	 * @param node
	 * @return - XmlObject
	 */
	public final XmlObject parseNode(Node node) throws XmlException {

		// Unlike most methods here, this lets XmlException reach the caller instead of logging it.
		log.info("CiscatXmlUtilities::parseNode -- [START]");

		XmlOptions opts = new XmlOptions();

		// Strip comments in the parse
		opts.setLoadStripComments();
		opts.setLoadTrimTextBuffer();

		XmlObject xmlObject = XmlObject.Factory.parse(node, opts);

		log.info("CiscatXmlUtilities::parseNode -- [ END ]");

		return xmlObject;
	}

	/**
	 * Parse an execute result and return the XML from the node. <p>
	 *
	 * <pre>
	 * <execute-result>
	 *   <out>
	 *     .... xml goes in here ...
	 *   </out>
	 * </execute-result>
	 * </pre>
	 *
	 * @param result
	 * @return
	 */
	public final Node parseExecuteResult(Node result) {

		Node returnNode = null;
		if (result != null) {

			try {
				// Get the text from the <out> node.
				String xml = XPathUtilities.selectString(result, "/execute-result/out",
						new NamespaceContext());

				// Removes every occurrence of this one character from the text before it is
				// parsed.
				xml = xml.replace("\u21B5", "");
				returnNode = parseString(xml);

			} catch (Exception e) {
				log.warn("Error parsing result node...", e);
			}
		}
		return returnNode;
	}

	/**
	 * Generic execute---does most of the work.
	 *
	 * @param node
	 * @param xslt
	 * @return
	 */
	public final DOMResult performTransform(Node node, String xslt) {

		try {
			log.info("CiscatXmlUtilities::performTransform -- [START]");

			log.info("CiscatXmlUtilities::performTransform -- Resolving XSLT...");
			StreamSource ss = resolveStylesheet(xslt);
			log.info("CiscatXmlUtilities::performTransform -- Creating new Transformer...");
			Transformer t = transformerFactory.newTransformer(ss);

			// Created without a node, so the transformer supplies its own result document rather
			// than filling one from createDocument.
			DOMResult result = new DOMResult(); // Final DOM result

			log.info("CiscatXmlUtilities::performTransform -- Performing Transform...");
			t.transform(new DOMSource(node), result);

			log.info("CiscatXmlUtilities::performTransform -- [END]");

			return result;

		} catch (TransformerConfigurationException e) {
			log.warn("CiscatXmlUtilities:performTransform -- TransformerConfigurationException: ", e);
		} catch (IllegalArgumentException e) {
			log.warn("CiscatXmlUtilities:performTransform -- IllegalArgumentException: ", e);
		} catch (TransformerFactoryConfigurationError e) {
			log.warn("CiscatXmlUtilities:performTransform -- TransformerFactoryConfigurationError: ", e);
		} catch (TransformerException e) {
			log.warn("CiscatXmlUtilities:performTransform -- TransformerException: ", e);
		}

		return null;
	}

	/**
	 * Resolve the stylesheet and return the StreamSource to the calling method.
	 *
	 * All internal and external stylesheets should be resolved through here.
	 *
	 * @param stylesheet
	 * @return
	 */
	private StreamSource resolveStylesheet(String stylesheet) {

		StreamSource resolved = null;

		resolved = (StreamSource) resolver.resolve(stylesheet, null);

		if (resolved != null) {
			log.info("CiscatXmlUtilities::resolveStylesheet -- Resolved stylesheet '" + stylesheet + "'...");
			return resolved;
		}

		log.warn("CiscatXmlUtilities::resolveStylesheet -- ERROR RESOLVING STYLESHEET '" + stylesheet + "' -- RETURNING NULL...");

		// Callers pass this null straight on to newTransformer without checking it.
		return null;
	}

	/**
	 * Decrypt the InputStream and return it.
	 *
	 * The last 16 bytes of the stream hold the AES key.
	 *
	 * @param encryptedStream
	 * @return
	 */
	public final InputStream decryptStream(InputStream encryptedStream) {

		try {
			// The buffer starts at 4,000,000 bytes and doubles whenever it fills: a 5,000,000-byte
			// stream fills it once, grows it to 8,000,000, then reads the last 1,000,000 bytes.
			byte[] buf = new byte[4000000];
			int offset = 0;
			int numRead = 0;

			while ((numRead = encryptedStream.read(buf, offset, buf.length - offset)) != -1) {
				offset += numRead;
				if (offset == buf.length) {
					// Past 2,048,000,000 bytes the next doubling overflows int, so the copy throws
					// NegativeArraySizeException, which none of the catches below handle.
					buf = Arrays.copyOf(buf, buf.length * 2);
				}
			}
			encryptedStream.close();

			// With offset 1,000,016 the data is bytes 0 to 999,999 and the key is bytes 1,000,000
			// to 1,000,015.
			ByteArrayInputStream baisData = new ByteArrayInputStream(buf, 0, offset - 16);
			ByteArrayInputStream baisKey = new ByteArrayInputStream(buf, offset - 16, 16);

			byte[] bytes = new byte[16];
			baisKey.read(bytes);

			// Sixteen key bytes make a 128-bit AES key.
			SecretKeySpec key = new SecretKeySpec(bytes, "AES");

			// A bare "AES" lets the provider choose its default mode and padding, so the sender
			// must have encrypted with the same defaults.
			Cipher instance = Cipher.getInstance("AES");
			instance.init(Cipher.DECRYPT_MODE, key);

			// The caller owns the returned stream and must close it; the original input was
			// already closed above.
			CipherInputStream cis = new CipherInputStream(baisData, instance);

			return cis;
		} catch (InvalidKeyException e) {
			log.warn("MyURIResolver:resolve -- InvalidKeyException", e);
		} catch (NoSuchAlgorithmException e) {
			log.warn("MyURIResolver:resolve -- NoSuchAlgorithmException", e);
		} catch (NoSuchPaddingException e) {
			log.warn("MyURIResolver:resolve -- NoSuchPaddingException", e);
		} catch (IOException e) {
			log.warn("MyURIResolver:resolve -- IOException", e);
		}

		return null;
	}

	/**
	 * Parse the Node and return a list of trustees.
	 *
	 * This does no validation.
	 *
	 * @param trusteesNode
	 * @return
	 */
	public final CopyOnWriteArrayList parseTrustees(Node trusteesNode) {

		CopyOnWriteArrayList list = new CopyOnWriteArrayList();
		// The path is absolute, so it is evaluated from the root of the document that owns
		// trusteesNode, not from that node.
		NodeList trusteeItemNodes = XPathUtilities.selectNodes(trusteesNode, "/trustees/trustee_item",
				new NamespaceContext());

		String trusteeItem = "";

		if (trusteeItemNodes != null) {
			log.info("CiscatXmlUtilities::parseTrustees -- Found <trustee_item> nodes...");

			for (int j = 0; j < trusteeItemNodes.getLength(); j++) {
				trusteeItem = trusteeItemNodes.item(j).getAttributes().getNamedItem("trustee").getNodeValue();
				list.add(trusteeItem);
			}
		}

		log.info("CiscatXmlUtilities::parseTrustees -- Collected " + list.size() + " Trustees...");

		return list;
	}

	public static String stripInvalidXmlChars(String in) {

		// 0x9 | 0xa | 0xd | [0x20-0xd7ff] | [0xe000-0xfffd] | [0x10000-0x10ffff]
		return in.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]",
				"");
	}
}
