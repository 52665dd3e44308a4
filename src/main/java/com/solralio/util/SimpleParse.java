/*
 * Parses a manifest XML file into one ZDownloadFileStruct per File element. parseManifest calls
 * parseXMl, which leaves the DOM in the static dom field, and then parseDocument reads that field,
 * so the order matters and each call replaces the shared document.
 */
package com.solralio.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SimpleParse {

	private static Document dom;
	
	private static void parseXMl(String xmlFileName) {
		// get the factory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			// keep external entities out of the manifest
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// These are set before newDocumentBuilder so the builder uses them; an unsupported
			// feature throws here and leaves db null.
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			// Using factory get an instance of document builder
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		}
		try {
			// parse using builder to get DOM representation of the XML file
			dom = null;
			dom = db.parse(xmlFileName);
		} catch (Exception se) {
			se.printStackTrace();
		}
	}

	/**
	 * Reads the first child of the first descendant named tagName: <Ver>2</Ver> gives "2", while
	 * <Ver/> (null first child) and an absent tag both give "".
	 */
	private static String getTextvalue(Element ele, String tagName) {
		String textVal = "";
		NodeList nl = ele.getElementsByTagName(tagName);
		if (nl != null && nl.getLength() > 0) {
			Element el = (Element) nl.item(0);
			try {
				textVal = el.getFirstChild().getNodeValue();
			}catch(NullPointerException npe) {
				textVal = "";
			}
		}
		return textVal;
	}

	private static ZDownloadFileStruct[] parseDocument() {
		// get the root elememt
		Element docElement = dom.getDocumentElement();
		// Create the zDownload parsed structure
		// get a node list of elements
		NodeList nl = docElement.getElementsByTagName("File");
		ZDownloadFileStruct parsedDocument[]=
			new ZDownloadFileStruct[nl.getLength()];
		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				// get the dip filename element
				parsedDocument[i] = new ZDownloadFileStruct();
				Element elpd = (Element) nl.item(i);
				parsedDocument[i].setFileType(getTextvalue(elpd,"FileType"));
				parsedDocument[i].setFileName(getTextvalue(elpd,"FileName"));
				parsedDocument[i].setDFileName(getTextvalue(elpd,"DFileName"));
				parsedDocument[i].setVersion(getTextvalue(elpd,"Ver"));
				parsedDocument[i].setWillReboot(getTextvalue(elpd,"WillReboot"));
				parsedDocument[i].setNeedRestart(getTextvalue(elpd,"NeedRestart"));
				parsedDocument[i].setWaitTime(getTextvalue(elpd,"WaitTime"));
				parsedDocument[i].setDownloadType(getTextvalue(elpd,"TypeOfDownload"));
				parsedDocument[i].setIgnoreXDLDResp(getTextvalue(elpd, "IgnoreXDLDResp"));
			}
		}
		return parsedDocument;
	}

	public static ZDownloadFileStruct[] parseManifest(String fileName)
	{
		parseXMl(fileName);
		// A failed parse leaves dom null, which becomes an empty result here instead of an
		// exception.
		if (dom == null) {
			return new ZDownloadFileStruct[0];
		}
		return parseDocument();		
	}
	
	public static void main(String[] args) {
		System.out.println("Hello");
		parseManifest("C:\\Sample.xml");
	}
}
