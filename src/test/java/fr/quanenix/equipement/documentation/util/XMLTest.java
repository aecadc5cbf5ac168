/*
 * Runs XML's own testAll and checks how each helper treats whitespace, indentation, malformed
 * input and UTF-8.
 */
package fr.quanenix.equipement.documentation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The XML helpers. */
public class XMLTest {

	@Test
	public void authorsOwnChecks() throws Exception {
		new XML().testAll();
	}

	@Test
	public void helpersKeepOrNormalizeWhitespaceAsNamed() throws Exception {
		assertEquals("<a><b>x y</b></a>", XML.normalizeXMLString("<a>\n\t<b>x  \t y</b>\n</a>"));
		assertEquals("<a>\n <b/>\n</a>", XML.inputStream2RawString(new ByteArrayInputStream("<a>\n <b/>\n</a>".getBytes("UTF-8"))));
		String indented = XML.DOM2String(XML.string2Dom("<a><b>x</b></a>"));
		assertTrue(indented, indented.contains("\n    <b>x</b>"));
		assertNull("malformed XML gives null", XML.string2Dom("<a><b></a>"));
		// 4092 'a' plus "<b>" make 4095 one-byte characters, so the two UTF-8 bytes of the first é
		// are the 4096th and 4097th, which a read of 4096 bytes would split.
		String accent = new String(new char[4092]).replace('\0', 'a') + "<b>\u00e9t\u00e9</b>";
		assertEquals("UTF-8, a character split between two reads", accent, XML.inputStream2String(XML.string2InputStream(accent)));
	}
}
