/*
 * Builds the paths of the app's data under the external files directory, which is fixed when an
 * instance is constructed and shared through the lazily created getInstance singleton.
 * createDirectories prepares the tree: it wipes that directory when the about, rss or content
 * folder is missing, then creates the base folders and a .nomedia file. Apart from that method and
 * bothPreviewsExist, the methods only build strings. Issue data nests under
 * content/<publication>/<date>, in-progress downloads go to temp, and page previews sit beside
 * their image as <name>_<size>.png.
 */
package net.elnolor.replica;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.UUID;

import net.elnolor.replica.exception.AppException;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.StyleSheetKey;
import net.elnolor.ui.R;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.LoggerFactory;

public class FileStructure {

	/**
	 * Entry page name looked up in the app-about, story-about and welcome-screen folders.
	 */
	static public final String INDEX = "index.html";
	/**
	 * Appended by getJournalFilePath, so 'a/b.xml' becomes 'a/b.xml.journal'.
	 */
	static public final String JOURNAL_SUFFIX = ".journal";

	/**
	 * Absolute path of the external files directory; every instance path starts here, and it is
	 * set only in the constructor.
	 */
	private String externalFileDir;

	private static volatile FileStructure fileStructure;

	private volatile int uniqueId = 1;

	/**
	 * Double-checked locking: the volatile field lets the unlocked first check see a fully built
	 * instance, and the lock lets only one thread construct it. Contexts passed in later calls are
	 * ignored.
	 */
	public static FileStructure getInstance(Context context) {

		if (fileStructure == null) {
			synchronized (FileStructure.class) {
				if (fileStructure == null)
					fileStructure = new FileStructure(context);
			}
		}

		return fileStructure;
	}

	/**
	 * Constant names become file-name suffixes through toString, as in page1_small.png.
	 */
	private enum PREVIEW_SIZE {
		big, small, lores
	};

	/**
	 * Throws AppException with code 1 and a localized message when getExternalFilesDir returns
	 * null, as it does when shared storage is unavailable.
	 */
	public FileStructure(Context context) {

		File externalDir = context.getExternalFilesDir( null );

		if (externalDir == null) {
			String msg = context.getString(R.string.msg_external_storage_not_available);
			throw new AppException(1, msg);
		}
		externalFileDir = externalDir.getAbsolutePath();
	}

	public void createDirectories() {

		// Clear old content if any of the expected base folders is missing
		if (!FileHelpers.exists( folderAbout() ) || !FileHelpers.exists( rssFolder() ) || !FileHelpers.exists( issuesFolder() )) {
			// Deletes every entry directly under the external directory, not only the missing
			// folders, so all previously downloaded content goes too.
			List<String> files = FileHelpers.contents( externalFileDir );
			LoggerFactory.getLogger( S.log.rssManager ).info( "Removing old content: " + files );
			for (String s : files)
				FileHelpers.delete( externalFileDir + File.separator + s );
		}

		// Creation runs after the wipe, so the folders made here are not removed again.
		FileHelpers.createDirectories( folderTemp() );
		FileHelpers.createDirectories( rssFolder() );
		FileHelpers.createDirectories( issuesFolder() );
		FileHelpers.createDirectories( InterstitialAdsFolder() );
		FileHelpers.createDirectories( getStylesheetsFolder() );
		FileHelpers.createDirectories( ClassifiedFolder() );
		FileHelpers.createDirectories( BreakingNewsRootFolder() );
		FileHelpers.createDirectories( CustomLinkFolder() );
		FileHelpers.createDirectories( folderAbout() );
		FileHelpers.createDirectories( folderMusic() );
		// An empty .nomedia file tells Android's media scanner to skip this tree, keeping its
		// images out of media galleries.
		FileHelpers.createFile( getNoMediaFile() );
	}

	public String folderTemp() {

		return externalFileDir + "/temp";
	}

	/**
	 * filePathFormat needs two %s: first the temp folder, then a UUID with '-' turned into '_'.
	 * For example, '%s/img_%s.jpg' gives <temp>/img_<uuid>.jpg.
	 */
	public String getUniqueTempFile (String filePathFormat) {

		return String.format (filePathFormat, folderTemp (), UUID.randomUUID().toString().replace("-", "_") );
	}

	public String ToolBarFile() {
		return folderTemp() + "/toolbar.zip";
	}

	public String rssFolder() {

		return externalFileDir + "/rss";
	}

	public String rssMostRecentFile() {

		return rssFolder() + "/rss_most_recent.xml";
	}

	public String issuesFolder() {

		return externalFileDir + "/content";
	}

	public String getPublicationFolder(String pub) {

		return String.format("%s/%s", issuesFolder(), pub);
	}

	/**
	 * Issue folder is content/<pubName>/<issue date string>; most per-issue paths below are built
	 * from it.
	 */
	public String issueFolder(IssueKey issKey) {

		return String.format("%s/%s/%s", issuesFolder(), issKey.getPubName(), issKey.getIssDateString());
	}

	/**
	 * Download artifacts stay in temp with the publication and date in their names, so each issue
	 * gets its own file; issueChunk adds the chunk name as a further suffix.
	 */
	public String issueZipFile(IssueKey issKey) {

		return String.format("%s/downloading_issue_%s_%s.zip", folderTemp(), issKey.getPubName(), issKey.getIssDateString());
	}

	public String issueChunk(IssueKey issKey, String chunkName) {

		return String.format("%s/downloading_issue_%s_%s_%s.zip", folderTemp(), issKey.getPubName(), issKey.getIssDateString(), chunkName);
	}

	String issueCancelFile(IssueKey issKey) {

		return String.format("%s/downloading_issue_%s_%s.cancel", folderTemp(), issKey.getPubName(), issKey.getIssDateString());
	}

	public String issueIsArchivedFile(IssueKey issKey) {

		return String.format("%s/issue_%s_%s.is.archived", folderTemp(), issKey.getPubName(), issKey.getIssDateString());
	}

	/**
	 * Same stories layout as the IssueKey overload, but the date comes from
	 * DateHelpers.dateToString and the key's section name fills the story slot.
	 */
	public String storyFolder (StyleSheetKey key) {

		return String.format("%s/%s/%s/stories/%s", issuesFolder(), key.pubName, DateHelpers.dateToString (key.issDate), key.sectionName);
	}

	public String storyFolder(IssueKey issKey, String storyName) {

		return String.format("%s/%s/%s/stories/%s", issuesFolder(), issKey.getPubName(), issKey.getIssDateString(), storyName);
	}

	public String folderMusic() {

		return externalFileDir + "/music";
	}

	public String musicPlayList() {

		return folderMusic() + "/music_play_list.xml";
	}

	public String audioFile(IssueKey issKey, String storyName, String audioFile) {

		return storyFolder(issKey, storyName) + File.separator + audioFile;
	}

	public String chunksFile(IssueKey issKey) {

		return issueFolder(issKey) + "/chunks.xml";
	}

	public String puzzlesFile(IssueKey issKey, String puzzleFile) {

		return String.format("%s/puzzles/%s", issueFolder(issKey), puzzleFile);
	}

	public String subscriptionScreenFolder() {

		return String.format("%s/%s", externalFileDir, "SubscriptionScreen");
	}

	String issueFtsDbFile(IssueKey issKey) {

		return issueFolder(issKey) + "/fts.db";
	}

	public String getIssuePreviewFile(IssueKey issKey) {

		return issueFolder(issKey) + "/preview.jpg";
	}

	public String issueManifestFile(IssueKey issKey) {

		return issueFolder(issKey) + "/manifest.xml";
	}

	String InterstitialAdsFolder() {

		return externalFileDir + "/interstitial_ads";
	}

	public String issueInterstitialAdsFolder(IssueKey key) {

		return issueFolder(key) + "/ads";
	}

	public String interstitialAdsDownloadFile(IssueKey key) {

		return String.format("%s/interstitial_ads_%s_%s.zip", InterstitialAdsFolder(), key.getPubName(),
				key.getIssDateString());
	}

	String getStylesheetsFolder() {

		return externalFileDir + "/stylesheets";
	}

	public String getStylesheetFolder(String pubName, String sectionName) {

		return getStylesheetsFolder() + "/" + pubName + "/" + sectionName;
	}

	public String getStylesheetFolder (StyleSheetKey key) {

		return getStylesheetsFolder() + "/" + key.pubName + "/" + key.sectionName;
	}

	String ClassifiedFolder() {

		return externalFileDir + "/classified";
	}

	String ClassifiedAdsCategoriesFolder() {

		return ClassifiedFolder() + "/categories";
	}

	String ClassifiedAdsCategoriesFile() {

		return ClassifiedAdsCategoriesFolder() + "/categories.xml";
	}

	String ClassifiedAdsFolder(String category) {

		return ClassifiedFolder() + "/ads/" + category;
	}

	String ClassifiedAdsFile(String category) {

		return ClassifiedAdsFolder(category) + "/classifieds.xml";
	}

	String ClassifiedAdImagesFolder() {

		return ClassifiedFolder() + "/images";
	}

	/**
	 * Images are stored flat under classified/images by the URL's last path segment, so two URLs
	 * ending in the same name map to one file.
	 */
	public String getClassifiedAdImageFile(String url) {

		return ClassifiedAdImagesFolder() + "/" + nameFromUrl(url);
	}

	/**
	 * Returns the text after the last '/', or the whole string when there is none: 'a/b/c.jpg'
	 * gives 'c.jpg', and 'a/b/' gives an empty string.
	 */
	public static String nameFromUrl(String url) {

		int i = url.lastIndexOf("/");
		if (i < 0)
			return url;

		return url.substring(i + 1);
	}

	String BreakingNewsRootFolder() {

		return externalFileDir + "/breaking_news";
	}

	/**
	 * A nested folder of the same name inside breaking_news; BreakingNewsFile sits beside it in
	 * the root.
	 */
	public String BreakingNewsFolder() {

		return BreakingNewsRootFolder() + "/breaking_news";
	}

	public String BreakingNewsFile() {

		return BreakingNewsRootFolder() + "/breaking_news.xml";
	}

	String CustomLinkFolder() {

		return externalFileDir + "/custom_link";
	}

	public String CustomLinkManifestFile() {

		return CustomLinkFolder() + "/custom_link_manifest.xml";
	}

	public String CustomLinkFile() {

		return CustomLinkFolder() + "/custom_link_file.html";
	}

	String folderAbout() {

		return externalFileDir + "/about";
	}

	String appAboutFolder() {

		return folderAbout() + "/app_about";
	}

	String storyAboutFolder() {

		return folderAbout() + "/story_about";
	}

	public String getAppAboutPath() {

		return appAboutFolder() + File.separator + INDEX;
	}

	public String getStoryAboutPath() {

		return storyAboutFolder() + File.separator + INDEX;
	}

	public String fileWelcomeScreen() {

		return folderWelcomeScreen() + File.separator + INDEX;
	}

	public String AppAboutDownloadFile() {

		return folderAbout() + "/app_about.zip";
	}

	public String StoryAboutDownloadFile() {

		return folderAbout() + "/story_about.zip";
	}

	public String NotificationImageDownloadFile() {

		return folderAbout() + "/NotificationImage.zip";
	}

	String folderWelcomeScreen() {

		return folderAbout() + "/splash";
	}

	String getToolbarFolder() {

		return externalFileDir + "/toolbar";
	}

	public String menu() {

		return getToolbarFolder() + "/menu.xml";
	}

	public String fileCanRunScreen() {
		return folderAbout() + "/canRunScreen.zip";
	}

	public String folderCanRunScreen() {
		return folderAbout() + "/canRunScreen";
	}

	public String getHtmlInsertsFolder(IssueKey currentIssue) {
		// Unlike the other folder methods, this returns a path ending in a slash.
		return issueFolder(currentIssue) + "/htmladds/";
	}

	public String getExternalFileDir() {
		return externalFileDir;
	}

	public String getNoMediaFile() {

		return getExternalFileDir() + "/.nomedia";
	}

	public static String getJournalFilePath (String filePath) {

		return filePath + JOURNAL_SUFFIX;
	}

	public String fileStatisticDatabase() {

		return externalFileDir + "/statistics.db";
	}

	public String folderWebViewDB() {

		return externalFileDir + "/WebViewDB";
	}

	public String folderLogs () {

		return externalFileDir + File.separator + "logs";
	}

	/**
	 * Strips only the last extension: 'page.1.jpg' gives 'page.1', a name without a dot comes back
	 * whole, and '.hidden' gives an empty string.
	 */
	private String baseName(File f) {

		String fName = f.getName();

		int E = fName.lastIndexOf('.');
		if (E >= 0)
			fName = fName.substring(0, E);

		return fName;
	}

	/**
	 * The preview sits in the image's own folder: '/x/page1.jpg' with small gives
	 * '/x/page1_small.png', whatever the source extension.
	 */
	private String getPreviewPath(String imgPath, PREVIEW_SIZE size) {

		File f = new File(imgPath);

		return String.format("%s/%s_%s.png", f.getParent(), baseName(f), size);
	}

	/**
	 * The 800 and 128 methods map to lores and small; the numbers appear only in the method names.
	 */
	public String getIssuePagePreviewPath800(String imgPath) {

		return getPreviewPath(imgPath, PREVIEW_SIZE.lores);
	}

	public String getIssuePagePreviewPath128(String imgPath) {

		return getPreviewPath(imgPath, PREVIEW_SIZE.small);
	}

	/**
	 * True only when both the lores and the small preview files are present.
	 */
	public boolean bothPreviewsExist(String imgPath) {

		return FileHelpers.exists(getIssuePagePreviewPath800(imgPath))
				&& FileHelpers.exists(getIssuePagePreviewPath128(imgPath));
	}

	/**
	 * Same result as getIssuePagePreviewPath128, applied to an issue-level file name.
	 */
	public String getIssuePreviewPath128(String fileName) {

		return getPreviewPath(fileName, PREVIEW_SIZE.small);
	}

}
