/*
 * Shows a grid of classified-ad categories that fills in once a remote download finishes. onCreate
 * binds the adapter, asks RSSManager to download the category list with this activity's handler,
 * and shows a blocking progress dialog. The handler updates that dialog on progress messages. On
 * success it has PublicationManager parse the categories and rebinds the adapter, so the grid
 * redraws from the parsed list; on failure it only closes the dialog. Tapping a cell opens the ads
 * screen for that category, or shows a toast when the category is empty.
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

import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.ClassifiedAdCategory;

public class ActivityClassifieds extends AbstractActivity
{
	/**
	 * Used both as the log tag and as the prefix of the progress text shown in the dialog.
	 */
	protected static final String TAG = "DownloadClassifiedAdsCategories";
	protected static final int REQUEST_RETURN_CODE_CL_ADS = 120;
	GridView mGrid;
	Activity mContext;
	CwGridAdapterClassifieds mAdapter;
	private PublicationManager pubMng = null;
	private Handler handler = new HandlerImpl();
	/**
	 * Set in onDestroy; the handler checks it so download messages that arrive late neither
	 * recreate the dialog nor touch the grid.
	 */
	private boolean bDestroyed = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;

		setContentView(R.layout.act_grid);

		mGrid = (GridView) findViewById(R.id.grid_layout);
		pubMng = PublicationManager.getInstance(getApplicationContext());
		mAdapter = new CwGridAdapterClassifieds(this);

		mGrid.setAdapter(mAdapter);

		mGrid.setOnItemClickListener(new GridView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				RunADS(position);
			}
		});

		setTitle(getString(R.string.classifieds_categories));

		// Удаленная загрузка списка категорий
		RSSManager.getInstance(getApplicationContext()).downloadClassifiedAdsCategories(handler);

		// The dialog cannot be cancelled, so it stays until the handler's success or failure
		// message, or onDestroy, dismisses it.
		ProgressCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Set before ProgressDelete so any message still queued returns early instead of reopening
		// the dialog.
		bDestroyed = true;
		ProgressDelete();
		setResult(RESULT_OK);
	}

	// ///////////////////////////////////////////////////////////////////////////
	// /##### ACTION BAR
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem miClose = menu.add(getString(R.string.close));
		miClose.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		miClose.setIcon(R.drawable.icon_close);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The item was added without an id, so it is recognised by comparing its title with the
		// localized close string.
		String str = item.getTitle().toString();
		if(str.equals(getString(R.string.close)))
		{
			finish();
		}
		return true;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// /##### SELECT CATEGORY
	// Call second Activity
	void RunADS(int index)
	{
		// A position with no parsed category gives null, and tapping it does nothing.
		if(pubMng.getClassifiedAdsCategory(index) == null)
		{
			return;
		}
		// A category with zero ads shows a toast naming it instead of opening an empty list.
		if(pubMng.getClassifiedAdsCategory(index).count != 0)
		{
			// Open the ads of the selected category
			{
				Intent intentSelect = new Intent(mContext, ActivityClassifiedsAds.class);
				intentSelect.setAction(Intent.ACTION_VIEW);
				Bundle b = new Bundle();
				// Only the position index is passed, so the opened activity must resolve it
				// against the same PublicationManager data.
				b.putInt("CAT_POSITION", index);
				intentSelect.putExtras(b);
				mContext.startActivityForResult(intentSelect, REQUEST_RETURN_CODE_CL_ADS);
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.category_is_empty, pubMng.getClassifiedAdsCategory(index).name), Toast.LENGTH_SHORT).show();
		}
	}

	void UpdateGrid()
	{
		// Setting the same adapter again makes the grid query getCount and getView anew, picking
		// up the freshly parsed categories.
		mGrid.setAdapter(mAdapter);
	}

	// /////////////////////////////////////////////////////////////////////////////
	// /##### PROGRESS PROCESSING
	private ProgressDialog dlgProgress = null;

	void ProgressCreate()
	{
		// The null check keeps at most one dialog open; ProgressDelete resets the field so a later
		// call can create a new one.
		if(dlgProgress == null)
		{
			dlgProgress = new ProgressDialog(this);
			dlgProgress.setMessage(getString(R.string.downloading_classified_categories));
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

	// /////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////
	private class HandlerImpl extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(bDestroyed)
				return;
			// In arg1, 1 means success, 2 means progress, and any other value is treated as
			// failure; arg2 is a result code used only in the logs.
			boolean bIsSuccess = msg.arg1 == 1;
			boolean bIsProgress = msg.arg1 == 2;
			int nCode = msg.arg2;
			if(msg.what == DownloaderMessage.DOWNLOAD_CLASSIFIED_ADS_CATEGORIES)
			{
				if(bIsProgress)
				{
					// A progress message carries a Float percentage in obj, e.g. 42.5f becomes
					// "DownloadClassifiedAdsCategories Progress: 42.50%".
					String sInfo = String.format("%s Progress: %.2f%%", TAG, (Float) msg.obj);
					Log.v(TAG, sInfo);
					if(dlgProgress == null)
					{
						ProgressCreate();
					}
					if(dlgProgress != null)
					{
						dlgProgress.setMessage(sInfo);
					}
				}
				else
				{
					if(bIsSuccess)
					{
						ProgressDelete();
						Log.v(TAG, String.format("COMPLETE. code = %d.", nCode));
						// Parsing must run before UpdateGrid so that getCount and getView read the
						// new categories.
						pubMng.parseClassifiedAdsCategories();

						// Update grid
						UpdateGrid();
					}
					else // Error
					{
						ProgressDelete();
						Log.e(TAG, String.format("FAILED. code = %d.", nCode));
					}
				}
			}

		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// ////////////////// ADAPTER
	// ////////////////////////////////

	public class CwGridAdapterClassifieds extends BaseAdapter
	{
		Context mContext;

		public CwGridAdapterClassifieds(Context context)
		{
			mContext = context;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getCount()
		{
			// The count is read live from PublicationManager, so before parsing the grid shows
			// only what it already holds.
			return pubMng.getClassifiedAdsCategoriesCount();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled cells are reused; a layout is inflated only when there is none to recycle.
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.grid_item, null);
			}

			ClassifiedAdCategory category = pubMng.getClassifiedAdsCategory(position);

			ImageView iconka = (ImageView) convertView.findViewById(R.id.idImage);
			if(iconka != null)
			{
				iconka.setAdjustViewBounds(false);
				iconka.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// A missing category gets a placeholder image and a 1-based label, e.g. position 0
				// shows "Position: 1".
				if(category != null)
				{
					iconka.setImageURI(Uri.parse(category.imageUrl));
				}
				else
				{
					iconka.setImageResource(R.drawable.test_wait_please);
				}
			}

			TextView text = (TextView) convertView.findViewById(R.id.idText);
			if(text != null)
			{
				if(category != null)
				{
					text.setText(category.name);
				}
				else
				{
					text.setText("Position: " + (position + 1));
				}
			}

			return convertView;
		}
	}
}
