/*
 * Queues zoomed renders of a page view's PDF onto one background worker and stores the results in
 * the shared page cache. requestPicture drops a request whose PDF path is already pending or
 * running. The task clears that path when it ends, whether or not rendering succeeded, and asks
 * the view to redraw.
 */
package net.elnolor.ui.page;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PictureGenerator {
	private static Logger logger = LoggerFactory.getLogger(S.log.pictureGenerator);
	/**
	 * One core and one maximum thread with an unbounded queue, so renders run one at a time in
	 * submission order.
	 */
	private static final ThreadPoolExecutor service = new ThreadPoolExecutor(1, 1, 250, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Paths with a pending or running task; every access is synchronized on this object so the
	 * contains-then-add check in requestPicture cannot interleave with removal.
	 */
	private static final Vector<String> currentlyOnQueue = new Vector<>(3);
	private static PagesCache pagesCache = PagesCache.getInstance();
	private static PdfAdapter pdfAdapter = PdfAdapter.getInstance();

	private static class PictureGenTask implements Runnable {
		private final PageView pageView;
		private final Float scale;
		private final Point drawPoint;

		public PictureGenTask(PageView pageView, Float scale, Point point) {
			this.pageView = pageView;
			this.scale = scale;
			this.drawPoint = point;
		}

		@Override
		public void run() {
			long t1 = System.currentTimeMillis();
			final String pdfPath = pageView.getPdfPath();
			PageKey pageKey = pageView.getPageKey();
			String logPrefix = String.format("%s > ", pageKey);
			logger.debug(logPrefix + "started with zoom scale=" + scale + " draw point=" + drawPoint + " file=" + pdfPath);
			try {
				Bitmap bitmap = pdfAdapter.createZoomedBitmap(pageKey, pdfPath, scale, drawPoint);
				// Creates and registers the page's cache entry on first use, then stores the
				// scaled bitmap with its rect and scale.
				PageBitmap pageBitmap = pagesCache.get(pageKey);
				if (pageBitmap == null) {
					pageBitmap = new PageBitmap();
					pagesCache.put(pageKey, pageBitmap);
				}
				// The rect is the bitmap's size moved to the draw point, placing the window where
				// it was taken from in zoomed page coordinates.
				Rect r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				r.offset(drawPoint.x, drawPoint.y);
				logger.debug(logPrefix + "generating scaled finish  ScaledRect " + r.toString());
				pageBitmap.setScaledBitmap(bitmap, r, scale);
			} catch (Throwable e) {
				logger.debug(logPrefix + "generate error", e);
			} finally {
				// Runs on every outcome so the view redraws and the path can be requested again.
				pageView.postInvalidate();
				synchronized (currentlyOnQueue) {
					currentlyOnQueue.remove(pdfPath);
				}
				logger.debug(logPrefix + "finished, time " + (System.currentTimeMillis() - t1));
			}
		}

	}

	static void requestPicture(PageView pageView, Float scale, Point point) {
		final String pdfPath = pageView.getPdfPath();
		if (pdfPath == null) {
			logger.debug("{} > pdf path is absent", pageView.getPageKey());
			return;
		}

		// no check cache

		synchronized (currentlyOnQueue) {
			// A second request for the same path while one is pending is dropped rather than
			// queued, so its scale and point are not used.
			if (!currentlyOnQueue.contains(pdfPath)) {
				currentlyOnQueue.add(pdfPath);
				service.submit(new PictureGenTask(pageView, scale, point));
			}
		}
	}

}
