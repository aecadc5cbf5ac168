/*
 * Keeps a singly linked chain of collection names with shared base path and credentials, like the
 * REST variant, but reads documents through the XML:DB API. get(index) walks to the node, opens
 * the base collection with DatabaseManager, and uses either that collection (empty name) or its
 * named child. It loads every resource ending in ".xml" that does not start with "_" or ".", and
 * closes both collections in a finally block. titreSansBalises, which strips tags from a Temis
 * title, lives here and is also called by RestExistArraysList.
 */
package fr.quanenix.equipement.documentation.xdb.databases.ArraysList;

import fr.quanenix.culture.sdx.document.XMLDocument;
import fr.quanenix.equipement.documentation.util.XML;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class XmldbExistArraysList implements Iterable, XdbArraysList{

	
	private String base;
	private String basePath;
	private String user;
	private String pass;
	private String xmldbCollectionName;
	/**
	 * Link to the following node; a head with a null name counts as an empty list in getSize.
	 */
	private XmldbExistArraysList next = null;	
	
	private XmldbExistArraysList(){}
	

	public XmldbExistArraysList(String base, String basePath, String user, String pass ) {
		
		this.basePath = basePath;
		this.user = user;
		this.pass = pass;
		this.base = base;	

	}
	/**
	 * A new tail node copies the head's base, path and credentials and starts with a null name, so
	 * the recursive add simply stores the name there.
	 */
	public void add(String xmldbCollectionName){
		if(this.xmldbCollectionName!=null){
			XmldbExistArraysList l = this;
			while(l.next != null){
				l = l.next;
			}
			l.next = new XmldbExistArraysList(base,basePath, user, pass);
			l.next.add(xmldbCollectionName);
		}
		else{
			this.xmldbCollectionName = xmldbCollectionName;
		}
	}
	
	public XMLDocument[] get(int index){
		XmldbExistArraysList l = this;
		int i=0;
		// The index must lie between 0 and getSize()-1; this walk runs before the try block.
		while(i!=index){
			l = l.next;
			i++;
		}
		
		Collection childCollection = null;
		Collection baseCollection = null;
		XMLDocument[] docArray = new XMLDocument[ 0 ];
		XMLDocument sdxDoc = null;
		Document dom = null;
		try{
			Vector<XMLDocument> vector = new Vector<XMLDocument>();
			baseCollection = DatabaseManager.getCollection(l.basePath, l.user, l.pass);
			// An empty name makes the base collection itself the one processed.
			if(l.xmldbCollectionName.equalsIgnoreCase("")){
				childCollection = baseCollection;
				System.out.println( "- Traitement  : " + childCollection.getName() + " : " );
			}
			else{
				childCollection =  baseCollection.getChildCollection( l.xmldbCollectionName );
				System.out.println( "- Traitement  : " + childCollection.getName() + " : " );
			}
					
					String[] resources = childCollection.listResources();
					for ( int i1 = 0; i1 < resources.length; i1++ )
					{
						if(!resources[i1].startsWith("_") && !resources[i1].startsWith(".")){
							// Pour n'avoir que les documents XML
							if(resources[i1].endsWith(".xml")){
								sdxDoc = new XMLDocument();
								if(l.base.equals("Temis")){ // Base Temis : balises retirées du titre
									// The resource content is taken as a String; for Temis it is
									// parsed so the title can be rewritten before storing.
									dom = XML.string2Dom((String)childCollection.getResource(resources[i1]).getContent());
									titreSansBalises(dom);
									sdxDoc.setContent(dom);
									
								}
								else{ // Autres bases		 
									// Other bases store the content re-encoded as UTF-8 bytes.
									InputStream inputStream = new ByteArrayInputStream( ((String)childCollection.getResource(resources[i1]).getContent()).getBytes("UTF-8") ); 
									sdxDoc.setContent(inputStream);
									
								}
	
								vector.add(sdxDoc);
					    		
							}
						}
					}
					docArray = vector.toArray(new XMLDocument[vector.size()]);
				
		} catch(Exception e){
			// Any exception leaves docArray as the empty array, so documents gathered before the
			// failure are dropped.
			System.out.println("[XmldbExistArraysList - get()] Erreur lors de la création de la liste des ressources");
			e.printStackTrace();
		} finally{
			
			// Close errors are only printed, so they never change the returned array.
			if (childCollection != null) {
	            try
	            {
	            	childCollection.close();
	            }
	            catch ( XMLDBException e )
	            {
	                 e.printStackTrace();
	            }
	        }
			if (baseCollection != null) {
	            try
	            {
	            	baseCollection.close();
	            }
	            catch ( XMLDBException e )
	            {
	                 e.printStackTrace();
	            }
	        }
			
		}
		return docArray;

	}
	
	
	/**
	 * Base Temis : balises retirées du titre, sur le document donné (une copie, jamais la notice
	 * stockée).
	 */
	static void titreSansBalises(Document dom){
		// Only the first TITRE element in document order is handled, and only its first child
		// node.
		Element racine = dom.getDocumentElement();
		NodeList nl = racine.getElementsByTagName("TITRE");
		Node temis_titre = nl.item(0);
		if(temis_titre != null){									  										
			String title = temis_titre.getFirstChild().getNodeValue();
			if(title != null && !title.equals("")){
				// The pattern removes every run from "<" to the next ">", so "Le <i>beau</i>
				// titre" becomes "Le beau titre".
				String rmMarks = "<[/]?[^>]+>";
				String replaced = title.replaceAll(rmMarks,"");
				// A CDATA child gets replaceWholeText, which also replaces adjacent text nodes;
				// any other child has its own text content set.
				if( (temis_titre.getFirstChild()) instanceof CDATASection ){
					((CDATASection)temis_titre.getFirstChild()).replaceWholeText(replaced);
				}
				else{
					temis_titre.getFirstChild().setTextContent(replaced);
				}
			}
		}
	}

	public int getSize(){
		// A null head name means nothing was added, so the count is 0; otherwise it is one plus
		// the number of links followed.
		if(xmldbCollectionName==null){
			return 0;
		}
		int size=1;
		XmldbExistArraysList l = this;
		while(l.next!=null){
			l = l.next;
			size++;
		}
		return size;
	}
	
	public Iterator<XMLDocument[]> iterator(){	
		return new XmldbExistArraysListIterator(this);	
	}
	
}
