/*
 * Prepares an already downloaded issue for reading. For a chunked issue it finds a URL for each
 * chunk, queues DownloadChunk for chunks whose files are missing, and queues BuildPage for pages
 * whose files exist but lack both previews. A whole issue instead gets BuildPage for every page.
 * URLs come from chunks.xml when that file exists; otherwise each is built from issueUrl by
 * replacing its "chunk" query parameter. Pages from chunk "001" are built, and start, 30% and end
 * progress is logged, only on a restart, meaning the service's state map has no entry for the
 * issue. When a left or right page path is set, PickUpPage then runs with the reply messenger
 * captured in set().
 */
package net.elnolor.replica.services.commands;

import android.net.Uri;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.replica.model.ScreenModel;
import net.elnolor.replica.model.ScreenModelFactory;
import net.elnolor.replica.parser.ChunksXMLParser;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.StatisticsService;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.U;

public class LoadIssueIntoService extends AbstractCommand {

	public String propSpreadMode;
	public Messenger replyTo;
	boolean useChunks;
	boolean restart;
	public String leftPagePath;
	public String rightPagePath;
	public String leftChunkName;
	public String rightChunkName;
	public String issueUrl;

	/**
	 * The read order must match writeToParcel field for field.
	 */
	public LoadIssueIntoService(Parcel in) {
		super(in);
		propSpreadMode = in.readString();
		useChunks = in.readByte() != 0;
		restart = in.readByte() != 0;
		leftPagePath = in.readString();
		rightPagePath = in.readString();
		leftChunkName = in.readString();
		rightChunkName = in.readString();
		issueUrl = in.readString();
	}
	public LoadIssueIntoService(IssueKey key) {
		super(key);
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(propSpreadMode);
		dest.writeByte((byte) (useChunks ? 1 : 0));
		dest.writeByte((byte) (restart ? 1 : 0));
		dest.writeString(leftPagePath);
		dest.writeString(rightPagePath);
		dest.writeString(leftChunkName);
		dest.writeString(rightChunkName);
		dest.writeString(issueUrl);
	}

	@SuppressWarnings("deprecation")
	public void set(IssueManagerService.CommandContext context) {
		super.set(context);
		replyTo = context.replyTo;
	}

    /**
     * Rebuilds the query without the given key. For example, ?id=1&chunk=001 becomes ?id=1. A null
     * URI, or one with no query parameters, throws, and run() turns that into an empty URL map.
     * getQueryParameter keeps only the first value of a repeated key.
     */
    private Uri removeURLParameter(Uri uri, String key) throws Exception {
        if (uri == null) {
            throw new Exception();
        }
        Set<String> keys = uri.getQueryParameterNames();
        if (keys.size() == 0) {
            throw new Exception();
        }
        Uri.Builder builder = uri.buildUpon();
        builder.clearQuery();
        for (String k : keys) {
            if (k.equals(key)) {
                continue;
            }
            builder.appendQueryParameter(k, uri.getQueryParameter(k));
        }
        return builder.build();
    }

    /**
     * Adds the chunk name plus the same bundleId, issueDate and market parameters that the main
     * download sends. bundleId falls back to the package name when the property is empty.
     */
    private Uri appendQueryParameter(Uri uri, String chunkName) {
        return uri.buildUpon()
                .appendQueryParameter("chunk", chunkName)
                .appendQueryParameter(
                        "bundleId",
                        "".equals(PROPERTY.APP_PACKAGE_NAME.get(service,
                                4)) ? service
                                .getPackageName() : PROPERTY.APP_PACKAGE_NAME
                                .get(service, 4))
                .appendQueryParameter("issueDate", issueKey.getIssDateString())
                .appendQueryParameter("market", U.getMarket(service).getName())
                .build();
	}

	public void run() {
        SIssue issue = service.getIssue(issueKey, propSpreadMode);
		if (issue == null)
			return;

		// A restart is any run where the service holds no state for this issue yet.
		restart = service.getStateMap().get(issueKey) == null;
		if (useChunks) {
			File chunksFile = new File(
					fileStructure.chunksFile(issue.getIssueKey()));
			ScreenModel screenModel = new ScreenModelFactory().getInstance(service, issue);
			Map<String, String> urls;
			if (chunksFile.exists()) {
				logger.info("Using chunks.xml");
				urls = ChunksXMLParser.parse(chunksFile);
			} else {
				logger.info("Using proxy");
                try {
                    urls = new HashMap<String, String>();
                    Uri uri = Uri.parse(issueUrl);
                    uri = removeURLParameter(uri, "chunk");
                    for (Entity entity : screenModel.getAllEntity()) {
                        // Chunk "001" arrives with the main part, and entities that are neither
                        // pages nor ads get no URL.
                        if("001".equals(entity.chunk) || !(entity.isItPage() || entity.isItAd())){
                            continue;
                        }
                        urls.put(entity.chunk, appendQueryParameter(uri, entity.chunk).toString());
                    }
                    if (issue.puzzle != null) {
                        urls.put(issue.puzzle.chunk, appendQueryParameter(uri, issue.puzzle.chunk).toString());
                    }
                } catch (Exception e) {
                    // With an empty map, every chunk is later skipped with a "doesn't have url"
                    // warning. Only chunk-"001" pages on a restart are still built.
                    logger.warn("Url " + issue.chunkUrl + " is broken", e);
                    urls = new HashMap<String, String>();
                }
			}

			List<Entity> allEntities = screenModel.getAllEntity();
			List<IssueManagerService.Chunk> chunks = new ArrayList<IssueManagerService.Chunk>(allEntities.size());
            for (Entity entity : allEntities) {
                // Chunk-"001" pages are already on disk after the main download, so they only need
                // building, and only on a restart.
                if ("001".equals(entity.chunk) && restart && entity.isItPage()) {
                    service.runAsync(
                            BuildPage.create(issueKey, entity.path,
                                    issue.spreadMode, -1L), service.buildPageMng);
                    continue;
                }
                String url = urls.get(entity.chunk);
                if (url == null) {
                    logger.warn("Chunk " + entity.chunk + " doesn't have url");
                    continue;
                }

                IssueManagerService.Chunk chunk = new IssueManagerService.Chunk(entity.type, entity.chunk, url, entity.path, issue.spreadMode);
                // Entities whose file exists, or whose chunk is already in the list, are not
                // downloaded again. For pages among them, BuildPage is queued only when neither
                // preview file exists yet.
                if (FileHelpers.exists(entity.path) || chunks.contains(chunk)) {
                    if(!entity.isItPage()){
                        continue;
                    }
                    String chunk128Path = fileStructure
                            .getIssuePagePreviewPath800(chunk.path);
                    String chunk32Path = fileStructure
                            .getIssuePagePreviewPath128(chunk.path);
                    if (!FileHelpers.exists(chunk128Path)
                            && !FileHelpers.exists(chunk32Path)) {
                        service.runAsync(
                                BuildPage.create(issueKey, chunk.path,
                                        chunk.spreadMode, -1L), service.buildPageMng);
                    }
                } else {
                    chunks.add(chunk);
                }
            }
			// Progress is logged only when there is something to download and this is a restart.
			// The puzzle chunk is added after this check, so a puzzle alone never triggers it.
			if (chunks.size() > 0 && restart) {
				IssueManagerService.logStartProgress(service, issueKey, "");
				IssueManagerService.logIssueProgress(service, issueKey, "",
						30.0F);
				IssueManagerService.logEndProgress(service,
						issueKey, "", 200, true);
				service.startService(StatisticsService.writeIssueDownload(
						service, issueKey, 0L));
			}

			// A puzzle is downloaded as a chunk only when it uses one and the URL map has an entry
			// for it.
			if (issue.puzzle != null && issue.puzzle.useChunk()) {
				String url = urls.get(issue.puzzle.chunk);
				if (url == null) {
                    logger.warn("Chunk " + issue.puzzle.chunk
                            + " doesn't have url");
                } else {
					chunks.add(new IssueManagerService.Chunk("puzzle", issue.puzzle.chunk, url,
							fileStructure.puzzlesFile(issueKey,
									issue.puzzle.file), issue.spreadMode));
				}
			}

			// Puzzle chunks go to downloadMng and all other chunks to downloadPageMng. Each
			// DownloadChunk gets the full count, puzzle included.
			for (IssueManagerService.Chunk chunk : chunks) {
				if ("puzzle".equals(chunk.type)) {
                    service.runAsync(
                            DownloadChunk.create(issueKey, chunk, chunks.size()),
                            service.downloadMng);
                } else {
                    service.runAsync(
                            DownloadChunk.create(issueKey, chunk, chunks.size()),
                            service.downloadPageMng);
                }
            }
		} else {
			for (SPage page : issue.pages)
				service.runAsync(
						BuildPage.create(issueKey, page.filePath,
								issue.spreadMode, -1L), service.buildPageMng);
		}
		// Runs synchronously after the downloads are queued, so PickUpPage sees the pages already
		// scheduled.
		if (leftPagePath != null || rightPagePath != null) {
			@SuppressWarnings("deprecation")
			IssueManagerService.CommandContext context = new IssueManagerService.CommandContext(service, replyTo);
			service.run(context, PickUpPage.create(issueKey,
					leftPagePath, rightPagePath, leftChunkName, rightChunkName,
					propSpreadMode));
		}
	}

	/**
	 * Nothing to stop here, because all the work is handed to other commands.
	 */
	public void onTerminate() {
	}

	public int getCommand() {
		return 9;
	}

	/**
	 * restart is not set here; run() always works it out from the service state.
	 */
	public static LoadIssueIntoService create(IssueKey issueKey,
			String propSpreadMode, boolean useChunks, String leftPagePath,
											  String rightPagePath, String leftChunkName, String rightChunkName,
											  String issueUrl) {
		LoadIssueIntoService loadIssueIntoService = new LoadIssueIntoService(
				issueKey);
		loadIssueIntoService.propSpreadMode = propSpreadMode;
		loadIssueIntoService.useChunks = useChunks;
		loadIssueIntoService.leftPagePath = leftPagePath;
		loadIssueIntoService.rightPagePath = rightPagePath;
		loadIssueIntoService.leftChunkName = leftChunkName;
		loadIssueIntoService.rightChunkName = rightChunkName;
		loadIssueIntoService.issueUrl = issueUrl;
		return loadIssueIntoService;
	}

	public static final Parcelable.Creator<LoadIssueIntoService> CREATOR = new Parcelable.Creator<LoadIssueIntoService>() {
		public LoadIssueIntoService createFromParcel(Parcel in) {
			return new LoadIssueIntoService(in);
		}
		public LoadIssueIntoService[] newArray(int size) {
			return new LoadIssueIntoService[size];
		}
	};
}
