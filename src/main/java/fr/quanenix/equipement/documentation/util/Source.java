/*
 * Deletes Excalibur file sources, either one source or each child of a directory whose name is not
 * in a list of uploaded file names. Both methods act only when the source is also modifiable (or
 * traversable, for the directory). They print and swallow any exception instead of passing it to
 * the caller.
 */
package fr.quanenix.equipement.documentation.util;

import java.util.Collection;
import java.util.Iterator;

import org.apache.excalibur.source.ModifiableSource;
import org.apache.excalibur.source.ModifiableTraversableSource;
import org.apache.excalibur.source.impl.FileSource;

public class Source {

	public static void deleteFileSource(FileSource src) {
		if (src instanceof ModifiableSource) {
			try {
				((ModifiableSource) src).delete();
			} catch (Exception e) {
				System.out.println("Erreur lors de l'effacement de la source");
				e.printStackTrace();
			}
		}
	}

	public static void deleteUnuploadedFileSources(FileSource directory, String[] uploadedFiles) {
		boolean up = false;
		if (directory instanceof ModifiableTraversableSource) {
			try {
				Collection<?> children = ((ModifiableTraversableSource) directory).getChildren();
				ModifiableTraversableSource src;
				for (Iterator<?> iterator = children.iterator(); iterator.hasNext();) {
					// Each child is cast to the traversable type; a child of another type throws
					// here, and the outer catch then ends the loop, so the remaining children are
					// kept.
					src = (ModifiableTraversableSource) iterator.next();
					String fileName = src.getName();
					for (String upl : uploadedFiles) {
						if (fileName.equals(upl)) {
							up = true;
						}
					}
					System.out.println(src.getURI());
					if (!up) {
						try {
							((ModifiableSource) src).delete();
						} catch (Exception e) {
							System.out.println("Erreur lors de l'effacement de la source");
							e.printStackTrace();
						}
					}
					// Reset for the next child, so that a match found for one child does not also
					// spare the children after it.
					up = false;
				}
			} catch (Exception e) {
				System.out.println("Erreur lors de l'effacement de la source");
				e.printStackTrace();
			}
		}
	}

}
