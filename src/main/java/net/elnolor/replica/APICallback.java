/*
 * Keeps a single static IAPICallback that SetAPICallback replaces and GetAPICallback returns; it
 * is null until first set.
 */
package net.elnolor.replica;

public class APICallback {

	static private IAPICallback iapi;

	public interface IAPICallback {
		public String getString ();
	}

	static public void SetAPICallback (IAPICallback iapi) {
		APICallback.iapi = iapi;
	}

	static public IAPICallback GetAPICallback () {
		return iapi;
	}

}
