/*
 * Shows a podcast's artwork, title, schedule and description above an embedded episode list (a
 * BrowseFragment), both driven by the "media_id" argument. onCreate builds the child fragment, and
 * onCreateView fills the header from the first show matching the decoded id and attaches the child
 * with the raw id and a download flag. A swipe refresh marks that show's load state
 * NON_INITIALIZED in PodcastLibrary and asks the child to reload through onConnected.
 * checkForUserVisibleErrors and setSwipeRefreshing use views bound in onCreateView, so they only
 * work after it has run.
 */
package net.selvabex.afr.ui;

import app.device.ConnectivityChecker;
import app.device.TagLogger;
import app.media.InitStatus;
import app.media.PodcastLibrary;
import app.model.Show;
import app.network.PodcastFeedRepository;
import app.playback2.PodcastDetailFragmentTag;

import app.util.IdCodec;

import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import kotlin.jvm.internal.Intrinsics;

import net.selvabex.afr.R;

import kotlin.text.StringsKt;

import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Shows the details of a podcast above the list of its episodes.
 */
public final class PodcastDetailFragment extends Fragment {

    /**
     * Created in onCreate so that it exists before onCreateView gives it arguments and adds it as
     * a child; a swipe refresh later calls onConnected on this same instance.
     */
    private BrowseFragment podcastEpisodesFragment;

    /**
     * Bound in onCreateView; onSwipeRefresh and setSwipeRefreshing dereference it without a null
     * check.
     */
    private SwipeRefreshLayout swipeLayout;


    /**
     * Bound in onCreateView and switched between VISIBLE and GONE only by
     * checkForUserVisibleErrors.
     */
    private View errorView;
    private TextView errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TagLogger.INSTANCE.debug(PodcastDetailFragmentTag.getTag(), "onCreate");
        podcastEpisodesFragment = BrowseFragment.Companion.newInstance();
    }

    /**
     * Only ids starting with "Podcasts$/" can be refreshed; any other id, including null, just
     * stops the spinner.
     */
    private static void onSwipeRefresh(PodcastDetailFragment fragment) {

        String mediaId = fragment.getMediaId();
        if (mediaId != null) {
            Log.d(PodcastDetailFragmentTag.getTag(), mediaId);
        }
        Log.d(PodcastDetailFragmentTag.getTag(), "Podcasts$/}");
        if (fragment.getMediaId() != null
        && StringsKt.startsWith(fragment.getMediaId(), "Podcasts$/", false)) {
            TagLogger.INSTANCE.debug(PodcastDetailFragmentTag.getTag(), "Refresh");
            PodcastLibrary podcastLibrary = PodcastLibrary.Companion.getInstance();
            ConcurrentSkipListMap<String, InitStatus> shows = podcastLibrary.getShowLoadStates();
            String mediaId2 = fragment.getMediaId();
            Intrinsics.checkNotNull(mediaId2);
            // The show key is the second "$/" segment, so "Podcasts$/Morning$/x" gives "Morning".
            // Because replace only changes an existing key, an unknown show leaves the map
            // unchanged.
            shows.replace(StringsKt.split(mediaId2, new String[]{"$/"}, false, 0).get(1), InitStatus.NON_INITIALIZED);
            // This branch leaves the spinner running; within this class only the else branch and
            // setSwipeRefreshing turn it off.
            fragment.podcastEpisodesFragment.onConnected();
        } else {
            TagLogger.INSTANCE.debug(PodcastDetailFragmentTag.getTag(), "Refresh: false");
            fragment.swipeLayout.setRefreshing(false);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                              @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState
    ) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        TagLogger logger = TagLogger.INSTANCE;
        logger.debug(PodcastDetailFragmentTag.getTag(), "fragment.onCreateView");
        View rootView =
                inflater.inflate(R.layout.fragment_podcast_detail, container, false);
        Intrinsics.checkNotNullExpressionValue(rootView, "inflate(...)");
        logger.debug(PodcastDetailFragmentTag.getTag(), "MediaId: " + getMediaId());

        View albumArtView = rootView.findViewById(R.id.imageAlbumArt);
        Intrinsics.checkNotNullExpressionValue(albumArtView, "findViewById(...)");
        ImageView albumArtImageView = (ImageView) albumArtView;

        View titleView = rootView.findViewById(R.id.podcastTitle);
        Intrinsics.checkNotNullExpressionValue(titleView, "findViewById(...)");
        TextView podcastTitle = (TextView) titleView;

        View subtitleView = rootView.findViewById(R.id.podcastSubtitle);
        Intrinsics.checkNotNullExpressionValue(subtitleView, "findViewById(...)");
        TextView podcastSubtitle = (TextView) subtitleView;

        View summaryView = rootView.findViewById(R.id.podcastSummary);
        Intrinsics.checkNotNullExpressionValue(summaryView, "findViewById(...)");
        ExpandableTextView podcastSummary = (ExpandableTextView) summaryView;

        View detailsView = rootView.findViewById(R.id.podcastDetails);
        Intrinsics.checkNotNullExpressionValue(detailsView, "findViewById(...)");
        LinearLayout podcastDetails = (LinearLayout) detailsView;

        errorView = rootView.findViewById(R.id.error_layout);
        errorMessage = rootView.findViewById(R.id.error_message);
        swipeLayout = rootView.findViewById(R.id.swipe_refresh);
        // The lambda passes this fragment to the static helper, which reads its arguments and
        // views.
        swipeLayout.setOnRefreshListener(() -> PodcastDetailFragment.onSwipeRefresh(PodcastDetailFragment.this));

        swipeLayout.setColorSchemeResources(R.color.colorPrimaryDark);
        swipeLayout.setRefreshing(false);

        // Without a media id the layout is returned bare: the header is not filled and no episode
        // list is attached.
        if (getMediaId() != null) {
            // The decoded id is used for the show lookup and the downloads check, while the child
            // fragment receives the still-encoded id.
            String currentMediaId = IdCodec.INSTANCE.decode(getMediaId());
            PodcastFeedRepository.Provider provider = PodcastFeedRepository.provider;
            Context applicationContext = this.requireActivity().getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            PodcastFeedRepository podcastRepository = provider.getInstance(applicationContext);

            // The "Downloaded Podcasts" id matches no single show, so the header keeps its layout
            // defaults.
            if (!Intrinsics.areEqual(currentMediaId, "Downloaded Podcasts")) {
                List<Show> shows = podcastRepository.findFeedsByName(currentMediaId);
                if (!shows.isEmpty()) {
                    // When several feeds share the name, the first one is shown; an empty result
                    // leaves the header untouched.
                    Show show = CollectionsKt.first(shows);
                    // Checked first because requireActivity throws when the fragment is not
                    // attached.
                    if (this.getActivity() != null) {
                        Glide.with(this.requireActivity()).load(show.getShareImage()).placeholder(R.drawable.ic_default_cover_art_small).fitCenter().into(albumArtImageView);
                        podcastTitle.setText(show.getName());
                        podcastSubtitle.setText(show.getSchedule());
                        podcastSummary.setText(show.getDescription());
                        // The details block is shown only after all four header fields have been
                        // filled.
                        podcastDetails.setVisibility(View.VISIBLE);
                    }
                }
            }

            View listContainerView = rootView.findViewById(R.id.podcast_list_container);
            Intrinsics.checkNotNullExpressionValue(listContainerView, "findViewById(...)");
            LinearLayout podcastsListContainer = (LinearLayout) listContainerView;
            Bundle argsBundle = new Bundle();
            argsBundle.putString("media_id", getMediaId());
            // Tells the child fragment to list downloaded episodes rather than one show's feed.
            argsBundle.putBoolean("download", Intrinsics.areEqual(currentMediaId, "Downloaded Podcasts"));
            podcastEpisodesFragment.setArguments(argsBundle);

            FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
            ft.add(podcastsListContainer.getId(), podcastEpisodesFragment, "podcasts_list_container");
            ft.commit();
        }

        return rootView;
    }

    /**
     * Picks one message in priority order: no network, then the media session's error text, then a
     * generic message when forceError is set; otherwise the error view is hidden. Nothing happens
     * while the fragment is detached.
     */
    public final void checkForUserVisibleErrors(boolean forceError, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (this.getActivity() != null) {
            ConnectivityChecker connectivityChecker = ConnectivityChecker.INSTANCE;
            boolean isOnline = connectivityChecker.isAnyNetworkConnected(context);
            boolean showError = false;
            if (!isOnline) {
                errorMessage.setText(R.string.error_no_connection);
                showError = true;
            } else {
                // Show the error message reported by the media session, if any
                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(requireActivity());
                // Every condition must hold; a STATE_ERROR without a message falls through to the
                // forceError check.
                if (mediaController != null && mediaController.getMetadata() != null &&
                        mediaController.getPlaybackState() != null && mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR
                        && mediaController.getPlaybackState().getErrorMessage() != null) {
                    errorMessage.setText(mediaController.getPlaybackState().getErrorMessage());
                    showError = true;
                } else if (forceError) {
                    // Finally, if the caller requested to show an error, show a generic message
                    errorMessage.setText(R.string.error_loading_media);
                    showError = true;
                }
            }
            errorView.setVisibility(showError ? View.VISIBLE : View.GONE);
            TagLogger logger = TagLogger.INSTANCE;
            String tag = PodcastDetailFragmentTag.getTag();
            FragmentActivity activity = requireActivity();
            Intrinsics.checkNotNullExpressionValue(activity, "requireActivity(...)");
            // The logged isOnline value is re-queried against the activity, so it can differ from
            // the value used above.
            logger.debug(tag, "checkForUserVisibleErrors. forceError=" + forceError + " showError=" + showError + " isOnline=" + connectivityChecker.isAnyNetworkConnected(activity));
        }
    }

    /**
     * Returns null when the fragment has no arguments or no "media_id" entry.
     */
    public final String getMediaId() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            return bundle.getString("media_id");
        }
        return null;
    }

    /**
     * Must be called after onCreateView has bound swipeLayout.
     */
    public final void setSwipeRefreshing(boolean refreshing) {
        swipeLayout.setRefreshing(refreshing);
    }
}
