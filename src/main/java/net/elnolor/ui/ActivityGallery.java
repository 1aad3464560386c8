/*
 * Shows one gallery as a full-screen image pager. It is started for a result through startActivity
 * with the page key, the image list, the start position, the gallery id and an optional folder
 * prefix. Each page loads one image from its path, and a confirmed single tap on an image toggles
 * the caption bar. Selecting a page updates the caption, the row of bullets and the statistic for
 * the image shown, while opening and restarting record gallery and image statistics. Back returns
 * the page key and the current position to the caller.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.model.PageKey;
import net.elnolor.replica.model.SImage;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.ui.story.TBlocksXml;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityGallery extends AbstractActivity {
	private static final String PARAM_GALLERY_ID = "PARAM_GALLERY_ID";
	private Logger logger = LoggerFactory.getLogger(S.log.activityGallery);
	private LayoutInflater inflater;
	private ViewPager pager;
	private String galleryId;
	private PageKey pageKey;
	private ArrayList<SImage> images;
	private ViewGroup descriptionBar;
	private StatisticsManager statisticsManager;
	private static final String PARAM_IMAGES = "PARAM_IMAGES";
	/**
	 * Used both as the start position in the launching extras and as the current position in the
	 * result.
	 */
	public static final String PARAM_POSITION = "PARAM_POSITION";
	public static final String PARAM_STORY_FOLDER = "PARAM_STORY_FOLDER";
	/**
	 * When not null it is prefixed to every image src; null means each src is used as it is.
	 */
	private String storyFolder;
	private GestureDetector gestureDetector;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    logger.debug("onCreate");
	    setContentView(R.layout.act_gallery);
	    inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    statisticsManager = StatisticsManager.getInstance(getApplicationContext());
	    
	    Bundle extras = getIntent().getExtras();
	    // The same literal key is used by startActivity and setResultAndFinish.
	    pageKey = extras.getParcelable("PAGE_KEY");
	    images = extras.getParcelableArrayList(PARAM_IMAGES);
	    galleryId = extras.getString(PARAM_GALLERY_ID);
	    storyFolder = extras.getString(PARAM_STORY_FOLDER);
	    
	    descriptionBar = (ViewGroup) findViewById(R.id.descriptionBar);
	    
	    // The caption bar and its text are styled from the GALLERYCAPTION block of the global
	    // stylesheet.
	    TBlocksXml xml = TBlocksXml.create(this, FileStructure.getInstance(this).getStylesheetFolder(StyleSheetKey.createGlobalStyleSheetKey()));
	    xml.apply(descriptionBar, TBlocksXml.BLOCK.GALLERYCAPTION, 2, 10);

	    TextView descriptionText = (TextView) descriptionBar.findViewById(R.id.imageDescription);
	    xml.apply(descriptionText, TBlocksXml.BLOCK.GALLERYCAPTION, 101, 102, 1);

	    this.pager = (ViewPager) findViewById(R.id.viewPager);
	    // onSingleTapConfirmed fires only once the double-tap window has passed, so a double tap
	    // does not toggle the bar.
	    this.pager.setAdapter(new FragmentPagerAdapterImpl(new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
	    	@Override
	    	public boolean onSingleTapConfirmed(MotionEvent e) {
	    		if(descriptionBar.getVisibility() != View.INVISIBLE){
	    			descriptionBar.setVisibility(View.INVISIBLE);
	    		}
	    		else {
	    			descriptionBar.setVisibility(View.VISIBLE);
	    		}
	    		return true;
	    	}
		})));
		this.pager.setCurrentItem(extras.getInt(PARAM_POSITION));
		
		  
	    pager = (ViewPager) findViewById(R.id.viewPager);
	    pager.setAdapter(new FragmentPagerAdapterImpl(new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
	    	@Override
	    	public boolean onSingleTapConfirmed(MotionEvent e) {
	    		if(descriptionBar.getVisibility() != View.INVISIBLE){
	    			descriptionBar.setVisibility(View.INVISIBLE);
	    		}
	    		else {
	    			descriptionBar.setVisibility(View.VISIBLE);
	    		}
	    		return true;
	    	}
		})));
	    // Every swipe to a new page updates the caption, the bullets and the image statistic
	    // through setPosition.
	    pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
	    	@Override
	    	public void onPageSelected(int position){
	    		setPosition(position);
	    	}
	    });
	    int position = extras.getInt(PARAM_POSITION);
	    pager.setCurrentItem(position);
	    // Called directly because the listener does not fire when the start item is already
	    // current, as with position 0.
	    setPosition(position);
	    getActionBar().hide();
	    
	    // The gallery open is recorded once per creation; onRestart records it again.
	    addStatistic(statisticsManager.openGallery(pageKey, galleryId));
	}

	@Override
	public void onBackPressed() {
		setResultAndFinish();
	}
	
	/**
	 * The caller gets the page key and the page now shown, so it can restore its own position.
	 */
	private void setResultAndFinish() {
	    Bundle extras = new Bundle();
	    extras.putParcelable("PAGE_KEY", pageKey);
	    extras.putInt(PARAM_POSITION, this.pager.getCurrentItem());
	    Intent data = new Intent().putExtras(extras);
	    setResult(RESULT_OK, data);
	    finish();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// When the user comes back from another activity, the gallery and the current image are
		// recorded again with addStatistic; setPosition uses replaceStatistic instead.
		addStatistic(statisticsManager.openGallery(pageKey, galleryId));
    	int position = this.pager.getCurrentItem();
    	SImage image = images.get(position);
    	addStatistic(statisticsManager.openImage(pageKey, galleryId, image.id));
    }

	private void setPosition(int position) {
		logger.debug("gallery setPosition() " + position);
    	SImage image = images.get(position);
		replaceStatistic(statisticsManager.openImage(pageKey, galleryId, image.id));
		
		TextView descriptionText = (TextView) descriptionBar.findViewById(R.id.imageDescription);
		descriptionText.setVisibility(View.VISIBLE);
		// An empty or null alt hides the caption text rather than showing a blank line.
		if(!TextUtils.isEmpty(image.alt)){
			descriptionText.setText(image.alt);
		}
		else {
			descriptionText.setVisibility(View.GONE);
		}
		
		// A single image gets no bullets; the index layout is left as it was.
		if(images.size() <= 1){
			return;
		}
		ViewGroup indexLayout = (ViewGroup) descriptionBar.findViewById(R.id.indexLayout);
		indexLayout.removeAllViews();

		// Rebuilt on every selection, with one bullet per image and the selected drawable at the
		// current index. For example, 4 images at position 2 give off, off, sel, off.
		for (int idx = 0; idx < images.size(); idx++) {
			ImageView imageBullet = new ImageView(descriptionBar.getContext());
			imageBullet.setScaleType(ImageView.ScaleType.FIT_XY);
			imageBullet.setPadding(1, 1, 1, 1);
			imageBullet.setClickable(false);
			imageBullet.setImageResource(position != idx ? R.drawable.item_off : R.drawable.item_sel);
			indexLayout.addView(imageBullet);  
		}
	}
	
	private class FragmentPagerAdapterImpl extends PagerAdapter {
		View.OnTouchListener onTouchListener;
		/**
		 * Every page shares this listener, which hands its touches to the gesture detector and
		 * returns whether the detector consumed them.
		 */
		public FragmentPagerAdapterImpl(final GestureDetector gestureDetector){
			onTouchListener = new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View retView = inflater.inflate(R.layout.fragment_gallery, null);
			ImageView view = (ImageView) retView.findViewById(R.id.imageView);
			// Plain concatenation: a storyFolder of "/story/" and a src of "a.jpg" give
			// "/story/a.jpg", so the folder must end with a separator.
			String srcPath = storyFolder != null ? storyFolder + images.get(position).src : images.get(position).src;
			view.setImageURI(Uri.parse(srcPath));
			view.setOnTouchListener(onTouchListener);
			container.addView(retView);
			return retView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the inflated view itself, so identity here is plain equality.
			return view.equals(object);
		}

		@Override
		public int getCount() {
			return images.size();
		}
	}

	public static void startActivity(Activity parent, PageKey pageKey, int position, ArrayList<SImage> images, String galleryId, String storyFolder) {
		Bundle extras = new Bundle();
		extras.putParcelable("PAGE_KEY", pageKey);
		extras.putParcelableArrayList(PARAM_IMAGES, images);
		extras.putInt(ActivityGallery.PARAM_POSITION, position);
		extras.putString(PARAM_GALLERY_ID, galleryId);
		extras.putString(PARAM_STORY_FOLDER, storyFolder);
		
		Intent intent = new Intent(parent, ActivityGallery.class);
		intent.putExtras(extras);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// The caller reads the result under request code 101.
		parent.startActivityForResult(intent, 101);
	}
}
