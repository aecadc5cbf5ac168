/*
 * Implements the Xdb document operations over the XML:DB API. The query method and the path layout
 * of composePath are left to subclasses such as XdbXmldbExistEmbd. Each operation opens the
 * collection that composePath gives for the path, works on the resource named by getResource, and
 * closes that collection in a finally block through close. Every read goes through getContent,
 * which fetches the stored text, and the DOM, SAX and stream forms are each built from that text.
 * Writes first walk down from /db, creating any missing collection, and failures are printed and
 * turned into null, false or no effect, except in getDocAsSax, which throws SAXException.
 */
package fr.quanenix.equipement.documentation.xdb.databases;

import fr.quanenix.equipement.documentation.util.XML;
import fr.quanenix.equipement.documentation.xdb.Xdb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;
import org.xmldb.api.modules.XMLResource;

/**
 * Accès à une base XML par l'API XML:DB. <code>composePath</code> donne l'URI de la collection
 * qui contient le chemin, <code>getResource</code> le nom de la ressource dans cette collection.
 */
public abstract class XdbXmldb extends Xdb {

	/** Les variables externes de la requête viennent par paires : nom, valeur (une chaîne, ou un tableau pour une séquence). */
	protected abstract ResourceIterator query(String instance, String base, String chemin, String xquery, Object... variables);

	/**
	 * Le nom de la ressource désignée par le chemin, ou null si le chemin désigne une collection.
	 */
	protected String getResource(String chemin) {
		// Only these four extensions name a resource; anything else, such as "encours" or
		// "notes.txt", counts as a collection path and gives null.
		if (chemin == null || !(chemin.endsWith(".xml") || chemin.endsWith(".rng") || chemin.endsWith(".rdfs") || chemin.endsWith(".pdf"))) {
			return null;
		}
		// "Testbase/0000/Testbase-0000001.xml" gives "Testbase-0000001.xml"; with no slash
		// lastIndexOf is -1, so the whole path is kept.
		return chemin.substring(chemin.lastIndexOf('/') + 1);
	}

	/**
	 * Accepts null so finally blocks can call it when opening failed; a close error is printed,
	 * not thrown.
	 */
	protected void close(Collection col) {
		if (col != null) {
			try {
				col.close();
			} catch (XMLDBException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * La collection qui contient le chemin, créée avec ses parents si elle manque.
	 */
	private Collection createCollection(String instance, String base, String chemin) throws XMLDBException {
		String uri = composePath(instance, base, chemin);
		// The collection already exists, so it is returned open and the caller must close it.
		Collection col = DatabaseManager.getCollection(uri, user, pass);
		if (col != null) {
			return col;
		}
		int db = uri.indexOf("/db/") + 3;
		col = DatabaseManager.getCollection(uri.substring(0, db), user, pass);
		for (String nom : uri.substring(db + 1).split("/")) {
			// Empty names from doubled slashes are skipped rather than created.
			if (nom.equals("")) {
				continue;
			}
			Collection child = col.getChildCollection(nom);
			if (child == null) {
				child = ((CollectionManagementService) col.getService("CollectionManagementService", "1.0")).createCollection(nom);
			}
			// Each parent is closed once its child is open, so only the deepest collection is
			// handed back open.
			close(col);
			col = child;
		}
		return col;
	}

	private XMLResource getXMLResource(Collection col, String chemin) throws XMLDBException {
		String resource = getResource(chemin);
		// No collection, or a path that names a collection, gives null without asking the
		// database.
		if (col == null || resource == null) {
			return null;
		}
		return (XMLResource) col.getResource(resource);
	}

	@Override
	public Iterator<TreeMap<String, String>> listBases() {
		ArrayList<TreeMap<String, String>> bases = new ArrayList<TreeMap<String, String>>();
		Collection racine = null;
		try {
			// An empty base and path give the instance root, whose child collections are the
			// bases.
			racine = DatabaseManager.getCollection(composePath(instance, "", ""), user, pass);
			for (String nomBase : racine.listChildCollections()) {
				// A child collection counts as a base only if it holds its schema "_<name>.rdfs",
				// for example "_Testbase.rdfs"; others are skipped.
				Document docRDFS = this.getDoc(instance, nomBase, "_" + nomBase + ".rdfs");
				if (docRDFS != null) {
					TreeMap<String, String> base = this.parseRdfs(docRDFS);
					base.put("nom", nomBase);
					base.put("instance", instance);
					base.put("url", this.serveur);
					bases.add(base);
				}
			}
		} catch (Exception e) {
			// Any failure, including a null root collection, ends the scan; the bases found so far
			// are still returned.
			System.out.println("BDD XMLDB introuvable");
		} finally {
			close(racine);
		}
		return bases.iterator();
	}

	@Override
	public Date createDb(String base, Document doc) {
		// A base is made by storing its schema, which creates the base collection on the way; the
		// returned date is that schema's modification time.
		this.putDoc(this.instance, base, "_" + base + ".rdfs", doc);
		return this.getLastModificationTime(base, "_" + base + ".rdfs");
	}

	/**
	 * Le texte du document désigné par le chemin, ou null s'il est absent.
	 */
	private String getContent(String instance, String base, String chemin) throws XMLDBException {
		Collection col = null;
		try {
			// The collection is closed in finally after the content is taken, also when the result
			// is null.
			col = DatabaseManager.getCollection(composePath(instance, base, chemin), user, pass);
			XMLResource res = getXMLResource(col, chemin);
			return res == null ? null : (String) res.getContent();
		} finally {
			close(col);
		}
	}

	@Override
	public Document getDoc(String instance, String base, String chemin) {
		try {
			String content = getContent(instance, base, chemin);
			// Malformed text also gives null, since string2Dom returns null for it.
			return content == null ? null : XML.string2Dom(content);
		} catch (XMLDBException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void getDocAsSax(String instance, String base, String chemin, ContentHandler handler) throws SAXException {
		try {
			String content = getContent(instance, base, chemin);
			// Unlike getDoc, a missing document is an error here.
			if (content == null) {
				throw new SAXException("Erreur SAX sur la resource : " + chemin);
			}
			// parsed from its text, as over REST: eXist's own SAX events declare the xml prefix
			// as a default namespace
			XMLReader saxReader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// External entities are not fetched, so the events come only from the stored text.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setContentHandler(handler);
			saxReader.parse(new InputSource(new StringReader(content)));
		} catch (XMLDBException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public InputStream getDocAsInputStream(String instance, String base, String chemin) {
		try {
			String content = getContent(instance, base, chemin);
			// The text is encoded as UTF-8; any failure gives null.
			return content == null ? null : new ByteArrayInputStream(content.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void putDoc(String instance, String base, String chemin, Document doc) {
		Collection col = null;
		try {
			// Missing collections on the path are created before the resource is stored.
			col = createCollection(instance, base, chemin);
			Resource res = col.createResource(getResource(chemin), XMLResource.RESOURCE_TYPE);
			((XMLResource) res).setContentAsDOM(doc);
			col.storeResource(res);
		} catch (XMLDBException e) {
			System.out.println("XMLDB: erreur lors de l'écriture de " + chemin);
			e.printStackTrace();
		} finally {
			close(col);
		}
	}

	@Override
	public void deleteDoc(String instance, String base, String chemin) {
		Collection col = null;
		try {
			// The same collection lookup as the reads; a failure is printed and nothing is
			// removed.
			col = DatabaseManager.getCollection(composePath(instance, base, chemin), user, pass);
			XMLResource res = getXMLResource(col, chemin);
			// Deleting a document that is not there does nothing.
			if (res != null) {
				col.removeResource(res);
			}
		} catch (XMLDBException e) {
			e.printStackTrace();
		} finally {
			close(col);
		}
	}

	/**
	 * Vrai pour une ressource présente, ou pour une collection présente quand le chemin en désigne une.
	 */
	@Override
	public boolean exists(String instance, String base, String chemin) {
		Collection col = null;
		try {
			col = DatabaseManager.getCollection(composePath(instance, base, chemin), user, pass);
			// A collection path is true when its collection opens; a resource path also needs the
			// resource to be in it.
			return getResource(chemin) == null ? col != null : getXMLResource(col, chemin) != null;
		} catch (XMLDBException e) {
			// A database error reads as absent.
			return false;
		} finally {
			close(col);
		}
	}

	@Override
	public boolean isCollection(String base, String chemin) {
		// Decided from the extension alone, with no database call; base is not used.
		return getResource(chemin) == null;
	}

	@Override
	public void makeCollection(String base, String nouvelleCollection) {
		try {
			// The collection is only needed to exist, so it is closed at once.
			close(createCollection(instance, base, nouvelleCollection));
		} catch (XMLDBException e) {
			e.printStackTrace();
		}
	}
}
