/*
 * Adapts one document or collection in an XML database base to the Excalibur source model, so that
 * pipelines can read, write, list and move it. Each instance keeps the full location, which it
 * returns as its URI, and a path inside the base, which it passes to every call on the XdbManager
 * it builds for that base. Reads go straight to the manager as SAX, a stream or a DOM. Writes are
 * buffered in memory and stored as one parsed DOM when the output stream closes. Children and
 * parents are new instances whose location and path are extended or shortened together.
 */
package fr.quanenix.equipement.documentation.xdb.cocoon;

import fr.quanenix.equipement.documentation.util.XML;
import fr.quanenix.equipement.documentation.xdb.XdbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.logger.Logger;
import org.apache.excalibur.source.ModifiableTraversableSource;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceException;
import org.apache.excalibur.source.SourceUtil;
import org.apache.excalibur.source.SourceValidity;
import org.apache.excalibur.source.impl.validity.TimeStampValidity;
import org.apache.excalibur.xml.sax.XMLizable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

public class XDBSource extends AbstractLogEnabled implements
		ModifiableTraversableSource, XMLizable {


	public static final String URI = "http://apache.org/cocoon/xmldb/1.0";

	public static final String PREFIX = "db";

	protected static final String COLLECTIONS = "collections";

	/**
	 * Qualified names join the prefix and local name with a colon, e.g. "db:collections".
	 */
	protected static final String QCOLLECTIONS = PREFIX + ":" + COLLECTIONS;

	protected static final String RESOURCE_COUNT_ATTR = "resources";

	protected static final String COLLECTION_COUNT_ATTR = "collections";

	protected static final String COLLECTION_BASE_ATTR = "base";

	protected static final String COLLECTION = "collection";

	protected static final String QCOLLECTION = PREFIX + ":" + COLLECTION;

	protected static final String RESOURCE = "resource";

	protected static final String QRESOURCE = PREFIX + ":" + RESOURCE;

	protected static final String NAME_ATTR = "name";

	protected static final String RESULTSET = "results";

	protected static final String QRESULTSET = PREFIX + ":" + RESULTSET;

	protected static final String QUERY_ATTR = "query";

	protected static final String RESULTS_COUNT_ATTR = RESOURCE_COUNT_ATTR;

	protected static final String RESULT = "result";

	protected static final String QRESULT = PREFIX + ":" + RESULT;

	protected static final String RESULT_DOCID_ATTR = "docid";

	protected static final String RESULT_ID_ATTR = "id";

	protected static final String CDATA = "CDATA";

	/**
	 * Charset used to decode the bytes written through an output stream; it is read at close time,
	 * not when the stream is opened.
	 */
	public String encoding = "UTF-8";

	/**
	 * Location up to its last separator, used as the parent's location by getParent.
	 */
	private final String colPath;

	private String resName = null;

	private String base;

	/**
	 * Position inside the base; every XdbManager call takes this, not the location.
	 */
	private String path;

	/**
	 * Full URI with any trailing slash removed, returned by getURI.
	 */
	private String location;

	private XdbManager xdbm;

	public XDBSource(Logger logger, String base, String path, String location) {
		enableLogging(logger);

		this.base = base;
		this.path = path;
		this.location = location;

		// Dropping the trailing slash makes the last separator found below the one before the last
		// name, not the end of the string.
		if (this.location.endsWith("/")) {
			this.location = this.location.substring(0,
					this.location.length() - 1);
		}

		// For example, "xdb:b/db/x/" gives colPath "xdb:b/db" and resName "x"; a base's root
		// "xdb:b/" gives colPath "xdb" and resName "b".
		int pos = Math.max(this.location.lastIndexOf('/'), this.location.indexOf(':'));
		this.colPath = this.location.substring(0, pos);
		this.resName = this.location.substring(pos + 1);

		// Each source builds its own manager for its base; children and parents repeat this with
		// the same base.
		this.xdbm = new XdbManager(base);

	}

	public Collection getCollection() throws SourceException, XMLDBException {
		System.out.println("NON IMPLEMENTÉ");
		return null;
	}

	public Resource getResource() throws SourceException, XMLDBException {
		System.out.println("NON IMPLEMENTÉ");
		return null;
	}

	public void toSAX(ContentHandler ch) throws SAXException {
		// Streams the stored document at path into the handler.
		xdbm.getXmlAsSax(this.path, ch);
	}

	public String getURI() {
		return location;
	}

	public long getContentLength() {
		System.out.println("NON IMPLEMENTÉ");
		return -1;
	}

	public long getLastModified() {
		// Converts the manager's Date to milliseconds since the epoch.
		return xdbm.getLastModificationTime(this.path).getTime();
	}

	public boolean exists() {
		return xdbm.exists(this.path);
	}

	public String getMimeType() {
		System.out.println("NON IMPLEMENTÉ");
		return null;
	}

	public String getScheme() {
		return SourceUtil.getScheme(this.location);
	}

	public SourceValidity getValidity() {
		// The validity holds the modification time, so cached output stays valid until the stored
		// time changes.
		return new TimeStampValidity(this.getLastModified());
	}

	public void refresh() {
		System.out.println("NON IMPLEMENTÉ");
	}

	public InputStream getInputStream() throws IOException {
		return xdbm.getXmlAsInputStream(this.path);
	}

	public OutputStream getOutputStream() throws IOException,
			MalformedURLException {
		// Nothing reaches the base until the returned stream is closed.
		return new XDBOutputStream(false);
	}

	public void setContentAsDOM(Node doc) throws IOException,
			MalformedURLException {
		// The node must be a Document, or the cast throws ClassCastException.
		xdbm.putXml(this.path, (Document) doc);
	}

	public Node getContentAsDOM() throws IOException, MalformedURLException {
		Document doc = xdbm.getXml(this.path);
		// Normalizing merges adjacent text nodes and drops empty ones before the DOM is handed
		// out.
		doc.normalize();
		return doc;
	}

	public OutputStream getBinaryOutputStream() throws IOException,
			MalformedURLException {
		return new XDBOutputStream(true);
	}

	public String createId() throws SourceException {
		System.out.println("NON IMPLEMENTÉ");
		return null;
	}

	/**
	 * Holds every written byte in memory and stores them once, through writeOutputStream, on the
	 * first close; cancel marks the stream closed so a later close stores nothing.
	 */
	private class XDBOutputStream extends OutputStream {

		private ByteArrayOutputStream baos = new ByteArrayOutputStream();

		private boolean isClosed = false;

		private boolean binary;

		public XDBOutputStream(boolean binary) {
			this.binary = binary;
		}

		public void write(int b) throws IOException {
			baos.write(b);
		}

		public void write(byte[] b) throws IOException {
			baos.write(b);
		};

		public void write(byte[] b, int off, int len) throws IOException {
			baos.write(b, off, len);
		}

		public void close() throws IOException, SourceException {
			// Guards against storing twice when close is called more than once.
			if (!this.isClosed) {
				writeOutputStream(baos, binary);
				baos.close();
				// Set only after the write succeeds, so if storing throws, the stream stays open
				// and a later close tries again.
				this.isClosed = true;
			}
		}

		/**
		 * Left empty on purpose: data is stored only on close, never on flush.
		 */
		public void flush() throws IOException {
		}

		public int size() {
			return baos.size();
		}

		public boolean isClosed() {
			return this.isClosed;
		}

		public void cancel() {
			this.isClosed = true;
		}

	}

	/**
	 * Rejects a path that is a collection and any binary stream, then decodes the buffer with the
	 * current encoding, parses it as XML and replaces the document at path.
	 */
	private void writeOutputStream(ByteArrayOutputStream baos, boolean binary)
			throws SourceException {
		try {

			if (xdbm.isCollection(this.path)) {
				throw new SourceException(
						"Ecriture impossible: le chemin spécifié est une collection");
			}

			if (binary) {
				throw new SourceException(
						"Ecriture impossible: La surce ne gère pas les resources binaires");
			}
			// For example, with encoding "UTF-8", the bytes of "<a/>" become the string "<a/>",
			// then a one-element Document.
			Document doc = XML.string2Dom(new String(baos.toByteArray(),
					this.encoding));
			xdbm.putXml(this.path, doc);

		} catch (UnsupportedEncodingException e) {
			String message = "Encoding for the resource " + resName
					+ this.encoding;
			throw new SourceException(message, e);
		}
	};

	/**
	 * Affects only streams closed after this call, including ones already open.
	 */
	public void setEncoding(String s) {
		this.encoding = s;
	};

	public String getEncoding() {
		return this.encoding;
	};

	public void delete() throws SourceException {
		xdbm.deleteXml(this.path);
	}

	/**
	 * True only for this class's buffering streams that are not yet closed or cancelled.
	 */
	public boolean canCancel(OutputStream outputStream) {

		if (outputStream instanceof XDBOutputStream
				&& !((XDBOutputStream) outputStream).isClosed()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cancelling discards the buffer's effect: close will no longer store it.
	 */
	public void cancel(OutputStream stream) throws IOException {

		if (this.canCancel(stream)) {
			((XDBOutputStream) stream).cancel();
		} else {
			throw new SourceException("Cannot cancel stream for " + this.getURI());
		}

	}
	
	public void makeCollection() throws SourceException{
		throw new SourceException("Non implémenté");
	}
	
	public boolean isCollection() {
		return xdbm.isCollection(this.path);
	}

	/**
	 * Collections are listed before resources. Location and path are both extended with the name
	 * (see childPath) so that they stay in step. Any failure is reported as one SourceException.
	 */
	public java.util.Collection<Source> getChildren() throws SourceException {
		try {
			java.util.Collection<String> childColl = xdbm.listCollections(this.path);
			java.util.Collection<String> childRes = xdbm.listResources(this.path);
			ArrayList<Source> children = new ArrayList<Source>(childColl.size()
					+ childRes.size());

			for (String next : childColl) {
				children.add(new XDBSource(getLogger(), this.base, childPath(next), this.location + "/" + next));

				System.out.println("Sources :" + children.get(children.size()-1).getURI());
			}

			System.out.println("On recense les documents de la collection");
			for (String next : childRes) {
				children.add(new XDBSource(getLogger(), this.base, childPath(next), this.location + "/" + next));

				System.out.println("Sources :" + children.get(children.size()-1).getURI());
			}

			return children;

		} catch (Exception e) {
			throw new SourceException("Cannot list children of " + this.getURI(), e);
		}

	}

	/**
	 * The child's path in the base: at the base's root, the name alone, which XdbManager maps to
	 * the notice's sub-collection.
	 */
	private String childPath(String name) {
		// For example, path "db" and name "x" give "db/x", path "db/" gives "db/x", and the root
		// path "" gives "x".
		return this.path.equals("") || this.path.endsWith("/") ? this.path + name : this.path + "/" + name;
	}

	/**
	 * Builds the child without checking that it exists.
	 */
	public Source getChild(String name) throws SourceException {
		return new XDBSource(this.getLogger(), this.base, childPath(name), this.location
				+ "/" + name);
	}

	public String getName() {
		// The last segment of the location, e.g. "x" for "xdb:b/db/x".
		return this.resName;
	}

	/**
	 * A base's root (empty path) has no parent. For example, location "xdb:b/db/x" has the parent
	 * "xdb:b/db", and "xdb:b/x" the base's root "xdb:b".
	 */
	public Source getParent() throws SourceException {
		if (this.path.equals("")) {
			throw new SourceException(
					"Pas de parent pour la collection: déjà la racine : "
							+ this.colPath);
		} else {
			// Location and path both move up one level.
			String parentPath = this.path.endsWith("/") ? this.path.substring(0, this.path.length() - 1) : this.path;
			// For example, path "db/x" becomes "db", and "x" has no slash, so max(-1, 0) gives the
			// root path "".
			parentPath = parentPath.substring(0, Math.max(parentPath.lastIndexOf('/'), 0));
			return new XDBSource(getLogger(), this.base, parentPath, this.colPath);
		}
	}
	
	/**
	 * Content moves as a DOM, so only XML documents can be copied, and only to another XDBSource;
	 * any failure, including a non-XDBSource target, becomes one SourceException.
	 */
	public void copyTo(Source src) throws SourceException {
		try {
			if(src instanceof XDBSource) {
				((XDBSource) src).setContentAsDOM(getContentAsDOM());
			}
			else {
				throw new Exception("Erreur l'opération de copie n'est disponible qu'entre sources XDBSource");
			}
			
		}
		catch(Exception e) {
			throw new SourceException("Copie impossible vers " + src.getURI(), e);
		}
	}
	
	public void moveTo(Source src) throws SourceException {
		try {
			if(src instanceof XDBSource) {
				((XDBSource) src).setContentAsDOM(getContentAsDOM());
				// Delete runs only after the target was written; if writing fails, the source
				// stays in place.
				delete();
			}
			else {
				throw new Exception("Erreur l'opération de copie n'est disponible qu'entre sources XDBSource");
			}
			
		}
		catch(Exception e) {
			throw new SourceException("Déplacement impossible vers " + src.getURI(), e);
		}
	}

}
