package com.ibm.idf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML files, URLs and streams into DOM documents.
 */
public class XMLParser
{
    public static final String UTF8 = "UTF-8";

    /**
     * Parse the document at a URL. The connection does not use caches, so a jar: URL of a file
     * rewritten in place is read again; the stream is closed afterwards.
     */
    public static Document parse(URL url, boolean validating, String encoding)
        throws IOException, SAXException, ParserConfigurationException
    {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream())
        {
            return parse(in, url.toExternalForm(), validating, encoding);
        }
    }

    /** Parse an XML file. */
    public static Document parse(File file, boolean validating, String encoding)
        throws IOException, SAXException, ParserConfigurationException
    {
        try (InputStream in = new FileInputStream(file))
        {
            return parse(in, file.toURI().toString(), validating, encoding);
        }
    }

    /** Parse an XML stream; the stream is not closed. */
    public static Document parse(InputStream in, boolean validating, String encoding)
        throws IOException, SAXException, ParserConfigurationException
    {
        return parse(in, null, validating, encoding);
    }

    private static Document parse(InputStream in, String systemId, boolean validating, String encoding)
        throws IOException, SAXException, ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validating);
        InputSource source = new InputSource(in);
        if (encoding != null)
        {
            source.setEncoding(encoding);
        }
        if (systemId != null)
        {
            source.setSystemId(systemId);
        }
        return factory.newDocumentBuilder().parse(source);
    }
}
