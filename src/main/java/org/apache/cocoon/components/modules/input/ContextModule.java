/*
 * Supplies the Cocoon Context from the object model as the object that AbstractJXPathModule reads
 * from; it keeps no state of its own.
 */
package org.apache.cocoon.components.modules.input;

import java.util.Map;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.environment.ObjectModelHelper;

public class ContextModule extends AbstractJXPathModule implements ThreadSafe {

    protected Object getContextObject(Configuration conf, Map objectModel) {
        return ObjectModelHelper.getContext(objectModel);
    }

}
