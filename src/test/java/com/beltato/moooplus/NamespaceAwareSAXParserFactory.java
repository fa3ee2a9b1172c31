/*
 * Wraps the JDK's default SAX factory with namespace awareness switched on, and passes parser
 * creation and feature calls through to it. AppTestBase installs it through the
 * javax.xml.parsers.SAXParserFactory system property.
 */
package com.beltato.moooplus;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/** The host's SAX parser, namespace-aware as Android's is, so that handlers get local names. */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {
    final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSAXParserFactory() {
        // Set once here, so every parser this factory creates reports local names to handlers.
        jdk.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return jdk.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // Features go to the delegate, so they also hold for parsers it creates afterwards.
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
