/*
 * A story entry as StoryCursor builds it: page and stylesheet keys, story metadata and the related
 * file fields, on top of the base Entity.
 */
package net.elnolor.ui.story;

import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SStory;
import net.elnolor.replica.model.StyleSheetKey;

public class StoryCursorItem extends Entity{
	
	public PageKey pageKey;
	public String xslRelativePath;
	public SStory story;
	
	public TBlocksXml blocksXml;
	
	//stylesheet keys
	public StyleSheetKey styleSheetKey;
	/**
	 * Compares only publication and section names; false if either key is null.
	 */
	public boolean doesStyleSheetMatch(StyleSheetKey other) {
		if (styleSheetKey == null || other == null) {
			return false;
		}
		return styleSheetKey.pubName.equals(other.pubName) &&
				styleSheetKey.sectionName.equals(other.sectionName);
	}
	
	public StoryCursorItem(String id, String type, String subtype) {
		super(id, type, subtype);
	}
}
