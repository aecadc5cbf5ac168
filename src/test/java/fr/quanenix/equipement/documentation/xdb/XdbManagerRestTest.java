package fr.quanenix.equipement.documentation.xdb;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database jobs on the REST back end (XdbRestExist), against the server of rest-server/ (setting rest.url);
 * the instance "arretee" names a port where no server listens.
 */
public class XdbManagerRestTest extends XdbManagerJobs {

	@BeforeClass
	public static void setUp() throws Exception {
		instance = "notix";
		// Port 1 has no server behind it; rest.url overrides localhost:8088.
		init("target/rest-home", "<xdb-system class=\"XdbRestExist\" url=\"" + System.getProperty("rest.url", "localhost:8088")
				+ "\"><xdb-instance name=\"notix\" user=\"admin\" pass=\"\"/></xdb-system>"
				+ "<xdb-system class=\"XdbRestExist\" url=\"localhost:1\"><xdb-instance name=\"arretee\" user=\"admin\" pass=\"\"/></xdb-system>");
	}

	@Test
	public void batchEditOnAStoppedServerGivesNoId() {
		// DEFAULT is static, so it is restored once this manager is built.
		XdbManager.DEFAULT = "arretee";
		XdbManager xdbm = new XdbManager();
		XdbManager.DEFAULT = "notix";
		// An unreachable server gives empty lists, not an exception.
		assertEquals(0, xdbm.xqueryLotCount("", "yyy", "titre").size());
		assertEquals(0, xdbm.xqueryLot("", "", "titre", "qwerty", "yyy", "'Essaiedit-0000001'", "", "", "", "").size());
	}
}
