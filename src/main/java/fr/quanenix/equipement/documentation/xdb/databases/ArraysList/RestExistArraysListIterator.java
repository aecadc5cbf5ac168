/*
 * Walks a RestExistArraysList by index. The size is read once at construction, so nodes added
 * later are not visited, and each next() calls get, which runs that collection's HTTP requests;
 * remove is refused.
 */
package fr.quanenix.equipement.documentation.xdb.databases.ArraysList;

import java.util.Iterator;

public class RestExistArraysListIterator implements Iterator{
	
	private RestExistArraysList real;
	private int next;
	private int size;
	
	
	
	public RestExistArraysListIterator( RestExistArraysList xeal ){
		
		this.real = xeal;
		next = 0;
		size = real.getSize();
		
	}

 	public boolean hasNext(){
		if( next < size ){
			return true;
		} else{
			return false;	
		}
	}
	
	public Object next(){
		return real.get(next++);
	}
	
	
	public void remove(){
		throw new UnsupportedOperationException("La méthode remove n'est pas autorisée Pour cette collection");
	}
			

}
