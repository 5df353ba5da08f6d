/*
 * Turns one parsed XCCDF 1.2 benchmark DOM into the Checklist lifecycle. If the collection also
 * holds a tailoring document, its profiles either shadow benchmark profiles or are added alongside
 * them. After construction, callers select a profile, load the OVAL/CPE components, load and
 * tailor values, evaluate the rules, and generate reports. Value, definition and rule-object state
 * lives in shared registries (ValueRegistry, ChecklistRegistry, SessionManager) keyed by the
 * benchmark id from getId. evaluate reads selectedProfile, reporter, sessionMetadata and the rules
 * map that tailor fills, so those setters and tailor must run first. Results go into a TestResult
 * appended to the benchmark, which reportGeneration serialises again and passes through the
 * stylesheets.
 */
package org.prirolio.tools.ciscat.xccdf12.checklist;

import ciscat.vmware.PowerCLIUtilities;

import gov.nist.checklists.xccdf.x12.BenchmarkDocument;
import gov.nist.checklists.xccdf.x12.BenchmarkReferenceType;
import gov.nist.checklists.xccdf.x12.FactType;
import gov.nist.checklists.xccdf.x12.IdentityType;
import gov.nist.checklists.xccdf.x12.ProfileRefineValueType;
import gov.nist.checklists.xccdf.x12.ProfileSetComplexValueType;
import gov.nist.checklists.xccdf.x12.ProfileSetValueType;
import gov.nist.checklists.xccdf.x12.ProfileType;
import gov.nist.checklists.xccdf.x12.ResultEnumType;
import gov.nist.checklists.xccdf.x12.RoleEnumType;
import gov.nist.checklists.xccdf.x12.TailoringDocument;
import gov.nist.checklists.xccdf.x12.TailoringReferenceType;
import gov.nist.checklists.xccdf.x12.TailoringType;
import gov.nist.checklists.xccdf.x12.TargetFactsType;
import gov.nist.checklists.xccdf.x12.TestResultType;
import gov.nist.checklists.xccdf.x12.TextType;
import gov.nist.checklists.xccdf.x12.ValueDocument;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.prirolio.tools.ciscat.XXSLT;
import org.prirolio.tools.ciscat.benchmark.RestrictionsLoader;
import org.prirolio.tools.ciscat.database.jdbc.DatabaseConnection;
import org.prirolio.tools.ciscat.core.InteractiveValue;
import org.prirolio.tools.ciscat.impl.scap12.CpeDictionary;
import org.prirolio.tools.ciscat.impl.scap12.NamespaceContext;
import org.prirolio.tools.ciscat.impl.scap12.ScapRule;
import org.prirolio.tools.ciscat.impl.scap12.ValueHandler;
import org.prirolio.tools.ciscat.impl.content.api.Checklist;
import org.prirolio.tools.ciscat.impl.scap12.values.ValueRegistry;
import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.impl.common.vmware.VMwareConnectionManager;
import org.prirolio.tools.ciscat.impl.report.ReportGenerator;
import org.prirolio.tools.ciscat.scap.connection.ConnectionProvider;
import org.prirolio.tools.ciscat.listener.ChecklistListener;
import org.prirolio.tools.ciscat.listener.ComponentValue;
import org.prirolio.tools.ciscat.listener.FailureHandler;
import org.prirolio.tools.ciscat.listener.ResultReporter;
import org.prirolio.tools.ciscat.model.Profile;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.core.session.SessionConfig;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.ReportCleanup;
import org.prirolio.tools.ciscat.util.TempFileRegistry;
import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.prirolio.tools.ciscat.util.session.RemoteSession;
import org.prirolio.tools.ciscat.util.session.SessionManager;
import org.mitre.cpe.dictionary.x20.CpeListDocument;
import org.mitre.oval.xmlSchema.ovalDefinitions5.OvalDefinitionsDocument;
import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.w3c.dom.Node;

public final class Xccdf12Checklist implements Checklist {
    private Logger logger = LogManager.getLogger("org.prirolio.tools.ciscat.impl.scap12.xccdf12");
    /**
     * Profiles keyed by profile id. The constructor replaces this map with one sized to the
     * benchmark's profile count. A tailored profile that shadows a benchmark profile is stored
     * under the same id instead of it.
     */
    private ConcurrentHashMap profiles = new ConcurrentHashMap();
    /**
     * Changed only by setSelectedProfile, and only to a profile already in the profiles map. While
     * it is null, tailor and evaluate do nothing beyond logging.
     */
    private XccdfProfile selectedProfile;
    private Xccdf12Collection collection;

    private BenchmarkDocument benchmarkDocument = null;
    private BenchmarkDocument.Benchmark benchmark = null;
    private OvalDefinitionsDocument.OvalDefinitions ovalDefinitions = null;
    private TestResultType testResult = null;
    private String defaultProfileId = null;
    /**
     * Ids in registration order: benchmark profiles in document order (or their shadowing tailored
     * versions), then tailoring-only profiles. The constructor initializes profiles in this order.
     */
    private LinkedList profileIds = new LinkedList();
    private OvalResultsDocument.OvalResults ovalResults = null;

    private org.w3c.dom.Document benchmarkDom;
    private org.w3c.dom.Document tailoringDom;
    private TailoringType tailoring;
    /**
     * Rules chosen by tailor for the selected profile. It is a skip-list map, so evaluate walks
     * the rules in ascending key order whatever order getRuleMap returned them in.
     */
    private ConcurrentSkipListMap rules = new ConcurrentSkipListMap();
    /**
     * Parsed OVAL definition sets keyed by the href the collection recorded for each component
     * ("oval", "cpe-oval", "patches").
     */
    private ConcurrentHashMap componentDefinitions = new ConcurrentHashMap();
    private DataStream sessionMetadata;
    private ResultReporter reporter;
    private ComponentValue valueHandler;
    private FailureHandler validationCallback;
    /**
     * Filled by postSelect with one InteractiveValue per interactive ValueHandler. It stays null
     * when the benchmark has none.
     */
    private ArrayList interactiveValues;
    private boolean hasInteractiveValues = false;
    /**
     * Id of the benchmark Value whose id ends in "_jdbc.url", found by setSelectedProfile. It
     * switches testConnection and the metadata code onto the database path.
     */
    private String jdbcValueId = null;
    /**
     * Id of the Value ending in "_esxi.connection". setSelectedProfile only searches for it when
     * no JDBC Value exists, so at most one of these two is found per call.
     */
    private String esxiValueId = null;
    /**
     * Outcome of the last validateChecklistCpe call.
     */
    private boolean valid = true;
    /**
     * Set by markStartTime and read by reportElapsedTime, which therefore needs markStartTime to
     * have run first.
     */
    private Date startTime;
    private RemoteSession remoteSession = null;

    /**
     * Parses the benchmark and optional tailoring, then builds every profile before initializing
     * any of them. A parse failure is logged rather than thrown, which can leave benchmark null
     * and the profile map partly filled.
     */
    public Xccdf12Checklist(org.w3c.dom.Document doc, Xccdf12Collection collection) {
        logger.info("Constructing Xccdf12Checklist Implementation...");
        benchmarkDom = doc;
        this.collection = collection;

        try {
            // The cast assumes the DOM's root is an XCCDF Benchmark. parseNode picks the xmlbeans
            // type from the document.
            benchmarkDocument = (BenchmarkDocument)XmlUtilities.getInstance().parseNode(doc);
            benchmark = benchmarkDocument.getBenchmark();

            ProfileType[] profileTailorings = null;

            // The tailoring is optional. When the "tailoring" key is missing, profileTailorings
            // stays null and both tailoring passes below are skipped.
            if (this.collection.getContent().documents.containsKey("tailoring")) {
                logger.info("Xccdf12Collection contains a Tailoring...");
                tailoringDom = (org.w3c.dom.Document)this.collection.getContent().documents.get("tailoring");
                TailoringDocument tailoringDoc = TailoringDocument.Factory.parse(tailoringDom);
                tailoring = tailoringDoc.getTailoring();
                profileTailorings = tailoring.getProfileArray();
            }

            ProfileType[] profiles = benchmark.getProfileArray();
            // The local profiles array hides the field here, so this.profiles is needed to reach
            // the map.
            this.profiles = new ConcurrentHashMap(profiles.length);

            for(int i = 0; i < profiles.length; ++i) {
                ProfileType profile = profiles[i];
                String id = profile.getId();
                boolean altered = false;
                if (profileTailorings != null) {
                    ProfileType[] candidates = profileTailorings;
                    int count = profileTailorings.length;

                    for(int j = 0; j < count; ++j) {
                        ProfileType tailoredProfile = candidates[j];
                        String tailorId = tailoredProfile.getId();
                        // "NONE" stands in when the tailored profile has no extends attribute. The
                        // extends test below then only matches a benchmark profile whose id is
                        // "NONE" in any case.
                        String parent = "NONE";
                        if (tailoredProfile.isSetExtends()) {
                            parent = tailoredProfile.getExtends();
                        }

                        // A tailored profile with the same id that extends the original replaces it
                        if (tailorId.equalsIgnoreCase(id) && parent.equalsIgnoreCase(id)) {
                            this.logger.info("Xccdf12Checklist -- Profile ID '" + id + "' is being SHADOWED in a Tailoring...");
                            altered = true;
                            // Every matching tailored profile adds its id to profileIds. If two
                            // match the same benchmark profile, the id is listed twice and the
                            // later put wins in the map.
                            this.profileIds.add(tailorId);
                            this.profiles.put(tailorId, new XccdfProfile(this, tailoredProfile, true));
                        }
                    }
                }

                if (!altered) {
                    this.logger.info("Xccdf12Checklist -- Profile ID '" + id + "' is __NOT__ being SHADOWED in a Tailoring...");
                    this.profileIds.add(id);
                    this.profiles.put(id, new XccdfProfile(this, profile));
                }

                // The default is the first non-abstract benchmark profile, judged by the benchmark
                // copy's abstract flag even when a tailoring shadows it. Tailoring-only profiles
                // never become the default.
                if (this.defaultProfileId == null && !profile.getAbstract()) {
                    this.defaultProfileId = id;
                }
            }

            // This second pass adds tailoring profiles that did not shadow anything. It uses
            // case-sensitive contains, unlike the case-insensitive shadow test. Example: benchmark
            // id "p1" and tailored "P1" that does not extend "p1" are both listed.
            if (profileTailorings != null) {
                ProfileType[] candidates = profileTailorings;
                int count = profileTailorings.length;

                for(int j = 0; j < count; ++j) {
                    ProfileType profile = candidates[j];
                    String id = profile.getId();
                    if (!this.profileIds.contains(id)) {
                        this.profileIds.add(id);
                        this.profiles.put(id, new XccdfProfile(this, profile, true));
                    }
                }
            }

            // Initialization waits until every profile is in the map, and follows profileIds
            // order. A duplicated id is therefore initialized more than once.
            Iterator iterator = this.profileIds.iterator();

            while(iterator.hasNext()) {
                String id = (String)iterator.next();
                ((XccdfProfile)this.profiles.get(id)).initialize();
            }
        } catch (XmlException e) {
            // Only XmlException is caught. After it, getId and most other methods would
            // dereference a null benchmark, while getTitle, getDescription and getProfiles check
            // for it.
            this.logger.warn("Xccdf12Checklist::Constructor -- Failed to parse BenchmarkDocument...", e);
        }

    }

    /**
     * The benchmark id is the key this checklist uses in ValueRegistry, ChecklistRegistry,
     * SessionManager and the CPE dictionary load.
     */
    @Override
    public final String getId() {
        return this.benchmark.getId();
    }

    /**
     * Looks up the id as an exact, case-sensitive map key first. Failing that, it scans every
     * profile for a title equal to the argument ignoring case, and returns null with a warning if
     * none matches.
     */
    @Override
    public final XccdfProfile getProfile(String id) {
        if (this.profiles.containsKey(id)) {
            return (XccdfProfile)this.profiles.get(id);
        } else {
            // ConcurrentHashMap iteration order is unspecified, so when two profiles share a title
            // either may be returned.
            Iterator iterator = this.profiles.values().iterator();

            XccdfProfile profile;
            do {
                if (!iterator.hasNext()) {
                    this.logger.warn("Profile ID " + id + " does not exist.");
                    return null;
                }

                profile = (XccdfProfile)iterator.next();
            } while(!profile.getTitle().equalsIgnoreCase(id));

            this.logger.info("Xccdf12Checklist::getProfile -- Found profile via title...");
            return profile;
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

    /**
     * Returns the internal list itself, so changes made by a caller show up in this checklist.
     */
    @Override
    public final LinkedList getProfileIds() {
        return this.profileIds;
    }

    /**
     * Records the selection and rescans the benchmark DOM for connection Values. The rescan runs
     * even when the profile is rejected.
     */
    @Override
    public final void setSelectedProfile(Profile profile) {
        // A null profile, a non-XccdfProfile, or an id not in the map leaves the previous
        // selection in place.
        if (this.profiles != null && profile != null && profile instanceof XccdfProfile) {
            XccdfProfile sp = (XccdfProfile)profile;
            if (this.profiles.containsKey(sp.getId())) {
                this.selectedProfile = (XccdfProfile)profile;
            }
        }

        // XPath matches() with the "_jdbc\.url$" pattern means the id must end in "_jdbc.url". For
        // example "xccdf_x_value_db_jdbc.url" matches, but "jdbc.url.old" does not.
        Node jdbcNode = XPathUtilities.selectNode(this.benchmarkDom, "//xccdf:Value[ matches(@id, '.*_jdbc\\.url$') ]", new NamespaceContext());
        Node esxiNode = XPathUtilities.selectNode(this.benchmarkDom, "//xccdf:Value[ matches(@id, '.*_esxi\\.connection$') ]", new NamespaceContext());
        // The JDBC branch is checked first, so a benchmark containing both kinds of Value only
        // sets jdbcValueId.
        if (jdbcNode != null) {
            try {
                ValueDocument vd = ValueDocument.Factory.parse(jdbcNode);
                this.jdbcValueId = vd.getValue().getId2();
                this.logger.info("Xccdf12Checklist::shouldDisplayTestConnectionButton -- JDBC.URL xccdf:Value FOUND in benchmark @id = '" + this.jdbcValueId + "'...");
            } catch (XmlException e) {
                this.logger.warn("Xccdf12Checklist::shouldDisplayTestConnectionButton -- Exception parsing JDBC URL Value Node...", e);
            }
        } else if (esxiNode != null) {
            try {
                ValueDocument vd = ValueDocument.Factory.parse(esxiNode);
                this.esxiValueId = vd.getValue().getId2();
                this.logger.info("Xccdf12Checklist::shouldDisplayTestConnectionButton -- ESXI.CONNECTION xccdf:Value FOUND in benchmark @id = '" + this.esxiValueId + "'...");
            } catch (XmlException e) {
                this.logger.warn("Xccdf12Checklist::shouldDisplayTestConnectionButton -- Exception parsing ESXI CONNECTION Value Node...", e);
            }
        } else {
            this.logger.info("Xccdf12Checklist::shouldDisplayTestConnectionButton -- No JDBC.URL/ESXI.CONNECTION xccdf:Value in benchmark...");
        }

    }

    /**
     * Registers the checklist with SessionManager, parses whichever of the four optional component
     * documents the collection holds, then fetches the session and registers the benchmark's
     * values.
     */
    @Override
    public final void loadComponents() {
        this.logger.info("Xccdf12Checklist::loadComponents -- START -- #");
        SessionManager sessionRegistry = SessionManager.getInstance();
        sessionRegistry.register(this);
        XmlUtilities xmlUtils = XmlUtilities.getInstance();

        try {
            ConcurrentHashMap documents = this.collection.getContent().getDocuments();
            ConcurrentHashMap hrefs = this.collection.getContent().getHrefs();
            this.logger.info("Xccdf12Checklist::loadComponents -- Parsing '-oval' component...");
            // Only the main "oval" definitions receive valueHandler, so setValueHandler must run
            // before this if that handler is to be used. The other definition sets are loaded with
            // null.
            if (documents.containsKey("oval")) {
                Node ovalNode = (Node)documents.get("oval");
                OvalDefinitionsDocument document = (OvalDefinitionsDocument)xmlUtils.parseNode(ovalNode);
                this.ovalDefinitions = document.getOvalDefinitions();
                this.componentDefinitions.put(hrefs.get("oval"), this.ovalDefinitions);
                this.logger.info("Xccdf12Checklist::loadComponents -- Parsing OVAL Definitions...");
                ChecklistRegistry.getInstance().loadDefinitions(this.ovalDefinitions, this.valueHandler);
            }

            this.logger.info("Xccdf12Checklist::loadComponents -- Parsing 'cpe-oval' component...");
            if (documents.containsKey("cpe-oval")) {
                Node ovalNode = (Node)documents.get("cpe-oval");
                OvalDefinitionsDocument document = (OvalDefinitionsDocument)xmlUtils.parseNode(ovalNode);
                OvalDefinitionsDocument.OvalDefinitions definitions = document.getOvalDefinitions();
                this.componentDefinitions.put(hrefs.get("cpe-oval"), definitions);
                ChecklistRegistry.getInstance().loadDefinitions(definitions, null);
            }

            this.logger.info("Xccdf12Checklist::loadComponents -- Parsing 'cpe' dictionary component...");
            if (documents.containsKey("cpe")) {
                Node cpeNode = (Node)documents.get("cpe");
                CpeListDocument doc = (CpeListDocument)xmlUtils.parseNode(cpeNode);
                // The CPE dictionary is registered under this benchmark's id, which ties it to
                // this checklist in ChecklistRegistry.
                ChecklistRegistry.getInstance().loadDictionary(this.getId(), new CpeDictionary(doc.getCpeList(), (byte) 0));
            }

            this.logger.info("Xccdf12Checklist::loadComponents -- Parsing 'patches' component...");
            if (documents.containsKey("patches")) {
                Node ovalNode = (Node)documents.get("patches");
                OvalDefinitionsDocument document = (OvalDefinitionsDocument)xmlUtils.parseNode(ovalNode);
                OvalDefinitionsDocument.OvalDefinitions definitions = document.getOvalDefinitions();
                this.componentDefinitions.put(hrefs.get("patches"), definitions);
                ChecklistRegistry.getInstance().loadDefinitions(definitions, null);
            }
        } catch (XmlException e) {
            // One XmlException stops the remaining components from loading, but the session lookup
            // and value registration below still run.
            this.logger.warn("Xccdf12Checklist::loadComponents -- Error loading XCCDF 1.2 Components...", e);
        }

        this.logger.info("Xccdf12Checklist::loadComponents -- Determining if a session is required...");
        // May return null. createTestResultMetadata checks for that before adding the
        // remote-session fact.
        this.remoteSession = sessionRegistry.getSession(this.getId());
        this.logger.info("Xccdf12Checklist::loadComponents -- Parsing Rules...");
        ValueRegistry.getInstance().registerValues(this);
        this.logger.info("Xccdf12Checklist::loadComponents -- END");
    }

    @Override
    public final ConcurrentHashMap getComponentDefinitions() {
        return this.componentDefinitions;
    }

    @Override
    public final void setDataStream(DataStream sessionMetadata) {
        this.sessionMetadata = sessionMetadata;
    }

    @Override
    public final void setResultReporter(ResultReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final ResultReporter getResultReporter() {
        return this.reporter;
    }

    @Override
    public final void setValueHandler(ComponentValue handler) {
        this.valueHandler = handler;
    }

    @Override
    public final void setChecklistListener(ChecklistListener listener) {
    }

    @Override
    public final ArrayList getInteractiveValues() {
        return this.interactiveValues;
    }

    /**
     * Copies each interactive answer into the registry's ValueHandler for the same id. An answer
     * that is null or empty falls back to the value's default.
     */
    @Override
    public final void processInteractiveValues() {
        this.logger.info("START -- Xccdf12Checklist::processInteractiveValues");
        String defaultValue;
        ConcurrentHashMap vals;
        ValueHandler val;
        if (this.interactiveValues != null && this.interactiveValues.size() > 0) {
            // The for-update clause writes the map back with putValues after each interactive
            // value, so the registry is updated once per value rather than once at the end.
            for(Iterator iterator = this.interactiveValues.iterator(); iterator.hasNext(); ValueRegistry.getInstance().putValues(this.getId(), vals)) {
                InteractiveValue value = (InteractiveValue)iterator.next();
                String current = value.getUserValue();
                defaultValue = value.getDefaultValue();
                // Example: a user value of "" with default "5432" becomes "5432" before
                // applyInteractiveValue sees it.
                if (current == null || current.length() == 0) {
                    value.setUserValue(defaultValue);
                }

                // Each value's id must already be present in the registry map, since val is used
                // without a null check. postSelect builds these entries from the same registry.
                vals = ValueRegistry.getInstance().getValues(this.getId());
                val = (ValueHandler)vals.get(value.getId());
                val.applyInteractiveValue(value);
                vals.put(value.getId(), val);
            }
        }

        this.logger.info("END -- Xccdf12Checklist::processInteractiveValues");
    }

    @Override
    public final boolean hasInteractiveValues() {
        return this.hasInteractiveValues;
    }

    /**
     * Returns the benchmark's first description text with layout whitespace folded. Returns ""
     * when the benchmark exists but has no description element.
     */
    @Override
    public final String getDescription() {
        if (this.benchmark != null) {
            String desc = "";
            Node descNode = XPathUtilities.selectNode(this.benchmarkDom, "//xccdf:Benchmark/xccdf:description", new NamespaceContext());
            if (descNode != null) {
                desc = descNode.getTextContent();
                desc = desc.trim();
                // Every newline plus the whitespace after it becomes one space. Example: "First
                // line\n    second line" gives "First line second line". Other whitespace runs are
                // kept.
                desc = desc.replaceAll("\\n\\s+", " ");
            }

            return desc;
        } else {
            return "XCCDF 1.2 Checklist -- No Description Provided";
        }
    }

    /**
     * Uses only the first title element. When there is no benchmark, or no title, it returns a
     * fixed fallback string.
     */
    @Override
    public final String getTitle() {
        if (this.benchmark != null) {
            TextType[] title = this.benchmark.getTitleArray();
            if (title.length > 0) {
                String titleAsString = title[0].toString();
                // Cuts the serialized element between the first ">" and the first "</". Example:
                // "<title>Linux Benchmark</title>" gives "Linux Benchmark". Markup nested in the
                // title is cut at its first closing tag.
                return titleAsString.substring(titleAsString.indexOf(">") + 1, titleAsString.indexOf("</"));
            } else {
                return "XCCDF 1.2 Benchmark -- No Title Found. Checklist Id - " + this.getId();
            }
        } else {
            return "XCCDF 1.2 Benchmark -- No Title Found.";
        }
    }

    @Override
    public final BenchmarkDocument.Benchmark getBenchmark() {
        return this.benchmark;
    }

    /**
     * Reflects only what the last setSelectedProfile call found. Before any selection, both ids
     * are null and this returns false.
     */
    @Override
    public final boolean shouldDisplayTestConnectionButton() {
        this.logger.info("Xccdf12Checklist::shouldDisplayTestConnectionButton - [START]");
        if (this.jdbcValueId != null) {
            this.logger.info("Xccdf12Checklist::shouldDisplayTestConnectionButton - [ END ] - Found JDBC Connection");
            return true;
        } else {
            if (this.esxiValueId != null) {
                this.logger.info("Xccdf12Checklist::shouldDisplayTestConnectionButton - [ END ] - Found ESXi Connection");
            } else {
                this.logger.info("Xccdf12Checklist::shouldDisplayTestConnectionButton - [ END ] - Neither JDBC nor ESXi Connection");
            }

            return this.esxiValueId != null;
        }
    }

    @Override
    @SneakyThrows
    public final int testConnection() {
        ValueRegistry registry = ValueRegistry.getInstance();
        this.logger.info("Start -- Xccdf12Checklist::testConnection");
        String connString;
        DatabaseConnection connection;
        // Only one path is tried, with JDBC taking priority, matching
        // shouldDisplayTestConnectionButton. A missing ValueHandler for the chosen id falls
        // through to return 0.
        if (this.jdbcValueId != null) {
            ValueHandler dbUrlEntry = registry.getValueHandler(this.getId(), this.jdbcValueId);
            if (dbUrlEntry != null) {
                connString = dbUrlEntry.getValue();
                connection = registry.getConnection(connString, false);
                if (connection != null) {
                    if (!connection.isValid()) {
                        throw new SQLException("The database connection is not valid", "08006");
                    }
                } else {
                    this.logger.warn("Xccdf12Checklist::testConnection -- Unable to get valid JDBC connection.");
                    throw new SQLException("CIS-CAT was unable to determine the database engine for its connection", "Unknown SQLState", 9999);
                }
            }
        } else if (this.esxiValueId != null) {
            ValueHandler esxiEntry = registry.getValueHandler(this.getId(), this.esxiValueId);
            if (esxiEntry != null) {
                // The configured value string selects the connection. initialize runs before
                // getPowerCLI on every test.
                connString = esxiEntry.getValue();
                VMwareConnectionManager connectionManager = VMwareConnectionManager.getInstance();
                connectionManager.initialize();
                PowerCLIUtilities powerCli = connectionManager.getPowerCLI(connString);
                if (powerCli != null && powerCli.IsConnected()) {
                    return 500;
                }

                return -500;
            }
        }

        this.logger.info("END -- Xccdf12Checklist::testConnection");
        return 0;
    }

    @Override
    public final void postSelect() {
        this.logger.info("Xccdf12Checklist::postSelect -- START");
        this.logger.info("Xccdf12Checklist::postSelect -- Loading <Value>'s...");
        int interactiveCount = 0;
        // Loads the benchmark's Values into the registry, then counts the interactive ones. The
        // count sizes interactiveValues: for example, 3 interactive out of 10 values gives a list
        // of capacity 3 holding 3 entries.
        ValueRegistry.getInstance().loadValues(this.benchmark);
        ConcurrentHashMap vals = ValueRegistry.getInstance().getValues(this.getId());
        if (vals != null) {
            Iterator iterator = vals.keySet().iterator();

            while(iterator.hasNext()) {
                String id = (String)iterator.next();
                if (((ValueHandler)vals.get(id)).isInteractive()) {
                    this.hasInteractiveValues = true;
                    ++interactiveCount;
                }
            }
        }

        if (this.hasInteractiveValues) {
            this.logger.info("Xccdf12Checklist::postSelect -- Found at least one @interactive value...");
            this.interactiveValues = new ArrayList(interactiveCount);

            // Fetches the map a second time and filters again with isInteractive. Each match is
            // converted with toInteractiveValue, in the map's iteration order.
            vals = ValueRegistry.getInstance().getValues(this.getId());
            Iterator iterator = vals.keySet().iterator();

            while(iterator.hasNext()) {
                String id = (String)iterator.next();
                if (((ValueHandler)vals.get(id)).isInteractive()) {
                    this.interactiveValues.add(((ValueHandler)vals.get(id)).toInteractiveValue());
                }
            }
        }

    }

    /**
     * Rebuilds the rule set for the selected profile. First it applies the profile's set-value,
     * set-complex-value and refine-value entries to the registered values, in that order, then it
     * keeps the rules that apply to this benchmark.
     */
    @Override
    public final void tailor() {
        this.logger.info("Start -- Xccdf12Checklist::tailor");
        // The rules map is cleared even when no profile is selected, so a later evaluate with no
        // profile finds nothing to run.
        this.rules.clear();
        this.logger.info("Start -- Xccdf12Checklist::processValues");
        this.logger.info("End -- Xccdf12Checklist::processValues");
        this.logger.info("Start -- Xccdf12Checklist::processSetValues");
        ArrayList preSetValues = this.selectedProfile != null ? this.selectedProfile.getSetValues() : null;
        ConcurrentHashMap ruleSet;
        Iterator iterator;
        String key;
        // getValues(...) is dereferenced directly, so the values must already be registered
        // (postSelect loads them). A set-value whose idref is not registered is skipped silently.
        if (preSetValues != null && preSetValues.size() > 0) {
            iterator = preSetValues.iterator();

            while(iterator.hasNext()) {
                ProfileSetValueType sv = (ProfileSetValueType)iterator.next();
                String valueId = sv.getIdref();
                if (ValueRegistry.getInstance().getValues(this.getId()).containsKey(valueId)) {
                    ValueHandler entry = (ValueHandler)ValueRegistry.getInstance().getValues(this.getId()).get(valueId);
                    entry.setValue(sv.getStringValue());
                }
            }
        }

        this.logger.info("End -- Xccdf12Checklist::processSetValues");
        this.logger.info("Start -- Xccdf12Checklist::processSetComplexValues");
        preSetValues = this.selectedProfile != null ? this.selectedProfile.getSetComplexValues() : null;
        ValueHandler value;
        if (preSetValues != null && preSetValues.size() > 0) {
            iterator = preSetValues.iterator();

            while(iterator.hasNext()) {
                ProfileSetComplexValueType sv = (ProfileSetComplexValueType)iterator.next();
                key = sv.getIdref();
                if (ValueRegistry.getInstance().getValues(this.getId()).containsKey(key)) {
                    value = (ValueHandler)ValueRegistry.getInstance().getValues(this.getId()).get(key);
                    value.setComplexValue(sv.getItemArray());
                }
            }
        }

        this.logger.info("End -- Xccdf12Checklist::processSetComplexValues");
        this.logger.info("Start -- Xccdf12Checklist::processRefineValues");
        // Refine-values run after both set steps. They look the handler up with get alone, so each
        // idref is expected to be registered.
        ArrayList refines = this.selectedProfile != null ? this.selectedProfile.getRefineValues() : null;
        if (refines != null && refines.size() > 0) {
            iterator = refines.iterator();

            while(iterator.hasNext()) {
                ProfileRefineValueType refine = (ProfileRefineValueType)iterator.next();
                value = (ValueHandler)ValueRegistry.getInstance().getValues(this.getId()).get(refine.getIdref());
                value.refine(refine.getSelector(), refine.getOperator());
            }
        }

        this.logger.info("End -- Xccdf12Checklist::processRefineValues");
        if (this.selectedProfile != null) {
            ruleSet = this.selectedProfile.getRuleMap();
            iterator = ruleSet.keySet().iterator();

            while(iterator.hasNext()) {
                key = (String)iterator.next();
                ScapRule rule = (ScapRule)ruleSet.get(key);
                // Only rules that report appliesTo for this benchmark id are copied. Keys keep the
                // profile rule map's string ids.
                if (rule.appliesTo(this.getId())) {
                    this.rules.put(key, rule);
                }
            }

            this.logger.info("Xccdf12Checklist::tailor -- BEGIN: initializing objects...");
            // Runs once per tailor call after the rule set is fixed, and only when a profile is
            // selected.
            ChecklistRegistry.getInstance().initializeObjects();
            this.logger.info("Xccdf12Checklist::tailor -- END: initializing objects...");
        }

        this.logger.info("END -- Xccdf12Checklist::tailor");
    }

    /**
     * Appends a TestResult, runs every tailored rule, and scores the selected ones. It requires
     * setResultReporter and setDataStream to have been called, because reporter and
     * sessionMetadata are used directly here and in the metadata step.
     */
    @Override
    public final void evaluate() {
        this.logger.info("Start -- Xccdf12Checklist::evaluate");
        this.logger.info("Xccdf12Checklist::evaluate -- Checklist Id = " + this.getId());
        this.logger.info("Xccdf12Checklist::evaluate --   Profile Id = " + (this.selectedProfile != null ? this.selectedProfile.getId() : null));
        if (this.selectedProfile != null) {
            // The TestResult is added to the benchmark document on every call. Running evaluate
            // twice leaves two TestResult elements, each with its own metadata.
            this.testResult = this.benchmark.addNewTestResult();
            this.createTestResultMetadata(this.testResult);
            int currentRule = 1;
            int numSelectedRules = 0;
            int maxScore = 0;
            int actualScore = 0;

            Iterator iterator;
            ScapRule rule;
            // Counts selected rules in the for-update clause. Example: 5 rules with 3 selected
            // gives setRuleCount(3).
            for(iterator = this.rules.values().iterator(); iterator.hasNext(); numSelectedRules += rule.isSelected() ? 1 : 0) {
                rule = (ScapRule)iterator.next();
            }

            this.reporter.setRuleCount(numSelectedRules);
            // With no selected rules, the TestResult keeps its metadata but gets no end time and
            // no score.
            if (numSelectedRules > 0) {
                iterator = this.rules.values().iterator();

                while(iterator.hasNext()) {
                    rule = (ScapRule)iterator.next();
                    this.logger.info("Xccdf12Checklist::evaluate -- Starting evaluation of Rule '" + rule.getId() + "'...");
                    // Unselected rules are still prepared and evaluated and get a result. Only
                    // selected rules advance the progress counter, report status and times, and
                    // count towards the score.
                    int ruleWeight = rule.getWeight();
                    if (rule.isSelected()) {
                        this.reporter.setProgress(currentRule, rule.getId());
                        ++currentRule;
                    }

                    // The rule receives the shared TestResult before prepare, and prepare runs
                    // before evaluate. The begin and end stamps cover evaluate and setResult.
                    rule.setTestResult(this.testResult);
                    rule.prepare();
                    Date begin = new Date();
                    ResultEnumType.Enum result = rule.evaluate();
                    rule.setResult(result);
                    Date end = new Date();
                    if (rule.isSelected()) {
                        this.reporter.setStatus(CiscatUtilities.describeEnumeration(result));
                        this.reporter.setTimes(begin, end);
                        // Only rules with the full role count towards the score
                        if (rule.getRole() == RoleEnumType.FULL) {
                            maxScore += ruleWeight;
                            if (result == ResultEnumType.PASS) {
                                actualScore += ruleWeight;
                            }
                        }
                    }
                }

                this.testResult.setEndTime(new GregorianCalendar());
                double scoreFloat = 0.0D;
                // The score is the percentage of FULL-role weight that passed. Example: FULL
                // weights 1, 1 and 2 with the first and third passing gives 3/4 × 100 = 75.0. When
                // nothing passed, the score stays 0.0 and no division is done.
                if (actualScore > 0) {
                    scoreFloat = (double)actualScore / (double)maxScore * 100.0D;
                }

                // Stored as String.valueOf of a double, so whole values appear as "75.0" rather
                // than "75".
                this.testResult.addNewScore().setStringValue(String.valueOf(scoreFloat));
            } else {
                this.logger.info("Xccdf12Checklist::evaluate -- There are NO selected rules for profile id --> " + this.selectedProfile.getId());
            }
        }

        this.logger.info("END -- Xccdf12Checklist::evaluate");
    }

    /**
     * Serialises the benchmark document, now including the TestResult, back to DOM. It hands that
     * to ReportGenerator with the four stylesheets, then clears temporary files.
     */
    @Override
    public final void reportGeneration() {
        this.logger.info("Start -- Xccdf12Checklist::reportGeneration");
        Date begin = new Date();
        this.reporter.setProgress(-1, "Generating Reports...");
        CollectionData collectionData = this.collection.getContent();
        // The DOM is rebuilt from benchmarkDocument rather than reusing benchmarkDom, so results
        // added by evaluate reach the reports.
        org.w3c.dom.Document doc = XmlUtilities.getInstance().parseXmlObject(this.benchmarkDocument);
        ReportGenerator generator = new ReportGenerator(collectionData, doc, this.sessionMetadata);
        // The returned instance is discarded; only the getInstance call is made here.
        RestrictionsLoader.getInstance();
        generator.addBowdlerizeStylesheet("xsl/bowdlerize.xsl");
        generator.addHtmlStylesheet("xsl/xccdf12-report-html.xsl");
        generator.addTextStylesheet("xsl/xccdf12-report-txt.xsl");
        generator.addCsvStylesheet("xsl/xccdf12-report-csv.xsl");
        generator.generate();
        // Temporary files are cleared only after generate has finished with them.
        TempFileRegistry.getInstance().clear();
        ReportCleanup.getInstance().cleanup();
        Date end = new Date();
        this.reporter.setStatus("Done");
        this.reporter.setTimes(begin, end);
        this.logger.info("END -- Xccdf12Checklist::reportGeneration");
    }

    @Override
    public final void setFailureHandler(FailureHandler callback) {
        this.validationCallback = callback;
    }

    /**
     * Anything other than PASS from evaluatePlatform, such as FAIL or an error result, marks the
     * checklist invalid. setFailureHandler must have been called first, because the handler is
     * invoked without a null check.
     */
    @Override
    public final boolean validateChecklistCpe() {
        this.logger.info("Xccdf12Checklist::validateChecklistCpe -- START...");
        this.valid = ResultEnumType.PASS == ValueRegistry.getInstance().evaluatePlatform(this.benchmark);
        if (!this.valid) {
            this.validationCallback.handle();
        }

        return this.valid;
    }

    @Override
    public final void markStartTime() {
        this.startTime = new Date();
    }

    @Override
    public final void reportElapsedTime() {
        this.reporter.setElapsedTime(this.startTime, new Date());
    }

    @Override
    public final DataStream getDataStream() {
        return this.sessionMetadata;
    }

    /**
     * Fetches the OVAL results from ChecklistRegistry on first use and caches them. Later calls
     * return the cached object, and a null result is fetched again on the next call.
     */
    @Override
    public final OvalResultsDocument.OvalResults getOvalResults() {
        if (this.ovalResults == null) {
            this.ovalResults = ChecklistRegistry.getInstance().getOvalResults();
        }

        return this.ovalResults;
    }

    public final org.w3c.dom.Document getDocument() {
        return this.benchmarkDom;
    }

    /**
     * Null unless the collection supplied a "tailoring" document.
     */
    public final org.w3c.dom.Document getTailoringDocument() {
        return this.tailoringDom;
    }

    /**
     * Fills the TestResult header for evaluate. It is only called after selectedProfile has been
     * checked non-null, which the isTailored and getId calls here rely on.
     */
    private void createTestResultMetadata(TestResultType tr) {
        // String.replace changes every occurrence. Example: "xccdf_org.x_benchmark_Linux" becomes
        // "xccdf_org.x_testresult_Linux".
        tr.setId(this.benchmark.getId().replace("benchmark", "testresult"));
        tr.setStartTime(new GregorianCalendar());
        tr.setTestSystem(CiscatUtilities.getInstance().getMessage("application.CPE"));
        tr.setVersion(this.benchmark.getVersion().getStringValue());
        BenchmarkReferenceType br = tr.addNewBenchmark();
        br.setHref(this.getId());
        br.setId(this.getId());
        // Only a tailored selection references the tailoring. Its time comes from the tailoring
        // version, or the current time when the version has none.
        if (this.selectedProfile.isTailored()) {
            TailoringReferenceType tailoringRef = tr.addNewTailoringFile();
            tailoringRef.setHref((String)this.collection.getContent().tailoringHrefs.get("tailoring"));
            tailoringRef.setId(this.tailoring.getId());
            tailoringRef.setVersion(this.tailoring.getVersion().getStringValue());
            Calendar time = this.tailoring.getVersion().getTime();
            if (time == null) {
                time = new GregorianCalendar();
            }

            tailoringRef.setTime(time);
        }

        tr.addNewTitle().setStringValue(this.getTitle());
        tr.addNewRemark().setStringValue("XCCDF 1.2 Datastream Collection Evaluation of Checklist");
        String systemUserName = CiscatUtilities.getSystemProperty("user.name");
        IdentityType identity = tr.addNewIdentity();
        // Authenticated is always true. Privilege is decided by XXSLT for the JVM's user.name.
        identity.setAuthenticated(true);
        identity.setPrivileged(XXSLT.isUserPrivileged(systemUserName));
        identity.setStringValue(systemUserName);
        tr.addNewProfile().setIdref(this.selectedProfile.getId());
        tr.addNewTarget().setStringValue(CiscatUtilities.getInstance().getHostname());
        tr.addNewTargetAddress().setStringValue(XXSLT.getSystemIP());
        TargetFactsType tf = tr.addNewTargetFacts();
        // Application facts come from the message bundle and system-property facts from the JVM,
        // each added as a name/value fact in this fixed order.
        this.addApplicationFact(tf, "application.acronym");
        this.addApplicationFact(tf, "application.version");
        this.addApplicationFact(tf, "application.CPE");
        this.addSystemPropertyFact(tf, "java.vendor");
        this.addSystemPropertyFact(tf, "java.version");
        this.addSystemPropertyFact(tf, "java.vm.version");
        this.addSystemPropertyFact(tf, "java.class.path");
        this.addSystemPropertyFact(tf, "java.library.path");
        this.addSystemPropertyFact(tf, "user.language");
        this.addSystemPropertyFact(tf, "os.name");
        this.addSystemPropertyFact(tf, "os.arch");
        this.addSystemPropertyFact(tf, "os.version");
        this.addSystemPropertyFact(tf, "file.separator");
        this.addSystemPropertyFact(tf, "path.separator");
        this.addSystemPropertyFact(tf, "user.timezone");
        this.addSystemPropertyFact(tf, "user.name");
        this.addSystemPropertyFact(tf, "user.home");
        this.addSystemPropertyFact(tf, "user.dir");
        addNamedFact(tf, "system.ip", XXSLT.getSystemIP());
        addNamedFact(tf, "build.date", CiscatUtilities.getInstance().getCiscatBuildDateString());
        addNamedFact(tf, "target.CPE", CiscatUtilities.getInstance().getTargetCpe());
        String assignedMachineName = CiscatUtilities.getInstance().getUserProperty("user.assigned.machine.name");
        // The assigned machine name is added whenever the property is non-null, even if empty. The
        // primary identifier below also needs a non-empty value.
        if (assignedMachineName != null) {
            addNamedFact(tf, "user.assigned.machine.name", assignedMachineName);
        }

        String primarySystemIdentifier = CiscatUtilities.getInstance().getUserProperty("system.identifier.ciscat.primary");
        if (primarySystemIdentifier != null && primarySystemIdentifier.length() > 0) {
            addNamedFact(tf, "system.identifier.ciscat.primary", primarySystemIdentifier);
        }

        // The host name is derived from the configured esxi connection string.
        if (this.esxiValueId != null) {
            ValueHandler vmHostValue = ValueRegistry.getInstance().getValueHandler(this.getId(), this.esxiValueId);
            if (vmHostValue != null) {
                addNamedFact(tf, "esxi.vmhost", VMwareConnectionManager.getVMHostName(vmHostValue.getValue()));
            }
        }

        // Database facts are added only when a connection object can be obtained. Name and
        // location default to "Unknown" when it is not valid, and the same two values are copied
        // into sessionMetadata.
        if (this.jdbcValueId != null) {
            ValueHandler dbUrlEntry = ValueRegistry.getInstance().getValueHandler(this.getId(), this.jdbcValueId);
            if (dbUrlEntry != null) {
                ConnectionProvider store = ValueRegistry.getInstance();
                String connString = dbUrlEntry.getValue();
                DatabaseConnection conn = store.getConnection(connString, false);
                if (conn != null) {
                    try {
                        String databaseName = "Unknown";
                        String databaseLocation = "Unknown";
                        String instanceName = null;
                        // An SQLException from any of these getters skips all the database facts
                        // for this run and is only logged.
                        if (conn.isValid()) {
                            databaseName = conn.getDatabaseName();
                            databaseLocation = conn.getDatabaseLocation();
                            instanceName = conn.getInstanceName();
                        }

                        addNamedFact(tf, "database.name", databaseName);
                        addNamedFact(tf, "database.location", databaseLocation);
                        if (instanceName != null) {
                            addNamedFact(tf, "instance.name", instanceName);
                        }

                        this.sessionMetadata.setDatabaseName(databaseName);
                        this.sessionMetadata.setDatabaseLocation(databaseLocation);
                    } catch (SQLException e) {
                        this.logger.error("Xccdf12Checklist::createTestResultMetadata -- Exception retrieving database name: ", e);
                    }
                }
            }
        } else {
            // Without a JDBC Value, the session metadata's database fields are cleared to null.
            this.sessionMetadata.setDatabaseName(null);
            this.sessionMetadata.setDatabaseLocation(null);
        }

        // The remote-session fact appears only when the session config exists and reports
        // isRemote.
        if (this.remoteSession != null) {
            SessionConfig sd = this.remoteSession.getSessionConfig();
            if (sd != null && sd.isRemote()) {
                addNamedFact(tf, "remote.session", sd.getDescription());
            }
        }

        ConcurrentHashMap values = ValueRegistry.getInstance().getValues(this.getId());
        if (values != null && values.size() > 0) {
            // Copying into a TreeMap orders the set-value elements by value id. The synchronized
            // block below follows the Collections rule that iterating a synchronized map's views
            // needs the map's own lock.
            SortedMap sortedValues = Collections.synchronizedSortedMap(new TreeMap(values));
            if (sortedValues != null) {
                Set set = sortedValues.keySet();
                synchronized(sortedValues) {
                    for(Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                        Object key = iterator.next();
                        ValueHandler vd = (ValueHandler)sortedValues.get(key);
                        ProfileSetValueType sv = tr.addNewSetValue();
                        String valueId = vd.getId();
                        String valueText = vd.getValue();
                        this.logger.info("Xccdf12Checklist::createTestResultMetadata -- Creating <set-value> for value_id --> " + valueId);
                        sv.setIdref(valueId);
                        sv.setStringValue(valueText);
                        // Each value is also written into the XXSLT.values properties under the
                        // same id.
                        XXSLT.values.setProperty(valueId, valueText);
                    }
                }
            }
        } else {
            this.logger.info("Xccdf12Checklist::createTestResultMetadata -- No values to be set...");
        }

    }

    /**
     * Fact value is the message-bundle text for the key, which doubles as the fact name.
     */
    private void addApplicationFact(TargetFactsType tf, String key) {
        addNamedFact(tf, key, CiscatUtilities.getInstance().getMessage(key));
    }

    /**
     * Fact value is the JVM system property of the same name.
     */
    private void addSystemPropertyFact(TargetFactsType tf, String key) {
        addNamedFact(tf, key, CiscatUtilities.getSystemProperty(key));
    }

    /**
     * Appends one fact element with the given name and text.
     */
    private static void addNamedFact(TargetFactsType tf, String name, String value) {
        FactType fact = tf.addNewFact();
        fact.setName(name);
        fact.setStringValue(value);
    }

    /**
     * Returns the live profile map when the benchmark parsed, otherwise a new empty map.
     */
    @Override
    public final Map getProfiles() {
        return this.benchmark != null ? this.profiles : new ConcurrentHashMap(Collections.emptyMap());
    }
}
