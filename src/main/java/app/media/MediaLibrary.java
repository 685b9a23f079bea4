/*
 * Builds the media-browser tree for MediaService. getChildren turns a media ID into a list of
 * MediaBrowserCompat items and answers through the Result, either itself or from callbacks handed
 * to the feed repository or podcast catalog. Entries come from two singletons: StreamCatalog, held
 * in the field cache, supplies live stream metadata, and PodcastLibrary, held in the field
 * catalog, supplies podcast episodes. getMetadata and updateMetadata consult the stream side
 * before the podcast side. init passes the application context to both stores, and one shared
 * instance is reached through Companion.getInstance.
 */
package app.media;

import app.network.NowPlayingPoller;
import app.network.PodcastFeedRepository;
import app.network.PodcastFeedRepository.FeedsCallback;

import app.model.Show;

import kotlin.Unit;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.MediaBrowserServiceCompat.Result;

import app.device.TagLogger;

import net.selvabex.afr.R;

import app.util.IdCodec;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.selvabex.afr.core.audioplayer.MediaService;

import kotlin.text.StringsKt;

public final class MediaLibrary {
	public static final Companion companion = new Companion();
	private static MediaLibrary instance;
	private Context context;
	private final PodcastLibrary catalog = PodcastLibrary.Companion.getInstance();
	private final StreamCatalog cache = StreamCatalog.Companion.getInstance();

	private MediaLibrary() {
	}

	private final MediaBrowserCompat.MediaItem buildFolderItem(String category) {
		// Browsable folder. The media ID segments are "AFR Podcasts" and then the category, with no
		// leaf ID.
		MediaDescriptionCompat mediaDescription = (new MediaDescriptionCompat.Builder()).setMediaId(IdCodec.INSTANCE.encode(null, new String[]{"AFR Podcasts", category})).setTitle(category).build();
		Intrinsics.checkNotNullExpressionValue(mediaDescription, "build(...)");
		return new MediaBrowserCompat.MediaItem(mediaDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
	}

	/**
	 * The display title is category, while the ID segments are title then category with a null
	 * leaf. For example, buildMediaItem("Recent", "recent_podcasts", icon) shows "Recent" and
	 * passes "recent_podcasts" then "Recent" as segments.
	 */
	private final MediaBrowserCompat.MediaItem buildMediaItem(String category, String title, Uri uri) {
		MediaDescriptionCompat mediaDescription = (new MediaDescriptionCompat.Builder()).setMediaId(IdCodec.INSTANCE.encode(null, new String[]{title, category})).setTitle(category).setIconUri(uri).build();
		Intrinsics.checkNotNullExpressionValue(mediaDescription, "build(...)");
		return new MediaBrowserCompat.MediaItem(mediaDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
	}

	/**
	 * Playable item. The genre must be present; a null genre fails the not-null check.
	 */
	private final MediaBrowserCompat.MediaItem buildPlayableItem(MediaMetadataCompat metadata, String category) {
		String genre = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
		Intrinsics.checkNotNullExpressionValue(genre, "getString(...)");
		// The leaf is the metadata's own media ID, and the browse category and genre are passed as
		// path segments.
		String mediaId = IdCodec.INSTANCE.encode(metadata.getDescription().getMediaId(), new String[]{category, genre});
		NowPlayingPoller nowPlaying = NowPlayingPoller.provider.getInstance();
		String bigSubtitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
		// With both now-playing chapters, the talk item shows chapter 0's title and the
		// music item shows chapter 1's. Otherwise the metadata subtitle stays.
		if (nowPlaying.getItems().size() == 2) {
			CharSequence title = metadata.getDescription().getTitle();
			if (Intrinsics.areEqual(title, "AFR Talk")) {
				bigSubtitle = nowPlaying.getItems().get(0).getTitle();
			} else if (Intrinsics.areEqual(title, "AFR Music")) {
				bigSubtitle = nowPlaying.getItems().get(1).getTitle();
			}
		}

		Bundle extras = new Bundle();
		// Extras carry the art URI as episodeImage and the artist as show. A missing metadata key
		// just stores null.
		extras.putString("episodeImage", metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
		extras.putString("show", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
		// The title and icon come from the TITLE and ALBUM_ART_URI keys, while ART_URI went into
		// extras above.
		MediaDescriptionCompat desc = (new MediaDescriptionCompat.Builder()).setMediaId(mediaId).setTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)).setSubtitle(bigSubtitle).setIconUri(Uri.parse(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))).setExtras(extras).build();
		Intrinsics.checkNotNullExpressionValue(desc, "build(...)");
		return new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
	}

	/**
	 * Callback body for the downloaded branch. On success it appends one playable item per
	 * downloaded podcast under category; on failure it only logs. It sends items either way, and
	 * that list is empty on failure because getChildren passes a fresh one. Unit is returned to
	 * satisfy Function1.
	 */
	private static final Unit onDownloadedCatalogReadyImpl(MediaLibrary library, List items, String category, MediaBrowserServiceCompat.Result result, boolean success) {
		if (success) {
			TagLogger.INSTANCE.debug(MediaLibraryTag.getTag(), "catalogReady");
			Iterable podcasts = library.catalog.getDownloadedPodcasts();
			Intrinsics.checkNotNull(podcasts);
			Iterator iterator = podcasts.iterator();

			while (iterator.hasNext()) {
				Object entry = iterator.next();
				items.add(library.buildPlayableItem((MediaMetadataCompat) entry, category));
			}
		} else {
			TagLogger.INSTANCE.debug(MediaLibraryTag.getTag(), "CatalogReady Error");
		}

		result.sendResult(items);
		return Unit.INSTANCE;
	}

	/**
	 * Same flow as the downloaded callback, but lists the episodes the catalog files under
	 * showName.
	 */
	private static final Unit onShowCatalogReadyImpl(String showName, MediaLibrary library, List items, String category, MediaBrowserServiceCompat.Result result, boolean success) {
		if (success) {
			TagLogger.INSTANCE.debug(MediaLibraryTag.getTag(), "catalogReady");
			TagLogger.INSTANCE.debug(MediaLibraryTag.getTag(), "Show: " + showName);
			Iterable podcasts = library.catalog.getPodcastsByShow(showName);
			Intrinsics.checkNotNull(podcasts);
			Iterator iterator = podcasts.iterator();

			while (iterator.hasNext()) {
				Object entry = iterator.next();
				items.add(library.buildPlayableItem((MediaMetadataCompat) entry, category));
			}
		} else {
			TagLogger.INSTANCE.debug(MediaLibraryTag.getTag(), "CatalogReady Error");
		}

		result.sendResult(items);
		return Unit.INSTANCE;
	}

	/**
	 * Same flow again, reading the episodes the catalog files under the fixed key "recents".
	 */
	private static final Unit onRecentsCatalogReadyImpl(MediaLibrary library, List items, String category, MediaBrowserServiceCompat.Result result, boolean success) {
		if (success) {
			TagLogger.INSTANCE.debug(MediaLibraryTag.getTag(), "catalogReady");
			Iterable podcasts = library.catalog.getPodcastsByShow("recents");
			Intrinsics.checkNotNull(podcasts);
			Iterator iterator = podcasts.iterator();

			while (iterator.hasNext()) {
				Object entry = iterator.next();
				items.add(library.buildPlayableItem((MediaMetadataCompat) entry, category));
			}
		} else {
			TagLogger.INSTANCE.debug(MediaLibraryTag.getTag(), "CatalogReady Error");
		}

		result.sendResult(items);
		return Unit.INSTANCE;
	}

	private final Uri buildResourceUri(Context context, int resId) {
		Resources resources = context.getResources();
		Uri uri = (new Uri.Builder()).scheme("android.resource").authority(resources.getResourcePackageName(resId)).appendPath(resources.getResourceTypeName(resId)).appendPath(resources.getResourceEntryName(resId)).build();
		Intrinsics.checkNotNullExpressionValue(uri, "with(...)");
		return uri;
	}

	/**
	 * Routes the ID through an ordered chain of case-sensitive tests (the false argument means
	 * case matters), so earlier branches win. For example, an ID containing both "Radio" and "AFR
	 * Podcasts" that does not start with "Podcasts" is served as radio. Each branch either calls
	 * result.sendResult itself or passes result to a callback that does.
	 */
	public final void getChildren(String mediaId, Result result, MediaService service) {
		Intrinsics.checkNotNullParameter(mediaId, "mediaId");
		Intrinsics.checkNotNullParameter(result, "result");
		Intrinsics.checkNotNullParameter(service, "service");
		TagLogger.INSTANCE.debug(MediaLibraryTag.getTag(), "getChildren mediaId: " + mediaId);
		List items = new ArrayList();
		PodcastFeedRepository feedRepository = PodcastFeedRepository.provider.getInstance(service);
		NowPlayingPoller nowPlaying = NowPlayingPoller.provider.getInstance();
		nowPlaying.setMediaService(service);
		Iterator iterator;
		Object entry;
		// For the first exact root ID in television mode, three folders are sent at once.
		// Otherwise the live streams are listed as playable items, and the feed callback appends
		// show folders before sending.
		if (Intrinsics.areEqual("AFR", mediaId)) {
			UiModeManager uiModeManager = (UiModeManager) service.getSystemService(Context.UI_MODE_SERVICE);
			if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				items.add(this.buildMediaItem("Radio", "AFR", this.buildResourceUri(service, R.drawable.ic_radio)));
				items.add(this.buildMediaItem("Recent", "recent_podcasts", this.buildResourceUri(service, R.drawable.ic_recent)));
				items.add(this.buildMediaItem("Podcasts", "AFR", this.buildResourceUri(service, R.drawable.ic_podcasts)));
				result.sendResult(items);
				return;
			}

			iterator = this.cache.getTalkAndMusicMetadata().iterator();

			while (iterator.hasNext()) {
				entry = iterator.next();
				items.add(this.buildPlayableItem((MediaMetadataCompat) entry, "Radio"));
			}

			// The callback receives the list already holding the stream entries, so the reply
			// shows streams first and shows after.
			feedRepository.fetchFeeds(service, mediaId, new PodcastFeedsCallback(items, this, service, result));
		} else if (Intrinsics.areEqual("AFR_CAR", mediaId)) {
			NowPlayingPoller.provider.getInstance().start(service);
			items.add(this.buildMediaItem("Radio", "AFR_CAR", this.buildResourceUri(service, R.drawable.ic_radio)));
			items.add(this.buildMediaItem("Recent", "recent_podcasts", this.buildResourceUri(service, R.drawable.ic_recent)));
			items.add(this.buildMediaItem("Podcasts", "AFR Podcasts", this.buildResourceUri(service, R.drawable.ic_podcasts)));
			// An ID containing "Downloaded" skips every branch below except the last.
			items.add(this.buildMediaItem("Downloaded", "AFR Podcasts", this.buildResourceUri(service, R.drawable.ic_downloaded)));
			result.sendResult(items);
		} else if (StringsKt.startsWith(mediaId, "AFR_CAR", false) && StringsKt.contains(mediaId, "Radio", false)) {
			iterator = this.cache.getWebMetadataList().iterator();

			while (iterator.hasNext()) {
				entry = iterator.next();
				items.add(this.buildPlayableItem((MediaMetadataCompat) entry, "Radio"));
			}

			result.sendResult(items);
		} else if (StringsKt.contains(mediaId, "Radio", false) && !StringsKt.startsWith(mediaId, "Podcasts", false)) {
			iterator = this.cache.getTalkAndMusicMetadata().iterator();

			while (iterator.hasNext()) {
				entry = iterator.next();
				items.add(this.buildPlayableItem((MediaMetadataCompat) entry, "Radio"));
			}

			result.sendResult(items);
		} else if (StringsKt.contains(mediaId, "AFR Podcasts", false) && !StringsKt.contains(mediaId, "Downloaded Podcasts", false) && !StringsKt.contains(mediaId, "Downloaded", false) && !StringsKt.contains(mediaId, "$/Podcasts", false)) {
			UiModeManager uiModeManager = (UiModeManager) service.getSystemService(Context.UI_MODE_SERVICE);
			if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				feedRepository.fetchFeeds(service, mediaId, new TvPodcastFeedsCallback(items, this, service, result));
			} else {
				items.add(this.buildFolderItem("Downloaded Podcasts"));
				items.add(this.buildFolderItem("Podcasts"));
				result.sendResult(items);
			}
		} else if (!StringsKt.contains(mediaId, "Downloaded", false) && StringsKt.contains(mediaId, "Podcasts", false) && !StringsKt.startsWith(mediaId, "Podcasts", false)) {
			feedRepository.fetchFeeds(service, mediaId, new PodcastFeedUriCallback(items, this, result));
		} else if (!StringsKt.contains(mediaId, "Downloaded Podcasts", false) && !StringsKt.contains(mediaId, "Downloaded", false)) {
			if (!StringsKt.startsWith(mediaId, "Podcasts", false)) {
				if (StringsKt.startsWith(mediaId, "podcasts", false)) {
					feedRepository.fetchFeeds(service, mediaId, new LowercasePodcastsCallback(items, this, service, result));
					return;
				} else if (StringsKt.startsWith(mediaId, "recent_podcasts", false)) {
					// categories(mediaId)[0] is read outside the try, so only an
					// IndexOutOfBoundsException raised by getRecentPodcast leads to the empty
					// reply below.
					String category = IdCodec.INSTANCE.categories(mediaId)[0];

					try {
						Function1 callback = (success) -> onRecentsCatalogReadyImpl(this, items, category, result, (Boolean) success);
						this.catalog.getRecentPodcast(mediaId, service, callback);
						return;
					} catch (IndexOutOfBoundsException ex) {
					}
				} else {
					// Unmatched IDs are logged and answered with the still-empty list.
					TagLogger.INSTANCE.warn(MediaLibraryTag.getTag(), "Skipping unmatched mediaId: " + mediaId);
				}

				result.sendResult(items);
				return;
			}

			// Segment 1 is read as the show name and segment 0 as the category; the feed callbacks
			// pass "Podcasts" first and the show name second. If a segment is missing or
			// findFeedsByName returns an empty list, the array read or get(0) throws
			// IndexOutOfBoundsException and an empty reply is sent.
			try {
				String showName = IdCodec.INSTANCE.categories(mediaId)[1];
				String category = IdCodec.INSTANCE.categories(mediaId)[0];
				List matchingFeeds = feedRepository.findFeedsByName(showName);
				Show show = (Show) matchingFeeds.get(0);
				TagLogger.INSTANCE.debug(MediaLibraryTag.getTag(), show.getUrl());
				Function1 callback = (success) -> onShowCatalogReadyImpl(showName, this, items, category, result, (Boolean) success);
				this.catalog.getPodcastForShow(show.getUrl(), show.getName(), service, mediaId, callback);
				return;
			} catch (IndexOutOfBoundsException ex) {
			}

			result.sendResult(items);
		} else {
			// Every ID reaching here contains "Downloaded", and its segment 0 becomes the category
			// of the downloaded episodes.
			String category = IdCodec.INSTANCE.categories(mediaId)[0];
			Function1 callback = success -> onDownloadedCatalogReadyImpl(this, items, category, result, (Boolean) success);
			this.catalog.requestDownloadedPodcasts(callback);
		}
	}

	/**
	 * Looks in the stream catalog first, then the podcast catalog, and returns null when neither
	 * knows the ID.
	 */
	public final MediaMetadataCompat getMetadata(String mediaId) {
		Intrinsics.checkNotNullParameter(mediaId, "mediaId");
		MediaMetadataCompat metadata = this.cache.getMetadata(mediaId);
		if (metadata == null) {
			TrackItem item = this.catalog.getPodcastById(mediaId);
			if (item != null) {
				metadata = item.getMetadata();
			}
		}

		return metadata;
	}

	public final void init(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		// Keeping the application context avoids retaining the passed Activity or Service.
		this.context = context.getApplicationContext();
		this.catalog.init(context, this);
		this.cache.init(context);
	}

	/**
	 * Matching is on the whole lowercased query, not keywords. For example, "music" returns the
	 * music stream, while "jazz" falls to default and returns the talk stream just like "talk".
	 * The result always has one element, and a stream missing from the cache fails the not-null
	 * check instead of returning empty.
	 */
	public final Iterable search(String query) {
		Intrinsics.checkNotNullParameter(query, "query");
		TagLogger.INSTANCE.debug(MediaLibraryTag.getTag(), "searchAudioForShow query: " + query);
		Locale locale = Locale.getDefault();
		Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
		String lowerQuery = query.toLowerCase(locale);
		Intrinsics.checkNotNullExpressionValue(lowerQuery, "toLowerCase(...)");
		MediaMetadataCompat metadata;
		switch (lowerQuery) {
			case "radio":
			case "afr radio":
			case "american family radio":
			case "afr talk":
			case "afr":
			case "talk":
				metadata = cache.getMetadata("afrtalkstream");
				Intrinsics.checkNotNull(metadata);
				return CollectionsKt.listOf(metadata);

			case "afr music":
			case "music":
				metadata = cache.getMetadata("afrmusicstream");
				Intrinsics.checkNotNull(metadata);
				return CollectionsKt.listOf(metadata);

			default:
				metadata = cache.getMetadata("afrtalkstream");
				Intrinsics.checkNotNull(metadata);
				return CollectionsKt.listOf(metadata);
		}
	}

	/**
	 * A known stream is updated first, then an existing podcast. An ID known to neither is stored
	 * as a new TrackItem in the podcast catalog.
	 */
	public final void updateMetadata(String mediaId, MediaMetadataCompat metadata) {
		Intrinsics.checkNotNullParameter(mediaId, "mediaId");
		Intrinsics.checkNotNullParameter(metadata, "metadata");
		TrackItem trackItem = cache.getStreams().get(mediaId);
		if (trackItem == null) {
			trackItem = this.catalog.getPodcastById(mediaId);
		}
		if (trackItem != null) {
			trackItem.setMetadata(metadata);
		} else {
			this.catalog.putPodcast(mediaId, new TrackItem(mediaId, metadata));
		}
	}

	public static final class Companion {
		private Companion() {
		}

		public static final void setInstance(MediaLibrary mediaLibrary) {
			MediaLibrary.instance = mediaLibrary;
		}

		/**
		 * Creates the shared instance on first call and reuses it afterwards, though setInstance
		 * can replace it.
		 */
		public static MediaLibrary getInstance() {
			if (MediaLibrary.instance == null) {
				setInstance(new MediaLibrary());
			}

			MediaLibrary mediaLibrary = MediaLibrary.instance;
			Intrinsics.checkNotNull(mediaLibrary);
			return mediaLibrary;
		}
	}

	/**
	 * Appends one browsable folder per show, titled with the show name and using the bundled
	 * podcasts icon, then sends items including any entries added before the fetch.
	 */
	static final class PodcastFeedsCallback implements FeedsCallback {
		final List items;
		final MediaLibrary mediaLibrary;
		final MediaService service;
		final Result result;

		PodcastFeedsCallback(List items, MediaLibrary mediaLibrary, MediaService service, Result result) {
			this.items = items;
			this.mediaLibrary = mediaLibrary;
			this.service = service;
			this.result = result;
		}

		@Override
		public void onFeedsLoaded(List podcastFeeds) {
			Intrinsics.checkNotNullParameter(podcastFeeds, "podcastFeeds");
			// An empty feed list still sends items, so the browser gets a reply without show
			// folders.
			if (!podcastFeeds.isEmpty()) {
				Iterator iterator = podcastFeeds.iterator();

				while (iterator.hasNext()) {
					Object feed = iterator.next();
					Show show = (Show) feed;
					items.add(mediaLibrary.buildMediaItem(
							show.getName(),
							"Podcasts",
							mediaLibrary.buildResourceUri(service, R.drawable.ic_podcasts)
					));
				}
			}
			result.sendResult(items);
		}
	}

	/**
	 * Produces the same output as PodcastFeedsCallback and is used for the podcast root in
	 * television mode, where items starts empty.
	 */
	static final class TvPodcastFeedsCallback implements FeedsCallback {
		final List items;
		final MediaLibrary mediaLibrary;
		final MediaService service;
		final Result result;

		TvPodcastFeedsCallback(List items, MediaLibrary mediaLibrary, MediaService service, Result result) {
			this.items = items;
			this.mediaLibrary = mediaLibrary;
			this.service = service;
			this.result = result;
		}

		@Override
		public void onFeedsLoaded(List podcastFeeds) {
			Intrinsics.checkNotNullParameter(podcastFeeds, "podcastFeeds");
			if (!podcastFeeds.isEmpty()) {
				Iterator iterator = podcastFeeds.iterator();

				while (iterator.hasNext()) {
					Object feed = iterator.next();
					Show show = (Show) feed;
					items.add(mediaLibrary.buildMediaItem(
							show.getName(),
							"Podcasts",
							mediaLibrary.buildResourceUri(service, R.drawable.ic_podcasts)
					));
				}
			}
			result.sendResult(items);
		}
	}

	/**
	 * Uses each show's own image URI instead of the bundled icon, so it needs no service to build
	 * a resource URI.
	 */
	static final class PodcastFeedUriCallback implements FeedsCallback {
		final List items;
		final MediaLibrary mediaLibrary;
		final Result result;

		PodcastFeedUriCallback(List items, MediaLibrary mediaLibrary, Result result) {
			this.items = items;
			this.mediaLibrary = mediaLibrary;
			this.result = result;
		}

		@Override
		public void onFeedsLoaded(List podcastFeeds) {
			Intrinsics.checkNotNullParameter(podcastFeeds, "podcastFeeds");
			if (!podcastFeeds.isEmpty()) {
				Iterator iterator = podcastFeeds.iterator();

				while (iterator.hasNext()) {
					Object feed = iterator.next();
					Show show = (Show) feed;
					String name = show.getName();
					Uri imageUri = Uri.parse(show.getImage());
					Intrinsics.checkNotNullExpressionValue(imageUri, "parse(...)");
					items.add(mediaLibrary.buildMediaItem(
							name,
							"Podcasts",
							imageUri
					));
				}
			}
			result.sendResult(items);
		}
	}

	/**
	 * Passes lowercase "podcasts" as the first ID segment where the other callbacks pass
	 * "Podcasts".
	 */
	static final class LowercasePodcastsCallback implements FeedsCallback {
		final List items;
		final MediaLibrary mediaLibrary;
		final MediaService service;
		final Result result;

		LowercasePodcastsCallback(List items, MediaLibrary mediaLibrary, MediaService service, Result result) {
			this.items = items;
			this.mediaLibrary = mediaLibrary;
			this.service = service;
			this.result = result;
		}

		@Override
		public void onFeedsLoaded(List podcastFeeds) {
			Intrinsics.checkNotNullParameter(podcastFeeds, "podcastFeeds");
			if (!podcastFeeds.isEmpty()) {
				Iterator iterator = podcastFeeds.iterator();

				while (iterator.hasNext()) {
					Object feed = iterator.next();
					Show show = (Show) feed;
					items.add(mediaLibrary.buildMediaItem(
							show.getName(),
							"podcasts",
							mediaLibrary.buildResourceUri(service, R.drawable.ic_podcasts)
					));
				}
			}
			result.sendResult(items);
		}
	}
}
