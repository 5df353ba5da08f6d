/*
 * Parses the command-line options of the CIS-CAT assessment tool and dispatches to one mode: help,
 * database or ESXi connection tests, version output, definition updates, auto-assessment, report
 * regeneration, aggregation, a single benchmark, an OVAL definitions file, interactive benchmark
 * selection, or a vulnerability-only run. A lazily created singleton builds the Options table
 * once. run parses and logs the arguments, then hands them to executeCiscat, which checks the
 * modes in a fixed order; a mode that finishes calls an exit helper, and the code after that call
 * assumes control does not come back. Benchmark modes resolve a datastream, checklist and profile,
 * attach listeners, give the run its own copy of the shared DataStream report settings, and queue
 * the collection on the AssessmentProcessor, whose runAssessments executes everything queued. One
 * errorParams map carries the placeholder values for every error message.
 */
package org.prirolio.tools.ciscat.cli;

import ciscat.vmware.PowerCLIUtilities;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.listener.ResultReporter;
import org.prirolio.tools.ciscat.api.UpdateTask;
import org.prirolio.tools.ciscat.content.report.ReportGenerator;
import org.prirolio.tools.ciscat.result.ResultDocument;
import org.prirolio.tools.ciscat.impl.scap12.Scap12DatastreamCollection;
import org.prirolio.tools.ciscat.impl.scap12.values.ValueRegistry;
import org.prirolio.tools.ciscat.impl.common.vmware.VMwareConnectionManager;
import org.prirolio.tools.ciscat.core.scap.checklist.OvalVariables;
import org.prirolio.tools.ciscat.assessment.AssessmentProcessor;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.model.BenchmarkTableEntry;
import org.prirolio.tools.ciscat.engine.QuietReporter;
import org.prirolio.tools.ciscat.engine.SilentUpdateTask;
import org.prirolio.tools.ciscat.engine.StatusListener;
import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.api.DatastreamCollection;
import org.prirolio.tools.ciscat.model.Profile;
import org.prirolio.tools.ciscat.api.ResultContext;
import org.prirolio.tools.ciscat.benchmark.BenchmarkFactory;
import org.prirolio.tools.ciscat.benchmark.OvalDefinitionsManager;
import org.prirolio.tools.ciscat.benchmark.RestrictionsLoader;
import org.prirolio.tools.ciscat.util.BenchmarkEntry;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.OperatingSystem;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.prirolio.tools.ciscat.util.session.SessionManager;

public class CiscatCommandLine
{	
	
	/**
	 * Logger is looked up by a fixed category string rather than by this class, so log
	 * configuration has to target that category name.
	 */
	private static Logger logger = LogManager.getLogger("org.prirolio.tools.ciscat.cl");
	
	/**
	 * Singleton holder, filled on the first getInstance call and reused afterwards, so the options
	 * table and assessor survive repeated calls to run.
	 */
	private static CiscatCommandLine instance = null;
	
	/**
	 * Table of every recognized option. The constructor fills it once, the parser in run matches
	 * arguments against it, and the help display prints it.
	 */
	private Options options;
	
	/**
	 * Queue of collections to assess. It is cleared at the start of run, filled by
	 * assessBenchmark, the OVAL-definitions path, the interactive loop and
	 * runVulnerabilityAssessment, and emptied into execution by runAssessments.
	 */
	private AssessmentProcessor assessor;
	
	/**
	 * Shared benchmark factory. It loads the benchmark map from a directory for listing and
	 * interactive selection, and reads one benchmark given by path or classpath resource.
	 */
	private BenchmarkFactory benchmarks;
	
	/**
	 * Raw map from bracketed placeholder tokens such as [[:FILE:]] to their values, passed to
	 * exitWithMessage next to a message code. It is never cleared here, so entries put earlier in
	 * a run stay in it.
	 */
	private LinkedHashMap errorParams;
	
	/*
	 * Private default constructor
	 */
	@SuppressWarnings("static-access")
	private CiscatCommandLine() {
		
		// Options must be registered before run parses anything, which is why the whole table is
		// built in the constructor.
		this.options = new Options();
		this.assessor = new AssessmentProcessor();
		this.benchmarks = BenchmarkFactory.getInstance();
		this.errorParams = new LinkedHashMap();
		
		logger.info("Initializing CIS-CAT Command-Line Options...");
		
		// The returned loader is discarded. The call's only effect here is whatever creating the
		// loader singleton does, and it happens before any option is parsed.
		RestrictionsLoader.getInstance();
		
		// terms-of-use
		this.options.addOption("a","accept-terms", false, "Accepts terms of use");

		// auto-assess
		this.options.addOption("aa","auto-assess", false, "Perform auto-assessment of all applicable benchmarks");
		
		// level2-auto-assess
		this.options.addOption("l2","auto-assess-level2", false, "Perform auto-assessment of all applicable benchmarks using level-2 profiles");
		
		// report aggregation
		OptionBuilder.withArgName("DIRECTORY");
		// OptionBuilder keeps its settings in static fields, and create(...) consumes them and
		// resets them. Each withArgName/hasArg/withDescription/withLongOpt group must therefore
		// run straight through to its create call without another builder sequence in between, or
		// settings would land on the wrong option.
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Create a CIS-CAT Dashboard by aggregating all the XML reports in the specified directory");
		OptionBuilder.withLongOpt("aggregate-reports");
		this.options.addOption(OptionBuilder.create("ar"));
		
		// aggregation period
		OptionBuilder.withArgName("PERIOD");
		OptionBuilder.hasArg();
		// executeCiscat never reads -ap itself. The whole CommandLine goes to AggregationRunner in
		// the -ar branch, so the period text is only interpreted there.
		OptionBuilder.withDescription("The width of a dashboard aggregation, ex. 1M, 13W, 20D");
		OptionBuilder.withLongOpt("aggregation-period");
		this.options.addOption(OptionBuilder.create("ap"));
		
		//SCAP1.2 Only
		this.options.addOption("arf","report-arf",false,"Creates an ARF report (SCAP 1.2 Only)");
		
		//Aggregation-Status
		this.options.addOption("as","aggregation-status",false,"Report Aggregation Status information is displayed");
		
		// Benchmark
		OptionBuilder.withArgName("FILENAME");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Path to XCCDF Benchmark or Datastream Collection");
		OptionBuilder.withLongOpt("benchmark");
		// -b is one of two ways to name a benchmark. executeCiscat also takes a first positional
		// argument ending in ".xml", and -b wins when both are present.
		this.options.addOption(OptionBuilder.create("b"));

		// reset
		this.options.addOption("c","reset", false, "Reset preferences");
	
		//CSV-Report
		this.options.addOption("csv","report-csv",false,"Creates a CSV report");

		// benchmark directory
		OptionBuilder.withArgName("DIRECTORY");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Override default location for benchmarks. Used with --list and --find");
		OptionBuilder.withLongOpt("benchmark-dir");
		// Only consulted when the benchmark map is loaded for -l or -f. Without it the directory
		// of the CIS-CAT jar is used.
		this.options.addOption(OptionBuilder.create("d"));

		// database
		OptionBuilder.withArgName("JDBC URL");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Test a database connection using a JDBC URL");
		OptionBuilder.withLongOpt("database");
		// A -db run tests the connection and ends with SUCCESS or ERR-CLI-0003 before any
		// assessment option is looked at. -dbs only changes how that test connects.
		this.options.addOption(OptionBuilder.create("db"));
		
		// database
		this.options.addOption("dbs","database-sysdba", false, "Test a database connection using a JDBC URL as SYSDBA");

		// datastream
		OptionBuilder.withArgName("DATASTREAM-ID");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Specifies a particular datastream to select (SCAP 1.2 Only)");
		OptionBuilder.withLongOpt("datastream");
		// Read both by assessBenchmark and by the interactive menu, where it skips the datastream
		// prompt. -xc is rejected with ERR-CLI-0014 unless -ds is also given.
		this.options.addOption(OptionBuilder.create("ds"));
		
		// ESXi
		OptionBuilder.withArgName("ESXi_CONN");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Test a connection to an ESXi host using a connection string formatted as user/password@host");
		OptionBuilder.withLongOpt("esxi-connection");
		// The connection string for this option is masked in the argument log, like -db.
		this.options.addOption(OptionBuilder.create("esxi"));

		// find
		this.options.addOption("f","find", false, "Interactively select a benchmark");

		// help
		this.options.addOption("h","help", false, "Prints help for this application");
		
		// list
		this.options.addOption("l","list", false, "List all benchmarks in default benchmark location");
		
		// no-html-report
		this.options.addOption("n","report-no-html", false, "No HTML report will be created, by default an HTML report is created");
		
		// OVAL results HTML
		this.options.addOption("or","oval-results", false, "Creates an OVAL Results HTML report (SCAP 1.2 Only)");
		
		// OVAL results XML
		this.options.addOption("orx","oval-results-xml",false,"Creates an OVAL Results XML report (SCAP 1.2 Only)");
		
		// OVAL definitions
		OptionBuilder.withArgName("OVAL-DEFINITIONS-FILE");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Specifies an OVAL Definitions file to process (SCAP 1.2 Only)");
		OptionBuilder.withLongOpt("oval-definitions");
		// The -od value serves two purposes. With no benchmark assessed it is a file path for a
		// standalone OVAL run. Inside a SCAP 1.2 datastream it is passed to getOvalDefinitions as
		// a component identifier.
		this.options.addOption(OptionBuilder.create("od"));
		
		// OVAL variables
		OptionBuilder.withArgName("OVAL-VARIABLES-FILE");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Specifies an OVAL Variables file to process (SCAP 1.2 Only)");
		OptionBuilder.withLongOpt("oval-variables");
		this.options.addOption(OptionBuilder.create("ov"));

		// profile
		OptionBuilder.withArgName("PROFILE-ID");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Title of benchmark profile to evaluate");
		OptionBuilder.withLongOpt("profile");
		// The value goes straight to BenchmarkRun.getProfile. A miss ends with ERR-CLI-0012 in
		// assessBenchmark and with ERR-CLI-0021 in the interactive menu.
		this.options.addOption(OptionBuilder.create("p"));
		
		// properties file
		OptionBuilder.withArgName("PROPERTIES-FILE");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Path to a properties file containing interactive name/value pairs");
		OptionBuilder.withLongOpt("properties");
		// When absent, executeCiscat falls back to misc/ciscat.properties resolved through
		// getCiscatFile. If neither resolves to a file, no properties file is loaded.
		this.options.addOption(OptionBuilder.create("props"));

		// results directory
		OptionBuilder.withArgName("DIRECTORY");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Directory in which results are saved");
		OptionBuilder.withLongOpt("results-dir");
		// The directory must already exist; otherwise executeCiscat exits with ERR-CLI-0004. Its
		// absolute path is stored on the shared DataStream.
		this.options.addOption(OptionBuilder.create("r"));
		
		//Report-Gen
		OptionBuilder.withArgName("XML-REPORT");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("The path to a previously generated XML report or a Directory containing multiple XML reports");
		OptionBuilder.withLongOpt("report-gen");
		// Accepts either one XML report or a directory. The message printed after generation names
		// the directory itself, or the file's parent directory.
		this.options.addOption(OptionBuilder.create("rg"));
		
		// report-name
		OptionBuilder.withArgName("NAME");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("The base name of the report, no extension");
		OptionBuilder.withLongOpt("report-name");
		this.options.addOption(OptionBuilder.create("rn"));
		
		// status
		this.options.addOption("s","status", false, "Status information is displayed");

		// score
		this.options.addOption("sr","score", false, "Creates a dashboard-only score report");

		// text report
		this.options.addOption("t","report-txt", false, "Creates a text report");

		// report upload
		OptionBuilder.withArgName("URL");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Sends a HTTP POST with the XML report to the specified URL. POST parameter name is ciscat-report");
		OptionBuilder.withLongOpt("report-upload");
		// The URL is validated by DataStream.setUploadUrl, and a false return ends with
		// ERR-CLI-0005 and the URL as [[:URL:]].
		this.options.addOption(OptionBuilder.create("u"));
		
		//Ignore-Certificate-Errors
		this.options.addOption("ui","ignore-certificate-errors",false,"Ignores any SSL certificate errors during report upload");

		// vulnerability definitions update
		this.options.addOption("up","update", false, "Update the vulnerability feeds for ALL platforms to the latest version");
		
		// vulnerability definitions update 
		//  - only current platform vulnerability definitions will be downloaded
		this.options.addOption("upo","update-platform-only", false, "Update the vulnerability feed for ONLY the current platform to the latest version");
		
		// xml report generation
		this.options.addOption("x","report-xml", false, "Creates an XML report");

		// XCCDF Selection
		OptionBuilder.withArgName("XCCDF-ID");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Specifies a particular XCCDF benchmark within a datastream to select (SCAP 1.2 Only:  -ds option required)");
		OptionBuilder.withLongOpt("xccdf");
		// Only meaningful with -ds, which executeCiscat enforces before interactive selection.
		this.options.addOption(OptionBuilder.create("xc"));
		
		// report all
		this.options.addOption("y","report-all-tests", false, "Causes the HTML and text reports to show all tests. Only applicable tests are displayed by default");
		
		// Perform Vulnerability Assessment and Result Reporting
		this.options.addOption("va","vulnerabilities", false, "Execute a Vulnerability Assessment and produce the Vulnerability HTML report");
		
		// Perform Vulnerability Assessment and produce CSV report
		this.options.addOption("vac","vulnerabilities-csv",false,"Causes the Vulnerability Assessment CSV report to be produced");
		
		// Perform Vulnerability Assessment and produce XML report
		this.options.addOption("vax","vulnerabilities-xml",false,"Causes the Vulnerability Assessment XML report to be produced");

		// sign verification
		this.options.addOption("vs","verify-signature", false, "Verify that the XML benchmarks have valid signatures");
		
		// add user-defined -Dnew.property=someValue
		OptionBuilder.withArgName("property=value");
		// Two values plus the default '=' value separator split "-Dname=value" into a name and a
		// value. For example, -Dignore.platform.mismatch=true yields values
		// ["ignore.platform.mismatch", "true"]. The pair becomes a user property in executeCiscat.
		OptionBuilder.hasArgs(2);
		OptionBuilder.withValueSeparator();
		OptionBuilder.withDescription("Specifies a property/value pair");
		this.options.addOption(OptionBuilder.create("D"));
		
		// version
		this.options.addOption("v","version", false, "Display CIS-CAT version and JRE information");
		
		// verbose
		this.options.addOption(null, "verbose", false, "Turns On Verbose Logging");
	}
	
	/*
	 * Instance Accessor
	 */
	public static CiscatCommandLine getInstance() {
		// Double-checked lazy creation: only the first caller that finds the holder empty runs the
		// constructor inside the class lock, and later calls return the stored instance.
		if (instance == null) {
			synchronized (CiscatCommandLine.class) {
				if (instance == null) {
					instance = new CiscatCommandLine();
				}
			}
		}
		return instance;
	}
	
	/*
	 * Run the CLI interface
	 */
	public final void run(String[] args, boolean showUsage) {
		
		logger.info("Running CIS-CAT Command-Line Interface...");
		
		// BasicParser matches each token whole against the table, so short options cannot be
		// bundled. Tokens that match no option are kept as positional arguments.
		BasicParser parser = new BasicParser();
		CommandLine commandLine = null;
		try {
			// If parsing fails, commandLine stays null and the code below relies on the exit call
			// not returning.
			commandLine = parser.parse(options, args);
		} catch (UnrecognizedOptionException uoe) {
			// The unrecognized token is reported through the [[:ARG:]] placeholder of
			// ERR-CLI-0001. Any other parse problem gets ERR-CLI-0002 without parameters.
			errorParams.put("[[:ARG:]]", uoe.getOption());
			CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0001", errorParams);
		} catch (ParseException pe) {
			CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0002", null);
		}
		
		// Because the processor belongs to the singleton, clearing it here means collections
		// queued by an earlier call to run are not executed again.
		assessor.clear();
		
		logger.info("************* [START] Command Line Arguments *************");
		
		// getOptions returns only the options actually present on this command line, in the order
		// they were parsed.
		Option[] allOptions = commandLine.getOptions();
		logger.info(" There are " + allOptions.length + " Arguments");
		
		for (Option option : allOptions) {
			String argumentName = null;
			String argumentValue = null;
			
			String argumentOpt = option.getOpt();
			String argumentLongOpt = option.getLongOpt();
			
			// Connection strings may carry credentials, keep them out of the log
			boolean sensitive = "esxi".equals(argumentOpt) || "db".equals(argumentOpt);
			if (argumentOpt != null) {
				argumentName = "-" + argumentOpt;
				// getValue with a default returns that text for flag options that take no
				// argument, so flags log as "No Value".
				argumentValue = sensitive ? "********" : option.getValue("No Value");
				logger.info("* @Argument  '" + argumentName + "' --> '" + argumentValue + "'");
			} else {
				argumentName = "--" + argumentLongOpt;
				argumentValue = option.getValue("No Value");
				logger.info("* @Argument '" + argumentName + "' --> '" + argumentValue + "'");
			}
			
			// getValues is null for flags. For -D it holds the name and the value, and both are
			// logged (masked only for -esxi and -db).
			String[] values = option.getValues();
			if (values != null) {
				logger.info("More CLI Argument Information...");
				for (int valIndex = 0; valIndex < values.length; valIndex++) {
					String value = sensitive ? "********" : values[valIndex];
					logger.info("Value[" + valIndex + "] --> " + value);
				}
			}
		}
		logger.info("************* [ END ] Command Line Arguments *************");
		
		boolean showHelp = false;
		// When the caller sets showUsage, a single argument also shows help. For example,
		// run(["-s"], true) prints usage and exits instead of running. An empty argument array
		// always shows help, which is also why executeCiscat can read args[0] later.
		if (args.length == 1 && showUsage)
			showHelp = true;
				
		if (commandLine.hasOption("h") || args.length == 0 || showHelp)
		{
			CommandLineUtilities.getInstance().displayHelp(options);
			CiscatUtilities.getInstance().exitWithMessage("SUCCESS", null);
		}
		
		// All mode handling happens here. The cleanup below only runs for paths that return
		// instead of calling an exit helper.
		executeCiscat(commandLine, args);
		
		logger.info("Exiting CIS-CAT Command-Line Interface...");
		
		// The registry used for database values is closed once per run, after every queued
		// assessment has executed.
		ValueRegistry.getInstance().close();
		
		//Close your SSH Session no matter what
		CommandLineUtilities.getInstance().disconnectSshSession();
		
		return;
	}
	
	/*
	 * Execute CIS-CAT
	 */
	private void executeCiscat (CommandLine line, String[] args)
	{
	
		logger.info("Start -- Executing CIS-CAT...");
		
		boolean termsAccepted;
		
		// Holds report switches and output settings gathered from the options. assessBenchmark and
		// the interactive loop give each benchmark a copy, while the OVAL-definitions path and the
		// vulnerability-only path change this instance directly.
		DataStream ds = new DataStream();

		// With -a, the stored preference is neither checked nor written, so a later run without -a
		// still relies on the stored terms-of-use preference.
		if (!line.hasOption("a"))
		{
			termsAccepted = CiscatUtilities.getInstance().getCiscatPreferenceBoolean("terms-of-use-accepted", false);

			// The terms are shown when they were never accepted or when
			// CiscatUtilities.versionMatches() reports false, so an earlier acceptance alone may
			// not be enough.
			if (termsAccepted == false || !CiscatUtilities.getInstance().versionMatches()) {

				// display the terms of use and accept?
				XmlUtilities.getInstance().printHtmlAsText(CiscatCommandLine.class.getResource("/org/prirolio/tools/ciscat/xml/terms-of-use.xml").toExternalForm());

				String input = CommandLineUtilities.getInstance().getUserResponse(CiscatUtilities.getInstance().getResourceBundle().getString("touQuery"));
				// Only "Y" or "y" accepts. Any other answer, including an empty line, stores false
				// and ends with ERR-CLI-0020.
				if (input.equalsIgnoreCase("Y")) {
					CiscatCommandLine.setTermsAccepted(true);
				} else {
					CiscatCommandLine.setTermsAccepted(false);
					CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0020", (LinkedHashMap)null);
				}
			}
		}
		
		// Captured once for the prompts in this method; several later branches call
		// line.hasOption("s") directly, which gives the same answer.
		boolean status = line.hasOption("s");

		if (line.hasOption("c"))
		{
			// The reset comes after the terms check, so it cannot trigger a second terms prompt in
			// the same run.
			CiscatUtilities.getInstance().resetPreferences();
		}

		String benchmarkDir;
		if (line.hasOption("d"))
		{
			// benchmarkDir is only used when the benchmark map is loaded for listing or
			// interactive selection, and in that step's error message.
			benchmarkDir = line.getOptionValue("d");
		} else {
			benchmarkDir = CiscatUtilities.getInstance().getCiscatJarDirectoryPath();
		}
		
		//Database option
		if (line.hasOption("db"))
		{
			try
			{
				//Determine if we use SYSDBA role in the connection
				boolean sysdba = line.hasOption("dbs");
				
				// testConnection signals failure with SQLException, whose description becomes
				// [[:MSG:]] in ERR-CLI-0003; success prints a message and exits with SUCCESS.
				ValueRegistry.getInstance().testConnection(line.getOptionValue("db"), sysdba);
				System.out.println("Database Connection Successful.");
				CiscatUtilities.getInstance().exitWithMessage("SUCCESS", null);
				
			} catch (SQLException se) {
				
				errorParams.put("[[:MSG:]]", CiscatUtilities.getInstance().describeSqlException(se));
				CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0003", errorParams);
			}
		}
		
		//ESXi option
		if (line.hasOption("esxi"))
		{
			VMwareConnectionManager conn = VMwareConnectionManager.getInstance();
			
			boolean connected = false;
			// A null PowerCLI helper and a helper that reports not connected both end with
			// ERR-CLI-0024. A session is started only when the connection is up, just before the
			// success exit.
			PowerCLIUtilities esxi = conn.getPowerCLI(line.getOptionValue("esxi"));
			
			if (esxi != null)
			{
				connected = esxi.IsConnected();
				
				if (connected)
				{
					conn.startSession();
					System.out.println("Connection Successful.");
					CiscatUtilities.getInstance().exitWithMessage("SUCCESS", null);
				} else
				{
					CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0024", null);
				}
			} else
			{
				CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0024", null);
			}
		}

		// version info
		if (line.hasOption("v"))
		{
			// Version output comes after the -db and -esxi checks, so combining -v with either of
			// them tests the connection and exits without printing version data.
			logger.info("Printing CIS-CAT version information...");
			
			CiscatUtilities u = CiscatUtilities.getInstance();
			System.out.println("");
			System.out.println("CIS-CAT Build Information - " + u.getResourceBundle().getString("application.version") + " (" + u.getCiscatBuildDateString() + ")");
			System.out.println("Java Version - " + System.getProperty("java.version"));
			System.out.println("Java Installation Directory - " + System.getProperty("java.home"));
			System.out.println("System OS: " + OperatingSystem.getOsDescription());
			
			CiscatUtilities.getInstance().exitWithMessage("SUCCESS", null);
		}
		
		// update OVAL definitions
		if (line.hasOption("up")) {
			
			// The defaults mean "all platforms" with an empty mapping table; -upo swaps in the
			// platform's vulnerability mappings and clears updateAll. The update does not exit, so
			// the remaining options are still processed afterwards.
			boolean updateAll = true;
			LinkedHashMap mappings = new LinkedHashMap();
			
			//Default to update ALL platform definitions 
			//  - unless casted down to specific platform (upo)
			if (line.hasOption("upo")) {
				updateAll = false;
				mappings = OvalDefinitionsManager.getInstance().getVulnerabilityMappings();
			}
			
			UpdateTask uTask = null;
			
			if (status) {
				System.out.println("Updating Vulnerability Definitions...");
				// With -s the visible StatusUpdateTask reports progress; otherwise the silent task
				// is used and nothing is printed around the update.
				uTask = new StatusUpdateTask();
			} else {
				uTask = new SilentUpdateTask();
			}
			
			CiscatUtilities.getInstance().updateOvalDefinitions(uTask, updateAll, mappings);
			
			if (status) {
				System.out.println("Vulnerability Definitions Update Complete.");
			}
		}

		// Check for properties file
		String defaultPropFile = "misc" + File.separator + "ciscat.properties";
		// The default is a relative path, resolved by getCiscatFile. A null result means the file
		// was not found, and loading is skipped without an error.
		String propsFile = defaultPropFile;
		
		if (line.hasOption("props"))
		{
			propsFile = line.getOptionValue("props");
			logger.info("CiscatCommandLine::executeCiscat -- Loading User-Defined properties file from " + propsFile);
		}
		
		//Load in User Properties File
		File propFile = CiscatUtilities.getInstance().getCiscatFile(propsFile);
		if (propFile != null) {
			CiscatUtilities.getInstance().loadUserProperties(propFile);
		}
		
		// Check for CLI Provided props
		if (line.hasOption("D"))
		{
			// Command-line properties are set after the file has been loaded, so for a name
			// present in both, the -D value is the one written last.
			logger.info("CiscatCommandLine::executeCiscat -- Found CLI-provided properties...");
			
			Option[] allOptions = line.getOptions();
			for (Option option : allOptions) {
				
				//Drop any argument but the -D ones
				String argOpt = option.getOpt();
				// getOptions returns every parsed option, so everything other than -D entries is
				// skipped here. Several -D entries are each handled.
				if (argOpt != null && argOpt.equals("D")) {
				
					//This is a CLI-Provided property
					String[] vals = option.getValues();
					// A -D token without '=' yields a single value and is dropped without a
					// message. For example, -Dfoo is ignored, while -Dfoo=bar sets foo to bar.
					if (vals != null && vals.length == 2) {
						logger.info("CiscatCommandLine::executeCiscat -- Adding Prop/Value --> P:" + vals[0] + ", V:" + vals[1]);
						CiscatUtilities.getInstance().setUserProperty(vals[0], vals[1]);
					}
				}
			}
		}
		
		//Log out the loaded properties
		CiscatUtilities.getInstance().logUserProperties();
		
		// set report output directory
		if (line.hasOption("r"))
		{
			String resultsDir = line.getOptionValue("r");

			// The directory is checked for existence before its absolute path is stored, so
			// relative paths are pinned to the current working directory.
			if (!CiscatUtilities.getInstance().fileExists(resultsDir))
			{
				errorParams.put("[[:DIRECTORY:]]", resultsDir);
				CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0004", errorParams);
			}
			ds.setResultsDirectory(new File(resultsDir).getAbsolutePath());
		}
		
		// set general report name if user prefers
		if (line.hasOption("rn")) {
			ds.setReportName(line.getOptionValue("rn"));
		}
		
		//Check for HTML Report or not - Default is build HTML report
		ds.setHtmlReport(!line.hasOption("n"));

		// set text report
		ds.setTextReport(line.hasOption("t"));

		// set xml report
		ds.setXmlReport(line.hasOption("x"));
		
		// set csv report
		ds.setCsvReport(line.hasOption("csv"));

		// set "report all" or default dashboard only
		ds.setReportAllTests(line.hasOption("y"));
		
		// set ARF report
		RestrictionsLoader.getInstance();
		// Each report flag is set from its option's presence, so omitting an option explicitly
		// switches that report off on the shared DataStream.
		ds.setArfReport(line.hasOption("arf"));
		
		//set OVAL Results HTML report
		ds.setOvalResultsHtmlReport(line.hasOption("or"));
		
		//set OVAL Results XML report
		ds.setOvalResultsXmlReport(line.hasOption("orx"));

		// set report upload
		if (line.hasOption("u"))
		{
			String uploadUrl = line.getOptionValue("u");
			
			// setUploadUrl both stores the URL and reports whether it was accepted, so a rejected
			// URL never reaches any assessment.
			boolean isGoodUrl = ds.setUploadUrl(uploadUrl);
		
			if (!isGoodUrl) {
				errorParams.put("[[:URL:]]", uploadUrl);
				CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0005", errorParams);
			}	
		}
		
		// set ignore ssl certificate errors
		ds.setIgnoreCertificateErrors(line.hasOption("ui"));
		
		// Allow User to perform a Vulnerability Assessment
		boolean inventorySuccess = false;
		// inventorySuccess gates every later vulnerability run. If initialization returns false,
		// -va queues nothing anywhere and produces no message here.
		if (line.hasOption("va")) {
			
			inventorySuccess = OvalDefinitionsManager.getInstance().initializeVulnerabilities();
		}
		
		//Perform Auto-assessment
		if (line.hasOption("aa")) {
			
			//Check for flag to use Level2 Profiles
			boolean level2prof = line.hasOption("l2");
			
			// Auto-assessment queues one benchmark per inventory entry, runs the whole queue once,
			// and exits with SUCCESS, so -rg, -ar, -b, -od and -f are never reached in the same
			// call.
			ArrayList benchEntries = OvalDefinitionsManager.getInstance().getBenchmarkInventory();
			
			if (line.hasOption("s")) {
				System.out.println("CIS-CAT will assess the following Benchmarks:");
				
				for (Iterator r = benchEntries.iterator(); r.hasNext();) {
					BenchmarkEntry entry = (BenchmarkEntry) r.next();
					System.out.println("- " + entry.getTitle());
				}
			}
			
			for (Iterator i = benchEntries.iterator(); i.hasNext();) {
				
				BenchmarkEntry benchEntry = (BenchmarkEntry) i.next();
				
				String benchPath = benchEntry.getPath();
				
				// Profile choice per entry: with -l2, the entry's level-2 profile; otherwise its
				// level-1 profile; when that profile name is missing, the benchmark's default
				// profile. For example, an entry with only a level-1 profile "L1" gets "L1" under
				// -aa and the default profile under -aa -l2. A -p option still takes precedence
				// inside assessBenchmark.
				if (level2prof) {
					
					String level2ProfName = benchEntry.getLevel2Profile();
					
					if (level2ProfName != null) {
						this.assessBenchmark(benchPath, level2ProfName, line, ds);
					} else {
						this.assessBenchmark(benchPath, line, ds);
					}
					
				} else {
					
					//Level-1 is Default... if it's available, we'll use it
					String level1ProfName = benchEntry.getLevel1Profile();
					
					if (level1ProfName != null) {
						this.assessBenchmark(benchPath, level1ProfName, line, ds);
					} else {
						this.assessBenchmark(benchPath, line, ds);
					}
				}
			}
			
			//Perform Vulnerability Assessment First
			if (line.hasOption("va")) {
				// The vulnerability collection joins the same queue as the benchmark collections,
				// and it is executed by the single runAssessments call below.
				if (inventorySuccess) {
					runVulnerabilityAssessment(assessor, line.hasOption("s"), ds, !line.hasOption("n"), line.hasOption("vax"), line.hasOption("vac"));
				}
			}
			
			assessor.runAssessments();
			// Unlike most exits here, this one uses exitCiscatNoMessage, so the SUCCESS code is
			// passed on without the message text.
			CiscatUtilities.getInstance().exitCiscatNoMessage("SUCCESS");
		}
		
		//Perfom a Report Generation
		if (line.hasOption("rg")) {
			
			// The loader result is discarded, as in the constructor.
			RestrictionsLoader.getInstance();
			
			String xmlPath = line.getOptionValue("rg");
			
			File xmlFile = new File(xmlPath);
			
			// The path may be a file or a directory. A missing path ends with ERR-CLI-0022 and the
			// path as [[:DIRECTORY:]].
			if (!xmlFile.exists()) {
				errorParams.put("[[:DIRECTORY:]]", xmlPath);
				CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0022", errorParams);
			}
			
			// The report switches already set on ds (-n, -t, -x, -csv and the others) are passed
			// to the generator together with the XML file or directory.
			ReportGenerator.getInstance().generate(ds, xmlFile);
			
			String outputDir = null;
			// For example, -rg /tmp/res/host.xml prints /tmp/res, while -rg /tmp/res prints
			// /tmp/res as an absolute path.
			if (xmlFile.isDirectory()) {
				outputDir = xmlFile.getAbsolutePath();
			} else {
				outputDir = xmlFile.getParent();
			}
			
			System.out.println("Ad-hoc report generation complete.");
			System.out.println("Generated reports can be found at: " + outputDir);
			CiscatUtilities.getInstance().exitWithMessage("SUCCESS", null);
		}
		
		// enter report aggregation mode?
		// no assessments are made, just build the aggregation report and exit
		if (line.hasOption("ar")) {
			// Aggregation gets the whole CommandLine, so it reads its own options such as -ap and
			// -as. No assessment is made and the call exits with SUCCESS.
			new AggregationRunner(line, new AggregationReporter()).run();
			CiscatUtilities.getInstance().exitWithMessage("SUCCESS", null);
		}
		
		// Check for benchmark option
		boolean assessmentMade = false;
		
		//Check for BenchmarkPath
		String benchmarkPath = null;
		// args[0] exists here because an empty argument array already ended in help. For example,
		// "bench.xml -s" takes bench.xml as the benchmark, while "-s bench.xml" does not, because
		// args[0] is then "-s".
		if (line.hasOption("b"))
		{
			benchmarkPath = line.getOptionValue("b");
		} else if (args[0].endsWith(".xml")) {
			benchmarkPath = args[0];
		}
		
		if (benchmarkPath != null) {
			
			logger.info("User selected '" + benchmarkPath + "'");
			
			//Assess the Benchmark
			this.assessBenchmark(benchmarkPath, line, ds);
			
			//Perform Vulnerability Assessment First
			if (line.hasOption("va")) {
				if (inventorySuccess) {
					runVulnerabilityAssessment(assessor, line.hasOption("s"), ds, !line.hasOption("n"), line.hasOption("vax"), line.hasOption("vac"));
				}
			}
			
			assessor.runAssessments();
			// Setting this flag keeps the OVAL-definitions branch and the listing/interactive
			// branch below from running in the same call.
			assessmentMade = true;
		}
		
		// OvalDefinition File option 
		// - Check for Option implied 'do not run in TUI mode'
		if (!assessmentMade) {
			
			//If there's a Variables without a Definitions file, that's an Error
			if (line.hasOption("ov") && !line.hasOption("od"))
			{
				// An OVAL variables file is only usable together with a definitions file, so -ov
				// alone ends with ERR-CLI-0015.
				CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0015", null);
				
			} else if (line.hasOption("od"))
			{
				//Validate other options for conflict
				boolean conflictingOptionsFound = false;
				
				// A standalone OVAL run picks its datastream, checklist and profile automatically,
				// so any option that selects a benchmark, or requests a listing or interactive
				// selection, ends with ERR-CLI-0016.
				if (line.hasOption("b") || line.hasOption("p") || line.hasOption("ds") || line.hasOption("xc") || line.hasOption("f") || line.hasOption("l")) {
					conflictingOptionsFound = true;
				}
				
				if (conflictingOptionsFound) {
					CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0016", null);
				}
				
				//Get the OvalDefinitionsWrapper Calling the DefinitionsManager
					//The OvalDefinitionsManager should load the OvalDefinitionsDocument properly - allowing us to accomplish this assessment
				
				OvalDefinitionsManager dm = OvalDefinitionsManager.getInstance();
				
				String definitionsPath = line.getOptionValue("od");
				
				File definitionsFile = CiscatUtilities.getInstance().getCiscatFile(definitionsPath);
				// getCiscatFile returns null for a missing path, which ends with ERR-CLI-0018 and
				// the path as [[:FILE:]].
				if (definitionsFile == null) {
					
					logger.info("Error opening OVAL Definitions - File '" + definitionsPath + "' does not exist. Please ensure the path to the OVAL Definitions (-od) is correct.");
					
					errorParams.put("[[:FILE:]]", definitionsPath);
					CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0018", errorParams);
				}

				if (status) {
					System.out.println("Loading OVAL Definitions...");
				}
				
				// If the wrapper holds no collection document, nothing below runs and
				// assessmentMade stays false, so control falls through to loading the benchmark
				// map.
				BenchmarkTableEntry dcWrapper = dm.loadDefinition(definitionsFile);
				
				DatastreamCollection cDoc = dcWrapper.getBenchmarkDocument();
				if (cDoc != null)
				{					
					if (status) {
						System.out.println("Validating OVAL Definitions...");
					}
					
					// validateCollectionXml returns the number of problems found, with signature
					// checking only under -vs. Any nonzero count joins the stored messages into
					// [[:MSG:]] for ERR-XML-0001.
					int validationErrors = cDoc.validateCollectionXml(line.hasOption("vs"));
					if (validationErrors != 0)
					{
						ArrayList errors = cDoc.getValidationErrors();
						StringBuffer response = new StringBuffer();
						
						response.append("---------- Benchmark Validation Errors ---------\r\n");
						for (Iterator i = errors.iterator(); i.hasNext();)
						{
							response.append((String)i.next()).append("\r\n");
						}
						
						errorParams.put("[[:MSG:]]", response.toString());
						CiscatUtilities.getInstance().exitWithMessage("ERR-XML-0001", errorParams);
					}
					
					// Schematron checks return their messages as a list; a non-empty list aborts
					// with ERR-XML-0002, even when schema validation passed.
					ArrayList results = cDoc.runSchematron();
					if (results.size() > 0)
					{
						StringBuffer response = new StringBuffer();
						
						response.append("---------- Schematron Validation Errors ---------\r\n");
						for (Iterator i = results.iterator(); i.hasNext();)
						{
							response.append((String)i.next()).append("\r\n");
						}
						
						errorParams.put("[[:MSG:]]", response.toString());
						CiscatUtilities.getInstance().exitWithMessage("ERR-XML-0002", errorParams);
					}
										
					// Datastreams must be loaded before one can be chosen. This path always uses
					// the default datastream, its default checklist and that checklist's default
					// profile, with no menus.
					cDoc.loadDataStreams();
					ResultContext dsContext = cDoc.getDefaultDatastream();
										
					//Validate the DSContex - to load up profiles and stuff
					dsContext.validate();
					
					cDoc.setCurrentDatastream(dsContext);
					BenchmarkRun bRun = dsContext.getDefaultXccdf();
					dsContext.selectBenchmark(bRun);
					bRun.selectProfile(bRun.getDefaultProfile());
					
					//If there's an OVAL variables file, wire it into the run context
					if (line.hasOption("ov")) {
						
						String variablesPath = line.getOptionValue("ov");
						File variablesFile = CiscatUtilities.getInstance().getCiscatFile(variablesPath);
						if (variablesFile == null) {
							
							logger.info("Error opening OVAL Variables - File '" + variablesPath + "' does not exist. Please ensure the path to the OVAL Variables (-ov) is correct.");
							
							errorParams.put("[[:FILE:]]", variablesPath);
							CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0019", errorParams);
						}
						
						if (status) {
							System.out.println("Loading OVAL Variables...");
						}
						
						// Variables are loaded and applied after the profile is selected and
						// before prepareRun, so they are in place when the run is prepared.
						OvalVariables ovalVars = dm.loadVariables(variablesFile);
						ovalVars.apply();
					}
					
					// setup status listener
					if (line.hasOption("s"))
					{
						// The console reporter is labelled "Definition" for this path. Without -s
						// a QuietReporter is attached instead, and the status, score and result
						// listeners below are always added.
						bRun.addListener(new ConsoleReporter(System.out, "Definition"));
					}
					else {
						bRun.addListener(new QuietReporter());
					}
					
					bRun.addListener(new StatusListener());
					
					bRun.addListener(new ScoreListener());
					
					bRun.addListener(new ResultListener());
					
					// Look for platform mismatches.  It will exit if mismatch.
					bRun.prepareRun();
					
					// The run stops with ERR-CLI-0025 unless the ignore.platform.mismatch property
					// is set to something other than "false" (in any case). For example, an unset
					// property or "FALSE" exits, while "true" or "yes" continue on a mismatched
					// platform.
					boolean benchmarkPlatformValid = bRun.isPlatformValid();
					
					//Check for the property to ignore Platform mismatch (Ex. running a SCAP OVAL definitions file on a non-SCAP platform)
					//  --> $CIS-CAT$/misc/ciscat.properties --> ignore.platform.mismatch=true
					String ignoreMismatch = CiscatUtilities.getInstance().getUserProperty("ignore.platform.mismatch");
										
					//Allow the user to exit with custom return code
					if (!benchmarkPlatformValid && (ignoreMismatch == null || ignoreMismatch.equalsIgnoreCase("false"))) {
						
						//USER HAS NOT opted to IGNORE-PLATFORM MISMATCH and it's not in compliance
						CiscatUtilities.getInstance().exitCiscatNoMessage("ERR-CLI-0025");
					}
					
					// Interactive values from the properties file
					CommandLineUtilities.getInstance().obtainInteractiveValues(bRun.getInteractiveValues());
					// Interactive values are collected first and then applied; reversing these two
					// calls would apply values that were never collected.
					bRun.applyInteractiveValues();

					// setup DataStream
					ds.prepare();
					ds.setBenchmarkAssessment(true);
					bRun.setDataStream(ds);
					
					//Always turn OFF reports for OVAL only assessment
					ds.setHtmlReport(false);
					ds.setTextReport(false);
					ds.setXmlReport(false);
					ds.setCsvReport(false);
					// Only the OVAL results reports stay: HTML unless -n, XML only with -orx.
					ds.setOvalResultsHtmlReport(!line.hasOption("n"));
					ds.setOvalResultsXmlReport(line.hasOption("orx"));
					ds.setArfReport(false);
					
					// The connection info comes from the selected run, so the SSH session is
					// opened only after the run is fully prepared. A failed connection ends with
					// ERR-CLI-0026, and run disconnects the session afterwards.
					SessionManager.getInstance().setConnectionInfo(bRun.getConnectionInfo());
					boolean sshConnected = CommandLineUtilities.getInstance().connectSshSession();
					if (!sshConnected) {
						logger.info("Could not establish SSH Session"); 
						CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0026", null);
					}
					
					//Append tot he AssessmentProcessor
					assessor.addCollection(cDoc);
					
					//Perform Vulnerability Assessment First
					if (line.hasOption("va")) {
						if (inventorySuccess) {
							runVulnerabilityAssessment(assessor, line.hasOption("s"), ds, !line.hasOption("n"), line.hasOption("vax"), line.hasOption("vac"));
						}
					}
					
					//Allow the AssessmentProcessor to run the assessments
					assessor.runAssessments();
					assessmentMade = true;
				}
			}
			
		}
		
		
		if (!assessmentMade)
		{
			try
			{
				// Any exception while loading the map ends with ERR-CLI-0013 and the directory as
				// [[:DIRECTORY:]], after a warning naming the cause.
				benchmarks.loadBenchmarkMap(benchmarkDir);
			} catch (Exception e) {
				logger.warn("CiscatCommandLine -- Error Loading Benchmarks -- " + e.getLocalizedMessage());
				
				errorParams.put("[[:DIRECTORY:]]", benchmarkDir);
				CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0013", errorParams);
			}

			// Benchmark-specific options prevent listing and interactive selection
			boolean benchmarkOptionsFound = false;
			// Any benchmark-selecting option turns off both listing and interactive selection. For
			// example, "-l -p X" lists nothing, and without -va nothing else happens either.
			if (line.hasOption("b") || line.hasOption("p") || line.hasOption("ds") || line.hasOption("xc") || line.hasOption("od") || line.hasOption("ov")) {
				benchmarkOptionsFound = true;
			}
			
			// LIST the Benchmarks if Option Found
			if (line.hasOption("l") && !benchmarkOptionsFound)
			{
				logger.info("Listing Benchmarks...");
				System.out.println("Here are the available benchmarks:");
				ArrayList benchmarkNames = (ArrayList)benchmarks.getBenchmarkList();
				// Entries are numbered from 1 in list order; the interactive menu below uses the
				// same numbering and subtracts one when indexing.
				for (int i=0; i<benchmarkNames.size(); i++)
				{
					System.out.print("#" + (i+1) + " -- ");
					System.out.print((String)benchmarkNames.get(i));
					System.out.println();
				}
				CiscatUtilities.getInstance().exitWithMessage("SUCCESS", null);
			}
			
			// Checked after listing, so "-l -xc X" skips the listing (benchmark options are
			// present) and then ends here with ERR-CLI-0014.
			if(line.hasOption("xc") && !line.hasOption("ds")){
				CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0014", null);
			}

			// Check find option and allow user to select benchmark
			if (line.hasOption("f") && !benchmarkOptionsFound)
			{
				logger.info("Allowing user to select a benchmark interactively...");
				
				boolean addAnother = false;
				// Each pass picks one benchmark and queues it; nothing runs until the loop ends,
				// and then every queued collection runs in one runAssessments call.
				do
				{
					for (int i=0; i<benchmarks.getBenchmarkList().size(); i++)
					{
						System.out.print("#" + (i+1) + " -- ");
						System.out.print((String)benchmarks.getBenchmarkList().get(i));
						System.out.println();
					}
					
					// Entries are 1-based. A return value of -1, which the prompt presents as
					// pressing return, ends with ERR-CLI-0021; otherwise selection-1 indexes the
					// list.
					int selection = CommandLineUtilities.getInstance().getUserSelectionInt("Which benchmark should be used? (return to exit)", benchmarks.getBenchmarkList().size(), true);

					if (selection == -1)
					{
						CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0021", null);
					}

					BenchmarkTableEntry dsWrapper;
					String benchmarkName = (String)benchmarks.getBenchmarkList().get(selection-1);
					
					System.out.println("Selected " + benchmarkName);
					System.out.println();
					logger.info("User Selected "  + benchmarkName);

					dsWrapper = benchmarks.getBenchmark(benchmarkName);

					DatastreamCollection cDoc = dsWrapper.getBenchmarkDocument();
					if (cDoc != null)
					{						
						int validationErrors = cDoc.validateCollectionXml(line.hasOption("vs"));

						if (validationErrors != 0)
						{
							ArrayList errors = cDoc.getValidationErrors();
							StringBuffer response = new StringBuffer();
							
							response.append("---------- Benchmark Validation Errors ---------\r\n");
							for (Iterator i = errors.iterator(); i.hasNext();)
							{
								response.append((String)i.next()).append("\r\n");
							}
							
							errorParams.put("[[:MSG:]]", response.toString());
							CiscatUtilities.getInstance().exitWithMessage("ERR-XML-0001", errorParams);
						}
						
						ArrayList results = cDoc.runSchematron();
						if (results.size() > 0)
						{
							StringBuffer response = new StringBuffer();
							
							response.append("---------- Schematron Validation Errors ---------\r\n");
							for (Iterator i = results.iterator(); i.hasNext();)
							{
								response.append((String)i.next()).append("\r\n");
							}
							
							errorParams.put("[[:MSG:]]", response.toString());
							CiscatUtilities.getInstance().exitWithMessage("ERR-XML-0002", errorParams);
						}
						
						//
						// Load almost all DataStream info at this point.  Without processing the actual benchmark.
						//   - Allows us to iterate the XCCDF and OVAL documents for display to the user
						//
						cDoc.loadDataStreams();
						
						ResultContext dsContext = null;
						BenchmarkRun bRun = null;
						// Only SCAP 1.2 collections offer datastream and checklist menus. Any
						// other collection goes to the else branch and uses its default datastream
						// and default checklist.
						if (cDoc instanceof Scap12DatastreamCollection)
						{
							if (line.hasOption("ds"))
							{
								dsContext = cDoc.getDatastream(line.getOptionValue("ds"));
							} else {
								LinkedList ids = cDoc.getDataStreamIds();
								for (int i=0; i<ids.size(); i++)
								{
									System.out.println("#" + (i+1) + " -- " + (String)ids.get(i));
								}
								
								// The names come from getDataStreamIds while the allowed range
								// comes from getDataStreams().size(), so the code expects both to
								// have the same length.
								int userSelection = CommandLineUtilities.getInstance().getUserSelectionInt("Which Data Stream should be used? (return to exit)", cDoc.getDataStreams().size(), true);

								if (userSelection == -1)
								{
									CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0021", null);
								}
								
								String dsID = (String)ids.get(userSelection-1);
								dsContext = cDoc.getDatastream(dsID);
							}
							
							// Do something proactive if ResultsContext is null
							if(dsContext == null){
								logger.warn("No valid datastream found");
								CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0021", null);
							} else {
								//If not null Report back the selected datastream
								System.out.println("Selected " + dsContext.getName());
								System.out.println();
							}
							
														
							//Validate the DSContex - to load up profiles and stuff
							dsContext.validate();
							
							cDoc.setCurrentDatastream(dsContext);
							
							// Check if user supplied benchmark identifiers
							if (line.hasOption("xc")) {
								bRun = dsContext.getXccdf(line.getOptionValue("xc"));
							} else if (line.hasOption("od")) {
								bRun = dsContext.getOvalDefinitions(line.getOptionValue("od"));
							} else {
								
								//Still have to provide List/Menu of the available benchmarks
								LinkedList xccdfs = dsContext.getXccdfIds();
								LinkedList ovals = dsContext.getOvalIds();
								int xccdfCount = xccdfs.size();
								xccdfs.addAll(ovals);
								
								for (int i=0; i<xccdfs.size(); i++)
								{
									System.out.println("#" + (i+1) + " -- " + (String)xccdfs.get(i));
								}
								
								int benchmarkSelection = CommandLineUtilities.getInstance().getUserSelectionInt("Which Checklist/XCCDF should be used? (return to exit)", xccdfs.size(), true);

								if(benchmarkSelection == -1)
								{
									CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0021", null);
								}
								
								int correctedBenchSelection = benchmarkSelection - 1;
								if (correctedBenchSelection < xccdfCount) {
									bRun = dsContext.getXccdf((String)xccdfs.get(correctedBenchSelection));
								} else {
									bRun = dsContext.getOvalDefinitions((String)ovals.get(correctedBenchSelection - xccdfCount));
								}
							}
							
							// Do something proactive if ResultsContext is null
							if (bRun == null) {
								logger.warn("No valid checklist/XCCDF found");
								CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0021", null);
							} else {
								//If not null Report back the selected checklist/xccdf
								System.out.println("Selected " + bRun.getTitle());
								System.out.println();
							}
							
							dsContext.selectBenchmark(bRun);
						} 
						else
						{
							// Xccdf 1.1 Benchmark Run
							ResultContext rCtx = cDoc.getDefaultDatastream();
							rCtx.validate();
							cDoc.setCurrentDatastream(rCtx);
							bRun = rCtx.getDefaultXccdf();
							rCtx.selectBenchmark(bRun);
						}

						Profile profile = null;
						if (line.hasOption("p"))
						{
							// Profile precedence: -p first; a ResultDocument collection takes its
							// default profile without asking; otherwise the user picks from a
							// menu, where -1 ends with ERR-CLI-0021.
							profile = bRun.getProfile(line.getOptionValue("p"));
						} else if (cDoc instanceof ResultDocument) {
							profile = bRun.getDefaultProfile();
						} else {
							LinkedList ids = bRun.getProfileIds();
							for (int i=0; i<ids.size(); i++)
							{
								System.out.println("#" + (i+1) + " -- " + (String)ids.get(i));
							}

							int userSelection = CommandLineUtilities.getInstance().getUserSelectionInt("Which Profile should be used? (return to exit)", bRun.getProfiles().size(), true);

							if (userSelection == -1)
							{
								CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0021", null);
							}
					
							String profileID = (String)ids.get(userSelection-1);
							profile = bRun.getProfile(profileID);
						}
						
						// Do something proactive if Profile is null
						if (profile == null) {
							logger.warn("No valid Profile found");
							CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0021", null);
						} else {
							//If not null Report back the selected profile
							System.out.println("Selected " + profile.getTitle());
							System.out.println();
						}

						bRun.selectProfile(profile);

						// setup status listener
						if (line.hasOption("s"))
						{
							// With -s, ResultDocument collections get a console reporter and other
							// collections get a summary reporter. The status, score and result
							// listeners are attached in every case.
							if (cDoc instanceof ResultDocument) {
								bRun.addListener(new ConsoleReporter(System.out));
							} else {
								bRun.addListener(new SummaryReporter());
							}
						}
						else {
							bRun.addListener(new QuietReporter());
						}
						
						bRun.addListener(new StatusListener());

						bRun.addListener(new ScoreListener());
						bRun.addListener(new ResultListener());
						
						bRun.prepareRun();
						
						boolean benchmarkPlatformValid = bRun.isPlatformValid();
						
						//Check for the property to ignore Platform mismatch (Ex. running a SCAP OVAL definitions file on a non-SCAP platform)
						//  --> $CIS-CAT$/misc/ciscat.properties --> ignore.platform.mismatch=true
						String ignoreMismatch = CiscatUtilities.getInstance().getUserProperty("ignore.platform.mismatch");
										
						//Allow the user to exit with custom return code
						if (!benchmarkPlatformValid && (ignoreMismatch == null || ignoreMismatch.equalsIgnoreCase("false"))) {
							
							//USER HAS NOT opted to IGNORE-PLATFORM MISMATCH and it's not in compliance
							CiscatUtilities.getInstance().exitCiscatNoMessage("ERR-CLI-0025");
						}

						// Interactive values from the properties file
						CommandLineUtilities.getInstance().obtainInteractiveValues(bRun.getInteractiveValues());
						bRun.applyInteractiveValues();

						// setup DataStream
						ds.prepare();
						// Each selected benchmark gets its own copy of the prepared settings. The
						// report switches changed below for ResultDocument runs therefore never
						// reach the next benchmark in the loop or the vulnerability run.
						DataStream runDs = ds.copy();
						runDs.setBenchmarkAssessment(true);
						
						//Only OVAL results reports for XCCDF 1.1 documents and SCAP 1.2 benchmarks
						if (cDoc instanceof ResultDocument || bRun instanceof ResultDocument) {
							
							runDs.setHtmlReport(false);
							runDs.setTextReport(false);
							runDs.setXmlReport(false);
							runDs.setCsvReport(false);
							runDs.setOvalResultsHtmlReport(!line.hasOption("n"));
							runDs.setOvalResultsXmlReport(line.hasOption("orx"));
							runDs.setArfReport(false);
						}
						
						bRun.setDataStream(runDs);
						
						SessionManager.getInstance().setConnectionInfo(bRun.getConnectionInfo());
						boolean sshConnected = CommandLineUtilities.getInstance().connectSshSession();
						if (!sshConnected) {
							logger.info("Could not establish SSH Session"); 
							CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0026", null);
						}
						
						//Append tot he AssessmentProcessor
						assessor.addCollection(cDoc);
					}

					//determine if user wants to add another benchmark assessment
					String more = CommandLineUtilities.getInstance().getUserResponse("Add another benchmark? (Y/n/q)");

					// "q" or "Q" ends with ERR-CLI-0009 without running anything queued. "y" or an
					// empty answer asks for another benchmark, and "n" stops the loop.
					if (more.equalsIgnoreCase("q"))
					{
						logger.info("User selected 'Quit'.  Exiting...");
						CiscatUtilities.getInstance().exitCiscatNoMessage("ERR-CLI-0009");
					}

					// Any other answer leaves addAnother unchanged. For example, "y" followed by
					// "x" loops again, while a first answer "x" ends the loop because addAnother
					// starts false.
					if (more.equalsIgnoreCase("y") || more.length()==0)
					{
						logger.info("User selected to add another benchmark...");
						addAnother = true;
					}

					if (more.equalsIgnoreCase("n"))
					{
						logger.info("User selected to NOT add another benchmark...");
						addAnother = false;
					}
				} while (addAnother);
				
				//Perform Vulnerability Assessment First
				if (line.hasOption("va")) {
					if (inventorySuccess) {
						// The vulnerability collection is queued after every interactively chosen
						// benchmark, and it is built from the shared ds rather than from any
						// per-benchmark copy.
						runVulnerabilityAssessment(assessor, line.hasOption("s"), ds, !line.hasOption("n"), line.hasOption("vax"), line.hasOption("vac"));
					}
				}
				
				assessor.runAssessments();
				assessmentMade = true;
			}
		}
		
		//Any other Flavor of Assessment?
		if (!assessmentMade) {
			
			// Reached only when no benchmark, OVAL or interactive assessment was made; with -va
			// and a successful inventory this runs a vulnerability-only assessment.
			if (line.hasOption("va")) {
				
				//If No Assessment Made and Vulnerabilities Requested --> Run Vulnerability Assessment ONLY
				if (inventorySuccess) {
					
					//Create a DataStream Instance that is specific to Vulnerability result reporting
					ds.setVulnerabilityHtmlReport(!line.hasOption("n"));
					ds.setVulnerabilityXmlReport(line.hasOption("vax"));
					ds.setVulnerabilityCsvReport(line.hasOption("vac"));
					
					// setup DataStream
					ds.prepare();
					ds.setBenchmarkAssessment(true);
					
					runVulnerabilityAssessment(assessor, line.hasOption("s"), ds, !line.hasOption("n"), line.hasOption("vax"), line.hasOption("vac"));
					
					assessor.runAssessments();
				}
			}
		}
		
		logger.info("Finish -- Executing CIS-CAT...");
		
		return;
		
	}
	
	/*
	 * Assess the Benchmark
	 */
	private void assessBenchmark(String benchFile, CommandLine line, DataStream ds) {
		// Overload for callers without an inventory profile; passing null makes the profile fall
		// back to -p or the benchmark's default profile.
		assessBenchmark(benchFile, null, line, ds);	
	}
	
	/*
	 * Assess the Benchmark
	 */
	private void assessBenchmark(String benchFile, String specificProfile, CommandLine line, DataStream ds) {
		
		// Loads one benchmark from disk or the classpath, validates it, selects its datastream,
		// checklist and profile without prompting, attaches listeners, checks the platform, and
		// queues it on the assessor. Nothing runs until the caller invokes runAssessments, and any
		// failure ends through an exit helper.
		boolean status = line.hasOption("s");
		
		BenchmarkTableEntry dsWrapper = null;

		File toAssess = CiscatUtilities.getInstance().getCiscatFile(benchFile);
		if (toAssess == null) {
			
			// When no file exists at the path, it is retried as a classpath resource with a
			// leading slash. For example, "benchmarks/x.xml" becomes "/benchmarks/x.xml", while
			// "/x.xml" is kept as is.
			String resourceName = (benchFile.startsWith("/")) ? benchFile : "/" + benchFile;
						
			if (status) {
				System.out.println("Loading Benchmark...");
			}
			
			// A resource that cannot be read ends with ERR-CLI-0007 and the original path as
			// [[:FILE:]].
			dsWrapper = benchmarks.readCustomBenchmarkResource(resourceName);
			
			if (dsWrapper == null) {
			
				String errorMesg = "Error opening benchmark - Path '"
					+ benchFile
					+ "' is a non-existant file/resource. Please ensure the path to the benchmark (-b) is correct.";

				logger.info(errorMesg);

				errorParams.put("[[:FILE:]]", benchFile);
				CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0007", errorParams);
			}
		} else {
		
			if (status) {
				System.out.println("Loading Benchmark...");
			}

			dsWrapper = benchmarks.readCustomBenchmark(toAssess);
		}
		
		// Covers a disk file that readCustomBenchmark could not turn into a wrapper; the resource branch
		// above has its own message.
		if (dsWrapper == null) {
			
			logger.warn("CiscatCommandLine::executeCiscat -- Error validating Benchmark XML (DatastreamCollectionWrapper is NULL)...");
			
			errorParams.put("[[:FILE:]]", benchFile);
			CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0008", errorParams);
		}

		DatastreamCollection cDoc = dsWrapper.getBenchmarkDocument();
		if (cDoc != null)
		{
			if (status) {
				System.out.println("Validating Benchmark...");
			}
				
			// The validation and schematron steps match the other paths: a nonzero error count
			// ends with ERR-XML-0001, and any schematron message ends with ERR-XML-0002.
			int validationErrors = cDoc.validateCollectionXml(line.hasOption("vs"));
			
			if (validationErrors != 0)
			{
				ArrayList errors = cDoc.getValidationErrors();
				StringBuilder response = new StringBuilder();

				response.append("---------- Benchmark Validation Errors ---------\r\n");
				for (Iterator i = errors.iterator(); i.hasNext();)
				{
					response.append((String) i.next()).append("\r\n");
				}

				errorParams.put("[[:MSG:]]", response.toString());
				CiscatUtilities.getInstance().exitWithMessage("ERR-XML-0001", errorParams);
			}
			
			ArrayList results = cDoc.runSchematron();
			if (results.size() > 0)
			{
				StringBuilder response = new StringBuilder();

				response.append("---------- Schematron Validation Errors ---------\r\n");
				for (Iterator i = results.iterator(); i.hasNext();)
				{
					response.append((String) i.next()).append("\r\n");
				}
				
				errorParams.put("[[:MSG:]]", response.toString());
				CiscatUtilities.getInstance().exitWithMessage("ERR-XML-0002", errorParams);
			}
			
			// With no prompts here, the datastream is the -ds one or the default, and the
			// checklist is the -xc one, the -od one, or the default XCCDF, in that order of
			// preference.
			cDoc.loadDataStreams();
			ResultContext dsContext = null;
			BenchmarkRun bRun = null;
			if (cDoc instanceof Scap12DatastreamCollection)
			{
				if (line.hasOption("ds"))
				{
					dsContext = cDoc.getDatastream(line.getOptionValue("ds"));
				}
				else {
					dsContext = cDoc.getDefaultDatastream();
				}
				
				if (dsContext != null)
				{
					dsContext.validate();
					cDoc.setCurrentDatastream(dsContext);

					// Check if user supplied benchmark identifiers
					if (line.hasOption("xc")) {
						bRun = dsContext.getXccdf(line.getOptionValue("xc"));
					} else if (line.hasOption("od")) {
						bRun = dsContext.getOvalDefinitions(line.getOptionValue("od"));
					} else {
						bRun = dsContext.getDefaultXccdf();
					}
					
					if (bRun == null) {
						
						logger.warn("No valid checklist/XCCDF found");
						
						// [[:XC:]] carries whichever identifier was asked for, or an empty string
						// when the default checklist was missing.
						String xc = "";
						if (line.hasOption("xc")) {
							xc = line.getOptionValue("xc");
						} else if (line.hasOption("od")) {
							xc = line.getOptionValue("od");
						}
						
						errorParams.put("[[:XC:]]", xc);
						
						CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0011", errorParams);
					}
								
					dsContext.selectBenchmark(bRun);
				} else {
					logger.warn("No valid datastream found -- getDatastream returned NULL...");
					
					// When -ds was not given, getOptionValue returns null, so [[:DS:]] is null for
					// a missing default datastream.
					errorParams.put("[[:DS:]]", line.getOptionValue("ds"));
				
					CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0010", errorParams);
				}
			} else {
				
				// Xccdf 1.1 Benchmark Run
				ResultContext dsContext2 = cDoc.getDefaultDatastream();

				dsContext2.validate();
				cDoc.setCurrentDatastream(dsContext2);
				bRun = dsContext2.getDefaultXccdf();
				dsContext2.selectBenchmark(bRun);
			}

			// Profile precedence: -p, then the caller's specific profile, then the default. With
			// auto-assessment, a -p value therefore applies to every benchmark in the inventory.
			Profile profile = null;
			if (line.hasOption("p"))
			{
				profile = bRun.getProfile(line.getOptionValue("p"));
				
			} else if (specificProfile != null) {
				profile = bRun.getProfile(specificProfile);
				
			} else {
				profile = bRun.getDefaultProfile();
			}

			// Do something proactive if Profile is null
			if (profile == null)
			{
				logger.warn("No valid Profile found");
				
				// [[:PROFILE:]] holds the -p value, which is null when the missing profile came
				// from the inventory name or from the default.
				errorParams.put("[[:PROFILE:]]", line.getOptionValue("p"));
				
				CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0012", errorParams);
			}

			bRun.selectProfile(profile);

			// setup status listener
			if (line.hasOption("s"))
			{
				if (cDoc instanceof ResultDocument) {
					bRun.addListener(new ConsoleReporter(System.out));
				} else {
					bRun.addListener(new SummaryReporter());
				}
			}
			else {
				bRun.addListener(new QuietReporter());
			}

			bRun.addListener(new StatusListener());

			bRun.addListener(new ScoreListener());
			bRun.addListener(new ResultListener());
				
			// Preparation comes before the platform check because isPlatformValid is read only
			// after prepareRun.
			bRun.prepareRun();
			
			boolean benchmarkPlatformValid = bRun.isPlatformValid();
			
			//Check for the property to ignore Platform mismatch (Ex. running a SCAP OVAL definitions file on a non-SCAP platform)
			//  --> $CIS-CAT$/misc/ciscat.properties --> ignore.platform.mismatch=true
			String ignoreMismatch = CiscatUtilities.getInstance().getUserProperty("ignore.platform.mismatch");
			
			//Allow the user to exit with custom return code
			if (!benchmarkPlatformValid && (ignoreMismatch == null || ignoreMismatch.equalsIgnoreCase("false"))) {
				
				//USER HAS NOT opted to IGNORE-PLATFORM MISMATCH and it's not in compliance
				CiscatUtilities.getInstance().exitCiscatNoMessage("ERR-CLI-0025");
			}

			CommandLineUtilities.getInstance().obtainInteractiveValues(bRun.getInteractiveValues());
			bRun.applyInteractiveValues();
							
			// setup DataStream
			ds.prepare();
			// The caller's ds is prepared in place, and the local variable is then pointed at a
			// copy. The per-run flags set below change only this benchmark's settings, so in
			// auto-assessment one ResultDocument benchmark does not switch HTML off for the next.
			ds = ds.copy();
			ds.setBenchmarkAssessment(true);
			
			//Only OVAL results reports for XCCDF 1.1 documents and SCAP 1.2 benchmarks
			if (cDoc instanceof ResultDocument || bRun instanceof ResultDocument) {
				
				ds.setHtmlReport(false);
				ds.setTextReport(false);
				ds.setXmlReport(false);
				ds.setCsvReport(false);
				ds.setOvalResultsHtmlReport(!line.hasOption("n"));
				ds.setOvalResultsXmlReport(line.hasOption("orx"));
				ds.setArfReport(false);
			}
			
			bRun.setDataStream(ds);
			
			// An SSH session is attempted for each assessed benchmark using that run's connection
			// info; failure ends with ERR-CLI-0026 before the collection is queued.
			SessionManager.getInstance().setConnectionInfo(bRun.getConnectionInfo());
			boolean sshConnected = CommandLineUtilities.getInstance().connectSshSession();
			if (!sshConnected) {
				logger.info("Could not establish SSH Session"); 
				CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0026", null);
			}
			
			//Append tot he AssessmentProcessor
			assessor.addCollection(cDoc);

		}
	}
	
	/*
	 * Set's the TERMS FLAG
	 */
	private static void setTermsAccepted(boolean flag) {
		// Persists the answer as a preference, so a run without -a that finds it true and a
		// matching version skips the terms prompt.
		CiscatUtilities.getInstance().putCiscatPreferenceBoolean("terms-of-use-accepted", flag);
	}
	
	/*
	 * Run the Vulnerability Assessment
	 */
	private static void runVulnerabilityAssessment(AssessmentProcessor assessor, boolean reportStatus, DataStream originalDS, boolean makeHtml, boolean makeXml, boolean makeCsv) {
		
		ResultReporter reporter = null;
		StatusListener sListener = null;
		// Without status output, sListener stays null and is passed as null to
		// getVulnerabilityDocument, and reporting goes through a QuietReporter.
		if (reportStatus) {
			
			reporter = new ConsoleReporter(System.out, "Vulnerability");
			sListener = new StatusListener();
			
		} else {
			reporter = new QuietReporter();
		}
		
		ScoreListener scListener = new ScoreListener();
		ResultListener rListener = new ResultListener();
		
		//Create a DataStream Instance that is specific to Vulnerability result reporting
		DataStream vulnDataStream = new DataStream();

		//Retain the ResultsLocation and Directory from Original DS
		vulnDataStream.setResultsLocation(originalDS.getResultsLocation());
		
		// setup DataStream
		vulnDataStream.setHtmlReport(false);
		vulnDataStream.setTextReport(false);
		vulnDataStream.setXmlReport(false);
		vulnDataStream.setCsvReport(false);
		vulnDataStream.setOvalResultsHtmlReport(false);
		vulnDataStream.setOvalResultsXmlReport(false);
		// The HTML choice (-n) decides the vulnerability HTML report.
		vulnDataStream.setVulnerabilityHtmlReport(makeHtml);
		vulnDataStream.setVulnerabilityXmlReport(makeXml);
		vulnDataStream.setVulnerabilityCsvReport(makeCsv);
		vulnDataStream.setArfReport(false);
		vulnDataStream.setBenchmarkAssessment(false);
		// The report name is built from the hostname. For example, host "web01" gives
		// "web01-Vulnerability-Results", so several vulnerability runs on one host share that base
		// name.
		vulnDataStream.setReportName(CiscatUtilities.getInstance().getHostname() + "-Vulnerability-Results");
		
		File resultDir = new File(originalDS.getResultsDirectory());
		
		//Archive the Vulnerability results as the original results are archived
		boolean archiveResults = originalDS.isArchiveResults();
		vulnDataStream.setArchiveResults(archiveResults);
		// The archive name and the certificate-error setting are copied only inside this branch;
		// without archiving, both keep the new DataStream's defaults.
		if (archiveResults) {
			
			//Set the archive filename
			vulnDataStream.setArchiveName(originalDS.getArchiveName());
			
			vulnDataStream.setIgnoreCertificateErrors(originalDS.isIgnoreCertificateErrors());
		}
		
		vulnDataStream.setResultsDirectory(resultDir.getPath());
		vulnDataStream.setVulnerabilityAssessment(true);
		
		DatastreamCollection vulnDoc = OvalDefinitionsManager.getInstance()
			.getVulnerabilityDocument(reporter, scListener, rListener, sListener, vulnDataStream);
		
		// A null document means no definitions exist for this platform. Nothing is queued, and the
		// hint about -up is printed only when status output is on.
		if (vulnDoc != null) {
			assessor.addCollection(vulnDoc);
		} else if (reportStatus) {
			System.out.println("No Vulnerability Definitions were found for " + OperatingSystem.getPlatformName());
			System.out.println("Try updating Vulnerability Definitions using Command-Line option -up");
		}
	}

}
