/*
 * Wraps one XCCDF 1.2 benchmark, taken from an SCAP 1.2 data-stream component, as a checklist that
 * can be tailored, evaluated and reported. Profiles are built from the benchmark and from any
 * tailorings added beforehand. One profile is selected, and its set-value, set-complex-value and
 * refine-value entries are pushed into the ValueHandlers kept by ValueRegistry. Its applicable
 * rules are gathered into a map sorted by rule id and evaluated into a fresh TestResult with a
 * weighted score. Benchmark Values whose ids end in a JDBC URL or ESXi connection suffix drive the
 * connection test and add target facts. Methods depend on earlier calls: tailorings before
 * loadProfiles, a selected profile before tailor and evaluate, checkInteractiveValues before
 * processInteractiveValues, and evaluate before reportResults.
 */
package org.prirolio.tools.ciscat.impl.scap12;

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
import gov.nist.checklists.xccdf.x12.TailoringType;
import gov.nist.checklists.xccdf.x12.TargetFactsType;
import gov.nist.checklists.xccdf.x12.TestResultType;
import gov.nist.checklists.xccdf.x12.TextType;
import gov.nist.checklists.xccdf.x12.ValueDocument;
import gov.nist.scap.schema.scap.source.x12.ComponentDocument;
import gov.nist.scap.schema.scap.source.x12.ComponentRefDocument;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.prirolio.tools.ciscat.XXSLT;
import org.prirolio.tools.ciscat.assessment.BaseChecklist;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.core.session.SessionConfig;
import org.prirolio.tools.ciscat.database.jdbc.DatabaseConnection;
import org.prirolio.tools.ciscat.listener.ChecklistListener;
import org.prirolio.tools.ciscat.handlers.ConnectionInfo;
import org.prirolio.tools.ciscat.listener.FailureHandler;
import org.prirolio.tools.ciscat.listener.ResultReporter;
import org.prirolio.tools.ciscat.core.InteractiveValue;
import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.impl.common.vmware.VMwareConnectionManager;
import org.prirolio.tools.ciscat.scap.connection.ConnectionProvider;
import org.prirolio.tools.ciscat.impl.scap12.api.Checklist;
import org.prirolio.tools.ciscat.impl.scap12.values.ValueRegistry;
import org.prirolio.tools.ciscat.model.Profile;
import org.prirolio.tools.ciscat.api.ResultContext;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.prirolio.tools.ciscat.util.session.SessionManager;
import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class Scap12Checklist extends BaseChecklist implements Checklist {
	private Logger logger = LogManager.getLogger("org.prirolio.tools.ciscat.impl.scap12");

	private DataStream datastream;
	private ResultReporter reporter;
	private ConnectionInfo connectionInfo;
	/**
	 * Stays null when the referenced component carries no Benchmark; getProfiles checks for that
	 * case.
	 */
	private BenchmarkDocument.Benchmark benchmark = null;
	/**
	 * Key used for every ValueRegistry lookup, for the SessionManager session lookup and inside
	 * the getDescription XPath.
	 */
	private String benchmarkId;

	/**
	 * Filled lazily by getOvalResults from ChecklistRegistry and then reused.
	 */
	private OvalResultsDocument.OvalResults ovalResults = null;

	/**
	 * Replaced on each evaluate; every rule is handed this same object before it is evaluated.
	 */
	private TestResultType testResult = null;

	/**
	 * Keyed by profile id. When a tailoring profile shadows a benchmark profile, only the
	 * tailoring version is stored under that id.
	 */
	private Map profiles;
	/**
	 * Id of the first non-abstract benchmark profile in document order, or null if every benchmark
	 * profile is abstract.
	 */
	private String defaultProfileId = null;
	private ScapProfile selectedProfile;
	/**
	 * Profile ids in insertion order; loadProfiles initializes profiles in this order and
	 * getProfileOrder exposes the same list.
	 */
	private LinkedList profileOrder = new LinkedList();

	/**
	 * Null until checkInteractiveValues finds at least one interactive value.
	 */
	private ArrayList interactiveValues;
	/**
	 * Sorted by rule id in natural String order, so evaluate and reportResults visit rules in
	 * ascending id order; tailor rebuilds it.
	 */
	private ConcurrentSkipListMap rules = new ConcurrentSkipListMap();

	private FailureHandler failureHandler;
	private boolean cpeValid = true;

	/**
	 * Only ever set to true, by checkInteractiveValues.
	 */
	private boolean hasInteractiveValues = false;

	/**
	 * Holds the id of the matching xccdf:Value, not the URL itself; the connection string is read
	 * later from that Value's handler through getValue(). esxiConnection works the same way.
	 */
	private String jdbcUrl = null;
	private String esxiConnection = null;

	//
	//  SCAP 1.2 allows the data-stream to contain multiple tailorings. 
	//  Use this list to aggregate them.
	//
	private ArrayList tailorings = new ArrayList();

	//
	//  Constructor
	//
	public Scap12Checklist(Datastream d, ComponentRefDocument.ComponentRef ref) {
		// The component lookup below uses the collection reached through the datastream passed
		// here.
		super(d, ref);
		
		ComponentDocument.Component component;
		logger.info("Scap12Checklist::Constructor (datastream, componentref)");
		
		// Resolves the component that the component-ref's href points to within the data-stream
		// collection.
		component = d.getCollection().findComponent(ref.getHref());
		
		// Without a Benchmark in the component, benchmark and benchmarkId stay null, and most
		// later methods need a benchmark.
		if (component.isSetBenchmark()) {
			benchmark = component.getBenchmark();
			benchmarkId = benchmark.getId();
			logger.info("Scap12Checklist::Constructor -- _benchmark.getId()  --> " + benchmark.getId());
			logger.info("Scap12Checklist::Constructor -- _benchmark.getId2() --> " + benchmark.getId2());
		}
	}

	//
	//  Get the Benchmark Id
	//
	@Override
	public final String getBenchmarkId() {
		return benchmarkId;
	}

	//==========================================
	//=== Method to instantiate the profiles ===
	//==========================================
	public final void loadProfiles() {
		//
		//  Initialize a list to hold all Profiles (from the benchmark and/or the collection's tailoring)
		//
		ArrayList allTailoringProfiles = new ArrayList();

		//
		//  Get profiles from all tailorings and add them to the list
		//
		if (tailorings.size() > 0) {
			logger.info("Scap12Collection contains one or more Tailoring(s)...");

			// Profiles from all added tailorings are flattened into one list, in the order the
			// tailorings were added.
			for (Iterator it = tailorings.iterator(); it.hasNext();) {
				TailoringType tailoring = (TailoringType)it.next();
				ProfileType[] tailoringProfileArray = tailoring.getProfileArray();
				for (int i = 0; i < tailoringProfileArray.length; i++) {
					allTailoringProfiles.add(tailoringProfileArray[i]);
				}
			}
		}
		//
		//  Get profiles from the attached benchmark and add them to the list of profiles
		//
		ProfileType[] profArray = benchmark.getProfileArray();
		// Sized to the benchmark's profile count; tailoring-only profiles can make the map grow
		// past that.
		profiles = new ConcurrentHashMap(profArray.length);
		ProfileType profile;
		for (int i = 0; i < profArray.length; i++) {
			profile = profArray[i];
			String benchProfId = profile.getId();
			boolean isShadowed = false;

			//
			//  See if any Profiles are used by Tailorings
			//
			for (Iterator it = allTailoringProfiles.iterator(); it.hasNext();) {
				ProfileType tailoringProfile = (ProfileType)it.next();
				String tailoredProfileId = tailoringProfile.getId();
				String tailoredExtendsId = "NONE";
				if (tailoringProfile.isSetExtends()) {
					tailoredExtendsId = tailoringProfile.getExtends();
				}

				// A tailoring profile shadows a benchmark profile only when both its id and its
				// extends attribute equal the benchmark profile id, ignoring case. For example, id
				// "P1" extending "P1" shadows benchmark "p1", but id "P2" extending "P1" does not
				// and is added by the loop below.
				if (tailoredProfileId.equalsIgnoreCase(benchProfId) && tailoredExtendsId.equalsIgnoreCase(benchProfId)) {
					logger.info("Scap12Checklist -- Profile ID '" + benchProfId + "' is being SHADOWED in a Tailoring...");
					isShadowed = true;

					//
					//  If Profile is shadowed, add the shadowing Profile
					//
					profileOrder.add(tailoredProfileId);
					profiles.put(tailoredProfileId, new ScapProfile(this, tailoringProfile, true));
				}
			}

			// Unshadowed benchmark profiles keep their own ScapProfile under their own id.
			if (!isShadowed) {
				logger.info("Scap12Checklist -- Profile ID '" + benchProfId + "' is __NOT__ being SHADOWED in a Tailoring...");
				profileOrder.add(benchProfId);
				profiles.put(benchProfId, new ScapProfile(this, profile));
			}

			// Adds tailoring profiles not yet listed. Because this runs inside the benchmark loop,
			// they land right after the first benchmark profile: benchmark A and B with tailoring
			// A (extends A) and T give the order A, T, B.
			for (Iterator it = allTailoringProfiles.iterator(); it.hasNext();) {
				ProfileType tailoringProfile = (ProfileType)it.next();
				String tailoredProfileId = tailoringProfile.getId();
				if (!profileOrder.contains(tailoredProfileId)) {
					profileOrder.add(tailoredProfileId);
					profiles.put(tailoredProfileId, new ScapProfile(this, tailoringProfile, true));
				}
			}
			
			// The default is picked from the benchmark profile, even when a tailoring shadows it;
			// the shadowing profile is then stored under that same id.
			if ((defaultProfileId == null) && !profile.getAbstract()){
				defaultProfileId = benchProfId;
			}
		}
		
		// Initialization is a separate pass, so every profile is already in the map before any
		// profile's initialize runs.
		Iterator pIter = profileOrder.iterator();
		while (pIter.hasNext()){
			String profileId = (String) pIter.next();
			((ScapProfile)profiles.get(profileId)).initialize();
		}
	}

	//===========================================
	//=== Method to get all profiles          ===
	//===========================================
	@Override
	public final Map getProfiles() {
		if (benchmark != null)
			return profiles;
		else
			return Collections.emptyMap();
	}

	//=====================================
	//=== Method to select a profile    ===
	//===   and detect the connection   ===
	//===   values of the benchmark     ===
	//=====================================
	@Override
	public final void selectProfileFor(Profile profile) {
		// The profile is accepted only if it is a ScapProfile whose id is a key of the map;
		// otherwise any earlier selection is kept. The connection detection below runs either way.
		if ((profiles != null) && (profile != null) && (profile instanceof ScapProfile)) {
			if (profiles.containsKey(profile.getId())) {
				selectedProfile = (ScapProfile)profile;
			}
		}
		
		// Regular expressions on the Value @id, so an id such as "db_jdbc.url" or
		// "host_esxi.connection" matches; the first match in the benchmark is taken.
		String xpathQueryForJdbcExpr = "//xccdf:Value[ matches(@id, '.*_jdbc\\.url$') ]";
		String xpathQueryForEsxiConnectionExpr = "//xccdf:Value[ matches(@id, '.*_esxi\\.connection$') ]";
		NamespaceContext nsContext = new NamespaceContext();
		Node jdbcUrlNode = XPathUtilities.selectNode(this.benchmark.getDomNode(), xpathQueryForJdbcExpr, nsContext);
		Node esxiConnectionNode = XPathUtilities.selectNode(this.benchmark.getDomNode(), xpathQueryForEsxiConnectionExpr, nsContext);
		// A JDBC Value takes priority; the ESXi Value is only examined when no JDBC Value is
		// present.
		if(jdbcUrlNode != null){
			try {
				ValueDocument valueDocument = ValueDocument.Factory.parse(jdbcUrlNode);
				jdbcUrl = valueDocument.getValue().getId2();
				logger.info("Xccdf12Checklist::shouldDisplayTestConnectionButton -- JDBC.URL xccdf:Value FOUND in benchmark @id = '" + jdbcUrl +  "'...");
			} catch (XmlException ex) {
				logger.warn("Xccdf12Checklist::shouldDisplayTestConnectionButton -- Exception parsing JDBC URL Value Node...", ex);
			}
		}else if(esxiConnectionNode != null){
			try {
				ValueDocument valueDocument = ValueDocument.Factory.parse(esxiConnectionNode);
				esxiConnection = valueDocument.getValue().getId2();
				logger.info("Xccdf12Checklist::shouldDisplayTestConnectionButton -- ESXI.CONNECTION xccdf:Value FOUND in benchmark @id = '" + esxiConnection +  "'...");
			} catch (XmlException ex) {
				logger.warn("Xccdf12Checklist::shouldDisplayTestConnectionButton -- Exception parsing ESXI CONNECTION Value Node...", ex);
			}
		}else{
			logger.info("Xccdf12Checklist::shouldDisplayTestConnectionButton -- No JDBC.URL/ESXI.CONNECTION xccdf:Value in benchmark...");
		}
	}

	//=================================================
	//=== Method to add this profile tailoing to a  ===
	//===   checklist                               ===
	//=================================================
	public final void addTailoring(TailoringType tt) {
		// Tailorings are only read by loadProfiles, so they must be added before it runs.
		tailorings.add(tt);
		logger.info("Added <Tailoring> id '" + tt.getId() + "' to checklist '" + benchmarkId + "'");
	}

	//==============================================
	//=== Method to register the values and      ===
	//===   load the cpe dictionaries            ===
	//==============================================
	@Override
	public final void loadComponents() {
		SessionManager sessionManager = SessionManager.getInstance();
		sessionManager.register(this);
		// The checklist is registered with the session manager before the connection info is
		// applied and the values are registered. The remote session is looked up afterwards by
		// benchmark id.
		applyConnectionInfo(connectionInfo);

		//
		//  Register values
		//
		ValueRegistry.getInstance().registerValues(this);

		// Loads every CPE dictionary known to ChecklistRegistry, not only those used by this
		// benchmark.
		Map cpeDictionaries = ChecklistRegistry.getInstance().getCpeDictionaries();
		Iterator it = cpeDictionaries.values().iterator();
		while (it.hasNext()){
			CpeDictionary cpeDictionary = (CpeDictionary) it.next();
			cpeDictionary.load();
		}

		logger.info("Xccdf12Checklist::loadComponents -- Determining if a session is required...");
		// May be null; populateTestResult only adds the remote session fact when a session was
		// found.
		remoteSession = sessionManager.getSession(benchmarkId);
	}

	//
	//  Rule maps are not provided for SCAP 1.2 checklists
	//
	@Override
	public final ConcurrentHashMap getRuleMap() {
		// Callers get null; this class keeps its tailored rules in the sorted rules map.
		return null;
	}

	//===========================================
	//== Method returns the selected profile   ==
	//===========================================
	@Override
	public final Profile getSelectedProfile() {
		// Null until selectProfileFor accepts a profile.
		return selectedProfile;
	}

	//================================================
	//== Method returns the default profile         ==
	//================================================
	@Override
	public final Profile getDefaultProfile() {
		// Goes through getProfile, so a default id that is no longer a key can still resolve by
		// title, or yield null. Without a default id (every profile abstract) the result is null.
		return defaultProfileId == null ? null : getProfile(defaultProfileId);
	}

	//================================================
	//== Method to get the array list of profiles   ==
	//================================================
	@Override
	public final LinkedList getProfileOrder() {
		// Returns the list itself, so changes made by a caller change this checklist's profile
		// order.
		return profileOrder;
	}

	//================================================
	//== Method to return profile objects by id     ==
	//================================================
	@Override
	public final ScapProfile getProfile(String id) {
		// An exact id match wins.
		if (profiles.containsKey(id)) {
			return (ScapProfile)profiles.get(id);
		}

		// Fallback: the first profile whose title equals the argument ignoring case. The map has
		// no defined iteration order, so with duplicate titles the match is not predictable.
		Iterator iter = profiles.values().iterator();
		while (iter.hasNext()) {
			ScapProfile prof = (ScapProfile)iter.next();
			if (prof.getTitle().equalsIgnoreCase(id)) {
				logger.info("Scap12Checklist::getProfile -- Found profile via title...");
				return prof;
			}
		}
		// Neither an id nor a title matched.
		logger.warn("Profile ID " + id + " does not exist.");
		return null;
	}

	//============================================
	//=== Method to set the datastream         ===
	//============================================
	@Override
	public final void setDatastream(DataStream d) {
		datastream = d;
	}

	//============================================
	//=== Method to set the reporter           ===
	//============================================
	@Override
	public final void setReporter(ResultReporter r) {
		reporter = r;
	}

	//============================================
	//=== Method to return the reporter        ===
	//============================================
	@Override
	public final ResultReporter getReporter() {
		return reporter;
	}

	//============================================
	//=== Method to set the CiscatConnectionInfo
	//============================================
	@Override
	public final void setConnectionInfo(ConnectionInfo ciscatConnectionInfo) {
		// loadComponents passes this value to applyConnectionInfo, so it has to be set before that
		// call.
		connectionInfo = ciscatConnectionInfo;
	}

	//==============================================
	//=== Listeners are not used by this
	//===   checklist component
	//==============================================
	@Override
	public final void onEvent(ChecklistListener l) {
	}

	//=======================================================
	//=== Method to return the result context object      ===
	//=======================================================
	public final ResultContext getResultContext() {
		return resultContext;
	}

	//==== Method to get array list of the interactive values ====//
	@Override
	public final ArrayList getInteractiveValues() {
		// Null until checkInteractiveValues has found interactive values.
		return interactiveValues;
	}

	//=========================================
	//=== Method to process interactive    ===
	//===    values                        ===
	//=========================================
	@Override
	public final void processInteractiveValues() {
		logger.info("START -- Scap12Checklist::processInteractiveValues");
		
		// Does nothing unless checkInteractiveValues has built a non-empty list.
		if ( (interactiveValues != null) && (interactiveValues.size()  > 0) ){
			Iterator iter = interactiveValues.iterator();

			while (iter.hasNext()) {
				InteractiveValue iv = (InteractiveValue) iter.next();
				
				String value = iv.getUserValue();
				String defaultValue = iv.getDefaultValue();
				logger.info("Scap12Checklist::processInteractiveValues --   Value = " + value);
				logger.info("Scap12Checklist::processInteractiveValues -- Default = " + defaultValue);

				// A null or empty answer from the user falls back to the value's default before it
				// is applied.
				if ((value == null) || value.length() == 0) {
					iv.setUserValue(defaultValue);
				}
				ValueRegistry vr = ValueRegistry.getInstance();
				// The handler is found by benchmark id plus the interactive value's id, the same
				// pair checkInteractiveValues used to build the list.
				ValueHandler localvh = vr.getValueHandler(this.benchmarkId, iv.getId());
				localvh.applyInteractiveValue(iv);
			}
		}
		logger.info("END -- Scap12Checklist::processInteractiveValues");
	}

	//====================================================
	//=== Method returns true if  interactive values
	//===   are present
	//====================================================
	@Override
	public final boolean isInteractiveValuesPresent() {
		// Reflects the last checkInteractiveValues call that found interactive values.
		return hasInteractiveValues;
	}

	//=========================================
	//=== Method to set the failure handler ===
	//=========================================
	@Override
	public final void setFailureHandler(FailureHandler fh) {
		// Must be set before validateChecklistCpe, which calls it when the platform check does not
		// pass.
		failureHandler = fh;
	}

	//==============================================
	//=== Method to validate that the checklist   ===
	//===   cpe element is satisfied.             ===
	//==============================================
	@Override
	public final boolean validateChecklistCpe() {
		logger.info("Scap12Checklist::validateChecklistCpe -- START...");
		ValueRegistry vr = ValueRegistry.getInstance();
		ResultEnumType.Enum er = vr.evaluatePlatform(benchmark);
		// Only PASS counts as valid; any other platform result calls the failure handler.
		cpeValid = (ResultEnumType.PASS == er);
		if (!cpeValid) {
			failureHandler.handle();
		}

		return cpeValid;
	}

	//================================================
	//== Method returns the description for this     ==
	//==   benchmark                                ==
	//================================================
	@Override
	public final String getDescription() {
		// Reads from the whole collection document and not from the benchmark node, selecting the
		// Benchmark whose @id equals benchmarkId.
		Document doc = resultContext.getCollection().getDocument();
		NamespaceContext nsContext = new NamespaceContext();
		String descriptionPath = "//xccdf:Benchmark[@id='"+benchmarkId+"']/xccdf:description";
		Node descriptionNode = XPathUtilities.selectNode(doc, descriptionPath, nsContext);
		if(descriptionNode != null){
			String description = descriptionNode.getTextContent();
			String trimmedDescription = description.trim();
			// Trims, then replaces each newline plus the whitespace after it with one space:
			// "First line\n    second line" becomes "First line second line".
			return trimmedDescription.replaceAll("\\n\\s+", " ");
		}
		// Returned when the benchmark has no description element.
		return "SCAP 1.2 Checklist -- No Description Provided";
	}

	//================================================
	//== Method returns the title for this           ==
	//==   benchmark                                ==
	//================================================
	@Override
	public final String getTitle() {
		TextType tt[] = benchmark.getTitleArray();
		if (tt.length > 0) {
			// toString yields the title's XML text; the substring between the first ">" and the
			// first "</" is the plain title, so "<xml-fragment>My Title</xml-fragment>" gives "My
			// Title".
			String xmlBenchmarkTitle = tt[0].toString();
			return xmlBenchmarkTitle.substring(xmlBenchmarkTitle.indexOf(">") + 1, xmlBenchmarkTitle.indexOf("</"));
		}
		return "No Title Found. Checklist Id - " + benchmarkId;
	}

	//================================================
	//== Method returns the Benchmark               ==
	//================================================
	@Override
	public final BenchmarkDocument.Benchmark getBenchmark() {
		return benchmark;
	}

	//================================================
	//== Method returns true/false based on the     ==
	//==   scan having <value> which for database  ==
	//==   tests would indicate a "jdbc.url" value ==
	//================================================
	@Override
	public final boolean shouldDisplayTestButton() {
		
		logger.info("Scap12Checklist::shouldDisplayTestConnectionButton - [START]");
		// jdbcUrl and esxiConnection are only set by selectProfileFor, so this stays false until a
		// profile has been selected.
		if(jdbcUrl != null){
			logger.info("Scap12Checklist::shouldDisplayTestConnectionButton - [ END ] - Found JDBC Connection");
				
			return true;
		}
		
		if(esxiConnection != null){
			logger.info("Scap12Checklist::shouldDisplayTestConnectionButton - [ END ] - Found ESXi Connection");
			return true;
		}
		
		logger.info("Scap12Checklist::shouldDisplayTestConnectionButton - [ END ] - Neither JDBC nor ESXi Connection");
		return false;
	}

	//================================================
	//== Method to test if the connection string    ==
	//==   is valid via the resultant status code   ==
	//================================================
	@Override
	public final int testConnection() {
		// Return codes: 0 when no connection Value or handler exists or the JDBC connection is
		// valid, 500 when the ESXi connection is up, -500 when it is not. JDBC failures come out
		// as SQLException.
		try {
			ValueRegistry vr = ValueRegistry.getInstance();
			logger.info("Start -- Scap12Checklist::testConnection");
			if(jdbcUrl != null){
				// The Value id found in the benchmark names the handler; the handler's current
				// value is the connection string.
				ValueHandler cvh = vr.getValueHandler(benchmarkId, jdbcUrl);
				if (cvh != null) {
					DatabaseConnection conn = vr.getConnection(cvh.getValue(), false);
					if (conn == null) {
						logger.warn("Scap12Checklist::testConnection -- Unable to get valid JDBC connection.");
						// 9999 is the vendor error code given to the SQLException when no
						// connection object could be obtained.
						throw new SQLException("CIS-CAT was unable to determine the database engine for its connection", "Unknown SQLState", 9999);
					} else if (!conn.isValid()) {
						throw new SQLException("The database connection is not valid", "08006");
					}
				}
			}else if(esxiConnection != null){
				ValueHandler cvh = vr.getValueHandler(benchmarkId, esxiConnection);
				if (cvh != null) {
					VMwareConnectionManager vmwareConnection = VMwareConnectionManager.getInstance();
					vmwareConnection.initialize();
					PowerCLIUtilities pc = vmwareConnection.getPowerCLI(cvh.getValue());
					// A missing PowerCLI object counts as not connected.
					if( pc != null && pc.IsConnected()){
						return 500;
					}else{
						return -500;
					}
				}
			}
			logger.info("END -- Scap12Checklist::testConnection");
			// Also reached when no handler exists for the connection Value.
			return 0;
		} catch (Throwable ex) {
			// Rethrows the original Throwable unchanged, SQLException included, without this
			// method declaring checked exceptions.
			throw sneakyThrow(ex);
		}
	}

	//========================================================================
	//=== Method to parse the tailoring selections and determine if action ===
	//===   values are present for substitution                            ===
	//=========================================================================
	@Override
	public final void checkInteractiveValues() {
		ValueRegistry vr = ValueRegistry.getInstance();
		// Values are loaded from the benchmark first, so getValues returns this benchmark's
		// handlers.
		vr.loadValues(benchmark);
		int ivCount = 0;
		
		ValueRegistry v = ValueRegistry.getInstance();
		ConcurrentHashMap cvMap = v.getValues(this.benchmarkId);
		// First pass only counts interactive handlers, so the list below can be created with the
		// exact capacity.
		if (cvMap != null) {
			Iterator it = cvMap.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				ValueHandler localvh = (ValueHandler) cvMap.get(key);
				if (localvh.isInteractive()) {
					hasInteractiveValues = true;
					ivCount++;
				}
			}
		}

		// Second pass converts each interactive handler into an InteractiveValue, in the map's
		// iteration order.
		if (hasInteractiveValues) {
			interactiveValues = new ArrayList(ivCount);
			ValueRegistry v1 = ValueRegistry.getInstance();
			ConcurrentHashMap valueMap = v1.getValues(this.benchmarkId);
			for (Iterator it = valueMap.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				ValueHandler localComponentValue = (ValueHandler) valueMap.get(key);
				if (localComponentValue.isInteractive()) {
					interactiveValues.add(((ValueHandler) valueMap.get(key)).toInteractiveValue());
				}
			}
		}
	}

	//========================================================
	//=== Method to apply the tailoring of the selected    ===
	//===  profile and collect its selected rules          ===
	//========================================================
	@Override
	public final void tailor() {
		logger.info("Start -- Scap12Checklist::tailor");
		// Rules from any earlier tailoring are dropped before rebuilding.
		rules.clear();

		// The three helpers read selectedProfile directly, so a profile must be selected before
		// tailor. Set values, then complex values, then refine values are applied to the shared
		// handlers.
		processSetValues();
		processSetComplexValues();
		processRefineValues();

		//
		//  See if a profile should be returned for tailoring
		//
		if (selectedProfile != null) {

			ConcurrentHashMap profileRuleMap = selectedProfile.getRuleMap();
			
			Iterator iterator = profileRuleMap.keySet().iterator();
			while ( iterator.hasNext() ){
				String ruleId = (String) iterator.next();
				ScapRule rule = (ScapRule) profileRuleMap.get(ruleId);
				
				// Only rules that report applying to this benchmark id go into the evaluation map.
				if (rule.appliesTo(benchmarkId)) {
					rules.put(ruleId, rule);
				}
			}

			logger.info("Xccdf12Checklist::tailor -- BEGIN: initializing objects...");
			ChecklistRegistry registry = ChecklistRegistry.getInstance();
			// Registry objects are initialized only when a profile was selected.
			registry.initializeObjects();
			logger.info("Xccdf12Checklist::tailor -- END: initializing objects...");
		}
		logger.info("END -- Scap12Checklist::tailor");
	}

	//========================================================
	//=== Method to process tailoring set values ===
	//========================================================
	private final void processSetValues() {
		logger.info("Start -- Scap12Checklist::processSetValues");

		//
		//  If a profile was returned, determine if there is
		//    any tailoring to apply
		//
		ArrayList setValues = selectedProfile.getSetValues();
		if ( (setValues == null) || (setValues.size() <= 0) ) {
//No logging here: selected profile does not have set-value elements
		} else {
			Iterator iter = setValues.iterator();
			while (iter.hasNext()) {
				ProfileSetValueType st = (ProfileSetValueType) iter.next();
				ValueRegistry vr = ValueRegistry.getInstance();
				
				// An idref with no registered handler for this benchmark is skipped without
				// notice.
				if (vr.getValues(this.benchmarkId).containsKey(st.getIdref())) {
					ValueHandler vh = (ValueHandler) vr.getValues(this.benchmarkId).get(st.getIdref());
					vh.setValue(st.getStringValue());
				}
			}
		}
		logger.info("End -- Scap12Checklist::processSetValues");
	}

	//========================================================
	//=== Method to process tailoring SET-COMPLEX-VALUE values ===
	//========================================================
	private final void processSetComplexValues() {
		logger.info("Start -- Scap12Checklist::processSetComplexValues");

		//
		//  If a profile was returned, determine if there is
		//    any tailoring to apply
		//
		ArrayList complexValues = selectedProfile.getSetComplexValues();
		if ( (complexValues == null) || (complexValues.size() <= 0) ) {
//No logging here: selected profile does not have set-complex-value elements
		} else {
			Iterator iter = complexValues.iterator();
			while (iter.hasNext()) {
				ProfileSetComplexValueType st = (ProfileSetComplexValueType) iter.next();
				ValueRegistry vr = ValueRegistry.getInstance();
				if (vr.getValues(this.benchmarkId).containsKey(st.getIdref())) {
					ValueHandler vh = (ValueHandler) vr.getValues(this.benchmarkId).get(st.getIdref());
					// The whole item array is passed, so the handler receives every item of the
					// complex value at once.
					vh.setComplexValue(st.getItemArray());
				}
			}
		}
		logger.info("End -- Scap12Checklist::processSetComplexValues");
	}

	//========================================================
	//=== Method to process tailoring REFINE-VALUE values ===
	//========================================================
	private final void processRefineValues() {
		logger.info("Start -- Scap12Checklist::processRefineValues");

		//
		//  If a profile was returned, process any refine-value elemnts
		//
		ArrayList refineValues = selectedProfile.getRefineValues();
		
		if ( (refineValues == null) || (refineValues.size() <= 0) ) {
//No logging here: selected profile does not have refine-value elements
		} else {
			Iterator iter = refineValues.iterator();
			while (iter.hasNext()) {
				ProfileRefineValueType prvt = (ProfileRefineValueType) iter.next();
				ValueRegistry vr = ValueRegistry.getInstance();
				ValueHandler vh = (ValueHandler) vr.getValues(this.benchmarkId).get(prvt.getIdref());
				// The handler receives the selector and operator from the refine-value.
				vh.refine(prvt.getSelector(), prvt.getOperator());
			}
		}
		logger.info("End -- Scap12Checklist::processRefineValues");
	}

	//========================================================
	//=== Method to evaluate the rules in a checklist.
	///   Evaluation can only take place after the         ===
	//===   associated components are made available       ===
	//========================================================
	@Override
	public final void evaluate() {
		logger.info("Start -- Scap12Checklist::evaluate");
		logger.info("Scap12Checklist::evaluate -- Checklist Id = " + benchmarkId);
		logger.info("Scap12Checklist::evaluate --   Profile Id = " + (selectedProfile != null ? selectedProfile.getId() : null));

		if (selectedProfile != null) {

			//
			//  Cleanup before re-filling TestResult
			//
			for (int i = benchmark.sizeOfTestResultArray() - 1; i >= 0; i--) {
				logger.info("Scap12Checklist::evaluate -- Removing TestResult at index " + i);
				benchmark.removeTestResult(i);
			}

			// A new TestResult is created and filled with target metadata before any rule runs.
			testResult = benchmark.addNewTestResult();
			populateTestResult(testResult);

			int ruleCounter = 1;
			int totalWeight = 0;
			int weightScored = 0;
			int numSelectedRules = 0;

			//
			//  Get number of rules to be evaluated
			//
			Iterator iter = rules.values().iterator();
			while (iter.hasNext()) {
				ScapRule r = (ScapRule) iter.next();
				if (r.isSelected()) {
					numSelectedRules++;
				}
			}
			reporter.setRuleCount(numSelectedRules);

			//
			//  Evaluate each rule
			//
			if (numSelectedRules > 0) {
				// Every rule in the map is prepared and evaluated, but only selected rules update
				// progress, status, the counter and the score.
				iter = rules.values().iterator();
				while (iter.hasNext()) {
					ScapRule rule = (ScapRule) iter.next();
					// intValue() drops any fractional part of the weight.
					int weight = rule.getWeight().intValue();
					Date start, end;

					logger.info("Scap12Checklist::evaluate -- Starting evaluation of Rule '" + rule.getTitle() + "'...");
					if (rule.isSelected()) {

						//
						//  Set reporter
						//
						reporter.setProgress(ruleCounter, rule.getTitle());
					}

					//
					//  Associate the test result with the rule
					//
					rule.setTestResult(testResult);

					//
					//  Start/End timestamps for the reporter
					//
					rule.prepare();
					// The start time is taken after prepare, so the reported time covers only
					// evaluate.
					start = new Date();

					// The result is stored on the rule so reportResults can log it later.
					ResultEnumType.Enum xccdfResult = rule.evaluate();
					rule.setResult(xccdfResult);
					end = new Date();

					if (rule.isSelected()) {

						//
						//  Set Result and Start/End in Reporter
						//
						CiscatUtilities.getInstance();
						reporter.setStatus(CiscatUtilities.describeEnumeration(xccdfResult));
						reporter.setTimes(start, end);
					}

					// ruleCounter starts at 1 and advances only for selected rules, giving 1-based
					// progress positions.
					if (rule.isSelected()) {
						ruleCounter++;
						// Only rules with role FULL add to the weights; other roles are evaluated
						// but not scored.
						if (rule.getRole() == RoleEnumType.FULL) {

							//
							//  Inforamtional rules don't delve into weighting
							//    hence score calculation
							//
							totalWeight += weight;
							if (xccdfResult == ResultEnumType.PASS) {

								//
								// The rule passed: add its weight to score
								//
								weightScored += weight;
							}
						}
					}
				}
				// The end time is recorded before the score is added.
				testResult.setEndTime(new GregorianCalendar());
				double composite_score = 0;

				//
				//  If no rules scored, then score == 0.0
				//
				if (weightScored > 0) {
					// Percentage of FULL-role weight that passed: weights 1, 1 and 2 with the
					// rules of weight 1 and 2 passing give 3 / 4 * 100 = 75.0. weightScored above
					// 0 implies totalWeight above 0, so the division is never by zero.
					composite_score = ((double)weightScored / (double)totalWeight * 100.0D);
				} else {

					//
					//  Score == 0
					//
				}

				// The score is written as the string form of the double, e.g. "75.0" or "0.0".
				testResult.addNewScore().setStringValue(String.valueOf(composite_score));
			} else {
				// With no selected rules the TestResult gets neither an end time nor a score.
				logger.info("Scap12Checklist::evaluate -- There are NO selected rules for profile id --> " + selectedProfile.getId());
			}
		}

		logger.info("END -- Scap12Checklist::evaluate");
	}

	//========================================================
	//=== Method to log the results of the rule
	//===   evaluation.
	//========================================================
	@Override
	public final void reportResults() {
		logger.info("Start -- Scap12Checklist::reportGeneration");

		String ruleId;
		ScapRule rule;
		
		// The key set of the skip-list map iterates in ascending rule id order.
		NavigableSet keySet = rules.keySet();

		Iterator iter = keySet.iterator();
		while (iter.hasNext()) {
			ruleId = (String) iter.next();
			rule = (ScapRule) rules.get(ruleId);
			
			// Calls getResult on every rule, so evaluate must have run first.
			logger.info("Scap12Checklist::reportGeneration -- " + rule.getId() + " | " + rule.getTitle() + " | " + rule.getResult().toString() + " | " + rule.getResultMessage());
		}
		logger.info("END -- Scap12Checklist::reportGeneration");
	}

	//========================================================
	//=== Method to set the start timestamp
	//========================================================
	private Date startTime;

	@Override
	public final void markStart() {
		// Must be called before markEnd, which reads startTime.
		startTime = new Date();
	}

	//========================================================
	//=== Method to set the end timestamp
	//========================================================
	@Override
	public final void markEnd() {
		// Reports the time from markStart to now.
		reporter.setElapsedTime(startTime, new Date());
	}

	//========================================================
	//=== Method to return the datastream associated with
	//===   this component
	//========================================================
	@Override
	public final DataStream getDatastream() {
		return datastream;
	}

	//====================================================
	//===   Method returns the oval result object
	//====================================================
	@Override
	public final OvalResultsDocument.OvalResults getOvalResults() {
		// The registry is asked until it returns a non-null result, which is then cached.
		if (ovalResults == null) {
			ChecklistRegistry registry = ChecklistRegistry.getInstance();
			ovalResults = registry.getOvalResults();
		}
		return ovalResults;
	}

	//========== Method to populate the testresult object with metadata ==========//
	private void populateTestResult(TestResultType testResult) {
		// String.replace changes every "benchmark" in the id, so "xccdf_org.example_benchmark_Foo"
		// becomes "xccdf_org.example_testresult_Foo".
		testResult.setId(benchmark.getId().replace("benchmark", "testresult"));
		testResult.setStartTime(new GregorianCalendar());
		// The test system is the application's CPE message text.
		testResult.setTestSystem(CiscatUtilities.getInstance().getMessage("application.CPE"));

		testResult.setVersion(benchmark.getVersion().getStringValue());

		BenchmarkReferenceType ref = testResult.addNewBenchmark();
		ref.setHref(getBenchmarkHref());
		ref.setId(benchmark.getId());

		String benchmarkTitle = getTitle();
		testResult.addNewTitle().setStringValue(benchmarkTitle);
		testResult.addNewRemark().setStringValue("SCAP 1.2 Datastream Collection Evaluation of Checklist");

		CiscatUtilities.getInstance();
		String userName = CiscatUtilities.getSystemProperty("user.name");
		IdentityType identity = testResult.addNewIdentity();
		// The identity is always marked authenticated; privilege depends on the XXSLT check for
		// the current user name.
		identity.setAuthenticated(true);
		if (XXSLT.isUserPrivileged(userName)) {
			identity.setPrivileged(true);
		} else {
			identity.setPrivileged(false);
		}
		identity.setStringValue(userName);

		testResult.addNewProfile().setIdref(selectedProfile.getId());
		testResult.addNewTarget().setStringValue(CiscatUtilities.getInstance().getHostname());
		testResult.addNewTargetAddress().setStringValue(XXSLT.getSystemIP());
		TargetFactsType tft = testResult.addNewTargetFacts();
		// Facts taken from the application's message lookup.
		addConfigFact(tft, "application.acronym");
		addConfigFact(tft, "application.version");
		addConfigFact(tft, "application.CPE");

		// Facts taken from Java system properties of the running process.
		addSystemFact(tft, "java.vendor");
		addSystemFact(tft, "java.version");
		addSystemFact(tft, "java.vm.version");
		addSystemFact(tft, "java.class.path");
		addSystemFact(tft, "java.library.path");
		addSystemFact(tft, "user.language");
		addSystemFact(tft, "os.name");
		addSystemFact(tft, "os.arch");
		addSystemFact(tft, "os.version");
		addSystemFact(tft, "file.separator");
		addSystemFact(tft, "path.separator");
		addSystemFact(tft, "user.timezone");
		addSystemFact(tft, "user.name");
		addSystemFact(tft, "user.home");
		addSystemFact(tft, "user.dir");

		addFact(tft, "system.ip", XXSLT.getSystemIP());
		addFact(tft, "build.date", CiscatUtilities.getInstance().getCiscatBuildDateString());
		addFact(tft, "target.CPE", CiscatUtilities.getInstance().getTargetCpe());

		String s;
		// The machine name fact is added whenever the property is non-null, even when it is empty.
		if ((s = CiscatUtilities.getInstance().getUserProperty("user.assigned.machine.name")) != null) {
			addFact(tft, "user.assigned.machine.name", s);
		}
		// The primary identifier fact needs a non-empty value.
		if (((s = CiscatUtilities.getInstance().getUserProperty("system.identifier.ciscat.primary")) != null) && (s.length() > 0)) {
			addFact(tft, "system.identifier.ciscat.primary", s);
		}

		// The ESXi host name is derived from the connection string held by the ESXi Value's
		// handler.
		if (esxiConnection != null) {
			ValueRegistry vr = ValueRegistry.getInstance();
			ValueHandler cvh = vr.getValueHandler(this.benchmarkId, esxiConnection);
			if (cvh != null) {
				VMwareConnectionManager.getInstance();
				String hostInfo = VMwareConnectionManager.getVMHostName(cvh.getValue());
				addFact(tft, "esxi.vmhost", hostInfo);
			}
		}

		if (jdbcUrl != null) {
			//
			//  Capture the database_name key
			//
			String databaseName = "Unknown";
			// "Unknown" stays in place when the connection is not valid, and these facts are still
			// written.
			String databaseLocation = "Unknown";
			String instanceName = null;

			ValueRegistry vr = ValueRegistry.getInstance();
			ValueHandler cvh = vr.getValueHandler(this.benchmarkId, jdbcUrl);
			if (cvh != null) {
				ConnectionProvider provider = ValueRegistry.getInstance();
				DatabaseConnection conn = provider.getConnection(cvh.getValue(), false);
				if (conn != null) {
					try {
						if (conn.isValid()) {
							databaseName = conn.getDatabaseName();
							databaseLocation = conn.getDatabaseLocation();
							instanceName = conn.getInstanceName();
						}

						// The same name and location are also stored on the datastream.
						addFact(tft, "database.name", databaseName);
						addFact(tft, "database.location", databaseLocation);
						if (instanceName != null)
							addFact(tft, "instance.name", instanceName);

						datastream.setDatabaseName(databaseName);
						datastream.setDatabaseLocation(databaseLocation);
					} catch (SQLException ex) {
						// A failure here skips the remaining database facts and the datastream
						// update; the rest of the metadata is still built.
						logger.error("Scap12Checklist::createTestResultMetadata -- Exception retrieving database name: ", ex);
					}
				}
			}
		}

		// Only a session whose configuration says it is remote adds the remote.session fact.
		if (remoteSession != null) {
			SessionConfig sc = remoteSession.getSessionConfig();
			if (sc != null) {
				if (sc.isRemote()) {
					addFact(tft, "remote.session", sc.getDescription());
				}
			}
		}

		ConcurrentHashMap values = ValueRegistry.getInstance().getValues(this.benchmarkId);
		if ( ( values != null ) && (values.size() > 0) ) {
			// Copying into a TreeMap sorts the handlers by key, so the set-value elements come out
			// in key order.
			SortedMap sorted = Collections.synchronizedSortedMap(new TreeMap(values));
			if (sorted == null) {
				return;
			}
			Set keys = sorted.keySet();
			// A synchronized sorted map has to be locked by hand while it is iterated, and this
			// block does that.
			synchronized (sorted) {
				for (Iterator it = keys.iterator(); it.hasNext();) {
					Object mapKey = it.next();
					ValueHandler cv = (ValueHandler) sorted.get(mapKey);
					// Each value is written as a set-value element with its current value and is
					// also stored in XXSLT.values under its id.
					ProfileSetValueType psvt = testResult.addNewSetValue();
					String idref = cv.getId();
					String theValue = cv.getValue();
					logger.info("Scap12Checklist::createTestResultMetadata -- Creating <set-value> for value_id --> " + idref + " :: " + theValue);
					psvt.setIdref(idref);
					psvt.setStringValue(theValue);

					//
					//  Add the value and its answer into XXSLT.values
					//
					XXSLT.values.setProperty(idref, theValue);
				}
			}
		} else {
			// A benchmark with no registered values gets no set-value elements.
			logger.info("Scap12Checklist::createTestResultMetadata -- No values to be set...");
		}
	}

	/**
	 * The fact value is the message text stored under the fact's own name.
	 */
	private void addConfigFact(TargetFactsType tft, String factName) {
		addFact(tft, factName, CiscatUtilities.getInstance().getMessage(factName));
	}

	/**
	 * The fact value is the system property of the same name.
	 */
	private void addSystemFact(TargetFactsType tft, String factName) {
		CiscatUtilities.getInstance();
		addFact(tft, factName, CiscatUtilities.getSystemProperty(factName));
	}

	/**
	 * Each call appends a new fact element, so repeating a name produces separate facts.
	 */
	private static void addFact(TargetFactsType tft, String factName, String factValue) {
		FactType f = tft.addNewFact();
		f.setName(factName);
		f.setStringValue(factValue);
	}

	//
	//  Rethrows any throwable without declaring it
	//
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so any Throwable is thrown without a
		// checked-exception declaration. The RuntimeException return type lets callers write
		// "throw sneakyThrow(ex)", which marks that point as unreachable for the compiler.
		throw (T) thrown;
	}
}
