/*
 * A screen that lists issues of one publication, or of every publication when no publication name
 * is given, as a grid of preview thumbnails. The user can pick an issue, which is returned as the
 * activity result, or switch into a delete mode to purge downloaded issues. selectIssueElements
 * holds the full sorted list, and SelectIssueAdapter keeps a filtered copy of it, narrowed by an
 * optional year and month from two CalendarAdapter grids and by a downloaded-only flag.
 * IssueManagerServiceConnector sends preview downloads and purges to IssueManagerService. Its
 * replies, together with RSS refresh results, arrive in HandlerImpl, which rebuilds or redraws the
 * grid.
 */
package net.elnolor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.ReplaceableIconManager;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.commands.DownloadIssuePreview;
import net.elnolor.replica.services.commands.PurgeIssue;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySelectIssue extends AbstractActivity {
    
	/**
	 * Logger for lifecycle and click tracing, named by the S.log constant.
	 */
	private final Logger logger = LoggerFactory.getLogger(S.log.activitySelectIssue);

    /**
     * Tag passed to initCache so the adapter's cached data is kept in a fragment under this name.
     */
    private static final String CACHE_FRAGMENT_TAG = "IssuePreviewFragment";

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate; the "MODE"
     * and "PUBNAME" keys are written as literals elsewhere and share the same bundle.
     */
    private static final String YEARS_ADAPTER_CURRENT_POSITION = "YEARS_ADAPTER_CURRENT_POSITION";
    private static final String MONTHS_ADAPTER_CURRENT_POSITION = "MONTHS_ADAPTER_CURRENT_POSITION";
    private static final String YEAR_FILTER = "YEAR_FILTER";
    private static final String MONTHS_FILTER = "MONTHS_FILTER";
    private static final String ARCHIVE_ON = "ARCHIVE_ON";
    private static final String SELECTED_ISSUES = "SELECTED_ISSUES";
    
    private ViewGroup calendarContainer;
    
    /**
     * How many consecutive years, ending with the current one, the year grid offers.
     */
    private static final int NUM_OF_YEARS = 4;

    /**
     * One grid entry: an issue key, its checked state in delete mode, its modification date for
     * ordering, and the text shown under the thumbnail.
     */
    private class SelectIssueElement implements Comparable<SelectIssueElement>{
        
        private final IssueKey issueKey;
        /**
         * Toggled only in delete mode and only for downloaded issues; cleared by cancelDelete and
         * after a purge.
         */
        private boolean checked;
        private Date modified;
        private String label;

        /**
         * The label is the issue description when USE_ISSUE_NAMES is set and the issue is known to
         * PublicationManager; otherwise the issue date is used.
         */
        private SelectIssueElement(IssueKey key, Date i, boolean checked) {
            this.issueKey = key;
            this.checked = checked;
            this.modified = i;
            if (PROPERTY.USE_ISSUE_NAMES.isSet(getApplicationContext())) {
                SIssue si = pubMng.getIssue(key);
                if (si != null)
                    label = si.description;
            }
            // Also covers a found issue whose description is null. Example: an issue dated 5 March
            // 2023 gets a label like "March 05, 2023", with the month name taken from the device
            // locale.
            if (label == null)
                label = DateFormat.format("MMMM dd, yyyy", key.getIssDate()).toString(); 
        }

        /**
         * Orders by IssueKey first and uses the modified date only to break ties, and only when
         * both dates are present; with either date null, equal keys compare as 0. initLists sorts
         * with the reverse of this order.
         */
        @Override
		public int compareTo(SelectIssueElement another) {
			int cmp = issueKey.compareTo(another.issueKey);
			if (cmp == 0 && modified != null && another.modified != null) {
				cmp = modified.compareTo(another.modified);
			}
			return cmp;
		}
        
        @Override
		public String toString() {
            return label; 
        }
    }
    
    /**
     * Grid adapter over a filtered copy of the element list. Filters are applied only when setData
     * runs, so setters must be followed by setData and then notifyDataSetChanged before the grid
     * shows the change.
     */
    private class SelectIssueAdapter extends CachedBaseAdapter {
        
        /**
         * Replaced as a whole by initElements rather than edited in place; starts as an immutable
         * empty list.
         */
        private volatile List<SelectIssueElement> elements = Collections.emptyList();
        private LayoutInflater inflater;
        /**
         * -1 means no year filter. month is a 0-based Calendar month, and -1 means no month
         * filter; it has no effect while year is -1.
         */
        private int year = -1;
        private int month = -1;
        /**
         * When true, only issues that RSSManager reports as downloaded are kept; this is the view
         * used in delete mode.
         */
        private boolean skipNotDownloaded;
        
        public SelectIssueAdapter(List<SelectIssueElement> elements) {
            inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            initElements(elements);
            // The cache is sized from the list built just above. The filters are still -1 here, so
            // that is the full list.
            initCache(getFragmentManager(), this.elements.size(), CACHE_FRAGMENT_TAG);
        }

        public void setYear(int year) {
            this.year = year;
        }
        
        public void setMonth(int month) {
            this.month = month;
        }

        /**
         * Clears both year and month, so a later setYear alone filters by whole year.
         */
        public void resetCalendarFilter() {
            this.year = -1;
            this.month = -1;
        }

        public void resetDownloadedFilter() {
            this.skipNotDownloaded = false;
        }

        public void setDownloadedFilter() {
            this.skipNotDownloaded = true;
        }
        
        public void setData(List<SelectIssueElement> elements) {
            initElements(elements);
        }
        
        /**
         * Builds the visible list from the full list: first the calendar filter, then the
         * downloaded-only filter.
         */
        private void initElements(List<SelectIssueElement> elements) {
            // An empty input leaves the current visible list as it was rather than clearing it.
            if (elements.isEmpty())
                return;
            List<SelectIssueElement> res = new ArrayList<SelectIssueElement>(elements.size());
            boolean filter_on = false;
            Calendar issCal = GregorianCalendar.getInstance();
            // The day is forced to 1 before the year and month are set. Without this, on the 31st
            // of a month, setting the month to February would roll the calendar into March and the
            // month match would fail.
            issCal.set(Calendar.DAY_OF_MONTH, 1);
            // Month is only applied inside the year branch, so a month filter without a year is
            // ignored.
            if (year != -1) {
            	filter_on = true;
            	issCal.set(Calendar.YEAR, year);
            	if (this.month != -1) {
            		issCal.set(Calendar.MONTH, month);
            	}
            }
            Calendar cal = GregorianCalendar.getInstance();
            for (SelectIssueElement ie : elements) {
            	boolean acceptedDate = false;
                if (filter_on) {
                	cal.setTime(ie.issueKey.getIssDate());
                	acceptedDate = cal.get(Calendar.YEAR) == issCal.get(Calendar.YEAR);
                	// Example with year 2023 and month 2 (March): an issue dated 2023-03-15 is
                	// kept, while 2023-04-01 and 2022-03-10 are dropped. With month -1, any 2023
                	// date is kept.
                	acceptedDate = acceptedDate && (this.month == -1 || cal.get(Calendar.MONTH) == issCal.get(Calendar.MONTH));
                }
            	if (filter_on) {
            		if (acceptedDate) {
            			res.add(ie);
            		}
            	}
            	else {
            		res.add(ie);
            	}
            }
            // Runs after the date filter, on the already reduced list, asking RSSManager per
            // issue.
            if (skipNotDownloaded) {
                for (Iterator<SelectIssueElement> iterator = res.iterator(); iterator.hasNext(); ) {
                    SelectIssueElement ie = iterator.next();
                    if (!RSSManager.isIssueDownloaded(ActivitySelectIssue.this, ie.issueKey)) {
                        iterator.remove();
                    }
                }
            }
            // Assigned in one step to the volatile field, so getCount and getItem see either the
            // old list or the new one.
            this.elements = res;
        }
        
        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            final SelectIssueElement item = (SelectIssueElement)getItem(position);
            
            // Views are recycled, so the delete listener is attached once at inflation; the
            // per-item key reaches it through the tag set at the end of this method.
            if(convertView == null) {
                
                convertView = inflater.inflate(R.layout.grid_item_issue, null);
                View deleteButton = convertView.findViewById(R.id.issuePreviewDeleteButton);
                deleteButton.setOnClickListener(deleteOnClickListener);
            }
            
            String previewFile128Path = fileStructure.getIssuePreviewPath128( fileStructure.getIssuePreviewFile(item.issueKey));
            // Only the 128-pixel preview file is checked; if it exists on disk it is loaded into
            // the image.
            if(FileHelpers.exists(previewFile128Path)) {
                
                ImageView issuePreviewImage = (ImageView)convertView.findViewById(R.id.issuePreviewImage); 
                loadPreview(issuePreviewImage, previewFile128Path);
            }
            else {
                
                ImageView issuePreviewImage = (ImageView)convertView.findViewById(R.id.issuePreviewImage);
                // The tag and drawable are cleared so a recycled view does not keep showing the
                // previous issue's thumbnail.
                issuePreviewImage.setTag(null);
                issuePreviewImage.setImageDrawable(null);
                // Asks the service to fetch the preview. When it replies with
                // DOWNLOAD_ISSUE_PREVIEW, HandlerImpl calls notifyDataSetChanged, and this method
                // runs again and finds the file.
                issueMng.run( DownloadIssuePreview.create(item.issueKey, pubMng.getIssuePreviewUrl(item.issueKey)));
            }

            final boolean issueIsDownloaded = RSSManager.isIssueDownloaded(ActivitySelectIssue.this, item.issueKey);
            // Issues that are not downloaded are shown darkened.
            convertView.findViewById(R.id.issuePreviewDarkeningImage).setVisibility(issueIsDownloaded ? View.GONE : View.VISIBLE);
            // The red check mark needs both conditions, so a checked issue that is not downloaded
            // shows no mark.
            convertView.findViewById(R.id.issuePreviewCheckRed).setVisibility((item.checked && issueIsDownloaded) ? View.VISIBLE : View.GONE);                      

            // The progress bar shows while RSSManager reports that a download of this issue has
            // started.
            convertView.findViewById(R.id.issuePreviewProgressBar)
                    .setVisibility(RSSManager.isIssueDownloadWasStarted(ActivitySelectIssue.this, item.issueKey) ?
                                        View.VISIBLE : View.GONE);
            TextView tv = (TextView) convertView.findViewById(R.id.issuePreviewLabel);
            tv.setText(item.toString());
            
            View deleteButton = convertView.findViewById(R.id.issuePreviewDeleteButton);
            // The per-item delete button is hidden in delete mode, where multi-select is used
            // instead, and on issues that are not downloaded.
            deleteButton.setVisibility(!isDeleting && issueIsDownloaded ? View.VISIBLE : View.GONE);
            // deleteOnClickListener reads this key back from the tag.
            deleteButton.setTag(item.issueKey);
            
            return convertView;
        }

		public int getYearFilter() {
			return year;
		}

		public int getMonthFilter() {
			return month;
		}
    }

    /**
     * Set in onCreate from FileStructure.getInstance and used by getView to find preview files.
     */
    private FileStructure fileStructure;
    
    private IssueManagerServiceConnector issueMng;
    
    /**
     * Non-null only while the purge progress dialog is showing; dismissPurgeIssueProgressDialog
     * resets it.
     */
    private ProgressDialog purgeDialog;
    
    /**
     * Delete mode flag. In this mode taps toggle checks, the grid shows downloaded issues only,
     * and the title changes. It is saved under "MODE".
     */
    private boolean isDeleting = false;
        
    private RSSManager rssMng;
    private StatisticsManager statMng;
    private PublicationManager pubMng;
    /**
     * The full sorted list for the current publication, without filters. It is replaced by
     * initLists, and the elements' checked flags live here.
     */
    private volatile List<SelectIssueElement> selectIssueElements = new ArrayList<SelectIssueElement>();
    private SelectIssueAdapter selectIssueAdapter;
    private CalendarAdapter yearsAdapter;
    private CalendarAdapter monthsAdapter;
    private String publicationName;
    /**
     * Receives messages from the issue service connector and from RSSManager downloads; created
     * with the activity.
     */
    private final Handler handler = new HandlerImpl();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_grid_issues);
        
        logger.debug("onCreate");
        
        rssMng = RSSManager.getInstance(getApplicationContext());
        pubMng = PublicationManager.getInstance(getApplicationContext());
        statMng = StatisticsManager.getInstance(getApplicationContext());
        fileStructure = FileStructure.getInstance(getApplicationContext());

        // The Messenger wrapping handler is how service replies reach HandlerImpl.
        issueMng = new IssueManagerServiceConnector(this,
                new Intent(this, IssueManagerService.class),
                1, 
                new Messenger(handler));
        
        final Bundle savedState;
        // Saved state wins over the launch intent. On first launch the extras from start() supply
        // "PUBNAME".
        if (savedInstanceState != null) {
            savedState = savedInstanceState;
        } else {
            savedState = getIntent().getExtras();
        }

        Bundle state = savedState;
        // Falls back to the shared empty bundle so the getters below can return defaults without
        // null checks.
        if (state == null)
            state = Bundle.EMPTY;

        // Must be looked up before init, which may make the container visible.
        calendarContainer = (ViewGroup) findViewById(R.id.calendarContainer);
        
        // init must run before initLists because initLists reads publicationName and isDeleting
        // set here.
        init(state);

        initLists(state);
        
        final GridView gridLayoutIssues = (GridView)findViewById(R.id.grid_layout_issues);

        final GridView gridOfYears  = (GridView)findViewById(R.id.years);
        final GridView gridOfMonths = (GridView)findViewById(R.id.months);
        
        // years
        yearsAdapter = CalendarAdapter.newYearsAdapter(this, pubMng, publicationName, 
        								state.getInt(YEARS_ADAPTER_CURRENT_POSITION, -1));
        // The years adapter must exist before the months adapter, whose year is read from the
        // years adapter's checked position.
        gridOfYears.setAdapter(yearsAdapter);
        gridOfYears.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        		yearsAdapter.onItemClick(adapter, view, position, id);
        		// A new months adapter is built for the clicked year, so the month grid shows
        		// which months of that year have issues.
        		monthsAdapter = CalendarAdapter.newMonthsAdapter(
        				ActivitySelectIssue.this, pubMng, publicationName, 
        					yearsAdapter.getItem(position).value);
        		gridOfMonths.setAdapter(monthsAdapter);
        		
        		// Clearing the filter first drops any month picked for the previous year, so only
        		// the new year applies.
        		selectIssueAdapter.resetCalendarFilter();
            	selectIssueAdapter.setYear(yearsAdapter.getItem(position).value);
            	selectIssueAdapter.setData(selectIssueElements);
                selectIssueAdapter.notifyDataSetChanged();
        	}
        });
        
        // months
        monthsAdapter = CalendarAdapter.newMonthsAdapter(
        		this, pubMng, publicationName, yearsAdapter.getItem(
        				yearsAdapter.getPosition()).value);
        // Month taps only narrow the issue list. This grid's adapter is not told of the click, so
        // its checked position is not updated here.
        gridOfMonths.setAdapter(monthsAdapter);
        gridOfMonths.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            	// The value is the 0-based Calendar month of the tapped element, which
            	// initElements compares against Calendar.MONTH.
            	selectIssueAdapter.setMonth(monthsAdapter.getItem(position).value);
            	selectIssueAdapter.setData(selectIssueElements);
                selectIssueAdapter.notifyDataSetChanged();
        	}
        });

        // Built here, after the click listeners above, which only use it once the user taps.
        selectIssueAdapter = new SelectIssueAdapter(selectIssueElements);
        
        // The year and month filters are restored only when the calendar was visible, so a hidden
        // calendar never filters the list.
        if (state.getBoolean(ARCHIVE_ON, false)) {
	        selectIssueAdapter.setYear(state.getInt(YEAR_FILTER, -1));
	        selectIssueAdapter.setMonth(state.getInt(MONTHS_FILTER, -1));
        }

        // When the activity is recreated in delete mode, the downloaded-only view is restored too.
        if (isDeleting) {
            selectIssueAdapter.setDownloadedFilter();
        }
        
        // Applies the restored filters; the constructor built the list without them.
        selectIssueAdapter.setData(selectIssueElements);
        selectIssueAdapter.notifyDataSetChanged();
        
        gridLayoutIssues.setAdapter(selectIssueAdapter);
        gridLayoutIssues.setOnItemClickListener(mOnItemClickListener);
        
        setTitle();
        
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Removes the stored PUBDATE and PAGENUM entries from the private preferences file; apply
        // writes them in the background.
        final SharedPreferences prefs = getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("PUBDATE");
        editor.remove("PAGENUM");
        editor.apply();
        
        statMng.trackSelectIssueScreenForGoogleAnalytics(this, rssMng.getUserId());
    }
    
    @Override
    protected void onStart() {

        super.onStart();

        logger.debug("onStart");

        // Reconnects to the service each time the screen becomes visible; onStop cancels it.
        issueMng.register(this);
        // If the service still reports the queued work checked here, the purge dialog is shown
        // again, for example after a rotation during a purge.
        if( IssueManagerService.inStack(this, 16) ) {
            
            showPurgeIssueProgressDialog();
        }
    }

    
    @Override
    public void onResume() {
        
        super.onResume();
        
        // Starts an RSS refresh on each resume. The reply, DOWNLOAD_MOST_RECENT_RSS_MSG, rebuilds
        // the lists in HandlerImpl.
        rssMng.downloadRSSMostRecent(handler, null);
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        
        super.onSaveInstanceState(outState);

        outState.putBoolean("MODE", isDeleting);
        outState.putString("PUBNAME", publicationName);
        
        final View calendarViewContainer = findViewById(R.id.calendarContainer);
        // Calendar visibility is stored as ARCHIVE_ON, which onCreate uses to decide whether to
        // restore the year and month filters.
        outState.putBoolean(ARCHIVE_ON, calendarViewContainer.getVisibility() == View.VISIBLE);

        outState.putInt(YEARS_ADAPTER_CURRENT_POSITION, yearsAdapter.getPosition());
        outState.putInt(MONTHS_ADAPTER_CURRENT_POSITION, monthsAdapter.getPosition());
		outState.putInt(YEAR_FILTER, selectIssueAdapter.getYearFilter());
		outState.putInt(MONTHS_FILTER, selectIssueAdapter.getMonthFilter());

        // The checked keys are stored only when at least one exists; initLists treats a missing
        // entry as an empty selection.
        final ArrayList<IssueKey> keys = getSelectedIssueKeys(selectIssueElements);
        if (keys.size() > 0) {
            outState.putParcelableArrayList(SELECTED_ISSUES, keys);
        }
    }
    
    @Override
    protected void onStop() {
        
        super.onStop();

        logger.debug("onStop");
        
        // Pairs with register in onStart. The dialog is dismissed here because its window belongs
        // to this activity; onStart can show it again.
        issueMng.cancel(this);
        dismissPurgeIssueProgressDialog();
    }

    @Override
    protected void onDestroy() {
        
        // remove cached data: it is keeped in Fragment
        selectIssueAdapter.clearCache();

        // The adapter's fragment-held cache is cleared before the activity is torn down.
        super.onDestroy();
    }

    private void init(Bundle state) {
        
        // The flag is only overwritten when the key is present, so a missing key keeps the field
        // default of false.
        if (state.containsKey("MODE")) {
            isDeleting = state.getBoolean("MODE");
        }

        // Null means no publication filter. The grid then lists all issues, and the calendar uses
        // the all-publication year and month sets.
        publicationName = state.getString("PUBNAME", null);

        // Only shows the container; the matching filters are restored later in onCreate.
        if (state.getBoolean(ARCHIVE_ON, false)) {
            calendarContainer.setVisibility(View.VISIBLE);
        }
    }
    
    private void initLists(Bundle state) {

        List<IssueKey> selectedKeys;
        
        // Reads the keys that onSaveInstanceState stored, if there were any.
        selectedKeys = state.getParcelableArrayList(SELECTED_ISSUES);
        
        if(selectedKeys == null)
            selectedKeys = Collections.emptyList(); 

        initLists(selectedKeys);
    }
    
    private void initLists(List<IssueKey> selectedKeys) {
        
        final List<SelectIssueElement> elements = new ArrayList<SelectIssueElement>();

        // Builds elements either for one publication or for every known issue, marking as checked
        // those whose key is in selectedKeys, matched by IssueKey equality.
        if( publicationName != null ) {
            
            // If the publication is unknown, offline data is loaded once and the lookup is retried
            // below.
            if (pubMng.getPublicationIssueKeys(publicationName) == null) {
                logger.warn("Can't find publication with name " + publicationName);
                logger.warn("Try to load offline data");
                rssMng.LoadOfflineData();
            }
            
            List<IssueKey> publicationIssueKeys = pubMng.getPublicationIssueKeys(publicationName);
            // If it is still missing, selectIssueElements is left unchanged and the method
            // returns.
            if (publicationIssueKeys == null) {
                logger.warn("Can't find publication with name " + publicationName);
                return;
            }
            for(IssueKey key : publicationIssueKeys) {

                SIssue i = pubMng.getIssue(key);
                // The checked state carries over from selectedKeys, which keeps a selection across
                // a rotation or an RSS refresh.
                elements.add(new SelectIssueElement(key, i.modified, selectedKeys.contains(key)));
            }            
        }
        else {

            for(IssueKey key : pubMng.getAllIssueKeys()) {

                SIssue i = pubMng.getIssue(key);
                elements.add(new SelectIssueElement(key, i.modified, selectedKeys.contains(key)));
            }            
        }
       
        // The reverse of SelectIssueElement.compareTo, so the element that compares greatest comes
        // first.
        Collections.sort(elements, Collections.reverseOrder());

        // Only the master list is replaced. Callers must follow with selectIssueAdapter.setData
        // for the grid to see it, except in onCreate, where the adapter is built afterwards.
        selectIssueElements = elements;
    }
    
    private final View.OnClickListener deleteOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            // The tag holds the IssueKey set in getView. This only opens a confirmation dialog;
            // the delete itself runs after OK.
            deleteIssue( (IssueKey)v.getTag());
            selectIssueAdapter.notifyDataSetChanged();
        }
    };
    
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
            // The item comes from the adapter, so the position refers to the filtered list, not to
            // selectIssueElements.
            final SelectIssueElement item = (SelectIssueElement)parent.getAdapter().getItem(position);

            logger.debug("mOnItemClickListener pos="+position+" "+String.valueOf(item.issueKey));
            
            // Outside delete mode a tap returns the issue key under "ISSUE_KEY" to the caller and
            // closes the screen.
            if( !isDeleting ) {
                
                final Bundle bundle = new Bundle();
                
                bundle.putParcelable("ISSUE_KEY", item.issueKey);
                final Intent retIntent = new Intent().putExtras(bundle);
                setResult(RESULT_OK, retIntent);
                finish();
            }
            else {                  
                
                // In delete mode only downloaded issues can be toggled; others get a warning box.
                if( RSSManager.isIssueDownloaded(ActivitySelectIssue.this, item.issueKey)) {
                
                    item.checked = !item.checked;
                    // The title shows the new count, and the options menu is rebuilt.
                    setTitle();
                    invalidateOptionsMenu();               
                    selectIssueAdapter.notifyDataSetChanged();
                }
                else {
                    
                    U.msgBox(ActivitySelectIssue.this, R.string.warning, R.string.this_issue_is_not_yet_downloaded);
                }
            }
        }
    };

    /**
     * Queues r on the handler's queue, first removing any pending posting of that same Runnable
     * instance, so it runs after the current dialog callback returns.
     */
    private void postDelayed(final Runnable r) {
        handler.removeCallbacks(r);
        handler.post(r);
    }
    
    /**
     * Dispatches downloader and service messages by their what code. The grid work for these codes
     * is done through runOnUiThread.
     */
    private class HandlerImpl extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            
            // Bundle attached to the message, read only by the progress case.
            Bundle data = msg.getData();
            
            switch (msg.what) {
            
                // A preview finished downloading; redrawing lets getView find the new file.
                case DownloaderMessage.DOWNLOAD_ISSUE_PREVIEW:
                    
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            selectIssueAdapter.notifyDataSetChanged();
                        }
                    });
                    
                    break;

                case DownloaderMessage.DOWNLOAD_ISSUE:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectIssueAdapter.notifyDataSetChanged();
                        }
                    });
                    break;

                // Fresh RSS data: the lists are rebuilt, keeping the current checked keys and the
                // current filters, and the toolbar download starts afterwards.
                case DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initLists(getSelectedIssueKeys(selectIssueElements));
                            selectIssueAdapter.setData(selectIssueElements);
                            selectIssueAdapter.notifyDataSetChanged();
                            rssMng.downloadToolbar(handler);
                        }
                    });
                break;
                    
                case DownloaderMessage.DOWNLOAD_ISSUE_PROGRESS:
                    
                    // Bundle values are unparcelled on first access. The class loader must be set
                    // before getBoolean so that any IssueKey parcelables in the same bundle can be
                    // read.
                    data.setClassLoader(IssueKey.class.getClassLoader());
                    boolean start = data.getBoolean("DownloadIssue.START", false);

                    // Only the start of an issue download triggers a redraw, which shows that
                    // issue's progress bar.
                    if( start ) {
                        
                        data.setClassLoader(IssueKey.class.getClassLoader());

                        runOnUiThread(new Runnable() {
                        
                            @Override
                            public void run() {
                                
                                selectIssueAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                
                break;

                // After a purge, offline data is reloaded, all checks are dropped, delete mode
                // ends, the grid is rebuilt from the new list, and the progress dialog closes.
                case DownloaderMessage.ISSUES_WERE_PURGED:

                    pubMng.loadOfflinePublicationsData();
                    // An empty selection list leaves every rebuilt element unchecked.
                    initLists(Collections.<IssueKey> emptyList());
                    isDeleting = false;
                    selectIssueAdapter.setData(selectIssueElements);
                    selectIssueAdapter.notifyDataSetChanged();
                    invalidateOptionsMenu();               
                    dismissPurgeIssueProgressDialog();
                
                break;

                default:
                    // do nothing
            }
        }
    }
        
    /**
     * The string resource ids double as menu item ids, which onOptionsItemSelected compares
     * against. Both items are always shown as actions.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        ReplaceableIconManager iconManager = ReplaceableIconManager.getInstance(getApplicationContext());
        CommonUtils.initMenuItem(iconManager,
                menu.add(Menu.NONE, R.string.menuItem_calendar, Menu.NONE, R.string.menuItem_calendar), 
                true, MenuItem.SHOW_AS_ACTION_ALWAYS,  
                ReplaceableIconManager.ICON.CALENDAR,  
                this);
        CommonUtils.initMenuItem(iconManager,
                menu.add(Menu.NONE, R.string.delete_sel_issues, Menu.NONE, R.string.delete_sel_issues), 
                true, MenuItem.SHOW_AS_ACTION_ALWAYS,  
                ReplaceableIconManager.ICON.TRASH,  
                this);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The trash item toggles delete mode. Entering it filters to downloaded issues; leaving it
        // either confirms deleting the checked issues or just restores the full list.
        if (item.getItemId() == R.string.delete_sel_issues) {           

            // Entering delete mode: only downloaded issues are shown.
            if( !isDeleting ) {
                isDeleting = true;
                setTitle(R.string.title_delete_issue);
                selectIssueAdapter.setDownloadedFilter();
                selectIssueAdapter.setData(selectIssueElements);
            }
            else {
                
                isDeleting = false;
                setTitle(R.string.title_select_issue);
                selectIssueAdapter.resetDownloadedFilter();

                // With checked items, the list is not rebuilt here; cancelDelete or the
                // ISSUES_WERE_PURGED message does it once the dialog is answered.
                if( getCheckedIssueCount() > 0) {

                    deleteSelectedIssues();
                }
                else {

                    selectIssueAdapter.setData(selectIssueElements);
                }
            }
            selectIssueAdapter.notifyDataSetChanged();
        } else if (item.getItemId() == R.string.menuItem_calendar) {
            // The calendar item toggles the filter panel. Hiding it clears the date filter, and
            // showing it filters by the year checked in the year grid, without a month.
            if (calendarContainer.getVisibility() == View.VISIBLE) {
                selectIssueAdapter.resetCalendarFilter();
                selectIssueAdapter.setData(selectIssueElements);
                selectIssueAdapter.notifyDataSetChanged();
                calendarContainer.setVisibility(View.GONE);
            } else {
                selectIssueAdapter.resetCalendarFilter();
                // Example: with no saved position, the years grid starts checked on its last
                // element, the current year, so the list shows only this year's issues.
                selectIssueAdapter.setYear(yearsAdapter.getItem(yearsAdapter.getPosition()).value);
            	selectIssueAdapter.setData(selectIssueElements);
                selectIssueAdapter.notifyDataSetChanged();
                calendarContainer.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }
    
    @Override
    public void onBackPressed() {

        // Back sends the whole task to the background instead of finishing, so no result is
        // delivered and the screen stays in its current state.
        moveTaskToBack(true);
    }

    /**
     * Asks for confirmation before deleting one issue, showing its date as "MMMM dd, yyyy". Cancel
     * just closes the dialog.
     */
    private void deleteIssue(final IssueKey issueKey) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage( 
                    String.format(
                            getString(R.string.to_delete_issue_confirmation),
                            DateFormat.format("MMMM dd, yyyy", issueKey.getIssDate())
                            ))
            .setTitle(R.string.confirm_deletion)
            .setIcon( R.drawable.ic_menu_delete )
            .setCancelable(true)
            .setNegativeButton(R.string.button_cancel, null)

            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    
                    dialog.cancel();
                    
                    // Deferred through the handler so the purge starts after the dialog callback
                    // completes.
                    postDelayed(new TaskDeleteIssue(issueKey));
                }
            }
        );
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Confirms a multi-issue delete. The message uses a singular string for exactly one checked
     * issue and a count-formatted string otherwise, for example "3" for three issues.
     */
    private void deleteSelectedIssues() {
        
        int checkedCount = getCheckedIssueCount();

        String messageStr;
        if( checkedCount == 1 ) {
            
            messageStr = getString(R.string.to_delete_one_issue);
        }
        else {
            
            messageStr = String.format(getString(R.string.to_delete_several_issues), checkedCount);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(messageStr)
            .setTitle(R.string.confirm_deletion)
            .setIcon( R.drawable.ic_menu_tick )
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    // Dismissing the dialog by back or outside touch clears all checks, the same
                    // as pressing Cancel.
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            cancelDelete();
                        }
                    });
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  
                    postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            cancelDelete();
                        }
                    });
                }
            })
            
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    
                    dialog.dismiss();
                    
                    // The checked keys are collected when OK is pressed, not when the dialog
                    // opened.
                    postDelayed(new TaskDeleteIssue(getSelectedIssueKeys(selectIssueElements)));
                }
            }
        );
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Deferred purge request. A non-empty keys list means a multi-issue purge; otherwise the
     * single key is used.
     */
    private class TaskDeleteIssue implements Runnable {
        
        /**
         * Starts empty so that the single-key constructor leaves it empty, which is how run picks
         * the single-key branch.
         */
        private List <IssueKey> keys = new ArrayList<IssueKey>();
        private IssueKey key;
        
        TaskDeleteIssue( List <IssueKey> keys ) {

            // copy the keys through a parcel
            Parcel parcel = Parcel.obtain();
            // Writing the list to a parcel and reading it back gives this task its own IssueKey
            // instances, separate from the caller's list.
            parcel.writeTypedList(keys);
            parcel.setDataPosition(0);
            parcel.readTypedList(this.keys, IssueKey.CREATOR);
            parcel.recycle();
        }
        
        /**
         * keys stays empty, so run sends only this key.
         */
        TaskDeleteIssue( IssueKey key ) {
            this.key = key;
        }
        
        @Override
        public void run() {
            
            pubMng.loadOfflinePublicationsData();
            
            ArrayList<Bundle> bundles = new ArrayList<Bundle>();

            // Offline data is reloaded first. Each key then goes into its own bundle under
            // "ISSUE_KEY" for PurgeIssue.
            if( keys.size() == 0 ) {

                Bundle bundle = new Bundle();
                bundle.putParcelable("ISSUE_KEY", key);
                bundles.add(bundle);
            }
            else {

                // Only keys still present in the current master list are sent, in that list's
                // order.
                for( SelectIssueElement element : selectIssueElements) {
                    if (keys.contains(element.issueKey)) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("ISSUE_KEY", element.issueKey);
                        bundles.add(bundle);
                    }
                }
            }
            
            // The dialog is shown before the command is sent; ISSUES_WERE_PURGED or onStop closes
            // it.
            showPurgeIssueProgressDialog();
            issueMng.run( PurgeIssue.purgeIssue( bundles ) );
        }
    }
    
    /**
     * Leaves delete mode and unchecks every element. The downloaded-only filter keeps its current
     * value, since this method does not change it.
     */
    private void cancelDelete() {
        
        isDeleting = false;
        
        List<SelectIssueElement> elements = selectIssueElements;
        
        for (SelectIssueElement element : elements) {
            
            element.checked = false;
        }
        
        selectIssueAdapter.setData(elements);
        selectIssueAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();               
    }
    
    /**
     * Returns a new list of the checked keys in master-list order; it is empty when nothing is
     * checked.
     */
    private ArrayList<IssueKey> getSelectedIssueKeys(List<SelectIssueElement> elements) {
        
        final ArrayList<IssueKey> results = new ArrayList<IssueKey>();

        for (SelectIssueElement element : elements) {
            
            if( element.checked ) {
            
                results.add(element.issueKey);
            }
        }
        
        return results;
    }
        
    /**
     * Counts checks across the whole master list, including items hidden by the current filter.
     */
    private int getCheckedIssueCount() {
        
        int result = 0;
        
        for (SelectIssueElement element : selectIssueElements) {
            
            if( element.checked ) {
            
                result++;
            }
        }
        
        return result;
    }
    
    /**
     * Chooses the title in priority order: a count of selected issues, then the delete-mode title,
     * then the default title.
     */
    private void setTitle() {
     
        int count = getCheckedIssueCount();

        if( count > 0 ) {
            
            // The count is passed as a string into the format resource.
            setTitle(getString(R.string.title_issue_selected, String.valueOf(count)));
        }
        else if( isDeleting ) {
            
            setTitle(R.string.title_delete_issue);
        }
        else {
            
            setTitle(R.string.title_select_issue);
        }
    }
    
    private void showPurgeIssueProgressDialog() {
        
        // Indeterminate and not cancelable, so it stays until dismissed by code.
        purgeDialog = ProgressDialog.show(this, "", "Delete selected issue", true, false);
    }
    
    /**
     * Safe to call repeatedly; the null check makes extra calls do nothing.
     */
    private void dismissPurgeIssueProgressDialog() {
        
        if( purgeDialog != null ) {

            purgeDialog.dismiss();
            purgeDialog = null;
        }
    }

    /**
     * Launches this screen for a result. The publication name is only passed when publications are
     * not disabled; otherwise the screen lists all issues.
     */
    static void start(Activity activity, String publicationName) {
        final Intent intent = new Intent(activity, ActivitySelectIssue.class);
        intent.setAction(Intent.ACTION_VIEW);
        if (!PROPERTY.DISABLE_PUBLICATIONS.isSet(activity.getApplicationContext())) {
            intent.putExtra("PUBNAME", publicationName);
        }
        // The caller receives the chosen key under "ISSUE_KEY" in its result handler for this
        // request code.
        activity.startActivityForResult(intent, 5);
    }     
    
    /**
     * Adapter for the year and month grids. Each element carries a value and an enabled flag, and
     * the adapter tracks which position is checked.
     */
    public static class CalendarAdapter extends ArrayAdapter<CalendarAdapter.Element> 
    		implements AdapterView.OnItemClickListener {

    	/**
    	 * Last checked position, or -1 if none. getPosition returns it, and onItemClick uses it to
    	 * uncheck the old view.
    	 */
    	int 	previousPosition = -1;
    	/**
    	 * One-shot: the first getView for this position checks its CheckedTextView, then resets it
    	 * to -1 so that later rebinds do not force the check again.
    	 */
    	int 	initCheckedPosition = -1;

    	/**
    	 * key is a Calendar field constant that selects how value is shown. value is a year number
    	 * or a 0-based month.
    	 */
    	public static class Element {
    		int		key;
    		int		value;
    		boolean	enabled;
    		
    		public Element(int key, int value) 
    		{
    			this(key, value, false);
    		}

    		public Element(int key, int value, boolean enabled) 
    		{
    			this.key = key;
    			this.value = value;
    			this.enabled = enabled;
    		}

    		@Override
    		public String toString() 
    		{
    			// 1 and 2 are the values of Calendar.YEAR and Calendar.MONTH. A year prints as its
    			// number, and a month is looked up in the locale's month names; for example, value
    			// 2 gives "March" in an English locale.
    			if (1 == key) 
    			{
    				return String.valueOf(value);
    			}
    			else if (2 == key) 
    			{
    				return DateFormatSymbols.getInstance().getMonths()[value];
    			}
    			return super.toString();
    		}
		}

    	/**
    	 * Returning false makes the grid ask isEnabled per item, so years or months without issues
    	 * cannot be tapped.
    	 */
    	@Override
    	public boolean areAllItemsEnabled() {
    		return false;
    	}

    	@Override
    	public boolean isEnabled(int position) {
    		return getItem(position).enabled;
    	}

		/**
		 * Mirrors the element's enabled flag onto the child views so disabled entries look
		 * disabled, and applies the one-time initial check.
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			
			View retval = super.getView(position, convertView, parent);
			
			if (retval instanceof ViewGroup) {
				
				ViewGroup container = (ViewGroup) retval;
				
				for (int i = 0; i < container.getChildCount(); ++i) {
					
					View child = container.getChildAt(i);
					child.setEnabled(getItem(position).enabled);
					// Only the CheckedTextView at the initially checked position gets checked.
					if ( (initCheckedPosition != position) || !(child instanceof CheckedTextView)) {
						continue;
					}
					
					((CheckedTextView) child).setChecked(true);
					initCheckedPosition = -1;
				}
			} else {
				
				retval.setEnabled(getItem(position).enabled);
			}
			
			return retval;
		}
		
		/**
		 * Used for the years grid: the initial position is both drawn checked and reported by
		 * getPosition before any tap.
		 */
		public CalendarAdapter(Context context, int resource, int textViewResourceId, 
				List<Element> elements, int initCheckedPosition) {
			
			super(context, resource, textViewResourceId, elements);
			this.initCheckedPosition = initCheckedPosition;
			this.previousPosition = initCheckedPosition;
		}

		/**
		 * Used for the months grid: nothing starts checked and getPosition returns -1.
		 */
		public CalendarAdapter(Context context, int resource, List<Element> elements) {
			
			super(context, resource, elements);
		}
		
		/**
		 * Returns the checked position, which onSaveInstanceState stores and onCreate feeds back
		 * into newYearsAdapter.
		 */
		public int getPosition() {
			
			return previousPosition;
		}

		/**
		 * Moves the check mark. The view at previousPosition is looked up by child index in the
		 * grid and unchecked, and the tapped view is checked.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			
			if (previousPosition == -1) {
				((CheckedTextView)view.findViewById(R.id.year)).setChecked(true);
				previousPosition = position;
			} else {
				((CheckedTextView)adapter.getChildAt(previousPosition).findViewById(R.id.year)).setChecked(false);
				((CheckedTextView)view.findViewById(R.id.year)).setChecked(true);
				previousPosition = position;
			}
		}
    	
		/**
		 * Builds NUM_OF_YEARS elements ending at the current year, each enabled only if that year
		 * has issues, either for the publication or for all publications when the name is null.
		 */
		public static CalendarAdapter newYearsAdapter(Context context, PublicationManager pubMng, String publicationName, int initCheckedPosition) {
			
			Set<Integer> yearsWithIssues = 
				publicationName != null ? 	pubMng.getAvailableYears(publicationName) :
											pubMng.getAvailableYears();
			List<Element> years = new ArrayList<ActivitySelectIssue.CalendarAdapter.Element>();
			
			Calendar	cal = GregorianCalendar.getInstance();
			
			// calculate years we have
			int yearsWeHave = NUM_OF_YEARS;
			// Example: in 2024 with 4 years, the first year is 2024 - 4 + 1 = 2021, so the
			// elements are 2021, 2022, 2023 and 2024.
			int firstYear = cal.get(Calendar.YEAR) - yearsWeHave + 1;
			cal.set(Calendar.YEAR, firstYear);			
			// roll moves the year up by one on each pass without touching other fields.
			for (int i = 0; i < yearsWeHave; ++i, cal.roll(Calendar.YEAR, true)) {
				years.add(new Element(Calendar.YEAR, cal.get(Calendar.YEAR),
						yearsWithIssues.contains(cal.get(Calendar.YEAR))));
			}
			
			// With no saved position, the last element, the current year, starts checked.
			if (initCheckedPosition != -1) {
				return new CalendarAdapter(context, R.layout.grid_element_year, R.id.year, years, initCheckedPosition);
			}
			return new CalendarAdapter(context, R.layout.grid_element_year, R.id.year, years, yearsWeHave - 1);			
		}

    	/**
    	 * Builds twelve month elements, January to December, for the given year, each enabled only
    	 * if that month has issues.
    	 */
    	private static CalendarAdapter newMonthsAdapter(Context context, PublicationManager pubMng, String publicationName, int year) {
    		
    		List<Element> monthsWeHave = new ArrayList<CalendarAdapter.Element>();
    		Set<Integer> monthsWithIssues = 
        			publicationName != null ? 	pubMng.getAvailableMonths(publicationName, year) : 
        										pubMng.getAvailableMonths(year);
    		
    		// Values are the 0-based Calendar month constants, the same values initElements
    		// compares against Calendar.MONTH.
    		monthsWeHave.add(new Element(Calendar.MONTH, Calendar.JANUARY,
    				monthsWithIssues.contains(Calendar.JANUARY)));
    		monthsWeHave.add(new Element(Calendar.MONTH, Calendar.FEBRUARY,
    				monthsWithIssues.contains(Calendar.FEBRUARY)));
    		monthsWeHave.add(new Element(Calendar.MONTH, Calendar.MARCH,
    				monthsWithIssues.contains(Calendar.MARCH)));
    		monthsWeHave.add(new Element(Calendar.MONTH, Calendar.APRIL,
    				monthsWithIssues.contains(Calendar.APRIL)));
    		monthsWeHave.add(new Element(Calendar.MONTH, Calendar.MAY,
    				monthsWithIssues.contains(Calendar.MAY)));
    		monthsWeHave.add(new Element(Calendar.MONTH, Calendar.JUNE,
    				monthsWithIssues.contains(Calendar.JUNE)));
    		monthsWeHave.add(new Element(Calendar.MONTH, Calendar.JULY,
    				monthsWithIssues.contains(Calendar.JULY)));
    		monthsWeHave.add(new Element(Calendar.MONTH, Calendar.AUGUST,
    				monthsWithIssues.contains(Calendar.AUGUST)));
    		monthsWeHave.add(new Element(Calendar.MONTH, Calendar.SEPTEMBER,
    				monthsWithIssues.contains(Calendar.SEPTEMBER)));
    		monthsWeHave.add(new Element(Calendar.MONTH, Calendar.OCTOBER,
    				monthsWithIssues.contains(Calendar.OCTOBER)));
    		monthsWeHave.add(new Element(Calendar.MONTH, Calendar.NOVEMBER,
    				monthsWithIssues.contains(Calendar.NOVEMBER)));
    		monthsWeHave.add(new Element(Calendar.MONTH, Calendar.DECEMBER,
    				monthsWithIssues.contains(Calendar.DECEMBER)));
    		
    		// Created without an initial checked position, so no month starts checked.
    		return new CalendarAdapter(context, R.layout.grid_element_month, monthsWeHave);
		}
    }

}
