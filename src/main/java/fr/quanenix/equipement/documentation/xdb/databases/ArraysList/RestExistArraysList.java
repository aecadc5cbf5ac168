package fr.quanenix.equipement.documentation.xdb.databases.ArraysList;

import fr.quanenix.culture.sdx.document.XMLDocument;

import java.util.Iterator;

/**
 * Singly linked list of collection names. Each node holds its own copy of the connection settings,
 * passed on from the node that appends it.
 */
public class RestExistArraysList implements Iterable, XdbArraysList{

	
	private String base;
	private String basePath;
	private String user;
	private String pass;
	private String restCollectionName;
	private RestExistArraysList next = null;	
	
	private RestExistArraysList(){}
	

	public RestExistArraysList(String base, String basePath, String user, String pass ) {
		
		this.basePath = basePath;
		this.user = user;
		this.pass = pass;
		this.base = base;	

	}
	/**
	 * The first name fills this node; later names go to a new node at the tail, so add order is
	 * index order. Duplicates are kept.
	 */
	public void add(String xmldbCollectionName){
		if(restCollectionName!=null){
			RestExistArraysList l = this;
			while(l.next != null){
				l = l.next;
			}
			l.next = new RestExistArraysList(base,basePath, user, pass);
			l.next.add(xmldbCollectionName);
		}
		else{
			restCollectionName = xmldbCollectionName;
		}
	}
	
	/**
	 * index must be in 0..getSize()-1; the walk follows next once per step.
	 */
	public XMLDocument[] get(int index){
		RestExistArraysList l = this;
		int i=0;
		while(i!=index){
			l = l.next;
			i++;
		}
		XMLDocument[] docArray = new XMLDocument[ 0 ];
		return docArray;

	}
	
	
	/**
	 * A head with no name counts as empty; otherwise every node counts one.
	 */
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
