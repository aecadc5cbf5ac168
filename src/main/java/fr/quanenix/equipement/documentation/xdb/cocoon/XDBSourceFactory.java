/*
 * Turns a location of the form scheme:base/path?query into a base name and a path inside it, and
 * builds an XDBSource from them. Each call is independent, and the full location, query included,
 * is kept as the source's URI.
 */
package fr.quanenix.equipement.documentation.xdb.cocoon;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceFactory;

public final class XDBSourceFactory extends AbstractLogEnabled implements
		SourceFactory, ThreadSafe {

	protected HashMap credentialMap;

	protected HashMap baseMap;

	public Source getSource(String location, Map parameters)
			throws MalformedURLException, IOException {

		String base = location;
		String path = location;

		int start = location.indexOf(':');
		int end = location.indexOf('/');
		int arg = location.indexOf('?');
		// The location needs a '/' after the ':', or substring throws. For example,
		// "xdb:b/db/x?q=1" gives base "b".
		base = location.substring(start + 1, end);

		path = location.substring(end + 1);
		// strip the query string; arg is an index into location, not into path
		if (arg > end) {
			// In the same example, arg 10 minus end 5 minus 1 keeps 4 characters, so path
			// "db/x?q=1" becomes "db/x".
			path = path.substring(0, arg - end - 1);
		}


		return new XDBSource(getLogger(), base, path, location);

	}

	/**
	 * Sources hold no pooled state here, so nothing is released.
	 */
	public void release(Source source) {

	}

}
