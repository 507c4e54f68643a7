/*
 * The list, playback and track info each come from a different source: the playlist from the
 * playlist manager's local broadcasts, playback from the bound AudioService, and track info from a
 * background task chosen per item. The trackInfo* fields and showingTrackInfo are the shared state
 * behind dialog 2: result handlers fill them, refreshTrackInfoViews puts them into the view, and
 * the saved instance state carries them across recreation. A fetch runs in a fixed order: set
 * pendingItem, showDialog(3), onPrepareDialog starts a task into pendingTask, then its listener
 * removes dialog 3, clears the pending pair and shows dialog 2 or a toast.
 */
package com.zallerel.republik;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists the expandable playlist of R.array.Audio419978_track_*, which its playlist manager loads
 * from the saved file, or expands from the arrays and saves. A tap plays the track through an
 * AudioService bound from onStart to onStop; a long press offers the track info, which
 * its nested listeners put up in the managed dialogs 3 (progress) and 2 (info).
 */
public class Audio419978 extends AndromoActivity implements
      AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextListener
{
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Passed both to the load intent and as the file to save after expanding, so a later start
    * loads what expansion wrote.
    */
   private static final String PLAYLIST_FILENAME = "Audio419978_playlist.json";
   /**
    * Prefix of the extra keys expandPlaylist sends, e.g. EXTRA + "FILENAME".
    */
   private static final String EXTRA = "com.zallerel.republik.PlaylistManager.extra.";

   /**
    * NavigationHelper has no fields, so one static instance serves every screen.
    */
   private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();

   protected RecyclerView recyclerView;

   /**
    * Set in onServiceConnected and cleared on disconnect and in onStop; while it is null, a tap
    * only marks the track and nothing plays.
    */
   private AudioService audioService;
   /**
    * True from bindService in onStart to unbindService in onStop.
    */
   private boolean serviceBound = false;

   /**
    * Null until the manager broadcasts a loaded or expanded playlist; onStart keeps asking while
    * it is null.
    */
   private Playlist playlist;

   /**
    * Non-null exactly while registered, from onStart to onStop.
    */
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Used to defer dialog changes out of onPrepareDialog until the dialog being shown is up.
    */
   private final Handler handler = new Handler();

   /**
    * Inflated in onCreateDialog for dialog 2; it stays null until then, and refreshTrackInfoViews
    * returns early while it is null.
    */
   View trackInfoView;
   /**
    * Content of dialog 2, restored from the saved state; an empty or null value hides that row.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoDescription;
   String trackInfoShoutcast;
   /**
    * True while dialog 2 is meant to be up; OK and cancel clear it, and onPrepareDialog refreshes
    * the views only when it is set.
    */
   boolean showingTrackInfo;
   /**
    * Scroll offset of the dialog's text, saved with the state and reset to 0 for each new result.
    */
   int trackInfoScrollY;

   /**
    * The track info fetch in flight and its item, cleared once its result is in.
    */
   TrackInfoTask<?, ?> pendingTask;
   /**
    * Set just before showDialog(3) and read by onPrepareDialog to choose the fetch; saved so a
    * recreated screen starts it again.
    */
   AudioItem pendingItem;

   /**
    * The page a stream's server last sent without a usable status, written by the metadata
    * listener. Saved under the key "LastBad7Html".
    */
   volatile String lastBadHtml;

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio419978_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // The style is always "material", so the result depends only on whether a parent class
      // loads.
      return sharedHelper.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      // The screen has no music controls to colour.
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio419978_activity_title);

      // super.onCreate has already called setContentView(), so the recycler exists here.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The list's own size does not depend on its items, so RecyclerView can skip relayout of
      // itself when they change.
      recyclerView.setHasFixedSize(true);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));

      if (savedInstanceState != null) {
         // Keys read here must match the ones written in onSaveInstanceState. A managed dialog
         // comes back by itself; these let onPrepareDialog fill it or resume its fetch.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Only a fetch in progress is saved; after a result clearTrackInfo has nulled pendingItem,
      // so no fetch restarts on restore.
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The live scroll offset is read only while dialog 2 is up; otherwise the last stored value
      // is saved.
      if (showingTrackInfo && trackInfoView != null) {
         trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
      }
      outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Bind to the audio service
      if (!serviceBound) {
         // Set before binding so a repeated onStart does not bind twice; onStop clears it after
         // unbinding.
         serviceBound = true;
         Intent serviceIntent = new Intent("com.zallerel.republik.audio.action.START",
            null, this, AudioService.class);
         serviceIntent.putExtra("com.zallerel.republik.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }

      if (playlistManagerReceiver == null) {
         // The receiver below tells these three actions apart by their suffix.
         String prefix = Audio419978_PlaylistManager.getActionPrefix() + "broadcast.";
         IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
         filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
         filter.addAction(prefix + "PLAYLIST_EXPANDED");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      // Until a playlist shows, each start asks for it: a result that came while the screen was
      // stopped found no receiver. PLAYLIST_NOT_LOADED falls back to expandPlaylist.
      if (playlist == null) {
         startService(Audio419978_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
      }
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // The reference is dropped together with the binding, so no service call is made while
      // stopped.
      if (serviceBound) {
         unbindService(playbackConnection);
         serviceBound = false;
         audioService = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
   }

   @Override
   protected void onDestroy()
   {
      // A fetch still running must not put dialogs up on a destroyed screen.
      if (pendingTask != null) {
         pendingTask.cancel(true);
      }
      // Runs after onSaveInstanceState, so a pending item already saved for restore is unaffected.
      clearTrackInfo(this);
      super.onDestroy();
   }

   /**
    * The manager fills an empty playlist of this name and id from the four arrays, whose ids go
    * as extras, then saves it.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent(Audio419978_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
         getApplicationContext(), Audio419978_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio419978/playlist_851597_686881_419978";
      // The id is this class's fully qualified name.
      builder.id = this.getClass().getName();
      // Made current before startService, so it is in place by the time the request is sent.
      Audio419978_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio419978_track_files);
      intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio419978_track_titles);
      intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio419978_track_descriptions);
      intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio419978_track_types);
      intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
      intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
      startService(intent);
   }

   private void showPlaylist(Playlist newPlaylist)
   {
      // The service's copy of the same tracks is shown instead, so the list marks the track it
      // plays. An equal copy has the same current track, so the new one takes the service's first.
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null && servicePlaylist.isSameAs(newPlaylist)) {
         newPlaylist.setCurrentIndex(newPlaylist.indexOf(servicePlaylist.getCurrentItem()));
      }
      // E.g. when the service plays track 4 of an equal list, the service's own object is shown,
      // so list and service share one instance and one current index.
      playlist = servicePlaylist != null && servicePlaylist.isEqualTo(newPlaylist) ? servicePlaylist : newPlaylist;
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      // The adapter is built once; later playlists go through setPlaylist on the same adapter.
      if (adapter == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this,
            playlist, R.layout.audio_list_row_audio419978) {
            // This screen handles track info alone, none of the playback and download entries.
            @Override
            protected void addTrackActions(ContextMenu menu, int position) {
            }
         });
      } else {
         adapter.setPlaylist(playlist);
      }
   }

   @Override
   public final void onTrackSelected(int trackIndex)
   {
      // A tap before any playlist exists, or with an index outside it, does nothing.
      if (playlist == null || !playlist.isValidIndex(trackIndex)) {
         return;
      }
      // The marked track moves first, so the list redraws even when no service is bound.
      playlist.setCurrentIndex(trackIndex);
      recyclerView.getAdapter().notifyDataSetChanged();
      if (audioService != null) {
         audioService.setPlaylist(playlist);
         // Playback starts from 0 rather than resuming a saved position.
         audioService.resumePosition = 0;
         audioService.setResumePlayback(false);
         // The request uses the service's own play action and class, with the tapped index as an
         // extra.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.zallerel.republik.extra.TRACK_INDEX", trackIndex);
         startService(intent);
      }
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
   {
      // The group id carries the action and the item id the track index.
      AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
      if (audioItem != null) {
         menu.setHeaderTitle(audioItem.title);
         // Group 6 marks the track info entry; onContextItemSelected tests the same group.
         menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
      // Other groups, or an index the current playlist no longer holds, go to the default
      // handling.
      if (item.getGroupId() == 6 && audioItem != null) {
         // onPrepareDialog starts the fetch for pendingItem.
         pendingItem = audioItem;
         showDialog(DIALOG_GETTING_TRACK_INFO);
         return true;
      }
      return super.onContextItemSelected(item);
   }

   @Override
   protected Dialog onCreateDialog(int which)
   {
      switch (which) {
         case DIALOG_TRACK_INFO:
            // The view is kept for refreshTrackInfoViews and for saving the scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
         case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate and cancelable with back; cancelling ends the fetch.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // A cancelled task calls no listener.
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                  }
                  clearTrackInfo(Audio419978.this);
                  // removeDialog also drops it from the managed dialogs, so it is not brought back
                  // when the screen is recreated.
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            });
            return progressDialog;
         default:
            return super.onCreateDialog(which);
      }
   }

   @Override
   protected void onPrepareDialog(int which, Dialog dialog)
   {
      super.onPrepareDialog(which, dialog);

      // Dialog 2 passes here on first show too; trackInfoView exists by then, so this fills in
      // what an earlier refresh skipped while the view was null.
      if (which == DIALOG_TRACK_INFO && showingTrackInfo) {
         refreshTrackInfoViews(this);
      } else if (which == DIALOG_GETTING_TRACK_INFO) {
         // Runs on every showDialog(3) and when the managed dialog is restored, so each run starts
         // one fetch for pendingItem.
         final AudioItem item = pendingItem;
         if (item == null) {
            // Nothing left to fetch, e.g. after a restore. Posted, as the dialog is still being
            // shown.
            handler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            });
         } else if (item.type.isLiveStream()) {
            MetadataTask metadataTask = new MetadataTask(new StreamInfoListener(this, item));
            pendingTask = metadataTask;
            metadataTask.execute(item.location);
         } else if (item.isAsset()) {
            // The playlist folder prefixes the asset path: "Audio419978" and "intro.wav" give
            // "Audio419978/intro.wav".
            String folder = playlist != null ? playlist.folder : null;
            String path = TextUtils.isEmpty(folder) ? item.location : folder + "/" + item.location;
            AssetFileDescriptor file;
            try {
               // openFd throws for a missing path and for an asset stored compressed; either way
               // the catch below applies.
               file = getAssets().openFd(path);
            } catch (IOException e) {
               // No task can start: the dialog shows the title and description alone, posted so
               // that it replaces dialog 3 once that is up.
               handler.post(new ShowItemInfo(this, item));
               return;
            }
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new FileInfoListener(this, item));
            // pendingTask is set before execute, so a cancel from the progress dialog or onDestroy
            // reaches it.
            pendingTask = assetTask;
            assetTask.execute(file);
         } else {
            // Any item that is neither a live stream nor an asset is read from its location by
            // UrlTrackInfoTask.
            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(new FileInfoListener(this, item));
            pendingTask = urlTask;
            urlTask.execute(item.location);
         }
      }
   }

   /**
    * Puts up the status of a live stream: its title with the song playing, and a five-line block,
    * online or offline, current and unique listeners, peak, maximum and bitrate. Only the
    * ShoutcastInfo.empty() instance itself (an identity test) gives the title alone.
    */
   static void showTrackInfo(Audio419978 activity, AudioItem item, ShoutcastInfo info)
   {
      activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
      clearTrackInfo(activity);
      // A null info takes the same path as the empty instance.
      if (info != null && info != ShoutcastInfo.empty()) {
         String nl = System.getProperty("line.separator");
         // E.g. title "Morning" and song "Tune" give "Morning", two line separators, then "Tune";
         // an empty song title leaves the item title alone.
         activity.trackInfoTitle = info.getSongTitle().length() > 0
            ? item.title + nl + nl + info.getSongTitle()
            : item.title;
         // A status of 0 shows offline; any other value shows online.
         activity.trackInfoShoutcast = activity.getString(info.status != 0
               ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
            activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
            activity.getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
            activity.getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
            activity.getString(R.string.metadata_bitrate, info.bitrate);
      } else {
         activity.trackInfoTitle = item.title;
         activity.trackInfoShoutcast = "";
      }
      // For streams the tag rows stay empty and so hidden; the description row still shows.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoDescription = item.description;
      // The scroll reset and showingTrackInfo come before showDialog, whose onPrepareDialog fills
      // the views from these fields.
      prepareTrackInfoDialog(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(DIALOG_TRACK_INFO);
   }

   /**
    * Called once a fetch has its result: the fetch and its item are no longer in flight, so they
    * are not saved as one to resume.
    */
   static void clearTrackInfo(Audio419978 activity)
   {
      // Only the references are forgotten; a task still running is not cancelled here.
      activity.pendingTask = null;
      activity.pendingItem = null;
   }

   /**
    * Opens the track info dialog scrolled to its top. It uses none of the trackInfo* fields.
    */
   static void prepareTrackInfoDialog(Audio419978 activity)
   {
      activity.trackInfoScrollY = 0;
   }

   /**
    * Fills the dialog's view from the trackInfo* fields: the title (or track_has_no_title), and
    * each heading, line and text of artist, album, year, stream status and description shown only
    * when its field is not empty; then scrolls to trackInfoScrollY. Does nothing before the
    * dialog's view exists; onPrepareDialog fills it then.
    */
   static void refreshTrackInfoViews(final Audio419978 activity)
   {
      View view = activity.trackInfoView;
      if (view == null) {
         return;
      }
      ((TextView) view.findViewById(R.id.title_text)).setText(!TextUtils.isEmpty(activity.trackInfoTitle)
         ? activity.trackInfoTitle : activity.getString(R.string.track_has_no_title));
      showTrackInfoRow(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
      showTrackInfoRow(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
      showTrackInfoRow(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
      showTrackInfoRow(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
      showTrackInfoRow(view, R.id.description_heading, R.id.description_line, R.id.description_text,
         activity.trackInfoDescription);
      final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
      // Posted so it runs after the text has been laid out.
      scrollView.post(new Runnable() {
         @Override
         public void run() {
            // Reads the field when the post runs, so a reset by prepareTrackInfoDialog made just
            // after this method still takes effect.
            scrollView.scrollTo(0, activity.trackInfoScrollY);
         }
      });
   }

   private static void showTrackInfoRow(View view, int headingId, int lineId, int textId, String text)
   {
      // An empty or null text hides the heading, line and text together, e.g. an empty year
      // removes the whole year row.
      int visibility = !TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE;
      view.findViewById(headingId).setVisibility(visibility);
      view.findViewById(lineId).setVisibility(visibility);
      TextView textView = (TextView) view.findViewById(textId);
      textView.setText(text);
      textView.setVisibility(visibility);
   }

   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
         // A playlist that arrived before the connection is shown again, now matched against the
         // service's.
         if (playlist != null) {
            showPlaylist(playlist);
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the reference is dropped; serviceBound stays true, so onStop still unbinds.
         audioService = null;
      }
   };

   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Matched by suffix, since the full action carries the manager's prefix.
         if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
            // No saved playlist, so it is expanded from the arrays and saved.
            expandPlaylist();
         } else {
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the playlist.
            Playlist current = Audio419978_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves the screen as it is.
            if (current != null) {
               showPlaylist(current);
            }
         }
      }
   }

   /**
    * Receives metadata results for one item. Shoutcast info is passed on to the track info display,
    * and some error codes keep the returned HTML.
    */
   static final class StreamInfoListener implements MetadataTask.Listener {
      final Audio419978 activity;
      final AudioItem item;

      StreamInfoListener(Audio419978 activity, AudioItem audioItem) {
         this.activity = activity;
         this.item = audioItem;
      }

      @Override
      public final void onMetadataRetrieved(ShoutcastInfo shoutcastInfo) {
         Audio419978.showTrackInfo(this.activity, this.item, shoutcastInfo);
      }

      @Override
      public final void onError(String html, int what) {
         // Only codes -3 and -1 store the HTML in lastBadHtml. Any other code is ignored and leaves
         // the earlier value in place.
         switch (what) {
         case -3:
         case -1:
            this.activity.lastBadHtml = html;
            break;
         default:
            break;
         }
         // Every error ends the fetch without track info: dialog 3 goes and the failure toast shows.
         new ShowInfoFailure(this.activity).run();
      }
   }

   /**
    * Delivers a tag read for one file to dialog 2; both the asset and the URL fetch use it.
    */
   static final class FileInfoListener implements TrackInfoListener {
      final Audio419978 activity;
      final AudioItem item;

      FileInfoListener(Audio419978 activity, AudioItem audioItem) {
         this.activity = activity;
         this.item = audioItem;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
         // Dialog 3 is removed first. Dialog 2 is shown only after every field is filled and the
         // views are refreshed.
         this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
         Audio419978.clearTrackInfo(this.activity);
         this.activity.trackInfoTitle = this.item.title;
         // A null trackInfo still opens the dialog with the item's title and description. Artist,
         // album and year become empty strings, never null.
         if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
         } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
         }
         this.activity.trackInfoShoutcast = "";
         this.activity.trackInfoDescription = this.item.description;
         Audio419978.refreshTrackInfoViews(this.activity);
         this.activity.showingTrackInfo = true;
         // The reset still reaches the scroll posted by refreshTrackInfoViews just above, because
         // the post reads the field later.
         Audio419978.prepareTrackInfoDialog(this.activity);
         this.activity.showDialog(DIALOG_TRACK_INFO);
      }
   }

   /**
    * Runnable so that onPrepareDialog can post it after an asset fails to open.
    */
   static final class ShowItemInfo implements Runnable {
      final Audio419978 activity;
      final AudioItem item;

      ShowItemInfo(Audio419978 activity, AudioItem audioItem) {
         this.activity = activity;
         this.item = audioItem;
      }

      /**
       * Opens dialog 2 with only the item's title and description. Every other track field is set to
       * an empty string.
       */
      @Override
      public final void run() {
         this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
         Audio419978.clearTrackInfo(this.activity);
         Audio419978.prepareTrackInfoDialog(this.activity);
         this.activity.trackInfoTitle = this.item.title;
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
         this.activity.trackInfoShoutcast = "";
         this.activity.trackInfoDescription = this.item.description;
         Audio419978.refreshTrackInfoViews(this.activity);
         this.activity.showingTrackInfo = true;
         this.activity.showDialog(DIALOG_TRACK_INFO);
      }
   }

   /**
    * StreamInfoListener.onError runs it directly rather than posting it.
    */
   static final class ShowInfoFailure implements Runnable {
      final Audio419978 activity;

      ShowInfoFailure(Audio419978 activity) {
         this.activity = activity;
      }

      @Override
      public final void run() {
         // Closes dialog 3 and shows a long toast. No track info dialog opens.
         this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
         Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
}
