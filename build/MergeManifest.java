import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Merges the components that the AARs declare (providers, services, receivers, activities and
 * their meta-data) into the app's manifest, as Gradle's manifest merger does, so the host starts
 * the libraries' initializers. Arguments: app manifest, output, the AAR manifests.
 */
public class MergeManifest {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document app = factory.newDocumentBuilder().parse(new File(args[0]));
        String packageName = app.getDocumentElement().getAttribute("package");
        Element application = (Element) app.getElementsByTagName("application").item(0);
        Map<String, Element> components = new HashMap<>();
        for (Node child = application.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element) components.put(name(element, packageName), element);
        }
        for (int i = 2; i < args.length; i++) {
            NodeList libraries = factory.newDocumentBuilder().parse(new File(args[i])).getElementsByTagName("application");
            if (libraries.getLength() == 0) continue;
            for (Node child = libraries.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!(child instanceof Element element)) continue;
                Element known = components.get(name(element, packageName));
                if (known == null) {
                    Element added = (Element) app.importNode(element, true);
                    application.appendChild(added);
                    components.put(name(added, packageName), added);
                } else {
                    for (Node inner = element.getFirstChild(); inner != null; inner = inner.getNextSibling()) {
                        if (inner instanceof Element) known.appendChild(app.importNode(inner, true));
                    }
                }
            }
        }
        NodeList all = app.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            for (int a = element.getAttributes().getLength() - 1; a >= 0; a--) {
                Node attribute = element.getAttributes().item(a);
                if ("http://schemas.android.com/tools".equals(attribute.getNamespaceURI())) {
                    element.removeAttributeNode((org.w3c.dom.Attr) attribute);
                } else {
                    attribute.setNodeValue(attribute.getNodeValue().replace("${applicationId}", packageName));
                }
            }
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(new File(args[1])));
    }

    private static String name(Element element, String packageName) {
        String name = element.getAttributeNS(ANDROID, "name");
        return element.getTagName() + ":" + (name.startsWith(".") ? packageName + name : name);
    }
}
