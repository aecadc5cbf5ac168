package fr.quanenix.equipement.documentation.xdb;

import org.junit.BeforeClass;

/** J1 to J9 on the REST back end (XdbRestExist), against the server of rest-server/ (setting rest.url). */
public class XdbManagerRestTest extends XdbManagerJobs {

	@BeforeClass
	public static void setUp() throws Exception {
		instance = "notix";
		init("target/rest-home", "<xdb-system class=\"XdbRestExist\" url=\"" + System.getProperty("rest.url", "localhost:8088")
				+ "\"><xdb-instance name=\"notix\" user=\"admin\" pass=\"\"/></xdb-system>");
	}
}
