/*
 * Shared contract for both collection lists: get returns one collection's XML documents by index,
 * and getSize counts the collections.
 */
package fr.quanenix.equipement.documentation.xdb.databases.ArraysList;

import fr.quanenix.culture.sdx.document.XMLDocument;

import java.util.Iterator;

public interface XdbArraysList {
	
	XMLDocument[] get(int index);
	
	Iterator<XMLDocument[]> iterator();
	
	
	int getSize();

}
