package argo.tie.agent.util;

import org.apache.commons.lang3.StringUtils;
import argo.common.data.value.MapValue;
import argo.common.exception.ArgoException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import argo.tie.agent.Logger;

import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * XML utilities
 */
public class XmlUtil {

	/**
	 * Get a string value from xpath and XML file
	 * @param xmlPath
	 * @param expression
	 * @return
	 */
	public static String retrieveXpathValue(String xmlPath, String expression) {
		String value=null;
		try {
			// A null document from a failed parse reaches evaluate and surfaces here as an
			// ArgoException.
			Document document = createDocument(xmlPath);
		        // Create XPathFactory object
	        XPathFactory xpathFactory = XPathFactory.newInstance();
	        
	        // Create XPath object
	        XPath xpath = xpathFactory.newXPath();
		        
		    // Evaluate XPath against Document itself
		    value = (String)xpath.evaluate(expression, document, XPathConstants.STRING);	
			
		} catch (Exception e) {
			throw new ArgoException("An error occured when reading '" + xmlPath+"' file", e);
		} 
		return value;
	}
	
    	/**
	 * Create Document from XML file
	 * @param xmlPath
	 * @return
	 */
	public static Document createDocument(String xmlPath) {
		// Parse failures are logged and return null, so callers must check for null.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		Document document =null;
	        
		try {
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
		} catch (Exception e) {
			Logger.println(e.getMessage());
		}

		try {
			builder = factory.newDocumentBuilder();
	                document = builder.parse(xmlPath);
		} catch (Exception e) {
			Logger.println(e.getMessage());
		}
		return document;
	}
	
	
	/**
	 * create a new node based on JSON content and append to the parent element.
	 * @param doc
	 * @param parentElement
	 * @param elementName
	 * @param jsonObj
	 */
	public static void addNode(Document doc, Element parentElement,
			String elementName, JSONObject jsonObj) throws JSONException {
		Element element = createNode(doc, elementName, jsonObj);
		parentElement.appendChild(element);
	}
	
    
	/**
	 * Create a node element from parameters
	 * 
	 * @param doc
	 * @param nodeName
	 * @param jsonAttr
	 * @return
	 * @throws DOMException
	 * @throws JSONException 
	 */
	public static Element createNode(Document doc, String nodeName, JSONObject jsonAttr)
    	throws DOMException, JSONException {
        return createNode(doc, nodeName, jsonAttr, null);
    }

	/**
	 * Create a node element from parameters
	 * 
	 * @param doc
	 * @param nodeName
	 * @param mvAttr
	 * @return
	 * @throws DOMException
	 * @throws JSONException 
	 */
	public static Element createNode(Document doc, String nodeName, MapValue mvAttr)
    	throws DOMException, JSONException {
        JSONObject json=null;
        if(mvAttr!=null){
        	json = new JSONObject();
        	for (String key : mvAttr.keySet())
            {
        		// Throws NullPointerException if a key maps to null.
        		json.put(key, mvAttr.get(key).toString());	
            }
        }
        return createNode(doc, nodeName, json, null);
    }
	/**
     * Create a node element from parameters
     * 
     * @param doc
     * @param nodeName
     * @param jsonAttr
     * @param value
     * @return
	 * @throws DOMException
	 * @throws JSONException 
     */
    public static Element createNode(Document doc, String nodeName,
    		JSONObject jsonAttr, String value) 
    		throws DOMException, JSONException {
        // Returns null when doc or nodeName is null instead of throwing.
        if (doc != null && nodeName != null) {
            
            Element newNode = doc.createElement(nodeName);
            
            if(jsonAttr!=null){
        		Iterator<?> itr =jsonAttr.keys();

                while ( itr.hasNext() ) {
	            	String key= itr.next().toString(); 
	            	
	            	Attr attr = doc.createAttribute(key);
	                attr.setValue(jsonAttr.get(key).toString());
	                newNode.setAttributeNode(attr);
            	}
            }
            
            // Blank or whitespace-only text is not written, so the element stays empty.
            if (StringUtils.isNotBlank(value)) {
                newNode.setTextContent(value);
            }
            return newNode;
        }
        return null;
    }
    
    /**
     * Update a node with JSON content.
     * @param element
     * @param jsonObj
     */
    public static void updateNode(Element element, JSONObject jsonObj) throws JSONException{
    	
    	for (Iterator iter = jsonObj.keys(); iter.hasNext();) {
            String key = (String) iter.next();
            Object value = jsonObj.get(key);
            element.setAttribute(key, value.toString());
    	}
    	
    }
    
    /**
     * delete a node from a XML document
     * @param element
     */
    public static void deleteNode(Element element) {
    	
    	if (element != null) {
    		// The cast fails when the parent is the Document itself, so the root element cannot be
    		// deleted this way. A detached element has a null parent, so removeChild throws.
    		Element parentNode = (Element) element.getParentNode();
    		parentNode.removeChild(element);
    	}
    }
    
    
	/**
	 * write xml document back to file
	 * @param document
	 * @param xmlPath
	 * @throws Exception
	 */
	public static void writeXmlDocument(Document document, String xmlPath)
			throws Exception
	{
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(xmlPath);
		transformer.transform(source, result);
	}
	
	/**
	 * Convert an XML node to a pretty-printed JSON string
	 * @param document
	 * @return
	 */
	public static String parseXmltoJson (Node document){
		String jsonPrettyPrintString = null;
		
		try{
			 Transformer transformer = TransformerFactory.newInstance().newTransformer();
		     StringWriter stw = new StringWriter();
		     transformer.transform(new DOMSource(document), new StreamResult(stw));
		     String str=stw.toString();
		     
		     JSONObject xmlJSONObj = XML.toJSONObject(str);
		     jsonPrettyPrintString = xmlJSONObj.toString(4);
		     
		} catch (Exception e) {
			Logger.println(e.getMessage());
		}
		
     
	return jsonPrettyPrintString;
	}
 
    
}
