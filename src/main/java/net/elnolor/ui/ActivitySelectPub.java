/*
 * Grid screen where the user picks a publication; its name goes back to the caller as the PUBNAME
 * extra of an OK result. Names are loaded and sorted in onCreate into a static list read by both
 * the adapter and the click listener. Each cell's thumbnail comes from getPublicationPreview,
 * which asks the issue manager service to download missing issue previews and uses the first issue
 * whose preview file exists. The service connection is registered in onStart and cancelled in
 * onStop, and its preview-download messages make the grid redraw so newly arrived previews appear.
 */
package net.elnolor.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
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

import java.util.Collections;
import java.util.List;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.IssuePagePreviewCreator;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.commands.DownloadIssuePreview;
import net.elnolor.utils.FileHelpers;

public class ActivitySelectPub extends AbstractActivity {

	/**
	 * Static, so every instance shares it and each onCreate replaces it; grid positions index into
	 * it.
	 */
	private static List<String> publicationNames;

	private PublicationManager publicationMng;
	private FileStructure fileStructure;
	private SelectPublicationAdapter adapter;

	IssueManagerServiceConnector issueMng;
	private Handler handler = new HandlerImpl();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		publicationMng = PublicationManager.getInstance(getApplicationContext());
		fileStructure = FileStructure.getInstance(getApplicationContext());
		publicationNames = publicationMng.getPublicationNames();
		// Sorting here fixes one order for the adapter and the click handler, so a grid position
		// maps to the same name in both.
		Collections.sort(publicationNames);
		setContentView(R.layout.act_grid);
		setTitle(R.string.select_pub);
		GridView gridView = (GridView) this.findViewById(R.id.grid_layout);
		gridView.setAdapter(adapter = new SelectPublicationAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent().putExtra("PUBNAME", publicationNames.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});

		// Messages from the service come back to HandlerImpl through this Messenger.
		issueMng = new IssueManagerServiceConnector(this, new Intent(this, IssueManagerService.class),
				1, new Messenger(handler));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with cancel in onStop, so the service connection is active only while the screen
		// is visible.
		issueMng.register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		issueMng.cancel(this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id doubles as the menu item id, which onOptionsItemSelected compares
		// against.
		MenuItem menuClose = menu.add(Menu.NONE, R.string.close, Menu.NONE, R.string.close);
		menuClose.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuClose.setIcon(R.drawable.icon_close);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (R.string.close == item.getItemId()) {
			finish();
		}
		// Returns true for every item, so none is passed on to default handling.
		return true;
	}

	private class HandlerImpl extends Handler {
		public void handleMessage(Message msg) {
			// Only preview-download messages are acted on; the redraw runs getView again, which
			// then finds the newly written preview files.
			if (msg.what == DownloaderMessage.DOWNLOAD_ISSUE_PREVIEW) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * Called on each cell bind. The first pass queues a download for every issue of the
	 * publication whose preview file is missing; the second pass, in the manager's key order,
	 * takes the first existing preview, writes a derived image to the path from
	 * getIssuePreviewPath128 and returns a file URI to it. With no preview on disk it returns
	 * null, leaving the image empty until a download message triggers a redraw.
	 */
	private Uri getPublicationPreview(String pubName) {
		List<IssueKey> keys = publicationMng.getPublicationIssueKeys(pubName);
		// Request download of missing issue previews
		for (IssueKey key : keys) {
			if (!FileHelpers.exists(fileStructure.getIssuePreviewFile(key))) {
				issueMng.run(DownloadIssuePreview.create(key, publicationMng.getIssuePreviewUrl(key)));
			}
		}

		for (IssueKey key : keys) {
			String sourceFile = fileStructure.getIssuePreviewFile(key);
			if (FileHelpers.exists(sourceFile)) {
				String filename = fileStructure.getIssuePreviewPath128(sourceFile);
				IssuePagePreviewCreator.createIssuePreview(sourceFile, filename);
				return Uri.parse("file://" + filename);
			}
		}

		return null;
	}

	public class SelectPublicationAdapter extends BaseAdapter {

		public int getCount() {
			return publicationNames.size();
		}

		public Object getItem(int position) {
			return publicationNames.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.grid_item_page, null);
			}

			String pubName = (String) getItem(position);

			ImageView thumbnailImageView = (ImageView) view.findViewById(R.id.idThumbnailImage);
			thumbnailImageView.setImageURI(getPublicationPreview(pubName));

			TextView issDateTextView = (TextView) view.findViewById(R.id.idThumbnailText);
			// Every cell gets the same left drawable, with the publication name as its text.
			issDateTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_empty16, 0, 0, 0);
			issDateTextView.setText(pubName);

			return view;
		}
	}
}
