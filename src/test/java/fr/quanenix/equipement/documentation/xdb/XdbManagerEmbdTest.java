/*
 * Runs the shared XdbManagerJobs tests against an eXist database embedded in the test JVM, plus
 * checks tied to its layout: the _alix folders and the XDBSource parent, child, copy and move
 * operations. setUp sets the instance, copies the eXist configuration into a home under target,
 * and writes an XDBConfig that names one embedded system.
 */
package fr.quanenix.equipement.documentation.xdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.quanenix.equipement.documentation.xdb.cocoon.XDBSource;
import fr.quanenix.equipement.documentation.xdb.cocoon.XDBSourceFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceException;
import org.apache.excalibur.source.impl.FileSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The database jobs on the embedded back end (XdbXmldbExistEmbd), with a fresh database. */
public class XdbManagerEmbdTest extends XdbManagerJobs {

	@BeforeClass
	public static void setUp() throws Exception {
		// Set before init, which creates the test bases in this instance.
		instance = "testnotix";
		Path xmldb = Paths.get("target/embd-home/xmldb");
		Files.createDirectories(xmldb);
		// The copy is the file that the xdb-parameter "configuration" names, relative to the home.
		Files.copy(Paths.get("src/main/webapp/WEB-INF/xmldb/instancenotix.xml"), xmldb.resolve("testnotix.xml"), StandardCopyOption.REPLACE_EXISTING);
		init("target/embd-home", "<xdb-system class=\"XdbXmldbExistEmbd\" url=\"embedded\"><xdb-instance name=\"testnotix\" user=\"admin\" pass=\"\" default=\"default\">"
				+ "<xdb-parameter name=\"configuration\">xmldb/testnotix.xml</xdb-parameter>"
				+ "<xdb-parameter name=\"database-id\">testnotix</xdb-parameter></xdb-instance></xdb-system>");
	}

	@Test
	public void collectionIsMadeUnderItsAlixFolder() {
		XdbManager xdbm = new XdbManager("Temis");
		// "encours" is placed under _alix/encours/, so the base root gains an _alix collection.
		xdbm.makeCollection("encours");
		assertTrue(xdbm.listCollections("").contains("_alix"));
		// The path has no file extension, so it is a collection path.
		assertTrue(xdbm.isCollection("encours"));
		assertTrue(xdbm.exists("encours"));
	}

	@Test
	public void xdbSourceChildParentCopyMoveAndDelete() throws Exception {
		XDBSourceFactory factory = new XDBSourceFactory();
		new XdbManager("Testbase").putXml("Testbase-0000005.xml", notice("Testbase-0000005", "Source"));
		XDBSource root = (XDBSource) factory.getSource("xdb:Testbase/", null);
		XDBSource child = (XDBSource) root.getChild("Testbase-0000005.xml");
		assertEquals("Source", text((Document) child.getContentAsDOM(), "titre"));
		assertTrue(child.getValidity() != null && child.getLastModified() > 0);
		XDBSource parent = (XDBSource) child.getParent();
		// The parent of a base's resource is the base itself, with no trailing slash.
		assertEquals("xdb:Testbase", parent.getURI());
		// A deeper path gives the folder before its last name.
		assertEquals("xdb:Testbase/db", ((XDBSource) factory.getSource("xdb:Testbase/db/x.xml", null)).getParent().getURI());
		assertTrue(parent.isCollection());
		ArrayList<String> names = new ArrayList<String>();
		for (Source source : root.getChildren()) {
			names.add(((XDBSource) source).getName());
			assertTrue(source.getURI(), source.exists());
		}
		assertTrue(names.contains("Testbase-0000005.xml"));
		// The base root has no parent, which getParent signals with SourceException.
		try {
			root.getParent();
			fail("a base's root has no parent");
		} catch (SourceException e) {
		}

		FileSource file = new FileSource("file://" + new File("target/copie.xml").getAbsolutePath());
		try {
			// Copy and move to a file: source are both refused, and the failed move leaves the
			// child in place.
			child.copyTo(file);
			fail("a copy is only between xdb: sources");
		} catch (SourceException e) {
		}
		try {
			child.moveTo(file);
			fail("a move is only between xdb: sources");
		} catch (SourceException e) {
		}
		assertTrue(child.exists());

		XDBSource copy = (XDBSource) factory.getSource("xdb:Testbase/Testbase-0000006.xml", null);
		// Within xdb: a copy keeps the content, a move removes its source, and delete leaves
		// nothing behind.
		child.copyTo(copy);
		assertEquals("Source", text((Document) copy.getContentAsDOM(), "titre"));
		XDBSource moved = (XDBSource) factory.getSource("xdb:Testbase/Testbase-0000008.xml", null);
		copy.moveTo(moved);
		assertFalse(copy.exists());
		assertTrue(moved.exists());
		moved.delete();
		child.delete();
		assertFalse(moved.exists() || child.exists());
	}
}
