/*
 * Converts a PDF read from the generator's input source into XHTML SAX events: an html element
 * with a head built from the document information and a body holding one div per page. generate
 * loads the document and calls parse, which runs startDocument, head, body and endDocument in that
 * order. For each page, page walks the content stream tokens, gathering operands until an operator
 * arrives, and updates shared position, font and spacing fields. showString, newLine and space
 * then read those fields to decide where lines and blocks break. Text is grouped into p, h1, h2,
 * h4 and li elements through blockOpen and blockClose, which keep at most one such element open at
 * a time.
 */
package com.ralnovel.cocoon.generation;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.generation.FileGenerator;
import org.pdfbox.cos.COSArray;
import org.pdfbox.cos.COSBase;
import org.pdfbox.cos.COSName;
import org.pdfbox.cos.COSNumber;
import org.pdfbox.cos.COSObject;
import org.pdfbox.cos.COSStream;
import org.pdfbox.cos.COSString;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDDocumentInformation;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.pdmodel.PDResources;
import org.pdfbox.pdmodel.common.PDStream;
import org.pdfbox.pdmodel.font.PDFont;
import org.pdfbox.pdmodel.graphics.PDExtendedGraphicsState;
import org.pdfbox.pdmodel.graphics.PDGraphicsState;
import org.pdfbox.pdmodel.text.PDTextState;
import org.pdfbox.util.PDFOperator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class PdfboxGenerator extends FileGenerator {

	/**
	 * Attribute list passed to startElement; most callers replace it with a fresh empty instance
	 * first, so attributes from one element do not carry over to the next.
	 */
	protected AttributesImpl atts = new AttributesImpl();
	
	/**
	 * Single-character buffers passed straight to characters() for inserted spaces and line feeds.
	 */
	public static char[] SPACE = new char[] {' '};
	public static char[] LF = new char[] {'\n'};

	public static String CDATA = "CDATA" ;
	public static String XHTML_URI = "http://www.w3.org/1999/xhtml" ;
	public static String HTML = "html" ;
	public static String HEAD = "head" ;
	public static String META = "meta" ;
	public static String BODY = "body" ;
	public static String PRE = "pre" ;
	public static String P = "p" ;
	public static String DIV = "div" ;
	
	public static String NAME = "name" ;
	public static String CONTENT = "content" ;
	public static String CLASS = "class" ;
	public static String ID = "id" ;

	/**
	 * Name of the currently open block element, or null when none is open; blockOpen and
	 * blockClose keep it in step with the emitted start and end tags.
	 */
	String block;
	
	/**
	 * Formats dates as year-month-day, a literal T, then hour-minute-second with no time zone;
	 * used for the created and modified metadata and for the closing log instruction.
	 */
	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	// Properties
	long start;
	/**
	 * One-based index of the page being processed, incremented in body before page() runs and used
	 * to build the div id.
	 */
	int pageCount;
	/**
	 * Font chosen by the last Tf on the current page; showString decodes bytes through it and
	 * newLine reads its base font name, so a Tf must come before any text is shown.
	 */
	private PDFont font;
    private boolean fontChange;
	/**
	 * Current font size, reset to 12 for each page; Tm, Tf and gs only replace it with values
	 * above 4.
	 */
	float fontSize;
	
	/**
	 * yNew and xNew follow the current text position as the positioning operators move it, while
	 * yLast and xLast hold the position at the last line break and the last space check, so
	 * comparing the pairs reveals movement.
	 */
	float yNew;
	float yLast;
	float xLast;
	float xNew;

	
	/**
	 * Cleared for the rest of the page once a run containing a space is shown with no horizontal
	 * move, after which space() stops inserting separators.
	 */
	boolean addSpace = true; 
	/**
	 * Ratio of the last line gap to the font size, compared with the next gap in newLine to spot
	 * block breaks.
	 */
	float lineHeight;
	/**
	 * Distance moved down by T*, ' and "; set by TL, or by TD from its negated y operand.
	 */
	float leading;
	
	// Text Data 
	String textLast ; 

	float rise; 
	float charSpacing ; 
	float wordSpacing ; 
	float horizontalScaling = 100; 

	/**
	 * Graphics state into which gs operators copy named extended states; recreated for every page.
	 */
	private PDGraphicsState gs;

	String phrase;
	
	/**
	 * Any failure while loading or parsing is wrapped in a ProcessingException naming the source
	 * URI; the input stream is closed first, and the document is closed even when parsing fails.
	 */
	public void generate() throws IOException, SAXException, ProcessingException {
		PDDocument document = null;
		try { 
		    InputStream input = null;
			try {
				input = inputSource.getInputStream();				
				document = PDDocument.load(input); 
				parse(document);
			} catch (Exception e) {
				throw new ProcessingException("Pdfboxgenerator, problem in " + inputSource.getURI(),e);							
			} finally {
		        if (input != null ) input.close();
			}	
		} catch (Exception e) {
			throw new ProcessingException("Pdfboxgenerator, problem in " + inputSource.getURI(),e);
		} finally {
			if (document != null) document.close();
		}
	}
	
    /**
     * The html element opened by startDocument has to enclose both head and body, so this order
     * cannot change.
     */
    public void parse(PDDocument pdf) throws IOException, SAXException {
       this.startDocument();
       this.head(pdf);
       this.body(pdf.getDocumentCatalog().getAllPages());
       this.endDocument();
    }
    
    /**
     * Pages without a readable content stream still advance pageCount, so div ids keep each page's
     * position, e.g. if the second page is empty the third page's div is still p3.
     */
    protected void body(List pages) throws SAXException, IOException {
       atts = new AttributesImpl();
	   contentHandler.startElement(XHTML_URI, BODY, BODY, atts);
       Iterator pageIter = pages.iterator() ;
       pageCount = 0;
       while (pageIter.hasNext())  {
    	  pageCount++;
    	  PDPage page = (PDPage)pageIter.next();
    	  this.page(page);
       }
       contentHandler.endElement(XHTML_URI, BODY, BODY ); 
    }
	
    /**
     * Returns without emitting a div when the page has no contents, stream or tokens.
     */
    protected void page(PDPage page) throws SAXException, IOException {
	    PDStream stream = page.getContents(); 
	    if (stream == null) return; 
	    COSStream content = stream.getStream();
	    if (content == null) return; 
	    List tokens = content.getStreamTokens();
	    if ( tokens == null ) return ;
	    
	    this.startPage();
	    
	    
	    // The contents are in the format of a number of text objects that are composed of several operations.
	    // The main text operation is TJ, which is the show text operation.
	    
	    PDResources resources = page.findResources();
	    Map fonts = resources.getFonts();
        Map graphicStates = resources.getGraphicsStates();
	    
        // Position, font, size, space flag and leading are reset so one page's state does not
        // bleed into the next.
        lineHeight = 0;
		xLast = 0 ;
		xNew = 0 ; 
		yLast = 0 ; 
		yNew= 0 ; 
	    font = null;
	    fontSize = 12;
	    addSpace = true;
	    leading = 0;

	    gs = new PDGraphicsState();
	    // Operands precede their operator in the token list, so they are gathered in arguments and
	    // consumed when the operator arrives; a fresh list is started after each operator.
	    Iterator iter = tokens.iterator();
	    List arguments = new ArrayList();
	    while (iter.hasNext()) {
	    	Object next = iter.next();
	    	if( next instanceof COSString ) {
	    		arguments.add( next );
	    	} else if( next instanceof PDFOperator ) {
	    		String op = ((PDFOperator)next).getOperation();
                if( "Tj".equals( op ) ) {
                    // Show a text string.
                    COSString string = (COSString)arguments.get( 0 );
                    byte[] bytes = string.getBytes();
                    this.showString(bytes);
                } else if ( "TJ".equals( op ) ) {
                	// array = [ text, kerning adjustment, text, kerning adjustment, text ... ]
                	COSArray array = (COSArray) arguments.get(0);
                	float adjustment = 0;
                	// Only the string elements of the array produce text, each through its own
                	// showString call, so separators between them come from space().
                	for(int i = 0 ; i < array.size();i++) {
                		COSBase arg = array.get(i);
                		if(arg instanceof COSNumber) {
                			adjustment = ((COSNumber)arg).floatValue();
                		} else if(arg instanceof COSString) {
                		    this.showString(((COSString)arg).getBytes());
                		}
                	}
                } else if ( "BT".equals( op ) || "ET".equals( op )) {
                	// BT : la matrice de texte repart de l'origine
                	if ( "BT".equals( op ) ) {
                		// BT moves the position back to the origin; ET changes nothing.
                		xNew = 0;
                		yNew = 0;
                	}
                }	else if ( "Ts".equals( op ) ) {
                	
                	System.out.println("[Ts] " + textLast );
                    rise = ((COSNumber)arguments.get( 0 )).floatValue();
                    
                } else if ("Tw".equals( op )) {
                    wordSpacing = ((COSNumber)arguments.get( 0 )).floatValue();
                } else if ("Tz".equals( op )) {
                    horizontalScaling = ((COSNumber)arguments.get( 0 )).floatValue();
                    System.out.println(horizontalScaling);
                } else if ("'".equals( op ) ) {
                	
                    // Move to the next line (T*) and show a text string (Tj)
                    this.yNew -= leading;
                    this.showString(((COSString)arguments.get( 0 )).getBytes());
                } else if ("\"".equals( op )) {
                	
                    // Set word and character spacing, then as '
                    wordSpacing = ((COSNumber)arguments.get( 0 )).floatValue();
                    charSpacing = ((COSNumber)arguments.get( 1 )).floatValue();
                    this.yNew -= leading;
                    this.showString(((COSString)arguments.get( 2 )).getBytes());
                // Text positionning operators 
                } else if ("T*".equals( op )) {
                	
                	// Move to the start of the next line, the leading below
                	this.yNew -= leading;
                	// newLine ignores blank text, so a non-blank placeholder is passed to make the
                	// line-break check run on the new position.
                	newLine("OK");
                	
                } else if ("TD".equals( op )) {
                	
                	// Move the start of next line
                	// Td and set leading to -ty
                	float yMove = ((COSNumber)arguments.get( 1 )).floatValue();
                	this.xNew += ((COSNumber)arguments.get( 0 )).floatValue();
                	this.yNew += yMove;
                	// TD also sets the leading from its y move, e.g. TD 0 -14 moves down 14, and
                	// each later T* moves down another 14.
                	leading = -yMove;
                	newLine("OK");
                	
                } else if ("TL".equals( op )) {
                	
                	// Set leading text
                	leading = ((COSNumber)arguments.get( 0 )).floatValue();
                	
                } else if ("Td".equals( op )) { 
                	
                	// Move to the start of the next line, offset from the start of the current one
                	float xMove = ((COSNumber)arguments.get( 0 )).floatValue();
                	float yMove = ((COSNumber)arguments.get( 1 )).floatValue();
                	
                	this.yNew += yMove;
                	// Td only moves the position; the break is detected when the next string is
                	// shown.
                	this.xNew += xMove;
                	
                } else if ("Tm".equals( op )) { 

                	// For Tm operands a b c d e f, e and f become the position and d is taken as
                	// the font size.
                	this.xNew = ((COSNumber)arguments.get( 4 )).floatValue();
                	this.yNew = ((COSNumber)arguments.get( 5 )).floatValue();
                	
                	// Rotation so change the x and y new
                	int rotation = page.findRotation();
    				// On pages rotated near 90 or 270 degrees the axes are swapped, e.g. at
    				// rotation 90 x comes from f and y from e.
    				if( (rotation > 45 && rotation < 135) || (rotation > 225 && rotation < 315) ){
    		        	this.xNew = ((COSNumber)arguments.get( 5 )).floatValue();
    		        	this.yNew = ((COSNumber)arguments.get( 4 )).floatValue();
    		    	}
    				
                	float fontSize = ((COSNumber)arguments.get( 3 )).floatValue();
                	if(fontSize > 4) {
                		this.fontSize = fontSize ;
                	}  	

                } else if ("Tc".equals( op )) { 
                	// the character spacing is the last operand
                	if(arguments.size() > 0) {
                		// Takes the last operand and ignores it when it is not a number.
                		Object charSpacing = arguments.get( arguments.size() - 1 );
                		if(charSpacing instanceof COSNumber) {
                			this.charSpacing = ((COSNumber)charSpacing).floatValue();
                		}
                	}
                } else if ("Tf".equals( op )) {
                	
                	if(arguments.size() >= 2 ) {
    	                String fontName = ((COSName)arguments.get( 0 )).getName();
    	                // The name is looked up in the page's resource fonts; an unknown name
    	                // leaves font null.
    	                font = (PDFont)fonts.get( fontName );
    	                float fontSize = ((COSNumber)arguments.get( 1 )).floatValue();
    	                // Sizes of 4 or less keep the previous size, e.g. Tf with size 1 after
    	                // size 10 leaves 10 in place.
    	                if(fontSize > 4) {
    	                	this.fontSize = fontSize ;
    	                }            		
    	                fontChange = true;
                	}

                } else if ("gs".equals( op )) {
                	// parcourir fonts ?
                	
                	String gsName = ((COSName)arguments.get( 0 )).getName();
	                PDExtendedGraphicsState egs = (PDExtendedGraphicsState)graphicStates.get( gsName );
	                // The named extended state is merged into gs, and its text font size, when
	                // above 4, becomes the current size.
	                egs.copyIntoGraphicsState(gs);
	                PDTextState textState = gs.getTextState();
	                float fontSize= 0;
	                if(textState != null) fontSize = textState.getFontSize();
                	if(fontSize > 4) {
                		this.fontSize = fontSize ;
                	}
                }
                arguments = new ArrayList();
	        } else if( next instanceof COSObject)  {
	    		// Indirect objects are dereferenced so operators receive the underlying value.
	    		arguments.add( ((COSObject)next).getObject() );
	        } else {
	            arguments.add( next );
	        }
	    }
	    // Closes any block still open before the page div ends, keeping elements properly nested.
	    this.blockClose();
	    this.endPage();    	
    }
	
	private char[] buf;

	/**
	 * Null or empty text sends no characters event.
	 */
	public void chars(final String txt) throws SAXException {
		if ( txt == null || "".equals(txt)) return ; 

		buf = txt.toCharArray();
		contentHandler.characters(buf, 0, buf.length);
		
	}
	
	public void newLine(final String text) throws SAXException {
		if ( text == null || (text.trim()).length() == 0 || " ".equals(text) ) return ; 
		// The vertical gap is measured in font sizes, e.g. yLast 700, yNew 686 and fontSize 12
		// give 14/12, about 1.17.
		float lineHeight = Math.abs(yLast - yNew) / fontSize ;

		// Gaps under 0.9 of a line, such as a shift of 5 at size 12 (0.42), stay on the current
		// line and leave yLast unchanged.
		if(lineHeight < 0.9) return;
				
		boolean bold = false;
		// Bold means the base font name contains bold in any letter case.
		if(font.getBaseFont() != null) {
			bold = font.getBaseFont().toLowerCase().indexOf("bold") != -1 ;
		}
		
		// A new block starts when the gap exceeds the previous ratio by more than 0.1 or exceeds
		// 1.6, or when boldness disagrees with whether an h4 is open; e.g. after a 1.17 gap, a
		// 28-unit gap at size 12 (2.33) starts a block. Otherwise a line feed continues the
		// current block.
		if (lineHeight > this.lineHeight + 0.1 || lineHeight > 1.6 || ("h4".equals(block) && !bold) || (!"h4".equals(block) && bold) ) {
			this.blockClose();
			// Size overrides bold: above 20 gives h1, above 16 h2, otherwise bold gives h4 and
			// plain text p.
			String block= "p";
			if(bold) block = "h4";
			if(this.fontSize > 20 ) block = "h1";
			else if(this.fontSize > 16 ) block = "h2";			
			this.blockOpen(block);			
		} else {
			contentHandler.characters(this.LF, 0, this.LF.length);
		}
		
		// This gap becomes the reference for the next comparison.
		fontChange = false;
		yLast = yNew;			
		this.lineHeight = lineHeight;
				
	}
	
	/**
	 * Decides whether a separator precedes a run: any horizontal move only records the new x and
	 * emits nothing.
	 */
	public void space(final String text) throws SAXException, IOException {

		if (xNew != xLast) {
			xLast = xNew ;
			return; 
		} 
		
		// Once a run carrying its own space is seen, automatic spaces stop until page() resets
		// addSpace.
		if ( text.indexOf(" ") != -1) {
			addSpace = false;
		}						

		if ( !addSpace ) return ;
		
		contentHandler.characters(this.SPACE, 0 ,1);			
	}
	
    /**
     * Decodes the bytes through the current font, then routes the text to a list item or through
     * the line-break check before emitting it.
     */
    public void showString(byte[] string) throws IOException, SAXException  {

		StringBuffer stringResult = new StringBuffer(string.length);

        int increment = 1;
        // Each code is first decoded from one byte; when that yields null and another byte
        // follows, the two bytes are decoded together and the loop advances by two.
        for(int i = 0; i < string.length ; i+= increment)	{
        	increment = 1;
	        String s = font.encode(string, i, increment);
	        // a character code may need two bytes
	        if( s==null && (i+1) < string.length) {
	        	increment = 2;
	        	s = font.encode(string, i, increment);
	        }
	        stringResult.append(s);
        }
        
        String txt = stringResult.toString();

		// A blank run after a position change is skipped.
		if ( (yLast != yNew  || xLast != xNew) && "".equals(txt.trim())) return ; 

		this.textLast = txt ;		
		// space() runs before the text so any separator comes ahead of it.
		this.space(txt);					

		// A run starting with the Unicode replacement character opens a list item: the current
		// block closes, an li opens and the rest of the run becomes its text. Syncing yLast first
		// keeps following runs on the same line inside this li.
		if(txt.startsWith("\ufffd")) {
			// Attention ce n est pas qu un tiret
			// Attention ce n est pas qu une liste, cela peut etre egalement un exposant
			yLast = yNew ;
			blockClose();
			blockOpen("li");
			if(txt.length() > 1) this.chars(txt.substring(1));
			return;
		} else {
			newLine(txt);
			this.chars(txt);
		}

	}
	
	protected void startPage() throws SAXException {
		atts = new AttributesImpl();
		// Each page div gets an id of p followed by the one-based page count, e.g. p3.
		atts.addAttribute("", ID, ID, CDATA, "p" + pageCount );		
		contentHandler.startElement(XHTML_URI, DIV, DIV, atts);		
	}
	
	protected void endPage() throws SAXException {
		contentHandler.endElement(XHTML_URI, DIV, DIV ) ;
	}
	
    protected void blockOpen(String block) throws SAXException {
		// Only one block can be open; a second open is ignored until blockClose runs, so callers
		// close first.
		if ( this.block != null ) return ;		
		atts = new AttributesImpl();
		contentHandler.startElement(XHTML_URI, block, block, atts);
		this.block = block;
	}

	protected void blockClose() throws SAXException {		
		if ( block == null) return;
		atts = new AttributesImpl();
		contentHandler.endElement(XHTML_URI, block, block);		
		block = null;
	}
	

	// XML sax

		
    protected void startDocument() throws SAXException {
    	// The start time feeds the elapsed duration written by endDocument.
    	start = System.currentTimeMillis();
        contentHandler.startDocument();
        
        atts = new AttributesImpl();
		contentHandler.startElement(XHTML_URI, HTML, HTML, atts);
    }
    
    public void endDocument() throws SAXException {
    	contentHandler.endElement(XHTML_URI, HTML, HTML);
    	long duration = (System.currentTimeMillis() - start);
    	// The log processing instruction carries the finish time and the elapsed milliseconds,
    	// e.g. a time followed by 250ms.
    	contentHandler.processingInstruction("log",  dateFormatter.format(new Date()) + " " + duration + "ms");
        contentHandler.endDocument();
    }
	    
    /**
     * Emits the document information as the head of the page, before the body.
     */
    protected void head(PDDocument pdf) throws SAXException, IOException {
        // Uses the empty attribute list left by startDocument. The title becomes a title element
        // and the other entries become meta elements with name and content attributes, each
        // emitted only when present.
        contentHandler.startElement(XHTML_URI, HEAD, HEAD, atts);
        PDDocumentInformation info = pdf.getDocumentInformation();
    	if (info == null) return;
        if (info.getTitle() != null) {
            atts = new AttributesImpl();
            contentHandler.startElement(XHTML_URI, "title", "title", atts);
        	chars(info.getTitle());
            contentHandler.endElement(XHTML_URI, "title", "title");	
        }    	
        if (info.getAuthor() != null) {
            atts = new AttributesImpl();
            atts.addAttribute("", NAME, NAME, CDATA, "author");
            atts.addAttribute("", CONTENT, CONTENT, CDATA, info.getAuthor());
            contentHandler.startElement(XHTML_URI, META, META, atts);
            contentHandler.endElement(XHTML_URI, META, META);	
        }
        if (info.getKeywords() != null) {
            atts = new AttributesImpl();
            atts.addAttribute("", NAME, NAME, CDATA, "keywords");
            atts.addAttribute("", CONTENT, CONTENT, CDATA, info.getKeywords());
            contentHandler.startElement(XHTML_URI, META, META, atts);
            contentHandler.endElement(XHTML_URI, META, META);	
        }
        if (info.getSubject() != null) {
            atts = new AttributesImpl();
            atts.addAttribute("", NAME, NAME, CDATA, "subject");
            atts.addAttribute("", CONTENT, CONTENT, CDATA, info.getSubject());
            contentHandler.startElement(XHTML_URI, META, META, atts);
            contentHandler.endElement(XHTML_URI, META, META);	
        }
        if (info.getCreationDate() != null) {
            atts = new AttributesImpl();
            atts.addAttribute("", NAME, NAME, CDATA, "created");
            // The calendar is converted through its milliseconds and formatted with dateFormatter,
            // the same pattern used for modified.
            String value = dateFormatter.format(new Date(info.getCreationDate().getTimeInMillis()));
            atts.addAttribute("", CONTENT, CONTENT, CDATA, value);
            contentHandler.startElement(XHTML_URI, META, META, atts);
            contentHandler.endElement(XHTML_URI, META, META);	
        }
        if (info.getModificationDate() != null) {
            atts = new AttributesImpl();
            atts.addAttribute("", NAME, NAME, CDATA, "modified");
            String value = dateFormatter.format(new Date(info.getModificationDate().getTimeInMillis()));
            atts.addAttribute("", CONTENT, CONTENT, CDATA, value);
            contentHandler.startElement(XHTML_URI, META, META, atts);
            contentHandler.endElement(XHTML_URI, META, META);	
        }
        if (info.getTrapped() != null) {
            atts = new AttributesImpl();
            atts.addAttribute("", NAME, NAME, CDATA, "trapped");
            atts.addAttribute("", CONTENT, CONTENT, CDATA, info.getTrapped());
            contentHandler.startElement(XHTML_URI, META, META, atts);
            contentHandler.endElement(XHTML_URI, META, META);	
        }
        info.getProducer();
        contentHandler.endElement(XHTML_URI, HEAD, HEAD);                 
    }
    

}
