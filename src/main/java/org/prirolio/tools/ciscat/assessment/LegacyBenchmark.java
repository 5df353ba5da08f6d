/*
 * Base for benchmark collections that work on XCCDF DOM documents with XPath queries under the
 * xccdf prefix. The protected documents, reporter and data stream are not assigned here; the
 * helpers read whatever subclasses have put in them. Interactive values are built from resultsDoc
 * by loadInteractiveValues, and applyInteractiveValues writes the chosen values back into the
 * matching TestResult set-value nodes. setXsltValues copies every set-value into the static XXSLT
 * store, and connectDatabase opens a connection from the jdbc.url set-value. generateReports runs
 * the report stylesheets over reportDoc.
 */
package org.prirolio.tools.ciscat.assessment;

import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.XXSLT;
import org.prirolio.tools.ciscat.core.InteractiveValue;
import org.prirolio.tools.ciscat.database.jdbc.DatabaseConnection;
import org.prirolio.tools.ciscat.impl.report.ReportGenerator;
import org.prirolio.tools.ciscat.core.xml.ChecklistNamespaceContext;
import org.prirolio.tools.ciscat.listener.ComponentValue;
import org.prirolio.tools.ciscat.listener.FailureHandler;
import org.prirolio.tools.ciscat.listener.ResultReporter;
import org.prirolio.tools.ciscat.benchmark.RestrictionsLoader;
import org.prirolio.tools.ciscat.impl.common.SingleContextCollection;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class LegacyBenchmark extends SingleContextCollection {
	protected Logger log;
	protected DataStream dataStream;
	protected ResultReporter progress;
	protected ComponentValue statusHandler;
	protected FailureHandler reportHandler;
    protected Document benchmarkDoc;
    protected Document resultsDoc;
    protected Document profileDoc;
    protected Document reportDoc;
    protected String testResultId;
    /**
     * Raw list of InteractiveValue; null until loadInteractiveValues finds at least one.
     */
    protected ArrayList interactiveValues;
    protected XsltHelper xsltHelper;
    /**
     * Shared by the methods that use the field; the other methods build a fresh context for each
     * call.
     */
    private ChecklistNamespaceContext namespaceContext;
    protected Date startDate;
    
	public LegacyBenchmark()
    {
		log = LogManager.getLogger("org.prirolio.tools.ciscat.base");
        xsltHelper = new XsltHelper();
        namespaceContext = new ChecklistNamespaceContext();
    }
	
    /**
     * This determines if we can trust our checklist alters
     * based on proper CPE identification.  We base this on whether any
     * CPE values exist.  If we have some, but they aren't related to the
     * target OS, we do not trust them.  If no CPE values exist, we assume
     * the alters are valid..
     */
	protected final boolean validateChecklistCpe(String[] checklistCpe)
    {
        boolean trust = true;
        if(checklistCpe != null && checklistCpe.length > 0)
        {
            String targetCpe = CiscatUtilities.getInstance().getTargetCpe();
            String cpes[] = checklistCpe;
            int count = cpes.length;
            for(int i = 0; i < count; i++)
            {
                String cpe = cpes[i];
                String osCpe = CiscatUtilities.getOsCpe(cpe);
                log.info((new StringBuilder()).append("CiscatLegacyBenchmark::validateChecklistCpe -- Validating Benchmark CPE '").append(cpe).append("' (OS portion is '").append(osCpe).append("') against Target CPE '").append(targetCpe).append("'...").toString());
                // A CPE whose OS portion is empty never lowers trust, and the loop does not stop
                // at the first mismatch, so every CPE is logged. One differing OS portion among
                // several matching ones still gives false.
                if(!osCpe.equals("") && !osCpe.equalsIgnoreCase(targetCpe))
                    trust = false;
            }
        }
        return trust;
    }

	protected final String getBenchmarkDescription()
    {
        String description = "";
        Node xmlDesc;
        // Surrounding whitespace is trimmed, then each newline followed by whitespace becomes one
        // space. For example, "Line one\n    line two" becomes "Line one line two". With no
        // description node the result is "".
        if((xmlDesc = XPathUtilities.selectNode(benchmarkDoc, "//xccdf:Benchmark/xccdf:description", new ChecklistNamespaceContext())) != null)
        {
            description = xmlDesc.getTextContent();
            description = description.trim();
            description = description.replaceAll("\\n\\s+", " ");
        }
        return description;
    }

	protected final String getProfileDescription(String profileId)
    {
        // The profile id is placed inside single quotes in the XPath. Only outer whitespace is
        // trimmed here, so inner line breaks remain, unlike getBenchmarkDescription.
        String profileDescriptionXPath = (new StringBuilder()).append("//xccdf:Benchmark/xccdf:Profile[@id='").append(profileId).append("']/xccdf:description").toString();
        String profileDescription = XPathUtilities.selectString(benchmarkDoc, profileDescriptionXPath, new ChecklistNamespaceContext());
        profileDescription = profileDescription.trim();
        return profileDescription;
    }

	protected final int countInteractiveValues()
    {
        // This counts in benchmarkDoc, while loadInteractiveValues searches resultsDoc with the
        // same expression, so the two agree only when both documents hold the same Value elements.
        String xpath = "//xccdf:Value[ @interactive and @interactive cast as xs:boolean ]";
        NodeList interactives = XPathUtilities.selectNodes(benchmarkDoc, xpath, new ChecklistNamespaceContext());
        return interactives.getLength();
    }

	protected final void loadInteractiveValues()
    {
        log.info("START -- CiscatLegacyBenchmark::setInteractiveValues");
        String xpath = "//xccdf:Value[ @interactive and @interactive cast as xs:boolean ]";
        ChecklistNamespaceContext nc = new ChecklistNamespaceContext();
        NodeList interactives;
        int count;
        // The list is replaced only when at least one value is found; otherwise any previous list,
        // or null, is kept.
        if((count = (interactives = XPathUtilities.selectNodes(resultsDoc, xpath, nc)).getLength()) > 0)
        {
            log.info("Found " + count + " Interactive Values");
            interactiveValues = new ArrayList(count);
            for(int i = 0; i < count; i++)
            {
                Node interactive = interactives.item(i);
                InteractiveValue interactiveValue = new InteractiveValue();
                interactiveValue.setQuestion(XPathUtilities.selectString(interactive, "xccdf:question", nc));
                interactiveValue.setTitle(XPathUtilities.selectString(interactive, "xccdf:title", nc));
                interactiveValue.setId(XPathUtilities.selectString(interactive, "@id", nc));
                // The default is the text of the TestResult set-value whose idref equals the
                // Value's id.
                interactiveValue.setDefaultValue(XPathUtilities.selectString(resultsDoc, "//xccdf:TestResult/xccdf:set-value[ @idref = '" + XPathUtilities.selectString(interactive, "@id", nc) + "' ]", nc));
                interactiveValues.add(interactiveValue);
            }

        }
        log.info("END -- CiscatLegacyBenchmark::setInteractiveValues");
    }

	protected final void setXsltValues()
    {
        log.info("CiscatLegacyBenchmark::setXxsltValues -- [START]");
        Node n;
        String jdbcUrl;
        // When jdbc.url is absent, XXSLT.JDBCURL keeps whatever it held before.
        if((n = XPathUtilities.selectNode(resultsDoc, "//xccdf:TestResult/xccdf:set-value[ @idref = 'jdbc.url' ]", namespaceContext)) != null)
        {
            XXSLT.JDBCURL = jdbcUrl = XPathUtilities.selectString(n, ".", namespaceContext);
            log.info("CiscatLegacyBenchmark::setXxsltValues -- Found JDBC URL " + jdbcUrl);
        } else
        {
            log.info("CiscatLegacyBenchmark::setXxsltValues -- Did NOT find JDBC URL...");
        }
        NodeList values = XPathUtilities.selectNodes(resultsDoc, "//xccdf:TestResult/xccdf:set-value", namespaceContext);
        // Every set-value is stored under its idref in XXSLT.values. A later set-value with the
        // same idref overwrites an earlier one.
        for(int i = 0; i < values.getLength(); i++)
        {
            Node setValue = values.item(i);
            XXSLT.values.setProperty(XPathUtilities.selectString(setValue, "@idref", namespaceContext), XPathUtilities.selectString(setValue, ".", namespaceContext));
        }
        log.info("CiscatLegacyBenchmark::setXxsltValues -- [ END ]");
    }

	/**
	 * Does nothing when no values were loaded. Otherwise each value's set-value node gets the user
	 * value if it is non-empty, else the default. For example, user "" and default "5" writes "5".
	 * These are the same nodes loadInteractiveValues took the defaults from.
	 */
	public final void applyInteractiveValues()
    {
        if(interactiveValues != null && interactiveValues.size() > 0)
        {
            Node setValue;
            String userValue;
            ChecklistNamespaceContext namespaces = new ChecklistNamespaceContext();
            for(int i = 0; i < interactiveValues.size(); i++)
            {
                setValue = XPathUtilities.selectNode(resultsDoc, "//xccdf:TestResult/xccdf:set-value[ @idref = '" + ((InteractiveValue)interactiveValues.get(i)).getId() + "' ]", namespaces);
                userValue = ((InteractiveValue)interactiveValues.get(i)).getUserValue();
                String value;
                String defaultValue = ((InteractiveValue)interactiveValues.get(i)).getDefaultValue();
                if(userValue != null && userValue.length() != 0)
                    value = userValue;
                else
                    value = defaultValue;
                setValue.setTextContent(value);
            }

        }
    }

	protected final void setSelectedRuleCount()
    {
        String xpath = "//xccdf:Rule[@selected='true']";
        // Only the literal attribute text 'true' matches, so a rule marked selected='1' is not
        // counted.
        progress.setRuleCount(XPathUtilities.selectNodes(resultsDoc, xpath, namespaceContext).getLength());
    }

	protected final boolean hasJdbcUrl()
    {
        if(XPathUtilities.selectNode(resultsDoc, "//xccdf:TestResult/xccdf:set-value[ @idref = 'jdbc.url' ]", namespaceContext) != null)
            return true;
        else
            return false;
    }

    /**
     * Returns 0 after asking the connection singleton to connect, or -1007 when the jdbc.url text
     * is empty. runAsSysDBA becomes true only for "true" in any case; any other text, including
     * empty, gives false.
     */
    protected final int connectDatabase()
    {
    	String jdbcUrl = XPathUtilities.selectString(resultsDoc, "//xccdf:TestResult/xccdf:set-value[ @idref = 'jdbc.url' ]", namespaceContext);
        String runSysDba = XPathUtilities.selectString(resultsDoc, "//xccdf:TestResult/xccdf:set-value[ @idref = 'runAsSysDBA' ]", namespaceContext);
        if(!jdbcUrl.equalsIgnoreCase(""))
        {
        	DatabaseConnection.getInstance().connect(jdbcUrl, Boolean.valueOf(runSysDba).booleanValue());
            return 0;
        } else
        {
            return -1007;
        }
    }

	/**
	 * The singleton returned by RestrictionsLoader.getInstance() is discarded; the call only makes
	 * sure it is created before generation. The recorded times cover stylesheet setup and
	 * generation.
	 */
	protected final void generateReports()
    {
        Date reportStartDate = new Date();
        progress.setProgress(-1, "Generating Reports...");
        ReportGenerator rg = new ReportGenerator(reportDoc, dataStream);
        RestrictionsLoader.getInstance();
        rg.addBowdlerizeStylesheet("xsl/bowdlerize.xsl");
        rg.addHtmlStylesheet("xsl/reportv2.xsl");
        rg.addTextStylesheet("xsl/report-txt.xsl");
        rg.addCsvStylesheet("xsl/report-csv.xsl");
        rg.generate();
        Date reportEndDate = new Date();
        progress.setStatus("Done");
        progress.setTimes(reportStartDate, reportEndDate);
    }
}
