/*
 * Holds the database tests shared by every back end, run through XdbManager on one instance. A
 * subclass sets instance and calls init in its setup. init writes XDBConfig.xml under a fresh
 * notix.home, reloads the configuration and creates six test bases from schemas made by rdfs. Each
 * test then works in its own base, built from notices made by notice, so tests do not share
 * documents. The tests cover configuration lookup, base creation and caching, document reads and
 * writes, listing, id allocation, lots, favourites, formats and batch edits.
 */
package fr.quanenix.equipement.documentation.xdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.quanenix.culture.sdx.document.XMLDocument;
import fr.quanenix.equipement.documentation.util.XML;
import fr.quanenix.equipement.documentation.xdb.databases.ArraysList.XdbArraysList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The database jobs through XdbManager, on one instance of a test XDBConfig; a subclass names the back end.
 */
public abstract class XdbManagerJobs {

	/**
	 * Name of the instance under test, set by the subclass before init.
	 */
	static String instance;

	static String rdfs(String label) {
		// A minimal schema; its label and baseType are what the base definition reports, as
		// configurationListsInstancesAndBases checks.
		return "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\""
				+ " xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ "<rdf:Description><rdfs:label>" + label + "</rdfs:label><notix:display>titre</notix:display>"
				+ "<notix:baseType>Notice</notix:baseType><dc:title>aucun</dc:title></rdf:Description></rdf:RDF>";
	}

	static Document notice(String id, String titre) {
		// The propriete, test and abc fields all hold "yyy", which the batch-edit test matches on.
		return XML.string2Dom("<record xmlns:xlink=\"http://www.w3.org/1999/xlink\" xml:id=\"" + id + "\"><propriete>yyy</propriete><titre>" + titre
				+ "</titre><test>yyy</test><abc>yyy</abc></record>");
	}

	/** Writes XDBConfig.xml with one system in a fresh notix.home, loads it and creates the bases. */
	static void init(String home, String system) throws Exception {
		File dir = new File(home);
		dir.mkdirs();
		// Must be set before initXDBs, which reads XDBConfig.xml from this folder.
		System.setProperty("notix.home", dir.getAbsolutePath());
		FileWriter fw = new FileWriter(new File(dir, "XDBConfig.xml"));
		fw.write("<xdb-config>" + system + "</xdb-config>");
		fw.close();
		// Clears the configuration left by an earlier test class before loading this one.
		XdbManager.resetStatics();
		XdbManager.initXDBs();
		// There is one base per test that writes notices, so their contents do not mix.
		for (String base : new String[] { "Testbase", "Essaiid", "Essailot", "Temis", "Utilisateur", "Essaiedit" }) {
			XdbManager.createDb(instance, base, XML.string2Dom(rdfs(base)));
		}
	}

	static String text(Document doc, String tag) {
		NodeList nl = doc.getElementsByTagName(tag);
		// The text of the first matching element, or null when there is none.
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent();
	}

	@Test
	public void configurationListsInstancesAndBases() {
		// Reloading must still list the instance and the bases made in init.
		XdbManager.resetStatics();
		XdbManager.initXDBs();
		assertTrue(XdbManager.getNotixInstanceList().containsKey(instance));
		assertEquals(instance, XdbManager.getNotixBaseDefinition("Testbase").get("instance"));
		assertEquals("Testbase", XdbManager.getNotixBaseDefinition("Testbase").get("label"));
		assertEquals("Notice", XdbManager.getNotixBaseList().get("Essailot").get("baseType"));
	}

	@Test
	public void baseIsCreatedCachedAndRemoved() throws Exception {
		// Creating a base registers its definition at once, with the label from its schema.
		XdbManager.createDb(instance, "Essaibase", XML.string2Dom(rdfs("Premier")));
		assertEquals("Premier", XdbManager.getNotixBaseDefinition("Essaibase").get("label"));
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures standard output to check the messages of a duplicate creation and of an unknown
		// instance.
		System.setOut(new PrintStream(log, true));
		XdbManager.createDb(instance, "Essaibase", XML.string2Dom(rdfs("Premier")));
		XdbManager.createDb("inconnue", "Essaibis", XML.string2Dom(rdfs("Premier")));
		System.setOut(out);
		// The messages must name the base and must not print the password setting.
		assertTrue(log.toString(), log.toString().contains("Essaibase") && !log.toString().contains("pass="));
		XdbManager xdbm = new XdbManager("Essaibase");
		Document rdfs = xdbm.getXml("_Essaibase.rdfs");
		assertEquals("Premier", text(rdfs, "rdfs:label"));
		// An unchanged schema is served as the very same Document object.
		assertSame("unchanged schema comes from the cache", rdfs, xdbm.getXml("_Essaibase.rdfs"));
		// Waits over a second so the rewritten schema's modification time is later than the cached
		// copy's.
		Thread.sleep(1100);
		xdbm.putXml("_Essaibase.rdfs", XML.string2Dom(rdfs("Second")));
		assertEquals("a newer schema is read again", "Second", text(xdbm.getXml("_Essaibase.rdfs"), "rdfs:label"));
		// Removal drops both the definition and the stored schema.
		xdbm.removeDb();
		assertNull(XdbManager.getNotixBaseDefinition("Essaibase"));
		assertNull(xdbm.getXml("_Essaibase.rdfs"));
	}

	@Test
	public void documentIsWrittenReadAndDeleted() throws Exception {
		XdbManager xdbm = new XdbManager("Testbase");
		// A Testbase notice goes to the sub-collection named by the first four of its seven
		// digits, here 0000.
		xdbm.putXml("Testbase-0000007.xml", notice("Testbase-0000007", "Loi"));
		assertTrue(xdbm.exists("Testbase-0000007.xml"));
		assertEquals("Loi", text(xdbm.getXml("Testbase-0000007.xml"), "titre"));
		final StringBuilder sax = new StringBuilder();
		xdbm.getXmlAsSax("Testbase-0000007.xml", new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				sax.append("{" + uri + "}" + localName + " ");
			}

			public void characters(char[] ch, int start, int length) {
				sax.append(ch, start, length);
			}
		});
		// "{}record" shows the elements arrive with no namespace, because the stored text is
		// parsed again rather than taken from the database's own events.
		assertTrue(sax.toString(), sax.toString().startsWith("{}record ") && sax.toString().contains("{}titre Loi"));
		assertTrue(XML.inputStream2String(xdbm.getXmlAsInputStream("Testbase-0000007.xml")).contains("<titre>Loi</titre>"));
		// The stored time must be within a minute of now.
		assertTrue(Math.abs(xdbm.getLastModificationTime("Testbase-0000007.xml").getTime() - System.currentTimeMillis()) < 60000);
		xdbm.deleteXml("Testbase-0000007.xml");
		assertFalse(xdbm.exists("Testbase-0000007.xml"));
		// Once the notice is deleted, getXml and the stream give null rather than throwing.
		assertNull(xdbm.getXml("Testbase-0000007.xml"));
		assertNull(xdbm.getXmlAsInputStream("Testbase-0000007.xml"));
	}

	@Test
	public void baseRootListsNoticesOfItsSubCollections() {
		XdbManager xdbm = new XdbManager("Testbase");
		// 0000001 goes to sub-collection 0000 and 0001000 goes to 0001.
		xdbm.putXml("Testbase-0000001.xml", notice("Testbase-0000001", "b"));
		xdbm.putXml("Testbase-0001000.xml", notice("Testbase-0001000", "a"));
		Collection<String> root = xdbm.listResources("");
		// Listing the base root gathers the notices of its four-digit sub-collections too, beside
		// the schema.
		assertTrue(root.contains("_Testbase.rdfs") && root.contains("Testbase-0000001.xml") && root.contains("Testbase-0001000.xml"));
		// Listing one sub-collection gives only its own notices.
		assertEquals("[Testbase-0001000.xml]", xdbm.listResources("0001").toString());
		assertEquals("four-digit collections are not listed at the root", "[]", xdbm.listCollections("").toString());
		// Without a base, the base is listed as a collection of the instance; the replace keeps
		// only brackets, commas, spaces and digits, so the form of the names does not matter.
		assertEquals("[0000, 0001]", new XdbManager().listCollections("Testbase").toString().replaceAll("[^\\[\\], 0-9]", ""));
		ArrayList<String> sorted = new ArrayList<String>(xdbm.listResourcesSorted(""));
		// In sorted order the two notices are neighbours.
		assertEquals(sorted.indexOf("Testbase-0000001.xml") + 1, sorted.indexOf("Testbase-0001000.xml"));
		assertTrue(xdbm.isCollection(""));
		assertFalse(xdbm.isCollection("Testbase-0000001.xml"));
		// Removed so the base is left as it was.
		xdbm.deleteXml("Testbase-0000001.xml");
		xdbm.deleteXml("Testbase-0001000.xml");
	}

	@Test
	public void newIdsStartAtTheSeedAfterAReset() {
		XdbManager xdbm = new XdbManager("Essaiid");
		xdbm.putXml("Essaiid-0000001.xml", notice("Essaiid-0000001", "yyy"));
		// Removing _counter.xml resets the counter.
		xdbm.deleteXml("_counter.xml");
		// After a reset the next id is 0001000 even though 0000001 exists, and later ids follow on
		// from it.
		assertEquals("Essaiid-0001000", xdbm.getNewXmlId());
		assertEquals("Essaiid-0001001", xdbm.getNewXmlId());
		// A new manager continues from the stored counter, not from the seed.
		assertEquals("Essaiid-0001002", new XdbManager("Essaiid").getNewXmlId());
	}

	@Test
	public void baseContentComesInOneLotPerSubCollection() {
		XdbManager xdbm = new XdbManager("Essailot");
		// Three notices fall into 0000 and one into 0001, which gives two lots of 3 and 1.
		for (String id : new String[] { "Essailot-0000001", "Essailot-0000002", "Essailot-0000003", "Essailot-0001000" }) {
			xdbm.putXml(id + ".xml", notice(id, "yyy"));
		}
		XdbArraysList lots = xdbm.getBaseContentAsXmlArraysList();
		assertEquals(2, lots.getSize());
		Iterator<XMLDocument[]> it = lots.iterator();
		assertEquals(3, it.next().length);
		assertEquals(1, it.next().length);
		assertFalse(it.hasNext());
	}

	@Test
	public void temisTitleLotKeepsTheStoredNotice() {
		XdbManager xdbm = new XdbManager("Temis");
		// The title holds markup as CDATA text.
		xdbm.putXml("Temis-0000001.xml", XML.string2Dom("<record xml:id=\"Temis-0000001\"><TITRE><![CDATA[<i>Loi</i> 2]]></TITRE></record>"));
		XdbArraysList lots = xdbm.getBaseContentAsXmlArraysList();
		assertEquals(1, lots.get(0).length);
		// Building the lots must not rewrite the stored notice: the title text comes back
		// unchanged.
		assertEquals("<i>Loi</i> 2", text(xdbm.getXml("Temis-0000001.xml"), "TITRE"));
	}

	@Test
	public void favouritesAreAddedReplacedDeletedAndCleared() {
		XdbManager xdbm = new XdbManager("Utilisateur");
		// The user's record is stored as user.xml at the base root.
		xdbm.putXml("user.xml", XML.string2Dom("<record xml:id=\"Utilisateur-user\"><code>user</code></record>"));
		assertEquals("the user's record is read as a lot of the base root", 1, xdbm.getBaseContentAsXmlArraysList().get(0).length);
		String query = "eq=1&champ02=propriete&";
		// Saving under the same name twice keeps one favourite, whose count becomes the later "5";
		// a different name adds a second favourite.
		xdbm.xqueryFavori("", query, "favoritest", null, null, "user", "notixDefault:a*", "0", "Testbase");
		xdbm.xqueryFavori("", query, "favoritest", null, null, "user", "notixDefault:a*", "5", "Testbase");
		xdbm.xqueryFavori("", query, "l'autre", null, null, "user", "notixDefault:b*", "1", "Testbase");
		NodeList favoris = xdbm.getXml("user.xml").getElementsByTagName("favori");
		assertEquals(2, favoris.getLength());
		// "l'autre", saved last, comes first, and the replaced favourite comes second with its
		// query kept.
		assertEquals("l'autre", favoris.item(0).getTextContent());
		assertEquals("5", ((Element) favoris.item(1)).getAttribute("count"));
		assertEquals(query, ((Element) favoris.item(1)).getAttribute("query"));
		// A name in the fourth argument deletes only that favourite.
		xdbm.xqueryFavori("", null, null, "favoritest", null, "user", null, null, "Testbase");
		assertEquals("l'autre", text(xdbm.getXml("user.xml"), "favori"));
		// An empty fifth argument clears every favourite.
		xdbm.xqueryFavori("", null, null, null, "", "user", null, null, "Testbase");
		assertNull(text(xdbm.getXml("user.xml"), "favori"));
	}

	@Test
	public void formatsAreModifiedAndDeleted() {
		XdbManager xdbm = new XdbManager("Utilisateur");
		xdbm.putXml("user.xml", XML.string2Dom("<record xml:id=\"Utilisateur-user\"><code>user</code></record>"));
		// Modifying f1 with the new name f2 renames it and replaces its field list, and only one
		// format remains.
		xdbm.xqueryFormat("", "modifier", "Testbase", "csv", "f1", "f1", "titre,abc", "user");
		xdbm.xqueryFormat("", "modifier", "Testbase", "csv", "f1", "f2", "titre", "user");
		Element format = (Element) xdbm.getXml("user.xml").getElementsByTagName("format").item(0);
		assertEquals("f2", format.getAttribute("name"));
		assertEquals("titre", format.getTextContent());
		assertEquals(1, xdbm.getXml("user.xml").getElementsByTagName("format").getLength());
		// "supprimer" deletes the format by name.
		xdbm.xqueryFormat("", "supprimer", "Testbase", "csv", "f2", null, null, "user");
		assertNull(text(xdbm.getXml("user.xml"), "format"));
	}

	@Test
	public void batchEditOnListedIdsOrEveryNoticeAndCount() {
		XdbManager xdbm = new XdbManager("Essaiedit");
		xdbm.putXml("Essaiedit-0000001.xml", notice("Essaiedit-0000001", "yyy"));
		xdbm.putXml("Essaiedit-0000002.xml", notice("Essaiedit-0000002", "azerty"));
		xdbm.putXml("Essaiedit-0000003.xml", notice("Essaiedit-0000003", "azerty"));
		// Counts the notices whose abc is "yyy": all three.
		assertEquals(3, xdbm.xqueryLotCount("", "yyy", "abc").size());
		// On the two listed notices titre changes from azerty to qwerty, and modifiepar and
		// modification receive the user and the date; notice 1 is not listed and keeps yyy.
		ArrayList<String> ids = xdbm.xqueryLot("", "", "titre", "qwerty", "azerty", "'Essaiedit-0000002', 'Essaiedit-0000003'",
				"modifiepar", "modification", "2026-12-12", "admin");
		assertTrue(ids.contains("Essaiedit-0000002") && ids.contains("Essaiedit-0000003"));
		assertEquals("yyy", text(xdbm.getXml("Essaiedit-0000001.xml"), "titre"));
		Document deux = xdbm.getXml("Essaiedit-0000002.xml");
		assertEquals("qwerty", text(deux, "titre"));
		assertEquals("admin", text(deux, "modifiepar"));
		assertEquals("2026-12-12", text(deux, "modification"));
		// An empty old value with a link adds one lien2 element that carries the text and an
		// xlink:href.
		xdbm.xqueryLot("", "Groupe-3", "lien2", "texte", "", "'Essaiedit-0000002'", "", "", "", "");
		NodeList liens = xdbm.getXml("Essaiedit-0000002.xml").getElementsByTagName("lien2");
		assertEquals("one element, with its link and its text", 1, liens.getLength());
		assertEquals("texte", liens.item(0).getTextContent());
		assertEquals("Groupe-3", ((Element) liens.item(0)).getAttributeNS("http://www.w3.org/1999/xlink", "href"));
		// Counting with an empty value finds the notices that lack the field: notices 1 and 3.
		assertEquals("the notices without lien2", 2, xdbm.xqueryLotCount("", "", "lien2").size());
		// Apostrophes and an ampersand must pass into and out of the query intact, also when used
		// as the old value to match.
		xdbm.xqueryLot("", "", "titre", "l'hiver & l'été", "qwerty", "'Essaiedit-0000003'", "", "", "", "");
		assertEquals(1, xdbm.xqueryLotCount("", "l'hiver & l'été", "titre").size());
		xdbm.xqueryLot("", "", "titre", "printemps", "l'hiver & l'été", "'Essaiedit-0000003'", "", "", "", "");
		assertEquals("printemps", text(xdbm.getXml("Essaiedit-0000003.xml"), "titre"));
		// With no id list every notice is a candidate, and only notice 3, whose titre matched,
		// gets the user.
		xdbm.xqueryLot("", "", "titre", "ete", "printemps", null, "modifiepar", "", "", "bob");
		assertEquals("bob", text(xdbm.getXml("Essaiedit-0000003.xml"), "modifiepar"));
		assertEquals("only the notices changed get the user", "admin", text(xdbm.getXml("Essaiedit-0000002.xml"), "modifiepar"));
		assertNull(text(xdbm.getXml("Essaiedit-0000001.xml"), "modifiepar"));

		// The yyy in test becomes zzz on all three notices.
		xdbm.xqueryLot("", "", "test", "zzz", "yyy", null, "", "", "", "");
		for (int i = 1; i <= 3; i++) {
			assertEquals("zzz", text(xdbm.getXml("Essaiedit-000000" + i + ".xml"), "test"));
		}
		assertEquals(3, xdbm.xqueryLotCount("", "zzz", "test").size());

		// A link turns an existing abc into a linked element with new text.
		xdbm.xqueryLot("", "Groupe-1", "abc", "lien", "yyy", null, "", "", "", "");
		Element abc = (Element) xdbm.getXml("Essaiedit-0000003.xml").getElementsByTagName("abc").item(0);
		assertEquals("lien", abc.getTextContent());
		assertEquals("Groupe-1", abc.getAttributeNS("http://www.w3.org/1999/xlink", "href"));

		// No notice has lien, so it is added with its link.
		xdbm.xqueryLot("", "Groupe-2", "lien", "nouveau", "", null, "", "", "", "");
		assertEquals("Groupe-2", ((Element) xdbm.getXml("Essaiedit-0000001.xml").getElementsByTagName("lien").item(0))
				.getAttributeNS("http://www.w3.org/1999/xlink", "href"));

		// An empty new value removes the matched elements.
		xdbm.xqueryLot("", "", "test", "", "zzz", null, "", "", "", "");
		assertNull(text(xdbm.getXml("Essaiedit-0000002.xml"), "test"));
		assertEquals(0, xdbm.xqueryLotCount("", "zzz", "test").size());
	}
}
