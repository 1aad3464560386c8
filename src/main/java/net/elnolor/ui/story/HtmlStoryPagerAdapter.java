/*
 * Supplies the story pager with one page per StoryCursor entity, using the StoryCursorItem itself
 * as the page object and matching views to it through their tag, the item's path. Interstitial ads
 * get a web view when their file exists, stories only once the activity has set their stylesheet
 * path, and everything else gets a not-ready layout. Nothing adds to itemPositions, so after
 * notifyDataSetChanged every page reports POSITION_NONE and is rebuilt. setPrimaryItem reports
 * page changes to the activity through HtmlStoryPagerAdapterEvent, which must be set before the
 * pager first calls it.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.U;

class HtmlStoryPagerAdapter extends PagerAdapter {
	private final LayoutInflater inflater;
	private final ActivityHtmlStory activityHtmlStory;
	private final StoryCursor storyCursor;
	/**
	 * -1 until the pager reports its first primary item; story pages read it through
	 * ScriptArg.getPosition.
	 */
	private int currentPosition = -1;
	private Map<Object, Integer>itemPositions = new HashMap<Object, Integer>(4);
	private HtmlStoryPagerAdapterEvent event;

	public HtmlStoryPagerAdapter(ActivityHtmlStory activityHtmlStory, StoryCursor storyCursor) {
		this.activityHtmlStory = activityHtmlStory;
		this.storyCursor = storyCursor;
		inflater = (LayoutInflater) activityHtmlStory.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		StoryCursorItem item = storyCursor.getEntity(position);
		container.addView(createView(item, position));
		return item;
	}

	private class ScriptArg {
		public ScriptArg() {}

		@JavascriptInterface
		public int getCount() {
			return storyCursor.getTotalNumberOfStories();
		}

		@JavascriptInterface
		public int getPosition() {
			return currentPosition;
		}
	}

	private View createView(StoryCursorItem item, int position) {
		View view;
		if ("interstitialAds".equals(item.type)) {
			if (FileHelpers.exists(item.path))
				view = createWebView(item.path, null, null);
			else
				view = null;
		} 
		else // regular story
			if (item.xslRelativePath != null)
				view = createWebView(item.path, new ScriptArg(), storyCursor.getAnchor(position));
			else
				view = null;
		// Any page that cannot show yet gets the not-ready layout, still tagged with the path so
		// it can be removed and later replaced.
		if (view == null)
			view = inflater.inflate(R.layout.story_not_ready, null);
		view.setTag(item.path);
		return view;
	}

	private View createWebView(String url, ScriptArg object, String anchor) {
		View container = inflater.inflate(R.layout.story_html, null);
		WebView webView = U.applyDefaultSettings((WebView) container.findViewById(R.id.idWebBody));
		webView.setWebChromeClient(new WebChromeClientImpl((ProgressBar)container.findViewById(R.id.progressBar)));
		webView.setWebViewClient(activityHtmlStory.new WebViewClientImpl(anchor));

		if (object!=null)
			webView.addJavascriptInterface(object, "ireader");
		if (TextUtils.isEmpty(anchor))
		    webView.loadUrl("file://"+url);
		else {
		    // Above API 15 the anchor rides on the file URL; on older versions WebViewClientImpl
		    // jumps to it after the page finishes.
		    if (android.os.Build.VERSION.SDK_INT>15)
			    webView.loadUrl("file://"+url+"#"+anchor);
		    else
			    webView.loadUrl("file://"+url);
		}
		
		return container;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes every child whose tag equals the item's path.
		for (int i = 0; i < container.getChildCount(); ++i) {
			View view = container.getChildAt(i);
			if (isViewFromObject(view, object))
				container.removeView(view);
		}
		itemPositions.remove(object);
	}

	@Override
	public int getItemPosition(Object object) {
		if (!itemPositions.containsKey(object))
			return POSITION_NONE;
		else
			return itemPositions.get(object);
	}

	@Override
	public int getCount() {
		return storyCursor.getNumberOfEntities();
	}

	@Override
	public void notifyDataSetChanged() {
		itemPositions.clear();
		super.notifyDataSetChanged();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Fires once per real change and ignores -1, so repeated calls for the same page do not
		// reopen statistics.
		if (position != currentPosition && position != -1) {
			event.onChangePosition(position);
			currentPosition = position;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		StoryCursorItem item = (StoryCursorItem) object;
		return view.getTag() != null && view.getTag().equals(item.path);
	}

	public void setEvent(HtmlStoryPagerAdapterEvent event) {
		this.event = event;
	}

	public interface HtmlStoryPagerAdapterEvent {
		void onChangePosition(int newPosition);
	}
	
	private static class WebChromeClientImpl extends WebChromeClient {

		/**
		 * Starts at 1, so the first load reaching 100 hides the bar; later completions only push
		 * the count below zero and change nothing.
		 */
		private int	numberOfView = 1;
		private ProgressBar progressBar;
		
		private WebChromeClientImpl (ProgressBar progressBar){
			this.progressBar = progressBar;
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress==100) {
				numberOfView --;
				if (numberOfView==0) progressBar.setVisibility(View.GONE);
			}
		}
	};
}
