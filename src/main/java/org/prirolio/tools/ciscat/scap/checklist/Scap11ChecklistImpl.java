/*
 * Wraps a parsed XCCDF 1.1 benchmark DOM as a ScapChecklist and drives it through selection,
 * tailoring, evaluation and reporting. The constructor wraps every Profile in a ScapProfile and
 * picks a default. setProfile records the chosen profile and looks for a JDBC URL Value.
 * loadComponents parses the OVAL, OCIL and CPE documents held in the session configuration into
 * the shared ChecklistRegistry and ScapRegistry singletons. postSelect, processInteractiveValues
 * and tailor then settle Value contents before evaluate runs each rule into a new TestResult that
 * generateReports renders. evaluate reads the rule map that tailor stores, so tailor must run
 * first.
 */
package org.prirolio.tools.ciscat.scap.checklist;

import gov.nist.checklists.xccdf.x11.BenchmarkDocument;
import gov.nist.checklists.xccdf.x11.FactType;
import gov.nist.checklists.xccdf.x11.IdentityType;
import gov.nist.checklists.xccdf.x11.ProfileRefineValueType;
import gov.nist.checklists.xccdf.x11.ProfileSetValueType;
import gov.nist.checklists.xccdf.x11.ProfileType;
import gov.nist.checklists.xccdf.x11.ResultEnumType;
import gov.nist.checklists.xccdf.x11.ScoreType;
import gov.nist.checklists.xccdf.x11.TargetFactsType;
import gov.nist.checklists.xccdf.x11.TestResultType;
import gov.nist.checklists.xccdf.x11.TextType;
import gov.nist.checklists.xccdf.x11.ValueDocument;
import gov.nist.checklists.xccdf.x11.ValueType;
import gov.nist.scap.schema.ocil.x20.OcilDocument;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.prirolio.tools.ciscat.XXSLT;
import org.prirolio.tools.ciscat.benchmark.RestrictionsLoader;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.database.jdbc.DatabaseConnection;
import org.prirolio.tools.ciscat.listener.ChecklistListener;
import org.prirolio.tools.ciscat.listener.ComponentValue;
import org.prirolio.tools.ciscat.listener.FailureHandler;
import org.prirolio.tools.ciscat.listener.ResultReporter;
import org.prirolio.tools.ciscat.model.Profile;
import org.prirolio.tools.ciscat.core.InteractiveValue;
import org.prirolio.tools.ciscat.scap.checklist.api.ScapChecklist;
import org.prirolio.tools.ciscat.scap.checklist.registry.ScapRegistry;
import org.prirolio.tools.ciscat.scap.connection.ConnectionProvider;
import org.prirolio.tools.ciscat.impl.scap12.CpeDictionary;
import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.scap.ocil.OcilManager;
import org.prirolio.tools.ciscat.impl.report.ReportGenerator;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.ReportCleanup;
import org.prirolio.tools.ciscat.util.TempFileRegistry;
import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.prirolio.tools.ciscat.util.loader.ComponentLoader;
import org.mitre.cpe.dictionary.x20.CpeListDocument;
import org.mitre.cpe.dictionary.x20.ListType;
import org.mitre.oval.xmlSchema.ovalDefinitions5.OvalDefinitionsDocument;
import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class Scap11ChecklistImpl implements ScapChecklist {

    private Logger logger = LogManager.getLogger("org.prirolio.tools.ciscat.impl.scap11");

    private ChecklistSession session;
    /**
     * Kept whole so generateReports can turn it, with any TestResult appended by evaluate, back
     * into a DOM; stays null if parsing fails in the constructor.
     */
    private BenchmarkDocument benchmarkDocument = null;
    /**
     * Null when the benchmark could not be parsed; getProfiles, getDescription and getTitle test
     * this field before using it.
     */
    private BenchmarkDocument.Benchmark benchmark = null;
    private OvalDefinitionsDocument.OvalDefinitions ovalDefinitions = null;
    private TestResultType testResult = null;
    private Document document;
    /**
     * Id of the first non-abstract profile in document order, or null when there is none.
     */
    private String defaultProfileId = null;
    /**
     * Filled lazily by getOvalResults from the ChecklistRegistry.
     */
    private OvalResultsDocument.OvalResults ovalResults = null;
    /**
     * Profile ids in document order; the profiles map below is a ConcurrentHashMap and keeps no
     * order.
     */
    private LinkedList profileIds;
    private Map profiles;
    private ScapProfile selectedProfile;
    /**
     * Taken from the selected profile in tailor and walked twice by evaluate, once to count
     * selected rules and once to run them.
     */
    private ConcurrentHashMap rules;
    /**
     * Maps the configuration's component id to the OVAL definitions parsed from that component,
     * for the oval, cpe-oval and patches documents.
     */
    private ConcurrentHashMap componentDocuments = new ConcurrentHashMap();

    private DataStream reportSink;
    private ResultReporter progressMonitor;
    private ComponentValue resultHandler;
    private FailureHandler failureHandler;
    /**
     * Built by postSelect from the interactive Value definitions; null until then, and it stays
     * null when no Value is interactive.
     */
    private ArrayList interactiveValues;
    private boolean hasInteractiveValues = false;
    private boolean cpeValid = true;
    /**
     * Id of the Value whose id ends in "_jdbc.url", found by setProfile; it enables the
     * test-connection button and the database facts in the test result.
     */
    private String jdbcUrlValueId = null;

    /**
     * Set by markStartTime and read by recordTimings, so markStartTime must be called first.
     */
    private Date startTime;

    /**
     * Parses the DOM into XMLBeans objects and registers the profiles; an XmlException is logged,
     * not thrown, and leaves the benchmark and profile fields null.
     */
    public Scap11ChecklistImpl(Document document, ChecklistSession session) {
        profileIds = new LinkedList();

        this.logger.info("Constructing Scap11Checklist Implementation...");
        this.document = document;
        this.session = session;

        try {
            this.benchmarkDocument = BenchmarkDocument.Factory.parse(document);
            this.benchmark = this.benchmarkDocument.getBenchmark();
            ProfileType[] profileTypes = this.benchmark.getProfileArray();
            // Sized to the number of declared profiles, since each one gets exactly one entry.
            this.profiles = new ConcurrentHashMap(profileTypes.length);

            for(int x = 0; x < profileTypes.length; ++x) {
                ProfileType pt = profileTypes[x];
                this.profileIds.add(pt.getId());
                this.profiles.put(pt.getId(), new ScapProfile(this, pt));
                // Abstract profiles can never be the default; with profiles A (abstract), B and C
                // in that order, the default becomes B.
                if (this.defaultProfileId == null && !pt.getAbstract()) {
                    this.defaultProfileId = pt.getId();
                }
            }

            // Resolution is a second pass in document order, run only after the map holds every
            // profile of the benchmark.
            Iterator it = this.profileIds.iterator();

            while(it.hasNext()) {
                ((ScapProfile)this.profiles.get(it.next())).resolve();
            }
        } catch (XmlException ex) {
            this.logger.warn("Scap11Checklist::Constructor -- Failed to parse BenchmarkDocument...", ex);
        }

    }

    @Override
    public final String getId() {
        return this.benchmark.getId();
    }

    @Override
    public final Map getProfiles() {
        return this.benchmark != null ? this.profiles : Collections.emptyMap();
    }

    @Override
    public final ScapProfile getProfile(String profileId) {
        // An exact id match wins; otherwise the argument is compared, ignoring case, with each
        // profile's title, so "level 1" finds a profile titled "Level 1".
        if (this.profiles.containsKey(profileId)) {
            return (ScapProfile)this.profiles.get(profileId);
        } else {
            Iterator it = this.profiles.values().iterator();

            ScapProfile scapProfile;
            // Map order is unspecified, so when two titles match the argument, which profile is
            // returned is not fixed; null is returned once every profile has been tried.
            do {
                if (!it.hasNext()) {
                    this.logger.warn("Profile ID " + profileId + " does not exist.");
                    return null;
                }

                scapProfile = (ScapProfile)it.next();
            } while(!scapProfile.getTitle().equalsIgnoreCase(profileId));

            this.logger.info("Scap11Checklist::getProfile -- Found profile via title...");
            return scapProfile;
        }
    }

    @Override
    public final Profile getSelectedProfile() {
        return this.selectedProfile;
    }

    @Override
    public final Profile getDefaultProfile() {
        // Without a default id (every profile abstract, or no benchmark) the result is null.
        return this.defaultProfileId == null ? null : this.getProfile(this.defaultProfileId);
    }

    @Override
    public final LinkedList getProfileIds() {
        // Returns the list itself in document order, so changes by a caller show up here too.
        return this.profileIds;
    }

    @Override
    public final void setProfile(Profile profile) {
        // Only a ScapProfile whose id is registered in this checklist is accepted; any other
        // argument leaves the current selection unchanged, without an error.
        if (this.profiles != null && profile != null && profile instanceof ScapProfile && this.profiles.containsKey(profile.getId())) {
            this.selectedProfile = (ScapProfile)profile;
        }

        // Runs whether or not the profile was accepted. The regex needs the id to end in
        // "_jdbc.url", so "db_jdbc.url" matches and "db_jdbc.url.old" does not.
        Node valueNode = XPathUtilities.selectNode(this.document, "//xccdf:Value[ matches(@id, '.*_jdbc\\.url$') ]", new XccdfNamespaceContext());
        if (valueNode != null) {
            try {
                ValueType value = ValueDocument.Factory.parse(valueNode).getValue();
                // The id is read through getId2 on the parsed Value.
                this.jdbcUrlValueId = value.getId2();
                this.logger.info("Xccdf12Checklist::shouldDisplayTestConnectionButton -- JDBC.URL xccdf:Value FOUND in benchmark @id = '" + this.jdbcUrlValueId + "'...");
            } catch (XmlException ex) {
                this.logger.warn("Xccdf12Checklist::shouldDisplayTestConnectionButton -- Exception parsing JDBC URL Value Node...", ex);
            }
        } else {
            // When no Value matches, jdbcUrlValueId keeps whatever an earlier call stored; it is
            // not reset.
            this.logger.info("Xccdf12Checklist::shouldDisplayTestConnectionButton -- No JDBC.URL/ESXI.CONNECTION xccdf:Value in benchmark...");
        }

    }

    @Override
    public final void loadComponents() {
        this.logger.info("Scap11Checklist::loadComponents -- START");
        // The component loader runs first; the document and component id maps are read from the
        // session configuration afterwards.
        ComponentLoader componentLoader = ComponentLoader.getInstance();
        componentLoader.load(this);

        try {
            ConcurrentHashMap documents = this.session.getConfiguration().getDocuments();
            ConcurrentHashMap components = this.session.getConfiguration().getComponentIds();
            // Every component is optional and is parsed only when its key is present. The OVAL
            // definitions are loaded with the current result handler, so setResultHandler must
            // come before this call.
            if (documents.containsKey("oval")) {
                this.ovalDefinitions = OvalDefinitionsDocument.Factory.parse((Node)documents.get("oval")).getOvalDefinitions();
                // ConcurrentHashMap rejects null keys and values, so the configuration must hold a
                // component id for every document present here.
                this.componentDocuments.put(components.get("oval"), this.ovalDefinitions);
                this.logger.info("Scap11Checklist::loadComponents -- Parsing OVAL Definitions...");
                ChecklistRegistry.getInstance().loadDefinitions(this.ovalDefinitions, this.resultHandler);
            }

            this.logger.info("Scap11Checklist::loadComponents -- Parsing 'OCIL' component...");
            if (documents.containsKey("ocil")) {
                OcilManager.getInstance().load(OcilDocument.Factory.parse((Node)documents.get("ocil")).getOcil());
            }

            this.logger.info("Scap11Checklist::loadComponents -- Parsing 'cpe-oval' component...");
            // One variable holds the cpe-oval definitions and later the patches definitions; both
            // are loaded without a result handler.
            OvalDefinitionsDocument.OvalDefinitions cpeOvalDefinitions;
            if (documents.containsKey("cpe-oval")) {
                cpeOvalDefinitions = OvalDefinitionsDocument.Factory.parse((Node)documents.get("cpe-oval")).getOvalDefinitions();
                this.componentDocuments.put(components.get("cpe-oval"), cpeOvalDefinitions);
                ChecklistRegistry.getInstance().loadDefinitions(cpeOvalDefinitions, null);
            }

            this.logger.info("Scap11Checklist::loadComponents -- Parsing 'cpe' dictionary component...");
            if (documents.containsKey("cpe")) {
                ListType cpeList = CpeListDocument.Factory.parse((Node)documents.get("cpe")).getCpeList();
                // The CPE dictionary is registered under a fixed name, so a second load under the
                // same name goes to the same entry.
                ChecklistRegistry.getInstance().loadDictionary("xccdf_1.1_dictionary", new CpeDictionary(cpeList));
            }

            this.logger.info("Scap11Checklist::loadComponents -- Parsing 'patches' component...");
            if (documents.containsKey("patches")) {
                cpeOvalDefinitions = OvalDefinitionsDocument.Factory.parse((Node)documents.get("patches")).getOvalDefinitions();
                this.componentDocuments.put(components.get("patches"), cpeOvalDefinitions);
                ChecklistRegistry.getInstance().loadDefinitions(cpeOvalDefinitions, null);
            }
        } catch (XmlException ex) {
            this.logger.warn("Scap11Checklist::loadComponents -- Error loading XCCDF 1.2 Components...", ex);
        }

        this.logger.info("Scap11Checklist::loadComponents -- Parsing Rules...");
        // Registration runs even when a component failed to parse.
        ScapRegistry.getInstance().registerChecklist(this);
        this.logger.info("Scap11Checklist::loadComponents -- END");
    }

    public final ConcurrentHashMap getComponentDocuments() {
        return this.componentDocuments;
    }

    @Override
    public final void setReportSink(DataStream reportSink) {
        this.reportSink = reportSink;
    }

    @Override
    public final void setProgressMonitor(ResultReporter progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    @Override
    public final ResultReporter getProgressMonitor() {
        return this.progressMonitor;
    }

    @Override
    public final void setResultHandler(ComponentValue resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public final void setEventListener(ChecklistListener listener) {
    }

    @Override
    public final ArrayList getInteractiveValues() {
        return this.interactiveValues;
    }

    @Override
    public final void processInteractiveValues() {
        this.logger.info("START -- Scap11Checklist::processInteractiveValues");
        // Does nothing when postSelect found no interactive Values.
        if (this.interactiveValues != null && this.interactiveValues.size() > 0) {
            Iterator it = this.interactiveValues.iterator();

            while(it.hasNext()) {
                InteractiveValue value = (InteractiveValue)it.next();
                String curValue = value.getUserValue();
                String defaultValue = value.getDefaultValue();
                // A null or empty user entry falls back to the Value's default before refinement,
                // so a blank answer never reaches the registry.
                if (curValue == null || curValue.length() == 0) {
                    value.setUserValue(defaultValue);
                }

                ((ScapValue)ScapRegistry.getInstance().getValue(this.getId(), value.getId())).refine(value);
            }
        }

        this.logger.info("END -- Scap11Checklist::processInteractiveValues");
    }

    @Override
    public final boolean hasInteractiveValues() {
        return this.hasInteractiveValues;
    }

    @Override
    public final String getDescription() {
        if (this.benchmark != null) {
            String desc = "";
            Node description;
            // Returns "" when the benchmark has no description element.
            if ((description = XPathUtilities.selectNode(this.document, "//xccdf:Benchmark/xccdf:description", new XccdfNamespaceContext())) != null) {
                String value = description.getTextContent().trim();
                // After trimming, each newline followed by whitespace becomes one space: "a\n
                // b" gives "a b" and "a\n\nb" gives "a b", while "a\nb" stays as it is.
                desc = value.replaceAll("\\n\\s+", " ");
            }

            return desc;
        } else {
            return "XCCDF 1.2 Checklist -- No Description Provided";
        }
    }

    @Override
    public final String getTitle() {
        if (this.benchmark != null) {
            TextType[] titles = this.benchmark.getTitleArray();
            if (titles.length > 0) {
                // XMLBeans toString gives the element's XML text, so the title is cut out between
                // the first ">" and the first "</": "<xccdf:title xmlns:...>My
                // Benchmark</xccdf:title>" gives "My Benchmark".
                String str = titles[0].toString();
                return str.substring(str.indexOf(">") + 1, str.indexOf("</"));
            } else {
                return "XCCDF 1.2 Benchmark -- No Title Found. Checklist Id - " + this.getId();
            }
        } else {
            return "XCCDF 1.2 Benchmark -- No Title Found.";
        }
    }

    public final BenchmarkDocument.Benchmark getBenchmark() {
        return this.benchmark;
    }

    @Override
    public final boolean shouldDisplayTestConnectionButton() {
        this.logger.info("Scap11Checklist::shouldDisplayTestConnectionButton - [START]");
        // True only after setProfile found a Value whose id ends in "_jdbc.url".
        if (this.jdbcUrlValueId != null) {
            this.logger.info("Scap11Checklist::shouldDisplayTestConnectionButton - [ END ] - Found JDBC Connection");
            return true;
        } else {
            this.logger.info("Scap11Checklist::shouldDisplayTestConnectionButton - [ END ] - No JDBC Connection");
            return false;
        }
    }

    @Override
    public final int testConnection() {
        // Returns 0 when the connection is valid and also when there is nothing to test, meaning
        // no JDBC Value id or no such Value in the registry. Failures surface as SQLException,
        // thrown through sneakyThrow without being declared.
        try {
            this.logger.info("Start -- Scap11Checklist::testConnection");
            if (this.jdbcUrlValueId != null) {
                ScapRegistry registry = ScapRegistry.getInstance();
                // The registry itself serves as the connection provider.
                ConnectionProvider connectionProvider = registry;
                ScapValue scapValue;
                if ((scapValue = (ScapValue)registry.getValue(this.getId(), this.jdbcUrlValueId)) != null) {
                    String jdbcUrl = scapValue.getValue();
                    DatabaseConnection connection = connectionProvider.getConnection(jdbcUrl, false);
                    if (connection != null) {
                        if (!connection.isValid()) {
                            // A connection that exists but fails isValid is reported with SQLState
                            // "08006".
                            throw new SQLException("The database connection is not valid", "08006");
                        }
                    } else {
                        this.logger.warn("Scap11Checklist::testConnection -- Unable to get valid JDBC connection.");
                        // A null connection is reported with the vendor code 9999.
                        throw new SQLException("CIS-CAT was unable to determine the database engine for its connection", "Unknown SQLState", 9999);
                    }
                }
            }

            this.logger.info("END -- Scap11Checklist::testConnection");
            return 0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void postSelect() {
        this.logger.info("Scap11Checklist::postSelect -- START");
        this.logger.info("Scap11Checklist::postSelect -- Loading <Value>'s...");
        int cnt = 0;
        // The benchmark's Values must be loaded into the registry before they can be fetched by
        // this benchmark's id.
        ScapRegistry.getInstance().loadBenchmark(this.benchmark);
        ConcurrentHashMap definitions = ScapRegistry.getInstance().getValueDefinitions(this.getId());
        if (definitions != null) {
            // First pass: counts the interactive Values and raises the flag. With five Values of
            // which two are interactive, cnt ends at 2.
            Iterator it = definitions.keySet().iterator();

            while(it.hasNext()) {
                String id = (String)it.next();
                if (((ScapValue)definitions.get(id)).isInteractive()) {
                    this.hasInteractiveValues = true;
                    ++cnt;
                }
            }
        }

        if (this.hasInteractiveValues) {
            this.logger.info("Scap11Checklist::postSelect -- Found at least one @interactive value...");
            // Second pass: cnt sizes the list, which then receives the InteractiveValue of each
            // interactive definition.
            this.interactiveValues = new ArrayList(cnt);
            definitions = ScapRegistry.getInstance().getValueDefinitions(this.getId());
            Iterator it = definitions.keySet().iterator();

            while(it.hasNext()) {
                String id = (String)it.next();
                if (((ScapValue)definitions.get(id)).isInteractive()) {
                    this.interactiveValues.add(((ScapValue)definitions.get(id)).getInteractiveValue());
                }
            }
        }

    }

    @Override
    public final void tailor() {
        this.logger.info("Start -- Scap11Checklist::tailor");
        this.logger.info("Start -- Scap11Checklist::processValues");
        this.logger.info("End -- Scap11Checklist::processValues");

        this.logger.info("Start -- Scap11Checklist::processSetValues");
        ArrayList values;
        Iterator it;
        // Set-values are applied before refine-values, so a refine-value acts on the value a
        // set-value left behind.
        if (this.selectedProfile != null && (values = this.selectedProfile.getSetValues()) != null && values.size() > 0) {
            for (it = values.iterator(); it.hasNext(); ) {
                ProfileSetValueType setValue = (ProfileSetValueType) it.next();
                // A set-value naming an id the registry does not hold is skipped.
                if (ScapRegistry.getInstance().getValueDefinitions(this.getId()).containsKey(setValue.getIdref())) {
                    ((ScapValue) ScapRegistry.getInstance().getValueDefinitions(this.getId()).get(setValue.getIdref())).setValue(setValue.getStringValue());
                }
            }
        }

        this.logger.info("End -- Scap11Checklist::processSetValues");
        this.logger.info("Start -- Scap11Checklist::processRefineValues");
        if (this.selectedProfile != null && (values = this.selectedProfile.getRefineValues()) != null && values.size() > 0) {
            for (it = values.iterator(); it.hasNext(); ) {
                // Each refine-value hands its selector and operator to the named Value.
                ProfileRefineValueType refineValue = (ProfileRefineValueType) it.next();
                ((ScapValue) ScapRegistry.getInstance().getValueDefinitions(this.getId()).get(refineValue.getIdref())).refine(refineValue.getSelector(), refineValue.getOperator());
            }
        }

        this.logger.info("End -- Scap11Checklist::processRefineValues");
        // Rules and object initialization depend on a selected profile; initialization runs only
        // after every set and refine has been applied.
        if (this.selectedProfile != null) {
            this.rules = this.selectedProfile.getRuleMap();
            this.logger.info("Scap11Checklist::tailor -- BEGIN: initializing objects...");
            ChecklistRegistry.getInstance().initializeObjects();
            this.logger.info("Scap11Checklist::tailor -- END: initializing objects...");
        }

        this.logger.info("END -- Scap11Checklist::tailor");
    }

    @Override
    public final void evaluate() {
        this.logger.info("Start -- Scap11Checklist::evaluate");
        this.logger.info("Scap11Checklist::evaluate -- Checklist Id = " + this.getId());
        this.logger.info("Scap11Checklist::evaluate --   Profile Id = " + (this.selectedProfile != null ? this.selectedProfile.getId() : null));
        if (this.selectedProfile != null) {
            // The TestResult is appended to the benchmark document itself, which is why
            // generateReports later sees it.
            this.testResult = this.benchmark.addNewTestResult();
            this.populateTestResult(this.testResult);
            int nextProgressBarValue = 1;
            int numRulesPassed = 0;
            int selectedRules = 0;

            Iterator it;
            ScapRule rule;
            // The loop body only fetches the next rule; the update clause adds one for each
            // selected rule.
            for(it = this.rules.values().iterator(); it.hasNext(); selectedRules += rule.isSelected() ? 1 : 0) {
                rule = (ScapRule)it.next();
            }

            // The progress monitor gets the rule count even when it is zero.
            this.progressMonitor.setRuleCount(selectedRules);
            if (selectedRules > 0) {
                // Every rule in the map is evaluated and writes into the test result, selected or
                // not; only selected rules move the progress bar and report a status.
                for(it = this.rules.values().iterator(); it.hasNext(); ) {
                    rule = (ScapRule) it.next();
                    this.logger.info("Scap11Checklist::evaluate -- Starting evaluation of Rule '" + rule.getTitle() + "'...");
                    if (rule.isSelected()) {
                        this.progressMonitor.setProgress(nextProgressBarValue, rule.getTitle());
                        ++nextProgressBarValue;
                    }

                    rule.populateResult(this.testResult);
                    rule.evaluate();
                    // The start and end times frame only reading and storing the result, after
                    // rule.evaluate has finished.
                    Date startResultTime = new Date();
                    ResultEnumType.Enum result;
                    // numRulesPassed counts each rule whose result is PASS.
                    if ((result = rule.getResult()) == ResultEnumType.PASS) {
                        ++numRulesPassed;
                    }

                    rule.setResult(result);
                    Date endResultTime = new Date();
                    if (rule.isSelected()) {
                        this.progressMonitor.setStatus(CiscatUtilities.getInstance().describeEnumeration(result));
                        this.progressMonitor.setTimes(startResultTime, endResultTime);
                    }
                }

                Calendar end = new GregorianCalendar();
                this.testResult.setEndTime(end);
                ScoreType testResultScore = this.testResult.addNewScore();
                // Score is passed over selected times 100, written as a string: 3 passes out of 4
                // selected rules gives "75.0". The enclosing check keeps selectedRules above zero.
                testResultScore.setStringValue(String.valueOf((double)numRulesPassed / (double)selectedRules * 100.0));
            } else {
                this.logger.info("Scap11Checklist::evaluate -- There are NO selected rules for profile id --> " + this.selectedProfile.getId());
            }
        }

        this.logger.info("END -- Scap11Checklist::evaluate");
    }

    @Override
    public final void generateReports() {
        this.logger.info("Start -- Scap11Checklist::reportGeneration");
        Date startReportGenerationTime = new Date();
        // Sets the progress to -1 with the label "Generating Reports...".
        this.progressMonitor.setProgress(-1, "Generating Reports...");
        XmlUtilities xmlUtils = XmlUtilities.getInstance();
        // Serializes the benchmark, with any TestResult added by evaluate, into a new DOM for the
        // report generator.
        Document checklist = xmlUtils.parseXmlObject(this.benchmarkDocument);
        ReportGenerator reportGenerator = new ReportGenerator(checklist, this.reportSink);
        // The returned instance is not kept.
        RestrictionsLoader.getInstance();
        // All four stylesheets are registered before generate runs.
        reportGenerator.addBowdlerizeStylesheet("xsl/bowdlerize.xsl");
        reportGenerator.addHtmlStylesheet("xsl/scap11-report-html.xsl");
        reportGenerator.addTextStylesheet("xsl/report-txt.xsl");
        reportGenerator.addCsvStylesheet("xsl/report-csv.xsl");
        reportGenerator.generate();
        // Temporary files and report leftovers are cleared only after generation has finished.
        TempFileRegistry.getInstance().clear();
        ReportCleanup.getInstance().cleanup();
        Date endReportGenerationTime = new Date();
        this.progressMonitor.setStatus("Done");
        this.progressMonitor.setTimes(startReportGenerationTime, endReportGenerationTime);
        this.logger.info("END -- Scap11Checklist::reportGeneration");
    }

    @Override
    public final void setFailureHandler(FailureHandler failureHandler) {
        this.failureHandler = failureHandler;
    }

    @Override
    public final boolean validateChecklistCpe() {
        this.logger.info("Scap11Checklist::validateChecklistCpe -- START...");
        // Only a PASS from the registry counts as valid; any other result marks the checklist
        // invalid.
        this.cpeValid = ResultEnumType.PASS == ScapRegistry.getInstance().validateBenchmark(this.benchmark);
        if (!this.cpeValid) {
            // The failure handler must have been set before this call whenever validation can
            // fail.
            this.failureHandler.handle();
        }

        return this.cpeValid;
    }

    @Override
    public final void markStartTime() {
        this.startTime = new Date();
    }

    @Override
    public final void recordTimings() {
        Date now = new Date();
        // Reports the elapsed time from markStartTime to now.
        this.progressMonitor.setElapsedTime(this.startTime, now);
    }

    @Override
    public final DataStream getReportSink() {
        return this.reportSink;
    }

    public final OvalResultsDocument.OvalResults getOvalResults() {
        // A null result is not cached, so the registry is asked again on the next call.
        if (this.ovalResults == null) {
            this.ovalResults = ChecklistRegistry.getInstance().getOvalResults();
        }

        return this.ovalResults;
    }

    public final Document getDocument() {
        return this.document;
    }

    private void populateTestResult(TestResultType testResult) {
        // Every "benchmark" in the benchmark id is replaced: "xccdf_example_benchmark_Linux"
        // becomes "xccdf_example_testresult_Linux".
        testResult.setId(this.benchmark.getId().replace("benchmark", "testresult"));
        testResult.setStartTime(new GregorianCalendar());
        testResult.setTestSystem(CiscatUtilities.getInstance().getMessage("application.CPE"));
        testResult.setVersion(this.benchmark.getVersion().getStringValue());
        // The benchmark reference is the benchmark id, not a file location.
        testResult.addNewBenchmark().setHref(this.getId());
        testResult.addNewTitle().setStringValue(this.getTitle());
        testResult.addNewRemark().setStringValue("SCAP 1.1 Datastream Collection Evaluation of Checklist");
        testResult.addNewOrganization().setStringValue(CiscatUtilities.getInstance().getMessage("application.acronym"));
        String userName = CiscatUtilities.getInstance().getSystemProperty("user.name");
        IdentityType identity = testResult.addNewIdentity();
        // Authenticated is always set to true; privilege is decided by XXSLT.isUserPrivileged for
        // the current user name.
        identity.setAuthenticated(true);
        identity.setPrivileged(XXSLT.isUserPrivileged(userName));
        identity.setStringValue(userName);
        // Requires a selected profile; evaluate calls this method only when one is set.
        testResult.addNewProfile().setIdref(this.selectedProfile.getId());
        testResult.addNewTarget().setStringValue(CiscatUtilities.getInstance().getHostname());
        testResult.addNewTargetAddress().setStringValue(XXSLT.getSystemIP());
        // The facts combine application messages, Java system properties, network details and
        // optional user properties, each added as one name/value fact.
        TargetFactsType facts = testResult.addNewTargetFacts();
        this.addApplicationFact(facts, "application.acronym");
        this.addApplicationFact(facts, "application.version");
        this.addApplicationFact(facts, "application.CPE");
        this.addSystemPropertyFact(facts, "java.vendor");
        this.addSystemPropertyFact(facts, "java.version");
        this.addSystemPropertyFact(facts, "java.vm.version");
        this.addSystemPropertyFact(facts, "java.class.path");
        this.addSystemPropertyFact(facts, "java.library.path");
        this.addSystemPropertyFact(facts, "user.language");
        this.addSystemPropertyFact(facts, "os.name");
        this.addSystemPropertyFact(facts, "os.arch");
        this.addSystemPropertyFact(facts, "os.version");
        this.addSystemPropertyFact(facts, "file.separator");
        this.addSystemPropertyFact(facts, "path.separator");
        this.addSystemPropertyFact(facts, "user.timezone");
        this.addSystemPropertyFact(facts, "user.name");
        this.addSystemPropertyFact(facts, "user.home");
        this.addSystemPropertyFact(facts, "user.dir");
        addFact(facts, "system.ip", XXSLT.getSystemIP());
        addFact(facts, "build.date", CiscatUtilities.getInstance().getCiscatBuildDateString());
        addFact(facts, "target.CPE", CiscatUtilities.getInstance().getTargetCpe());
        String machineName;
        // The machine name is added whenever it is non-null, even when empty, while the primary
        // identifier below must also be non-empty.
        if ((machineName = CiscatUtilities.getInstance().getUserProperty("user.assigned.machine.name")) != null) {
            addFact(facts, "user.assigned.machine.name", machineName);
        }

        String primaryIdentifier;
        if ((primaryIdentifier = CiscatUtilities.getInstance().getUserProperty("system.identifier.ciscat.primary")) != null && primaryIdentifier.length() > 0) {
            addFact(facts, "system.identifier.ciscat.primary", primaryIdentifier);
        }

        ScapValue jdbcValue;
        // Database facts need both a JDBC Value id and that Value in the registry. The connection
        // is requested again with the Value's current URL.
        if (this.jdbcUrlValueId != null && (jdbcValue = (ScapValue)ScapRegistry.getInstance().getValue(this.getId(), this.jdbcUrlValueId)) != null) {
            ConnectionProvider connectionProvider = ScapRegistry.getInstance();
            String jdbcUrl = jdbcValue.getValue();
            DatabaseConnection connection;
            if ((connection = connectionProvider.getConnection(jdbcUrl, false)) != null) {
                try {
                    String databaseName = "Unknown";
                    String databaseLocation = "Unknown";
                    String instanceName = null;
                    // An invalid connection still yields facts, with name and location "Unknown"
                    // and no instance name.
                    if (connection.isValid()) {
                        databaseName = connection.getDatabaseName();
                        databaseLocation = connection.getDatabaseLocation();
                        instanceName = connection.getInstanceName();
                    }

                    addFact(facts, "database.name", databaseName);
                    addFact(facts, "database.location", databaseLocation);
                    if (instanceName != null) {
                        addFact(facts, "instance.name", instanceName);
                    }

                    // The report sink must already be set, because it receives the same database
                    // name and location.
                    this.reportSink.setDatabaseName(databaseName);
                    this.reportSink.setDatabaseLocation(databaseLocation);
                } catch (SQLException ex) {
                    this.logger.error("Scap11Checklist::createTestResultMetadata -- Exception retrieving database name: ", ex);
                }
            }
        }

        ConcurrentHashMap definitions;
        // Each Value definition is written as a set-value holding its current value, so the report
        // shows values after tailoring and interactive refinement.
        if ((definitions = ScapRegistry.getInstance().getValueDefinitions(this.getId())) != null) {
            Iterator it = definitions.values().iterator();

            while(it.hasNext()) {
                ScapValue definition = (ScapValue)it.next();
                ProfileSetValueType setValue = testResult.addNewSetValue();
                setValue.setIdref(definition.getId());
                setValue.setStringValue(definition.getValue());
            }
        }

    }

    private void addApplicationFact(TargetFactsType facts, String name) {
        // The fact value is the application message stored under the same key as the fact name.
        addFact(facts, name, CiscatUtilities.getInstance().getMessage(name));
    }

    private void addSystemPropertyFact(TargetFactsType facts, String name) {
        // The fact value is the system property of the same name.
        addFact(facts, name, CiscatUtilities.getInstance().getSystemProperty(name));
    }

    private static void addFact(TargetFactsType facts, String name, String value) {
        // Adds a new fact on every call with no check for duplicates, so a name passed twice
        // appears twice.
        FactType fact = facts.addNewFact();
        fact.setName(name);
        fact.setStringValue(value);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable passes through unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(x)" and satisfy the
        // compiler's flow checks.
        throw (T) thrown;
    }
}
