/*
 * Holds XML reports queued for upload and sends them by HTTP POST when flush() is called. add()
 * queues a report file with its target URL and a flag for certificate errors. flush() takes each
 * entry off the list before posting it, so an entry is sent at most once whether or not its upload
 * succeeds. post() reads the whole file, URL-encodes it as the value of a single form field,
 * writes it as the request body and returns the reply's status code.
 */
package org.prirolio.tools.ciscat.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * XML reports waiting to be uploaded; flush() sends each by HTTP POST, in the form parameter
 * "ciscat-report", to the URL given with it.
 */
public final class ReportFlusher {
	private static final ReportFlusher instance = new ReportFlusher();
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.util");

	/**
	 * Each entry is a triple of report file, URL string and Boolean flag, in the order flush()
	 * reads them back. The copy-on-write list lets flush() remove entries while it iterates.
	 */
	private final List<Object[]> pending = new CopyOnWriteArrayList<>();

	public static ReportFlusher getInstance() {
		return instance;
	}

	public void add(File xmlReport, String url, boolean ignoreCertificateErrors) {
		pending.add(new Object[] { xmlReport, url, ignoreCertificateErrors });
	}

	public void flush() {
		// The loop walks a snapshot taken when it starts, so an entry added during the flush waits
		// for the next call. remove() matches the array itself, since arrays compare by identity.
		for (Object[] upload : pending) {
			pending.remove(upload);
			File report = (File) upload[0];
			try {
				int status = post(report, (String) upload[1], (Boolean) upload[2]);
				log.info("ReportFlusher -- Uploaded " + report.getName() + " to " + upload[1] + ", HTTP " + status);
			} catch (IOException | GeneralSecurityException e) {
				log.warn("ReportFlusher -- Upload of " + report.getName() + " to " + upload[1] + " failed", e);
			}
		}
	}

	private static int post(File report, String url, boolean ignoreCertificateErrors) throws IOException, GeneralSecurityException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (ignoreCertificateErrors && connection instanceof HttpsURLConnection) {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String type) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String type) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
		}
		// The body is a single form field: the file read as text, then URL-encoded as UTF-8, so a
		// space becomes "+" and "<" becomes "%3C".
		byte[] body = ("ciscat-report=" + URLEncoder.encode(Files.readString(report.toPath()), StandardCharsets.UTF_8))
				.getBytes(StandardCharsets.UTF_8);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		// Reading the status code completes the exchange. A reply of any status is returned and
		// logged by flush() as an upload, and only an exception reaches its warning.
		int status = connection.getResponseCode();
		connection.disconnect();
		return status;
	}
}
