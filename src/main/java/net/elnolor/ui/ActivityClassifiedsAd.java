/*
 * Shows a single classified ad: its text with clickable links, a gallery of its images, and
 * previous, next and close menu items that cycle through the ads of one category. The category
 * name and starting position come from the intent, and the ad list is looked up by name in
 * PublicationManager's map. onInit selects an ad and starts a download for each image not yet on
 * disk. It then calls LoadAdImages to refresh the text, gallery and title. Each finished image
 * download reloads the gallery without touching the text, so images appear as their files arrive.
 * An empty or missing category closes the activity.
 */
package net.elnolor.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.ClassifiedAd;
import net.elnolor.utils.FileHelpers;

public class ActivityClassifiedsAd extends AbstractActivity
{
	Context mContext;

	TextView tv;

	Gallery gv;
	/**
	 * URLs of the current ad's images, shared by the download loop and the gallery adapter.
	 */
	ArrayList<String> arrImage;
	/**
	 * Ad count of the category, used as the modulus for wrapping in nextPos and prevPos and as the
	 * total in the title.
	 */
	int numberOfAds = 0;
	ImageAdapter mAdapter;
	String strCat;
	String adText;
	String adNumb;
	int iAdPosition;
	/**
	 * Returned by the adapter's getCount and always updated together with arrImage.
	 */
	int nImages = 0;

	// Names of "Action menu" button
	private String s_ActNext, s_ActPrev, s_Close;

	private PublicationManager pubMng = null;
	private RSSManager rssMng = null;
	private FileStructure fileStructure = null;
	private Handler handler = new HandlerImpl();
	private boolean bDestroyed = false;

	// //////////////////////////
	// //////////////////////////
	// /////// METHODS //////////
	// //////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;

		// get names of "action menu" buttons
		s_ActNext = getString(R.string.next_ad);
		s_ActPrev = getString(R.string.prev_ad);
		s_Close = getString(R.string.close);

		// get current category name
		Bundle b = getIntent().getExtras();
		// The intent must carry both CATEGORY_NAME and AD_POSITION extras.
		strCat = b.getString("CATEGORY_NAME");
		iAdPosition = b.getInt("AD_POSITION");

		setContentView(R.layout.act_ad);

		gv = (Gallery) findViewById(R.id.idGallery);
		tv = (TextView) findViewById(R.id.idText);

		// get managers
		rssMng = RSSManager.getInstance(getApplicationContext());
		pubMng = PublicationManager.getInstance(getApplicationContext());
		fileStructure = FileStructure.getInstance(getApplicationContext());

		mAdapter = new ImageAdapter(this);

		// Runs last because it uses the views, the managers and the adapter set up above.
		onInit(iAdPosition);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		bDestroyed = true;
		ProgressDelete();
		setResult(RESULT_OK);
	}

	void onInit(int AdPosition)
	{
		// get ads of the current category
		@SuppressWarnings("unchecked")
		ArrayList<ClassifiedAd> arrClassifiedAds = pubMng.GetClassifiedAdsMap().get(strCat);
		// A category name missing from the map and a category with an empty list both end in
		// finish().
		numberOfAds = (arrClassifiedAds != null) ? arrClassifiedAds.size() : 0;

		if((arrClassifiedAds != null) && (numberOfAds > 0))
		{
			iAdPosition = AdPosition;
			// AdPosition must lie in 0..numberOfAds-1; nextPos and prevPos keep it in that range.
			adNumb = arrClassifiedAds.get(iAdPosition).adnumber;
			adText = arrClassifiedAds.get(iAdPosition).description;

			ArrayList<String> imageUrls = arrClassifiedAds.get(iAdPosition).imageUrls;
			arrImage = imageUrls;
			nImages = (imageUrls != null) ? imageUrls.size() : 0;

			// Downloads start before display; LoadAdImages shows a placeholder for every file not
			// yet on disk.
			DownloadAdImages();

			LoadAdImages(true);
		}
		else
		{
			iAdPosition = -1;
			arrImage = null;
			nImages = 0;

			// Next Ad doesn't exist.
			finish();
		}
	}

	void DownloadAdImages()
	{
		if(arrImage == null)
		{
			return;
		}

		// Check downloaded ad images
		boolean bImgExists;
		for(String url : arrImage)
		{
			// generate image filepath
			String ad_path = fileStructure.getClassifiedAdImageFile(url);

			// Check file exists
			bImgExists = FileHelpers.exists(ad_path);
			if(!bImgExists)
			{
				// Download
				rssMng.downloadClassifiedAdImage(handler, url);
			}
		}
	}

	void LoadAdImages(boolean bLoadText)
	{
		@SuppressWarnings("unchecked")
		ArrayList<ClassifiedAd> arrClassifiedAds = pubMng.GetClassifiedAdsMap().get(strCat);
		numberOfAds = (arrClassifiedAds != null) ? arrClassifiedAds.size() : 0;

		// Re-reads the current ad from the map; if the list is gone, the earlier text and images
		// are kept.
		if((arrClassifiedAds != null) && (numberOfAds > 0))
		{
			adNumb = arrClassifiedAds.get(iAdPosition).adnumber;
			adText = arrClassifiedAds.get(iAdPosition).description;

			ArrayList<String> imageUrls = arrClassifiedAds.get(iAdPosition).imageUrls;
			arrImage = imageUrls;
			nImages = (imageUrls != null) ? imageUrls.size() : 0;
		}

		if(bLoadText)
		{
			SpannableString s = new SpannableString(adText);
			// Turns web URLs and email addresses in the description into clickable links.
			Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

			tv.setText(s);
		}

		// Rebinding makes the gallery query getCount, which is nImages, and rebuild every image
		// view.
		gv.setAdapter(mAdapter);
		// E.g. category "Cars" at position 2 of 5 gives "Cars. " + the ad label + " 3/5".
		setTitle(strCat + ". " + getString(R.string.ad) + " " + (iAdPosition + 1) + "/" + numberOfAds);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////
	// // MENU FUNCTION
	// /////////////////////////////////////////////////

	// Create screen menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem miPrev = menu.add(s_ActPrev);
		miPrev.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		miPrev.setIcon(R.drawable.icon_go_prev);

		MenuItem miNext = menu.add(s_ActNext);
		miNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		miNext.setIcon(R.drawable.icon_go_next);

		MenuItem miClose = menu.add(s_Close);
		miClose.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		miClose.setIcon(R.drawable.icon_close);

		return true;
	}

	int nextPos()
	{
		// Wraps forward, e.g. position 4 of 5 gives (4+1)%5 = 0.
		return (iAdPosition + 1) % numberOfAds;
	}

	int prevPos()
	{
		// Wraps backward, e.g. position 0 of 5 gives 4.
		return (iAdPosition > 0) ? iAdPosition - 1 : numberOfAds - 1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String str = item.getTitle().toString();
		if(str.equals(s_ActPrev))
		{
			onInit(prevPos());
			return true;
		}
		else if(str.equals(s_ActNext))
		{
			onInit(nextPos());
			return true;
		}
		else if(str.equals(s_Close))
		{
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return false;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// /##### PROGRESS PROCESSING
	private ProgressDialog dlgProgress = null;

	void ProgressCreate()
	{
		if(dlgProgress == null)
		{
			dlgProgress = new ProgressDialog(this);
			dlgProgress.setMessage(getString(R.string.downloading_classified_ad_images));
			dlgProgress.setIndeterminate(true);
			dlgProgress.setCancelable(false);
			dlgProgress.show();
		}
	}

	void ProgressDelete()
	{
		if(dlgProgress != null)
		{
			dlgProgress.dismiss();
			dlgProgress = null;
		}
	}

	// ///////////////////////////////////////////////
	// ////////////////////////////////////////////////

	private class HandlerImpl extends Handler
	{
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg)
		{
			if(bDestroyed)
				return;
			// For image downloads, arg1 == 2 means progress with an integer percent in arg2 and
			// the image in obj. Any other arg1 counts as finished, whether or not it succeeded.
			boolean bIsProgress = msg.arg1 == 2;
			if(msg.what == DownloaderMessage.DOWNLOAD_CLASSIFIED_AD_IMAGE)
			{
				if(bIsProgress)
				{
					int nPercent = msg.arg2;
					String strInfo = String.format("AdImage %s Progress: %d%%", msg.obj, nPercent);
					// ProgressCreate reuses an open dialog, so parallel downloads share one dialog
					// that shows the latest message.
					ProgressCreate();
					dlgProgress.setMessage(strInfo);
				}
				else
				{
					// The first download to finish closes the dialog even if others are still
					// running; their later progress messages open it again.
					ProgressDelete();
					// Passing false leaves the ad text as it is and refreshes only the gallery and
					// the title.
					LoadAdImages(false);
				}
			}

		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// ////////////////// ADAPTER
	// ////////////////////////////////

	public class ImageAdapter extends BaseAdapter
	{
		Context mContext;

		public ImageAdapter(Context context)
		{
			mContext = context;
		}

		public int getCount()
		{
			return nImages;
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Creates a new view on each call instead of reusing convertView.
			ImageView iv = new ImageView(mContext);

			if(arrImage != null)
			{
				// get url of file
				String strAdImageURL = arrImage.get(position);

				// generate image filepath
				String ad_path = fileStructure.getClassifiedAdImageFile(strAdImageURL);

				// check if exists
				if(FileHelpers.exists(ad_path))
				{
					String resource = ad_path;
					iv.setImageURI(Uri.parse(resource));
				}
				else
				{
					// The placeholder stays until the file exists and a later download completion
					// reloads the gallery.
					iv.setImageResource(R.drawable.not_found_260);
				}

				iv.setPadding(20, 20, 20, 20);
				// Fixed 260x260 cells with 20-pixel padding; FIT_XY stretches each image to fill
				// the space inside the padding.
				iv.setLayoutParams(new Gallery.LayoutParams(260, 260));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setClickable(false);
			}
			return iv;
		}
	}
}
