/*
 * Loads a blocks.xml style sheet from a folder into a map from block kind to parsed block, and
 * applies a block's settings to views on request. create builds the file path and parses it with
 * the JDK DOM parser. If the file is missing or fails to parse, it returns an instance whose map
 * is empty. The constructor walks the root's block elements. The value at index 0 of each parsed
 * block names its kind, and the first block of each kind wins. apply and getBLOCK only look the
 * kind up, so a missing kind means no styling or a null result.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.elnolor.replica.parser.XmlHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TBlocksXml  {
	private static final String TAG_BLOCK = "block";
	private static Logger logger =  LoggerFactory.getLogger(S.log.activityStory);
	/**
	 * init matches these constant names against the upper-cased block name, so a block named
	 * breakingnews maps to BREAKINGNEWS.
	 */
	public static enum  BLOCK {
		HEADING, DATE, BODY, BREAKOUT, GALLERY,CAPTION,BANNER,BREAKINGNEWS,GALLERYCAPTION
	};

	/**
	 * Never null after construction: it is an immutable empty map when there is no document or
	 * root, otherwise a HashMap filled by init.
	 */
	private Map<BLOCK,TBlockXml> blockMap;
	Context context;
	String styleSheetFolder;
	protected TBlocksXml(Context context, Document doc,String styleSheetFolder) {
		this.context = context;
		this.styleSheetFolder = styleSheetFolder;
		if (doc != null) {
			Element root = doc.getDocumentElement();
			if(root == null){
				blockMap = Collections.emptyMap();
			} else {
				init(root);
			}
		} else {
			blockMap = Collections.emptyMap();
		}
	}


	/**
	 * Every block element is parsed into a TBlockXml before its kind is checked, so unknown or
	 * duplicate blocks are still parsed and then dropped.
	 */
	private void init(Element blocksNode) {
		blockMap = new HashMap<BLOCK, TBlockXml>(BLOCK.values().length);
		for (Element tBlockXml = XmlHelpers.FirstChildElement(blocksNode,TAG_BLOCK);
				tBlockXml != null; 
				tBlockXml = XmlHelpers.NextSiblingElement(tBlockXml,TAG_BLOCK)) {
				TBlockXml blockXml = new TBlockXml(context,tBlockXml,styleSheetFolder);
				String block = blockXml.get(0);
			try{
				// An empty or unmatched name makes valueOf throw IllegalArgumentException, which
				// is caught below, so that block is logged and skipped.
				BLOCK type = BLOCK.valueOf(block.toUpperCase());
				// The containsKey test keeps the first block of a kind; a later duplicate is
				// ignored without a log entry.
				if (!TextUtils.isEmpty(block) && !blockMap.containsKey(type)) {
					blockMap.put(type, blockXml);
				}
			} catch(IllegalArgumentException e){
				logger.warn("Unknown tag in blocks.xml",e);
			}
			
		}
	}

	/**
	 * properties are passed unchanged to the block's own apply; an unknown kind returns before
	 * anything is touched.
	 */
	public void apply(View v, BLOCK type, int... properties){
		if(!blockMap.containsKey(type)){
			return;
		}
		TBlockXml blockXml = blockMap.get(type);
		blockXml.apply(v, properties);
	}
	
	public TBlockXml getBLOCK(BLOCK type) {	
		return blockMap.get(type);
	}

	/**
	 * The file is read from styleSheetFolder plus /blocks.xml.
	 */
	public static TBlocksXml create(Context context, String styleSheetFolder ){
		 String xmlFileStoryBlock = styleSheetFolder+"/blocks.xml";
			if(FileHelpers.exists(xmlFileStoryBlock)){		
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				Document doc;
				try {
					doc = dbf.newDocumentBuilder().parse(new File(xmlFileStoryBlock));
					return new TBlocksXml(context, doc, styleSheetFolder);
				} catch (SAXException e) {
					logger.error("error loading xml from file="+xmlFileStoryBlock, e);
				} catch (IOException e) {
				
					logger.error("error loading xml from file="+xmlFileStoryBlock, e);
				} catch (ParserConfigurationException e) {
					logger.error("error loading xml from file="+xmlFileStoryBlock, e);
				}

			} 
		// Reached when the file is absent or any parse step threw; a null document yields an empty
		// map, so callers can still call apply safely.
		return new TBlocksXml(context,null,null);
			
	}
}
