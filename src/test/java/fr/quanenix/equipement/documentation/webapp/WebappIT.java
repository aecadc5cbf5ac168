/*
 * Drives a running webapp over HTTP and checks the sitemap's jobs: writing and reading notices
 * through the xdb source, preferences, the context module, the attribute matcher and the PDF and
 * Word generators. get stores each response code in status and returns the body, or the error body
 * for codes of 400 and up. value picks the text of the value parameter out of a response.
 */
package fr.quanenix.equipement.documentation.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.quanenix.equipement.documentation.util.XML;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the webapp over HTTP, as its sitemap joins the components. The webapp
 * runs at http://localhost:8080/notix/ and lists the REST base Essaiweb that run-tests.sh made.
 */
public class WebappIT {

	/**
	 * Code of the last get, read by the tests that expect 404 or 500.
	 */
	private static int status;

	@BeforeClass
	public static void cookies() {
		// One cookie store for the whole class keeps the session between calls, which the pref
		// test relies on.
		CookieHandler.setDefault(new CookieManager());
	}

	static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/notix/" + path).openConnection();
		status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		// A response with no body reads as the empty string.
		return in == null ? "" : XML.inputStream2RawString(in);
	}

	static String file(String name) {
		// The URL-encoded file: URI of a test resource, passed as the src parameter.
		return URLEncoder.encode(new File("src/test/resources/" + name).toURI().toString());
	}

	static String value(String path) throws Exception {
		String body = get(path);
		int start = body.indexOf("<h:parameter name=\"value\">");
		// 26 is the length of the opening tag searched for, so the substring starts at the value
		// itself; a body without the tag gives null.
		return start < 0 ? null : body.substring(start + 26, body.indexOf("</h:parameter>", start));
	}

	@Test
	public void xdbSourceWritesGeneratesStreamsListsAndRevalidates() throws Exception {
		File notice = File.createTempFile("notice", ".xml");
		FileWriter fw = new FileWriter(notice);
		fw.write("<record xml:id=\"Essaiweb-0000001\"><titre>Loi</titre></record>");
		fw.close();
		String src = URLEncoder.encode(notice.toURI().toString());
		assertTrue(get("write/Essaiweb/Essaiweb-0000001.xml?src=" + src).contains("<titre>Loi</titre>"));
		assertTrue(get("xdb/Essaiweb/Essaiweb-0000001.xml").contains("<titre>Loi</titre>"));
		assertTrue(get("stream/Essaiweb/Essaiweb-0000001.xml").contains("<titre>Loi</titre>"));
		String list = get("list/Essaiweb");
		assertTrue(list, list.contains("name=\"Essaiweb-0000001.xml\"") && list.contains("name=\"_Essaiweb.rdfs\""));

		// Waits more than a second so the rewritten notice has a later modification time than the
		// one read before.
		Thread.sleep(1100);
		fw = new FileWriter(notice);
		fw.write("<record xml:id=\"Essaiweb-0000001\"><titre>Decret</titre></record>");
		fw.close();
		get("write/Essaiweb/Essaiweb-0000001.xml?src=" + src);
		assertTrue("a newer notice is not served from the cache", get("xdb/Essaiweb/Essaiweb-0000001.xml").contains("<titre>Decret</titre>"));
	}

	@Test
	public void prefComesFromParameterSessionGlobalVariableOrSetting() throws Exception {
		assertEquals("fr", value("pref/lang"));
		assertEquals("en", value("pref/lang?lang=en"));
		// Relies on the previous call having stored "en" in the session.
		assertEquals("kept in the session", "en", value("pref/lang"));
		// An empty lang parameter drops the session value, so the setting "fr" comes back.
		assertEquals("an empty parameter clears it", "fr", value("pref/lang?lang="));
		assertEquals("fr", value("pref/lang"));
		assertEquals("global sitemap variable", "bleu", value("pref/theme"));
	}

	@Test
	public void contextModuleEvaluatesJXPathOnTheContext() throws Exception {
		assertEquals("application/pdf", value("context?xpath=" + URLEncoder.encode("getMimeType(.,'a.pdf')")));
	}

	@Test
	public void contextAttributeMatcherByDefaultOrParameter() throws Exception {
		assertEquals("the configured attribute, javax.servlet.context.tempdir", "tmp", value("attribute"));
		assertTrue(value("attribute/org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern").contains("taglibs"));
		get("attribute/no.such.attribute");
		// The attribute is not set, so the matcher does not match and the request gets 404.
		assertEquals("an attribute that is not set does not match", 404, status);
		get("attribute-bare");
		assertEquals("no attribute name does not match", 404, status);
	}

	@Test
	public void pdfGivesHeadAndPageDivs() throws Exception {
		String html = get("pdf?src=" + file("notice.pdf"));
		assertTrue(html, html.contains("<head><title>Rapport annuel</title><meta name=\"author\" content=\"Jeanne Martin\"/>"));
		assertTrue(html, html.contains("<div id=\"p1\">") && html.contains("<h4>")
				&& html.contains("<p>Le premier paragraphe d&#233;crit les routes nationales.</p><p>Le second paragraphe"));
		get("pdf?src=" + file("notice.doc"));
		// notice.doc is not a PDF, so the pdf pipeline fails with a server error.
		assertEquals("a file that is not a PDF is an error", 500, status);
	}

	@Test
	public void wordGivesItsTextInPre() throws Exception {
		String pre = get("word?src=" + file("notice.doc"));
		assertTrue(pre, pre.contains("<pre xmlns=\"http://www.w3.org/1999/xhtml\">Synth&#232;se des travaux")
				&& pre.contains("Le second paragraphe d&#233;crit les ponts et ouvrages d'art.") && pre.endsWith("</pre>"));
	}
}
