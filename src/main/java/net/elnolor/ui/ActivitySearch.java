/*
 * Screen that runs a full-text story search, either in the one issue handed over by the launching
 * intent or across every issue the publication manager lists, and shows the hits in a list. The
 * two search buttons are enabled only while the query box holds text. Pressing one clears the
 * shared result list and posts mRunSearch on the main-thread handler after 100 ms. mRunSearch
 * appends each issue's hits to items and refreshes the adapter, which reads items directly.
 * Tapping a row opens that story in an HTML or a page viewer, chosen by the story's issue.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.StorySearchResult;
import net.elnolor.ui.story.ActivityHtmlStory;

public class ActivitySearch extends AbstractActivity implements View.OnClickListener {

	private Handler mHandler = new Handler();

	private EditText textSearch;
	private IssueKey currentIssueKey;
	private PublicationManager publicationManager;

	/**
	 * Shared by mRunSearch, which appends to it, SearchAdapter, which renders it, and onClick,
	 * which clears it and passes it to the story viewer.
	 */
	private StorySearchResult items = new StorySearchResult();

	/**
	 * Set by onClick from the pressed button just before the search is posted; true limits
	 * mRunSearch to currentIssueKey.
	 */
	private volatile boolean searchInCurrentIssue = true;
	private SearchAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// start puts this extra in; it is the issue searched by the current-issue button.
		currentIssueKey = extras.getParcelable("ISSUE_KEY");

		publicationManager = PublicationManager.getInstance(getApplicationContext());

		setContentView(R.layout.act_search);

		adapter = new SearchAdapter(this);
		ListView lv = (ListView) findViewById(R.id.act_search_ListView);
		lv.setAdapter(adapter);

		textSearch = (EditText) findViewById(R.id.text2search);
		Button search_cur = (Button) findViewById(R.id.btn_search_cur);
		Button search_all = (Button) findViewById(R.id.btn_search_all);
		// Both buttons start disabled because the query box starts empty; the watcher below
		// enables them again as soon as the text length is above zero.
		search_cur.setEnabled(false);
		search_all.setEnabled(false);
		search_cur.setOnClickListener(this);
		search_all.setOnClickListener(this);
		findViewById(R.id.btn_speak_now).setOnClickListener(this);

		textSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				search_cur.setEnabled(s.length() > 0);
				search_all.setEnabled(s.length() > 0);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// nothing
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// nothing
			}
		});

	}

	@Override
	public void onDestroy() {
		publicationManager.ftsCloseAllDb();
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful voice-recognition result is handled; the result data and the query box
		// are passed to CVoiceRecognition.
		if (requestCode == CVoiceRecognition.REQUEST_RETURN_CODE_VR && resultCode == RESULT_OK) {
			CVoiceRecognition.SetVoiceRecognitionResult(this, data, textSearch);
		}
	}

	private Runnable mRunSearch = new Runnable() {
		@Override
		public void run() {
			hideKeyboard();

			String query = textSearch.getText().toString();

			if (searchInCurrentIssue) {
				List<StorySearchResult.Item> subitems = publicationManager.ftsSearchStory(query, currentIssueKey);
				// A null list from ftsSearchStory is skipped, so an issue without matches leaves
				// items and the list unchanged.
				if (subitems != null) {
					items.Add(subitems);
					adapter.notifyDataSetChanged();
				}
			} else {
				List<IssueKey> listIssueKey = publicationManager.getAllIssueKeys();
				// Issues are searched in reverse of IssueKey's natural ordering, and hits are
				// appended in that order, so results stay grouped issue by issue.
				Collections.sort(listIssueKey, Collections.reverseOrder());
				for (IssueKey issueKey : listIssueKey) {
					List<StorySearchResult.Item> subitemsAll = publicationManager.ftsSearchStory(query, issueKey);
					if (subitemsAll != null) {
						items.Add(subitemsAll);
						adapter.notifyDataSetChanged();
					}
				}
			}

			// The no-result label is shown only when no searched issue added a hit.
			if (items.GetSize() == 0)
				findViewById(R.id.act_search_no_result).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.act_search_no_result).setVisibility(View.GONE);
		}
	};

	public void onClick(View v) {
		if (v.getId() == R.id.btn_speak_now) {
			CVoiceRecognition.StartActivity(this, false);
		} else if (v.getId() == R.id.btn_search_cur || v.getId() == R.id.btn_search_all) {
			// Each press starts a fresh search: results are cleared and the list redrawn empty,
			// then any still-pending search is removed, so several presses within 100 ms run only
			// the last one.
			searchInCurrentIssue = v.getId() == R.id.btn_search_cur;
			items.clear();
			adapter.notifyDataSetChanged();
			mHandler.removeCallbacks(mRunSearch);
			mHandler.postDelayed(mRunSearch, 100);
		} else if (v.getId() == R.id.LL_search_list_item) {
			// The tag is the adapter position set in getView, which equals the index into items,
			// so the same number picks the item and is passed to the viewer as its starting index.
			int storyIndex = (Integer) v.getTag();
			StorySearchResult.Item item = items.GetItem(storyIndex);

			IssueKey itemIssueKey = item.pageKey.getIssueKey();
			// Each hit carries its own issue, so after an all-issues search the viewer type
			// follows the story's issue, not currentIssueKey.
			boolean isHtml = publicationManager.getIssue(itemIssueKey).htmlStory;
			if (isHtml)
				ActivityHtmlStory.start(this, storyIndex, item, itemIssueKey, items);
			else
				ActivityStory.start(this, storyIndex, item, itemIssueKey, items);
		}
	}

	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textSearch.getWindowToken(), 0);
	}

	/**
	 * Reads items directly instead of holding a copy, so it must be notified after every change to
	 * that list.
	 */
	private class SearchAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		SearchAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return items.GetSize();
		}

		public Object getItem(int position) {
			return items.GetItem(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = inflater.inflate(R.layout.search_list_item, null);
			}

			TextView firstTextView = (TextView) view.findViewById(R.id.idSearchItemHead);
			TextView secondTextView = (TextView) view.findViewById(R.id.idSearchItemText);
			TextView thirdTextView = (TextView) view.findViewById(R.id.idSearchItemPage);
			TextView fourthTextView = (TextView) view.findViewById(R.id.idSearchItemIssue);

			StorySearchResult.Item item = (StorySearchResult.Item) getItem(position);

			// A null item shows a placeholder row, and no tag or listener is set on it.
			if (item == null) {
				firstTextView.setText("No result");
				secondTextView.setText("");
				thirdTextView.setText("");
				fourthTextView.setText("");
			} else {
				firstTextView.setText(item.hotSpotTitle);
				secondTextView.setText(item.hotSpotFirstParagraph);
				// Section name and page number string are joined with no separator.
				thirdTextView.setText(item.pageKey.getSectionName() + item.pageKey.getPageNumberString());
				fourthTextView.setText(item.pageKey.getIssueKey().getPubName() + ", " + item.pageKey.getIssueKey().getIssDateString());

				// onClick reads this position back as the story index; it is set again on every
				// bind because rows are recycled.
				view.setTag(position);
				view.setOnClickListener(ActivitySearch.this);
			}

			return view;
		}
	}

	/**
	 * Stores the issue under the same ISSUE_KEY extra that onCreate reads.
	 */
	public static void start(Activity currentActivity, IssueKey currentIssueKey) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("ISSUE_KEY", currentIssueKey);
		Intent intent = new Intent(currentActivity, ActivitySearch.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtras(bundle);
		currentActivity.startActivity(intent);
	}
}
