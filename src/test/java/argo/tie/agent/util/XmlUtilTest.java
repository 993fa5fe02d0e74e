/*
 * Exercises XmlUtil on a small Tomcat server.xml written to a temporary directory. It reads a
 * value by XPath, adds, creates, updates and deletes elements in a DOM Document, and writes it
 * back. It then reads the edits back from the file and converts the file to JSON.
 */
package argo.tie.agent.util;

import static org.junit.jupiter.api.Assertions.*;

import argo.common.data.value.MapValue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XmlUtilTest {
    @TempDir
    Path dir;

    @Test
    void readsEditsWritesAndConvertsXml() throws Exception {
        String file = dir.resolve("server.xml").toString();
        Files.writeString(Path.of(file), "<Server port=\"8005\"><Service name=\"Catalina\"><Connector port=\"8080\"/></Service></Server>");
        // An XPath to an attribute returns that attribute's value as a string.
        assertEquals("8080", XmlUtil.retrieveXpathValue(file, "/Server/Service/Connector/@port"));

        Document doc = XmlUtil.createDocument(file);
        Element service = (Element) doc.getElementsByTagName("Service").item(0);
        // The JSONObject's entries become attributes of a new Executor child of Service, so
        // maxThreads 150 reads back as "150".
        XmlUtil.addNode(doc, service, "Executor", new JSONObject().put("name", "httpThreadPool").put("maxThreads", 150));
        // With null attributes, the fourth argument becomes the element's text content.
        Element valve = XmlUtil.createNode(doc, "Valve", null, "text");
        assertEquals("text", valve.getTextContent());
        service.appendChild(valve);
        MapValue attrs = new MapValue();
        attrs.put("className", "org.apache.catalina.valves.StuckThreadDetectionValve");
        attrs.put("threshold", 60);
        // Attribute values from a MapValue are written as strings, so the int 60 reads back as
        // "60".
        Element stuck = XmlUtil.createNode(doc, "Valve", attrs);
        assertEquals("60", stuck.getAttribute("threshold"));
        assertEquals("org.apache.catalina.valves.StuckThreadDetectionValve", stuck.getAttribute("className"));
        XmlUtil.updateNode((Element) doc.getElementsByTagName("Connector").item(0), new JSONObject().put("port", "9090"));
        // Removes the text Valve appended above; the stuck-thread Valve was never appended, so the
        // written file must hold no Valve at all.
        XmlUtil.deleteNode(valve);
        XmlUtil.writeXmlDocument(doc, file);

        assertEquals("150", XmlUtil.retrieveXpathValue(file, "/Server/Service/Executor[@name='httpThreadPool']/@maxThreads"));
        assertEquals("9090", XmlUtil.retrieveXpathValue(file, "/Server/Service/Connector/@port"));
        assertEquals(0, XmlUtil.createDocument(file).getElementsByTagName("Valve").getLength());

        // Elements nest as JSON objects and their attributes become properties, so Connector's
        // port sits under Server, then Service, then Connector.
        JSONObject json = new JSONObject(XmlUtil.parseXmltoJson(XmlUtil.createDocument(file)));
        assertEquals(8005, json.getJSONObject("Server").getInt("port"));
        assertEquals(9090, json.getJSONObject("Server").getJSONObject("Service").getJSONObject("Connector").getInt("port"));
    }
}
