/*
 * Exercises XdbManager against live XML database instances, using a temporary instance
 * configuration file in place of the real one. Before any test runs, the XDBConfig.xml under
 * notix.home is read into memory and overwritten with XDBConfig2. After the last test, the saved
 * text is written back and notix.home is restored. The tests share state through XdbManager's
 * static structures and the databases themselves: test01 resets and reinitialises, test02 creates
 * four bases from the RDFS schema documents, later tests put, list, count, number and delete
 * notices, and test17 removes the bases. JUnit runs the methods by ascending name, so the numeric
 * prefix sets that order, and renaming or inserting a test can break the chain of dependencies.
 */
package fr.quanenix.equipement.documentation.xdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.quanenix.culture.sdx.document.XMLDocument;
import fr.quanenix.equipement.documentation.util.XML;
import fr.quanenix.equipement.documentation.xdb.databases.ArraysList.XdbArraysList;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;

/** Test unitaire de XdbManager.
 * Remplace le fichier de configuration des instances le temps des tests et crée les bases associées. <br/>
 * Une partie des tests de XdbManager porte sur plusieurs bases et instances. <br/>
 * Les propriétés de l'instance sont conservées entre les tests : ils s'exécutent dans l'ordre
 * de leurs noms, numérotés. Ne pas modifier l'ordre des tests !
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestXdbManager {

	/**
	 * Directory that notix.home points to for the whole run. XDBConfig.xml is both read from and
	 * written to this directory, so the file must already exist there and be writable, otherwise
	 * setUpBeforeClass throws and no test runs.
	 */
	private static String NOTIX_HOME = "/home/apache-tomcat-6.0.18/webapps/notix/WEB-INF";

	/**
	 * Holds the full text of the configuration file as it was before the run. It stays null if
	 * reading fails, and tearDownAfterClass then does not write anything back.
	 */
	private static String XDBConfigSav;

	// Configuration initiale de la base (instances et bases)
	private static String XDBConfig1 ="<xdb-config default=\"notix\">\n"
		+ "<!-- exist-rest -->\n"
			+"<xdb-system class=\"XdbRestExist\" url=\"172.16.33.40:8088\">\n"
				+"<xdb-instance name=\"testinstance\" user=\"admin\" pass=\"admin\"/>\n"
				+"<xdb-instance name=\"notix\" user=\"admin\" pass=\"admin\" default=\"default\">\n"
				+"<xdb-parameter name=\"create-database\">true</xdb-parameter>\n"
				+"<xdb-parameter name=\"configuration\">xmldb/notix.xml</xdb-parameter>\n"
				+"<xdb-parameter name=\"database-id\">notix</xdb-parameter>\n"
				+"</xdb-instance>\n"
			+"</xdb-system>\n"
		+"<!-- exist-xmldb -->\n"
			+"<xdb-system class=\"XdbXmldbExistEmbd\" url=\"embedded\">\n"
				+"<xdb-instance name=\"instancenotix\" user=\"admin\" pass=\"admin\">\n"
				+"<xdb-parameter name=\"create-database\">true</xdb-parameter>\n"
				+"<xdb-parameter name=\"configuration\">xmldb/instancenotix.xml</xdb-parameter>\n"
				+"<xdb-parameter name=\"database-id\">instancenotix</xdb-parameter>\n"
				+"</xdb-instance>\n"
				+"<!--<xdb-instance name=\"testinstance\" user=\"admin\" pass=\"admin\">\n"
				+"<xdb-parameter name=\"create-database\">true</xdb-parameter>\n"
				+"<xdb-parameter name=\"configuration\">xmldb/testinstance.xml</xdb-parameter>\n"
				+"<xdb-parameter name=\"database-id\">testinstance</xdb-parameter>\n"
				+"</xdb-instance> -->\n"
			+"</xdb-system>\n"
			+"</xdb-config>\n";
	// Configuration utilisée pendant les tests (accès REST désactivé)
	private static String XDBConfig2 ="<xdb-config default=\"notix\">\n"
		+"<!-- exist-rest -->\n"
		+"<!--<xdb-system class=\"XdbRestExist\" url=\"172.16.33.40:8088\">\n"
		+"<xdb-instance name=\"notix\" user=\"admin\" pass=\"admin\" default=\"default\">\n"
		+"<xdb-parameter name=\"create-database\">true</xdb-parameter>\n"
		+"<xdb-parameter name=\"configuration\">xmldb/notix.xml</xdb-parameter>\n"
		+"<xdb-parameter name=\"database-id\">notix</xdb-parameter>\n"
		+"</xdb-instance>\n"
		+"</xdb-system>-->\n"
		+"<!-- exist-xmldb -->"
		+"<xdb-system class=\"XdbXmldbExistEmbd\" url=\"embedded\">\n"
		+"<xdb-instance name=\"testnotix\" user=\"admin\" pass=\"admin\" default=\"default\">\n"
		+"<xdb-parameter name=\"create-database\">true</xdb-parameter>\n"
		+"<xdb-parameter name=\"configuration\">xmldb/testnotix.xml</xdb-parameter>\n"
		+"<xdb-parameter name=\"database-id\">testnotix</xdb-parameter>\n"
		+"</xdb-instance>\n"
		+"<xdb-instance name=\"instancenotix\" user=\"admin\" pass=\"admin\">\n"
		+"<xdb-parameter name=\"create-database\">true</xdb-parameter>\n"
		+"<xdb-parameter name=\"configuration\">xmldb/instancenotix.xml</xdb-parameter>\n"
		+"<xdb-parameter name=\"database-id\">instancenotix</xdb-parameter>\n"
		+"</xdb-instance>\n"
		+"<xdb-instance name=\"testinstance\" user=\"admin\" pass=\"admin\">\n"
		+"<xdb-parameter name=\"create-database\">true</xdb-parameter>\n"
		+"<xdb-parameter name=\"configuration\">xmldb/testinstance.xml</xdb-parameter>\n"
		+"<xdb-parameter name=\"database-id\">testinstance</xdb-parameter>\n"
		+"</xdb-instance>\n"
		+"</xdb-system>\n"
		+"</xdb-config>\n";

	// Les schémas rdfs des bases de test
	private static String rdfsTestbasexmldb = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xml:lang=\"fr\">"
			+ "<rdf:Description>"
			+ "<rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">Testbasexmldb</rdfs:label>"
			+ "<notix:display xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">propriete</notix:display>"
			+ "<notix:brief xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">propriete</notix:brief>"
			+ "<rng:start xmlns:rng=\"http://relaxng.org/ns/structure/1.0\"><rng:element name=\"record\"/></rng:start>"
			+ "<notix:baseType xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">Notice</notix:baseType>"
			+ "<notix:color xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">Rose</notix:color>"
			// On définit la liste de suggestion sur un champs et champ d'unicité
			+"        <notix:suggest xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">propriete</notix:suggest>"
			+"        <notix:unicity xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">propriete,</notix:unicity>"
			+"        <dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">aucun</dc:title>"
			+"        <dc:description xmlns:dc=\"http://purl.org/dc/elements/1.1/\">aucune descripton</dc:description>"
			+ "    </rdf:Description>"
			// On définit les propriétés de la base
			+"    <rdf:Property xml:id=\"propriete\">"
			+"        <rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">Propriété</rdfs:label>"
			+"        <rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"propriete\">"
			+"            <rng:data/>"
			+"        </rng:element>"
			+"        <dc:property xmlns:dc=\"http://purl.org/dc/elements/1.1/\">dc:description</dc:property>"
			+"    </rdf:Property>"
			+"    <rdf:Property xml:id=\"titre\">"
			+"        <rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">titre</rdfs:label>"
			+"        <rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"titre\">"
			+"            <rng:data/>"
			+"        </rng:element>"
			+"    </rdf:Property>"
			+"    <rdf:Property xml:id=\"test\">"
			+"        <rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">test</rdfs:label>"
			+"        <rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"test\">"
			+"            <rng:data/>"
			+"        </rng:element>"
			+"    </rdf:Property>"
			+"    <rdf:Property xml:id=\"abc\">"
			+"        <rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">abc</rdfs:label>"
			+"        <rng:zeroOrMore xmlns:rng=\"http://relaxng.org/ns/structure/1.0\">"
			+"            <rng:element name=\"abc\">"
			+"                <rng:data/>"
			+"            </rng:element>"
			+"        </rng:zeroOrMore>"
			+"    </rdf:Property>"
			+"    <rdf:Property xml:id=\"formule\">"
			+"        <rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">formule</rdfs:label>"
			+"        <rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"formule\">"
			+"            <rng:choice>"
			+"                <rng:externalRef href=\"Andromaque\"/>"
			+"            </rng:choice>"
			+"        </rng:element>"
			+"    </rdf:Property>"
			+"    <rdf:Property xml:id=\"oneMore\">"
			+"        <rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">oneMore</rdfs:label>"
			+"        <rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"oneMore\">"
			+"            <rng:data/>"
			+"        </rng:element>"
			+"    </rdf:Property>"
			+"</rdf:RDF>";

	/**
	 * Schema handed to createDb for Testbasexmldb in the testnotix instance. Unlike the
	 * Testbasealpha schema, it declares a test property, which the Testbasexmldb notices also
	 * carry.
	 */
	private static Document domrdfsTestbasexmldb=XML.string2Dom(rdfsTestbasexmldb);

	/**
	 * Same structure as the Testbasexmldb schema, but written without whitespace between elements,
	 * with Testbasealpha as label and a Testbasealpha property in place of test.
	 */
	private static String rdfsTestbasealpha = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xml:lang=\"fr\">"
		+ "<rdf:Description>"
		+ "<rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">Testbasealpha</rdfs:label>"
		+ "<notix:display xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">propriete</notix:display>"
		+ "<notix:brief xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">propriete</notix:brief>"
		+ "<rng:start xmlns:rng=\"http://relaxng.org/ns/structure/1.0\"><rng:element name=\"record\"/></rng:start>"
		+ "<notix:baseType xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">Notice</notix:baseType>"
		+ "<notix:color xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">Rose</notix:color>"
		// On définit la liste de suggestion sur un champs et champ d'unicité
		+ "<notix:suggest xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">propriete</notix:suggest>"
		+ "<notix:unicity xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">propriete,</notix:unicity>"
		+ "<dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">aucun</dc:title>"
		+ "<dc:description xmlns:dc=\"http://purl.org/dc/elements/1.1/\">aucune descripton</dc:description>"
		+ "</rdf:Description>"
		// On définit les propriétés de la base
		+ "<rdf:Property xml:id=\"propriete\">"
		+ "<rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">Propriété</rdfs:label>"
		+ "<rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"propriete\">"
		+ "<rng:data/>"
		+ "</rng:element>"
		+ "<dc:property xmlns:dc=\"http://purl.org/dc/elements/1.1/\">dc:description</dc:property>"
		+ "</rdf:Property>"
		+ "<rdf:Property xml:id=\"titre\">"
		+ "<rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">titre</rdfs:label>"
		+ "<rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"titre\">"
		+ "<rng:data/>"
		+ "</rng:element>"
		+ "</rdf:Property>"
		+ "<rdf:Property xml:id=\"Testbasealpha\">"
		+ "<rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">Testbasealpha</rdfs:label>"
		+ "<rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"Testbasealpha\">"
		+ "<rng:data/>"
		+ "</rng:element>"
		+ "</rdf:Property>"
		+ "<rdf:Property xml:id=\"abc\">"
		+ "<rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">abc</rdfs:label>"
		+ "<rng:zeroOrMore xmlns:rng=\"http://relaxng.org/ns/structure/1.0\">"
		+ "<rng:element name=\"abc\">"
		+ "<rng:data/>"
		+ "</rng:element>"
		+ "</rng:zeroOrMore>"
		+ "</rdf:Property>"
		+ "<rdf:Property xml:id=\"formule\">"
		+ "<rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">formule</rdfs:label>"
		+ "<rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"formule\">"
		+ "<rng:choice>"
		+ "<rng:externalRef href=\"Andromaque\"/>"
		+ "</rng:choice>"
		+ "</rng:element>"
		+ "</rdf:Property>"
		+ "<rdf:Property xml:id=\"oneMore\">"
		+ "<rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">oneMore</rdfs:label>"
		+ "<rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"oneMore\">"
		+ "<rng:data/>"
		+ "</rng:element>"
		+ "</rdf:Property>"
		+ "</rdf:RDF>";

	/**
	 * Schema for Testbasealpha, created in testinstance by test02CreateDb. Unlike Testbasexmldb, it
	 * declares a Testbasealpha property but no test property.
	 */
	private static Document domrdfsTestbasealpha=XML.string2Dom(rdfsTestbasealpha);

	/**
	 * Same property set as the Testbasealpha schema, labelled Testbaserest3. test02CreateDb
	 * creates this base in the instancenotix instance, so the tests span a second instance as well
	 * as testnotix and testinstance.
	 */
	private static String rdfsTestbaserest3 = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xml:lang=\"fr\">"
		+ "<rdf:Description>"
		+ "<rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">Testbaserest3</rdfs:label>"
		+ "<notix:display xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">propriete</notix:display>"
		+ "<notix:brief xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">propriete</notix:brief>"
		+ "<rng:start xmlns:rng=\"http://relaxng.org/ns/structure/1.0\"><rng:element name=\"record\"/></rng:start>"
		+ "<notix:baseType xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">Notice</notix:baseType>"
		+ "<notix:color xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">Rose</notix:color>"
		// On définit la liste de suggestion sur un champs et champ d'unicité
		+ "<notix:suggest xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">propriete</notix:suggest>"
		+ "<notix:unicity xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\">propriete,</notix:unicity>"
		+ "<dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">aucun</dc:title>"
		+ "<dc:description xmlns:dc=\"http://purl.org/dc/elements/1.1/\">aucune descripton</dc:description>"
		+ "    </rdf:Description>"
		// On définit les propriétés de la base
		+ "    <rdf:Property xml:id=\"propriete\">"
		+ "        <rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">Propriété</rdfs:label>"
		+ "        <rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"propriete\">"
		+ "            <rng:data/>"
		+ "        </rng:element>"
		+ "        <dc:property xmlns:dc=\"http://purl.org/dc/elements/1.1/\">dc:description</dc:property>"
		+ "    </rdf:Property>"
		+ "    <rdf:Property xml:id=\"titre\">"
		+ "        <rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">titre</rdfs:label>"
		+ "        <rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"titre\">"
		+ "            <rng:data/>"
		+ "        </rng:element>"
		+ "    </rdf:Property>"
		+ "    <rdf:Property xml:id=\"Testbasealpha\">"
		+ "        <rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">Testbasealpha</rdfs:label>"
		+ "        <rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"Testbasealpha\">"
		+ "            <rng:data/>"
		+ "        </rng:element>"
		+ "    </rdf:Property>"
		+ "    <rdf:Property xml:id=\"abc\">"
		+ "        <rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">abc</rdfs:label>"
		+ "        <rng:zeroOrMore xmlns:rng=\"http://relaxng.org/ns/structure/1.0\">"
		+ "            <rng:element name=\"abc\">"
		+ "                <rng:data/>"
		+ "            </rng:element>"
		+ "        </rng:zeroOrMore>"
		+ "    </rdf:Property>"
		+ "    <rdf:Property xml:id=\"formule\">"
		+ "        <rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">formule</rdfs:label>"
		+ "        <rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"formule\">"
		+ "            <rng:choice>"
		+ "                <rng:externalRef href=\"Andromaque\"/>"
		+ "            </rng:choice>"
		+ "        </rng:element>"
		+ "    </rdf:Property>"
		+ "    <rdf:Property xml:id=\"oneMore\">"
		+ "        <rdfs:label xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">oneMore</rdfs:label>"
		+ "        <rng:element xmlns:rng=\"http://relaxng.org/ns/structure/1.0\" name=\"oneMore\">"
		+ "            <rng:data/>"
		+ "        </rng:element>"
		+ "    </rdf:Property>"
		+ "</rdf:RDF>";

	/**
	 * Parsed once when the class is loaded and passed to createDb by test02CreateDb. The base
	 * built from it is only checked for its schema and is then removed by test17RemoveDb.
	 */
	private static Document domrdfsTestbaserest3=XML.string2Dom(rdfsTestbaserest3);

	/**
	 * Unlike the test schemas, every namespace is declared once on the root, so the children use
	 * bare prefixes. code is the uniqueness key, groupe must appear at least once with an
	 * xlink:href matching Groupe-.*, and creation and modification are typed as dates.
	 */
	private static String rdfsUtilisateur =
  "<rdf:RDF xmlns:xf=\"http://www.w3.org/2002/xforms\" xmlns:dcq=\"http://purl.org/dc/terms/\""
+"         xmlns:rng=\"http://relaxng.org/ns/structure/1.0\""
+"         xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\""
+"         xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
+"         xmlns:xlink=\"http://www.w3.org/1999/xlink\""
+"         xmlns:notix=\"http://portail.documentation.equipement.quanenix.fr/ns/notix\""
+"         xmlns:ng=\"http://relaxng.org/ns/structure/1.0\""
+"         xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\""
+"         xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
+"         xmlns=\"http://www.w3.org/1999/xhtml\""
+"         xml:base=\"/\""
+"         xml:lang=\"fr\">"
+"    <rdf:Description xml:id=\"Utilisateurs\">"
+"\t\t    <rdfs:label>Base des utilisateurs</rdfs:label>"
+"\t\t    <dc:title>Utilisateurs de cette installation Notix</dc:title>"
+"\t\t    <dc:language>fr</dc:language>"
+"\t\t    <!-- Pour que les notices g\u00c3\u00a9n\u00c3\u00a9r\u00c3\u00a9es portent le nom d'une propri\u00c3\u00a9t\u00c3\u00a9 -->"
+"\t\t<notix:dest notice=\"code\"/>"
+"\t\t    <!-- Vue br\u00c3\u00a8ve, liste ordonn\u00c3\u00a9e de champs s\u00c3\u00a9par\u00c3\u00a9s de virgules servant \u00c3  une vue br\u00c3\u00a8ve -->"
+"\t\t<notix:brief>code,nom,groupe,modification,creation</notix:brief>"
+"\t\t    <!-- Liste ordonn\u00c3\u00a9e de champs s\u00c3\u00a9par\u00c3\u00a9s de virgules exclus de la vue compl\u00c3\u00a8te \u00c3  part pour l'administrateur -->"
+"\t\t<notix:exclude>pass</notix:exclude>"
+"\t\t    <!-- Champs constituant une cl\u00c3\u00a9 de doublon -->"
+"\t\t<notix:unicity name=\"doublon\">code</notix:unicity>"
+"\t\t    <!-- D\u00c3\u00a9finit ici l'\u00c3\u00a9l\u00c3\u00a9ment conteneur des propri\u00c3\u00a9t\u00c3\u00a9s -->"
+"\t\t<rng:start>"
+"\t\t\t      <rng:element name=\"record\"/>"
+"\t\t    </rng:start>"
+"\t  </rdf:Description>"
+"\t  <rdf:Property xml:id=\"code\">"
+"\t\t    <rdfs:label>Code</rdfs:label>"
+"\t\t    <dc:title>Code utilisateur</dc:title>"
+"\t\t    <rng:element name=\"code\">"
+"\t\t\t      <rng:data type=\"token\">"
+"\t\t\t\t        <sch:assert notix:query=\"unique\">Un utilisateur avec ce code existe d\u00c3\u00a9j\u00c3 .</sch:assert>"
+"\t\t\t      </rng:data>"
+"\t\t    </rng:element>"
+"\t  </rdf:Property>"
+"\t  <rdf:Property xml:id=\"pass\">"
+"\t\t    <rdfs:label>Mot de passe</rdfs:label>"
+"\t\t    <dc:title>Mot de passe de l'utilisateur</dc:title>"
+"\t\t    <rng:element name=\"pass\">"
+"\t\t\t      <rng:data notix:type=\"password\"/>"
+"\t\t    </rng:element>"
+"\t  </rdf:Property>"
+"\t  <rdf:Property xml:id=\"nom\">"
+"\t\t    <rdfs:label>Nom</rdfs:label>"
+"\t\t    <dc:title>Nom personnel de l'utilisateur</dc:title>"
+"\t\t    <xf:hint>Nom, Pr\u00c3\u00a9nom</xf:hint>"
+"\t\t    <rng:element name=\"nom\">"
+"\t\t\t      <rng:data/>"
+"\t\t    </rng:element>"
+"\t  </rdf:Property>"
+"\t  <rdf:Property xml:id=\"description\">"
+"\t\t    <rdfs:label>Description</rdfs:label>"
+"\t\t    <rng:optional>"
+"\t\t\t      <rng:element name=\"description\">"
+"\t\t\t\t        <rng:text/>"
+"\t\t\t      </rng:element>"
+"\t\t    </rng:optional>"
+"\t  </rdf:Property>"
+"\t  <rdf:Property xml:id=\"courriel\">"
+"\t\t    <rdfs:label>Courriel</rdfs:label>"
+"\t\t    <rng:optional>"
+"\t\t\t      <rng:element name=\"courriel\">"
+"\t\t\t\t        <rng:data/>"
+"\t\t\t      </rng:element>"
+"\t\t    </rng:optional>"
+"\t  </rdf:Property>"
+"\t  <rdf:Property xml:id=\"unite\">"
+"\t\t    <rdfs:label>Unit\u00c3\u00a9</rdfs:label>"
+"\t\t    <rng:optional>"
+"\t\t\t      <rng:element name=\"unite\">"
+"\t\t\t\t        <rng:data/>"
+"\t\t\t      </rng:element>"
+"\t\t    </rng:optional>"
+"\t  </rdf:Property>"
+"\t  <rdf:Property xml:id=\"groupe\">"
+"\t\t    <rdfs:label>Groupe</rdfs:label>"
+"\t\t    <dc:title>Groupe d'appartenance de cet utilisateur</dc:title>"
+"\t\t    <rng:oneOrMore>"
+"\t\t\t      <rng:element name=\"groupe\">"
+"\t\t\t\t        <rng:attribute name=\"xlink:href\" ns=\"http://www.w3.org/1999/xlink\">"
+"\t\t\t\t\t          <rng:data type=\"anyURI\">"
+"\t\t\t\t\t\t            <rng:param name=\"pattern\">Groupe-.*</rng:param>"
+"\t\t\t\t\t          </rng:data>"
+"\t\t\t\t        </rng:attribute>"
+"\t\t\t\t        <!-- il faut dire ici quelle est la valeur import\u00c3\u00a9e -->"
+"\t\t\t\t<rng:data notix:base=\"Groupe\" notix:property=\"code\" type=\"token\"/>"
+"\t\t\t      </rng:element>"
+"\t\t    </rng:oneOrMore>"
+"\t  </rdf:Property>"
+"\t  <rdf:Property xml:id=\"creation\">"
+"\t\t    <rdfs:label>Cr\u00c3\u00a9ation</rdfs:label>"
+"\t\t    <dc:title>Date automatique de cr\u00c3\u00a9ation</dc:title>"
+"\t\t    <rng:element name=\"creation\">"
+"\t\t\t      <rng:data notix:type=\"creation\" type=\"date\"/>"
+"\t\t    </rng:element>"
+"\t  </rdf:Property>"
+"\t  <rdf:Property xml:id=\"modification\">"
+"\t\t    <rdfs:label>Modification</rdfs:label>"
+"\t\t    <dc:title>Date automatique de modification.</dc:title>"
+"\t\t    <rng:element name=\"modification\">"
+"\t\t\t      <rng:data notix:type=\"modification\" type=\"date\"/>"
+"\t\t    </rng:element>"
+"\t  </rdf:Property>"
+"</rdf:RDF>";

	/**
	 * Schema for the Utilisateur base. test12XqueryFavori stores domDocUser there, and code is its
	 * uniqueness key.
	 */
	private static Document domrdfsUtilisateur = XML.string2Dom(rdfsUtilisateur);

	// Un utilisateur
	private static String docUser = "<record xmlns:xlink=\"http://www.w3.org/1999/xlink\" xml:id=\"Utilisateur-user\">"
			+"   <code>user</code>"
			+"   <pass>user</pass>"
			+"   <nom>user</nom>"
			+"\t\t<creation>2008-08-12</creation>"
			+"   <modification>2008-08-12</modification>"
			+"   <groupe xlink:href=\"Groupe-user\">user</groupe>"
			+"</record>";
	/**
	 * User record with code "user". test12XqueryFavori stores it as user.xml.
	 */
	private static Document domDocUser=XML.string2Dom(docUser);

	// Une notice
	private static String notice1 =
			"<record xml:id=\"Testbasealpha-0000001\"><propriete>yyy</propriete><titre>yyy</titre><test>yyy</test><abc>yyy</abc></record>";
	/**
	 * Its id Testbasealpha-0000001 matches the resource name used by test08PutXml2, test10Exists and
	 * test16DeleteXml.
	 */
	private static Document domNotice1=XML.string2Dom(notice1);

	/**
	 * Same content as notice1; only xml:id differs. Storing it as Testbasealpha-0001000.xml puts a
	 * notice at the id the counter hands out first, alongside the low-numbered ones.
	 */
	private static String noticeAlpha1000 =
			"<record xml:id=\"Testbasealpha-0001000\"><propriete>yyy</propriete><titre>yyy</titre><test>yyy</test><abc>yyy</abc></record>";
	/**
	 * Its id equals the first value getNewXmlId returns for Testbasealpha (Testbasealpha-0001000).
	 * test11GetBaseContentAsXmlArraysList stores it as a fourth notice.
	 */
	private static Document domNoticeAlpha1000=XML.string2Dom(noticeAlpha1000);


	// Une notice
	private static String notice2 =
			"<record xml:id=\"Testbasexmldb-0000001\"><propriete>yyy</propriete><titre>yyy</titre><test>yyy</test><abc>yyy</abc></record>";
	/**
	 * Stored in Testbasexmldb as Testbasexmldb-0000001.xml by test07PutXml, and removed again by
	 * test16DeleteXml.
	 */
	private static Document domNotice2=XML.string2Dom(notice2);
	// Une notice
	private static String noticeXQueryLotREST1 =
		"<record xml:id=\"Testbasealpha-0000002\"><propriete>yyy</propriete><titre>azerty</titre><test>yyy</test><abc>yyy</abc></record>";
	/**
	 * Only titre differs from notice1 ("azerty" instead of "yyy"). That difference lets
	 * test14XqueryLot tell apart the notices it is meant to change.
	 */
	private static Document domNoticeXQueryLotREST1=XML.string2Dom(noticeXQueryLotREST1);
	// Une notice
	private static String noticeXQueryLotREST2 =
		"<record xml:id=\"Testbasealpha-0000003\"><propriete>yyy</propriete><titre>azerty</titre><test>yyy</test><abc>yyy</abc></record>";
	/**
	 * Second of the two Testbasealpha notices with titre "azerty", stored as
	 * Testbasealpha-0000003.xml by test11, test14 and test15, each of which deletes it again
	 * before finishing.
	 */
	private static Document domNoticeXQueryLotREST2=XML.string2Dom(noticeXQueryLotREST2);
	// Une notice
	private static String noticeXQueryLotXMLDB1 =
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>"
		+"<record xml:id=\"Testbasexmldb-0000002\">"
		+"\t<propriete>yyy</propriete>"
		+"\t<titre>azerty</titre>"
		+"\t<test>yyy</test>"
		+"\t<abc>yyy</abc>"
		+"</record>";
	/**
	 * Testbasexmldb counterpart of the lot notices: titre is "azerty" and the id is
	 * Testbasexmldb-0000002. Unlike the Testbasealpha notices, the string starts with an XML
	 * declaration and indents its children with tabs.
	 */
	private static Document domNoticeXQueryLotXMLDB1=XML.string2Dom(noticeXQueryLotXMLDB1);
	// Une notice
	private static String noticeXQueryLotXMLDB2 =
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>"
		+"<record xml:id=\"Testbasexmldb-0000003\">"
		+"\t<propriete>yyy</propriete>"
		+"\t<titre>azerty</titre>"
		+"\t<test>yyy</test>"
		+"\t<abc>yyy</abc>"
		+"</record>";
	/**
	 * Like domNoticeXQueryLotXMLDB1, but with id Testbasexmldb-0000003.
	 */
	private static Document domNoticeXQueryLotXMLDB2=XML.string2Dom(noticeXQueryLotXMLDB2);

	/**
	 * Value of notix.home before the tests changed it. It is null when the property was not set,
	 * which selects the fallback path in tearDownAfterClass.
	 */
	private static String notixHome=null;

	/**
	 * Runs once before the first test. The property must be set before the file path is built,
	 * because the path is read back from notix.home rather than from NOTIX_HOME directly.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Préparation de notix.home
		notixHome = System.getProperty("notix.home");
		// From here until tearDownAfterClass, notix.home points to NOTIX_HOME. The configuration
		// path below is built from this property.
		System.setProperty("notix.home", NOTIX_HOME);

		// Sauve l'ancien fichier de configuration
		File file = new File(System.getProperty("notix.home")+File.separator+"XDBConfig.xml");
		// FileReader decodes with the platform default charset, and FileWriter below encodes with
		// the same one, so the saved text is written back in the encoding it was read in. A
		// missing file throws FileNotFoundException here, before XDBConfigSav is assigned.
		FileReader reader = new FileReader(file);
		try {
			StringBuffer buffer = new StringBuffer();
			int len;
			char[] cbuf = new char[2048];
			// read returns -1 at end of stream, which ends the loop. For example, a 5000-character
			// file is read as 2048, 2048 and 904 characters, and then -1 is returned. Only the
			// first len characters of cbuf are appended, because a short read leaves stale
			// characters after them.
			while((len = reader.read(cbuf)) > 0)
				buffer.append(cbuf, 0, len);
			XDBConfigSav=buffer.toString();
		} finally {
			// Runs even when read throws, so the file handle is released before the exception
			// leaves setUpBeforeClass.
			reader.close();
		}
		// Crée le nouveau fichier de configuration
		FileWriter fw = new FileWriter(System.getProperty("notix.home")+File.separator+"XDBConfig.xml");
		// XDBConfig2 keeps the REST system commented out and makes testnotix the default embedded
		// instance. It also declares testinstance and instancenotix, which test02CreateDb needs.
		fw.write(XDBConfig2);
		// close flushes the writer's buffer. If this line were removed, the file could be left
		// empty or partly written when test01 calls initXDBs.
		fw.close();
	}

	/**
	 * Runs once after the last test, whether the tests passed or failed, and undoes both changes
	 * made by setUpBeforeClass.
	 */
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		// Restitue l'ancien fichier de configuration, s'il a été lu
		if (XDBConfigSav != null) {
			// Overwrites the test configuration with the exact text saved before the run. This
			// line is reached only when the earlier read succeeded.
			FileWriter fw = new FileWriter(System.getProperty("notix.home")+File.separator+"XDBConfig.xml");
			fw.write(XDBConfigSav);
			fw.close();
		}
		// Remet en place la configuration de tomcat de test
		if (notixHome != null)
			System.setProperty("notix.home", notixHome);
		else {
			// When notix.home was unset before the run, it is not cleared here but set to this
			// fixed directory, so later code in the same JVM sees a value.
			System.setProperty("notix.home", "/home/tomcat/webapps/xdbNotix/WEB-INF");
		}
	}

	/**
	 * Nothing is reset between tests. State carries over through XdbManager's static fields and
	 * the database contents, and the numbered order depends on that.
	 */
	@Before
	public void setUp() throws Exception {
	}

	/**
	 * Left empty for the same reason as setUp: each test's cleanup is done inside the test itself
	 * with deleteXml.
	 */
	@After
	public void tearDown() throws Exception {
	}

	/** Remet à zéro les structures statiques du gestionnaire puis les réinitialise. */
	@Test
	public void test01InitXDBs() {
		// Clears XdbManager's static instance and base lists. The two assertions below require
		// both getters to return null afterwards, not empty collections.
		XdbManager.resetStatics();
		assertTrue("Remise à zero de la liste des instances", XdbManager.getNotixInstanceList()==null);
		assertTrue("Remise à zero de la liste des base", XdbManager.getNotixBaseList()==null);
		// Rebuilds the static structures from the configuration file that setUpBeforeClass wrote.
		// After this call the instance list must be non-null, while the base list is still
		// expected to be null.
		XdbManager.initXDBs();
		assertTrue("Vérification de la présence d'une liste des instances", XdbManager.getNotixInstanceList()!=null);
		// Prints the base list for inspection only. The next assertion checks that it is still
		// null.
		System.out.println(XdbManager.getNotixBaseList());
		// At this stage no documentary base exists yet. test02CreateDb must run after this test,
		// otherwise the base list is no longer null.
		assertTrue("Vérification de l'absence de bases documentaires (notixBaseList)", XdbManager.getNotixBaseList()==null);
	}

	/** Crée une base et la liste, contrôle si on peut accéder au document rdfs */
	@Test
	public void test02CreateDb() {
		// Arguments are instance name, base name and schema document, and each instance named must
		// be declared in XDBConfig2. Testbasealpha is created in testinstance, Testbaserest3 in
		// instancenotix, and the last two bases in testnotix.
		XdbManager.createDb("testinstance","Testbasealpha",domrdfsTestbasealpha);
		XdbManager.createDb("instancenotix","Testbaserest3",domrdfsTestbaserest3);
		XdbManager.createDb("testnotix","Testbasexmldb",domrdfsTestbasexmldb);
		XdbManager.createDb("testnotix","Utilisateur",domrdfsUtilisateur);
		// From here on, managers are built from the base name alone, without naming an instance.
		XdbManager xdbm= new XdbManager("Testbasealpha");
		// The schema is stored under the base name with a leading underscore and a .rdfs suffix.
		// instanceof is false for null, so if getXml returns null for a missing resource, the
		// assertion fails instead of throwing.
		assertTrue("rdfs isDocument Testbasealpha",xdbm.getXml("_Testbasealpha.rdfs") instanceof Document);
		XdbManager xdbm2= new XdbManager("Testbasexmldb");
		assertTrue("rdfs isDocument Testbasexmldb",xdbm2.getXml("_Testbasexmldb.rdfs") instanceof Document);
		XdbManager xdbm3= new XdbManager("Testbaserest3");
		assertTrue("rdfs isDocument Testbaserest3",xdbm3.getXml("_Testbaserest3.rdfs") instanceof Document);
		XdbManager xdbm4= new XdbManager("Utilisateur");
		assertTrue("rdfs isDocument Utilisateur",xdbm4.getXml("_Utilisateur.rdfs") instanceof Document);


	}

	/** Récupère un document dans deux bases. */
	@Test
	public void test03GetXml() {
		// Reads the schemas created by test02CreateDb through new manager objects, in one base of
		// testinstance and one of testnotix.
		XdbManager xdbm= new XdbManager("Testbasealpha");
		assertTrue("rdfs isDocument",xdbm.getXml("_Testbasealpha.rdfs") instanceof Document);
		XdbManager xdbm2= new XdbManager("Testbasexmldb");
		assertTrue("rdfs isDocument",xdbm2.getXml("_Testbasexmldb.rdfs") instanceof Document);
	}


	/** Contrôle l'existence d'un rdfs dans deux bases. */
	@Test
	public void test04ListResources() {
		// The resource names are concatenated without separators, so each check only needs the
		// expected name to appear as a substring.
		String s="";
		XdbManager xdbm= new XdbManager("Testbasealpha");
		// listResources is called once for the null check and again for the iteration. A null
		// result leaves s empty, and the assertion then fails.
		if (xdbm.listResources("")!=null)
			for (Iterator<String> it = xdbm.listResources("").iterator(); it.hasNext(); ){
				s+=it.next();
			}
		assertTrue("Présence d'un rdfs (rest)",s.contains("_Testbasealpha.rdfs"));
		s="";
		XdbManager xdbm2= new XdbManager("Testbasexmldb");
		if (xdbm2.listResources("")!=null)
			for (Iterator<String> it = xdbm2.listResources("").iterator(); it.hasNext(); ){
				s+=it.next();
			}
		assertTrue("Présence d'un rdfs (xmldb)",s.contains("_Testbasexmldb.rdfs"));
	}

	// A réecrire...
	@Test
	public void test05IsCollection() {
		// An empty base name addresses the root, and isCollection("") on it must be true.
		XdbManager xdbm= new XdbManager("");
		assertTrue("Test isCollection pour une Collection",xdbm.isCollection(""));
		XdbManager xdbm2= new XdbManager("Testbasexmldb");
		// The schema resource inside a base is a document, so isCollection must return false for
		// it.
		assertFalse("Test isCollection pour une Collection",xdbm2.isCollection("_Testbasexmldb.rdfs"));
	}

	@Test
	public void test06ListCollections(){
		String s="";
		// From the root, the listed collections must include the Testbasexmldb base created by
		// test02CreateDb.
		XdbManager xdbm= new XdbManager("");
		// Iterates the collections under the root. Every base created in testnotix, including
		// Testbasexmldb, is expected to show up as a collection here.
		if (xdbm.listCollections("")!=null)
			for (Iterator<String> it = xdbm.listCollections("").iterator(); it.hasNext(); ){
				s+=it.next();
			}
		assertTrue("Test de la présence d'une collection",s.contains("Testbasexmldb"));
	}

	/** Met une notice dans la base Testbasexmldb. */
	@Test
	public void test07PutXml() {
		// The resource name is the record's xml:id plus .xml. Later tests refer to the notice by
		// that same name.
		XdbManager xdbm= new XdbManager("Testbasexmldb");
		// Testbasexmldb-0000001.xml must exist afterwards. test10Exists checks it, and test16DeleteXml
		// removes it.
		xdbm.putXml("Testbasexmldb-0000001.xml", domNotice2);
		String s="";
		// Here the result of listResources is iterated without a null check, so a null list would
		// throw rather than fail an assertion.
		for (Iterator<String> it = xdbm.listResources("").iterator(); it.hasNext(); ){
			s+=it.next();
		}
		assertTrue("Put et liste des documents",s.contains("_Testbasexmldb.rdfs") && s.contains("Testbasexmldb-0000001.xml"));
		s="";
		for (Iterator<String> it = xdbm.listCollections("").iterator(); it.hasNext(); ){
			s+=it.next();
		}
		// A base holds only resources here, so listing its collections must give an empty
		// concatenation.
		assertEquals("Put et liste des documents","",s);
	}

	/** Met une notice dans la base Testbasealpha. */
	@Test
	public void test08PutXml2() {
		// Same checks as test07PutXml, made on the Testbasealpha base in testinstance.
		XdbManager xdbm= new XdbManager("Testbasealpha");
		// Puts Testbasealpha-0000001.xml. It is needed by test10Exists and by the lot count in
		// test11GetBaseContentAsXmlArraysList, and is deleted at the end by test16DeleteXml.
		xdbm.putXml("Testbasealpha-0000001.xml", domNotice1);
		String s="";
		for (Iterator<String> it = xdbm.listResources("").iterator(); it.hasNext(); ){
			s+=it.next();
		}
		assertTrue("Put et liste des documents",s.contains("_Testbasealpha.rdfs") && s.contains("Testbasealpha-0000001.xml"));
		s="";
		for (Iterator<String> it = xdbm.listCollections("").iterator(); it.hasNext(); ){
			s+=it.next();
		}
		// Expects no child collections in Testbasealpha, as in test07PutXml.
		assertEquals("Liste des collection (Ignore les sous-collections eXist)","",s);
	}

	@Test
	/** Teste l'obtention d'un nouvel id pour REST et XMLDB. */
	public void test09NewXmlId() {
		String id="";
		XdbManager xdbm= new XdbManager("Testbasealpha");
		// Deleting _counter.xml first makes numbering restart. The first id is then the base name
		// followed by 0001000, and each call adds one: Testbasealpha-0001000, then
		// Testbasealpha-0001001.
		xdbm.deleteXml("_counter.xml");
		id=xdbm.getNewXmlId();
		assertTrue("new id REST",id.equals("Testbasealpha-0001000"));
		id=xdbm.getNewXmlId();
		assertTrue("new id REST",id.equals("Testbasealpha-0001001"));
		// The Testbasealpha counter is removed again after use, so no _counter.xml is left there
		// when test11 counts that base's notices. The Testbasexmldb counter left by the second
		// pair of calls is not removed.
		xdbm.deleteXml("_counter.xml");
		XdbManager xdbm2= new XdbManager("Testbasexmldb");
		xdbm2.deleteXml("_counter.xml");
		id=xdbm2.getNewXmlId();
		assertTrue("new id XMLDB",id.equals("Testbasexmldb-0001000"));
		id=xdbm2.getNewXmlId();
		assertTrue("new id XMLDB",id.equals("Testbasexmldb-0001001"));
	}

	/** Teste la présence d'une notice en REST et en XMLDB */
	@Test
	public void test10Exists() {
		// Depends on test07PutXml and test08PutXml2 having run and on test16DeleteXml not having run
		// yet.
		XdbManager xdbm= new XdbManager("Testbasealpha");
		// exists takes the resource name with its .xml suffix, the same name putXml was given.
		assertTrue("existence d'une notice",xdbm.exists("Testbasealpha-0000001.xml"));
		XdbManager xdbm2= new XdbManager("Testbasexmldb");
		assertTrue("existence d'une notice",xdbm2.exists("Testbasexmldb-0000001.xml"));
	}

	/** Teste la récupération des notices documentaires de la base sous forme de lots de XMLDocument.
	 */
	@Test
	public void test11GetBaseContentAsXmlArraysList() {
		System.out.println("test11GetBaseContentAsXmlArraysList()");

		// Three notices are added here to Testbasealpha-0000001 from test08PutXml2, which makes four
		// notices. The schema (.rdfs) and _counter.xml are not expected to count.
		XdbManager xdbm= new XdbManager("Testbasealpha");
		// Puts three more notices next to Testbasealpha-0000001.xml.
		xdbm.putXml("Testbasealpha-0000002.xml", domNoticeXQueryLotREST1);
		xdbm.putXml("Testbasealpha-0000003.xml", domNoticeXQueryLotREST2);
		xdbm.putXml("Testbasealpha-0001000.xml", domNoticeAlpha1000);
		// Récupère les notices
		XdbArraysList xaList=xdbm.getBaseContentAsXmlArraysList();
		// Compte le nombre de lots à traiter
		int size=xaList.getSize();
		int lot=0;
		assertTrue("Comptage du nombre de lots lots à traiter",size==2);
		// Parcours des lots
		Iterator<XMLDocument[]> it=xaList.iterator();
		// Walks the iterator lot by lot, checking that the first lot holds 3 documents, the second
		// holds 1, and that the iterator is then exhausted.
		assertTrue("Comptage du nombre de lots lots à traiter",it.hasNext());
		XMLDocument[] docArray=it.next();
		assertTrue("Comptage du nombre de lots lots à traiter",docArray.length==3);
		assertTrue("Comptage du nombre de lots lots à traiter",it.hasNext());
		docArray=it.next();
		assertTrue("Comptage du nombre de lots lots à traiter",docArray.length==1);
		assertTrue("Comptage du nombre de lots lots à traiter",!it.hasNext());
		// Removes the three notices added above, so that only Testbasealpha-0000001.xml and the
		// schema remain for the tests that follow.
		xdbm.deleteXml("Testbasealpha-0000002.xml");
		xdbm.deleteXml("Testbasealpha-0000003.xml");
		xdbm.deleteXml("Testbasealpha-0001000.xml");
	}

	@Test
	public void test12XqueryFavori() {
		String chemin ="";
		// Search parameters in form-encoded key=value& form. lucene below holds a query with the
		// same a* term.
		String query ="eq=1&champ02_cop=and&query01=a*&champ02=propriete&champ01_op=or&";
		String ajouter="favoritest";
		String supprimer =null;
		String effacer=null;
		String utilisateur ="user";
		String lucene ="notixDefault:a*";
		String count ="0";
		// Favourites are handled on the Utilisateur base created by test02CreateDb. The user's
		// record must exist before xqueryFavori runs.
		XdbManager xdbm= new XdbManager("Utilisateur");
		// Stores the user record whose code is "user", the same value passed as utilisateur below.
		xdbm.putXml("user.xml", domDocUser);
		// Adds a favourite named favoritest, with nothing to delete or clear (both null). The base
		// name is passed as the last argument. No assertion follows, so the test only fails if an
		// exception escapes.
		xdbm.xqueryFavori(chemin, query, ajouter, supprimer, effacer, utilisateur, lucene, count,"Utilisateur");
		// Writes user.xml again from the unchanged domDocUser, so whatever xqueryFavori stored in
		// that resource is replaced by the original record.
		xdbm.putXml("user.xml", domDocUser);
	}

	@Test
	@Ignore
	public void test13XqueryFormat() {
		// Marked @Ignore, so JUnit skips it. The fail call only runs if the annotation is removed.
		fail("Not yet implemented");
	}

	@Test
	@Ignore
	public void test14XqueryLot() {
		// Ignored test. It expects Testbasealpha-0000001.xml to be present, which test16DeleteXml
		// removes.
		XdbManager xdbm= new XdbManager("Testbasealpha");
		// Puts the two notices whose titre is "azerty" next to Testbasealpha-0000001, whose titre
		// is "yyy".
		xdbm.putXml("Testbasealpha-0000002.xml", domNoticeXQueryLotREST1);
		xdbm.putXml("Testbasealpha-0000003.xml", domNoticeXQueryLotREST2);
		// Contrôle des propriétés initiales
		assertTrue("Lot Panier", xdbm.getXml("Testbasealpha-0000001.xml").getDocumentElement().
				getElementsByTagName("titre").item(0).getTextContent().equals("yyy") &&
				xdbm.getXml("Testbasealpha-0000002.xml").getDocumentElement().
				getElementsByTagName("titre").item(0).getTextContent().equals("azerty") &&
				 xdbm.getXml("Testbasealpha-0000003.xml").getDocumentElement().
				getElementsByTagName("titre").item(0).getTextContent().equals("azerty")) ;
		// Modifie une valeur de propriété
		Date dateDuJour= new Date();
		// Formats the modification date as four-digit year, two-digit month and two-digit day,
		// separated by hyphens.
		SimpleDateFormat formatter =
			new SimpleDateFormat("yyyy-MM-dd");
		String chemin = ""; // Contient l'URI
		String replaceHref = ""; // Contient un lien interne vers un autre document Notix
		String property = "titre"; // Propriété à traiter
		String replace = "qwerty"; // Nouvelle valeur
		String search ="azerty"; // Ancienne valeur
		// Ids are given without .xml, each in single quotes and separated by commas. Only these
		// two notices are named for the change.
		String idCsv = "'Testbasealpha-0000002', 'Testbasealpha-0000003'"; // Notices à traiter
		String champ_utilisateur = "";
		String champ_modification = "";
		String dateModif = formatter.format(dateDuJour);
		String utilisateur = "admin";
		// First pass: in the named notices, replaces titre "azerty" with "qwerty". The assertion
		// below requires Testbasealpha-0000001, which is not named, to keep "yyy".
		xdbm.xqueryLot(chemin, replaceHref, property, replace, search, idCsv, champ_utilisateur, champ_modification, dateModif, utilisateur);
		assertTrue("Lot Panier", xdbm.getXml("Testbasealpha-0000001.xml").getDocumentElement().
				getElementsByTagName("titre").item(0).getChildNodes().item(0).getNodeValue().equals("yyy") && // Inchangé
				xdbm.getXml("Testbasealpha-0000002.xml").getDocumentElement().
				getElementsByTagName("titre").item(0).getTextContent().equals("qwerty") &&
				 xdbm.getXml("Testbasealpha-0000003.xml").getDocumentElement().
				getElementsByTagName("titre").item(0).getTextContent().equals("qwerty")) ;
		// Deletes and re-puts the two notices to bring back their original values before the
		// second pass.
		xdbm.deleteXml("Testbasealpha-0000002.xml");
		xdbm.deleteXml("Testbasealpha-0000003.xml");

		// Remise des notices de tests
		xdbm.putXml("Testbasealpha-0000002.xml", domNoticeXQueryLotREST1);
		xdbm.putXml("Testbasealpha-0000003.xml", domNoticeXQueryLotREST2);
		// Contrôle des propriétés initiales
		assertTrue("Lot Panier", xdbm.getXml("Testbasealpha-0000001.xml").getDocumentElement().
				getElementsByTagName("test").item(0).getTextContent().equals("yyy") &&
				xdbm.getXml("Testbasealpha-0000002.xml").getDocumentElement().
				getElementsByTagName("test").item(0).getTextContent().equals("yyy") &&
				 xdbm.getXml("Testbasealpha-0000003.xml").getDocumentElement().
				getElementsByTagName("test").item(0).getTextContent().equals("yyy")) ;
		// Modifie une valeur de propriété (auto propriété recherchée)
		chemin = ""; // Contient l'URI
		replaceHref = ""; // Contient un lien interne vers un autre document Notix
		property = "test"; // Propriété à traiter
		replace = "zzz"; // Nouvelle valeur
		search ="yyy"; // Ancienne valeur
		// With no ids given, the expectation below is that every notice whose test property equals
		// "yyy" gets "zzz", including Testbasealpha-0000001.
		idCsv = null; // Aucune notice désignée
		champ_utilisateur = "";
		champ_modification = "";
		dateModif = formatter.format(dateDuJour);
		utilisateur = "admin";
		// Second pass: this time the assertions require all three notices to be changed.
		xdbm.xqueryLot(chemin, replaceHref, property, replace, search, idCsv, champ_utilisateur, champ_modification, dateModif, utilisateur);
		assertTrue("Lot Panier", xdbm.getXml("Testbasealpha-0000001.xml").getDocumentElement().
				getElementsByTagName("test").item(0).getTextContent().equals("zzz") &&
				xdbm.getXml("Testbasealpha-0000002.xml").getDocumentElement().
				getElementsByTagName("test").item(0).getTextContent().equals("zzz") &&
				 xdbm.getXml("Testbasealpha-0000003.xml").getDocumentElement().
				getElementsByTagName("test").item(0).getTextContent().equals("zzz")) ;
		// Removes the two notices put for this test. Testbasealpha-0000001 keeps test set to "zzz"
		// after this pass.
		xdbm.deleteXml("Testbasealpha-0000002.xml");
		xdbm.deleteXml("Testbasealpha-0000003.xml");
	}

	@Test
	@Ignore
	public void test15XqueryLotCount() {
		ArrayList<String> result=null;
		String chemin="";
		String search="yyy";
		String property="abc";
		XdbManager xdbm= new XdbManager("Testbasealpha");
		xdbm.putXml("Testbasealpha-0000002.xml", domNoticeXQueryLotREST1);
		// Returns the ids of notices whose abc property equals search. With Testbasealpha-0000001
		// and -0000002 stored, two ids are expected.
		result=xdbm.xqueryLotCount(chemin, search, property);
		assertTrue("Compte des propriétés à modifier",result.size()==2);
		xdbm.putXml("Testbasealpha-0000003.xml", domNoticeXQueryLotREST2);
		// After the third notice is added, the count must rise to 3. The ids come back without the
		// .xml suffix.
		result=xdbm.xqueryLotCount(chemin, search, property);
		assertTrue("Compte des propriétés à modifier",result.size()==3);
		assertTrue("Identifiant des propriétés à modifier",result.contains("Testbasealpha-0000001") &&
				result.contains("Testbasealpha-0000002") &&
				result.contains("Testbasealpha-0000003"));
		// Cleans up so that only the -0000001 notice and the schema stay in the base.
		xdbm.deleteXml("Testbasealpha-0000002.xml");
		xdbm.deleteXml("Testbasealpha-0000003.xml");
	}


	/**
	 * Must run after test10Exists and test11GetBaseContentAsXmlArraysList, which both need the two
	 * -0000001 notices. The schema must remain after the notice is deleted.
	 */
	@Test
	public void test16DeleteXml() {
		// Deletes the notice that test07PutXml stored in Testbasexmldb.
		XdbManager xdbm= new XdbManager("Testbasexmldb");
		xdbm.deleteXml("Testbasexmldb-0000001.xml");
		String s="";
		for (Iterator<String> it = xdbm.listResources("").iterator(); it.hasNext(); ){
			s+=it.next();
		}
		// Checks two things at once: the schema is still listed and the deleted notice is not.
		assertTrue("Delete et liste des documents(xmldb)",s.contains("_Testbasexmldb.rdfs") && !s.contains("Testbasexmldb-0000001.xml"));
		XdbManager xdbm2= new XdbManager("Testbasealpha");
		// Deletes the notice that test08PutXml2 stored in Testbasealpha, leaving only the schema,
		// and the Testbasealpha counter if a later call recreated it.
		xdbm2.deleteXml("Testbasealpha-0000001.xml");
		s="";
		for (Iterator<String> it = xdbm2.listResources("").iterator(); it.hasNext(); ){
			s+=it.next();
		}
		assertTrue("Delete et liste des documents(rest)",s.contains("_Testbasealpha.rdfs") && !s.contains("Testbasealpha-0000001.xml"));
	}


	// Supprime les bases de test et vérifie leur retrait des structures statiques
	@Test
	public void test17RemoveDb() {
		// The last test in the sequence. It removes every base created by test02CreateDb, and the
		// following assertions check they are gone.
		XdbManager xdbm= new XdbManager("Testbasealpha");
		// Removes the whole base, schema included. The same manager object is then used to check
		// that the schema can no longer be read as a Document.
		xdbm.removeDb();
		assertFalse("rdfs isDocument",xdbm.getXml("_Testbasealpha.rdfs") instanceof Document);
		// notixBaseRdfs and notixBaseRdfsLastMod are static fields read directly by this test.
		// removeDb must drop the base's entry from both, as well as from the base list.
		assertTrue("rdfs isDocument",XdbManager.notixBaseRdfs.get("Testbasealpha")==null);
		assertTrue("rdfs isDocument",XdbManager.notixBaseRdfsLastMod.get("Testbasealpha")==null);
		// getNotixBaseList must be non-null at this point, since test02CreateDb has created bases.
		// Only the Testbasealpha key must be gone.
		assertTrue("rdfs isDocument",XdbManager.getNotixBaseList().get("Testbasealpha")==null);
		// The remaining bases are removed in turn, and each check only asserts that its schema can
		// no longer be read as a Document.
		xdbm= new XdbManager("Testbasexmldb");
		xdbm.removeDb();
		assertFalse("Effacement Testbasexmldb",xdbm.getXml("_Testbasexmldb.rdfs") instanceof Document);
		xdbm= new XdbManager("Testbaserest3");
		xdbm.removeDb();
		assertFalse("Effacement Testbaserest3",xdbm.getXml("_Testbaserest3.rdfs") instanceof Document);
		// Utilisateur is removed as well, so a second run's test02CreateDb does not find it already
		// there.
		xdbm= new XdbManager("Utilisateur");
		// Removes the Utilisateur base and its user.xml record. The following check confirms that
		// its schema is gone.
		xdbm.removeDb();
		assertFalse("rdfs isDocument",xdbm.getXml("_Utilisateur.rdfs") instanceof Document);
	}
}
