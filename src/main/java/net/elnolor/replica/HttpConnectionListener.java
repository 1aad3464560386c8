/*
 * Callbacks for a connection's start, progress and completion. DefaultImplementation leaves all
 * three empty, so subclasses override only the events they need.
 */
package net.elnolor.replica;

public interface HttpConnectionListener {

	void onStart();

	void onProgress(HttpConnection.CallbackParam param);

	void onComplete(HttpConnection.CallbackParam param);

	public class DefaultImplementation implements HttpConnectionListener {

		@Override
		public void onStart() {
		}

		@Override
		public void onProgress(HttpConnection.CallbackParam param) {
		}

		@Override
		public void onComplete(HttpConnection.CallbackParam param) {
		}
	}
}
