/*
 * Walks an XmldbExistArraysList by index up to the size read at construction. Each next() calls
 * get, which opens the collection and reads its documents again; remove is refused.
 */
package fr.quanenix.equipement.documentation.xdb.databases.ArraysList;

import java.util.Iterator;

public class XmldbExistArraysListIterator implements Iterator{
	
	private XmldbExistArraysList xeal;
	private int next;
	private int size;
	
	
	
	public XmldbExistArraysListIterator( XmldbExistArraysList xeal ){
		
		this.xeal = xeal;
		next = 0;
		size = xeal.getSize();
		
	}

 	public boolean hasNext(){
		if( next < size ){
			return true;
		} else{
			return false;	
		}
	}
	
	public Object next(){
		return xeal.get(next++);
	}
	
	
	public void remove(){
		throw new UnsupportedOperationException("La méthode remove n'est pas autorisée Pour cette collection");
	}
			

}
