package com.ralnovel.cocoon.generation;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.generation.FileGenerator;
import org.textmining.text.extraction.WordExtractor;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class WordExtractorGenerator extends FileGenerator {

	protected AttributesImpl atts = new AttributesImpl();

	public static String CDATA = "CDATA" ;
	public static String XHTML_URI = "http://www.w3.org/1999/xhtml" ;
	public static String PRE = "pre" ;

	private char[] buf;

	/**
	 * This method generates the XML stream.
	 */
	public void generate () throws IOException, SAXException,
	ProcessingException {

		contentHandler.startDocument(); 
		atts = new AttributesImpl();
		contentHandler.startElement(XHTML_URI, PRE, PRE, atts);

		String text = "" ;

		WordExtractor extractor = new WordExtractor();
		InputStream in = inputSource.getInputStream();
		try { 
			text = extractor.extractText(in);
		} catch (Exception e) {
			throw new ProcessingException("WordExtractor, problem in " + inputSource.getURI(),e);
		} finally {
			in.close();
		}

		// Control characters other than tab, LF and CR, and values outside the XML character
		// ranges, would make the SAX output invalid XML; each one becomes a space, so the text
		// length stays the same.
		buf = text.toCharArray();
		// check for a valid character
        for ( int i=0; i< buf.length; i++ ) {
        	char cc = buf[i];
        	// a character beyond the basic multilingual plane comes as a valid pair of surrogates
        	if (Character.isHighSurrogate(cc) && i + 1 < buf.length && Character.isLowSurrogate(buf[i + 1])) {
        		i++;
        		continue;
        	}
    		// catch all valid characters; taken from http://www.w3.org/TR/REC-xml/#charsets
    		if ( cc != 0x9 && cc != 0xA && cc != 0xD)
    			if ( cc < 0x20 || cc > 0xD7FF)
    				if ( cc < 0xE000 || cc > 0xFFFD)
    					// invalid stuff is replaced with space
    					buf[i] = ' ';
    	}
		contentHandler.characters(buf, 0 , buf.length);
		contentHandler.endElement(XHTML_URI, PRE, PRE);
		contentHandler.endDocument();
	} 
}
