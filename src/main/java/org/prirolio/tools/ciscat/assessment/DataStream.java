package org.prirolio.tools.ciscat.assessment;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.prirolio.tools.ciscat.util.CiscatUtilities;

/**
 * The options of one assessment's output: which reports to write, where and under which name,
 * where to upload the XML report, and the database the benchmark connected to.
 */
@Getter
@Setter
public class DataStream implements Cloneable {
	private String archiveName;
	private boolean archiveResults;
	private boolean arfReport;
	private String baseDirectory;
	private boolean benchmarkAssessment;
	private boolean csvReport;
	private String databaseLocation;
	private String databaseName;
	private boolean evaluationReport;
	/** A regular expression on definition ids; with filter mode on only matching ones are run. */
	private String filter;
	private boolean filterMode;
	private String filterSelection;
	private boolean htmlReport = true;
	private boolean ignoreCertificateErrors;
	private boolean ovalResults;
	private boolean ovalResultsHtmlReport;
	private boolean ovalResultsXmlReport;
	private boolean pdfReport;
	private boolean reportAllTests;
	private String reportName;
	private String resultsDirectory;
	/** The results folder as a file URI, as the wizard stores it. */
	private String resultsLocation;
	private boolean showFailures;
	private boolean showProgress;
	private boolean showSummary;
	private Date startTime;
	private boolean suppressResultsDialog;
	private boolean textReport;
	@Setter(lombok.AccessLevel.NONE)
	private String uploadUrl;
	private boolean verbose;
	private boolean vulnerabilityAssessment;
	private boolean vulnerabilityCsvReport;
	private boolean vulnerabilityHtmlReport;
	private boolean vulnerabilityXmlReport;
	private boolean xmlReport;

	/** A copy whose report switches one run may change without changing the others'. */
	public DataStream copy() {
		try {
			return (DataStream) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Either OVAL results report. */
	public boolean isOvalReport() {
		return ovalResultsHtmlReport || ovalResultsXmlReport;
	}

	/** Accepts only an absolute http or https URL; anything else is refused and not kept. */
	public boolean setUploadUrl(String url) {
		try {
			String protocol = new URL(url).getProtocol();
			if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
				uploadUrl = url;
				return true;
			}
		} catch (MalformedURLException e) {
			// refused below
		}
		return false;
	}

	public void useDefaultBaseDirectory() {
		baseDirectory = CiscatUtilities.getInstance().getCiscatJarDirectoryPath();
	}

	/**
	 * Fixes the start time and the results folder: the one given, else the result location (the
	 * wizard's "result-location" user property), else "reports" under the base directory. The
	 * folder is created when missing.
	 */
	public void prepare() {
		if (startTime == null) {
			startTime = new Date();
		}
		if (resultsDirectory == null) {
			String location = resultsLocation != null ? resultsLocation
					: CiscatUtilities.getInstance().getUserProperty("result-location");
			if (location != null && location.length() > 0) {
				resultsDirectory = location.startsWith("file:") ? new File(URI.create(location)).getPath() : location;
			} else {
				if (baseDirectory == null) {
					useDefaultBaseDirectory();
				}
				resultsDirectory = baseDirectory + File.separator + "reports";
			}
		}
		new File(resultsDirectory).mkdirs();
	}

	/**
	 * The report file with the given suffix: the report name when one was given, otherwise the
	 * default name followed by the start time, e.g. "host-Benchmark-20240101T120000Z-report.html".
	 */
	public File getReportFile(String defaultName, String suffix) {
		if (resultsDirectory == null) {
			prepare();
		}
		String base = reportName;
		if (base == null) {
			String stamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").format(startTime == null ? new Date() : startTime);
			base = defaultName.replaceAll("[^A-Za-z0-9._-]+", "_") + "-" + stamp;
		}
		return new File(resultsDirectory, base + suffix);
	}
}
