/*
 * Converts XML between strings, DOM documents and UTF-8 byte streams, and provides textual
 * cleanups: collapsing whitespace, removing CDATA markers and removing empty `xmlns:` attributes.
 * normalizeXMLString is applied by dom2String, string2InputStream and inputStream2String, so text
 * that passes through them comes out with collapsed whitespace. DOM2String and
 * inputStream2RawString keep whitespace as it is. The class also holds a JUnit test that chains
 * these conversions against the fixture strings below.
 */
package fr.quanenix.equipement.documentation.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XML {
    /**
     * Test fixture: a record with empty CDATA sections between its elements and an empty `xmlns:`
     * attribute; the next two fields are the expected text after stripCData and then after
     * RemoveEmptyXMLNS.
     */
    private String cdataDocString = "<?xml version=\"1.0\" encoding=\"utf-8\"?><record xml:id=\"Essaibase-0000000\" xmlns:=\"\"><![CDATA[]]><propriete>azerty</propriete><![CDATA[]]><aze>azer</aze><![CDATA[]]><mlk/><![CDATA[]]></record>";
    private String stripCDataResult = "<?xml version=\"1.0\" encoding=\"utf-8\"?><record xml:id=\"Essaibase-0000000\" xmlns:=\"\"><propriete>azerty</propriete><aze>azer</aze><mlk/></record>";
    /**
     * The space before `>` stays because RemoveEmptyXMLNS deletes only the attribute text, not the
     * whitespace around it.
     */
    private String removeEmptyXMLNSResult = "<?xml version=\"1.0\" encoding=\"utf-8\"?><record xml:id=\"Essaibase-0000000\" ><propriete>azerty</propriete><aze>azer</aze><mlk/></record>";


    /**
     * Runs four passes in a fixed order: newlines to spaces, tabs to spaces, double spaces to
     * single, then `> <` to `><`. Newlines and tabs must become spaces first so the collapsing
     * pass sees them, and collapsing must come before the last pass. For example, `<a>\n\t<b/>`
     * becomes `<a>  <b/>`, then `<a> <b/>`, then `<a><b/>`. Text content and attribute values are
     * collapsed too.
     */
    public static String normalizeXMLString(String s) {
  	  String spaces = "  ";
  	  String spacesb = "> <";
  	  String retour = "\n";
  	  String tab = "\t";
  	  String rspacesb = "><";
  	  String rspaces = " ";
  	  
  	  while (s.indexOf(retour)>=0){
  		  s = s.substring(0,s.indexOf(retour)) + rspaces + s.substring(s.indexOf(retour)+retour.length());
  	  }
  	  while (s.indexOf(tab)>=0){
  		  s = s.substring(0,s.indexOf(tab)) + rspaces + s.substring(s.indexOf(tab)+tab.length());
  	  }
  	  // Each replacement rescans from the start, so a run of four spaces shrinks to three, then
  	  // two, then one.
  	  while (s.indexOf(spaces)>=0){
  		  s = s.substring(0,s.indexOf(spaces)) + rspaces + s.substring(s.indexOf(spaces)+spaces.length());
  	  }
  	  while (s.indexOf(spacesb)>=0){
  		  s = s.substring(0,s.indexOf(spacesb)) + rspacesb + s.substring(s.indexOf(spacesb)+spacesb.length());
  	  }
  	  return s;
    }

    public static Document string2Dom(final String s) {
  	  normalizeXMLString(s);
  	  try {
  	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  	        // Namespace awareness lets prefixed names such as `xml:id` be parsed as qualified
  	        // names.
  	        dbf.setNamespaceAware(true);
  	        // no resolution of external entities
  	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
  	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  	        DocumentBuilder db = dbf.newDocumentBuilder();
  	        Document doc = db.parse(new InputSource(new StringReader(
  	                   s)));
  	        // Merges adjacent text nodes, so a test such as getTextContent on `<a>` sees one
  	        // string.
  	        doc.normalize();
  	        return doc;
  	  } catch (IOException e) {
  		  System.out.println("erreur IO");
  	  }catch (SAXException se) {
  		  System.out.println("erreur SAX");
  	  } catch (ParserConfigurationException e) {
  		  System.out.println("erreur ParserConfiguration");
  	  }
  	
  	  // Reached on any I/O, parse or parser-configuration failure, including an unsupported
  	  // feature name, so callers get null and must check for it.
  	  return null;
    }

    /**
     * Serializes with Xerces using indenting turned on, then passes the output through
     * normalizeXMLString, which collapses that indentation again. The test relies on the result
     * containing the declaration with lower-case `utf-8`. On an I/O error it prints a message and
     * returns null.
     */
    public static String dom2String(final Document document) {
        try {
            final StringWriter writer = new StringWriter();
            final OutputFormat format =
                new OutputFormat("XML", "utf-8", true);
            final XMLSerializer serializer = new XMLSerializer(writer, format);
            serializer.asDOMSerializer();
            serializer.serialize(document);
            return normalizeXMLString(writer.toString());
        } catch (IOException e) {
        	System.out.println("Erreur dom2string");
        	return null;
        }
    }
    
    /**
     * Serializes only the document element through a JAXP identity transformer with four-space
     * indentation, and returns the text without normalizing it. On a TransformerException it
     * prints the error and returns whatever was written so far, which may be empty.
     */
    public static String DOM2String(Document dom) {
	    StringWriter strWtr = new StringWriter();
	    StreamResult strResult = new StreamResult(strWtr);
        TransformerFactory tfac = TransformerFactory.newInstance();
	    try {
		    Transformer t = tfac.newTransformer();
		    t.setOutputProperty(OutputKeys.ENCODING,"utf-8");
		    t.setOutputProperty(OutputKeys.INDENT,"yes");
		    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","4");
		    t.transform(new DOMSource(dom.getDocumentElement()),strResult);
	    } catch (TransformerException e) {
	    	System.err.println( "toString Error (TransformerException)" + e.toString() );
	    }
	    return strResult.getWriter().toString();
    }

    public static InputStream string2InputStream(String string){
  	  try {
		// Java guarantees UTF-8 support, so the catch below is not expected to run and the result
		// is effectively never null.
		return new ByteArrayInputStream(normalizeXMLString(string).getBytes("UTF-8"));
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
  	  return null;
    }

    /**
     * Reads the whole stream into memory in 4096-byte chunks, and the finally block closes the
     * stream even when a read fails. The text is then decoded and normalized.
     */
    public static String inputStream2String(InputStream in) throws IOException {
  	  ByteArrayOutputStream out = new ByteArrayOutputStream();
  	  byte[] b = new byte[4096];
  	  try {
	       for (int n; (n = in.read(b)) != -1;) {
	           // the bytes are decoded as UTF-8 once they are all read
	           out.write(b, 0, n);
	       }
  	  } finally {
	  in.close();
  	  }
  	  return normalizeXMLString(out.toString("UTF-8"));
    }

    /**
     * Works the same way as inputStream2String, but returns the decoded text unnormalized, so
     * newlines, tabs and indentation are kept.
     */
    public static String inputStream2RawString(InputStream in) throws IOException {
  	  ByteArrayOutputStream out = new ByteArrayOutputStream();
  	  byte[] b = new byte[4096];
  	  try {
	       for (int n; (n = in.read(b)) != -1;) {
	           out.write(b, 0, n);
	       }
  	  } finally {
	  in.close();
  	  }
  	  return out.toString("UTF-8");
    }

    /**
     * Removes every `<![CDATA[` marker, then every `]]>` marker, and leaves the enclosed text in
     * place unescaped. In the fixture, each empty `<![CDATA[]]>` disappears completely.
     */
    public static String stripCData(String CDATAString){
      String cdata1 = "<![CDATA[";
      String cdata2 = "]]>";
      while (CDATAString.indexOf(cdata1) >=0 ){
    	  CDATAString = CDATAString.substring(0,CDATAString.indexOf(cdata1))+ CDATAString.substring(CDATAString.indexOf(cdata1)+cdata1.length());
      }
      while (CDATAString.indexOf(cdata2) >=0 ){
    	  CDATAString = CDATAString.substring(0,CDATAString.indexOf(cdata2))+ CDATAString.substring(CDATAString.indexOf(cdata2)+cdata2.length(),CDATAString.length());
      }
      return CDATAString;
    }

    /**
     * Deletes each literal `xmlns:=""` and leaves the surrounding spaces. For example,
     * `xmlns:="">` ends up as `>` preceded by the space that stood before the attribute.
     */
    public static String RemoveEmptyXMLNS(String doc){
        String emptyXMLNS = "xmlns:=\"\"";
        while (doc.indexOf(emptyXMLNS) >= 0) {
      	  doc = doc.substring(0, doc.indexOf(emptyXMLNS)) + doc.substring(doc.indexOf(emptyXMLNS)+emptyXMLNS.length(), doc.length());
        }
        return doc;
    }
    
    @Test
    public void testAll() throws Exception {
  	   String s = "<a>Hello World</a>";
  	   Document d = string2Dom(s);
  	   Assert.assertTrue("Dom conversion", d.getElementsByTagName("a").item(0).getTextContent().equals("Hello World"));
  	   String st = dom2String(d);
  	   Assert.assertTrue("String conversion",st.contains("<a>Hello World</a>") && st.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?>"));

  	   String s1 = "<a>Hello World</a>";
  	   InputStream is = string2InputStream(s1);
  	   // The round trip compares equal only because `s1` has no newline, tab, double space or `>
  	   // <` for normalization to change.
  	   Assert.assertTrue("InputStream conversion",s1.equals(inputStream2String(is)));

  	   String docString = stripCData(cdataDocString);
  	   Assert.assertTrue("Strip CDATA", docString.equals(stripCDataResult));

  	   // Chained on the stripCData result, so this check expects both cleanups applied in that
  	   // order.
  	   docString = RemoveEmptyXMLNS(docString);
  	   Assert.assertTrue("Strip CDATA", docString.equals(removeEmptyXMLNSResult));
    }
}
