/*
 * Drives an eXist XML database through its REST interface. composePath turns an instance, base and
 * logical path into an http URL under /rest/db, and getDoc listings of exist:collection and
 * exist:resource elements are walked to list bases, collections and resources. The XQuery methods
 * build query text and pass values as named external variables to query or update. Both wrap the
 * text in an eXist query document and POST it; query also parses a 200 reply into a DOM. Record
 * files sit in four-digit subcollections of each base, and errors are printed and turned into
 * empty, zero or null results instead of being thrown.
 */
package fr.quanenix.equipement.documentation.xdb.databases;

import fr.quanenix.equipement.documentation.util.XML;
import fr.quanenix.equipement.documentation.xdb.databases.ArraysList.RestExistArraysList;
import fr.quanenix.equipement.documentation.xdb.databases.ArraysList.XdbArraysList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XdbRestExist extends XdbRest {

	private static final String DRIVER = "org.exist.xmldb.DatabaseImpl";
	
	public XdbRestExist(String instance, String url, String user, String pass) {
		super();
		this.setInstance(instance);
		this.setServeur(url);
		this.setUser(user);
		this.setPass(pass);
	}

	@Override
	public void initInstance(Properties properties) {
		// The properties argument is ignored; only the driver name and an empty parameter list are
		// printed.
		System.out.print("pilote : XdbRestExist, ");
		System.out.println("paramètres: {}");
	}

	/**
	 * Lists the instance root and returns one map per child collection that holds a file named
	 * _<name>.rdfs. Each map holds the parsed RDFS fields plus nom, instance and url. Collections
	 * without that file are left out.
	 */
	@Override
	public Iterator<TreeMap<String, String>> listBases() {

		ArrayList<TreeMap<String, String>> bases = new ArrayList<TreeMap<String, String>>();
		// récupère la liste des bases déclarées, le dossier +- xmldb:///db
		try {
			Document document = this.getDoc(instance, null, "");
			Element racine = document.getDocumentElement();
			NodeList nlRacine = racine.getElementsByTagName("exist:collection");

			// Index 0 is the listed collection itself, because getElementsByTagName returns the
			// outer element first; children start at 1.
			for (int j = 1; j < nlRacine.getLength(); j++) {
				String nomBase = ((Element) nlRacine.item(j)).getAttribute("name");
				
				// récupère le RDFS
				TreeMap<String, String> base = new TreeMap<String, String>();
				// récupère le RDFS s'il existe
				if (this.exists(instance, nomBase, "_" + nomBase + ".rdfs")) {
					try {
						Document docRDFS = this.getDoc(instance, nomBase, "_" + nomBase + ".rdfs");
						// The parsed map replaces the empty one, and nom, instance and url are
						// then put over any same-named RDFS keys.
						base = this.parseRdfs(docRDFS);
						base.put("nom", nomBase);
						base.put("instance", instance);
						base.put("url", this.serveur);
						bases.add(base);
						base = null;
						// si le rdfs n'existe pas
					} catch (Exception e) {
						// A failing base only prints a marker and is skipped; the loop goes on
						// with the next one.
						System.out.print("[rdfs introuvable]");
					}
				}
			}
		} catch (Exception e) {			
			// If the root cannot be listed, the bases found so far are returned, which is none.
			System.out.println("BDD REST introuvable");
		}
		return bases.iterator();
	}

	@Override
	protected String composePath(String instance, String base, String chemin) {
		
		String collection = "/rest/db/";
		
		if (base != null && !base.equals("")) {
			collection += base +"/";
		}
		
		// si le chemin correspond à une collection
		if(!chemin.endsWith(".xml") && !chemin.endsWith(".rng") && !chemin.endsWith(".rdfs") && !chemin.endsWith(".pdf")){
			// si le chemin est renseigné et correspond à une collection
			if (chemin != null && !chemin.equals("")) {
				// The four reserved names match by prefix, and the rest of chemin is dropped. For
				// example, "doublons" gives .../rest/db/<base>/_alix/notices-rejetees/doublons/.
				if (chemin.startsWith("non-valides")) {
					collection += "_alix/notices-rejetees/non-valides/";
				}else if (chemin.startsWith("doublons")) {
					collection += "_alix/notices-rejetees/doublons/";
				}else if (chemin.startsWith("encours")) {
					collection += "_alix/encours/";
				}else if (chemin.startsWith("rapports")) {
					collection += "_alix/rapports/";
				}else {
					collection += chemin +"/";
				}
			}

		// si le chemin correspond à une ressource
		}else {
			// Record files named <base>-<seven digits>.xml live in a folder named after the first
			// four digits. With base "Notices", "Notices-0012345.xml" takes characters 8 to 11,
			// giving .../Notices/0012/Notices-0012345.xml.
			if(chemin.matches(base+"-[0-9]{7}?\\.xml")){
				collection += chemin.substring(base.length()+1, base.length()+5)+"/";
				collection += chemin;
			}else if (chemin.startsWith("non-valides")) {
				collection += "_alix/notices-rejetees/non-valides/";
				// 12 is the length of "non-valides/", so only the file name is kept; the 9, 8 and
				// 9 below strip "doublons/", "encours/" and "rapports/" the same way.
				collection += chemin.substring(12);
			}else if (chemin.startsWith("doublons")) {
				collection += "_alix/notices-rejetees/doublons/";
				collection += chemin.substring(9);
			}else if (chemin.startsWith("encours")) {
				collection += "_alix/encours/";
				collection += chemin.substring(8);
			}else if (chemin.startsWith("rapports")) {
				collection += "_alix/rapports/";
				collection += chemin.substring(9);
			}else {
				collection += chemin;
			}
		}
		return "http://"+ this.serveur +"/"+instance+collection;
	}
	
	/**
	 * Edits the favori entries of Utilisateur/<utilisateur>.xml, and the first matching branch
	 * wins. If query and ajouter are both non-blank it adds or replaces an entry; otherwise a
	 * non-blank supprimer deletes the entries with that text; otherwise a non-null effacer deletes
	 * them all. Other input does nothing.
	 */
	@Override
	public void xqueryFavori(String chemin, String query, String ajouter, String supprimer, String effacer, String utilisateur, String lucene, String count, String baseCible, String base){
		String xquery = "";
		utilisateur = echapper(utilisateur);
		ajouter = echapper(ajouter);
		supprimer = echapper(supprimer);
		count = echapper(count);
		baseCible = echapper(baseCible);
		// doc('Utilisateur/...') se résout depuis /db
		base = null;
		
		if (query != null && !"".equals(query.trim()) && ajouter != null && !"".equals(ajouter.trim()) ){
			// lucene must be non-null in this branch. Its double quotes become %22 before
			// escaping, so they are stored as %22 rather than &quot;.
			if(lucene.indexOf("\"") != -1){
				lucene = lucene.replaceAll("\"", "%22");
			}
			
			query = echapper(query);
			lucene = echapper(lucene);
			
			// An entry whose text equals ajouter is replaced in place. Otherwise the new entry
			// goes before the first favori, or into the record if it has none.
			xquery +="let $record := doc('Utilisateur/"+utilisateur+".xml')/*";
			xquery +="\n ,  $xml := <favori lucene=\""+lucene+"\" count=\""+ count +"\" query=\""+ query +"\" base=\""+baseCible+"\">"+ajouter+"</favori>";
			xquery +="\n return if ($record/favori[. = '"+ajouter+"'])";
			xquery +="\n then update replace $record/favori[. = '"+ajouter+"'] with $xml";
			xquery +="\n else if ($record/favori) then update insert $xml preceding $record/favori[1]";
			xquery +="\n else update insert $xml into $record\t";
			
			// Sent through update, so the server reply is not read.
			this.update(instance, base, chemin, xquery);
			
		}else if(supprimer != null && !"".equals(supprimer.trim())){

			xquery +="let $record := doc('Utilisateur/"+utilisateur+".xml')/*";
			xquery +="\n return update delete $record/favori[.='"+supprimer+"']";
			this.update(instance, base, chemin, xquery);
		}else if (effacer != null){
			xquery +="update delete doc('Utilisateur/"+utilisateur+".xml')/*/favori";
			
			this.update(instance, base, chemin, xquery);
		}
	}
	
	/**
	 * "supprimer" deletes the format entries matching name, base and type. "modifier" replaces the
	 * matching entry with one named newName. Failing that, it inserts after the last entry of the
	 * same base and type, then after the last of the same base, and otherwise appends to the
	 * record. Any other action does nothing.
	 */
	@Override
	public void xqueryFormat(String chemin, String action, String baseCible, String base, String type, String name, String newName, String csv, String utilisateur){
		utilisateur = echapper(utilisateur);
		baseCible = echapper(baseCible);
		type = echapper(type);
		name = echapper(name);
		newName = echapper(newName);
		csv = echapper(csv);
		// doc('Utilisateur/...') se résout depuis /db
		base = null;
		if ("supprimer".equals(action)){
			String query = "";
			
			query += "let $record := doc('Utilisateur/"+utilisateur+".xml')/*";
			query += "\n  return update delete $record/format[@name = '"+name+"'][@base = '"+baseCible+"'][@type = '"+ type +"']";
			
			this.update( instance, base, chemin, query);
			
		} else if ("modifier".equals(action) ){
			String query ="";
			
			query += "let $record := doc('Utilisateur/"+utilisateur+".xml')/*";
			
			query += "\n ,  $xml := <format base=\"" + baseCible + "\" type=\"" + type + "\"";
			query += " name=\""+ newName +"\"";
			query += ">"+csv+"</format>";
			
			query+= "\n return";
			query+= "\n    if ($record/format[@name = '"+name+"'][@base = '"+baseCible+"'][@type = '"+ type +"'])";
			query+= "\n    then update replace $record/format[@name = '"+name+"'][@base = '"+baseCible+"'][@type = '"+ type +"'] with $xml";
			query+= "\n    else if ($record/format[@base = '"+baseCible+"'][@type = '"+ type +"'])";
			query+= "\n    then update insert $xml following $record/format[@base = '"+baseCible+"'][@type = '"+ type +"'][position() = last()]";
			query+= "\n    else if ($record/format[@base = '"+baseCible+"'])";
			query+= "\n    then update insert $xml following $record/format[@base = '"+baseCible+"'][position() = last()]"; 
			query+= "\n    else update insert $xml into $record";
			
			this.update( instance, base, chemin, query);
		}
	}

	/**
	 * Bulk edit of one property in the records of a base, either only the records listed in idCsv
	 * or every /record. An empty search inserts the property; a non-empty one rewrites or deletes
	 * elements whose value equals search. User and date stamp fields can also be set. Values
	 * travel as external variables, while base is pasted into the collection path. Only the idCsv
	 * case returns ids; the others return null.
	 */
	@Override
	public ArrayList<String> xqueryLot(String chemin, String replaceHref, String property, String replace, String search, String base, String idCsv, String champ_utilisateur, String champ_modification, String dateModif, String utilisateur) {
		// les valeurs sont liées comme variables externes ; $ids reçoit les identifiants de la liste 'id1', 'id2'...
		Object[] variables = { "ids", idCsv == null ? null : idCsv.replaceAll("[\"'\\s]", "").split(","), "propriete", property,
				"recherche", search, "remplacement", replace, "lien", replaceHref, "champUtilisateur", champ_utilisateur,
				"champModification", champ_modification, "utilisateur", utilisateur, "dateModif", dateModif };
		// mise à jour des notices désignées par leurs identifiants
		if (idCsv != null) {
			String xupdate = "";
			xupdate += "declare namespace xlink = \"http://www.w3.org/1999/xlink\";";
			// One pass per id, with each record located through fn:id on the xml:id of the base
			// collection.
			xupdate += "\n for $id in $ids";
			
			// A null search is not equal to "" and so takes the rewrite branch below.
			if ("".equals(search)){
				if(replaceHref != null && !"".equals(replaceHref)){
					xupdate += "\nlet $update2 := update insert element {$propriete} {attribute xlink:href {$lien}, $remplacement} into collection(\"/db/"+base+"\")//fn:id($id)";
				} else {
					xupdate += "\nlet $update1 := update insert element {$propriete} {$remplacement} into collection(\"/db/"+base+"\")//fn:id($id)";
				}
			}
			else {
				if(replaceHref != null && !"".equals(replaceHref)) {
					// When a link is given, the xlink:href of the matching elements is set first;
					// the value is then deleted or replaced depending on whether replace is empty.
					xupdate += "\nlet $update2 := update value collection(\"/db/"+base+"\")//fn:id($id)/*[name() = $propriete][. = $recherche]/@xlink:href with $lien";
				}
				
				if ("".equals(replace)){
					xupdate += "\nlet $update2 := update delete collection(\"/db/"+base+"\")//fn:id($id)/*[name() = $propriete][. = $recherche]";
				}
				else {
					xupdate += "\nlet $update2 := update value collection(\"/db/"+base+"\")//fn:id($id)/*[name() = $propriete][. = $recherche] with $remplacement";
				}
			}
			
			// A stamp element is updated if the record has one and inserted otherwise; the date
			// stamp below works the same way.
			if(champ_utilisateur != null && !"".equals(champ_utilisateur)){
				xupdate += "\n let $update3 := if (collection(\"/db/"+base+"\")//fn:id($id)/*[name() = $champUtilisateur]) then (update value collection(\"/db/"+base+"\")//fn:id($id)/*[name() = $champUtilisateur] with $utilisateur)";
				xupdate += "\n else (update insert element {$champUtilisateur} {$utilisateur} into collection(\"/db/"+base+"\")//fn:id($id))";
			}
			
			if(champ_modification != null && !"".equals(champ_modification)){
				xupdate += "\n let $update4 := if (collection(\"/db/"+base+"\")//fn:id($id)/*[name() = $champModification]) then (update value collection(\"/db/"+base+"\")//fn:id($id)/*[name() = $champModification] with $dateModif)";
				xupdate += "\n else (update insert element {$champModification} {$dateModif} into collection(\"/db/"+base+"\")//fn:id($id))";
			}
			
			// Returning the records lets the reply be read for the ids that were actually found.
			xupdate += "\nreturn collection(\"/db/"+base+"\")//fn:id($id)";
			
			Document document = this.query(instance, base, chemin, xupdate, variables);
			ArrayList<String> al = new ArrayList<String>();
			// query returns null on a non-200 status or a failure, which becomes an empty list
			// here.
			if (document == null) {
				return al;
			}
			
			Element racine = document.getDocumentElement();
			NodeList nl = racine.getElementsByTagName("record");
			
			for (int i = 0; i < nl.getLength(); i++) {
				// getAttribute with "xml:id" reads the attribute by its qualified name.
				al.add(((Element) nl.item(i)).getAttribute("xml:id"));
			}
			return al;
		}
		
		// mise à jour de toutes les notices
		String xupdate = "";
		
		// Without ids, the target records are those where the property is missing or empty, and a
		// new element is inserted into each.
		if("".equals(search)){
			if(replaceHref == null || "".equals(replaceHref)){
				xupdate = "declare namespace xlink = \"http://www.w3.org/1999/xlink\";";
				xupdate = " for $property in /record";
				xupdate +="\n where (not($property/*[name() = $propriete]) or ($property/*[name() = $propriete]=''))";
				
				if(champ_utilisateur != null && !"".equals(champ_utilisateur)){
					xupdate += "\n let $update1 := if ($property/*[name() = $champUtilisateur]) then (update value $property/*[name() = $champUtilisateur] with $utilisateur)";
					xupdate += "\n else (update insert element {$champUtilisateur} {$utilisateur} into $property)";
				}
				
				if(champ_modification != null && !"".equals(champ_modification)){
					xupdate += "\n let $update2 := if ($property/*[name() = $champModification]) then (update value $property/*[name() = $champModification] with $dateModif)";
					xupdate += "\n else (update insert element {$champModification} {$dateModif} into $property)";
				}
				
				xupdate +="\n return update insert";
				xupdate += " element {$propriete} {$remplacement}";
				xupdate += " into $property";
				// The reply is ignored, and this branch ends with null.
				this.query(instance, base, chemin, xupdate, variables);
				
				return null;
			}
			
			// Same insertion, with an xlink:href attribute holding the link.
			xupdate = "declare namespace xlink = \"http://www.w3.org/1999/xlink\";";
			xupdate += "\n for $property in /record";
			xupdate +="\n where (not($property/*[name() = $propriete]) or ($property/*[name() = $propriete]=''))";
			
			if(champ_utilisateur != null && !"".equals(champ_utilisateur)){
				xupdate += "\n let $update1 := if ($property/*[name() = $champUtilisateur]) then (update value $property/*[name() = $champUtilisateur] with $utilisateur)";
				xupdate += "\n else (update insert element {$champUtilisateur} {$utilisateur} into $property)";
			}
			
			if(champ_modification != null && !"".equals(champ_modification)){
				xupdate += "\n let $update2 := if ($property/*[name() = $champModification]) then (update value $property/*[name() = $champModification] with $dateModif)";
				xupdate += "\n else (update insert element {$champModification} {$dateModif} into $property)";
			}
			
			xupdate +="\n return update insert";
			xupdate += " element {$propriete} {attribute xlink:href {$lien}, $remplacement}";
			xupdate += " into $property";
		}
		else {
			// With a search value and an empty replacement, every matching element is deleted. The
			// stamps go on its parent record through $property/.. .
			if("".equals(replace)){
				xupdate = "declare namespace xlink = \"http://www.w3.org/1999/xlink\";";
				
				xupdate =  " for $property in /record/*[name() = $propriete][. = $recherche]";
				
				if(champ_utilisateur != null && !"".equals(champ_utilisateur)){
					xupdate += "\n let $update1 := if ($property/../*[name() = $champUtilisateur]) then (update value $property/../*[name() = $champUtilisateur] with $utilisateur)";
					xupdate += "\n else (update insert element {$champUtilisateur} {$utilisateur} into $property/..)";
				}
				
				if(champ_modification != null && !"".equals(champ_modification)){
					xupdate += "\n let $update2 := if ($property/../*[name() = $champModification]) then (update value $property/../*[name() = $champModification] with $dateModif)";
					xupdate += "\n else (update insert element {$champModification} {$dateModif} into $property/..)";
				}
				
				xupdate +="\n return update delete $property";
				this.query(instance, base, chemin, xupdate, variables);
				
				return null;
			}
			else if(replaceHref == null || "".equals(replaceHref)){
				xupdate = "declare namespace xlink = \"http://www.w3.org/1999/xlink\";";
				
				xupdate =  " for $property in /record/*[name() = $propriete][. = $recherche]";
				
				if(champ_utilisateur != null && !"".equals(champ_utilisateur)){
					xupdate += "\n let $update1 := if ($property/../*[name() = $champUtilisateur]) then (update value $property/../*[name() = $champUtilisateur] with $utilisateur)";
					xupdate += "\n else (update insert element {$champUtilisateur} {$utilisateur} into $property/..)";
				}
				
				if(champ_modification != null && !"".equals(champ_modification)){
					xupdate += "\n let $update2 := if ($property/../*[name() = $champModification]) then (update value $property/../*[name() = $champModification] with $dateModif)";
					xupdate += "\n else (update insert element {$champModification} {$dateModif} into $property/..)";
				}
				
				xupdate +="\n return update replace $property with";
				xupdate += "\n   element {$propriete} {$remplacement}";
				this.update(instance, base, chemin, xupdate, variables);
				
				return null;
			}
			else {
				// Same replacement, with an xlink:href attribute added.
				xupdate = "declare namespace xlink = \"http://www.w3.org/1999/xlink\";";
				xupdate += "\n for $property in /record/*[name() = $propriete][. = $recherche]";
				
				if(champ_utilisateur != null && !"".equals(champ_utilisateur)){
					xupdate += "\n let $update1 := if ($property/../*[name() = $champUtilisateur]) then (update value $property/../*[name() = $champUtilisateur] with $utilisateur)";
					xupdate += "\n else (update insert element {$champUtilisateur} {$utilisateur} into $property/..)";
				}
				
				if(champ_modification != null && !"".equals(champ_modification)){
					xupdate += "\n let $update2 := if ($property/../*[name() = $champModification]) then (update value $property/../*[name() = $champModification] with $dateModif)";
					xupdate += "\n else (update insert element {$champModification} {$dateModif} into $property/..)";
				}
				
				xupdate +="\n return update replace $property with";
				xupdate += "\n   element {$propriete} {attribute xlink:href {$lien}, $remplacement}";
			}
		}
		// les deux cas avec xlink:href
		this.query(instance, base, chemin, xupdate, variables);
		return null;
	}
	
	/**
	 * Returns the xml:id of the target records. With an empty search these are records lacking the
	 * property; otherwise they are records with a child of that name equal to search. A null
	 * search takes the second branch, and a failed request gives an empty list.
	 */
	@Override
	public ArrayList<String> xqueryLotCount(String base, String chemin, String search, String property) {
		ArrayList<String> al = new ArrayList<String>();
		String xquery = "";
		
		if("".equals(search)){
			xquery =  "for $id in /record where not($id/*[name() = $propriete])";
			xquery += "\nreturn $id";
		}
		else {
			xquery += "/record[*[name() = $propriete] = $recherche]";
		}
		
		Document document = this.query(instance, base, chemin, xquery, "propriete", property, "recherche", search);
		if (document == null) {
			return al;
		}
		
		Element racine = document.getDocumentElement();
		NodeList nl = racine.getElementsByTagName("record");
		
		for (int i = 0; i < nl.getLength(); i++) {
			al.add(((Element) nl.item(i)).getAttribute("xml:id"));
		}
		return al;
	}

	/**
	 * Fire-and-forget POST of the XQuery; neither the status nor the body is read. The query text
	 * goes into CDATA unescaped, so it must not contain "]]>".
	 */
	@Override
	protected void update(String instance, String base, String chemin, String xquery, Object... variables) {
		// composer les paramètres
		String doc = "<query xmlns=\"http://exist.sourceforge.net/NS/exist\">";
		doc += "<text><![CDATA["+xquery+"]]></text>";
		doc += variables(variables);
		doc += "<properties>";
		doc += "<property name=\"indent\" value=\"yes\"/>";
		doc += "</properties>";
		doc += "</query>";

		// composer le chemin basé sur la BDD choisie
		String path = this.composePath(instance, base, chemin);
		
		// Created before the try so the finally block can always release its connection.
		PostMethod method = new PostMethod(path);
		try {
			// exécuter la requête
			HttpClient client = new HttpClient();
			// Credentials are attached to the client before the request is executed.
			this.auth(client);
			
			method.setRequestHeader("content-type", "text/xml; charset=UTF-8");
			method.setRequestBody(doc);
			
			client.executeMethod(method);
		}
		catch (Exception e) {
			System.out.println("REST: erreur d'accès à la ressource ou envois XQuery");
		} finally {
			method.releaseConnection();
		}
	}
	
	/**
	 * Same request as update, but only a 200 reply is parsed into a DOM; any other status or
	 * exception gives null. The warning suppression covers the deprecated setRequestBody(String)
	 * of commons-httpclient.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Document query(String instance, String base, String chemin, String xquery, Object... variables) {

		// composer les paramètres
		String doc = "<query xmlns=\"http://exist.sourceforge.net/NS/exist\">";
		doc += "<text><![CDATA["+xquery+"]]></text>";
		doc += variables(variables);
		doc += "<properties>";
		doc += "<property name=\"indent\" value=\"yes\"/>";
		doc += "</properties>";
		doc += "</query>";

		// composer le chemin basé sur la BDD choisie
		String path = this.composePath(instance, base, chemin);
		
		PostMethod method = new PostMethod(path);
		try {
			// exécuter la requête
			HttpClient client = new HttpClient();
			this.auth(client);
			
			method.setRequestHeader("content-type", "text/xml; charset=UTF-8");
			method.setRequestBody(doc);
			
			int statusCode = client.executeMethod(method);

			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}
			// parser les résultats récupérés
			return XML.string2Dom(method.getResponseBodyAsString());
		}
		catch (Exception e) {
			System.out.println("REST: erreur d'accès à la ressource ou envois XQuery");
			return null;
		} finally {
			method.releaseConnection();
		}
	}

	
	/**
	 * Returns the resource names of a collection. At a base root (empty chemin) it also adds the
	 * resources of each four-digit subcollection, which costs one extra listing request per
	 * subcollection.
	 */
	@Override
	public Collection<String> listResources(String base, String chemin) {
		ArrayList<String> list = new ArrayList<String>();
		try{
			String resource = null;
			
			Document document = this.getDoc(instance, base, chemin);
			Element racine = document.getDocumentElement();
			NodeList nlRacine = racine.getElementsByTagName("exist:collection");
			
			// ajouter les ressources du dossier
			NodeList nlCollection = ((Element) nlRacine.item(0)).getElementsByTagName("exist:resource");
			for (int j = 0; j < nlCollection.getLength(); j++) {
				resource = ((Element) nlCollection.item(j)).getAttribute("name");
				list.add(resource);
			}
			
			// si pas à la racine, ne pas aller explorer les sous-collections
			if (chemin != null && !chemin.equals("")) {
				return list;
			}
			
			String collection = null;
			
			
			// pour exploration des collection pour ajouter les notices dans la liste
			String resource2 = null;
			for (int j = 1; j < nlRacine.getLength(); j++) {
				// si le nom est numérique
				collection = ((Element) nlRacine.item(j)).getAttribute("name");
				// matches() needs the whole name, so exactly four digits qualify; "0012" does and
				// "config" does not.
				if (collection.matches("[0-9]{4}?")) {
					Document document2 = this.getDoc(instance, base, chemin + "/" + collection);
					Element racine2 = document2.getDocumentElement();
					NodeList nlRacine2 = racine2.getElementsByTagName("exist:collection");
					NodeList nlCollection2 = ((Element) nlRacine2.item(0)).getElementsByTagName("exist:resource");
					for (int jj = 0; jj < nlCollection2.getLength(); jj++) {
						resource2 = ((Element) nlCollection2.item(jj)).getAttribute("name");
						list.add(resource2);
					}					
				}
			}
			

			
			return list;
		}
		// si aucune ressource dans le répertoire courant
		catch (Exception e) {
			System.out.println("Erreur lors de la récupération des resources de la collection");
			return new ArrayList<String>(0);
		}
	}
	
	/**
	 * Lists child collection names. Below a base root all of them are kept, while at the root the
	 * four-digit record folders are hidden; root children "0000", "0001" and "config" give
	 * ["config"].
	 */
	@Override
	public Collection<String> listCollections(String base, String chemin) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			String collection = null;
			Document document = this.getDoc(instance, base, chemin);
			Element racine = document.getDocumentElement();
			NodeList nlRacine = racine.getElementsByTagName("exist:collection");
			for (int j = 1; j < nlRacine.getLength(); j++) {
				collection = ((Element) nlRacine.item(j)).getAttribute("name");
				
				if (chemin != null && !chemin.equals("")){
					list.add(collection);
				}
				else if (!collection.matches("[0-9]{4}?")) {
					list.add(collection);
				}
			}
			return list;
		} catch (Exception e) {
			System.out.println("Erreur lors de la récupération des sous-collections");
			return new ArrayList<String>(0);
		}
	}

	/**
	 * Returns a RestExistArraysList built with the base URL and credentials, filled with the names
	 * of the base's four-digit collections. A failure leaves it holding whatever was added before
	 * the error.
	 */
	@Override
	public XdbArraysList getBaseContentAsDocArraysList(String instance, String base) {
		
		String path = this.composePath(instance, base, "");
		
		RestExistArraysList raList = new RestExistArraysList(base, path, this.user, this.pass);
		
		try{
			Document document = this.getDoc(instance, base, "");
			Element racine = document.getDocumentElement();
			NodeList nlRacine = racine.getElementsByTagName("exist:collection");
			
			((Element) nlRacine.item(0)).getElementsByTagName("exist:resource");
			
			String collection = null;
			
			// For these two bases an empty entry is added first, ahead of any numbered folders.
			if(base.equals("Groupe") || base.equals("Utilisateur")){
				raList.add("");
			}
			// pour exploration des collection pour ajouter les notices dans la liste
			for (int j = 1; j < nlRacine.getLength(); j++) {
				// si le nom est numérique
				collection = ((Element) nlRacine.item(j)).getAttribute("name");

				if (collection.matches("[0-9]{4}?")) {
					raList.add(collection);
				}
			}
		}
		// si aucune ressource dans le répertoire courant
		catch (Exception e) {
			System.out.println("Erreur lors de la récupération des resources de la collection");
		}
		return raList;
	}

	/**
	 * Decided from the extension of the composed URL alone; the server is not contacted.
	 */
	@Override
	public boolean isCollection(String base, String chemin) {
		String path = this.composePath(instance, base, chemin);
		if (path.endsWith(".rng") || path.endsWith(".xml") || path.endsWith(".rdfs")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Gives 1000 times the number of child collections, counting every child and not only numeric
	 * ones. For example, children 0000, 0001 and 0002 make four exist:collection elements, so (4 -
	 * 1) * 1000 = 3000. A failed listing gives 0.
	 */
	@Override
	public int getNewId(String base){

		int nombreDeCollection = 0;
		
		try{
			Document document = this.getDoc(instance, base, "");
			Element racine = document.getDocumentElement();
			NodeList nlRacine = racine.getElementsByTagName("exist:collection");
		
			nombreDeCollection = (nlRacine.getLength() -1 ) * 1000;

		}catch (Exception e){
		}
		return nombreDeCollection;
	}
	
	@Override
	public String toString(){
		// Fixed label, the same for every instance.
		return "rest-exist xdb";
	}

	// les variables externes (nom, valeur ou tableau de valeurs...) dans la forme du POST d'eXist
	private static String variables(Object[] variables) {
		// The array holds name, value pairs, so its length must be even. A null value becomes one
		// empty string, a String[] becomes one sx:value per element, and any other type fails the
		// String cast. Names are inserted without escaping.
		String xml = "<variables>";
		for (int i = 0; i < variables.length; i += 2) {
			Object valeur = variables[i + 1] == null ? "" : variables[i + 1];
			xml += "<variable xmlns:sx=\"http://exist-db.org/xquery/types/serialized\"><qname><localname>" + variables[i] + "</localname></qname><sx:sequence>";
			for (String v : valeur instanceof String[] ? (String[]) valeur : new String[] { (String) valeur }) {
				xml += "<sx:value type=\"xs:string\">" + echapper(v) + "</sx:value>";
			}
			xml += "</sx:sequence></variable>";
		}
		return xml + "</variables>";
	}

	// représente une valeur textuelle dans une chaîne ou un constructeur XQuery
	private static String echapper(String valeur) {
		// Null passes through unchanged. Ampersand is replaced first so that the entities added
		// afterwards are not escaped again. Braces become character references so they stay
		// literal text inside a direct element constructor; for example, "a{b}" becomes
		// "a&#123;b&#125;".
		if (valeur == null) {
			return null;
		}
		return valeur.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;")
				.replace("{", "&#123;").replace("}", "&#125;");
	}

}
