/*
 * Holds one issue's layout as numbered screens and answers lookups on it: by screen number, by
 * entity id, the pages on a screen, and all entities, optionally filtered by type. The maps are
 * built elsewhere and stored by reference. Screen numbers are keys into both the screen map and
 * the page map. Interstitial ad work is passed to the held InterstitialModel2.
 */
package net.elnolor.replica.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class ScreenModel {
	private Map<Integer, Screen> numberToScreen = new TreeMap<Integer, Screen>();
	private Map<String, Integer> entityIdToScreen = new TreeMap<String, Integer>();
	private Map<Integer, List<SPage> > screenToPage = new TreeMap<Integer, List<SPage> >();
	private InterstitialModel2 interstitialModel;
	
	public ScreenModel(
			Map<Integer, Screen> numberToScreen,
			Map<String, Integer> entityIdToScreen,
			Map<Integer, List<SPage> > screenToPage,
			InterstitialModel2 interstitialModel) {
		this.numberToScreen = numberToScreen;
		this.entityIdToScreen = entityIdToScreen;
		this.screenToPage = screenToPage;
		this.interstitialModel = interstitialModel;
	}
	
	/**
	 * If the screen shows a page, its first page is returned. Otherwise the code walks back to the
	 * nearest earlier page screen, then scans forward from screen 0, and throws if no screen holds
	 * a page. Example: for screens 0 page, 1 ad, 2 page, asking for 1 returns screen 0's page.
	 * screenNumber must be an existing key.
	 */
	public SPage getPageByScreenNumber(int screenNumber) {
		if( numberToScreen.get(screenNumber).isLeftPage() )
		{
			return screenToPage.get(screenNumber).get(0);
		}
		for( int i = screenNumber; i >= 0; i--)
		{
			if( numberToScreen.get(i).isLeftPage() )
			{
				return screenToPage.get(i).get(0);
			}
		}
		for( int i = 0; i < numberToScreen.size(); i++)
		{
			if( numberToScreen.get(i).isLeftPage() )
			{
				return screenToPage.get(i).get(0);
			}
		}
		throw new RuntimeException();
	}
	
	/**
	 * Returns an empty list for non-page screens and for page screens whose entities are not all
	 * ready.
	 */
	public List<SPage> getPagesByScreenNumber(int screenNumber) {
		Screen screen = numberToScreen.get(screenNumber);
		if( screen.isLeftPage() && screen.isReady() )
		{
			return screenToPage.get(screenNumber);
		}
		return Collections.emptyList();
	}
	
	public int getScreenCount() {
		return numberToScreen.size();
	}
	
	public Screen getScreen(int number)
	{
		return numberToScreen.get(number);
	}
	
	public Screen getScreenByEntityId(String entityId) {
		Integer number = entityIdToScreen.get(entityId);
		if( number == null )
		{
			return null;
		}
		else
		{
			return numberToScreen.get(number);
		}
	}
	
	public Screen getScreenForFirstPage() {
		for( Entry<Integer, Screen> e : numberToScreen.entrySet() )
		{
			if( e.getValue().isLeftPage() )
			{
				return e.getValue();
			}
		}
		throw new RuntimeException();
	}
	
	/**
	 * With no filter, every entity is returned in screen order, left before right. With filters,
	 * an entity is added once per matching filter string, so repeating a type repeats its
	 * entities.
	 */
	public List<Entity> getAllEntity(String ... filterType)
	{
		List<Entity> entities = new ArrayList<Entity>();
		for( Entry<Integer, Screen> e : numberToScreen.entrySet() )
		{
			for( Entity s : e.getValue().getAll() )
			{
				if( filterType.length != 0 )
				{
					for( String fText : filterType )
					{
						if( s.type.equals(fText) )
						{
							entities.add(s);
						}
					}
				}
				else
				{
					entities.add(s);
				}
			}
		}
		return entities;
	}
	
	public void onScreenSelected(Screen screen)
	{
		if( !screen.isLeftInterstitialAd() )
		{
			return;
		}
		interstitialModel.addScreen(screen);
	}
	
	public void reorderAds(Map<String, Entity> mapForReorder) {
		if( interstitialModel.hasAds() )
		{
			interstitialModel.reorderAds(mapForReorder);
		}
	}
	
	/**
	 * Keeps the old left entity's id, type and index but points it at the new ad's chunk and path.
	 * Any right entity is dropped, and entityIdToScreen still maps the id to the same number.
	 */
	protected void replaceAd(String entityId, SInterstitialAds.Ad ad)
	{
		Integer number = entityIdToScreen.get(entityId);
		Screen screen = numberToScreen.get(number);
		
		Entity left = screen.getLeft();
		Entity e1 = new Entity(left.id, left.type, null);
		e1.index = left.index;
		e1.chunk = ad.chunk;
		e1.path = ad.path;
		Screen simpleScreen = new SimpleScreen(screen.getNumber(), e1, null);
		
		numberToScreen.remove(number);
		numberToScreen.put(number, simpleScreen);
	}

	public boolean hasAds() {
		return interstitialModel.hasAds();
	}
}
