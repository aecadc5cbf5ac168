/*
 * Gives XML databases reached over HTTP one shared set of document operations, leaving URL
 * building, instance setup, base listing and queries to subclasses. Each operation builds its URL
 * with composePath, creates a new HttpClient, applies the inherited user and password through
 * auth, and sends one GET, PUT, DELETE or HEAD. Failures mostly come back as null or false, or are
 * only printed, rather than thrown. getDocAsSax is the exception: it throws for a non-200 status.
 * The current instance, also inherited, is used where no instance is passed in, as in createDb and
 * getLastModificationTime.
 */
package fr.quanenix.equipement.documentation.xdb.databases;

import fr.quanenix.equipement.documentation.util.XML;
import fr.quanenix.equipement.documentation.xdb.Xdb;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class XdbRest extends Xdb{
	/**
	 * Maps an instance, a base and a path inside it to the request URL every operation here uses.
	 */
	protected abstract String composePath(String instance, String base, String chemin);
	
	
	protected void auth(HttpClient client) {
		// Credentials are set when either the user or the password is non-null, and preemptive
		// mode sends them with the first request instead of waiting for a challenge.
		if(this.user !=  null || this.pass != null){
			client.getState().setAuthenticationPreemptive(true);
			Credentials defaultcreds = new UsernamePasswordCredentials(this.user, this.pass);
			client.getState().setCredentials(null, defaultcreds);
		}	
	}
	
	
	
	
	
	public abstract void initInstance(Properties p);

	
	public abstract Iterator<TreeMap<String, String>> listBases();


	public Date createDb(String base, Document doc) {
		// The schema document is stored under "_" + base + ".rdfs", e.g. "_notes.rdfs" for base
		// "notes", and its time is then read back with a HEAD request.
		this.putDoc(this.instance, base, "_"+base+".rdfs", doc);
		return this.getLastModificationTime(base, "_"+base+".rdfs");
	}

	public void deleteDoc( String instance, String base, String chemin){
		String path = composePath(instance, base, chemin);


		try{
			HttpClient client = new HttpClient();
			auth(client);
			DeleteMethod method = new DeleteMethod(path);
			// The response status is not checked; only transport errors are printed.
			client.executeMethod(method);
		}catch (HttpException e){
			System.out.println("erreur HTTP");
			e.printStackTrace();
		}catch (IOException e){
			System.out.println("erreur IO");
			e.printStackTrace();
		}
		
	}



	public Document getDoc(String instance, String base, String chemin) {
		String path = this.composePath(instance, base, chemin);
		Document doc= null;




		GetMethod method = new GetMethod(path);
		try {
			HttpClient client = new HttpClient();
			auth(client);
			method.setRequestHeader("content-type","text/xml");
			int statusCode = client.executeMethod(method);


			// Any status other than 200, e.g. 404, gives null, as do transport errors.
			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}
			doc = XML.string2Dom((method.getResponseBodyAsString()));
			return (doc);

		} catch (HttpException e){
			System.out.println("erreur HTTP");
			e.printStackTrace();
			return null;
		}catch(IOException e){
			System.out.println("erreur IO");
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every exit, so the connection is freed whether the body was parsed or not.
			method.releaseConnection();
		}
	}

	


	
	public void getDocAsSax ( String instance, String base, String chemin, ContentHandler ch ) throws SAXException {
		String path = this.composePath(instance, base, chemin);
		
		
		
		

		GetMethod method = new GetMethod(path);
		try

		{
			HttpClient client = new HttpClient();
			auth(client);
			method.setRequestHeader("content-type","text/xml");
			int statusCode = client.executeMethod(method);


			

			if (statusCode != HttpStatus.SC_OK) {
				// A non-200 status throws, while the HTTP and IO errors below are only printed,
				// leaving the handler with no events.
				throw new SAXException("Erreur SAX sur la resource : "+path);
			}
			InputSource inputSource = new InputSource(method.getResponseBodyAsStream());
			// Xerces is requested by class name, so it must be on the classpath or createXMLReader
			// throws SAXException.
			XMLReader saxReader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// do not resolve external entities from the fetched document
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setContentHandler(ch);
			// Parsing happens inside the try, so the body stream is fully read before the finally
			// releases the connection.
			saxReader.parse(inputSource);
		}

		catch (HttpException e){
			System.out.println("erreur HTTP");
			e.printStackTrace();
		}catch(IOException e){
			System.out.println("erreur IO");
			e.printStackTrace();
		} finally {
			method.releaseConnection();
		}
	}


	public InputStream getDocAsInputStream( String instance, String base, String chemin) {
		String path = this.composePath(instance, base, chemin);
		InputStream inputStream = null;




		try

		{
			HttpClient client = new HttpClient();
			auth(client);
			GetMethod method = new GetMethod(path);
			method.setRequestHeader("content-type","text/xml");
			int statusCode = client.executeMethod(method);


			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}
			// No finally here: the returned stream reads from the open response, so the caller
			// reads it and should close it.
			inputStream = method.getResponseBodyAsStream();
		}

		catch (HttpException e){
			System.out.println("erreur HTTP");
			e.printStackTrace();
			return null;
		}catch(IOException e){
			System.out.println("erreur IO");
			e.printStackTrace();
			return null;
		}
		return inputStream;

	}



	public void putDoc( String instance, String base, String chemin, Document document){
		String path = this.composePath(instance, base, chemin);

		PutMethod method = new PutMethod(path);
		try {

			HttpClient client = new HttpClient();
			auth(client);
			String doc = XML.dom2String(document);
			// The DOM is serialized to a string and sent as XML declared as UTF-8.
			method.setRequestHeader("content-type","text/xml; charset=UTF-8");
			method.setRequestBody(doc); 
			int statusCode = client.executeMethod(method);

			
			// 200 or 201 (created) count as success. Other statuses end in the catch below and are
			// reported only on standard output.
			if(statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED){
				throw new HttpException("Code réponse HTTP : "+statusCode);
			}
			

		} catch(HttpException he){
			System.out.println("erreur HTTP");

		}catch(IOException e){
			System.out.println("erreur IO");
		} finally {
			method.releaseConnection();
		}
	}



	public boolean exists( String instance, String base, String chemin){
		String path = this.composePath(instance, base, chemin);

		HeadMethod method = new HeadMethod(path);
		try {
			HttpClient client = new HttpClient();
			auth(client);
			method.setRequestHeader("content-type","text/xml");
			int statusCode = client.executeMethod(method);

			// Only 200 counts as present; 404, but also any other success code, gives false.
			if (statusCode != HttpStatus.SC_OK) {
				return false;
			}
			return true;

		} catch (HttpException e){
			System.out.println("erreur HTTP");
			return false;
		}catch(IOException e){
			System.out.println("erreur IO");
			return false;
		} finally {
			method.releaseConnection();
		}
	}

	public Date getLastModificationTime( String base, String chemin){
		String path = this.composePath(this.instance, base, chemin);

		HeadMethod method = new HeadMethod(path);
		try {
			HttpClient client = new HttpClient();
			auth(client);
			method.setRequestHeader("content-type","text/xml");
			int statusCode = client.executeMethod(method);

			// prefer Last-Modified, then created, then the response date
			String date = null;
			if (method.getResponseHeader("Last-Modified") != null) {
				date = method.getResponseHeader("Last-Modified").getValue();
			} else if (method.getResponseHeader("created") != null) {
				date = method.getResponseHeader("created").getValue();
			} else {
				if (method.getResponseHeader("date") == null) {
					// With none of the three headers, the current time is returned, before the
					// status is even checked.
					return new Date();
				}
				date = method.getResponseHeader("date").getValue();
			}

			// A failing status gives null even when a date header was found.
			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}

			try {
				// Locale.US lets English day and month names parse whatever the default locale is;
				// a parse failure gives null.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
				return sdf.parse(date);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		} catch (HttpException e){
			System.out.println("erreur HTTP");
			return null;
		}catch(IOException e){
			System.out.println("erreur IO");
			return null;
		} finally {
			method.releaseConnection();
		}
	}
	


	// variables externes de la requête : nom, valeur (une chaîne, ou un tableau pour une séquence)...
	protected abstract Document query( String instance, String base, String chemin, String query, Object... variables);
	/**
	 * Takes the same name and value variable pairs as query, but returns no result.
	 */
	protected abstract void update( String instance, String base, String chemin, String query, Object... variables);

}
