/*
 * Runs the Word and PDF generators into a recording consumer and checks what the next pipeline
 * step would receive. Events keeps a stack of the namespace-qualified names of open elements and a
 * trace of local names and text. An empty stack after generation shows every element was closed in
 * the namespace it was opened in.
 */
package com.ralnovel.cocoon.generation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.apache.cocoon.xml.AbstractXMLConsumer;
import org.apache.excalibur.source.impl.FileSource;
import org.junit.Test;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.edit.PDPageContentStream;
import org.pdfbox.pdmodel.font.PDType1Font;
import org.xml.sax.Attributes;

/** The SAX events of the generators, as the next step of a pipeline receives them. */
public class GeneratorsTest {

	/** Keeps the elements and the text; each element must end in the namespace it started in. */
	static class Events extends AbstractXMLConsumer {
		StringBuilder text = new StringBuilder();
		ArrayList<String> open = new ArrayList<String>();

		public void startElement(String uri, String loc, String raw, Attributes a) {
			open.add("{" + uri + "}" + loc);
			text.append("<" + loc + ">");
		}

		public void endElement(String uri, String loc, String raw) {
			// Pops the innermost open element; a mismatch in name or namespace fails the test at
			// once.
			assertEquals(open.remove(open.size() - 1), "{" + uri + "}" + loc);
			text.append("</" + loc + ">");
		}

		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}
	}

	@Test
	public void wordTextComesInOnePreElement() throws Exception {
		Events events = new Events();
		// The anonymous subclass sets inputSource in its initializer, so generate can run without
		// a pipeline setting the source up.
		WordExtractorGenerator generator = new WordExtractorGenerator() {
			{
				inputSource = new FileSource("file://" + new File("src/test/resources/notice.doc").getAbsolutePath());
			}
		};
		generator.setConsumer(events);
		generator.generate();
		assertTrue(events.open.isEmpty());
		assertTrue(events.text.toString(), events.text.toString().startsWith("<pre>") && events.text.toString().endsWith("</pre>"));
	}

	@Test
	public void pdfLinesReachedByRelativeMovesLeadingAndQuoteOperators() throws Exception {
		PDDocument pdf = new PDDocument();
		PDPage page = new PDPage();
		pdf.addPage(page);
		PDPageContentStream content = new PDPageContentStream(pdf, page);
		content.beginText();
		content.setFont(PDType1Font.HELVETICA, 12);
		// Five lines are reached five ways: Td twice, T* after TL sets a leading of 14, then ' and
		// " (which also sets word and character spacing to 0 0).
		content.appendRawCommands("72 700 Td (Un) Tj 0 -14 Td (Deux) Tj 14 TL T* (Trois) Tj (Quatre) ' 0 0 (Cinq) \" ");
		content.endText();
		content.close();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Saved and loaded again so the generator reads the content stream as it stands in a saved
		// file.
		pdf.save(bytes);
		pdf.close();
		pdf = PDDocument.load(new ByteArrayInputStream(bytes.toByteArray()));

		Events events = new Events();
		PdfboxGenerator generator = new PdfboxGenerator();
		generator.setConsumer(events);
		// parse takes the loaded document directly, so no source has to be set.
		generator.parse(pdf);
		pdf.close();
		assertTrue(events.open.isEmpty());
		// Keeps the part from body on and drops one space on either side of each newline, so the
		// generator's spacing does not affect the comparison.
		String body = events.text.substring(events.text.indexOf("<body>")).replaceAll(" ?\n ?", "\n");
		assertEquals("<body><div><p>Un\nDeux\nTrois\nQuatre\nCinq</p></div></body></html>", body);
	}
}
