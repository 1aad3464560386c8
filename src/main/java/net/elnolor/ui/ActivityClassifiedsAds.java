/*
 * Shows a grid of classified ads for one category, chosen by position from the intent extras, and
 * lets the user step to the previous or next category or open a single ad. Each category switch
 * clears the shared static ad list, asks the RSS manager to download that category and shows a
 * blocking progress dialog. The handler receives progress, completion and failure messages, parses
 * the downloaded ads, queues a download for every image URL and refreshes the grid. A cell shows
 * the first image of an ad once that file exists locally and text only until then. Messages that
 * arrive after destruction are ignored.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.ClassifiedAd;
import net.elnolor.utils.FileHelpers;

public class ActivityClassifiedsAds extends AbstractActivity{
	/**
	 * Passed to every download request; it is created with the activity, so its messages are
	 * handled on the main thread.
	 */
	private Handler handler = new HandlerImpl();
	protected static final String TAG = "DownloadClassifiedAds";
	private ProgressDialog dlgProgress = null;
	/**
	 * Set in onDestroy so that late download messages return at once instead of touching the
	 * dialog or the views.
	 */
	private boolean bDestroyed = false;
	/**
	 * Request code used when the single-ad activity is started for a result.
	 */
	protected static final int REQUEST_RETURN_CODE_CL_AD = 0x79;

	CwGridAdapterClassifiedsAds mAdapter;
	Activity mContext;
	GridView mGrid;
	/**
	 * Static, so every instance shares it; it holds the ads of the category now shown, and null
	 * means the grid has nothing to show.
	 */
	static ArrayList<net.elnolor.replica.model.ClassifiedAd> arrAds;
	String strCat;
	int iCatPosition;
	/**
	 * Refreshed on every onInit and used by nextPos and prevPos for wrap-around.
	 */
	int numberOfCats;
	/**
	 * Menu items have no ids, so onOptionsItemSelected matches them by comparing titles with these
	 * strings; the three must differ.
	 */
	private String s_ActNext;
	private String s_ActPrev;
	private String s_Close;

	private RSSManager rssMng;
	private PublicationManager pubMng;
	private FileStructure fileStructure;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;

		// texts for options menu
		s_ActNext = getString(R.string.next_cat);
		s_ActPrev = getString(R.string.prev_cat);
		s_Close = getString(R.string.close);

		rssMng = RSSManager.getInstance(getApplicationContext());
		pubMng = PublicationManager.getInstance(getApplicationContext());
		fileStructure = FileStructure.getInstance(getApplicationContext());

		Bundle extras = getIntent().getExtras();
		// A missing CAT_POSITION reads as 0, the first category.
		iCatPosition = extras.getInt("CAT_POSITION");
		setContentView(R.layout.act_grid);

        mGrid = (GridView) findViewById(R.id.grid_layout);
        mAdapter=new CwGridAdapterClassifiedsAds(this);
		mGrid.setAdapter(mAdapter);

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View v,
                int position, long id)
            {
                RunAD(position);
            }
        });

		// Must run after the adapter and managers are set up, because onInit uses both.
		onInit(iCatPosition);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		bDestroyed = true;
		ProgressDelete();
		setResult(RESULT_OK);
	}

	/**
	 * Clearing arrAds first hides the previous category's ads while the download runs. Setting
	 * strCat before the request lets the completion handler drop results for any other category.
	 * ProgressCreate does nothing if a dialog is already showing.
	 */
	void onInit(int iCatPos) {
		numberOfCats = pubMng.getClassifiedAdsCategoriesCount();
		arrAds = null; // it hides grid
		mAdapter.notifyDataSetChanged();

		iCatPosition = iCatPos;
		net.elnolor.replica.model.ClassifiedAdCategory cat = pubMng.getClassifiedAdsCategory(iCatPos);
		strCat = cat.name;

		rssMng.downloadClassifiedAds(handler, strCat);
		ProgressCreate();
		setTitle(strCat);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		MenuItem menuItem;
		menuItem = menu.add(s_ActPrev);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menuItem.setIcon(R.drawable.icon_go_prev);

		menuItem = menu.add(s_ActNext);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menuItem.setIcon(R.drawable.icon_go_next);

		menuItem = menu.add(s_Close);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menuItem.setIcon(R.drawable.icon_close);
		return true;
	}

	int nextPos() {
		// Wraps forward: with 5 categories at position 4, (4 + 1) % 5 gives 0.
		return (iCatPosition + 1) % numberOfCats;
	}

	int prevPos() {
		// Wraps backward: at position 0 with 5 categories it returns 4, and otherwise one less.
		return (iCatPosition > 0) ? (iCatPosition - 1) : (numberOfCats - 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The title text identifies the action; any other item still returns true.
		String sTitle = item.getTitle().toString();

		if(sTitle.equals(s_ActPrev)) {
			onInit(prevPos());
		}
		else if(sTitle.equals(s_ActNext)) {
			onInit(nextPos());
		}
		else if(sTitle.equals(s_Close)){
			finish();
		}
		return true;
	}

	/**
	 * The detail activity gets the category name and the grid position, so positions must follow
	 * the order of arrAds.
	 */
	void RunAD(int idx) {
		Intent act = new Intent(mContext, ActivityClassifiedsAd.class);
		act.setAction(android.content.Intent.ACTION_VIEW);

		Bundle bundle = new Bundle();
		bundle.putString("CATEGORY_NAME", strCat);
		bundle.putInt("AD_POSITION", idx);

		act.putExtras(bundle);
		mContext.startActivityForResult(act, REQUEST_RETURN_CODE_CL_AD);
	}

	/**
	 * Setting the adapter again makes the grid rebuild every cell, so a cell whose image file has
	 * since arrived switches to the image layout.
	 */
	void UpdateGrid() {
        mGrid.setAdapter(mAdapter);
	}

	/**
	 * Keeps at most one dialog at a time; it cannot be cancelled, so it stays until a handler path
	 * or onDestroy removes it.
	 */
	void ProgressCreate() {
		if(dlgProgress == null){
			dlgProgress = new ProgressDialog(this);
			dlgProgress.setMessage(getString(R.string.downloading_classifieds));
			dlgProgress.setIndeterminate(true);
			dlgProgress.setCancelable(false);
			dlgProgress.show();
		}
	}

	/**
	 * Does nothing when no dialog is showing, so every completion path and onDestroy can call it.
	 */
	void ProgressDelete() {
		if(dlgProgress != null){
			dlgProgress.dismiss();
			dlgProgress = null;
		}
	}

	public class CwGridAdapterClassifiedsAds extends BaseAdapter {
	    private Context mContext;

	    public CwGridAdapterClassifiedsAds(Context c) {
	        mContext = c;
	    }

	    /**
	     * A null list, before parsing or after a category switch, reports zero cells.
	     */
	    public int getCount() {
	    	if(arrAds != null)
	    		return arrAds.size();
	    	else
	    		return 0;
	    }

	    /**
	     * Returns the position rather than the ad; callers index arrAds themselves.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position){
	        return position;
	    }

	    /**
	     * Inflates a fresh cell on every call and ignores convertView, because the layout depends
	     * on whether the image file exists. Only the ad's first image URL is checked, mapped to a
	     * local path by fileStructure.
	     */
	    public View getView(int i, View convertView, ViewGroup parent) {
	    	String fn_img = null;
	    	boolean bFileExists = false;
	    	ArrayList<String> imageList = arrAds.get(i).imageUrls;
	    	if(imageList != null && imageList.size() > 0){
	    		String img_url = imageList.get(0);
	    		fn_img = fileStructure.getClassifiedAdImageFile(img_url);
	    		bFileExists = FileHelpers.exists(fn_img);
	    	}

	        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
	            (Context.LAYOUT_INFLATER_SERVICE);
	        View grid;
	        grid = inflater.inflate(bFileExists ? R.layout.grid_ad : R.layout.grid_ad_text, null);
	        // show the first ad image when it is already downloaded
	        if(bFileExists) {
	            ImageView imageView = (ImageView) grid.findViewById(R.id.idImage);
	            if(imageView != null) {
	            	imageView.setAdjustViewBounds(false);
	            	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            	imageView.setImageURI(Uri.parse(fn_img));
	            }
	        }

	        TextView textView = (TextView) grid.findViewById(R.id.idText);
    		if(textView != null){
    			// Both layouts are expected to contain idText; a cell without it is returned
    			// without text.
    			textView.setText(arrAds.get(i).description);
    		}
	        return grid;
	    }
	}

	/**
	 * arg1 1 means complete, 2 means in progress, and any other value means failed; arg2 holds the
	 * error code. obj carries a Float percentage for ad-list progress and the category name on
	 * completion.
	 */
	private class HandlerImpl extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(bDestroyed)
				return;
			boolean bComplete      = (msg.arg1 == 1) ? true : false;
			boolean bInProgress    = (msg.arg1 == 2) ? true : false;
			int  ErrorCode         = msg.arg2;

			switch(msg.what){
				case DownloaderMessage.DOWNLOAD_CLASSIFIED_ADS:	// ad list download
				{
					if(bInProgress){
						// For example, a Float of 42.5 is shown as "42.50%".
						String sMsg = String.format("%s Progress: %.2f%%", TAG, (Float)msg.obj);
						Log.v(TAG, sMsg);
						ProgressCreate();
						dlgProgress.setMessage(sMsg);
					}
					else if(bComplete){
						ProgressDelete();
						Log.v(TAG, String.format("COMPLETE. code = %d.", ErrorCode));
						String category = (String)msg.obj;
						// A result for a category the user has already left is dropped, though its
						// dialog has already been removed.
						if(!category.equals(strCat))
							break;
						// The parser returns a map keyed by category, and only this category's
						// list is kept.
						arrAds = pubMng.parseClassifiedAds(category).get(category);
						int adsCount = arrAds != null ? arrAds.size() : 0;
						// Queues one download per image URL of every ad; each image message later
						// rebuilds the grid.
						for(int i = 0; i < adsCount; i++){
							ArrayList<String> imgs = arrAds.get(i).imageUrls;
							if(imgs != null){
								for(String img : imgs){
									rssMng.downloadClassifiedAdImage(handler, img);
								}
							}
						}
						// An empty or missing list shows a toast naming the category and closes
						// the screen.
						if (adsCount > 0)
							UpdateGrid();
						else {
							Toast toast = Toast.makeText(mContext, getString(R.string.category_contains_empty_ad_list, category), Toast.LENGTH_SHORT);
							toast.show();
							finish();
						}
					}
					else{
						ProgressDelete();
						Log.e(TAG, String.format("FAILED. code = %d.", ErrorCode));
					}
					break;
				}
				case DownloaderMessage.DOWNLOAD_CLASSIFIED_AD_IMAGE:	// image download
				{
					if(bInProgress){
						String sMsg = String.format("Downloading Ad Images... Progress: %.2f%%", (float)msg.arg2);
						Log.v(TAG, sMsg);
						ProgressCreate();
						dlgProgress.setMessage(sMsg);
					}
					else {
						// Any image message that is not progress, whether complete or failed,
						// removes the dialog and rebuilds the grid.
						ProgressDelete();
						UpdateGrid();
					}
					break;
				}
			}
		}
	}
}
