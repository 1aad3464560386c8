/*
 * Identifies a style sheet by publication, issue date and section, built either from a page's key
 * or as one global key made from fixed placeholder names.
 */
package net.elnolor.replica.model;

import java.util.Date;

public class StyleSheetKey
{
	private final static String GlobalPublicationName = "GlobalPublicationName";
	private final static String GlobalSectionName = "GlobalSectionName";
	
	public String pubName;
	public Date issDate;
	public String sectionName;
	
	private StyleSheetKey()
	{
		
	}
	
	/**
	 * The global key has no issue date, and equals treats two null dates as equal, so all global
	 * keys compare equal.
	 */
	public static StyleSheetKey createGlobalStyleSheetKey()
	{
		StyleSheetKey res = new StyleSheetKey();
		res.pubName = GlobalPublicationName;
		res.sectionName = GlobalSectionName;
		return res;
	}
	
	public StyleSheetKey(PageKey page)
	{
		pubName = page.getIssueKey().getPubName();
		issDate = page.getIssueKey().getIssDate();
		sectionName = page.getSectionName();
	}

	@Override
	public boolean equals(Object o)
	{
		if( this == o )
		{
			return true;
		}
		if( !(o instanceof StyleSheetKey) )
		{
			return false;
		}

		StyleSheetKey key = (StyleSheetKey) o;

		if( issDate != null ? !issDate.equals(key.issDate) : key.issDate != null )
		{
			return false;
		}
		if( !pubName.equals(key.pubName) )
		{
			return false;
		}
		if( !sectionName.equals(key.sectionName) )
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = pubName.hashCode();
		result = 31 * result + (issDate != null ? issDate.hashCode() : 0);
		result = 31 * result + sectionName.hashCode();
		return result;
	}
	
	/**
	 * Checks the names only, so the date has no effect.
	 */
	public boolean isGlobal()
	{
		return GlobalPublicationName.equals(pubName) && GlobalSectionName.equals(sectionName);
	}
	
	@Override
	public String toString() {
		// Omits the date, so keys that differ only by date print the same.
		return "[" + pubName + '/' + sectionName + "]";
	}
}
