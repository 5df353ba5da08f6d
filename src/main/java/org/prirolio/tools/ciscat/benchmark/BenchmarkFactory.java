/*
 * Finds benchmark XML documents and sorts each into a numeric style code based on its root
 * element, style attribute or OVAL schema version. It validates each document against a bundled
 * schema set, wraps it in the matching DatastreamCollection type and caches it by collection id.
 * loadBenchmarkMap fills the cache once, from classpath resources named in misc/benchmarks.txt or
 * by walking a benchmark directory. It then rebuilds the sorted name list that getBenchmarkList
 * returns. getBenchmarkStyle is the single classifier: getBenchmarkSchemas, createBenchmark and
 * getReportStylesheets all switch on its codes, so a new document kind needs a matching case in
 * each. readCustomBenchmark and readCustomBenchmarkResource load one document through the same
 * steps without touching the cache.
 */
package org.prirolio.tools.ciscat.benchmark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.api.DatastreamCollection;
import org.prirolio.tools.ciscat.impl.ecl.EclBenchmark;
import org.prirolio.tools.ciscat.impl.oval.OvalNamespaceContext;
import org.prirolio.tools.ciscat.result.ResultDocument;
import org.prirolio.tools.ciscat.impl.oval.operations.OperationEvaluator;
import org.prirolio.tools.ciscat.impl.scap11.EclNamespaceContext;
import org.prirolio.tools.ciscat.impl.scap11.Scap11Benchmark;
import org.prirolio.tools.ciscat.impl.scap11.Scap11ResourceBenchmark;
import org.prirolio.tools.ciscat.impl.scap12.Scap12DatastreamCollection;
import org.prirolio.tools.ciscat.impl.xccdf12.Xccdf12Benchmark;
import org.prirolio.tools.ciscat.impl.xccdf12.Xccdf12ResourceBenchmark;
import org.prirolio.tools.ciscat.model.BenchmarkTableEntry;
import org.prirolio.tools.ciscat.util.BenchmarkFileComparator;
import org.prirolio.tools.ciscat.util.BenchmarkFileFilter;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.prirolio.tools.ciscat.util.XmlNamespaces;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.mitre.oval.xmlSchema.ovalCommon5.OperationEnumeration;
import org.mitre.oval.xmlSchema.ovalResults5.ResultEnumeration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One process-wide instance; the benchmark cache and name list live on it and are shared by every
 * caller. Only its first creation is synchronized.
 */
public class BenchmarkFactory {

    /**
     * volatile so that a thread that sees a non-null value in the unlocked first check of
     * getInstance also sees a fully constructed factory.
     */
    private static volatile BenchmarkFactory instance;

    /**
     * Named by a fixed category string rather than by the class, so logging configuration must
     * refer to that name.
     */
    static Logger logger = LogManager.getLogger("org.prirolio.tools.ciscat.fact");

    /**
     * Raw map from collection id (String) to BenchmarkTableEntry, iterated in id order; a second
     * benchmark with an id already present replaces the earlier entry.
     */
    private TreeMap benchmarks = new TreeMap();
    private XmlUtilities xmlUtilities = XmlUtilities.getInstance();

    /**
     * Names of the cached benchmarks in sorted order, rebuilt by populateList; null until the
     * first loadBenchmarkMap call.
     */
    private List benchmarkList;

    /**
     * Directory of the tool's jar; when loadBenchmarkMap is given this exact path it scans the
     * benchmarks subfolder beneath it instead.
     */
    private String baseDir = CiscatUtilities.getInstance().getCiscatJarDirectoryPath();
    private String fileSeparator = System.getProperty("file.separator");
    /**
     * Directory scanned by loadFullBenchmarkList; assigned by loadBenchmarkMap just before each
     * scan.
     */
    private String benchmarkDirectory;

    /**
     * When true, benchmarks come from classpath resources listed in misc/benchmarks.txt, and
     * createBenchmark builds the Resource variants for SCAP 1.1 and XCCDF 1.2 documents.
     */
    private boolean resourceMode;

    /**
     * Each array holds one classpath URL string and is handed to the parser as the schemaSource in
     * parseXmlDocument. ECL and XCCDF 1.1 share the same XCCDF 1.1 schema. Every file named here
     * must be on the classpath, since getResource returning null makes construction of the factory
     * fail.
     */
    private String[] eclSchemas = {new String(this.getClass().getResource("/org/prirolio/tools/ciscat/xsd/validator-xccdf11-benchmark.xsd").toString())};
    private String[] xccdf11Schemas = {new String(this.getClass().getResource("/org/prirolio/tools/ciscat/xsd/validator-xccdf11-benchmark.xsd").toString())};
    private String[] xccdf12Schemas = {new String(this.getClass().getResource("/org/prirolio/tools/ciscat/xsd/validator-xccdf12-benchmark.xsd").toString())};
    private String[] dataStreamSchemas = {new String(this.getClass().getResource("/org/prirolio/tools/ciscat/xsd/validator-data-stream-collection.xsd").toString())};

    /**
     * OVAL schema sets, picked in getBenchmarkSchemas from the numeric code that getBenchmarkStyle
     * derives from an oval_definitions schema_version.
     */
    private String[] oval54Schemas = {new String(this.getClass().getResource("/org/prirolio/tools/ciscat/xsd/validator-oval-definitions-5.4.xsd").toString())};
    private String[] oval58Schemas = {new String(this.getClass().getResource("/org/prirolio/tools/ciscat/xsd/validator-oval-definitions-5.8.xsd").toString())};
    private String[] oval5101Schemas = {new String(this.getClass().getResource("/org/prirolio/tools/ciscat/xsd/validator-oval-definitions-5.10.1.xsd").toString())};
    private String[] oval511Schemas = {new String(this.getClass().getResource("/org/prirolio/tools/ciscat/xsd/validator-oval-definitions-5.11.xsd").toString())};
    private String[] oval5111Schemas = {new String(this.getClass().getResource("/org/prirolio/tools/ciscat/xsd/validator-oval-definitions-5.11.1.xsd").toString())};
    private String[] oval5112Schemas = {new String(this.getClass().getResource("/org/prirolio/tools/ciscat/xsd/validator-oval-definitions-5.11.2.xsd").toString())};

    /**
     * Private, so getInstance is the only way to get the factory. RestrictionsLoader is
     * initialized before any benchmark is read, and the factory starts in directory mode.
     */
    private BenchmarkFactory() {

        RestrictionsLoader.getInstance();
        RestrictionsLoader.getInstance();

        this.resourceMode = false;
    }

    /**
     * The outer check skips locking on every call once the instance exists. The inner check, made
     * under the class lock, stops two threads that both saw null from each building a factory.
     */
    public static BenchmarkFactory getInstance() {
        if (instance == null) {
            synchronized (BenchmarkFactory.class) {
                // Double check that it hasn't been set now that we've got the
                // lock.
                if (instance == null) {
                    instance = new BenchmarkFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Forces the next loadBenchmarkMap to reload. benchmarkList keeps its old names until that
     * reload rebuilds it.
     */
    public final void clearBenchmarkCache() {
        this.benchmarks.clear();
    }

    /**
     * Does work only while the cache is empty, so repeated calls return at once and a reload needs
     * clearBenchmarkCache first. path is ignored in resource mode. Otherwise it is the directory
     * to scan, except that the jar directory maps to its benchmarks subfolder. Example: with
     * baseDir /opt/tool, passing /OPT/TOOL matches case-insensitively and scans
     * /opt/tool/benchmarks/.
     */
    public final void loadBenchmarkMap(String path) {

        logger.info("BenchmarkFactory::loadBenchmarkMap -- [START]");

        if (this.benchmarks.isEmpty()) {

            logger.info("BenchmarkFactory::loadBenchmarkMap -- Loading Benchmark Cache...");

            this.benchmarks.clear();

            if (this.resourceMode) {

                logger.info("BenchmarkFactory::loadBenchmarkMap -- Loading Benchmarks from Jar Resources...");
                this.loadResourceBasedBenchmarks();
            } else {

                if (path.equalsIgnoreCase(this.baseDir)) {

                    this.benchmarkDirectory = this.baseDir + this.fileSeparator + "benchmarks" + this.fileSeparator;
                } else {

                    this.benchmarkDirectory = path;
                }

                logger.info("BenchmarkFactory::loadBenchmarkMap -- Loading all available Benchmarks...");
                this.loadFullBenchmarkList();
            }

            // Runs after either load path, so the name list matches the cache; if nothing loaded,
            // the list ends up empty rather than null.
            this.populateList();
        } else {
            logger.info("BenchmarkFactory::loadBenchmarkMap -- Benchmark Map already loaded...");
        }

        logger.info("BenchmarkFactory::loadBenchmarkMap -- [ END ]");
    }

    /**
     * Returns the list object built by populateList itself, not a copy.
     */
    public final List getBenchmarkList() {
        return this.benchmarkList;
    }

    /**
     * Linear search that compares entry names, not the ids used as keys, ignoring case. Every
     * cached entry must have a non-null name for the comparison to work.
     */
    public final boolean containsBenchmark(String name) {

        boolean found = false;

        Iterator itr = this.benchmarks.keySet().iterator();

        while (itr.hasNext()) {

            String id = (String) itr.next();
            BenchmarkTableEntry benchmark = (BenchmarkTableEntry) this.benchmarks.get(id);
            if (benchmark.getName().equalsIgnoreCase(name)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Walks entries in id order and returns the first whose name matches ignoring case, or null.
     * When two ids carry the same name, the entry with the smaller id is returned.
     */
    public final BenchmarkTableEntry getBenchmark(String name) {

        Iterator itr = this.benchmarks.values().iterator();

        while (itr.hasNext()) {

            BenchmarkTableEntry benchmark = (BenchmarkTableEntry) itr.next();

            if (benchmark.getName().equalsIgnoreCase(name)) {
                return benchmark;
            }
        }

        return null;
    }

    /**
     * Each line of misc/benchmarks.txt names a classpath resource, which is decrypted, parsed,
     * classified and wrapped. It is cached only if its tailoring loads. Unlike the directory path,
     * no schema validation happens here. Lines naming a resource that does not exist are skipped
     * here without a warning.
     */
    private void loadResourceBasedBenchmarks() {

        logger.info("BenchmarkFactory::loadResourceBasedBenchmarks -- [START]");

        // The list itself is read as a file, while the entries it names are read as classpath
        // resources.
        File file = CiscatUtilities.getInstance().getCiscatFile("misc" + File.separator + "benchmarks.txt");

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

            String rsrc = null;

            while ((rsrc = reader.readLine()) != null) {

                logger.info("BenchmarkFactory::loadResourceBasedBenchmarks -- Resource Name --> " + rsrc);

                // A name without a leading slash is resolved relative to this class's package, as
                // Class.getResourceAsStream does.
                InputStream is = this.getClass().getResourceAsStream(rsrc);

                if (is != null) {

                    logger.info("BenchmarkFactory::loadResourceBasedBenchmarks -- Decrypting...");
                    // Resources are parsed only after decryption. The decrypted stream, not the
                    // raw one, goes to loadFromStream, with the resource name as its label.
                    InputStream decryptedIs = XmlUtilities.getInstance().decryptStream(is);

                    logger.info("BenchmarkFactory::loadResourceBasedBenchmarks -- Parsing decrypted XML...");
                    Document document = XmlUtilities.getInstance().loadFromStream(rsrc, decryptedIs);

                    if (document != null) {

                        DatastreamCollection benchmark = createBenchmark(document);

                        if (benchmark != null) {

                            // The resource name is passed as the location for loadTailoring. A
                            // false result drops the benchmark, so it never reaches the cache or
                            // the name list.
                            boolean status = benchmark.loadTailoring(rsrc);

                            if (status) {
                                // Keyed by collection id, so a later line whose benchmark has the
                                // same id replaces this entry.
                                addBenchmarkToCache(rsrc, new BenchmarkTableEntry(benchmark), benchmark);
                            } else {
                                logger.warn(
                                        "BenchmarkFactory::addBenchmarkToCache -- Benchmark Resource " + rsrc + " was NOT a valid collection.  Benchmark NOT added to cache.");
                            }
                        }
                    }
                }
            }

        } catch (FileNotFoundException ffe) {
            // Caught before IOException because it is a subclass of it. A missing list only logs
            // and leaves the cache empty.
            logger.warn("BenchmarkFactory::loadResourceBasedBenchmarks -- misc/benchmarks.txt not found", ffe);
        } catch (IOException ioe) {
            logger.warn("BenchmarkFactory::loadResourceBasedBenchmarks -- Error reading misc/benchmarks.txt", ioe);
        }

        logger.info("BenchmarkFactory::loadResourceBasedBenchmarks -- [ END ]");
    }

    /**
     * Collects candidate files recursively and orders them with BenchmarkFileComparator. For each
     * file it picks schemas, validates, wraps and loads tailoring, and a failure at any step logs
     * and moves on to the next file. Because the cache is keyed by id, this order decides which
     * file wins when two share an id: the later one.
     */
    private void loadFullBenchmarkList() {

        File benchmarkDirectoryAsFileObject = new File(this.benchmarkDirectory);

        if (benchmarkDirectoryAsFileObject.exists()) {

            Vector<File> fileList = this.listBenchmarkFiles(benchmarkDirectoryAsFileObject);

            Collections.sort(fileList, new BenchmarkFileComparator());

            String[] benchmarkSchemas = null;

            Iterator<File> fileIterator = fileList.iterator();

            while (fileIterator.hasNext()) {

                File file = fileIterator.next();

                // Parses the file once without validation just to classify it; parseXmlDocument
                // then parses it a second time with the chosen schemas.
                benchmarkSchemas = this.getBenchmarkSchemas(file);

                if (benchmarkSchemas != null) {

                    Document doc = this.parseXmlDocument(file, benchmarkSchemas);

                    if (doc != null) {

                        DatastreamCollection benchmark = this.createBenchmark(doc);

                        if (benchmark != null) {

                            // Given as a file: URI, the same form that parseXmlDocument sets as
                            // the document URI.
                            boolean status = benchmark.loadTailoring(file.toURI().toString());

                            if (status) {

                                addBenchmarkToCache(file, new BenchmarkTableEntry(benchmark, file), benchmark);
                            } else {
                                logger.warn("BenchmarkFactory::addBenchmarkToCache -- Benchmark File " + file.getName() + " was NOT a valid collection.  Benchmark NOT added to cache.");
                            }
                        }
                    } else {
                        logger.warn("BenchmarkFactory::loadFullBenchmarkList -- Benchmark file " + file.getAbsolutePath() + " did not validate...");
                    }
                } else {
                    logger.warn("BenchmarkFactory::loadFullBenchmarkList -- Benchmark file " + file.getAbsolutePath() + " schemas not found. Probably an unsupported benchmark type/style...");
                }
            }
        } else {
            logger.warn("BenchmarkFactory::loadFullBenchmarkList -- Benchmark Directory '" + this.benchmarkDirectory + "' DOES NOT EXIST...");
        }
    }

    /**
     * Depth-first walk. Entries the BenchmarkFileFilter accepts are either descended into, if
     * directories, or added, if files. The filter therefore has to accept directories for nested
     * benchmarks to be found. Order within a directory follows listFiles and is unspecified, so
     * callers sort the result.
     */
    public final Vector listBenchmarkFiles(File dir) {

        Vector<File> benchmarkFiles = new Vector<File>();

        File[] files = dir.listFiles(new BenchmarkFileFilter());
        // A path that is no readable directory lists nothing.
        if (files == null) {
            return benchmarkFiles;
        }

        for (File each : files) {
            if (each.isDirectory()) {
                benchmarkFiles.addAll(this.listBenchmarkFiles(each));
            } else {
                benchmarkFiles.add(each);
            }
        }
        return benchmarkFiles;
    }

    /**
     * Copies each cached entry's name into a fresh list sized to the cache. The list is ordered by
     * name, while the cache is ordered by id.
     */
    private void populateList() {

        logger.info("BenchmarkFactory::populateList -- [START]");

        this.benchmarkList = new ArrayList(this.benchmarks.size());

        Iterator itr = this.benchmarks.keySet().iterator();

        while (itr.hasNext()) {
            String id = (String) itr.next();
            BenchmarkTableEntry benchmark = (BenchmarkTableEntry) this.benchmarks.get(id);
            String name = benchmark.getName();
            logger.info("BenchmarkFactory::populateList -- Adding benchmark '" + name + "'");
            this.benchmarkList.add(name);
        }

        logger.info("BenchmarkFactory::populateList -- [ END ]");

        // Natural String order, which is case-sensitive. Example: ids a1 named Zeta and b1 named
        // alpha are added as [Zeta, alpha] and stay in that order, because uppercase letters sort
        // before lowercase.
        Collections.sort(this.benchmarkList);
    }

    /**
     * Returns the schema array for the file's style code, or null when the file does not load or
     * its code has no case here. Callers treat null as "skip this file".
     */
    private String[] getBenchmarkSchemas(File file) {

        String[] schemas = null;

        logger.info("BenchmarkFactory::getBenchmarkSchemas -- START");

        // A plain parse used only to read the root element for classification; the document is not
        // kept.
        Document doc = xmlUtilities.loadFile(file);

        if (doc != null) {

            schemas = null;

            logger.info("BenchmarkFactory::getBenchmarkSchemas -- START");

            if (doc != null) {

                // The case labels are the codes returned by getBenchmarkStyle, so the two switches
                // must stay in step.
                int style = this.getBenchmarkStyle(doc);
                switch (style) {
                case 1: {
                    logger.info("BenchmarkFactory::getBenchmarkSchemas -- Found ECL; Legacy Schemas...");
                    schemas = eclSchemas;
                    break;
                }

                case 2: {
                    logger.info("BenchmarkFactory::getBenchmarkSchemas -- Found SCAP11; XCCDF 1.1 Schemas...");
                    schemas = xccdf11Schemas;
                    break;
                }

                case 3: {
                    logger.info("BenchmarkFactory::getBenchmarkSchemas -- Found XCCDF12; DSC Schemas...");
                    schemas = xccdf12Schemas;
                    break;
                }

                case 4: {
                    logger.info("BenchmarkFactory::getBenchmarkSchemas -- Found DATA-STREAM-COLLECTION; DSC Schemas...");
                    schemas = dataStreamSchemas;
                    break;
                }

                case 53: {
                    logger.info("BenchmarkFactory::getBenchmarkSchemas -- Found OVAL-DEFINITIONS; OVAL 5.3/4 Schemas...");
                    schemas = oval54Schemas;
                    break;
                }

                case 58: {
                    logger.info("BenchmarkFactory::getBenchmarkSchemas -- Found OVAL-DEFINITIONS; OVAL 5.8 Schemas...");
                    schemas = oval58Schemas;
                    break;
                }

                case 510: {
                    logger.info("BenchmarkFactory::getBenchmarkSchemas -- Found OVAL-DEFINITIONS; OVAL 5.10 Schemas...");
                    schemas = oval5101Schemas;
                    break;
                }

                case 511: {
                    logger.info("BenchmarkFactory::getBenchmarkSchemas -- Found OVAL-DEFINITIONS; OVAL 5.11 Schemas...");
                    schemas = oval511Schemas;
                    break;
                }

                case 5111: {
                    logger.info("BenchmarkFactory::getBenchmarkSchemas -- Found OVAL-DEFINITIONS; OVAL 5.11.1 Schemas...");
                    schemas = oval5111Schemas;
                    break;
                }

                case 5112: {
                    logger.info("BenchmarkFactory::getBenchmarkSchemas -- Found OVAL-DEFINITIONS; OVAL 5.11.2 Schemas...");
                    schemas = oval5112Schemas;
                    break;
                }

                default: {
                    logger.warn("BenchmarkFactory::getBenchmarkSchemas -- Unsupported document type!!! ");
                }
                }
            } else {
                logger.warn("BenchmarkFactory::getBenchmarkSchemas -- Error loading XML Document -- It's probably structurally invalid");
            }
        } else {
            logger.warn("BenchmarkFactory::getBenchmarkSchemas -- Error loading XML Document -- It's probably structurally invalid");
        }

        return schemas;
    }

    // Returns 1 for ECL, 2 for SCAP 1.1 / XCCDF 1.1, 3 for XCCDF 1.2, 4 for data stream
    // collections, 53/58/510/511/5112 for the OVAL definition schema versions and 0 if unsupported.
    public static int getBenchmarkStyle(Document doc) {

        // 0 means unsupported, and each caller's default branch handles it by returning null or an
        // empty map.
        int rc = 0;

        Element root = doc.getDocumentElement();

        String localName = root.getLocalName();

        // Matched case-insensitively. getLocalName returns null unless the document came from a
        // namespace-aware parse, so every caller must pass such a document.
        if (localName.equalsIgnoreCase("benchmark")) {

            // A style attribute chooses between SCAP 1.2 (3) and SCAP 1.0 or 1.1 (2). Any other
            // value leaves 0, so the document is rejected even though its root is a benchmark.
            if (root.hasAttribute("style")) {

                String style = root.getAttribute("style");

                if (style.equalsIgnoreCase("SCAP_1.2")) {

                    rc = 3;
                } else if (style.equalsIgnoreCase("SCAP_1.1") || style.equalsIgnoreCase("SCAP_1.0")) {

                    rc = 2;
                } else {

                    logger.warn("Unsupported document by @style attribute -- " + style);
                }
            } else {
                // Without a style attribute, a single element in the ECL namespace anywhere in the
                // document is enough to mark the legacy ECL form.
                NodeList ecl = XPathUtilities.selectNodes(doc, "//ecl:*", new EclNamespaceContext());
                if (ecl != null && ecl.getLength() > 0) {
                    rc = 1;
                } else {
                    // If there's no ECL, then it must be basic XCCDF 1.1.
                    rc = 2;
                }
            }
        } else if (localName.equalsIgnoreCase("data-stream-collection")) {
            rc = 4;
        } else if (localName.equalsIgnoreCase("oval_definitions")) {
            // Need to check the schema_version of the document and do a comparison.
            logger.info("BenchmarkFactory::getBenchmarkStyle -- Getting OVAL schema version...");
            // The version text comes from the generator block of the definitions document.
            String ovalVersion = XPathUtilities.selectString(doc, "/oval:oval_definitions/oval:generator/oval-common:schema_version", new OvalNamespaceContext());
            logger.info("BenchmarkFactory::getBenchmarkStyle -- Found schema_version = '" + ovalVersion.toString() + "'...");
            OperationEvaluator evaluator = new OperationEvaluator();
            // Each test asks whether the document version is less than or equal to a threshold.
            // The chain below takes the first true result in ascending threshold order, so the
            // lowest covering schema set wins. A version that fails all four tests falls through
            // to 5112.
            ResultEnumeration.Enum result54 = evaluator.evaluate(ovalVersion, "5.4", OperationEnumeration.LESS_THAN_OR_EQUAL);
            ResultEnumeration.Enum result58 = evaluator.evaluate(ovalVersion, "5.8", OperationEnumeration.LESS_THAN_OR_EQUAL);
            ResultEnumeration.Enum result5101 = evaluator.evaluate(ovalVersion, "5.10.1", OperationEnumeration.LESS_THAN_OR_EQUAL);
            ResultEnumeration.Enum result511 = evaluator.evaluate(ovalVersion, "5.11", OperationEnumeration.LESS_THAN_OR_EQUAL);

            if (result54 == ResultEnumeration.TRUE) {
                logger.info("BenchmarkFactory::getBenchmarkStyle -- Validating against OVAL 5.3/4 schemas...");
                rc = 53;
            } else if (result58 == ResultEnumeration.TRUE) {
                logger.info("BenchmarkFactory::getBenchmarkStyle -- Validating against OVAL 5.8 schemas...");
                rc = 58;
            } else if (result5101 == ResultEnumeration.TRUE) {
                logger.info("BenchmarkFactory::getBenchmarkStyle -- Validating against OVAL 5.10 schemas...");
                rc = 510;
            } else if (result511 == ResultEnumeration.TRUE) {
                logger.info("BenchmarkFactory::getBenchmarkStyle -- Validating against OVAL 5.11 schemas...");
                rc = 511;
            } else {

                logger.info("BenchmarkFactory::getBenchmarkStyle -- Validating against OVAL 5.11.2 schemas...");

                rc = 5112;
            }

        } else {
            logger.warn("Unsupported document by root element -- " + localName);
        }

        return rc;
    }

    /**
     * Maps the style code to a wrapper type. resourceMode swaps in the Resource variants only for
     * codes 2 and 3, and every OVAL code that this switch lists yields a ResultDocument. Any other
     * code returns null, which callers treat as a document to skip.
     */
    private DatastreamCollection createBenchmark(Document doc) {

        DatastreamCollection benchmark = null;

        int style = BenchmarkFactory.getBenchmarkStyle(doc);

        switch (style) {

        case 1: {
            benchmark = new EclBenchmark(doc);
            break;
        }
        case 2: {

            if (this.resourceMode) {
                benchmark = new Scap11ResourceBenchmark(doc);
            } else {
                benchmark = new Scap11Benchmark(doc);
            }
            break;
        }
        case 3: {

            if (this.resourceMode) {
                benchmark = new Xccdf12ResourceBenchmark(doc);
            } else {
                benchmark = new Xccdf12Benchmark(doc);
            }
            break;
        }
        case 4: {
            benchmark = new Scap12DatastreamCollection(doc);
            break;
        }
        case 53:
        case 58:
        case 510:
        case 511:
        case 5112: {
            benchmark = new ResultDocument(doc);
            break;
        }
        default: {
            logger.warn("Unsupported document type!!! ");
        }
        }
        return benchmark;
    }

    /**
     * Both overloads store the entry under getCollectionId and differ only in what they log;
     * putting an id that is already present replaces the earlier entry.
     */
    private void addBenchmarkToCache(String rsrc, BenchmarkTableEntry tableEntry, DatastreamCollection benchmark) {
        logger.info("BenchmarkFactory::addBenchmarkToCache -- Adding Benchmark to cache:");
        logger.info("BenchmarkFactory::addBenchmarkToCache --   @id = '" + benchmark.getCollectionId() + "'");
        logger.info("BenchmarkFactory::addBenchmarkToCache --  rsrc = '" + rsrc + "'");
        this.benchmarks.put(benchmark.getCollectionId(), tableEntry);
    }

    private void addBenchmarkToCache(File file, BenchmarkTableEntry tableEntry, DatastreamCollection benchmark) {
        logger.info("BenchmarkFactory::addBenchmarkToCache -- Adding Benchmark to cache:");
        logger.info("BenchmarkFactory::addBenchmarkToCache --   @id = '" + benchmark.getCollectionId() + "'");
        logger.info("BenchmarkFactory::addBenchmarkToCache --  file = '" + file.getAbsolutePath() + "'");
        this.benchmarks.put(benchmark.getCollectionId(), tableEntry);
    }

    /**
     * Loads one classpath resource like the resource list does: decrypted, unvalidated and not
     * cached. Returns null on any failure, including a resource that is not found. Backslashes are
     * turned into slashes first, because resource names use '/' as their separator; for example
     * a\b.xml is looked up as a/b.xml.
     */
    public final BenchmarkTableEntry readCustomBenchmarkResource(String rsrc) {

        logger.info("BenchmarkFactory::readCustomBenchmarkResource -- [START] Resource Name = '" + rsrc + "'");

        BenchmarkTableEntry tableEntry = null;

        String resourceName = rsrc.replace("\\", "/");

        logger.info("BenchmarkFactory::readCustomBenchmarkResource -- Massaged Resource Name = '" + resourceName + "'");

        InputStream is = this.getClass().getResourceAsStream(resourceName);

        if (is != null) {

            InputStream decryptedStream = XmlUtilities.getInstance().decryptStream(is);

            Document doc = XmlUtilities.getInstance().loadFromStream(resourceName, decryptedStream);

            if (doc != null) {

                // Uses the current resourceMode, unlike readCustomBenchmark, so Resource variants
                // are built only while the factory is in resource mode.
                DatastreamCollection benchmark = createBenchmark(doc);

                if (benchmark != null) {

                    boolean status = benchmark.loadTailoring(resourceName);

                    if (status) {
                        tableEntry = new BenchmarkTableEntry(benchmark);
                    } else {
                        logger.warn(
                                "BenchmarkFactory::readCustomBenchmarkResource -- Datastream collection resources were not loaded properly or were invalid.");
                    }
                } else {
                    logger.warn("BenchmarkFactory::readCustomBenchmarkResource -- Error parsing datastream collection.");
                }
            } else {
                logger.warn("BenchmarkFactory::readCustomBenchmarkResource -- Error loading benchmark XML document resource.");
            }
        }

        if (tableEntry == null) {
            logger.warn("BenchmarkFactory::readCustomBenchmarkResource -- Error getting benchmark resource.");
        }

        return tableEntry;
    }

    /**
     * Runs one file through the same classify, validate, wrap and tailoring steps as the directory
     * scan, without adding it to the cache. Returns null if any step fails, logging which one.
     */
    public final BenchmarkTableEntry readCustomBenchmark(File file) {

        logger.info("BenchmarkFactory::readCustomBenchmark -- START: Loading file " + file.getAbsolutePath());

        BenchmarkTableEntry tableEntry = null;

        String[] benchmarkSchemas = this.getBenchmarkSchemas(file);

        if (benchmarkSchemas != null) {

            Document doc = this.parseXmlDocument(file, benchmarkSchemas);

            if (doc != null) {

                // Resource mode is switched off around createBenchmark only, so a file always gets
                // the file-based wrapper types. The saved value is restored before loadTailoring
                // or anything else reads the field.
                boolean previousResourceMode = this.resourceMode;

                this.resourceMode = false;

                DatastreamCollection benchmark = this.createBenchmark(doc);

                this.resourceMode = previousResourceMode;

                if (benchmark != null) {

                    boolean status = benchmark.loadTailoring(file.toURI().toString());

                    if (status) {
                        tableEntry = new BenchmarkTableEntry(benchmark, file);
                    } else {
                        logger.warn(
                                "BenchmarkFactory::readCustomBenchmark -- Datastream collection files were not loaded properly or were invalid.");
                    }
                } else {
                    logger.warn("BenchmarkFactory::readCustomBenchmark -- Error parsing datastream collection.");
                }
            } else {
                logger.warn("BenchmarkFactory::readCustomBenchmark -- Benchmark file did not parse.");
            }
        } else {
            logger.warn("BenchmarkFactory::readCustomBenchmark -- Could not determine schemas for parsing.");
        }

        return tableEntry;
    }

    /**
     * Maps output format to a stylesheet path, in HTML, CSV, TEXT insertion order. ECL and SCAP
     * 1.1 share the generic CSV and text sheets. OVAL documents and unsupported documents get an
     * empty map.
     */
    public final LinkedHashMap getReportStylesheets(Document doc) {

        LinkedHashMap stylesheets = new LinkedHashMap(3);

        int style = BenchmarkFactory.getBenchmarkStyle(doc);

        switch (style) {

        case 1: {
            stylesheets.put("HTML", "xsl/reportv2.xsl");
            stylesheets.put("CSV", "xsl/report-csv.xsl");
            stylesheets.put("TEXT", "xsl/report-txt.xsl");
            break;
        }

        case 2: {
            stylesheets.put("HTML", "xsl/scap11-report-html.xsl");
            stylesheets.put("CSV", "xsl/report-csv.xsl");
            stylesheets.put("TEXT", "xsl/report-txt.xsl");
            break;
        }

        case 3: {
            stylesheets.put("HTML", "xsl/xccdf12-report-html.xsl");
            stylesheets.put("CSV", "xsl/xccdf12-report-csv.xsl");
            stylesheets.put("TEXT", "xsl/xccdf12-report-txt.xsl");
            break;
        }

        case 4: {
            stylesheets.put("HTML", "xsl/scap12-report-html.xsl");
            stylesheets.put("CSV", "xsl/scap12-report-csv.xsl");
            stylesheets.put("TEXT", "xsl/scap12-report-txt.xsl");
            break;
        }

        case 53:
        case 58:
        case 510:
        case 511:
        case 5112: {
            break;
        }

        default: {
            logger.warn("Unsupported document type!!! ");
        }
        }
        return stylesheets;
    }

    /**
     * Validating, namespace-aware parse against the given XSD URLs. Any exception from setting up
     * the parser, from parsing or from the id marking is logged instead of thrown. A failure
     * before parse returns leaves doc null, which callers read as "did not validate".
     */
    private Document parseXmlDocument(File file, String[] schemas) {

        logger.info("BenchmarkFactory::parseXmlDocument -- START: Parsing " + file.getAbsolutePath());

        Document doc = null;

        try {

            javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            docBuilderFactory.setNamespaceAware(true);
            // The schemaLanguage attribute makes validation use XML Schema instead of a DTD, and
            // schemaSource takes the String array of URLs held in the schema fields.
            docBuilderFactory.setValidating(true);
            // Both entity features are turned off, so the parser does not read content named by
            // external general or parameter entities declared in a benchmark.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
            docBuilderFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", schemas);

            javax.xml.parsers.DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            builder.setErrorHandler(new BenchmarkErrorHandler(this));
            doc = builder.parse(file);

            logger.info("BenchmarkFactory::parseXmlDocument -- PARSE SUCCESSFUL");

            // Register the "id" attributes of data streams and components so that
            // getElementById lookups work on them.
            setIdAttributes(doc);
        } catch (Exception e) {
            logger.warn("BenchmarkFactory::parseXmlDocument -- EXCEPTION: ", e);
        }

        // Set only when parsing succeeded, giving later code the file's location as a file: URI.
        if (doc != null) {
            doc.setDocumentURI(file.toURI().toString());
        }

        return doc;
    }

    /**
     * Matches elements by the SCAP source namespace and local name; documents without such
     * elements pass through unchanged. setIdAttribute throws a DOMException when an element has no
     * id attribute. parseXmlDocument then logs it but still returns the document, because doc was
     * assigned before this call.
     */
    private static void setIdAttributes(Document doc) {

        // Matched by namespace and local name, so prefixed and unprefixed elements alike.
        NodeList streams = doc.getElementsByTagNameNS(XmlNamespaces.SCAP_SOURCE, "data-stream");

        if (streams != null && streams.getLength() > 0) {

            for (int i = 0; i < streams.getLength(); i++) {
                logger.info("Processing [data-stream] node " + ((Element) streams.item(i)).getNodeName() + " at count = " + i);
                ((Element) streams.item(i)).setIdAttribute("id", true);
            }
        }

        // Components get the same treatment as data streams, after all data streams have been
        // marked.
        NodeList components = doc.getElementsByTagNameNS(XmlNamespaces.SCAP_SOURCE, "component");

        if (components != null && components.getLength() > 0) {

            for (int i = 0; i < components.getLength(); i++) {
                logger.info("Processing [component] node " + ((Element) components.item(i)).getNodeName() + " at count = " + i);
                ((Element) components.item(i)).setIdAttribute("id", true);
            }
        }
    }
}
