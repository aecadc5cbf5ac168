/*
 * Sets up an embedded eXist database through the XML:DB API and runs parameterised XQuery reads
 * and updates against per-user documents and record bases. initInstance registers the driver with
 * DatabaseManager, so it has to run before the other methods. Each of those methods opens a
 * collection from composePath and the inherited instance, user and pass fields, then closes it in
 * a finally block. Favourite, format and batch methods build XQuery text and pass their values
 * through the shared query method, which binds them as external variables; listing methods treat
 * child collections named with four digits as part of the base level. Errors are printed and
 * swallowed, so callers get empty lists, null, -1 or the epoch date.
 */
package fr.quanenix.equipement.documentation.xdb.databases;

import fr.quanenix.equipement.documentation.xdb.databases.ArraysList.XdbArraysList;
import fr.quanenix.equipement.documentation.xdb.databases.ArraysList.XmldbExistArraysList;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.exist.xmldb.AbstractEXistResource;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XQueryService;

public abstract class XdbXmldbExist extends XdbXmldb {
    
    /**
     * Defaults for initInstance; each one is used only when the matching key is absent from the
     * Properties passed in. DRIVER also appears in the log messages.
     */
    private final static String DRIVER = "org.exist.xmldb.DatabaseImpl";
    private final static String CREATE_DATABASE = "true";
    private final static String CONFIGURATION = "xmldb/notix.xml";
    private final static String DATABASE_ID = "notix";
    private final static String USER = "admin";
    private final static String PASS = "admin";

    
    // ---------------------- UTILITAIRE ----------------------//
    @Override
    public void initInstance(Properties props) {
        
		
	    // Each setting takes the value from props when the key is present and otherwise falls back
	    // to the constant above.
	    String createDatabase = props.getProperty("create-database",CREATE_DATABASE);
		String configuration = props.getProperty("configuration",CONFIGURATION);
		String databaseId = props.getProperty("database-id",DATABASE_ID);
		String user = props.getProperty("user",USER);
		String pass = props.getProperty("pass",PASS);
		
		// The configuration value is relative and is resolved against the notix.home system
		// property. With the default value this gives notix.home, a separator, then
		// xmldb/notix.xml.
		configuration=System.getProperty("notix.home")+File.separatorChar+configuration;
		
		try {
			    Class<?> driverClass;
                driverClass = Class.forName(DRIVER);
                
			    // The driver is created by reflection from its class name and receives every
			    // setting before registration, so eXist reads them when it starts.
			    Database database = (Database) driverClass.newInstance();
			    database.setProperty("create-database", createDatabase);
			    database.setProperty("configuration", configuration);
			    database.setProperty("database-id",databaseId);
                database.setProperty("user", user);
                database.setProperty("pass", pass);

                // Registration has to happen before any DatabaseManager.getCollection call, here
                // or in the other methods, because those calls go through the registered driver.
                DatabaseManager.registerDatabase(database);
                Database d = null;
                // Uses composePath with an empty base and chemin and drops its first six
                // characters, which gives the collection path that the Database object expects
                // directly.
                String path = composePath(instance,"","").substring(6);
                // Finds the registered database whose name equals databaseId. If none matches, d
                // stays null and the getCollection call throws, which the catch below reports.
                Database[] databases = DatabaseManager.getDatabases();
                for (int i = 0; i < databases.length; i++)
                    if(databases[i].getName().equals(databaseId)){
                        d=databases[i];
                        break;
                    }
                
                // Opening and closing the instance collection at once checks that it can be
                // reached. The local user and pass used here hide the inherited fields that the
                // other methods use.
                Collection col = d.getCollection(path,user, pass);
                col.close();
                System.out.print("pilote :'"+DRIVER+"', ");
                System.out.println("paramètres: {create-database :"+createDatabase+"; configuration :" + configuration+"; database-id :"+databaseId+"}");
            } catch (Exception e) {
                System.out.println("Erreur lors du chargement du driver 'org.exist.xmldb.DatabaseImpl'");
                e.printStackTrace();
            }
    }
    
    /**
     * Branches are tested in order: add, when both query and ajouter are non-blank; otherwise
     * remove, when supprimer is non-blank; otherwise clear all, when effacer is non-null, whatever
     * its content. If none apply, nothing happens.
     */
    @Override
    public void xqueryFavori(String chemin, String query, String ajouter, String supprimer, String effacer, String utilisateur, String lucene, String count, String baseCible, String base) {
        String xquery = "";
        if ( (query!=null && !"".equals(query.trim())) && (ajouter!=null && !"".equals(ajouter.trim())) ){
                // Double quotes in lucene are percent-encoded before binding, so a value like a"b
                // is stored as a%22b inside the lucene attribute.
                if(lucene.indexOf("\"")!=-1){
                    lucene=lucene.replaceAll("\"","%22");
                }
                
                // Works on the root element of the document named after the user, so user jdoe
                // targets jdoe.xml within the collection chosen by base and chemin.
                xquery += "let $record := doc(concat($utilisateur, '.xml'))/*";
                xquery += "\n ,  $xml := <favori lucene=\"{$lucene}\" count=\"{$count}\" query=\"{$query}\" base=\"{$baseCible}\">{$ajouter}</favori>";
                // A favourite whose text equals ajouter is replaced in place, so the same text
                // never appears twice.
                xquery += "\n return if ($record/favori[. = $ajouter])";
                xquery += "\n then update replace $record/favori[. = $ajouter] with $xml";
                // A new favourite goes before the first existing one, keeping the newest first; a
                // user with no favourites gets it appended to the root.
                xquery += "\n else if ($record/favori) then update insert $xml preceding $record/favori[1]";
                xquery += "\n else update insert $xml into $record\t";
                
                query(instance, base, chemin, xquery, "utilisateur", utilisateur, "lucene", lucene, "count", count, "query", query, "baseCible", baseCible, "ajouter", ajouter);
                System.out.println(xquery);
        }else if (supprimer!=null && !"".equals(supprimer.trim())){
                xquery += "let $record := doc(concat($utilisateur, '.xml'))/*";
                xquery += "\n return update delete $record/favori[.=$supprimer]";
                query(instance, base, chemin, xquery, "utilisateur", utilisateur, "supprimer", supprimer);
        }else if (effacer!=null){
            xquery += "update delete doc(concat($utilisateur, '.xml'))/*/favori";
            query(instance, base, chemin, xquery, "utilisateur", utilisateur);
        }   
    }
    
    /**
     * Handles only the actions "supprimer" and "modifier"; any other action value, or null, does
     * nothing.
     */
    @Override
    public void xqueryFormat(String chemin,
            String action, String baseCible, String base, String type, String name,
            String newName, String csv, String utilisateur){
        
        // Deletion needs name, base and type to all match, so formats with the same name under
        // another base or type are kept.
        if ("supprimer".equals(action)){
            String query = "";
            query += "let $record := doc(concat($utilisateur, '.xml'))/*";
            query += "\n  return update delete $record/format[@name = $name][@base = $baseCible][@type = $type]";
            query(instance, base, chemin, query, "utilisateur", utilisateur, "name", name, "baseCible", baseCible, "type", type);
        }else  if ("modifier".equals(action)){
            String query = "";
            query += "let $record := doc(concat($utilisateur, '.xml'))/*";
            query += "\n ,  $xml := <format base=\"{$baseCible}\" type=\"{$type}\"";
            query += " name=\"{$newName}\"";
            query += ">{$csv}</format>";
            query += "\n return";
            // If the named format exists, it is replaced in place and keeps its position.
            query += "\n    if ($record/format[@name = $name][@base = $baseCible][@type = $type])";
            query += "\n    then update replace $record/format[@name = $name][@base = $baseCible][@type = $type] with $xml";
            // Otherwise the new format goes after the last one with the same base and type.
            // Failing that, it goes after the last one with the same base, and failing both it is
            // appended to the root. Formats thus stay grouped by base, then by type within a base.
            query += "\n    else if ($record/format[@base = $baseCible][@type = $type])";
            query += "\n    then update insert $xml following $record/format[@base = $baseCible][@type = $type][position() = last()]";
            query += "\n    else if ($record/format[@base = $baseCible])";
            query += "\n    then update insert $xml following $record/format[@base = $baseCible][position() = last()]";
            query += "\n    else update insert $xml into $record";
          
            System.out.println(query);
            query(instance, base, chemin, query, "utilisateur", utilisateur, "name", name, "baseCible", baseCible, "type", type, "newName", newName, "csv", csv);
        }
    }
    
    /**
     * Runs a batch edit of one property. With idCsv set, it touches only the listed records of
     * /db/base and returns their ids; without it, it scans every /record in the target and returns
     * null. An empty search means the value is added where the property is missing; a non-empty
     * search edits the children whose text equals it.
     */
    @Override
    public ArrayList<String> xqueryLot(String chemin, String replaceHref, String property, String replace, String search, String base, String idCsv, String champ_utilisateur, String champ_modification, String dateModif, String utilisateur) {
        
        // les valeurs sont liées comme variables externes ; $ids reçoit les identifiants de la liste 'id1', 'id2'...
        Object[] variables = { "ids", idCsv == null ? null : idCsv.replaceAll("[\"'\\s]", "").split(","), "propriete", property,
                "recherche", search, "remplacement", replace, "lien", replaceHref, "champUtilisateur", champ_utilisateur,
                "champModification", champ_modification, "utilisateur", utilisateur, "dateModif", dateModif };
        // For example, an idCsv of 'a1', 'b2' loses its quotes and spaces, becomes a1,b2, and is
        // bound as the two-item sequence a1, b2.
        if (idCsv != null) {
            String xupdate = "";

            xupdate += "declare namespace xlink = \"http://www.w3.org/1999/xlink\";";
            // The base name is placed directly into the collection path, while every other value
            // reaches the query as a bound variable.
            xupdate += "\n for $id in $ids";
                                   
            // With no search text, a new element named after the property is inserted into each
            // listed record, with an xlink:href attribute when replaceHref is non-empty.
            if ("".equals(search)) {
                if (replaceHref != null && !"".equals(replaceHref)) {
                    xupdate += "\nlet $update2 := update insert element {$propriete} {attribute xlink:href {$lien}, $remplacement} into collection(\"/db/" + base + "\")//fn:id($id)";
                } else {
                    xupdate += "\nlet $update1 := update insert element {$propriete} {$remplacement} into collection(\"/db/" + base + "\")//fn:id($id)";
                }
            } else {
                // The href of each matching child is updated first. Then an empty replace deletes
                // those children, and any other replace sets their text to it.
                if (replaceHref != null && !"".equals(replaceHref)) {
                    xupdate += "\nlet $update2 := update value collection(\"/db/" + base + "\")//fn:id($id)/*[name() = $propriete][. = $recherche]/@xlink:href with $lien";
                }
                
                // Because the text rewrite or delete is applied after the href update, the href
                // change still lands on the elements that matched before their text changed.
                if ("".equals(replace)){
                    xupdate += "\nlet $update2 := update delete collection(\"/db/" + base + "\")//fn:id($id)/*[name() = $propriete][. = $recherche]";
                } else {
                    xupdate += "\nlet $update2 := update value collection(\"/db/" + base + "\")//fn:id($id)/*[name() = $propriete][. = $recherche] with $remplacement";
                }
            }
            
            // When a user field name is given, that field is set to utilisateur if the record has
            // it and inserted otherwise; the modification-date field below follows the same rule.
            if(champ_utilisateur!= null && !"".equals(champ_utilisateur)){
                xupdate += "\n let $update3 := if (collection(\"/db/" + base + "\")//fn:id($id)/*[name() = $champUtilisateur])"
                        + " then (update value collection(\"/db/" + base + "\")//fn:id($id)/*[name() = $champUtilisateur] with $utilisateur)";
                xupdate += "\n else (update insert element {$champUtilisateur} {$utilisateur} into collection(\"/db/" + base + "\")//fn:id($id))";
            }
            
            
            if(champ_modification!= null && !"".equals(champ_modification)){
                xupdate += "\n let $update4 := if (collection(\"/db/" + base + "\")//fn:id($id)/*[name() = $champModification])"
                        + " then (update value collection(\"/db/" + base + "\")//fn:id($id)/*[name() = $champModification] with $dateModif)";
                xupdate += "\n else (update insert element {$champModification} {$dateModif} into collection(\"/db/" + base + "\")//fn:id($id))";
            }
                // Returning each edited record lets the caller collect the ids of the documents
                // that were actually found.
                xupdate += "\nreturn collection(\"/db/" + base + "\")//fn:id($id)";
            
            ResourceIterator resourceIterator = this.query(instance, base, chemin, xupdate, variables);

            ArrayList<String> al = new ArrayList<String>();

            Resource res = null;
            String id="";
            try{
                // If query returned null, the exception from this loop is caught and an empty list
                // is returned.
                while (resourceIterator.hasMoreResources()) {
                    res = resourceIterator.nextResource();
                    id =res.getId();
                    // Resource ids are cut at ".xml", so 0042.xml becomes 0042. An id without
                    // ".xml" throws here, which ends the loop and keeps the ids gathered so far.
                    al.add(id.substring(0,id.indexOf(".xml")));
                }
            } catch (Exception e) {
                System.out.println("Erreur Traitement par lot");
                e.printStackTrace();
            }
            
            return al;
        } else {

            // Without ids, the query runs against every /record in the resource or collection
            // chosen by chemin, with no id filter.
            String xupdate = "";

            // With no search text, only records that lack the property or hold it empty get the
            // new element, so records that already have a value are left alone.
            if ("".equals(search)) {
                if(replaceHref == null || "".equals(replaceHref)){
                    xupdate += "declare namespace xlink = \"http://www.w3.org/1999/xlink\";";
                    xupdate  = " for $property in /record";
                    // The optional user and date updates are bound with let inside the same for,
                    // so they run once for each record that passes the where clause.
                    xupdate += "\n where (not($property/*[name() = $propriete]) or ($property/*[name() = $propriete]=''))";
                    
                    if(champ_utilisateur!= null && !"".equals(champ_utilisateur)){
                        xupdate += "\n let $update1 := if ($property/*[name() = $champUtilisateur])"
                                + " then (update value $property/*[name() = $champUtilisateur] with $utilisateur)";
                        xupdate += "\n else (update insert element {$champUtilisateur} {$utilisateur} into $property)";
                    }
                    
                    
                    if(champ_modification!= null && !"".equals(champ_modification)){
                        xupdate += "\n let $update2 := if ($property/*[name() = $champModification])"
                                + " then (update value $property/*[name() = $champModification] with $dateModif)";
                        xupdate += "\n else (update insert element {$champModification} {$dateModif} into $property)";
                    }
                        
                    // The inserted element takes its name from the propriete variable and its text
                    // from remplacement.
                    xupdate += "\n return update insert";
                    xupdate += " element {$propriete} {$remplacement}";
                    xupdate += " into $property";
                    query(instance, base, chemin, xupdate, variables);
                } else {
                    xupdate += "declare namespace xlink = \"http://www.w3.org/1999/xlink\";";
                    xupdate += "\n for $property in /record";
                    xupdate += "\n where (not($property/*[name() = $propriete]) or ($property/*[name() = $propriete]=''))";
                   
                    if(champ_utilisateur!= null && !"".equals(champ_utilisateur)){
                        xupdate += "\n let $update1 := if ($property/*[name() = $champUtilisateur])"
                                + " then (update value $property/*[name() = $champUtilisateur] with $utilisateur)";
                        xupdate += "\n else (update insert element {$champUtilisateur} {$utilisateur} into $property)";
                    }
                    
                    if(champ_modification!= null && !"".equals(champ_modification)){
                        xupdate += "\n let $update2 := if ($property/*[name() = $champModification])"
                                + " then (update value $property/*[name() = $champModification] with $dateModif)";
                        xupdate += "\n else (update insert element {$champModification} {$dateModif} into $property)";
                    }
                    
                    
                    xupdate += "\n return update insert";
                    xupdate += " element {$propriete} {attribute xlink:href {$lien}, $remplacement}";
                    xupdate += " into $property";
                    query(instance, base, chemin, xupdate, variables);
                }
            } else {
                // With search text and an empty replace, every child that matches the property and
                // text is deleted.
                if("".equals(replace)){
                    xupdate += "declare namespace xlink = \"http://www.w3.org/1999/xlink\";";
                    // Here each $property is the matching child and not the record, so the user
                    // and date fields are reached through the parent step /.. .
                    xupdate  = " for $property in /record/*[name() = $propriete][. = $recherche]" ;
                    
                    if(champ_utilisateur!= null && !"".equals(champ_utilisateur)){
                        xupdate += "\n let $update1 := if ($property/../*[name() = $champUtilisateur])"
                                + " then (update value $property/../*[name() = $champUtilisateur] with $utilisateur)";
                        xupdate += "\n else (update insert element {$champUtilisateur} {$utilisateur} into $property/..)";
                    }
                    
                    
                    if(champ_modification!= null && !"".equals(champ_modification)){
                        xupdate += "\n let $update2 := if ($property/../*[name() = $champModification])"
                                + " then (update value $property/../*[name() = $champModification] with $dateModif)";
                        xupdate += "\n else (update insert element {$champModification} {$dateModif} into $property/..)";
                    }
                    
                    // The user and date updates run before the delete in each iteration, so the
                    // parent is still reachable when they apply.
                    xupdate += "\n return update delete $property";
                    query(instance, base, chemin, xupdate, variables);
                    
                } else {
                    if(replaceHref == null || "".equals(replaceHref)){
                        xupdate += "declare namespace xlink = \"http://www.w3.org/1999/xlink\";";
                        xupdate  = " for $property in /record/*[name() = $propriete][. = $recherche]" ;
                        
                        if(champ_utilisateur!= null && !"".equals(champ_utilisateur)){
                            xupdate += "\n let $update1 := if ($property/../*[name() = $champUtilisateur])"
                                    + " then (update value $property/../*[name() = $champUtilisateur] with $utilisateur)";
                            xupdate += "\n else (update insert element {$champUtilisateur} {$utilisateur} into $property/..)";
                        }
                        
                        if(champ_modification!= null && !"".equals(champ_modification)){
                            xupdate += "\n let $update2 := if ($property/../*[name() = $champModification])"
                                    + " then (update value $property/../*[name() = $champModification] with $dateModif)";
                            xupdate += "\n else (update insert element {$champModification} {$dateModif} into $property/..)";
                        }
                        
                        // A non-empty replace swaps the matching element for a new element with
                        // the same name and the new text, with an xlink:href attribute added in
                        // the branch below.
                        xupdate += "\n return update replace $property with";
                        xupdate += "\n   element {$propriete} {$remplacement}";
                        query(instance, base, chemin, xupdate, variables);
                    } else {
                        xupdate += "declare namespace xlink = \"http://www.w3.org/1999/xlink\";";
                        xupdate += "\n for $property in /record/*[name() = $propriete][. = $recherche]" ;
                        
                        if(champ_utilisateur!= null && !"".equals(champ_utilisateur)){
                            xupdate += "\n let $update1 := if ($property/../*[name() = $champUtilisateur])"
                                    + " then (update value $property/../*[name() = $champUtilisateur] with $utilisateur)";
                            xupdate += "\n else (update insert element {$champUtilisateur} {$utilisateur} into $property/..)";
                        }
                        
                        if(champ_modification!= null && !"".equals(champ_modification)){
                            xupdate += "\n let $update2 := if ($property/../*[name() = $champModification])"
                                    + " then (update value $property/../*[name() = $champModification] with $dateModif)";
                            xupdate += "\n else (update insert element {$champModification} {$dateModif} into $property/..)";
                        }
                        
                        xupdate += "\n return update replace $property with";
                        xupdate += "\n   element {$propriete} {attribute xlink:href {$lien}, $remplacement}";
                        query(instance, base, chemin, xupdate, variables);
                    }
                }
            }
        }
        
        // Only the idCsv branch returns ids; both edit-all branches end here.
        return null;
    }
    
    
    /**
     * Returns the ids of records that would be affected by a batch edit of property. With an empty
     * search these are records lacking the property; otherwise they are records with a child of
     * that name whose text equals search.
     */
    @Override
    public ArrayList<String> xqueryLotCount(String base, String chemin, String search, String property) {
        String xquery = "";
        
        if ("".equals(search)){
            xquery = "for $id in /record where not($id/*[name() = $propriete])";
            xquery += "\nreturn $id";
        } else{
            xquery += "/record[*[name() = $propriete] = $recherche]";
        }
           
        ResourceIterator resourceIterator = this.query(instance, base, chemin, xquery, "propriete", property, "recherche", search);
        ArrayList<String> al = new ArrayList<String>();
        Resource res = null;
        try{
            while (resourceIterator.hasMoreResources()) {
                res = resourceIterator.nextResource();
                String id = res.getId();
                // The id is cut at its last dot, so 1000.xml gives 1000. If query returned null,
                // the exception is caught and the list stays empty.
                id = id.substring(0, id.lastIndexOf('.'));
                al.add(id);
            }
        } catch (Exception e) {
            System.out.println("ERREUR: xqueryLotCount() XMLDB");
            e.printStackTrace();
        }
        
        return al;
    }

    /**
     * Shared runner for every query in this class. variables alternate name and value, each value
     * being a String, a String[] or null. The query runs against one resource when chemin names
     * one, and against the whole collection otherwise.
     */
    @Override
    protected ResourceIterator query(String instance, String base, String chemin, String xquery, Object... variables) {
        ResourceSet result = null;
        Collection col = null;
        // getResource decides the mode: a non-null name limits the query to that document, and
        // null queries every document in the collection.
        String resource = getResource(chemin);
        try {
            // Uses the inherited user and pass fields, which are separate from the locals in
            // initInstance.
            col = DatabaseManager.getCollection(composePath(instance, base, chemin), user, pass);
            
            XQueryService xqService = (XQueryService) col.getService("XQueryService", "1.0");
            xqService.setProperty("indent", "yes");
            // variables externes : nom, valeur, nom, valeur... liées comme séquences de chaînes ; eXist
            // y développe les références d'entités, & s'écrit donc &amp;
            for (int i = 0; i < variables.length; i += 2) {
                // A null value is bound as the empty string, so XQuery comparisons against it
                // match empty text instead of failing on an unbound variable.
                Object valeur = variables[i + 1] == null ? "" : variables[i + 1];
                String[] valeurs = valeur instanceof String[] ? ((String[]) valeur).clone() : new String[] { (String) valeur };
                for (int j = 0; j < valeurs.length; j++) {
                    valeurs[j] = valeurs[j].replace("&", "&amp;");
                }
                xqService.declareVariable((String) variables[i], valeurs);
            }

            // queryResource scopes the context to the single named document, so paths like /record
            // or the user-document root refer to that document only.
            if (resource != null){
                result = xqService.queryResource(resource, xquery);
            }else{
                result = xqService.query(xquery);
            }
        } catch (Exception e) {
            System.out.println("XMLDB: erreur d'accès à la ressource ou envois XQuery");
            e.printStackTrace();
        } finally {
            close(col);
        }
        // If the query failed, result is still null and this call throws; the catch turns that
        // into a null return for the caller.
        try {
            return result.getIterator();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns the eXist modification time of the resource named by chemin. The epoch, new Date(0),
     * is returned when chemin names no resource, when the resource is not an eXist resource, or on
     * error.
     */
    @Override
    public Date getLastModificationTime(String base, String chemin) {
        String resource = getResource(chemin);
        String path = composePath(instance, base, chemin);

        Collection col = null;
        try {
            col = DatabaseManager.getCollection(path, user, pass);
            // Only an eXist resource exposes its modification time, so other XMLResource kinds
            // also fall through to the epoch value.
            if(resource != null) {
                XMLResource res = (XMLResource) col.getResource(resource);
                if(res instanceof AbstractEXistResource) {
                    return ((AbstractEXistResource)res).getLastModificationTime();
                }
            }
        } catch (XMLDBException e) {
            e.printStackTrace();
        } finally {
            close(col);
        }
        // Date(0) is 1 January 1970 UTC, which sorts before any real modification time.
        return new Date(0);
    }
    
    /**
     * Lists the child collection names below base and chemin, and returns an empty list on any
     * error, including a collection that does not exist.
     */
    @Override
    public java.util.Collection<String> listCollections(String base, String chemin) {
        Collection collection = null;
        try {
            collection = DatabaseManager.getCollection(composePath(instance, base, chemin),user, pass);
            
            String childColl[] = collection.listChildCollections();
            
            ArrayList<String> children = new ArrayList<String>();
            for (int i = 0; i < childColl.length; i++) {
                // Inside a sub-path every child is listed. At base level, names of exactly four
                // digits such as 0001 are hidden, because listResources treats them as part of the
                // base.
                if(chemin != null && !chemin.equals("") )
                    children.add(childColl[i]);
                else
                    if(!childColl[i].matches("[0-9]{4}?"))
                        children.add(childColl[i]);
            }

            return children;
            
        } catch (Exception e) {
            System.out.println("Erreur lors de la récupération des sous-collections");
            return new ArrayList<String>(0);
        } finally {
            close(collection);
        }
    }
    
    /**
     * Lists document names under base and chemin. At base level it also includes the documents of
     * each four-digit child collection, so callers see one flat list.
     */
    @Override
    public java.util.Collection<String> listResources(String base, String chemin) {
        Collection collection = null;
        try {
            collection = DatabaseManager.getCollection(composePath(instance, base, chemin),user, pass);
            
            if(collection != null){
                String childRes[] = collection.listResources();
                ArrayList<String> children = new ArrayList<String>(childRes.length);
                for (int i = 0; i < childRes.length; i++) {
                    children.add(childRes[i]);
                }
                
                // A non-empty chemin returns only the documents of that collection, without
                // looking into children.
                if(chemin != null && !chemin.equals("") )
                    return children;
                else {
                    // For example, a base holding a.xml with child 0001 holding 1000.xml, plus
                    // child misc, yields a.xml then 1000.xml, and misc is skipped.
                    String childColl[] = collection.listChildCollections();
                    for (int i = 0; i < childColl.length; i++) {
                        if(childColl[i].matches("[0-9]{4}?"))
                        {
                            Collection childCollection = collection.getChildCollection(childColl[i]);
                            String childCollectionResource[] = childCollection.listResources();
                            for (int ii = 0; ii < childCollectionResource.length; ii++) {
                                children.add(childCollectionResource[ii]);
                            }
                            // Each four-digit child is closed once its names are read; the parent
                            // is closed in the finally block.
                            close(childCollection);
                        }
                    }
                    return children;
                }
            }
        } catch (Exception e) {
            System.out.println("[XdbXmldbExist-listResources] Erreur lors de la création de la liste des ressources");
        } finally {
            close(collection);
        }
        return new ArrayList<String>(0);
    }
  
    /**
     * Picks a new numeric id for base as a multiple of 1000, starting from the child collection
     * count times 1000. It moves up by 1000 while a child collection already carries the number
     * i/1000, and returns -1 if the collection cannot be opened.
     */
    @Override
    public int getNewId(String base){
        int i=-1;
        Collection collection = null;
        try {
            collection = DatabaseManager.getCollection(composePath(instance, base, ""),user, pass);

            // For example, with children 0 and 2, i starts at 2000.
            i = collection.getChildCollectionCount()*1000;
            boolean exists = true;
            String collections[] = collection.listChildCollections();
            // The scan repeats until a full pass finds no clash. In the example, child 2 clashes,
            // so i moves to 3000; the next pass finds no child 3 and the method returns 3000.
            while(exists)
            {
                exists = false;
                for (int j=0;j<collections.length;j++)
                {
                    String collectionName = collections[j];
                    try {
                        // Names that do not parse as integers throw and are skipped, so only
                        // numeric children can clash.
                        if(Integer.valueOf(collectionName).intValue()==i/1000) {
                            exists = true;
                            i += 1000;
                        }
                    } catch(Exception ee) {}
                }
            }
        } catch (Exception e) {
        } finally {
            close(collection);
        }
        return i;
    }
    
    
    /**
     * Builds a list of the document groups of a base: the four-digit child collections, each given
     * by name relative to the base path. The credentials are passed to the list so it can open
     * them itself.
     */
    @Override
    public XdbArraysList getBaseContentAsDocArraysList(String instance, String base) {
        String path = composePath(instance, base, "");
        XmldbExistArraysList xaList = new XmldbExistArraysList(base, path, user, pass);
        Collection collection = null;
        try {
            collection = DatabaseManager.getCollection(path, user, pass);
            
            // Il existe des documents directement en base Utilisateur et Groupe.
            if(base.equals("Groupe") || base.equals("Utilisateur"))
            {
                // The empty name comes before any four-digit name, so for these two bases the
                // documents stored directly in the base come first.
                xaList.add("");
            }
            
                    
            String childColl[] = collection.listChildCollections();
            for (int i = 0; i < childColl.length; i++) {
                // The same exactly-four-digit test as in listCollections and listResources, so all
                // three methods agree on which children count as the base level.
                if(childColl[i].matches("[0-9]{4}?"))
                {
                    xaList.add(childColl[i]);
                }
            }
            
        } catch (Exception e) {
            System.out.println("[XdbXmldbExist - getBaseContentAsDocArraysList] : Erreur lors de la création de la liste des collections");
        } finally {

            // The collection is closed directly here instead of through close(), and a failure to
            // close is only printed, so the list built so far is still returned.
            if (collection != null) {
                try {
                    collection.close();
                } catch (XMLDBException e) {
                    e.printStackTrace();
                }
            }
        }
        return xaList;
    }
    
}
