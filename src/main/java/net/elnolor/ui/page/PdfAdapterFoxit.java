/*
 * Renders the first page of a PDF file into Android bitmaps with the Foxit SDK, either fitted to a
 * requested width or as a zoomed window of the page. The constructor initializes the Foxit library
 * that the page methods use, and destroy releases it. Each page call opens the document, takes
 * page 0, parses it fully, works on it and deletes the native page and document objects in its
 * finally block. The public page methods are synchronized on the adapter, so only one of them runs
 * at a time through it.
 */
package net.elnolor.ui.page;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.common.Library;
import com.foxit.sdk.common.Progressive;
import com.foxit.sdk.common.Renderer;
import com.foxit.sdk.pdf.PDFDoc;
import com.foxit.sdk.pdf.PDFPage;

import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.ImageCache;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PdfAdapterFoxit extends PdfAdapter {

	private final static String license_id = "YOUR_FOXIT_LICENSE_ID";
	private final static String unlockCode = "YOUR_FOXIT_UNLOCK_CODE";

	private Logger logger = LoggerFactory.getLogger(S.log.pictureGenerator);

	public PdfAdapterFoxit() {
		logger.debug("Foxit library is loaded {}", Library.initialize(license_id, unlockCode));
	}
	
	@Override
	protected void destroy() {
		Library.release();
		logger.info("onDestroy()");
	}

	/**
	 * Loads the document with an empty password array; a load failure surfaces as PDFException to
	 * the caller.
	 */
	private static PDFDoc loadPDFDoc(String pdfPath) throws PDFException {
		PDFDoc doc = new PDFDoc(pdfPath);
		doc.load(new byte[]{});
		return doc;
	}

	/**
	 * Returns page 0's size as a rect at the origin, after parsing the page; exceptions propagate
	 * to the caller.
	 */
	@Override
	public synchronized RectF getPageSize(String pdfPath) throws Exception {
		PDFDoc doc = null;
		PDFPage page = null;
		try {
			doc = loadPDFDoc(pdfPath);
			page = doc.getPage(0);
			parsePage(page);
			return new RectF(0, 0, page.getWidth(), page.getHeight());
		} finally {
			if(page != null){
				page.delete();
			}
			if(doc != null){
				doc.delete();
			}
		}
	}

	@Override
	public synchronized Bitmap createPageBitmap(String pdfPath, ImageCache cache, int requestedWidth) {
		Renderer renderer = null;
		PDFDoc doc = null;
		PDFPage page = null;
		Bitmap bitmap = null;
		try {
			doc = loadPDFDoc(pdfPath);
			page = doc.getPage(0);
			parsePage(page);

			// Keeps the page's aspect ratio: a requested width of 1000 on a 600x800 page gives
			// 1000 / 600 * 800 = 1333.33, rounded to 1333.
			int requestedHeight = Math.round(
					(float) requestedWidth
							/ (float) page.getWidth()
							* (float) page.getHeight()
			);

			// shrink by an increasing divisor until the bitmap fits into a texture
			int scale = 1;
			int width = requestedWidth;
			int height = requestedHeight;
			// Uses integer division by a growing divisor; if maxTextureSize were 4096, a 5000x7000
			// request would end at scale 2 with 2500x3500.
			while (width > maxTextureSize || height > maxTextureSize) {
				scale++;
				width = requestedWidth / scale;
				height = requestedHeight / scale;
			}

			logger.debug("requested bitmap w={} h={}, creating bitmap w={} h={}", requestedWidth, requestedHeight, width, height);

			// A cached bitmap of the same size is reused when found; either way it is erased to
			// white, so old pixels in a reused bitmap and transparent page areas show as white.
			bitmap = cache.getBitmapFromMemCache(new ImageCache.Key(width, height));
			if( bitmap == null) {
				logger.debug("create bitmap w=" + width + " h=" + height);
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			bitmap.eraseColor(Color.WHITE);

			renderer = new Renderer(bitmap, true);

			// The display matrix maps the page onto the whole width x height bitmap with no
			// rotation; rendering is progressive, so resume is called until it no longer returns
			// 1.
			Progressive progressive = renderer.startRender(
					page, page.getDisplayMatrix(0, 0, width, height, 0), null
			);
			if( progressive != null ){
				int state = 1;
				while( state == 1 ) {
					state = progressive.resume();
				}
				progressive.delete();
			}
			logger.info("bitmap crated " + bitmap.getByteCount());
		} catch (PDFException e) {
			// On a load or render failure this returns null.
			logger.error("Load pdf error", e);
			bitmap = null;
		} finally {
			if(renderer != null){
				renderer.delete();
			}
			// The page is deleted only when the document was opened, and always before the
			// document.
			if(doc != null){
				if(page != null){
					page.delete();
				}
				doc.delete();
			}
		}
		return bitmap;
	}

	@Override
	public synchronized Bitmap createZoomedBitmap(PageKey key, String pdfPath, Float scale, Point point) throws Exception {
		String logPrefix = String.format("%s > ", key);
		Renderer renderer = null;
		PDFDoc doc = null;
		PDFPage page = null;
		Bitmap bitmap = null;
		try {
			doc = loadPDFDoc(pdfPath);
			page = doc.getPage(0);
			parsePage(page);
			// Size of the whole page at the zoom scale, e.g. scale 2 on a 600x800 page gives
			// 1200x1600.
			int w = Math.round(scale * (float) page.getWidth());
			int h = Math.round(scale * (float) page.getHeight());

			logger.debug(logPrefix + "create bitmap w=" + displayWidth + " h=" + displayHeight + "  scale=" + scale);
			// The bitmap has the display size rather than w x h, so it holds only a display-sized
			// window of the zoomed page.
			bitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
            renderer = new Renderer(bitmap, true);

            // Shifting the matrix origin by -point.x, -point.y puts the zoomed page's point at the
            // bitmap's top-left corner, so the window starts there.
            Progressive progressive = renderer.startRender(
					page, page.getDisplayMatrix(-point.x, -point.y, w, h, 0), null
			);
            if( progressive != null ){
                int state = 1;
                while(state == 1) {
                    state = progressive.resume();
                }
                progressive.delete();
            }
			logger.info("bitmap crated " + bitmap.getByteCount());
		} catch (PDFException e) {
			logger.error("Load pdf error", e);
			bitmap = null;
		} finally {
			if(renderer != null){
				renderer.delete();
			}
			if(doc != null){
				if(page != null){
					page.delete();
				}
				doc.delete();
			}
		}
		return bitmap;
	}

	/**
	 * Parses page content before its size or rendering is used; resume is repeated while it
	 * returns 1, a null progressive skips the loop, and the progressive object is deleted
	 * afterwards.
	 */
	private void parsePage(PDFPage page) throws PDFException {
		Progressive progressive = page.startParse(0, null, false);
		if (progressive != null) {
			int state = 1;
			while (state == 1) {
				state = progressive.resume();
			}
			progressive.delete();
		}
	}

}
