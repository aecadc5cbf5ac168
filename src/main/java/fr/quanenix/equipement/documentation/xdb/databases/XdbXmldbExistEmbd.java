package fr.quanenix.equipement.documentation.xdb.databases;

/**
 * Base eXist embarquée dans la JVM de l'application (url "embedded"), atteinte par
 * <code>xmldb:&lt;instance&gt;:///db/</code>; l'instance porte le nom de la base eXist (database-id).
 */
public class XdbXmldbExistEmbd extends XdbXmldbExist {

	public XdbXmldbExistEmbd(String instance, String url, String user, String pass) {
		super();
		this.setInstance(instance);
		this.setServeur(url);
		this.setUser(user);
		this.setPass(pass);
	}

	/**
	 * L'URI de la collection qui contient le chemin : une notice est rangée dans la
	 * sous-collection nommée par les quatre premiers de ses sept chiffres, et les dossiers
	 * non-valides, doublons, encours et rapports sont sous _alix.
	 */
	@Override
	protected String composePath(String instance, String base, String chemin) {
		// A null or empty base and path give the instance root.
		String collection = "xmldb:" + instance + ":///db/";
		if (base != null && !base.equals("")) {
			collection += base + "/";
		}
		if (chemin == null || chemin.equals("")) {
			return collection;
		}
		// "Base-0001234.xml" goes into collection "0001", the first four of its seven digits, so
		// each sub-collection holds at most 1000 notices.
		if (chemin.matches(base + "-[0-9]{7}?\\.xml")) {
			return collection + chemin.substring(base.length() + 1, base.length() + 5) + "/";
		}
		String[][] alix = { { "non-valides", "_alix/notices-rejetees/non-valides/" },
				{ "doublons", "_alix/notices-rejetees/doublons/" }, { "encours", "_alix/encours/" },
				{ "rapports", "_alix/rapports/" } };
		for (String[] dossier : alix) {
			if (chemin.startsWith(dossier[0])) {
				collection += dossier[1];
				// Drops the folder name and the slash after it. Math.min keeps a bare "encours"
				// from running past the end, which leaves "".
				chemin = chemin.substring(Math.min(dossier[0].length() + 1, chemin.length()));
				break;
			}
		}
		String resource = getResource(chemin);
		if (resource != null) {
			// Keeps the folders before the resource name; the name itself is not part of the
			// collection URI.
			return collection + chemin.substring(0, chemin.length() - resource.length());
		}
		// A collection URI always ends with one slash.
		return chemin.equals("") || chemin.endsWith("/") ? collection + chemin : collection + chemin + "/";
	}

	@Override
	public String toString() {
		return "xmldb-exist embedded xdb";
	}
}
