/*
 * Produces the string that the wildcard matcher superclass tests, taken from a servlet-context
 * attribute. The attribute name comes from the "attribute-name" sitemap parameter and falls back
 * to the default read in configure. A missing name or an unset attribute returns null, which means
 * no match.
 */
package org.apache.cocoon.matching;

import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Context;
import org.apache.cocoon.environment.ObjectModelHelper;

public class WildcardContextAttributeMatcher extends AbstractWildcardMatcher implements Configurable {

    private String defaultParam;

    public void configure(Configuration config) throws ConfigurationException {
        // getValue(null) leaves the default null when the child element is absent; then every
        // match call must pass the parameter.
        this.defaultParam = config.getChild("attribute-name").getValue(null);
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Default attribute-name is = '"
                    + this.defaultParam + "'");
        }
    }

    protected String getMatchString(Map objectModel, Parameters parameters) {
        String paramName = parameters.getParameter("attribute-name",
                this.defaultParam);
        if (paramName == null) {
            getLogger().warn("No attribute name given. FAILING");
            return null;
        }
        Context context = ObjectModelHelper.getContext(objectModel);
        // A set attribute of any type is matched through its toString() form.
        Object result = context.getAttribute(paramName);
        if (result == null) {
            getLogger().debug("Context attribute '" + paramName + "' not set.");
            return null;
        }
        return result.toString();
    }
}
