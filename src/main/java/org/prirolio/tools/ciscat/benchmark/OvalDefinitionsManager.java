package org.prirolio.tools.ciscat.benchmark;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.core.scap.checklist.OvalVariables;
import org.prirolio.tools.ciscat.impl.scap12.values.ValueRegistry;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.model.BenchmarkTableEntry;
import org.prirolio.tools.ciscat.engine.FailureCollector;
import org.prirolio.tools.ciscat.engine.ResultCollector;
import org.prirolio.tools.ciscat.engine.TestCollector;
import org.prirolio.tools.ciscat.engine.ValueCollector;
import org.prirolio.tools.ciscat.listener.ChecklistListener;
import org.prirolio.tools.ciscat.listener.ComponentValue;
import org.prirolio.tools.ciscat.listener.FailureHandler;
import org.prirolio.tools.ciscat.listener.ResultReporter;
import org.prirolio.tools.ciscat.api.ResultContext;
import org.prirolio.tools.ciscat.result.ResultDocument;
import org.prirolio.tools.ciscat.util.BenchmarkEntry;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.FileComparator;
import org.prirolio.tools.ciscat.util.OvalFileFilter;
import org.prirolio.tools.ciscat.util.RecursiveFileFilter;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.mitre.oval.xmlSchema.ovalDefinitions5.OvalDefinitionsDocument;
import org.mitre.oval.xmlSchema.ovalDefinitions5.ReferenceType;
import org.mitre.oval.xmlSchema.ovalResults5.DefinitionType;
import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.mitre.oval.xmlSchema.ovalResults5.ResultEnumeration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This factory class is responsible for caching all OVAL definitions and
 * variables, retrieval of specific OVAL definitions, and providing
 * definition/variable indices.
 *
 */
public class OvalDefinitionsManager {
    /**
     * Singleton instance.
     */
    private static volatile OvalDefinitionsManager instance = null;

    private static Logger logger = LogManager.getLogger("org.prirolio.tools.ciscat.fact");
    /**
     * Keyed by document id, with BenchmarkTableEntry values, iterated in key order. A later file with
     * the same id replaces an earlier one, so the load order decides which file wins.
     */
    private TreeMap definitions = new TreeMap();
    /**
     * Keyed by bare file name, not path, although the files are collected from sub-directories
     * too. Equal names in different folders overwrite each other.
     */
    private TreeMap variables = new TreeMap();
    private XmlUtilities xmlUtilities = XmlUtilities.getInstance();
    /**
     * Both name lists stay null until loadDefinitions has run buildIndexes.
     */
    private List definitionNames;
    private List variableNames;
    private String homeDir = CiscatUtilities.getInstance().getCiscatJarDirectoryPath();
    private String fileSeparator = System.getProperty("file.separator");
    private String definitionsDir;
    /**
     * Once set, this path is kept for the life of the shared instance. It is kept even when the
     * file does not exist, so the vulnerability mapping is resolved only once.
     */
    private File definitionsFile = null;

    // cached vulnerability definitions document
    private ResultDocument vulnerabilityDoc = null;

    // cache for the resolved inventory
    private ArrayList benchmarkInventory = null;


    private OvalDefinitionsManager() {
        // singleton
    }

    /**
     * The second null check inside the lock covers two threads that both saw null before either
     * entered the lock.
     */
    public static OvalDefinitionsManager getInstance() {
        if (instance == null) {
            synchronized (OvalDefinitionsManager.class) {
                if (instance == null) {
                    instance = new OvalDefinitionsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Clears the cached definitions.
     *
     */
    public final void reset(boolean newDefs) {
        // Only the definition map is cleared. Variables, name lists, the cached inventory, the
        // vulnerability document and the resolved path remain.
        definitions.clear();
    }

    /**
     * Generates a list of benchmarks in the form of BenchmarkEntry items from
     * the benchmark inventory OVAL file, resolved for the current platform.
     * The list is cached after the first call.
     *
     * @return ArrayList containing org.prirolio.tools.ciscat.util.BenchmarkEntry
     */
    public final ArrayList getBenchmarkInventory() {

        // An empty list is cached too, for example when the file is missing or no definition is
        // TRUE. Later calls do not reload even if the file appears afterwards.
        if (this.benchmarkInventory == null) {
            this.benchmarkInventory = new ArrayList();

            // to support using an alternate inventory collection file
            String inventoryFileName = "CIS_BenchmarkInventory-oval.xml";
            String alternate = null;
            // A null or empty property keeps the default inventory file name.
            if ((alternate = CiscatUtilities.getInstance().getUserProperty("benchmark.inventory.filename")) != null
                    && !alternate.equalsIgnoreCase("")) {
                inventoryFileName = alternate;
            }

            ResultDocument inventoryDocument = null;
            if ((inventoryDocument = this.loadInventory(inventoryFileName)) != null) {
                // get the results for processing
                OvalResultsDocument.OvalResults ovalResults = inventoryDocument.getOvalResults();
                // get the definitions of the first system
                DefinitionType[] definitionTypes = ovalResults.getResults().getSystemArray(0).getDefinitions().getDefinitionArray();
                for (DefinitionType dt : definitionTypes) {
                    // Only definitions that evaluated TRUE here contribute a benchmark; every
                    // other result value is skipped.
                    if (dt.getResult() == ResultEnumeration.TRUE) {
                        // use xmlbeans xpath to get benchmark information
                        String prefix = "declare namespace od ='http://oval.mitre.org/XMLSchema/oval-definitions-5'; ";
                        prefix += "declare namespace or ='http://oval.mitre.org/XMLSchema/oval-results-5'; ";
                        // The three queries differ only in the reference source they match: the
                        // benchmark file reference (URL and ID), then the l1 and l2 references.
                        String BENCHMARKQUERY = prefix + "/or:oval_results/od:oval_definitions/od:definitions"
                                + "" + "/od:definition[@id='" + dt.getDefinitionId() + "']"
                                + "/od:metadata/od:reference[@source='cis.benchmark.xml']";
                        String L1QUERY = prefix + "/or:oval_results/od:oval_definitions/od:definitions"
                                + "" + "/od:definition[@id='" + dt.getDefinitionId() + "']"
                                + "/od:metadata/od:reference[@source='cis.benchmark.l1']";
                        String L2QUERY = prefix + "/or:oval_results/od:oval_definitions/od:definitions"
                                + "" + "/od:definition[@id='" + dt.getDefinitionId() + "']"
                                + "/od:metadata/od:reference[@source='cis.benchmark.l2']";

                        XmlObject[] content = null;
                        if ((content = ovalResults.selectPath(BENCHMARKQUERY)) != null) {
                            // An entry is added only when a cis.benchmark.xml reference exists,
                            // and only its first match is used. The l1 and l2 IDs stay null when
                            // their references are absent.
                            if (content instanceof ReferenceType[] && ((ReferenceType[]) content).length > 0) {
                                ReferenceType[] refs = (ReferenceType[]) content;
                                String benchmarkURL = refs[0].getRefUrl();
                                String benchmarkID = refs[0].getRefId();

                                String l1ID = null;
                                if ((content = ovalResults.selectPath(L1QUERY)) != null) {
                                    if (content instanceof ReferenceType[] && ((ReferenceType[]) content).length > 0) {
                                        refs = (ReferenceType[]) content;
                                        l1ID = refs[0].getRefId();
                                    }
                                }

                                String l2ID = null;
                                if ((content = ovalResults.selectPath(L2QUERY)) != null) {
                                    if (content instanceof ReferenceType[] && ((ReferenceType[]) content).length > 0) {
                                        refs = (ReferenceType[]) content;
                                        l2ID = refs[0].getRefId();
                                    }
                                }

                                logger.info("OvalDefinitionsFactory::getBenchmarkInventory -- Collected benchmark '"
                                        + benchmarkURL + "'");
                                this.benchmarkInventory.add(new BenchmarkEntry(benchmarkURL, benchmarkID, l1ID, l2ID));
                            }
                        }
                    }
                }

                // now clean up the registry cache
                ChecklistRegistry.getInstance().clear();
            }
        }

        // log what assessments will run and return
        logger.info("OvalDefinitionsFactory::getBenchmarkInventory -- Auto-Assessment will execute the following Benchmarks:");
        // This logging runs on every call, including calls served from the cache.
        for (Iterator iter = this.benchmarkInventory.iterator(); iter.hasNext();) {
            logger.info("OvalDefinitionsFactory::getBenchmarkInventory -- " + ((BenchmarkEntry) iter.next()).getName());
        }
        return this.benchmarkInventory;
    }

    /**
     * Loads and resolves the named inventory OVAL file from the platform
     * inventory folder.
     *
     * @param aName	name of the inventory file
     * @return the resolved document; null if the file does not exist or cannot be parsed
     */
    private ResultDocument loadInventory(String aName) {
        // With home "/opt/ciscat", an inventory folder message "inv" and the default name, this
        // gives "/opt/ciscat/inv/CIS_BenchmarkInventory-oval.xml".
        String fileLocation = this.homeDir + this.fileSeparator
                + CiscatUtilities.getInstance().getMessage("Inventory-Platform-Folder") + this.fileSeparator + aName;
        File inventoryFile = null;
        ResultDocument od = null;

        // Returns null when the file is missing or does not parse as OVAL definitions. Callers
        // treat null as no inventory.
        if ((inventoryFile = new File(fileLocation)).exists()) {
            // Set up our DOM model and root OvalDocument
            od = OvalDefinitionsManager.loadOvalDocument(inventoryFile);
            if (od != null) {
                // provide source URL
                od.setSourceUrl(inventoryFile.toURI().toString());

                // load definitions
                od.loadDefinitions();

                // build result-context
                ResultContext dc = od.getDefaultDatastream();
                dc.disableIdFiltering();
                od.setCurrentDatastream(dc);

                // build the results builder
                ResultDocument rb = (ResultDocument) dc.getDefaultXccdf();
                dc.selectBenchmark(rb);
                rb.setEvaluationContext(rb.getEvaluationContext());
                rb.addListener(new ValueCollector());
                rb.addListener(new ResultCollector());
                rb.addListener(new FailureCollector());
                rb.addListener(new TestCollector());

                // Every report type and all display output are switched off. The report name and
                // reports directory are still set, to the home directory.
                DataStream ds = new DataStream();
                ds.setShowProgress(false);
                ds.setShowFailures(false);
                ds.setShowSummary(false);
                ds.setTextReport(false);

                ds.setXmlReport(false);
                ds.setPdfReport(false);
                ds.setHtmlReport(false);
                ds.setEvaluationReport(false);
                ds.setCsvReport(false);
                ds.setStartTime(new Date());
                ds.setVerbose(false);
                ds.setReportName("CIS-CAT-Inventory-Results");
                File reportsDir = new File(this.homeDir);
                ds.setResultsDirectory(reportsDir.getPath());
                // disable the standard dialog results presentation
                ds.setSuppressResultsDialog(true);
                // store in builder for use later
                rb.setDataStream(ds);

                // GENERATE for Inventory content (no reporting)
                rb.initializeResults();
                // The steps run in a fixed order: initialize, generate the definition, test and
                // system-characteristics sections, resolve, then finish. Callers read the outcome
                // afterwards through getOvalResults.
                rb.generateDefinitionResults();
                rb.generateTestResults();
                rb.generateSystemCharacteristics();

                // RESOLVE
                od.resolve();
                // FINISH for Inventory content (no reporting)
                rb.finishResults();

                // now clean up the persisted cache
                od.clearPersistedCache();
            }
        }
        return od;
    }

    /**
     * This generates a mapping of vulnerability repository locations, given that
     * content is platform-specific it is resolved appropriate to the current
     * platform.
     *
     * @return LinkedHashMap with REF-URL and REF-ID keys
     */
    public final LinkedHashMap getVulnerabilityMappings() {
        // If several TRUE definitions carry a vulnerability reference, each overwrites both keys,
        // so the last one wins. The map is empty when the file is missing or nothing matches.
        LinkedHashMap map = new LinkedHashMap();
        ResultDocument inventoryDocument = null;


        // load the inventory to vulnerabilities mapping
        if ((inventoryDocument = this.loadInventory("CIS_Inventory2Vulnerabilities-oval.xml")) != null) {

            // get the results for processing
            OvalResultsDocument.OvalResults ovalResults = inventoryDocument.getOvalResults();

            // get the definitions of the first system
            DefinitionType[] definitionTypes = ovalResults.getResults().getSystemArray(0).getDefinitions().getDefinitionArray();
            for (DefinitionType dt : definitionTypes) {
                if (dt.getResult() == ResultEnumeration.TRUE) {
                    // use xmlbeans xpath to get vulnerability repository information
                    String prefix = "declare namespace od ='http://oval.mitre.org/XMLSchema/oval-definitions-5'; ";
                    prefix += "declare namespace or ='http://oval.mitre.org/XMLSchema/oval-results-5'; ";
                    String VULNERABILITYQUERY = prefix + "/or:oval_results/od:oval_definitions/od:definitions"
                            + "" + "/od:definition[@id='" + dt.getDefinitionId() + "']"
                            + "/od:metadata/od:reference[@source='cis.vulnerability.xml']";

                    XmlObject[] content = null;
                    if ((content = ovalResults.selectPath(VULNERABILITYQUERY)) != null) {
                        if (content instanceof ReferenceType[] && ((ReferenceType[]) content).length > 0) {
                            ReferenceType[] refs = (ReferenceType[]) content;
                            map.put("REF-URL", refs[0].getRefUrl());
                            map.put("REF-ID", refs[0].getRefId());
                        }
                    }
                }
            }

            // clean up the caches
            ValueRegistry.getInstance().clear();
            ChecklistRegistry.getInstance().clear();
        }
        return map;
    }

    /**
     * Used as a common source for resolving the logical location of the
     * vulnerability content that should be processed by the current platform.
     *
     */
    private void resolveVulnerabilityPath() {
        LinkedHashMap refMap = this.getVulnerabilityMappings();
        // With REF-URL "vuln" and REF-ID "defs.xml" under home "/opt/ciscat", this gives
        // "/opt/ciscat/third-party-content/vuln/defs.xml". With an empty map, both parts
        // concatenate as "null".
        String fileLocation = this.homeDir + this.fileSeparator
                + "third-party-content" + this.fileSeparator
                + (String) refMap.get("REF-URL") + this.fileSeparator
                + (String) refMap.get("REF-ID");
        // Stored whether or not the file exists; later exists() checks decide availability.
        this.definitionsFile = new File(fileLocation);
        logger.info("***********************************************************");
        logger.info("Vulnerability Definitions Path  --> " + fileLocation);
        if (this.definitionsFile.exists()) {
            logger.info("Vulnerability Definitions Exist!");
        } else {
            logger.info("Vulnerability Definitions DO NOT Exist! (User will have to run the 'Update')");
        }
        logger.info("***********************************************************");
    }

    /**
     * Resolves the vulnerability definitions location, unless the user
     * property disables the vulnerability assessment or no vulnerability
     * source files exist.
     *
     * @return true if vulnerability definitions are available
     */
    public final boolean initializeVulnerabilities() {
        // see if the user disables this feature
        String disableFeature = null;
        // Any value other than "false", in any case, disables the check. That includes "true",
        // "yes" and an empty string; "FALSE" keeps it enabled.
        if ((disableFeature = CiscatUtilities.getInstance().getUserProperty("disable.vulnerability.assessment")) != null
                && !disableFeature.equalsIgnoreCase("false")) {
            logger.info("OvalDefinitionsFactory::initializeVulnerabilities -- User Property has DISABLED the vulnerability check...");
            return false;
        }

        logger.info("OvalDefinitionsFactory::initializeVulnerabilities -- Checking for Vulnerability Definition Source Files...");
        // check for source files
        File dir = new File(this.homeDir + this.fileSeparator + "third-party-content");
        // if no source files, just skip the vulnerability EVALUATION
        if (!dir.exists()) {
            logger.info("OvalDefinitionsFactory::initializeVulnerabilities -- Vulnerability Source Files DO NOT EXIST; No vulnerabilities available.");
            return false;
        }

        logger.info("OvalDefinitionsFactory::initializeVulnerabilities -- Vulnerability Source Files EXIST; Checking for applicable platform vulnerability definitions...");
        // Resolution evaluates the mapping inventory, so it runs only on the first call. Later
        // calls reuse the stored path.
        if (this.definitionsFile == null) {
            this.resolveVulnerabilityPath();
        }
        if (this.definitionsFile == null || !this.definitionsFile.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Checks whether vulnerability definitions are available, unless the user
     * property disables the vulnerability assessment or no vulnerability
     * source files exist.
     *
     * @return true if vulnerability definitions are available
     */
    public final boolean isVulnerabilitiesAvailable() {
        // see if the user disables this feature
        String disableFeature = null;
        if ((disableFeature = CiscatUtilities.getInstance().getUserProperty("disable.vulnerability.assessment")) != null
                && !disableFeature.equalsIgnoreCase("false")) {
            logger.info("OvalDefinitionsFactory::isVulnerabilitiesAvailable -- User Property has DISABLED the vulnerability check...");
            return false;
        }

        logger.info("OvalDefinitionsFactory::isVulnerabilitiesAvailable -- Checking for Vulnerability Definition Source Files...");
        // check for source files
        File dir = new File(this.homeDir + this.fileSeparator + "third-party-content");
        // if no source files, just skip the vulnerability EVALUATION
        if (!dir.exists()) {
            logger.info("OvalDefinitionsFactory::isVulnerabilitiesAvailable -- Vulnerability Source Files DO NOT EXIST; No vulnerabilities available.");
            return false;
        }

        logger.info("OvalDefinitionsFactory::isVulnerabilitiesAvailable -- Vulnerability Source Files EXIST; Checking for applicable platform vulnerability definitions...");
        // the path is not resolved here; it is resolved by initializeVulnerabilities
        if (this.definitionsFile == null || !this.definitionsFile.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Lazily creates and caches the vulnerability definitions document.
     * The given settings are used to configure the assessment of the
     * vulnerability definitions.
     *
     * @param rr	result reporter
     * @param cl	checklist listener
     * @param fh	failure handler
     * @param cv	component value
     * @param ds	current settings; may be null
     * @return the vulnerability document; null if no definitions are available
     */
    public final ResultDocument getVulnerabilityDocument(ResultReporter rr, ChecklistListener cl, FailureHandler fh,
            ComponentValue cv, DataStream ds) {

        // After the first successful load, later calls return the same document and ignore their
        // rr, cl, fh, cv and ds arguments. A failed load leaves null, so the next call tries
        // again.
        if (this.vulnerabilityDoc == null) {
            if (this.definitionsFile == null) {
                this.resolveVulnerabilityPath();
            }

            // Null is returned when the resolved file does not exist.
            if (this.definitionsFile != null && this.definitionsFile.exists()) {
                // Set up our DOM model and root OvalDocument
                this.vulnerabilityDoc = OvalDefinitionsManager.loadOvalDocument(this.definitionsFile);
                if (this.vulnerabilityDoc != null) {
                    // provide source URL
                    this.vulnerabilityDoc.setSourceUrl(this.definitionsFile.toURI().toString());

                    // load definitions
                    this.vulnerabilityDoc.loadDefinitions();

                    // build result-context
                    ResultContext dc = this.vulnerabilityDoc.getDefaultDatastream();
                    dc.disableIdFiltering();
                    this.vulnerabilityDoc.setCurrentDatastream(dc);

                    // build the results builder
                    ResultDocument rb = (ResultDocument) dc.getDefaultXccdf();
                    dc.selectBenchmark(rb);
                    rb.setEvaluationContext(rb.getEvaluationContext());
                    // set the assessment feedback options
                    rb.addListener(rr);
                    rb.addListener(cl);
                    rb.addListener(fh);
                    rb.addListener(cv);

                    // A fresh stream is used. From ds, only the base directory, the HTML,
                    // evaluation, OVAL-results and vulnerability flags, the reports directory and
                    // the filter settings are copied. Text, XML, PDF and CSV reports are always off.
                    DataStream newDS = new DataStream();
                    // use the settings specified (if any)
                    if (ds == null) {
                        // use default documents base directory
                        newDS.useDefaultBaseDirectory();
                    } else {
                        newDS.setBaseDirectory(ds.getBaseDirectory());
                    }
                    newDS.setShowProgress(false);
                    newDS.setShowFailures(false);
                    newDS.setShowSummary(false);
                    newDS.setTextReport(false);
                    newDS.setXmlReport(false);
                    newDS.setPdfReport(false);
                    if (ds != null) {
                        newDS.setHtmlReport(ds.isHtmlReport());
                        newDS.setEvaluationReport(ds.isEvaluationReport());
                        newDS.setOvalResults(ds.isOvalResults());
                        newDS.setVulnerabilityAssessment(ds.isVulnerabilityAssessment());
                        newDS.setVulnerabilityHtmlReport(ds.isVulnerabilityHtmlReport());
                        newDS.setVulnerabilityXmlReport(ds.isVulnerabilityXmlReport());
                        newDS.setVulnerabilityCsvReport(ds.isVulnerabilityCsvReport());
                    }
                    newDS.setCsvReport(false);
                    newDS.setVerbose(false);
                    // With host name "web01", the report is named "web01-Vulnerability-Results".
                    newDS.setReportName(CiscatUtilities.getInstance().getHostname() + "-Vulnerability-Results");
                    File reportsDir = null;
                    // Without ds, the stream's own reports directory is used, taken after the
                    // default base directory was set.
                    if (ds == null) {
                        reportsDir = new File(newDS.getResultsDirectory());
                    } else {
                        reportsDir = new File(ds.getResultsDirectory());
                        boolean filterMode = ds.isFilterMode();
                        // carry over the filter settings
                        newDS.setFilterMode(filterMode);
                        // The filter and selection are copied only when filter mode is on.
                        if (filterMode) {
                            newDS.setFilter(ds.getFilter());
                            newDS.setFilterSelection(ds.getFilterSelection());
                        }
                    }
                    newDS.setResultsDirectory(reportsDir.getPath());
                    // disable the standard dialog results presentation
                    newDS.setSuppressResultsDialog(true);
                    // store in builder for use later
                    rb.setDataStream(newDS);
                }
            }
        }

        return this.vulnerabilityDoc;
    }

    /**
     * Loads all OVAL definitions and variables from the given directory and
     * builds the indices. The home directory maps to its third-party-content
     * folder.
     */
    public final void loadDefinitions(String directory) {
        logger.info("Loading OVAL Definitions Cache...");

        // The variable map is not cleared here. Entries from an earlier directory remain, and
        // same-named files replace them.
        this.definitions.clear();

        // for the home directory, we will just look under third-party-content dir
        if (directory.equalsIgnoreCase(this.homeDir)) {
            this.definitionsDir = this.homeDir + this.fileSeparator + "third-party-content" + this.fileSeparator;
        } else {
            this.definitionsDir = directory;
        }

        // initialize the restrictions
        RestrictionsLoader.getInstance();

        // Load the entire base set of definitions available
        logger.info("Loading all available OVAL Definitions...");
        this.loadDefinitionFiles();
        this.loadVariableFiles();
        // Must run after both loads, since it reads both maps.
        this.buildIndexes();

    }

    public final List getDefinitionNames() {
        return this.definitionNames;
    }

    /**
     * A linear, case-insensitive scan on entry names, not on map keys.
     */
    public final boolean hasDefinition(String id) {
        boolean found = false;
        Iterator iter = this.definitions.keySet().iterator();
        while (iter.hasNext()) {
            if (((BenchmarkTableEntry) this.definitions.get((String) iter.next())).getName().equalsIgnoreCase(id)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the first match in key order, or null when none matches.
     */
    public final BenchmarkTableEntry findDefinition(String id) {
        BenchmarkTableEntry definitionEntry = null;
        Iterator iter = this.definitions.values().iterator();

        while ((iter != null) && (iter.hasNext())) {
            definitionEntry = (BenchmarkTableEntry) iter.next();
            if (definitionEntry.getName().equalsIgnoreCase(id)) {
                break;
            }
            definitionEntry = null;
        }

        return definitionEntry;
    }

    /**
     * Only files directly in the folder are read here, unlike variables, which are collected
     * recursively. Documents whose root is not oval_definitions are logged and skipped.
     */
    private void loadDefinitionFiles() {
        File fileRef = null;
        Document definitionsDoc = null;

        fileRef = new File(this.definitionsDir);

        if (fileRef.exists()) {
            Vector listing = OvalDefinitionsManager.listDefinitionFiles(fileRef);
            // Sorting fixes the load order, and so which file wins a duplicate id. The order of
            // listFiles is unspecified.
            Collections.sort(listing, new FileComparator());

            Iterator iterDefinitions = listing.iterator();

            while (iterDefinitions.hasNext()) {
                fileRef = (File) iterDefinitions.next();
                logger.info(fileRef.getName());
                definitionsDoc = this.xmlUtilities.loadFile(fileRef);
                ResultDocument od = OvalDefinitionsManager.parseOvalDocument(definitionsDoc);
                if (od != null) {
                    // provide source URL to OvalDocument
                    od.setSourceUrl(fileRef.toURI().toString());

                    BenchmarkTableEntry defEntry = new BenchmarkTableEntry(od, fileRef);
                    this.definitions.put(od.getCollectionId(), defEntry);
                }
            }
        } else {
            logger.warn("OvalDefinitionsFactory::loadFullOvalDefinitionsList -- OVAL Definitions Directory '" + this.definitionsDir + "' DOES NOT EXIST...");
        }
    }

    /*
	Privately used to lookup files.
         */
    private static Vector listDefinitionFiles(File dir) {

        Vector listing = new Vector();
        // listFiles returns null when the path is not a readable directory; that yields an empty
        // listing.
        File[] fileListing = dir.listFiles(new OvalFileFilter());

        if (fileListing != null) {
            for (File f : fileListing) {
                if (!f.isDirectory()) {
                    listing.add(f);
                }
            }
        }

        return listing;
    }

    private void buildIndexes() {
        // The name lists are sorted in natural, case-sensitive String order, independent of the
        // map key order.
        this.definitionNames = new ArrayList(this.definitions.size());
        Iterator iter = this.definitions.keySet().iterator();

        while (iter.hasNext()) {
            this.definitionNames.add(((BenchmarkTableEntry) this.definitions.get((String) iter.next())).getName());
        }

        Collections.sort(this.definitionNames);

        this.variableNames = new ArrayList(this.variables.size());
        iter = this.variables.keySet().iterator();

        while (iter.hasNext()) {
            this.variableNames.add((String) iter.next());
        }

        Collections.sort(this.variableNames);
    }

    /**
     * Parses a loaded definition XML document. Determines the type of document
     * and returns an OvalDocument object. Currently, only OVAL v5.* document
     * types are supported.
     *
     * @param document	the DOM XML document.
     * @return allocated OvalDocument object; null if document is not supported.
     */
    private static ResultDocument parseOvalDocument(Document document) {
        ResultDocument od = null;

        Element docElem = document.getDocumentElement();
        // The match uses the local name, case-insensitively, so any namespace prefix is ignored.
        String rootName = docElem.getLocalName();

        if (rootName.equalsIgnoreCase("oval_definitions")) {
            od = new ResultDocument(document);
        } else {
            logger.warn("Unsupported document by root element -- " + rootName);
        }

        return od;
    }

    /**
     * Parses an OVAL definitions file with XMLBeans and returns an
     * OvalDocument object built on its DOM node.
     *
     * @param aFile	the OVAL definitions file.
     * @return allocated OvalDocument object; null if the file is missing or cannot be parsed.
     */
    private static ResultDocument loadOvalDocument(File aFile) {
        ResultDocument od = null;

        if (aFile != null && aFile.exists()) {
            try {
                // A file whose root is not OVAL definitions fails this cast. That is logged, and
                // null is returned.
                OvalDefinitionsDocument doc = (OvalDefinitionsDocument) XmlObject.Factory.parse(aFile);
                od = new ResultDocument((Document) doc.getDomNode());
            } catch (XmlException eat) {
                logger.warn(eat);
            } catch (IOException eat) {
                logger.warn(eat);
            } catch (ClassCastException eat) {
                logger.warn("CLASSCASTEXCEPTION", eat);
            }
        }

        return od;
    }

    /**
     * Load a single definitions file.
     *
     * @return the definition entry; null if the document is not supported.
     */
    public final BenchmarkTableEntry loadDefinition(File fileRef) {
        // The entry is returned only; it is not added to the map or the name lists.
        BenchmarkTableEntry defEntry = null;
        ResultDocument document = OvalDefinitionsManager.parseOvalDocument(this.xmlUtilities.loadFile(fileRef));
        if (document != null) {
            // provide source URL to OvalDocument
            document.setSourceUrl(fileRef.toURI().toString());
            defEntry = new BenchmarkTableEntry(document, fileRef);
        }
        return defEntry;
    }

    /**
     * Collects all the files in the provided directory and all sub-directories.
     */
    private Vector collectFilesRecursively(File rootDir) {
        Vector listing = new Vector();

        // Directories accepted by the filter are descended into with no depth limit; only plain
        // files are collected. A path that is no readable directory lists nothing.
        File[] children = rootDir.listFiles(new RecursiveFileFilter());
        if (children == null) {
            return listing;
        }

        for (File aFile : children) {
            if (aFile.isDirectory()) {
                listing.addAll(this.collectFilesRecursively(aFile));
            } else {
                listing.add(aFile);
            }
        }

        return listing;
    }

    private void loadVariableFiles() {
        File dir = null;
        Document variablesDoc = null;

        dir = new File(this.definitionsDir);

        if (dir.exists()) {
            Vector listing = this.collectFilesRecursively(dir);
            Collections.sort(listing, new FileComparator());

            Iterator iterVariables = listing.iterator();
            File fileRef = null;

            while (iterVariables.hasNext()) {
                fileRef = (File) iterVariables.next();
                logger.info("OvalDefinitionsFactory::loadFullOvalVariablesList -- Found OVAL Variables File " + fileRef.getName());
                variablesDoc = this.xmlUtilities.loadFile(fileRef);
                // A later file with an already used name replaces the earlier entry, following the
                // sorted order.
                this.variables.put(fileRef.getName(), new OvalVariables(variablesDoc));
            }
        } else {
            logger.warn("OvalDefinitionsFactory::loadFullOvalVariablesList -- OVAL Definitions Directory '" + this.definitionsDir + "' DOES NOT EXIST...");
        }
    }

    /**
     * Parsed on each call and not cached.
     */
    public final OvalVariables loadVariables(File fileRef) {
        return new OvalVariables(this.xmlUtilities.loadFile(fileRef));
    }

    public final List getVariableNames() {
        return this.variableNames;
    }

    /**
     * Null for a name that was never loaded.
     */
    public final OvalVariables getVariables(String name) {
        if (this.variables.containsKey(name)) {
            return (OvalVariables) this.variables.get(name);
        } else {
            return null;
        }
    }
}
