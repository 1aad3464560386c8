/*
 * A numbered screen holding up to two entities, left and right. The type checks and the path and
 * chunk getters return false or null for an absent side. Readiness is stored on the entities
 * themselves, so setting it through a screen changes the shared Entity objects.
 */
package net.elnolor.replica.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleScreen implements Screen {
	
	private int number;
	private final Entity left;
	private final Entity right;
	
	public SimpleScreen(int number, Entity left, Entity right) {
		this.number = number;
		this.left = left;
		this.right = right;
	}
	
	public SimpleScreen(int number, Entity left) {
		this.number = number;
		this.left = left;
		right = null;
	}

	@Override
	public int getNumber() {
		return number;
	}

	@Override
	public boolean isLeftPage()
	{
		return left != null && left.isItPage();
	}
	
	@Override
	public boolean isLeftInterstitialAd() {
		return left != null && left.isItInterstitialAd();
	}
	
	@Override
	public boolean isLeftHTMLInsert() {
		return left != null && left.isItHTMLInsert();
	}
	
	@Override
	public boolean isLeftAd() {
		return left != null && left.isItAd();
	}
	
	@Override
	public boolean isLeftAbsent() {
		return left == null;
	}
	
	@Override
	public boolean isRightAbsent() {
		return right == null;
	}

	/**
	 * A screen is ready only when each entity it holds is ready; left must be non-null here.
	 */
	@Override
	public boolean isReady() {
		if( right == null )
		{
			return left.ready;
		}
		else
		{
			return left.ready && right.ready;
		}
	}

	@Override
	public String getLeftType() {
		if( left == null )
		{
			return null;
		}
		else
		{
			return left.type;
		}
	}
	
	@Override
	public String getLeftPath() {
		if( left == null )
		{
			return null;
		}
		else
		{
			return left.path;
		}
	}

	@Override
	public String getRightPath() {
		if( right == null )
		{
			return null;
		}
		else
		{
			return right.path;
		}
	}
	

	@Override
	public String getLeftChunk() {
		if( left == null )
		{
			return null;
		}
		else
		{
			return left.chunk;
		}
	}

	@Override
	public String getRightChunk() {
		if( right == null )
		{
			return null;
		}
		else
		{
			return right.chunk;
		}
	}

	/**
	 * Writes to the entity itself, so every holder of that Entity sees the change; the side must
	 * be present.
	 */
	@Override
	public void setLeftIsReady(boolean ready) {
		left.ready = ready;
	}

	@Override
	public void setRightIsReady(boolean ready) {
		right.ready = ready;
	}

	@Override
	public Entity getLeft() {
		return left;
	}

	@Override
	public Entity getRight() {
		return right;
	}

	/**
	 * Returns a new list of zero to two entities, left first.
	 */
	@Override
	public Collection<Entity> getAll() {
		List<Entity> list = new ArrayList<Entity>(2);
		if( left != null )
		{
			list.add(left);
		}
		if( right != null )
		{
			list.add(right);
		}
		return list;
	}

	/**
	 * Unlike the path and chunk getters, these need the side to be present.
	 */
	@Override
	public String getLeftAttr(String attr) {
		return left.getAttr(attr);
	}

	@Override
	public String getRightAttr(String attr) {
		return right.getAttr(attr);
	}

	/**
	 * Screens are compared by their entities only, not by number; left must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof SimpleScreen))
		{
			return false;
		}

		SimpleScreen that = (SimpleScreen) o;
		if (!left.equals(that.left))
		{
			return false;
		}
		if (right != null ? !right.equals(that.right) : that.right != null)
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = left.hashCode();
		result = 31 * result + (right != null ? right.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "PagesPair{" +
				"first=" + left +
				", second=" + right +
				'}';
	}

	
}
