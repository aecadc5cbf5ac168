/*
 * Keeps a singly linked chain of nodes, each naming one collection under a shared base path, user
 * and password, and fetches a collection's XML documents over HTTP on request. add fills the head
 * first and then appends new nodes at the tail, each with the head's connection settings.
 * get(index) walks to the node, reads the collection listing, then downloads each XML resource it
 * names. Iteration goes through RestExistArraysListIterator, which calls get for each index, so
 * every step sends fresh HTTP requests and nothing is cached.
 */
package fr.quanenix.equipement.documentation.xdb.databases.ArraysList;

import fr.quanenix.culture.sdx.document.XMLDocument;

import fr.quanenix.equipement.documentation.util.XML;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RestExistArraysList implements Iterable, XdbArraysList{

	
	private String base;
	private String basePath;
	private String user;
	private String pass;
	private String restCollectionName;
	/**
	 * Link to the following node; the head's restCollectionName stays null until the first add,
	 * and getSize reads that as an empty list.
	 */
	private RestExistArraysList next = null;	
	
	private RestExistArraysList(){}
	

	public RestExistArraysList(String base, String basePath, String user, String pass ) {
		
		this.basePath = basePath;
		this.user = user;
		this.pass = pass;
		this.base = base;	

	}
	/**
	 * The new tail node starts with a null name, so the recursive add just stores it there; for
	 * example, add("a") then add("b") gives the chain a -> b and getSize() returns 2.
	 */
	public void add(String restCollectionName){
		if(this.restCollectionName!=null){
			RestExistArraysList l = this;
			while(l.next != null){
				l = l.next;
			}
			l.next = new RestExistArraysList(base,basePath, user, pass);
			l.next.add(restCollectionName);
		}
		else{
			this.restCollectionName = restCollectionName;
		}
	}
	
	public XMLDocument[] get(int index){
		RestExistArraysList l = this;
		int i=0;
		// The index must lie between 0 and getSize()-1; this walk runs before the try block.
		while(i!=index){
			l = l.next;
			i++;
		}
		XMLDocument[] docArray = new XMLDocument[ 0 ];
		try{
			HttpClient client = new HttpClient();
			// Credentials are sent preemptively whenever either the user or the password is
			// non-null.
			if(l.user != null || l.pass != null){
				client.getState().setAuthenticationPreemptive(true);
				client.getState().setCredentials(null, new UsernamePasswordCredentials(l.user, l.pass));
			}
			// An empty name lists basePath itself; the name "a" lists basePath + "a/", and each
			// resource URL is built by appending its name to that.
			String collection = l.basePath + (l.restCollectionName.equals("") ? "" : l.restCollectionName + "/");
			GetMethod method = new GetMethod(collection);
			client.executeMethod(method);
			// The listing is parsed as XML, and each exist:resource element's name attribute gives
			// one resource.
			NodeList resources = XML.string2Dom(method.getResponseBodyAsString()).getElementsByTagName("exist:resource");
			Vector<XMLDocument> vector = new Vector<XMLDocument>();
			for (int i1 = 0; i1 < resources.getLength(); i1++) {
				String name = ((Element) resources.item(i1)).getAttribute("name");
				// Names starting with "_" or "." are skipped, and only XML documents are read.
				if(name.startsWith("_") || name.startsWith(".") || !name.endsWith(".xml")){
					continue;
				}
				GetMethod get = new GetMethod(collection + name);
				client.executeMethod(get);
				XMLDocument sdxDoc = new XMLDocument();
				// For the Temis base, the document is parsed and its TITRE text stripped of tags
				// before storing the DOM; other bases store the raw response bytes.
				if(l.base.equals("Temis")){ // Base Temis : balises retirées du titre
					Document dom = XML.string2Dom(get.getResponseBodyAsString());
					XmldbExistArraysList.titreSansBalises(dom);
					sdxDoc.setContent(dom);
				}
				else{
					sdxDoc.setContent(new ByteArrayInputStream(get.getResponseBody()));
				}
				vector.add(sdxDoc);
			}
			docArray = vector.toArray(new XMLDocument[vector.size()]);
		} catch(Exception e){
			System.out.println("[RestExistArraysList - get()] Erreur lors de la création de la liste des ressources");
			e.printStackTrace();
		}
		return docArray;

	}
	
	
	public int getSize(){
		if(restCollectionName==null){
			return 0;
		}
		int size=1;
		RestExistArraysList l = this;
		while(l.next!=null){
			l = l.next;
			size++;
		}
		return size;
	}
	
	public Iterator<XMLDocument[]> iterator(){	
		return new RestExistArraysListIterator(this);	
	}
	
}
