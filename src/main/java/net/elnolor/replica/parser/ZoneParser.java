/*
 * Parses a zones XML document into an ordered list of named zones plus a prompt string, keeping
 * only the zones that a caller-supplied filter accepts. The root must be named zones, and its
 * prompt attribute becomes the prompt. Each zone child contributes its name and description
 * attributes if at least one of its postalcode or countrycode children passes the filter.
 * Instances come only from parseZonesXml, which logs and returns null on any error.
 */
package net.elnolor.replica.parser;

import static net.elnolor.replica.parser.XmlHelpers.FirstChildElement;
import static net.elnolor.replica.parser.XmlHelpers.NextSiblingElement;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.utils.S;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ZoneParser {
	/**
	 * Each method receives the text of one postalcode or countrycode element and returns whether
	 * the zone should be kept.
	 */
	public interface Filter {
		boolean applyOnPostalCode(String postalCode);
		boolean applyOnCountryCode(String countryCode);
	};
	
	private final static String sXmlRoot			= "zones";
	private final static String sXmlMess			= "prompt";
	private final static String sXmlZone			= "zone";
	private final static String sXmlName			= "name";
	private final static String sXmlDesc			= "description";
	private final static String sXmlPostalCode		= "postalcode";
	private final static String sXmlCountryCode		= "countrycode";
	/**
	 * Accepts every code, but a zone still needs at least one postalcode or countrycode child to
	 * be kept.
	 */
	private static Filter filterStub				= new Filter() {
		public boolean applyOnPostalCode(String data) {return true;}
		public boolean applyOnCountryCode(String data) {return true;}
	};
	
	public static class Zone {
		String name;
		String desc;
		
		public Zone(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
		
		public String getName() {
			return this.name;
		}
	}
	
	
	public Zone getZone(int index) {
		return zones.get(index);
	}
	
	/**
	 * Returns the parser's own list, so changes made by the caller show up in later calls.
	 */
	public ArrayList<Zone> getZones() {
		return zones;
	}
	
	/**
	 * The result is parallel to getZoneNames: index i of both arrays refers to the same zone, in
	 * document order.
	 */
	public String[] getZoneDescs() {
		String[] array = new String[zones.size()];
		int index = 0;
		for(Zone zone : zones)
			array[index++] = zone.desc;
		return array; 
	}
	
	public String[] getZoneNames() {
		String[] array = new String[zones.size()];
		int index = 0;
		for(Zone zone : zones)
			array[index++] = zone.name;
		return array; 
	}
	
	private String prompt;
	public String getPrompt() {
		return prompt;
	}

	private ArrayList<Zone> zones;
	private ZoneParser() {
		prompt = "";
		zones = new ArrayList<Zone>();
	}
	
	
	public static ZoneParser parseZonesXml(InputStream inxml) {
		return parseZonesXml(inxml, filterStub);
	}

	public static ZoneParser parseZonesXml(InputStream inxml, Filter filter) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
		try {
			
        	// creating instance
        	builder = factory.newDocumentBuilder();
			Document doc = builder.parse(inxml);
			Element root = doc.getDocumentElement();

			// root name checking
			if(root == null) throw new Exception("Invalid File Format (Root Element is null)");
			String rootName = root.getNodeName();
			if(rootName == null || !rootName.equals(sXmlRoot)) 
				throw new Exception("Invalid File Format (Invalid Root Element Name)");

			// get prompt
			NamedNodeMap rootAttrs = root.getAttributes();
			Node prompt = rootAttrs.getNamedItem(sXmlMess);
			
			// fill class
			ZoneParser zoneParser = new ZoneParser();
			// Without a prompt attribute a fixed default text is used, so a parsed document never
			// yields a null prompt.
			zoneParser.prompt = prompt == null ? "Please select your edition" : prompt.getTextContent();
			for(Element zone = FirstChildElement(root, sXmlZone); zone != null; zone = NextSiblingElement(zone, sXmlZone)) {
				
				// get attrs
				NamedNodeMap attrs = zone.getAttributes();
				Node name	= attrs.getNamedItem(sXmlName);
				Node desc	= attrs.getNamedItem(sXmlDesc);
				
				// apply filter
				boolean result = false;
				Element postalCodeElement = FirstChildElement(zone, sXmlPostalCode);
				// Postal codes are tried first, and checking stops at the first accepted code;
				// country codes are checked only when no postal code matched. For a zone with
				// postal codes 100 and 200 where the filter accepts 200, there are two postal
				// calls and no country-code calls.
				while(postalCodeElement != null && !result) {
					result = filter.applyOnPostalCode(postalCodeElement.getTextContent());
					postalCodeElement = NextSiblingElement(postalCodeElement, sXmlPostalCode);
				}
				
				Element countryCodeElement = FirstChildElement(zone, sXmlCountryCode); 
				while(countryCodeElement != null && !result) {
					result = filter.applyOnCountryCode(countryCodeElement.getTextContent());
					countryCodeElement = NextSiblingElement(countryCodeElement, sXmlCountryCode);
				}
				// A zone with no postalcode and no countrycode children is always skipped, because
				// result starts false.
				if(!result)
					continue;
				
				// save data to class
				Zone data = new Zone(
						name == null ? "" : name.getTextContent(),
						desc == null ? "" : desc.getTextContent());
				// Missing name or description attributes are stored as empty strings.
				zoneParser.zones.add(data);
			}
			return zoneParser;
		} catch (Exception e) {
			LoggerFactory.getLogger(S.log.parser).error("parse zones error", e);
			return null;
		}
	}
}
