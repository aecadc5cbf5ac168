/*
 * Resolves a named value from the first non-empty source, in this order: request parameter,
 * session attribute, SitemapVariableHolder, then the inherited settings map. Null is returned when
 * none has a value. A non-empty request parameter is also written to the session and returned at
 * once, so it carries over to later requests. An empty parameter removes the session attribute and
 * lets the lookup fall through to the later sources.
 */
package org.apache.cocoon.components.modules.input;

import java.util.Map;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;

public class PrefModule extends AbstractInputModule implements Serviceable, ThreadSafe {

    private ServiceManager manager;

    public void service(ServiceManager manager)
    {
            this.manager = manager;
    }
    
    public Object getAttribute(String name, Configuration modeConf, Map objectModel)
            throws ConfigurationException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        Session session = request.getSession();
        String value;

        value = request.getParameter (name);
        // if value == "" remove session attribute
        if (value != null){
        	// For example, ?lang= clears "lang" from the session, while ?lang=fr stores "fr" and
        	// returns it.
        	if("".equals(value) && session != null){
        		session.removeAttribute(name);
        	}
        	else if (session != null){
	            session.setAttribute(name,value);
	            return value;
	        }
        }

        if (session != null){
            // When there is no session, value keeps the parameter value, which at this point is
            // null or empty and so does not count.
            value = (String) session.getAttribute(name);
        }
        if(value != null && !"".equals(value)){
        	return value;
        }

        SitemapVariableHolder holder = null;
        try {
                // A ServiceException is ignored and value keeps its earlier content; release runs
                // in finally even when the lookup failed.
                holder = (SitemapVariableHolder)manager.lookup(SitemapVariableHolder.ROLE);
                value = (String) holder.get(name);
        } catch (ServiceException ce) {
                ;
        } finally {
                manager.release(holder);
        }
        
        if(value != null && !"".equals(value)){
        	return value;
        }

        // Try to recuperate default values
        value = (String)settings.get(name);
        if(value != null && !"".equals(value)){
        	return value;
        }
        return null;
    }

}
