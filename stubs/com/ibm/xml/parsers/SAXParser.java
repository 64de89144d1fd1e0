package com.ibm.xml.parsers;

/**
 * Stand-in for the IBM XML4J SAX parser that MPhServMain and XMLparser name, which no registry
 * serves: a SAX1 org.xml.sax.Parser handing on to Xerces' SAXParser.
 */
public class SAXParser extends org.apache.xerces.parsers.SAXParser {
}
