/*
 * Holds a list of story search hits and the selected one, and flattens them into an Android Bundle
 * and back. Each item field is stored under a key prefix plus the item's position, for example
 * item 2's id under SearchStoryItemsID2, alongside the count and the selected index.
 * loadFromBundle rebuilds the list by reading positions 0 to count-1.
 */
package net.elnolor.replica.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.elnolor.utils.DateHelpers;

public class StorySearchResult 
{
	public static class Item {
		public PageKey pageKey;
		public String id;
		
		public String hotSpotFileName;
		public String hotSpotTitle;
		public String hotSpotFirstParagraph;
	}
	
	private static final String SEARCH_STORY_ITEMS_INDEX = "SearchStoryItemsIndex";
	private static final String SEARCH_STORY_ITEMS_COUNT = "SearchStoryItemsCount";
	private static final String PUBNAME = "SearchStoryItemsPUBNAME";
	private static final String PUBDATE = "SearchStoryItemsPUBDATE";
	private static final String SECTION = "SearchStoryItemsSECTION";
	private static final String PAGENUM = "SearchStoryItemsPAGENUM";
	private static final String STORYID = "SearchStoryItemsID";
	private static final String HSFLNME = "SearchStoryItemsHSFLNME";
	private static final String HSTITLE = "SearchStoryItemsHSTITLE";
	private static final String HSFIRST = "SearchStoryItemsHSFIRST";
	
	public List<Item> items;
	public int selectedItem;
	
	public StorySearchResult()
	{
		items = new ArrayList<Item>(10);
		// -1 marks no selection.
		selectedItem = -1; 
	}
	
	/**
	 * Bundle.getInt returns 0 for absent keys, so a bundle without these entries gives an empty
	 * list and selection 0.
	 */
	public StorySearchResult(Bundle bundle)
	{
		loadFromBundle(bundle);
	}
	
	public void clear()
	{
		items.clear();
	}
	
	public void SetSel(int index)
	{
		selectedItem = index;
	}
	
	public int GetSel()
	{
		return selectedItem;
	}
	
	public void Add(List<? extends Item> list)
	{
		items.addAll(list);
	}
	
	public int GetSize()
	{
		return items.size();
	}
	
	public Item GetItem(int index)
	{
		return items.get(index);
	}
	
	public void saveToBundle(Bundle bundle)
	{
		bundle.putInt(SEARCH_STORY_ITEMS_INDEX, selectedItem);
		int size = items.size();
		bundle.putInt(SEARCH_STORY_ITEMS_COUNT, size);
		for( int i = 0; i < size; i++)
		{
			Item si = items.get(i);
			// Each item needs a pageKey; its issue date is written as a string and parsed back
			// with DateHelpers on load.
			bundle.putString(PUBNAME + i, si.pageKey.getIssueKey().getPubName());
			bundle.putString(PUBDATE + i, si.pageKey.getIssueKey().getIssDateString());
			bundle.putString(SECTION + i, si.pageKey.getSectionName());
			bundle.putInt(PAGENUM + i, si.pageKey.getPageNumber());
			bundle.putString(STORYID + i, si.id);
			bundle.putString(HSFLNME + i, si.hotSpotFileName);
			bundle.putString(HSTITLE + i, si.hotSpotTitle);
			bundle.putString(HSFIRST + i, si.hotSpotFirstParagraph);
		}
	}
	
	public void loadFromBundle(Bundle bundle)
	{
		selectedItem = bundle.getInt(SEARCH_STORY_ITEMS_INDEX);
		int size = bundle.getInt(SEARCH_STORY_ITEMS_COUNT);
		// Replaces the list instead of appending, so loading discards any current items.
		items = new ArrayList<Item>(10);
		for( int i = 0; i < size; i++)
		{
			Item si = new Item();
			si.pageKey = new PageKey(
					new IssueKey(bundle.getString(PUBNAME + i), 
								DateHelpers.dateFromString(bundle.getString(PUBDATE + i))), 
					bundle.getString(SECTION + i),
					bundle.getInt(PAGENUM + i));
			si.id = bundle.getString(STORYID + i);
			si.hotSpotFileName = bundle.getString(HSFLNME + i);
			si.hotSpotTitle = bundle.getString(HSTITLE + i);
			si.hotSpotFirstParagraph = bundle.getString(HSFIRST + i);
			items.add(si);
		}
	}
}
