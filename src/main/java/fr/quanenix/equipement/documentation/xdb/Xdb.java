/*
 * Abstract base for an XML document store addressed by instance, base name and document path.
 * Concrete subclasses supply storage, listing, querying and conversion operations. This class
 * holds the connection fields with their setters and two shared helpers. getNewDocId allocates
 * sequential document ids through a `_counter.xml` document in each base, using exists, getDoc,
 * putDoc and getNewId. parseRdfs extracts display labels from an RDFS description document into a
 * map.
 */
package fr.quanenix.equipement.documentation.xdb;

import fr.quanenix.equipement.documentation.util.XML;
import fr.quanenix.equipement.documentation.xdb.databases.ArraysList.XdbArraysList;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public abstract class Xdb {
	/**
	 * Connection settings filled only through the protected setters below; the shown code never
	 * reads them.
	 */
	protected String instance;
    protected String serveur;
    protected String user;
    protected String pass;

    protected abstract String composePath(String instance,String base, String path);
    public abstract void initInstance(Properties props);
	


        
	
	
	

    public abstract Iterator<TreeMap<String, String>> listBases();

    public abstract Date createDb(String base, Document doc);


    public abstract Document getDoc(String instance, String base, String chemin);
    
    /**
     * Synchronized on this Xdb object, so two calls on the same object cannot read the same count.
     * The counter document is read and rewritten with no other locking. A count attribute that is
     * not numeric makes parseInt throw out of this method.
     */
    public synchronized String getNewDocId(String instance, String base){
        int count = -1;
        // On first use, the counter document is seeded from getNewId, and the seed itself is the
        // first id handed out.
        if (!this.exists(instance, base, "_counter.xml")) {
			count = getNewId(base);
			String xmlString="<counter name=\""+ base + "\" count=\"" + count + "\"/>";
			this.putDoc(instance, base,"_counter.xml",XML.string2Dom(xmlString));
			// DecimalFormat pads to seven digits, so `base` with count 5 gives `base-0000005`;
			// counts of 10,000,000 or more print more digits.
			return base+"-"+new DecimalFormat("0000000").format(count);
		}
        Document counter = getDoc(instance, base,"_counter.xml");		
		Element el = counter.getDocumentElement();
		// If the counter document lacks a `count` attribute, the count is reseeded from getNewId,
		// and the id handed out is one past that seed.
		if (el.hasAttribute("count")) {
			count = Integer.parseInt(el.getAttribute("count"));
		} else {
			count = getNewId(base);
		}
		// The stored count always equals the id just returned. For example, a stored 41 is
		// rewritten as 42 and `base-0000042` is returned, so the next call yields 43.
		String xmlString="<counter name=\""+ base + "\" count=\"" + (count+1) + "\"/>";
		this.putDoc(instance, base,"_counter.xml",XML.string2Dom(xmlString));
		return base+"-"+new DecimalFormat("0000000").format(count+1);
    }
    protected abstract int getNewId(String base);
    

    public abstract void getDocAsSax(String instance, String base, String path, ContentHandler handler) throws SAXException;

    public abstract XdbArraysList getBaseContentAsDocArraysList(String instance, String base);

    public abstract boolean exists(String instance, String nomBase,String docPath);


    public abstract void deleteDoc(String instance, String nomBase,String docPath);
    public abstract void putDoc(String instance, String nomBase,String path, Document doc);


    public abstract void xqueryFavori(String chemin, String query, String ajouter, String supprimer, String effacer, String utilisateur, String lucene, String count, String baseCible, String base);

    public abstract void xqueryFormat(String chemin, String action, String baseCible, String base, String type, String name, String newName, String csv, String utilisateur);

    public abstract ArrayList<String> xqueryLot(String chemin, String replaceHref, String property, String replace, String search, String base, String idCsv, String champ_utilisateur, String champ_modification, String dateModif, String utilisateur);

    public abstract ArrayList<String> xqueryLotCount(String base, String chemin, String search, String property);


 
    /**
     * Returns a map with up to four keys: `display`, `baseType`, `label` and `title`. Each value
     * is the first child node value of the first matching descendant, and a key is omitted when
     * its element is absent.
     */
    protected TreeMap<String, String> parseRdfs(Document docRDFS) {
		 TreeMap<String, String> base = new TreeMap<String, String>();
		 Element el = docRDFS.getDocumentElement();
		 NodeList nl;

		 nl = el.getChildNodes();
		 // getElementsByTagName matches the qualified tag name as written, so the prefix must be
		 // exactly `rdf`. If no `rdf:Description` exists, the root element itself is searched.
		 nl = el.getElementsByTagName("rdf:Description");
		 if (nl.getLength() > 0) {
			 el = (Element) nl.item(0);
		 }

		 nl = el.getChildNodes();
		 nl = el.getElementsByTagName("notix:display");
		 if (nl.getLength() > 0)
			 base.put("display", nl.item(0).getFirstChild().getNodeValue());

		 nl = el.getElementsByTagName("notix:baseType");
		 if (nl.getLength() > 0)
			 base.put("baseType", nl.item(0).getFirstChild().getNodeValue());

		 nl = el.getElementsByTagName("rdfs:label");
		 if (nl.getLength() > 0)
			 base.put("label", nl.item(0).getFirstChild().getNodeValue());

		 nl = el.getElementsByTagName("dc:title");
		 if (nl.getLength() > 0)
			 base.put("title", nl.item(0).getFirstChild().getNodeValue());
		 return base;
	}
    
	protected void setInstance(String instance){ this.instance=instance;}

	protected void setServeur(String serveur){ this.serveur=serveur;}
	
	protected void setUser(String user){ this.user=user;}
	
	protected void setPass(String pass){ this.pass=pass;}
	
    public abstract Date getLastModificationTime(String base, String chemin);

    public abstract Collection<String> listResources(String base, String chemin);
    
    public abstract Collection<String> listCollections(String base, String chemin);
    
    public abstract boolean isCollection(String base, String chemin);
    
    /**
     * The default body is empty, so on a subclass that does not override it, calling it has no
     * effect.
     */
    public void makeCollection(String base, String nouvelleCollection){
    }
    
    public abstract InputStream getDocAsInputStream(String instance,String base,String docPath); 
			
	
}
