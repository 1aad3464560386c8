/*
 * Pager adapter that shows one breaking-news item per page, with a title and a WebView. A
 * background task runs each item's HTML file through an XSL stylesheet, and the result is loaded
 * into the page's WebView. Live pages are kept as NewsPagerItem objects in items, which serve as
 * the pager's key objects. A task's result is applied only if its page is still in that list.
 * setFontSize updates the text sizes of the live pages and stores them for pages created later.
 */
package net.elnolor.ui.news;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.model.SBreakingNews;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.ui.DefaultWebViewClient;
import net.elnolor.ui.R;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BreakingNewsPagerAdapter extends PagerAdapter {

	ArrayList<SBreakingNews> news;
	/**
	 * Holds the live pages: instantiateItem adds to it and destroyItem removes from it.
	 */
	ArrayList<NewsPagerItem> items = new ArrayList<NewsPagerItem>();
	Context context;
	LayoutInflater inflater;
	FileStructure fileStructure;
    /**
     * Stored by setFontSize and applied in instantiateItem, so pages created later get the same
     * sizes as the live ones.
     */
    private float captionTextSize;
    /**
     * When null, new pages keep the WebView's own default text size.
     */
    private WebSettings.TextSize bodyTextSize;
    private Logger logger = LoggerFactory.getLogger(S.log.breakingNews);
    private static final String mimeType = "text/html";  //$NON-NLS-1$

	public BreakingNewsPagerAdapter(Context context, ArrayList<SBreakingNews> news) {
		this.news = news;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fileStructure = FileStructure.getInstance(context);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without a parent; the view is attached to the container further down.
		final View view = inflater.inflate(R.layout.breaking_news_page, null);
		final TextView textView  = (TextView) view.findViewById(R.id.textTitle);
        textView.setTextSize(captionTextSize);
		WebView webView = U.applyDefaultSettings((WebView) view.findViewById(R.id.act_webview));
        if (bodyTextSize != null) {
            webView.getSettings().setTextSize(bodyTextSize);
        }
        webView.setVerticalScrollBarEnabled(true);
        webView.setWebChromeClient(new WebChromeClientImpl((ProgressBar) view.findViewById(R.id.progressBar)));  //$NON-NLS-1$
        webView.setWebViewClient(new DefaultWebViewClient(false, null));
        
		NewsPagerItem item = new NewsPagerItem();
		item.view = view;
		item.position = position;
		items.add(item);
		
		final SBreakingNews pieceOfNews = news.get(position);
		final File file = new File(pieceOfNews.html);
		final WebView fwebView  = webView;
		// Uses to-body.xsl from the global stylesheet folder in landscape, and to-portrait.xsl
		// otherwise. Orientation is read when the page is created, so live pages keep their
		// stylesheet.
		File template = new File(new File(fileStructure.getStylesheetFolder(StyleSheetKey.createGlobalStyleSheetKey())), context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE?"to-body.xsl":"to-portrait.xsl"); //$NON-NLS-1$ //$NON-NLS-2$
		// The task returns the transformed HTML. If the template file does not exist it returns
		// the raw HTML, and on a read or transform error it returns null.
		new ApplyStyleShitToBreakingNews(){
			@Override
			protected void onPostExecute(String result) {
				// If the page was destroyed before the task finished, its view is no longer in
				// items and the result is dropped.
				for (NewsPagerItem i: items) {
					if (i.view == view) {
						if (result != null) {
							textView.setText(pieceOfNews.title);
							// The HTML file's own Uri is the base URL, so relative links in the
							// result resolve against its folder.
							fwebView.loadDataWithBaseURL(Uri.fromFile(file).toString(), result, mimeType, "UTF-8", null); //$NON-NLS-1$
						}
						else {
							textView.setText(pieceOfNews.title);
							// On a null result, the bundled error page is shown under the same
							// title, with no base URL.
							fwebView.loadDataWithBaseURL(null, CommonUtils.convertStreamToStringAndClose(context.getResources().openRawResource(R.raw.error)), mimeType, "UTF-8", null);
						}
						break;
					}
				}
			}
		}.execute(new ApplyStyleShitToBreakingNews.In(template, file));
		logger.debug("file {}", file); //$NON-NLS-1$
		container.addView(view);
		// The pager gets the NewsPagerItem as the page's key, and isViewFromObject matches it by
		// comparing its view.
		return item;
	}
	
	private static class WebChromeClientImpl extends WebChromeClient {
		private ProgressBar progressBar;

		private WebChromeClientImpl(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Hides the progress bar only when loading reaches 100; other progress values are
			// ignored.
			if (newProgress==100) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getCount() {
		return news.size();
	}


	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((NewsPagerItem)object).view == view;
	}
	
	public static class NewsPagerItem {
		public View view;
		public int position;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		NewsPagerItem item = (NewsPagerItem) object;
		container.removeView(item.view);
        // Removing the item stops a pending task for this page from loading into it, and stops
        // setFontSize from resizing it.
        items.remove(item);
	}	
	
	/**
	 * Applies the new sizes to every live page, then keeps them for pages created later.
	 */
	public void setFontSize(float captionTextSize, WebSettings.TextSize textSize) {
		this.captionTextSize = captionTextSize;
		this.bodyTextSize = textSize;
		for (NewsPagerItem item: items) {
			WebView webView = (WebView) item.view.findViewById(R.id.act_webview);
			TextView textView  = (TextView) item.view.findViewById(R.id.textTitle);
			webView.getSettings().setTextSize(textSize);
			textView.setTextSize(captionTextSize);
		}
	}

}
