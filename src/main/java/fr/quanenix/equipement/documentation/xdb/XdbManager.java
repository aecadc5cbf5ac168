package fr.quanenix.equipement.documentation.xdb;

import fr.quanenix.equipement.documentation.xdb.databases.ArraysList.XdbArraysList;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/***********************************************************************************
 * Gestionnaire d'une base XML Native (Xdb); C'est le seul objet qui intéragit avec
 * implémentation de <code>Xdb</code>; <br/><br/>Dans la plupart des cas,il faut
 * créer une instance (éphémère) de <code>XdbManager</code> dans chaque méthode (ou
 * programmes/servlets)qui a besoin d'accéder a la base.La plupart des méthodes qu'il
 * propose sont les mêmes que dans <code>Xdb</code> (à une conversion près).<br/><br/> 
 *  Il faut au préalable fixer les informations sur l'instance à l'aide de la méthode 
 *  <code>initXDBs</code>.
 */
public class XdbManager {

	private Xdb xdb 	= null;
	private String instance = null;
	private String base 	= null;
	private String url 	= null;
	private String user  	= null;
	private String pass  	= null;
	private String classe	= null;	
	private static TreeMap<String, TreeMap<String, String>> notixBaseList= null;
	public static TreeMap<String, TreeMap<String, String>> notixInstanceList = null;
	public static TreeMap<String, Document> notixBaseRdfs = null;		//RDFS de toutes les bases
	public static TreeMap<String, Long> notixBaseRdfsLastMod = null;	//Date de dernière mise à jour du RDFS (clé = nom de la base)
	public static String DEFAULT = "notix";	//Nom de l'instance par défaut
	
	public static void resetStatics(){
		notixBaseList = null;
		notixInstanceList = null;
		notixBaseRdfs = null;
		notixBaseRdfsLastMod = null;
		DEFAULT = "notix";
	}
	/********************************************************************************
	 * Constructeur (éphémère) ne prenant aucun argument. La base vaudra "" et l'instance
	 * sera l'instance par défaut.
	 ********************************************************************************/	
	public XdbManager (){
		// Delegates with an empty base name, so the single-argument constructor always takes its
		// default-instance branch and the manager is bound to the DEFAULT instance with base "".
		this("");
	}	
	
	/****************************************************************************
	 * Constructeur (éphémère facilitant l'utilisation de la classe sans avoir à
	 * fixer toutes les propriétés de la base. Il va aller chercher les informations
	 * correspondant à la base. Ce constructeur permet d'éviter la répétitions des
	 * valeurs en cas de modification.
	 * @param base Nom de la base pour laquelle on veur créer l'objet.
	 ****************************************************************************/	
	public XdbManager(String base){
		// Taken only when the base was registered by initXDBs or createDb; any other name,
		// including an unknown one, falls back silently to the default instance instead of
		// failing.
		if (base != null && !base.equals("") && getNotixBaseDefinition(base) != null && !getNotixBaseDefinition(base).equals("")){
			//On copie les attributs de l'instance ds la TreeMap notixBaseList)
			TreeMap<String, String> baseMap = notixBaseList.get(base);
			
			this.base		= base;
			this.instance 	= baseMap.get("instance");
			this.url 		= baseMap.get("url");
			this.user 		= baseMap.get("user");
			this.pass 		= baseMap.get("pass");
			this.classe 	= baseMap.get("class");
			// getXdb returns null when the implementation class cannot be loaded or constructed,
			// so every later instance method would then throw a NullPointerException on xdb.
			this.xdb 		= getXdb(this.classe, this.instance, this.url, this.user, this.pass);
		}
		else{
			//On utilise l'instance par défaut
			TreeMap<String, String> instanceMap = notixInstanceList.get(DEFAULT);
			
			// The empty base name makes the RDFS cache key "" and the RDFS document name "_.rdfs"
			// for a default-instance manager.
			this.base		= "";
			this.instance 	= DEFAULT;
			this.url 		= instanceMap.get("url");
			this.user 		= instanceMap.get("user");
			this.pass 		= instanceMap.get("pass");
			this.classe 	= instanceMap.get("class");
			this.xdb 		= getXdb(this.classe, this.instance, this.url, this.user, this.pass);
		}
	}

	/*****************************************************************************************
	 * Initialise les spécifications des instances définies dans le fichier de configuration
	 * XDBConfig.xml et créé une table contenant les bases correspondantes.
	 * Cette méthode recherche la propriété système <code>notix.home</code>qui correspond
	 * au répertoire dans lequels se trouvent le fichier de configuration 
	 * <code>XDBConfig.xml</code>et la base de donnée eXist.
	 *  
	 * Pour effectuer les traitements, cette méthode utilise automatiquement la classe 
	 * fille de <code>Xdb</code> appropriée et l'instancie.<br/><br/> Une instance
	 * de <code>XdbManager</code> peut ensuite être créée. 
	 *****************************************************************************************/
	public static synchronized void initXDBs(){

		//Classe d'implémentation et url du système
		String 	xdbClass		= null;
		String 	xdbUrl		= null;
		//Informations de l'instance
		Element xdbInstance;
		NodeList xdbInstances;
		String 	instName		= null;	//Nom de l'instance
		String 	instUser		= null;	//Login utilisateur de l'instance
		String 	instPass		= null;	//Mot de passe de l'utilisateur
		Xdb 	xdbImpl 		= null;	//Code d'accès à la base qui va être chargé
		
		System.out.println(); 
		System.out.println("-------------------------------------------------------------");
		System.out.println(" INIT: XDBConfig.xml");	
		System.out.println("-------------------------------------------------------------");

		//Préparation de la structure de données qui reçoit les informations 
		notixBaseList = new TreeMap<String, TreeMap<String, String>>(); //<Nom de la base, données de la base>
		notixInstanceList = new TreeMap<String, TreeMap<String, String>>(); //<Nom de l'instance, données de l'instance>
		notixBaseRdfs = new TreeMap<String, Document> (); //<Nom de la base, Template>
		notixBaseRdfsLastMod = new TreeMap<String, Long> ();
		try {
			//Recherche du fichier de configuration
			DocumentBuilderFactory fabrique; //Fabrique de constructeur de documents
			DocumentBuilder constructeur; //Analyseur de document XML
			Document doc; //Objet qui représente le document
			File f; //Objet File, param du constructeur doc
			// When notix.home is set, the configuration is read from that directory and exist.home
			// is pointed at its xmldb subdirectory; this property must be set before the eXist
			// implementation starts in initInstance below. Without notix.home, XDBConfig.xml is
			// resolved against the working directory.
			if (System.getProperty("notix.home") != null && !System.getProperty("notix.home").equals("")) {
				f = new File(System.getProperty("notix.home") + File.separatorChar + "XDBConfig.xml");
            System.setProperty("exist.home", System.getProperty("notix.home") + File.separatorChar + "xmldb");
         } else {
				f = new File("XDBConfig.xml");
			} 
			fabrique = DocumentBuilderFactory.newInstance();
			//Pas de résolution d'entités externes
			fabrique.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fabrique.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fabrique.setExpandEntityReferences(false);
			constructeur = fabrique.newDocumentBuilder();
			doc = constructeur.parse(f);
			
			//Extraction des informations (NodeList)
			NodeList xdbSystems = doc.getElementsByTagName("xdb-system"); //on cherche tous les éléments xdb-system
			//Parcours des noeuds "xdb-system"
			for (int i = 0; i < xdbSystems.getLength(); i++) {
				
				Element xdbSystem = (Element) xdbSystems.item(i); //On place le noeud courant dans "system"
				xdbClass = xdbSystem.getAttribute("class"); //On récupère la valeur de l'attribut
				
				xdbUrl = xdbSystem.getAttribute("url");
				
				//Extraction des instances contenues ds l'élément "xdb-system" courant
				xdbInstances = xdbSystem.getElementsByTagName("xdb-instance");
				
				//Parcours des éléments trouvés dans le noeud "instances"
				for (int j = 0; j < xdbInstances.getLength(); j++) {
					TreeMap<String, String> instance = new TreeMap<String, String>(); //un nouvel objet TreeMap
					xdbInstance = (Element) xdbInstances.item(j);	//Accès à la définition de l'instance courante
					instName = xdbInstance.getAttribute("name");    	//On récupère le nom de l'instance
					instUser = xdbInstance.getAttribute("user");		//On récupère le nom de l'utilisateur
					instPass = xdbInstance.getAttribute("pass");	//On récupère le mot de passe
					// Any instance whose "default" attribute equals "default", ignoring case,
					// becomes DEFAULT; if several are marked, the last one in document order wins.
					// If none is marked, DEFAULT keeps its previous value.
					if (xdbInstance.getAttribute("default").equalsIgnoreCase("default"))
						DEFAULT = instName;
					
					//Sauvegarde des données d'une instance ds une table de hachage -> on prépare les données de l'instance
					instance.put("class", xdbClass);
					instance.put("url", xdbUrl);
					instance.put("user", instUser);
					instance.put("pass", instPass);
					System.out.print("Instance : " + instName + ", URL : " + xdbUrl + ", ");
					// A duplicate instance name replaces the earlier entry in the TreeMap.
					notixInstanceList.put(instName, instance); //On sauvegarde ds la liste
					
					//Extraction des éléments contenus dans le noeud "xdb-instance"
					Properties properties = new Properties();
					properties.setProperty("user", instUser);
					properties.setProperty("pass", instPass);
					NodeList xdbInstanceParameters = xdbInstance.getElementsByTagName("xdb-parameter");

					//Parcours des noeuds "parametres"
					for (int k = 0; k < xdbInstanceParameters.getLength(); k++) {
						Element parametre = (Element) xdbInstanceParameters.item(k);
						// Each xdb-parameter must have a child node; an empty element makes
						// getFirstChild() null and aborts the whole scan through the catch below.
						// A parameter named "user" or "pass" overrides the instance attributes set
						// just above.
						properties.setProperty(parametre.getAttribute("name"), parametre.getFirstChild().getNodeValue());
					}
					
					// The implementation is built before initInstance, so a class that cannot be
					// loaded yields null here and the NullPointerException stops configuration
					// loading for all remaining systems and instances.
					xdbImpl = getXdb(xdbClass, instName, xdbUrl, instUser, instPass);
					xdbImpl.initInstance(properties);
					
					//Chargement de la liste des bases contenues ds l'instance
					Iterator<TreeMap<String, String>> it = xdbImpl.listBases();
					while(it.hasNext()){
						TreeMap<String, String> base = it.next();

						// Base maps are keyed by their "nom" entry, so a base with the same name
						// in two instances keeps only the last one scanned. The map returned by
						// listBases is stored and then enriched in place.
						notixBaseList.put(base.get("nom"), base);
						System.out.println("Base : " + base.get("nom") + " (instance " + instName + ")");
						//Sauvegarde ds la liste des bases, des informations sur l'instance
						notixBaseList.get(base.get("nom")).put("user", instUser);
						notixBaseList.get(base.get("nom")).put("pass", instPass);
						notixBaseList.get(base.get("nom")).put("class", xdbClass);
						// A null RDFS entry means "not cached yet": getXml will load and cache it
						// on first request.
						notixBaseList.get(base.get("nom")).put("lastModification", null); //Date de dernière mise à jour du Document
						notixBaseRdfs.put(base.get("nom"), null);
						notixBaseRdfsLastMod.put(base.get("nom"), null);

					} //On a ainsi scanné une instance
				} //La définition des instances arrive à son terme ds notix
			} //La définition des systèmes arrive à son terme (on a scanné chaque système)

		} catch (Exception e) {
			System.out.println("Erreur lors de la lecture du fichier de configuration 'XDBconfig.xml'");
			e.printStackTrace();
		}
		
		//Si la liste des bases notix est vide, on la supprime
		finally{
			// An empty base list becomes null, even after a parse error, so getNotixBaseDefinition
			// and createDb must treat null as "no base". The other maps stay non-null.
			if (notixBaseList.size() == 0)
				notixBaseList = null;
		}
	}

	/********************************************************************************
	 * Récupère une instance de la classe d'implémentation d'une base XML, passée en 
	 * paramètre.
	 * @param nomClasse Nom de la classe fille de Xdb que l'on veut exploiter.Il s'agit d'une
	 * classe du package <code>fr.quanenix.equipement.documentation.xdb.databases</code>.
	 * Le nom suffit (et la classe doit donc se trouver ds ce package).
	 * @return Retourne une classe qui dérive de <code>Xdb</code> prête à l'emploi ou null si erreur
	 *******************************************************************************/

	private static Xdb getXdb(String nomClasse, String instance, String url, String user, String pass){
		Xdb xdbImpl = null; //A la base, une implementation vide de Xdb

		try {
			// Only a simple class name is accepted; it is resolved inside the databases package
			// and must expose a public (String, String, String, String) constructor taking
			// instance, url, user and pass in that order.
			Class classe = Class.forName("fr.quanenix.equipement.documentation.xdb.databases."+nomClasse); //Type Class qu va être chargée
			Constructor constructeur = classe.getConstructor(String.class, //Constructeur qui va créer l'objet ...
					String.class, String.class, String.class);

			xdbImpl = (Xdb) constructeur.newInstance(instance, url, user, pass);//... instancie l'objet
		} catch (Exception e) {
			// Every loading or construction failure is reduced to a printed message and a null
			// return.
			System.out.println("Erreur lors de la tentative de charger la classe \"" + nomClasse + "\" (implémentation de Xdb)");
		}
		return xdbImpl;
	}
	
	/****************************************************************************************
	 * Création d'une base XML Native et d'un document contenant l'organisation des donnees
	 * de cette base
	 * @param instance Nom de l'instance sur laquelle va se trouver la base. Si <code>null</code>
	 * ou vide, l'instance par défaut est utilsée.
	 * @param base Nom de la base à créer. Si <code>null</code> ou vide, la base ne sera pas
	 * créée
	 * @param rdfs SchemaXML décrivant les documents manipulés dans la base
	 ****************************************************************************************/
	public static void createDb(String instance, String base, Document rdfs){
		//Quelques tests d'habilitation ...
		if (base != null && !base.equals("") && rdfs !=null){
			if (instance == null || instance.equals(""))
				instance = DEFAULT;
			System.out.print("XDB: Création en cours de \"" + base +"\" sur l'instance \"" + instance + "\"... ");
			boolean check = true;
			// A duplicate base name is refused before contacting the database, but only if the
			// base list exists; after a null reset every name is treated as new.
			if (notixBaseList != null && notixBaseList.containsKey(base)){
				System.out.println("ERREUR :la base existe déjà");
				check = false;
			}
			// notixInstanceList must have been built by initXDBs; if it is null this line throws a
			// NullPointerException.
			if (notixInstanceList.containsKey(instance) && check){
				Date cache = null;	//Date de la dernière modification de la base 
				try {
					Xdb xdb = getXdb(notixInstanceList.get(instance).get("class"), instance, notixInstanceList.get(instance).get("url"), notixInstanceList.get(instance).get("user"), notixInstanceList.get(instance).get("pass"));
					cache = xdb.createDb(base, rdfs);
					TreeMap<String, String> baseInformations = xdb.parseRdfs(rdfs); //on récupère les informations de la base
					baseInformations.put("nom",base);
					baseInformations.put("instance",instance); //on identifie la base par son instance
					baseInformations.put("url",notixInstanceList.get(instance).get("url"));
					// The base list may have been nulled when initXDBs found no base, so the list
					// and both RDFS caches are rebuilt together here.
					if (notixBaseList == null){
						notixBaseList = new TreeMap<String, TreeMap<String, String>>(); //On initialise la liste si nécessaire
						notixBaseRdfs = new TreeMap<String, Document> (); //<Nom de la base, Template>
						notixBaseRdfsLastMod = new TreeMap<String, Long> ();
					}
					notixBaseList.put(base, baseInformations);//Mise à jour de la liste
					notixBaseList.get(base).put("user", notixInstanceList.get(instance).get("user"));
					notixBaseList.get(base).put("pass", notixInstanceList.get(instance).get("pass"));
					notixBaseList.get(base).put("class", notixInstanceList.get(instance).get("class"));
					notixBaseList.get(base).put("lastModification", null);
					notixBaseRdfs.put(base, null);
					notixBaseRdfsLastMod.put(base, null);
					// The timestamp from createDb is cached with the schema, so the first getXml
					// of "_base.rdfs" can return the cached copy if the date is unchanged. A null
					// return from createDb throws here and leaves the base registered without a
					// cached RDFS.
					notixBaseRdfsLastMod.put(base, cache.getTime());
					notixBaseRdfs.put(base, rdfs);
					
					System.out.println("OK");
				} catch (Exception e) {
					System.out.println("ERREUR lors de la création de la base '"+base+"'");
				}
			}
				else{
					// The same checks as above are repeated only to pick the message to print.
					if (notixBaseList != null && notixBaseList.containsKey(base)) {
						System.out.println("XDB-Erreur: La base " + base + " existe déjà");
						System.out.println(notixBaseList.keySet());
					}
					else if (!notixInstanceList.containsKey(instance)){
						System.out.println("XDB-Erreur: L'instance " + instance + " n'existe pas");
						System.out.println(notixInstanceList.keySet());
					}
					else{
						System.out.println("XDB: Erreur inconnue lors de la création de la base");
					}
				}
		}
		else if (rdfs == null)
			System.out.println ("ERREUR: Impossible de créer la base, Document RDFS absent (null)");
		else
			System.out.println ("ERREUR: Impossible de créer la base, nom de la base vide ou null");
	}
	

	/**********************************************************************************************
	 * Supprime la base.
	 * <br/><b>Attention:</b> cette méthode efface le RDFS prévu pour l'organisation, or, sans
	 * ce template, les requêtes concernant cette base ne se feront plus en évitant les écarts.
	 * <br/><br/>Voir documentation dans <code>Xdb</code>
	 **********************************************************************************************/	
	public void removeDb(){
		System.out.println();
		System.out.print("XDB: Effacement de " + this.base + "... ");
		try {
			// Only the "_base.rdfs" document is deleted; the base is dropped from the registries
			// only if that call does not throw.
			xdb.deleteDoc(this.instance, this.base, "_" + this.base + ".rdfs");
			System.out.println("OK");
			// A manager built on the default instance has base "", so removal targets "_.rdfs" and
			// the "" key.
			notixBaseList.remove(this.base);	//On met à jour le liste les bases
			notixBaseRdfs.remove(this.base);
			notixBaseRdfsLastMod.remove(this.base);
		} catch (Exception e) {
			System.out.println("Ereur lors de la suppression de la base '" + this.base + "'");
		}
	}
	
	/**********************************************************************************************
	 * Donne le prochain nom de ressource ds la base courante
	 * @return nom de ressource
	 **********************************************************************************************/	
	public String getNewXmlId(){
		return xdb.getNewDocId(this.instance, this.base);
	}
	
	/**********************************************************************************************
	 * Charge et retourne une instance du DOM correspondant au document demandé dans la
	 * base courante. Le RDFS de la base ("_base.rdfs") est conservé en cache et n'est relu
	 * que si sa date de dernière modification a changé.
	 * @param chemin Chemin du document à accèder.
	 * @return Objet <code>Document</code> provenant du parser DOM de
	 * la ressource demandée.
	 **********************************************************************************************/	
	public Document getXml(String chemin) {
		Document doc = null;
		// Only the base's own RDFS goes through the cache; every other path is read directly each
		// time.
		if (chemin.equals("_"+this.base+".rdfs")){
			//Si le template en cache est à jour, on le retourne
			if (notixBaseRdfs.get(this.base) != null && notixBaseRdfsLastMod.get(this.base).equals(this.getLastModificationTime(chemin).getTime())){
				return notixBaseRdfs.get(this.base);
			}
			//Sinon on relit le template
			doc = xdb.getDoc(this.instance, this.base, chemin);
			if (doc != null){
				// The modification time is read again after the document is loaded, so a write
				// that lands between the two reads can pair an older document with a newer date.
				notixBaseRdfsLastMod.put(this.base, this.getLastModificationTime(chemin).getTime());
				notixBaseRdfs.put(this.base, doc);
			}
			return doc;
		}
		// Non-RDFS documents are returned uncached.
		return xdb.getDoc(this.instance, this.base, chemin);
	}

	/***********************************************************************************************
	 * Lance une analyse type SAX sur le document demandé
	 * @param chemin Chemin du document à accèder.
	 * @param handler <code>ContentHandler</code> assurant l'analyse de ces documents.
	 ***********************************************************************************************/
	public void getXmlAsSax (String chemin, ContentHandler handler) throws SAXException {
		try {
			xdb.getDocAsSax(this.instance, this.base, chemin, handler);
		} catch (Exception e) {
			System.out.println("Erreur Sax : " + chemin);
			throw new SAXException(e);
		}		
	}
	
	/***********************************************************************************************
	 * Retourne le document demandé sous la forme d'un InputStream (méthode getDocAsInputStream ds Xdb).
	 * @param chemin Chemin du document à récupérer.
	 * @return InputStream permettant de lire le XML
	 ***********************************************************************************************/
	public InputStream getXmlAsInputStream (String chemin){
		return xdb.getDocAsInputStream(this.instance, this.base, chemin);
	}
	
	/**********************************************************************************************
	 * Donne le contenu de la base sous la forme d'une liste de documents XML
	 * @return Une liste de documents XML sous la forme d'une liste d'objets XdbArraysList
	 **********************************************************************************************/	
	public XdbArraysList getBaseContentAsXmlArraysList(){
		return xdb.getBaseContentAsDocArraysList(this.instance, this.base);
	}

	/***********************************************************************************************
	 * Ecrit le document 'doc' au chemin indiqué de la base courante.
	 * @param chemin Correspond au chemin de la ressource à écrire.
	 * @param doc Document à écrire.
	 ***********************************************************************************************/
	public void putXml (String chemin, Document doc
	){
		xdb.putDoc(this.instance, this.base, chemin, doc);
	}
	
	public void deleteXml (String chemin){
		xdb.deleteDoc(this.instance, this.base, chemin);//On efface la ressource
		if(notixBaseRdfs.get(this.base) != null && chemin.equals("_" + this.base + ".rdfs")){
			// Setting the date to 0 and the document to null makes the next getXml of the RDFS
			// bypass the cache. This happens only if a schema was already cached.
			notixBaseRdfsLastMod.put(this.base, 0l); //on ordonne la re-lecture du Template lors du prochain getXml
			notixBaseRdfs.put(this.base, null); //on efface le document RDFS du cache
		}
	}

	/************************************************************************************************
	 * Détermine si une ressource existe.
	 * @param chemin Désigne la ressource.
	 * @return retourne true si la ressource est présente dans la base, sinon false
	 ************************************************************************************************/
	public boolean exists(String chemin){
		// A null path is only reported; the call below is still made with null.
		if (chemin == null)
			System.out.println("Erreur XDB: le chemin vaut null");
		return this.xdb.exists(this.instance, this.base, chemin);
	}
	
	/****************************************************************************************************
	 * Invoque la requête XQuery de gestion des favoris de l'implémentation <code>Xdb</code>,
	 * pour la base courante.
	 * @param base Nom de la base
	 ****************************************************************************************************/
	public void xqueryFavori(String chemin, String query, String ajouter, String supprimer, String effacer,
			String utilisateur, String lucene, String count, String base){
		// Forwards both the caller's base argument and the manager's own base; the implementation
		// receives them as separate parameters.
		xdb.xqueryFavori(chemin,query,ajouter, supprimer, effacer, utilisateur, lucene, count, base, this.base);
	}
	
	/******************************************************************************************************
	 * Invoque la requête XQuery de formatage de l'implémentation <code>Xdb</code>,
	 * pour la base courante.
	 * @param base Nom de la base pour laquelle on veut formater. 
	 ******************************************************************************************************/	
	public void xqueryFormat(String chemin, String action, String base, String type, String name, String newName, String csv, String utilisateur){
		xdb.xqueryFormat(chemin, action, base, this.base, type, name, newName, csv, utilisateur);
	}
	
	/********************************************************************************************************
	 * Invoque la requête XQuery de traitement par lot de l'implémentation <code>Xdb</code>,
	 * sur la base courante.
	 * @return Liste de résultats en chaînes de caractères.
	 *********************************************************************************************************/
	public ArrayList<String> xqueryLot(String chemin, String replaceHref, String property, String replace, String search,
			String idCsv, String champ_utilisateur, String champ_modification, String dateModif, String utilisateur){
		// Passes this.base through the field, placed between search and idCsv.
		return xdb.xqueryLot(chemin, replaceHref, property, replace, search, base, idCsv, champ_utilisateur, champ_modification, dateModif, utilisateur);
	}
	
	/*******************************************************************************************************
	 * Invoque la requête XQuery de comptage par lot de l'implémentation <code>Xdb</code>,
	 * sur la base courante.
	 * @param chemin Chemin d'accès pour la collection. 
	 * @param search Terme à rechercher
	 *******************************************************************************************************/	
	public ArrayList<String> xqueryLotCount(String chemin, String search, String property){
		return xdb.xqueryLotCount(this.base, chemin, search, property);
	}
	
	/********************************************************************************************************
	 * Récupère la date de dernière modification de la ressource.
	 * @return Date de la dernière modification
	 * @param chemin de la ressource
	 ********************************************************************************************************/
	public Date getLastModificationTime(String chemin){
		return xdb.getLastModificationTime(this.base, chemin);
	}
	
	/*********************************************************************************************
	 * Donne la liste des ressources présentes dans la collection touvée par le chemin "chemin"
	 * @param chemin Désigne la collection.
	 * @return Collection<String> contenant les noms des ressources
	 *********************************************************************************************/	
	public Collection<String> listResources(String chemin) {
		return xdb.listResources(this.base, chemin);
	}
	public Collection<String> listResourcesSorted(String chemin) {		
		// The cast assumes listResources returns an ArrayList; the sort is done in place on that
		// list using the default locale Collator, so accented names sort by language rules rather
		// than by code point.
		ArrayList<String> list = (ArrayList<String>) xdb.listResources(this.base, chemin);
		Collections.sort(list,Collator.getInstance());
		return list;
	}
	
	/***********************************************************************************************
	 * Donne la liste des sous-collections présentes dans la collection transmise en paramètre
	 * @param chemin Définit la collection
	 * @return Collection<String> contenant les noms des sous-collections
	 ***********************************************************************************************/	
	public Collection<String> listCollections (String chemin){
		return xdb.listCollections(this.base, chemin);
	}
	
	/**********************************************************************************************
	 * Détermine si un chemin correspond à une collection. 
	 * @param chemin Chemin à tester
	 * @return true = le chemin est une collection ; false sinon
	 *********************************************************************************************/	
	public boolean isCollection (String chemin){
		return xdb.isCollection(this.base, chemin);
	}
	
	/*********************************************************************************************
	 * Fabrique une collection
	 * @param path désigne le chemin de la création
	 *********************************************************************************************/	
	public void makeCollection(String path) {
		xdb.makeCollection(this.base, path);
	}

	@Override
	public String toString(){
		// Throws a NullPointerException when the implementation could not be loaded.
		return "XdbManager :"+this.xdb.toString();
	}

	/**************************************************************************************************
	 * Liste les bases de données disponibles
	 * 
	 * @return <code>TreeMap&ltString, TreeMap&ltString, String&gt&gt</code>
	 * La clé correspond au nom d'une base, la valeur aux informations relatives à cette base
	 * (nom, instance, url, user, pass, class, ...). <code>null</code> si aucune base.
	 ************************************************************************************************/
	public static TreeMap<String, TreeMap<String, String>> getNotixBaseList(){		
		return notixBaseList;
	}
	
	/******************************************************************************************************
	 * Donne les informations relatives à une base de données.
	 * @param base Nom de la base concernée
	 * @return Renvoie une TreeMap concernant la base transmise en paramètre (null si la base n'existe pas)
	 *****************************************************************************************************/
	public static TreeMap<String, String> getNotixBaseDefinition(String base){
		// Returns null both before initialization and when initXDBs found no base.
		if (notixBaseList != null)
			return notixBaseList.get(base);
		else
			return null;
	}
	
	/****************************************************************************************************
	 * Donne les instances disponibles
	 * @return TreeMap des instances disponibles
	 ****************************************************************************************************/
	public static TreeMap<String, TreeMap<String, String>> getNotixInstanceList(){
		return notixInstanceList;
	}
}
