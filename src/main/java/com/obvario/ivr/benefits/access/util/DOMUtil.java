package com.obvario.ivr.benefits.access.util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Static helpers for searching DOM trees and for parsing XML into a Document.
 */
public class DOMUtil {
	
	/**
	 * Find a DOM node based on node name
	 * @param parent
	 * @param name
	 * @param recurse
	 * @return Node
	 */
	public static Node findChildByName(Node parent, String name, 
			boolean recurse) {
        return (getChild(parent, name, recurse));
	}

	/**
	 * Get a DOM child node by its name
	 * @param parent
	 * @param name
	 * @return Node
	 */
	public static Node getChild(Node parent, String name) {
        return (getChild(parent, name, false));
    }
    
    /**
     * Get a DOM child node by name but use depth in search
     * @param parent
     * @param name
     * @param recurse
     * @return Node
     */
    public static Node getChild(Node parent, String name, boolean recurse) {
       
        // return null if we have no parent
        if (parent == null) { return null; }
        
        
        // search for node
        NodeList children = parent.getChildNodes();
        int len = children.getLength();
        Node node = null;
        for (int i = 0; i < len; i++) {
            node =  children.item(i);

            // is this the node we're looking for?
            String thisname = node.getNodeName();
            if (name.equals(thisname)) {
                return node;
            }

            // search this child's children?
            int type = node.getNodeType();
            if (type == Node.ELEMENT_NODE && recurse) {
                // The result of the search below is returned only if it is non-null. Otherwise the
                // loop goes on to the next sibling.
                node = getChild(node, name, recurse);
                if (node != null) { 
                    return node;
                }
            }
        }

        // nothing found
        return null;

    }
    
    /**
     * Get a DOM List of children of a node matching the name
     * @param parent
     * @param name
     * @return List
     */
    public static List getChildren(Node parent, String name) {
        return (getChildren(parent, name, false));
    }

    /**
     * Get a DOM List of children of a node matching the name
     * @param parent
     * @param name
     * @param recurse
     * @return List
     */
    public static List getChildren(Node parent, String name, boolean recurse) {
        
        if (parent == null) { return null; }
        
        List list = new ArrayList();
        
        NodeList children = parent.getChildNodes();
        int len = children.getLength();
        Node node = null;
        for (int i = 0; i < len; i++) {
            node =  children.item(i);

            // is this the node we're looking for?
            String thisname = node.getNodeName();
            if (name.equals(thisname)) {
                list.add(node);
            }
            
            // search this child's children?
            int type = node.getNodeType();
            if (type == Node.ELEMENT_NODE && recurse) {
                List sub = getChildren(node, name, recurse);
                if (sub != null) { list.addAll(sub); }
            }
        }

        return list;
    }
    
    /**
     * Get a DOM Node by its type
     * @param parent
     * @param type
     * @param recurse
     * @return Node
     */
    public static Node findChildByType(Node parent, int type, 
            boolean recurse) {
       
       // return null if we have no parent
       if (parent == null) { return null; }
       
       // search for node
       NodeList children = parent.getChildNodes();
       int len = children.getLength();
       Node node = null;
       for (int i = 0; i < len; i++) {
           node =  children.item(i);

           // is this the node we're looking for?
           int thistype = node.getNodeType();
           // The parent itself is never tested, only its descendants.
           if (type == thistype ) {
               return node;
           }

           // search this child's children?
           if (thistype == Node.ELEMENT_NODE && recurse) {
               node = findChildByType(node, type, recurse);
               if (node != null) { 
                   return node;
               }
           }
       }

       // nothing found
       return null;
    }
    
    /**
     * Get a String child
     * @param node
     * @return String
     */
    public static String getTextValue(Node node) {
        if (node == null) { return null; }
        
        // is this already a text or CDATA node?
        int type = node.getNodeType();
        if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
            return node.getNodeValue().trim();
        }
        
        // otherwise use the first text child
        Node child = findChildByType(node, Node.TEXT_NODE, false);
        if (child == null) {
            return null;
        } else {
            return child.getNodeValue().trim();
        }
    }
    
    /**
     * Get an attribute of a node
     * @param node
     * @param attname
     * @return String
     */
    public static String getAttribute(Node node, String attname) {
        if (node == null) { return null; }
        // Non-element nodes can return null from getAttributes, so that case is checked first.
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null && 
            attributes.getNamedItem(attname) != null) {
            return attributes.getNamedItem(attname).getNodeValue();
        } else {
            return null;
        }
    }
    
    /**
     * Normalize a string
     * @param s
     * @return String
     */
    public static String normalize(String s) {
        return normalize(s, false);
    }
    
    /**
     * Normalize a string
     * @param s
     * @param canonical
     * @return String
     */
    public static String normalize(String s, boolean canonical) {
        StringBuffer str = new StringBuffer();
    
    int len = (s != null) ? s.length() : 0;
    for (int i = 0; i < len; i++) {
        char ch = s.charAt(i);
        switch (ch) {
        case '<': {
            str.append("&lt;");
            break;
            }
        case '>': {
            str.append("&gt;");
            break;
            }
        case '&': {
            str.append("&amp;");
            break;
            }
        case '"': {
            str.append("&quot;");
            break;
            }
        default: {
            // The canonical check lives under default, so the four escaped characters are not
            // affected by it.
            if (canonical && (ch == '\n' || ch == '\r')) {
                str.append("&#");
                str.append(Integer.toString(ch));
                str.append(';');
            }
            else {
                str.append(ch);
            }
            }
        }
    } // for
    return str.toString();
    
    
    }

	private static ErrorHandler handler = new MyErrorHandler();

	/**
	 * Logs the exception to standard output and rethrows it unchanged. It can also return null, as
	 * the File overload does.
	 */
	public static Document xml4jParse(String file) throws Exception {
		try {
			return xml4jParse(new File(file));
		} catch (Exception e) {
			System.out.println("Exception caught in xml4jParse: " + e);
			e.printStackTrace();
			throw e;
		}				
	}

	/**
	 * Parse the given File and load into a Document object
	 * @param in
	 * @return Document
	 * @throws Exception
	 */
	public static Document xml4jParse(File in) throws Exception {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(handler);
			return builder.parse(in);
		} catch (org.xml.sax.SAXParseException e) {
			// The match is on the parser's message text. It returns null only when that phrase
			// appears, and it depends on the parser's wording. Any other parse error is rethrown
			// as is.
			if (e.toString().indexOf("Document root element is missing") != -1) {
				//file cannot be parsed so null is returned
				return null;
			} else {
				//will throw an exception out with errors
				throw e;
			}
		} catch (Exception e) {
			// Errors that are not parse errors are rewrapped with only their text, so the original
			// cause and stack trace are lost.
			throw new Exception("xml4jParse: " + e.toString());
		}
	}

	/**
	 * Parse the given InputStream and load into a Document object
	 * @param in
	 * @return Document
	 * @throws Exception
	 */
	public static Document xml4jParse(InputStream in) throws Exception {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(handler);
			return builder.parse(in);
		} catch (org.xml.sax.SAXParseException e) {
			// Same rule as the File overload: a missing root element gives null, and other parse
			// errors are rethrown.
			if (e.toString().indexOf("Document root element is missing") != -1) {
				//input cannot be parsed so null is returned
				return null;
			} else {
				//will throw an exception out with errors
				throw e;
			}
		} catch (Exception e) {
			throw new Exception("xml4jParse: " + e.toString());
		}
	}

	/**
	 * Parse the given InputSource and load into a Document object
	 * @param in
	 * @return Document
	 * @throws Exception
	 */
	public static Document xml4jParse(InputSource in) throws Exception {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(handler);
			return builder.parse(in);
		} catch (org.xml.sax.SAXParseException e) {
			// Same rule as the other overloads: a missing root element gives null, and other parse
			// errors are rethrown.
			if (e.toString().indexOf("Document root element is missing") != -1) {
				//input cannot be parsed so null is returned
				return null;
			} else {
				//will throw an exception out with errors
				throw e;
			}
		} catch (Exception e) {
			throw new Exception("xml4jParse: " + e.toString());
		}
	}

    /**
     * Error handler to report errors and warnings to standard error
     * stream.
     */
    static class MyErrorHandler implements ErrorHandler {

        /** Warning. */
        public void warning(SAXParseException ex) {
            System.err.println("[Warning] "+
                               getLocationString(ex)+": "+
                               ex.getMessage());
        }

        /** Error. */
        public void error(SAXParseException ex) {
            // Errors whose messages end in "DTD" or start with "Attribute, " are dropped without
            // output. A null message throws NullPointerException.
            if (ex.getMessage().endsWith("DTD") ||
                ex.getMessage().startsWith("Attribute, ")) return;
                
            System.err.println("[Error] "+
                               getLocationString(ex)+": |"+
                               ex.getMessage() + "|");
        }

        /** Fatal error. */
        public void fatalError(SAXParseException ex) throws SAXException {
            System.err.println("[Fatal Error] "+
                               getLocationString(ex)+": "+
                               ex.getMessage());
            // Fatal errors are rethrown, so parsing stops after they are printed.
            throw ex;
        }
         
        
        /** Returns a string of the location. */
        private String getLocationString(SAXParseException ex) {
            StringBuffer str = new StringBuffer();
            
            String systemId = ex.getSystemId();
            if (systemId != null) {
                // Only the part after the last '/' is kept. For example, "file:/a/b/x.xml" gives
                // "x.xml:3:7" for line 3, column 7. A null systemId gives ":3:7".
                int index = systemId.lastIndexOf('/');
                if (index != -1) 
                    systemId = systemId.substring(index + 1);
                str.append(systemId);
            }
            str.append(':');
            str.append(ex.getLineNumber());
            str.append(':');
            str.append(ex.getColumnNumber());
            
            return str.toString();
            
        } // getLocationString(SAXParseException):String
    }

}
