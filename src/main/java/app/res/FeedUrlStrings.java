package app.res;

import net.selvabex.afr.R;

/**
 * Ids of the feed URL strings (res/values/strings_feeds.xml).
 */
public abstract class FeedUrlStrings {
    public static final int nowPlayingUrl = R.string.now_playing_url;

    public static final int podcastFeedsUrl = R.string.podcast_feeds_url;

    public static final int recentPodcastsUrl = R.string.recent_podcasts_url;
}
