/*
 * Wraps one SCAP 1.2 data stream collection: the constructor parses a DOM into an XMLBeans view
 * and checks its signature, and loadDataStreams then maps each data stream id to a Datastream.
 * loadTailoring finds a sibling "-tailoring.xml" file and records the collection's own file. After
 * setCurrentDatastream picks a stream, execute runs it, re-parses the collection, embeds any
 * tailoring as a new component referenced from that stream, and generates reports. Schema and
 * Schematron validation are skipped when the signature is valid. The dashboard methods run XPath
 * queries over the collection to map rule ids to rule titles. getOptions, configureOptions and a
 * tailored execute all need a current data stream.
 */
package org.prirolio.tools.ciscat.impl.scap12;

import gov.nist.checklists.xccdf.x12.ProfileType;
import gov.nist.checklists.xccdf.x12.RuleResultType;
import gov.nist.checklists.xccdf.x12.RuleType;
import gov.nist.checklists.xccdf.x12.TailoringDocument;
import gov.nist.checklists.xccdf.x12.TailoringType;
import gov.nist.checklists.xccdf.x12.TestResultType;
import gov.nist.scap.schema.scap.source.x12.ComponentDocument;
import gov.nist.scap.schema.scap.source.x12.ComponentRefDocument;
import gov.nist.scap.schema.scap.source.x12.DataStreamCollectionDocument;
import gov.nist.scap.schema.scap.source.x12.DataStreamDocument;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.prirolio.tools.ciscat.api.DatastreamCollection;
import org.prirolio.tools.ciscat.api.ResultContext;
import org.prirolio.tools.ciscat.api.ResultSource;
import org.prirolio.tools.ciscat.benchmark.BenchmarkFactory;
import org.prirolio.tools.ciscat.benchmark.RestrictionsLoader;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.core.SignatureChecker;
import org.prirolio.tools.ciscat.gui.wizard.WizardStep;
import org.prirolio.tools.ciscat.impl.report.ReportGenerator;
import org.prirolio.tools.ciscat.model.TestResultInfo;
import org.prirolio.tools.ciscat.progress.ProgressListener;
import org.prirolio.tools.ciscat.listener.ResultReporter;
import org.prirolio.tools.ciscat.schematron.SchematronValidator;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.ReportCleanup;
import org.prirolio.tools.ciscat.util.ReportFlusher;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.prirolio.tools.ciscat.xsd.CiscatSchemaValidator;
import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.w3c.dom.Document;

public final class Scap12DatastreamCollection implements DatastreamCollection
{
    /**
     * Errors from the last schema validation run; null until validateCollectionXml actually
     * validates.
     */
    private ArrayList validationErrors;
    /**
     * Map of data stream id to Datastream; null until loadDataStreams runs.
     */
    private ConcurrentHashMap dataStreams;
    /**
     * Data streams in document order; getDefaultDatastream takes the first one.
     */
    private DataStreamDocument.DataStream[] dataStreamArray;
    /**
     * Components of the loaded collection, searched by findComponent for local references; execute
     * does not refresh it.
     */
    private ComponentDocument.Component[] componentArray;
    /**
     * XMLBeans view parsed in the constructor; stays null if that parse throws.
     */
    private DataStreamCollectionDocument collectionDocument;
    /**
     * First set by loadDataStreams or loadTestInfo; execute replaces it with a re-parsed copy that
     * may carry the embedded tailoring, and every dashboard query runs against it.
     */
    private DataStreamCollectionDocument.DataStreamCollection collection;
    /**
     * Set by loadTailoring; its parent directory resolves "file:" component references in
     * findComponent.
     */
    private File collectionFile;
    private TailoringType tailoring = null;
    private Document tailoringDocument = null;
    /**
     * Components found through "file:" references, keyed by component id.
     */
    private ConcurrentHashMap externalComponents = new ConcurrentHashMap();
    /**
     * Chosen by setCurrentDatastream; execute, getOptions, configureOptions and loadOvalResults
     * all read it.
     */
    private Datastream currentDatastream = null;
    private Document document;
    /**
     * Cached OVAL results, filled lazily by loadOvalResults.
     */
    private OvalResultsDocument.OvalResults ovalResults;

    private boolean signed = false;
    /**
     * Checked only for signed documents, so an unsigned collection keeps false and is always
     * validated.
     */
    private boolean signatureValid = false;
	private Logger logger = LogManager.getLogger("org.prirolio.tools.ciscat.impl");


    /**
     * Create a new SCAP 1.2 DatastreamCollectionDocument based on 
     * the submitted XML Document object
     * 
     * @param document The XML Document containing the information 
     * for the new DatastreamCollectionDocument object
     */
    public Scap12DatastreamCollection(final Document document)
    {
    	super();

        try
        {
            this.document = document;
            // On an XmlException this stays null and the signature flags keep their defaults.
            this.collectionDocument = gov.nist.scap.schema.scap.source.x12.DataStreamCollectionDocument.Factory.parse(document);
            // The signature is checked on the original DOM, not on the XMLBeans copy.
            this.signed = SignatureChecker.isSigned(document);

            if (signed)
            {
            	signatureValid = SignatureChecker.isSignatureValid(document);
            }

        }
        catch (final XmlException xmle)
        {
        	logger.warn("Scap12DatastreamCollection -- Constructor", xmle);
        }
    }
    
    /**
     * Return the XML Document object containing the information 
     * associated with this Datastream Collection
     * 
     * @return Document The XML Document object
     */
    @Override
    public final Document getDocument()
    {
        return document;
    }

    /**
     * Load the <data-stream> nodes into the internal construct for the collection
     * 
     */
    @Override
    public final void loadDataStreams()
    {
        // Needs a successful parse in the constructor; this is the first place collection is set.
        this.collection = (collectionDocument
                .getDataStreamCollection());
        componentArray = this.collection.getComponentArray();
        dataStreamArray = this.collection.getDataStreamArray();
        final DataStreamDocument.DataStream[] dsArray = dataStreamArray;
        final int len = dsArray.length;

        // Sized to the stream count; a repeated id would make put replace the earlier Datastream.
        this.dataStreams = new ConcurrentHashMap(len);

        for (int n = 0; n < len; n++)
        {
            // Each Datastream gets a back reference to this collection.
            this.dataStreams.put(dsArray[n].getId(), new Datastream(this, dsArray[n]));
        }
    }

    
    /**
     * Load the externally defined Tailoring if it exists.
     * 
     * Standard naming convention for tailoring file is targetname-tailoring.xml
     * 
     * @return true
     */
    @Override
    public final boolean loadTailoring(final String filename)
    {
        try
        {
            // The filename must be a URI string such as "file:/opt/bench/x-collection.xml"; a
            // malformed one falls to the catch below.
            collectionFile = new File(new URI(filename));
        	final String path = collectionFile.getParent();
            String name = collectionFile.getName();
            // For example "cis_win-collection.xml" becomes "cis_win-tailoring.xml"; a name without
            // that suffix stays unchanged, which the comparison below detects.
            final String tname = name.replace("-collection.xml", "-tailoring.xml");

            if (!name.equalsIgnoreCase(tname))
            {
                // The tailoring file is looked for only in the collection's own directory.
                name = path + File.separator + tname;
                final File tailFile = new File(name);

                if (tailFile.exists())
                {
                    // A null result means the file could not be loaded as XML, reported in the
                    // else branch.
                    tailoringDocument = XmlUtilities.getInstance().loadFile(tailFile);
                    
                    if (tailoringDocument != null)
                    {
                        // A parse failure here raises XmlException, which the general catch logs,
                        // leaving tailoring null.
                        tailoring = TailoringDocument.Factory.parse(tailoringDocument).getTailoring();
                        logger.info("SCAP 1.2 Datastream Collection -- Found Tailoring: " + tailFile.getName());
                    }
                    else
                    {
                    	logger.warn("SCAP 1.2 Datastream Collection -- TAILORING file NOT valid.");
                    }
                }
            }
            else
            {
            	// Reached only when the collection name lacks the "-collection.xml" suffix; a
            	// missing tailoring file with a matching name logs nothing.
            	logger.info("SCAP 1.2 Datastream Collection -- No external tailoring file found for collection '" + name + "'");
            }
        }
        catch (final Exception e)
        {
        	logger.warn("SCAP 1.2 Datastream Collection -- Exception", e);
        }

        // The result is false only when the document did not parse as a collection. Whether
        // tailoring was found shows only through hasTailoring().
        return collectionDocument != null;
    }

    /**
     * True once loadTailoring has parsed a tailoring element.
     */
    public final boolean hasTailoring()
    {
    	boolean has = false;
    	
    	if (tailoring != null)
    	{
    		has = true;
    	}
    	
    	return has;
    }

    public final TailoringType getTailoring()
    {
    	return tailoring;
    }
    
    public final Document getTailoringDocument()
    {
    	return tailoringDocument;
    }
    
    @Override
    public final void execute()
    {	
        logger.info("SCAP 1.2 Datastream Collection::pre_execute -- [START]");
        // Clears the shared benchmark cache before running the current data stream.
        BenchmarkFactory.getInstance().clearBenchmarkCache();
        logger.info("SCAP 1.2 Datastream Collection::pre_execute -- [END]");

        logger.info("SCAP 1.2 Datastream Collection -- " + "execute...");

        // With no current data stream nothing runs, but the re-parse below still happens.
        if (currentDatastream != null)
        {
            currentDatastream.execute();
        }

        logger.info("SCAP 1.2 Datastream Collection::post_execute -- [START]");
        logger.info("SCAP 1.2 Datastream Collection::post_execute -- Re-Parsing Datastream Collection XMLObject...");

        try
        {
            // Serializing and parsing again gives a fresh copy; the additions below change this
            // copy only, not collectionDocument, and callers see them through getCollection.
            collection = DataStreamCollectionDocument.Factory.parse(collectionDocument.newInputStream()).getDataStreamCollection();

            // Embed the external tailoring as a component and reference it from the current data stream
            if (tailoring != null)
            {
                final GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(new Date());

                String tailoringId = tailoring.getId();

                // Example: "xccdf_org.x_tailoring_p" becomes "scap_org.x_tailoring_p"; an id with
                // no "xccdf_" such as "my_tailoring_p" becomes "scap_my_tailoring_p".
                if (!tailoringId.startsWith("scap_"))
                {
                    tailoringId = tailoringId.replace("xccdf_", "scap_");

                    if (!tailoringId.startsWith("scap_"))
                    {
                        tailoringId = "scap_" + tailoringId;
                    }
                }

                // "scap_org.x_tailoring_p" yields component "scap_org.x_comp_p" and reference
                // "scap_org.x_cref_p"; without "_tailoring_" both equal the tailoring id.
                final String componentId = tailoringId.replace("_tailoring_", "_comp_");
                final String componentRefId = tailoringId.replace("_tailoring_", "_cref_");

                // The new component is appended after the existing ones and stamped with the
                // current time.
                final ComponentDocument.Component component = collection.addNewComponent();
                component.setId(componentId);
                component.setTimestamp(calendar);
                component.setTailoring(tailoring);

                for (final DataStreamDocument.DataStream stream : collection.getDataStreamArray())
                {
                    // currentDatastream is dereferenced here, so a tailored execute needs a
                    // current data stream; ids are compared ignoring case.
                    if (stream.getId().equalsIgnoreCase(currentDatastream.getId()))
                    {
                        final ComponentRefDocument.ComponentRef ref = stream.getChecklists().addNewComponentRef();
                        ref.setId(componentRefId);
                        // The "#" plus id form is the local reference form that findComponent
                        // resolves against this document.
                        ref.setHref("#" + componentId);
                    }
                }
            }
        }
        catch (final XmlException xmle)
        {
        	// If the parse fails, collection keeps its earlier value and report generation still
        	// goes ahead.
        	logger.warn("Scap12DatastreamCollection::post_execute -- XmlException", xmle);
        }
        catch (final IOException ioe)
        {
        	logger.warn("Scap12DatastreamCollection::post_execute -- IOException", ioe);
        }

        logger.info("SCAP 1.2 Datastream Collection -- " + "reportGeneration...");

        if (currentDatastream != null)
        {
            final ResultReporter reporter = currentDatastream.getChecklist().getReporter();

            Date startTime = new Date();

            reporter.setProgress(-1, "Generating Reports...");

            // OVAL results are loaded only when an ARF, XML or OVAL report is requested and they
            // are not already cached.
            if (getOptions().isArfReport() || getOptions().isXmlReport() || getOptions().isOvalReport())
            {
                if (ovalResults == null)
                {
                    loadOvalResults();
                }
            }

            new ReportGenerator(this).generate();
            // Reports are generated, then flushed, then cleaned up, in that order.
            ReportFlusher.getInstance().flush();
            ReportCleanup.getInstance().cleanup();

            Date endTime = new Date();

            reporter.setStatus("Done");
            // The recorded times cover report generation only, not the run itself.
            reporter.setTimes(startTime, endTime);
        }

        logger.info("SCAP 1.2 Datastream Collection::post_execute -- [END]");
    }

    @Override
    public final int validateCollectionXml(final boolean stopOnErrors)
    {
        int numErrors = 0;
        
        // A valid signature skips validation, so zero errors are returned and validationErrors
        // keeps its previous value.
        if (!signatureValid)
        {
            final String validate = CiscatUtilities.getInstance().getUserProperty("validate.xml.schema");
    
            // A missing property or "true" in any case enables validation; any other value turns
            // it off.
            if ((validate == null) || (validate.equalsIgnoreCase("true")))
            {
    			CiscatSchemaValidator validator = new CiscatSchemaValidator(stopOnErrors);
                // Validates the XMLBeans view, not the re-parsed collection.
                numErrors = validator.validateDatastreamCollection(collectionDocument);
                // Replaced only when validation runs; skipped runs leave the earlier list, which
                // starts as null.
                validationErrors = validator.getValidationErrors();
            }
            else
            {
            	logger.info("Scap12DatastreamCollection::validateCollectionXml -- XML Schema Validation SKIPPED.");
            }
        }
        else
        {
        	logger.info("Scap12DatastreamCollection::validateCollectionXml -- DSC has valid signature; No Customizations Made; No Schema Validation Necessary.");
        }

        return numErrors;
    }

    @Override
    public final ArrayList getValidationErrors()
    {
    	return(validationErrors);
    }
    
    @Override
    public final ArrayList runSchematron()
    {
        // Skipped runs return this empty list.
        ArrayList errors = new ArrayList();

        logger.info("Scap12DatastreamCollection::schematron -- START");

        if (!signatureValid)
        {
            // Same switch rule as schema validation: missing or "true" enables it.
            final String validate = CiscatUtilities.getInstance().getUserProperty("validate.xml.schematron");
    
            if ((validate == null) || (validate.equalsIgnoreCase("true")))
            {
                
                SchematronValidator sv = new SchematronValidator();
                // Schematron runs on the original DOM document.
                errors = sv.validate(document);
                System.gc();
            }
            else
            {
            	logger.info("Scap12DatastreamCollection::schematron -- Schematron Validation SKIPPED.");
            }
        }
        else
        {
        	logger.info("Xccdf12DatastreamCollection::schematron -- DSC has valid signature; No Customizations Made; No Schematron Necessary.");
        }

        logger.info("Scap12DatastreamCollection::schematron -- END");

        return errors;
    }

    @Override
    public final Map getDataStreams()
    {
        return dataStreams;
    }

    @Override
    public final LinkedList getDataStreamIds()
    {
        // Order follows ConcurrentHashMap iteration, not document order; needs loadDataStreams
        // first.
        final Set keys = dataStreams.keySet();
        final LinkedList result = new LinkedList();

        for (final Object key : keys)
        {
            final String stdId = (String) key;
            result.add(stdId);
        }

        return result;
    }
    
    @Override
    public final void setCurrentDatastream(final ResultContext target)
    {
        // An id not in the map, or a map not yet loaded, is ignored without notice; the cast needs
        // the target to be a Datastream.
        if (dataStreams != null && dataStreams.containsKey(target.getId()))
        {
            currentDatastream = (Datastream) target;
            // activate runs each time a stream is selected, even the same one again.
            currentDatastream.activate();
        }
    }

	private Datastream findDatastream(final String dsId)
    {
        Datastream result;

        if (dsId == null)
        {
            // A null id is allowed only with exactly one stream; zero or two or more streams both
            // throw.
            if (dataStreams.size() != 1)
            {
                throw new IllegalArgumentException(
                    "the datastream collection contains multiple datastreams, requiring that the id parameter be non-null");
            }

            result = ((Datastream) dataStreams.values().iterator().next());
        }
        else
        {
            // An unknown id returns null.
            result = (Datastream) dataStreams.get(dsId);
        }

        return result;
    }

    @Override
    public final ResultContext getCurrentDatastream()
    {
        return (currentDatastream);
    }

    @Override
    public final ResultContext getDefaultDatastream()
    {
        Datastream std = null;
        
        // Uses the first stream in document order, looked up by its id in the map; needs
        // loadDataStreams first.
        if (dataStreamArray.length > 0)
        {
            std = findDatastream(dataStreamArray[0].getId());
        }
        
        return std;
    }

    @Override
    public final String getCollectionId()
    {
        return (collectionDocument.getDataStreamCollection().getId());
    }
    
    @Override
    public final String getCollectionName()
    {
        // Example: "scap_org.x_collection_My_Bench.zip" gives "My_Bench.zip", then "My_Bench",
        // then "My Bench"; an id without "_collection_" is kept whole.
        String result = getCollectionId();
        
    	final String target = "_collection_";
		final int tlen = target.length();
        final int pos = result.indexOf(target);
        
        if (pos >= 0)
        {
            final int offset = pos + tlen;
            result = result.substring(offset);
        }

        if (result.endsWith(".zip"))
        {
            // Cuts at the first ".zip", so text after it is dropped too.
            result = result.substring(0, result.indexOf(".zip"));
        }

        result = result.replace("_", " ");

        return(result);
    }
    
    @Override
    public final String getTitle()
    {
        final StringBuilder sb = new StringBuilder("Datastream Collection -- ");
        sb.append(getCollectionName());

        return sb.toString();
    }
    
    @Override
    public final DataStream getOptions()
    {
    	// A current data stream must be set before options are read.
    	ResultSource checklist = currentDatastream.getChecklist();
        
        // Options come from the checklist of the current data stream.
        return checklist.getDatastream();
    }

    @Override
    public final DataStreamCollectionDocument.DataStreamCollection getCollection()
    {
        return collection;
    }

    @Override
    public final OvalResultsDocument.OvalResults getOvalResults()
    {
        return ovalResults;
    }

    @Override
    public final void configureOptions(final WizardStep wizStep)
    {
    	// The returned instance is not used; the call only obtains the singleton.
    	RestrictionsLoader.getInstance();
    	
        ResultSource checklist = currentDatastream.getChecklist();
        
        // A Scap12Checklist enables all seven report types; any other checklist enables only HTML
        // and summary.
        if (checklist instanceof Scap12Checklist)
        {
        	wizStep.setArfReportEnabled(true);
        	wizStep.setXmlReportEnabled(true);
        	wizStep.setTextReportEnabled(true);
        	wizStep.setCsvReportEnabled(true);
        	wizStep.setHtmlReportEnabled(true);
            wizStep.setSummaryReportEnabled(true);
        	wizStep.setOvalReportEnabled(true);
        }
        else
        {
            wizStep.setArfReportEnabled(false);
        	wizStep.setXmlReportEnabled(false);
        	wizStep.setTextReportEnabled(false);
        	wizStep.setCsvReportEnabled(false);
            wizStep.setOvalReportEnabled(false);
            wizStep.setHtmlReportEnabled(true);
            wizStep.setSummaryReportEnabled(true);
        }

        // Report options are enabled in both cases.
        wizStep.setReportOptionsEnabled(true);
    }

    /**
     * Load the OVAL Results of the current datastream
     */
    @Override
    public final void loadOvalResults()
    {
        // Without a current data stream this does nothing and ovalResults stays as it was.
        if (currentDatastream != null)
        {
            ovalResults = currentDatastream.getOvalResults();
        }
    }

    public final ComponentDocument.Component findComponent(final String id)
    {
        ComponentDocument.Component compdoc = null;
        // "#id" looks up a local component in componentArray, so loadDataStreams must have run;
        // the match ignores case.
        if (id.startsWith("#"))
        {
            final String cid = id.substring(1);

            for (int cn = 0; cn < componentArray.length; cn++)
            {
                compdoc = componentArray[cn];

                if (compdoc.getId().equalsIgnoreCase(cid))
                {
                    break;
                }

                // Resetting to null after each mismatch makes a loop that finds nothing return
                // null.
                compdoc = null;
            }
        }
        else if (id.startsWith("file:"))
        {
            final int hashPos = id.indexOf("#");
            final String filename = id.substring("file:".length(), hashPos);
            final String cid = id.substring(hashPos + 1);
            final StringBuilder fsb = new StringBuilder(collectionFile
                .getParent());
            fsb.append(File.separator).append(filename);

            File dsFile = new File(fsb.toString());
            // A missing file leaves compdoc null.
            if (dsFile.exists())
            {
                try
                {
                    final gov.nist.scap.schema.scap.source.x12.DataStreamCollectionDocument dsDoc = 
                    	gov.nist.scap.schema.scap.source.x12.DataStreamCollectionDocument.Factory.parse(dsFile);
                    final gov.nist.scap.schema.scap.source.x12.DataStreamCollectionDocument.DataStreamCollection dsc = 
                    	dsDoc.getDataStreamCollection();
                    final ComponentDocument.Component[] externalArray = dsc.getComponentArray();

                    for (int cn = 0; cn < externalArray.length; cn++)
                    {
                        compdoc = externalArray[cn];
                        if (compdoc.getId().equalsIgnoreCase(cid))
                        {
                        	logger.info("Found external component ID '" + cid + "' in file '" + filename + "'");
                        	logger.info("Adding to external component list...");
                        	
                        	// A later match with the same id replaces the earlier entry.
                        	externalComponents.put(cid, new ExternalComponent(cid, filename, compdoc));
                    		
                            break;
                        }
                        compdoc = null;
                    }
                }
                catch (final Exception e)
                {
                	// Any parse or lookup failure yields null and is logged.
                	compdoc = null;
                	logger.error("Exception parsing component DSC '" + filename + "'", e);
                }
            }
        }
        else
        {
            // A bare id is matched against the whole local component list, ignoring case.
            for (int cn = 0; cn < componentArray.length; cn++)
            {
                compdoc = componentArray[cn];

                if (compdoc.getId().equalsIgnoreCase(id))
                {
                    break;
                }

                compdoc = null;
            }
        }

        if (compdoc == null)
        {
        	// Callers get null for any unresolved id; only the log records it.
        	logger.error("Component ID " + id + " not found");
        }

        return compdoc;
    }
    
    public final void loadTestInfo(TestResultInfo targetInfo, ProgressListener pl)
    {
    	String path = "";
    	
    	// Sets collection lazily when neither loadDataStreams nor execute has run.
    	if (collection == null)
    	{
    		collection = collectionDocument.getDataStreamCollection();
    	}

    	path = "declare namespace d='http://scap.nist.gov/schema/scap/source/1.2';declare namespace x='http://checklists.nist.gov/xccdf/1.2';/d:data-stream-collection/d:component/x:Benchmark/x:TestResult";
        TestResultType[] results = null;
        results = (TestResultType[]) collection.selectPath(path);
        
        if ((results != null) && (results.length > 0))
        {
            // Only the first TestResult is read, with its first target and first target address.
            TestResultType result = results[0];
            targetInfo.endTime = result.getEndTime().getTime();
            targetInfo.target = result.getTargetArray(0);
            targetInfo.targetAddress = result.getTargetAddressArray(0);

            StringBuilder sbName = new StringBuilder(targetInfo.target);
            if (!targetInfo.targetAddress.equals(""))
            {
            	sbName.append("-").append(targetInfo.targetAddress);
            }
            
            targetInfo.name = sbName.toString();
            
            pl.showMessage("Processing assessment of target " + targetInfo.name);
            
            targetInfo.benchmarkId = result.getBenchmark().getId();
            targetInfo.version = result.getVersion();
            targetInfo.title = result.getTitleArray(0).getStringValue();
            targetInfo.profileId = result.getProfile().getIdref();

            // The profile idref from the result is placed inside the XPath literal to select the
            // matching Profile.
            path = "declare namespace d='http://scap.nist.gov/schema/scap/source/1.2';declare namespace x='http://checklists.nist.gov/xccdf/1.2';/d:data-stream-collection/d:component/x:Benchmark/x:Profile[@id='" + targetInfo.profileId + "']";
            
            ProfileType[] profiles = null;
            ProfileType profile = null;

            // No match gives an untyped empty array, as in queryRuleResults (a tailoring profile).
            XmlObject[] found = collection.selectPath(path);
            profiles = found.length > 0 ? (ProfileType[]) found : null;

            if ((profiles != null) && (profiles.length > 0))
            {
                // Every profile that matches the id overwrites the title, so the last match wins.
                for (ProfileType profile2 : profiles)
                {
                    profile = profile2;

                    if (profile.getId().equalsIgnoreCase(targetInfo.profileId))
                    {
                        // toString gives the title's XML text; the part between the first ">" and
                        // the first "</" is its content, for example "<x:title>Level 1</x:title>"
                        // gives "Level 1".
                        String ts = profile.getTitleArray(0).toString();
                        int pos1 = ts.indexOf(">");
                        int pos2 = ts.indexOf("</");
                        
                        targetInfo.profileTitle = ts.substring(pos1 + 1, pos2);
                    }
                }
            }
        }
    }

    public final ConcurrentHashMap getPassedResults()
    {
        // Passed and fixed rules are reported together; each call builds a new map of rule id to
        // title.
        return queryRuleResults("x:result = 'pass' or x:result='fixed'");
    }

    public final ConcurrentHashMap getFailedResults()
    {
        return queryRuleResults("x:result = 'fail'");
    }

    public final ConcurrentHashMap getErrorResults()
    {
        return queryRuleResults("x:result = 'error'");
    }

    public final ConcurrentHashMap getUnknownResults()
    {
        return queryRuleResults("x:result='unknown'");
    }

    public final ConcurrentHashMap getNotApplicableResults()
    {
        return queryRuleResults("x:result = 'notapplicable'");
    }

    public final ConcurrentHashMap getNotCheckedResults()
    {
        return queryRuleResults("x:result='notchecked'");
    }

    private ConcurrentHashMap queryRuleResults(final String resultSelector)
    {
		ConcurrentHashMap ruleTitles = new ConcurrentHashMap();

        try
        {
            final StringBuilder pb = new StringBuilder("declare namespace d='http://scap.nist.gov/schema/scap/source/1.2';declare namespace x='http://checklists.nist.gov/xccdf/1.2';/d:data-stream-collection/d:component/");
    		pb.append("x:Benchmark/");
    		pb.append("x:TestResult/");
    		// Example: selector "x:result = 'fail'" ends the path with "x:rule-result[x:result =
    		// 'fail']", matching results across all TestResults in all Benchmark components.
    		pb.append("x:rule-result[").append(resultSelector).append("]");
    		
        	// Runs on collection, which must already be set by loadDataStreams, execute or
        	// loadTestInfo.
        	final RuleResultType[] rrs = (RuleResultType[]) collection.selectPath(pb.toString());
            
            if ((rrs != null) && (rrs.length > 0))
            {
            	logger.info("Scap12DatastreamCollection::buildDashboardResults -- Found " + rrs.length + " <rule-result> nodes for result_selector '" + resultSelector + "'...");
            	
                for (final RuleResultType rr : rrs)
                {
                    final String rid = rr.getIdref();
                    final String rt = getDashboardRuleTitle(rid);

                    // A rule id seen in several TestResults keeps one entry, so the map size
                    // counts distinct rules.
                    ruleTitles.put(rid, rt);
                }
            }
        }
        catch (final ClassCastException cce)
        {
        	// An empty match surfaces as this cast failure and gives an empty map.
        	logger.info("Scap12DatastreamCollection::buildDashboardResults -- Caught ClassCastException for result_selector '" + resultSelector + "' -- Assuming no <rule-result> nodes found...");
        }
        
    	return ruleTitles;
    }

    private String getDashboardRuleTitle(final String ruleId)
    {
		String title = "";

        final StringBuilder pb = new StringBuilder("declare namespace d='http://scap.nist.gov/schema/scap/source/1.2';declare namespace x='http://checklists.nist.gov/xccdf/1.2';/d:data-stream-collection/d:component/");
        pb.append("x:Benchmark/");
        // The extra slash gives "x:Benchmark//x:Rule", a descendant search that also finds rules
        // nested in groups.
        pb.append("/");
        pb.append("x:Rule[ @id='").append(ruleId).append("' ]");
        
		final String path = pb.toString();
		logger.info("Scap12DatastreamCollection::getDashboardRuleTitle -- [Pre-selectPath] -- " + "Rule[ @id='" + ruleId + "' ]");
		
        final RuleType[] rts = (RuleType[]) collection.selectPath(path);

		logger.info("Scap12DatastreamCollection::getDashboardRuleTitle -- [Post-selectPath]");
		
        if ((rts != null) && (rts.length > 0))
		{
			// Only the first matching rule is used; a rule without a title gives an empty string.
			final RuleType rt = rts[0];

			if (rt.sizeOfTitleArray() > 0)
			{
				String ts = rt.getTitleArray(0).toString();
				int pos1 = ts.indexOf(">");
				int pos2 = ts.indexOf("</");

				// Same content extraction as the profile title: text between the first ">" and the
				// first "</".
				title = ts.substring(pos1 + 1, pos2);
			}
		}

		return (title);
	}

    @Override
    public final ResultContext getDatastream(final String dsId)
    {
        // Follows findDatastream: null is allowed only for a single-stream collection, and an
        // unknown id returns null.
        return findDatastream(dsId);
    }
}
