// Stand-in for the vendor security framework: XML parser factory used by the code. It hands out a
// plain JAXP DocumentBuilder with secure processing on and external entities/DTDs not loaded.
package com.adventnet.iam.security;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.EntityResolver;

public final class SecurityUtil {

    private SecurityUtil() {
    }

    public static DocumentBuilder createDocumentBuilder(boolean validating, boolean namespaceAware, EntityResolver entityResolver) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setValidating(validating);
            f.setNamespaceAware(namespaceAware);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            if (entityResolver != null) {
                b.setEntityResolver(entityResolver);
            }
            return b;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("Cannot create an XML parser", e);
        }
    }
}
