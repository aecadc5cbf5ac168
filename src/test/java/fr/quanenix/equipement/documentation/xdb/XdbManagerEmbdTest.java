package fr.quanenix.equipement.documentation.xdb;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1 to J9 on the embedded back end (XdbXmldbExistEmbd), with a fresh database. */
public class XdbManagerEmbdTest extends XdbManagerJobs {

	@BeforeClass
	public static void setUp() throws Exception {
		instance = "testnotix";
		Path xmldb = Paths.get("target/embd-home/xmldb");
		Files.createDirectories(xmldb);
		Files.copy(Paths.get("src/main/webapp/WEB-INF/xmldb/instancenotix.xml"), xmldb.resolve("testnotix.xml"), StandardCopyOption.REPLACE_EXISTING);
		init("target/embd-home", "<xdb-system class=\"XdbXmldbExistEmbd\" url=\"embedded\"><xdb-instance name=\"testnotix\" user=\"admin\" pass=\"\" default=\"default\">"
				+ "<xdb-parameter name=\"configuration\">xmldb/testnotix.xml</xdb-parameter>"
				+ "<xdb-parameter name=\"database-id\">testnotix</xdb-parameter></xdb-instance></xdb-system>");
	}

	@Test
	public void collectionIsMadeUnderItsAlixFolder() {
		XdbManager xdbm = new XdbManager("Temis");
		xdbm.makeCollection("encours");
		assertTrue(xdbm.listCollections("").contains("_alix"));
		assertTrue(xdbm.isCollection("encours"));
		assertTrue(xdbm.exists("encours"));
	}
}
