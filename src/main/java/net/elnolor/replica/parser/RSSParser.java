/*
 * Reads a downloaded RSS feed into two caller-owned maps and reconciles them with issues already
 * on disk. parseFile walks the channel element. Its cw:modified children become Modified entries,
 * and each item with a title and a parseable cw:issueDate becomes an SIssue keyed by publication
 * and date. parseDirectory then scans the issues folder and adds issues whose manifest exists
 * locally but which the feed did not list, marking them with an archived file. Its result depends
 * on parseFile having filled pubissues first.
 */
package net.elnolor.replica.parser;

import static net.elnolor.replica.parser.XmlHelpers.ElementText;
import static net.elnolor.replica.parser.XmlHelpers.FirstChildElement;
import static net.elnolor.replica.parser.XmlHelpers.NextSiblingElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.Modified;
import net.elnolor.replica.model.SIssue;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RSSParser {
	static private Logger logger = LoggerFactory.getLogger(S.log.parser);

	/**
	 * Both maps are filled in place and an existing key is overwritten, so a later item with the
	 * same publication and date replaces an earlier one.
	 */
	public static void parseFile(String filename, Map<IssueKey, SIssue> pubissues, Map<Modified.Key, Modified> modifieds) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        
        try {
        	builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new File(filename));
			Element root = doc.getDocumentElement();
	
			Element channel = FirstChildElement(root, "channel");
			// A file without a channel element leaves both maps unchanged and is not deleted.
			if(channel == null) return;
	
			Element modifiedList = FirstChildElement(channel, "cw:modified");
			while(modifiedList != null) {
				Modified modified = new Modified(modifiedList);
				modifieds.put(new Modified.Key(modified), modified);
				
				modifiedList = NextSiblingElement(modifiedList, "cw:modified");
			}
	
			Element item = FirstChildElement(channel, "item");
			while(item != null) {
				Element pubElem 	= FirstChildElement(item, "title");
				Element issdElem 	= FirstChildElement(item, "cw:issueDate");
				Element defsElem 	= FirstChildElement(item, "cw:default");
				Element mdfdElem	= FirstChildElement(item, "cw:modified");
				Element descElem	= FirstChildElement(item, "description");
	
				if(pubElem != null) {
					String publication	= ElementText(pubElem);
					Date issueDate		= DateHelpers.dateFromString(ElementText(issdElem));
	
					if(issueDate != null) {
						IssueKey key = new IssueKey(publication, issueDate);
						SIssue issue = new SIssue(key);	
						issue.modified = DateHelpers.dateFromString(ElementText(mdfdElem));
						// An item without a parseable cw:modified date takes its issue date, so
						// modified is never null after this step.
						if(issue.modified == null)
							issue.modified = issueDate;
						
						// Any text other than exactly "0" counts as default, for example "1" or
						// "yes".
						issue.isDefault = !ElementText(defsElem).equals("0");
						issue.description = ElementText(descElem);
						
						Element enclosure = FirstChildElement(item, "enclosure");
						while(enclosure != null) {
							// A zip enclosure gives the content URL and any other type gives the
							// preview URL; when several enclosures share a role, the last one
							// wins.
							if(enclosure.getAttribute("type").equals("application/zip"))
								issue.contentUrl = enclosure.getAttribute("url");
							else
								issue.previewUrl = enclosure.getAttribute("url");
							
							enclosure = NextSiblingElement(enclosure, "enclosure");
						}
						
						Element attachment = FirstChildElement(item, "cw:attachment");
						while(attachment != null) {
							String name = attachment.getAttribute("name");
							// An attachment with an empty type attribute supplies the chunk URL;
							// DOM getAttribute returns an empty string when the attribute is
							// absent, so a missing type counts too.
							if(attachment.getAttribute("type").length() == 0) {
								issue.chunkUrl = attachment.getAttribute("url");
							}
							
							// Attachments are read after enclosures, so a preview1600.jpg
							// attachment overrides any preview URL taken from an enclosure.
							if(name.equals("preview1600.jpg"))
								issue.previewUrl = attachment.getAttribute("url");
							
							attachment = NextSiblingElement(attachment, "cw:attachment");
						}
						
						pubissues.put(issue.getIssueKey(), issue);
					}
				}
				item = NextSiblingElement(item, "item");
			}

		} catch (Exception e) {
			// Any failure, including a malformed file, logs a warning and deletes the file;
			// entries added before the failure stay in the maps.
			logger.warn("RSS parsing error ({}), file ({})", e.getMessage(), filename);
			FileHelpers.delete(filename);
		}
	}

	// move downloaded under RSS issues to pubissues
	public static void parseDirectory(FileStructure fs, Map<IssueKey, SIssue> pubissues) {
		java.util.List<String> publications = FileHelpers.contents(fs.issuesFolder());
		for(String pub : publications) {
			for(String folder : FileHelpers.contentsReverseOrder(fs.getPublicationFolder(pub))) {
				Date date = DateHelpers.dateFromString(folder);
				if(date == null) continue;
				
				IssueKey key = new IssueKey(pub, date);
				SIssue issue = new SIssue(key);
				String xml = fs.issueManifestFile(key);
				// Only folders that are named as a parseable date and contain an issue manifest
				// are considered; all other folders are skipped.
				if(FileHelpers.exists(xml)) {
					// An issue that is on disk but absent from the feed is added as a bare SIssue
					// holding only its key and gets the archived marker file. An issue the feed
					// lists has any old marker removed.
					if(!pubissues.containsKey(key)) {
						pubissues.put(key, issue);
						FileHelpers.createFile(fs.issueIsArchivedFile(key));
						
						logger.trace("The issue {} is downloaded, but not presented in the RSS", key);
					} else {
						FileHelpers.delete(fs.issueIsArchivedFile(key));
					}
				}
			}
		}
	}
}
