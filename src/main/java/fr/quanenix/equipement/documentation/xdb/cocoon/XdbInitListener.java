package fr.quanenix.equipement.documentation.xdb.cocoon;

import fr.quanenix.equipement.documentation.xdb.XdbManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Charge XDBConfig.xml (dossier de la propriété système notix.home) au démarrage de l'application.
 */
public class XdbInitListener implements ServletContextListener {

	/**
	 * Runs once at webapp start-up, so every instance and base is configured before any component
	 * asks for one.
	 */
	public void contextInitialized(ServletContextEvent event) {
		XdbManager.initXDBs();
	}

	public void contextDestroyed(ServletContextEvent event) {
	}
}
