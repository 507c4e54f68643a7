/*
 * Shows a playlist of audio tracks in a list with a playback control bar, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks Audio419936_PlaylistManager to load or
 * expand it; the result comes back as a local broadcast, and PlaylistManagerReceiver swaps it into
 * `playlist` and hands it to the service. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it, so service state reaches the screen only between those
 * two calls. Taps, menu items and context menu items become intents or direct calls to the
 * services. Shuffle and repeat modes persist in a named preferences file. The check
 * `playlist.isSameAs(audioService.getPlaylist())` (isPlaybackActive) decides whether service
 * events and controls apply to this screen.
 */
package com.zallerel.republik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio419936 extends AndromoActivity implements View.OnClickListener,
      AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextListener
{
   /**
    * Managed dialog ids passed to showDialog, and switched on in onCreateDialog and
    * onPrepareDialog. DIALOG_TRACK_INFO shows the collected track fields.
    * DIALOG_GETTING_TRACK_INFO is the progress dialog, and preparing it is what starts the fetch
    * of those fields.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Static, so every instance of this activity shares one helper; it answers isParentReachable
    * for the "material" style.
    */
   private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();
   private static boolean sharedEnabled = true;

   /**
    * Created in onCreate and looked up nowhere else. The layout manager's first fully visible
    * position is what savePlaylistState stores and refreshPlaylistAdapter scrolls back to.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * -1 means not resolved yet. onCreate fills it once from AppInfo.
    */
   int appNameId = -1;
   /**
    * Palette swatch from onToolbarSwatchReady, painted as the music control bar's background.
    */
   private int toolbarColor;
   /**
    * Tint for the play, pause, prev and next icons and for the title and time text.
    * applyThemeColors overwrites it with the theme's control color or with the toolbar text color.
    */
   private int defaultColor = 0xdfffffff; // Translucent white
   /**
    * Dimmed tint that marks the shuffle and repeat indicators as off. It is derived from
    * defaultColor in applyThemeColors.
    */
   private int secondaryColor = 0xdfffffff; // Translucent white

   /**
    * Set in onServiceConnected and cleared only in onDestroy. Nearly every playback path checks it
    * for null first, because taps can arrive before the binding completes.
    */
   private AudioService audioService;
   /**
    * Set when the cache service connects. Context menu download and delete actions fall back to
    * intents to AudioCacheService while this is still null.
    */
   private AudioCacheService audioCacheService;

   /**
    * The list's playlist. It is replaced by the service's own instance when both are the same
    * playlist (onServiceConnected) and by loaded or expanded playlists from the manager
    * broadcasts. The adapter, cache task and share text all read it.
    */
   private Playlist playlist;
   /**
    * Last text given to setTrackTitle. It is kept in saved state and compared with the no_track
    * string to decide whether a newer title may overwrite it.
    */
   private String statusText;

   /**
    * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
    * as bindService is called. onStart binds only when both are false, and onStop unbinds when
    * either is true, so a bind still in flight is also released.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Takes bindService's return value, so it is true from the bind request on, before the
    * connection arrives.
    */
   private boolean cacheBound;

   /**
    * Gates for the matching context menu entries and their handlers; shareMenuEnabled decides
    * whether the toolbar share item is kept or removed.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * True when the resource playlist must be expanded by the playlist manager service. It switches
    * on loading in onCreate, saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;

   /**
    * Contents of the track info dialog. All of them go into saved state so a recreated activity
    * can show the same dialog, and showingTrackInfo is true from when it is filled until OK or
    * cancel.
    */
   View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoDescription;
   String trackInfoShoutcast;
   boolean showingTrackInfo;

   /**
    * Fetch running for the progress dialog. It is cancelled when that dialog is cancelled and in
    * onDestroy, and set to null once a result arrives.
    */
   TrackInfoTask pendingTask;
   /**
    * Item whose info is being fetched. onPrepareDialog reads it, so it must be set before
    * showDialog(DIALOG_GETTING_TRACK_INFO). It is parcelled into saved state, and a non-null value
    * on restore counts as restoring track info.
    */
   AudioItem pendingItem;

   private AudioCacheManager pendingCallback;

   /**
    * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
    * applies the spinner once it has the item.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the refresh menu item is kept; it is true whenever the playlist is expandable.
    */
   private boolean needRefreshAction;
   /**
    * Null before the menu is inflated and whenever the refresh item was removed; showRefreshItem
    * and hideRefreshItem check for that.
    */
   private MenuItem refreshMenuItem;

   private boolean retainedInstance;

   /**
    * Created and registered in onStart, then unregistered and set to null in onStop. The null
    * checks keep a receiver from being registered twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   private PlayerType playerType = PlayerType.STREAM;

   /**
    * All three receivers register through this, so only broadcasts sent inside this app process
    * reach them.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Handler bound to the thread that creates the activity. Fetch callbacks post dialog changes
    * through it, and onPrepareDialog posts removeDialog through it so the dialog is not removed in
    * the middle of being shown.
    */
   private final Handler handler = new Handler();

   /**
    * Hold the sound type (1 ringtone, 2 notification, 3 alarm) and the track index across a
    * permission request or the write settings screen. -1 means nothing is pending. Every outcome
    * of that flow, granted, refused or cancelled, resets both.
    */
   private int permissionRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * When true, track 0 is played once both a playlist and the service are present.
    * refreshPlaylistAdapter and onServiceConnected test it.
    */
   private boolean autoPlayPending;
   /**
    * Location of the last live stream whose metadata fetch failed. hasNewHtml compares against it
    * so the same stream is not fetched again, and it survives recreation under the "LastBad7Html"
    * key.
    */
   volatile String lastBadHtml;
   /**
    * Track index from the "AutoPlayTrack" intent extra, or -1 for none. Whichever of
    * refreshPlaylistAdapter or onServiceConnected first has both the playlist and the service
    * consumes it and resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Lower-cases "Audio" and appends "_event", giving "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio419936_activity_title);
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

   /**
    * Delegates to the static helper that all instances share, passing the "material" style name.
    */
   @Override
   protected boolean isParentReachable()
   {
      return sharedHelper.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Builds the screen in a fixed order. First come the controls and the list, then saved state is
    * restored, then the playlist source is chosen, and finally the theme colors are applied. Saved
    * state must be read before the playlist branch, because the restored track info flags set how
    * stale a stored playlist may be.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      boolean restoreTrackInfo = false;

      setToolbarTitle(R.string.Audio419936_activity_title);

      // Inflates the control bar in place of the stub. NO_ID lets the inflated root keep the id
      // from its own layout instead of taking one from the stub.
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         musicControlsStub.setInflatedId(ViewStub.NO_ID);
         View inflated = musicControlsStub.inflate();
         if (inflated == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      // The play and pause buttons are cached in fields that updatePlayPauseButtons also fills
      // lazily, so they are looked up here only when still null.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prev = (ImageButton) findViewById(R.id.prev);
      if (prev != null) {
         prev.setOnClickListener(this);
      }

      ImageButton next = (ImageButton) findViewById(R.id.next);
      if (next != null) {
         next.setOnClickListener(this);
      }

      ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null) {
         shuffleImage.setOnClickListener(this);
      }

      ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatImage != null) {
         repeatImage.setOnClickListener(this);
      }

      // The list view is assumed to exist in the layout; unlike the buttons, it is not
      // null-checked before use.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (appNameId == -1) {
         appNameId = AppInfo.getAppNameResId(this);
      }


      // restoreTrackInfo becomes true when the info dialog was showing or a fetch was in flight.
      // Further down it forces a playlist reload by making the allowed age zero.
      if (savedInstanceState != null)
      {
         restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoreTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            restoreTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Puts the saved status back into the title view right away, before any service
         // connection can supply a newer one.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      final Intent intent = getIntent();
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // When the manager is already loading or expanding, no new request is started; its broadcast
      // will deliver the playlist. The flags are recomputed only on a fresh start, because saved
      // state already carried them otherwise.
      if (Audio419936_PlaylistManager.isLoadingOrExpanding(this))
      {
         // If first run after install.
         if (savedInstanceState == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio419936_track_types, R.array.Audio419936_track_files);
         }
         if (Audio419936_PlaylistManager.isExpanding(this))
         {
            showRefreshItem();
         }
      }
      else
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio419936_track_types, R.array.Audio419936_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // Allowed age is 24*60*60*1000 = 86,400,000 ms for an ordinary start. It is 0 when
            // track info is being restored, which makes any stored playlist count as stale.
            long maxAgeMs = !showingTrackInfo && !restoreTrackInfo ? 24 * 60 * 60 * 1000 : 0;
            loadPlaylistIfStale(maxAgeMs);
         } else {
            // A playlist that needs no expanding is built directly from the four parallel resource
            // arrays. It uses the same name and id that expandPlaylist gives its builder, and it
            // takes the saved shuffle and repeat modes.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio419936/playlist_851597_686881_419936";
            builder.addTracks(this,
                  R.array.Audio419936_track_files,
                  R.array.Audio419936_track_titles,
                  R.array.Audio419936_track_descriptions,
                  R.array.Audio419936_track_types);
            builder.trackSource = Playlist.TrackSource.AUTOMATIC;
            builder.shuffleMode = getSavedShuffleMode();
            builder.repeatMode = getSavedRepeatMode();
            builder.id = this.getClass().getName();
            this.playlist = builder.build();
            refreshPlaylistAdapter();
         }
      }

      // Hardware volume keys then adjust the music stream while this screen is in front, even when
      // nothing is playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      final WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
      final Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 asks applyThemeColors to resolve the color from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Picks the foreground color and tints the control bar with it. -1 means resolve from the
    * toolbar theme, and if the theme attribute does not resolve, defaultColor keeps its previous
    * value. Because -1 is also opaque white (0xFFFFFFFF), passing white takes the theme path too.
    * secondaryColor always starts as defaultColor and is dimmed only when the theme resolves.
    */
   private void applyThemeColors(int color)
   {
      if (color == -1) {
         int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeResId));
            defaultColor = color;
         }
      } else {
         defaultColor = color;
      }
      secondaryColor = defaultColor;
      // The theme is resolved again here so the dimmed color is computed even when an explicit
      // color was passed in.
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         secondaryColor = ThemeUtils.getDimmedControlColor(ThemeUtils.createThemedContext(this, themeResId), defaultColor);
      }
      ImageView playImage = (ImageView)findViewById(R.id.play);
      if (playImage != null) {
         playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseImage = (ImageView)findViewById(R.id.pause);
      if (pauseImage != null) {
         pauseImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(defaultColor);
      }
      TextView currentTime = (TextView)findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(defaultColor);
      }
      ImageView prevImage = (ImageView)findViewById(R.id.prev);
      if (prevImage != null) {
         prevImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextImage = (ImageView)findViewById(R.id.next);
      if (nextImage != null) {
         nextImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
      }
      // Shuffle and repeat start with the dimmed tint; updateShuffleIndicator and
      // updateRepeatIndicator later choose a tint from the current mode.
      ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null) {
         shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatImage != null) {
         repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(defaultColor);
      }
   }

   /**
    * -1 means no swatch, and then the bar keeps its background. The text color is always passed
    * on, so a -1 text color falls back to the theme color.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(textColor);
   }

   /**
    * Empty override, so no base class behavior runs when the user leaves the screen.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Starts the manager service's LOAD action for the stored JSON file with an age limit in
    * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
    * makes PlaylistManagerReceiver expand the playlist instead.
    */
   private void loadPlaylistIfStale(long maxAgeMs)
   {
      Intent i = new Intent("com.zallerel.republik.Audio419936.PlaylistManager.action.LOAD",
            null, this, Audio419936_PlaylistManager.class);
      i.putExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME", "Audio419936_playlist.json");
      i.putExtra("com.zallerel.republik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
      startService(i);
   }

   /**
    * Formats the share text for a track. Title "Song" with artist "A" and year "1999" but no album
    * gives "Song (A, 1999)". With only a title it gives "Song". A remote item also gets a space
    * and its location appended. An item without a title falls back to its location alone. The
    * result is always wrapped in the listening_to string, even when the label is empty.
    */
   private String buildTrackLabel(AudioItem item)
   {
      String label = "";

      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // The parenthesized part lists only the fields that have text, in artist, album, year
            // order, separated by ", ".
            if (hasArtist || hasAlbum || hasYear)
            {
               label = title + " (";
               if (hasArtist) {
                  label += artist;
                  if (hasAlbum) {
                     label += ", " + album;
                     if (hasYear) {
                        label += ", " + year;
                     }
                  } else if (hasYear) {
                     label += ", " + year;
                  }
               } else if (hasAlbum) {
                  label += album;
                  if (hasYear) {
                     label += ", " + year;
                  }
               } else if (hasYear) {
                  label += year;
               }
               label += ")";
            }
            else
            {
               label = title;
            }

            if (item.isRemote()) {
               if (label.length() > 0) {
                  label += " ";
               }
               label +=  item.location;
            }
         }
         else
         {
            String location = item.location;
            if (location != null && location.length() > 0) {
               label = item.location;
            }
         }
      }

      return getString(R.string.listening_to, label);
   }

   /**
    * Last step before setting a sound. The type (1, 2 or 3) doubles as the permission request
    * code, so onRequestPermissionsResult can tell which sound to set. The type and index are
    * stored first because the grant arrives in a later callback.
    */
   private void requestStoragePermissionThenSet(int type, int index)
   {
      permissionRequestCode = type;
      pendingTrackIndex = index;

      int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
         // When the system wants a rationale, the user is asked first. Cancel, back, or any button
         // other than OK clears the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
              new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored field, which still equals the type passed in, as the
                        // request code.
                        ActivityCompat.requestPermissions(Audio419936.this,
                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           permissionRequestCode);
                        break;

                     default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this,
               new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
               type);
         }
         // Without the permission, the sound is set later from onRequestPermissionsResult, not
         // here.
         return;
      }

      // Permission already granted: the type maps straight to its RingtoneManager constant, and
      // the pending values are cleared because nothing is waiting any more.
      switch (type) {
         case 1:
            setAsAudio(index, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setAsAudio(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setAsAudio(index, RingtoneManager.TYPE_ALARM);
            break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * From API 23 (M) on, changing system sounds needs the separate write settings grant; below
    * that, the manifest permission is enough.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * Asks the user to open the system screen where write settings is granted for this package.
    * Request code 50 ties the return to onActivityResult, which rechecks the grant and then
    * continues with the storage permission step using the stored type and index.
    */
   private void requestWriteSettingsThenSet(int type, int index)
   {
      permissionRequestCode = type;
      pendingTrackIndex = index;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;

               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.zallerel.republik"));
                  startActivityForResult(intent, 50);
                  break;

               default:
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
    * A null or empty message shows nothing.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private Toast toast = null;

   /**
    * The same listener is attached to both OK and Cancel; callers tell them apart through the
    * `which` argument. The cancel listener covers back and outside taps.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
      dialogBuilder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
   }

   /**
    * Routes control bar taps by view id. Play hands this screen's playlist to the service and
    * plays the playlist's current index, or 0 when there is no playlist. Prev and next go to the
    * service only while it plays this playlist; otherwise they move just the local selection and
    * redraw the list. Shuffle and repeat read the saved preference, not the playlist field, to
    * decide the next mode.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null) {
         int viewId = view.getId();
         if (viewId == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Any current index is sent as is; the service decides what an index it cannot use
               // means.
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.zallerel.republik.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.zallerel.republik.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (viewId == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (viewId == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (viewId == R.id.prev) {
            if (isPlaybackActive()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.moveToPrevious();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.next) {
            if (isPlaybackActive()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows a toast that
            // names the new mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
         }
      }
   }

   /**
    * Share is pinned to the toolbar or removed, depending on shareMenuEnabled. Refresh is kept
    * only when the playlist can be expanded, and if a spinner was asked for before this point it
    * is applied now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshItem();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Runs each time the menu opens. It checks the shuffle and repeat submenu entries that match
    * the saved preferences, so the menu shows the persisted modes even when the playlist field
    * differs.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem menuItem;

      menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
               ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            menuItem = subMenu.findItem(itemId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            int itemId;
            switch (repeatMode) {
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  itemId = R.id.repeat_mode_off;
                  break;
            }
            menuItem = subMenu.findItem(itemId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Pushes the current playlist into the list: it creates the adapter the first time, with this
    * activity as both listeners, and swaps the playlist on later calls. It also restarts the cache
    * reconciliation and restores the saved scroll position. It then handles auto-play, but only
    * when the service is bound.
    */
   private void refreshPlaylistAdapter()
   {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this,
            playlist, R.layout.audio_list_row_audio419936));
      } else {
         // Notify list adapter about dataset changes so that it updates UI from playlist
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      startCacheTask();

      // Restore the saved list position
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if (playlist != null) {
         if (audioService != null) {
            // Activity was started with request to select new list track and play it?
            if (autoPlayTrack >= 0) {
               Playlist servicePlaylist = audioService.getPlaylist();
               boolean serviceHasPlaylist = playlist.isSameAs(servicePlaylist);
               if (audioService.isStopped() ||
                  (audioService.isPaused() && !serviceHasPlaylist)) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
            } else if (autoPlayPending) {
               Playlist servicePlaylist = audioService.getPlaylist();
               boolean serviceHasPlaylist = playlist.isSameAs(servicePlaylist);
               if (audioService.isStopped() ||
                  (audioService.isPaused() && !serviceHasPlaylist)) {
                  playTrack(0);
               }
            } else {
               return;
            }
            autoPlayPending = false;
         }
      }
   }

   /**
    * Asks the manager service to expand the resource tracks into a playlist and save it to the
    * JSON file. The playlist handed over through the static setter has a name, id and modes but no
    * tracks; the resource array ids travel in the intent. The result returns as a
    * PLAYLIST_EXPANDED broadcast, and the refresh spinner runs until then.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.zallerel.republik.Audio419936.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Audio419936_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio419936/playlist_851597_686881_419936";
      builder.trackSource = Playlist.TrackSource.AUTOMATIC;
      builder.shuffleMode = getSavedShuffleMode();
      builder.repeatMode = getSavedRepeatMode();
      builder.id = this.getClass().getName();
      Audio419936_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.zallerel.republik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio419936_track_files);
      intent.putExtra("com.zallerel.republik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio419936_track_titles);
      intent.putExtra("com.zallerel.republik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio419936_track_descriptions);
      intent.putExtra("com.zallerel.republik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio419936_track_types);
      intent.putExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME", "Audio419936_playlist.json");
      intent.putExtra("com.zallerel.republik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshItem();
   }

   /**
    * Returns true for items handled here and otherwise defers to the base class. Shuffle items set
    * isHandled to false after acting, so the base class also receives them. Repeat items count as
    * handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean isHandled = true;
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;

      switch (item.getItemId()) {
         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            isHandled = false;
            break;
         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            isHandled = false;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
            } else {
               isHandled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
            } else {
               isHandled = false;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
            } else {
               isHandled = false;
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent serviceIntent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
               startService(serviceIntent);
            }
            break;
         case R.id.refresh:
            // Save playlist position before loading
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.goto_current_track:
            // Scrolls to the current track only while the service plays this playlist, is not
            // stopped, and the current index is valid; otherwise a toast says there is no current
            // track.
            if (isPlaybackActive() && !audioService.isStopped() && playlist.isValidIndex(playlist.getCurrentIndex())) {
               layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                       .show();
            }
            break;
         case R.id.share:
            // Share text comes from the service's now playing text when a track is loaded,
            // skipping the no_track placeholder, and has the location appended for remote items.
            // Otherwise it is built from the playlist's current item, and failing both it falls
            // back to the app name.
            String nowPlayingTitle = "";
            if (audioService != null && audioService.isTrackLoaded()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {
                  nowPlayingTitle = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (nowPlayingTitle.length() > 0) {
                     nowPlayingTitle += " ";
                  }
                  nowPlayingTitle += currentItem.location;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem currentItem = playlist.getCurrentItem();
               nowPlayingTitle = buildTrackLabel(currentItem);
            }
            if (nowPlayingTitle.length() == 0) {
               String stationName = AppInfo.getAppName(this, appNameId);
               nowPlayingTitle = getString(R.string.listening_to, stationName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
            startActivity(shareIntent);
            break;
         default:
            isHandled = false;
      }

      return isHandled || super.onOptionsItemSelected(item);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Saves the list position and playlist state on every pause, so they survive even if the
    * process is killed later.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      savePlaylistState();
      retainedInstance = false;
   }

   /**
    * Keys here must match those read in onCreate. The dialog scroll is taken from the live view
    * only while the dialog is showing; otherwise no scroll key is written and onCreate reads 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      // Save current status text
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Reruns the manager step for expandable playlists after the activity comes back from being
    * stopped. EXPANDED status triggers a fresh expansion, and SAVED reloads the file if it is
    * older than 24 hours (86,400,000 ms); any other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.onActivityRestart();
         PlaylistStatus status = Audio419936_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistIfStale(24 * 60 * 60 * 1000);
         }
      }
   }

   /**
    * Syncs the seek bar, times, title and play/pause buttons with the service. It has three cases:
    * the service plays this playlist, the service plays another, or there is no service. The last
    * two show the no_track placeholder and reset everything to "0:00". The seek bar is looked up
    * again on every call because onStop sets it to null.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null) {
            boolean serviceHasPlaylist = playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
            if (serviceHasPlaylist) {
               seekBar.setEnabled(true);
               if (audioService.isTrackLoaded()) {
                  seekBar.setMax(audioService.getDuration());
                  // The service's now playing text replaces the title only when no title is shown
                  // yet or the title is the placeholder, so a more specific status is kept.
                  if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  int seekPosition = audioService.getCurrentPosition();
                  if (seekPosition != -1) {
                     seekBar.setProgress(seekPosition);
                     setCurrentTime(TimeFormat.format(seekPosition));
                  } else {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
                  seekPosition = audioService.getDuration();
                  setTotalTime(seekPosition != -1 ? TimeFormat.format(seekPosition) : "0:00");
                  if (audioService.isPlaying()) {
                     // Starts the once per second progress loop while the service reports that it
                     // is playing.
                     seekBar.postDelayed(progressUpdater, 1000);
                  }
               } else {
                  seekBar.setProgress(0);
               }
               seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                     // Only user drags matter. The service seeks only while it is on this
                     // playlist, but the time label always follows the thumb.
                     if (fromUser && audioService != null) {
                        if (isPlaybackActive()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                     }
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar) {
                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar) {
                  }
               });
               updatePlayPauseButtons(audioService.isPlaying());
            } else {
               seekBar.setEnabled(false);
               seekBar.setProgress(0);
               updatePlayPauseButtons(false);
               setCurrentTime("0:00");
               setTotalTime("0:00");
               setTrackTitle(getString(R.string.no_track));
               stopTimeBlink();
               RecyclerView.Adapter adapter;
               adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter;
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Moves the seek bar and current time to the service position and reposts itself every 1000 ms
    * while the service is playing. The loop ends when playback stops or onStop sets seekBar to
    * null.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run()
      {
         if (audioService != null) {
            if (seekBar != null) {
               int seekPosition = audioService.getCurrentPosition();
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormat.format(seekPosition));
               } else {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Text setters look up their views once and cache them. A missing view makes the call a no-op.
    */
   private void setCurrentTime(String time)
   {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTime(String time)
   {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   private TextView currentTimeView;
   private TextView totalTimeView;

   /**
    * Records the text in statusText even when the view is missing, so saved state and later
    * comparisons still see it.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * Set to null in onStop and in playTrack, so the next setTrackTitle looks the view up again.
    */
   private TextView titleView;

   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
    * the item is not a live stream, and a ringtone goes only to a telephony device. Only then does
    * it pass the item, the playlist folder and the type to SetRingtoneService. Each failed check
    * shows its own toast instead.
    */
   private void setAsAudio(int trackIndex, int ringtoneType)
   {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         // We can read and write the media
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  String ringtoneTypeStr = getTypeLabel(ringtoneType);
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, ringtoneTypeStr),
                     Toast.LENGTH_LONG).show();
               } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this,
                     R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               } else {
                  Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                  serviceIntent.putExtra("com.zallerel.republik.SetRingtoneService.AUDIO_ITEM", item);
                  serviceIntent.putExtra("com.zallerel.republik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  serviceIntent.putExtra("com.zallerel.republik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(serviceIntent);
               }
            } else {
               Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this,
               R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      } else {
         String ringtoneTypeStr = getTypeLabel(ringtoneType);
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, ringtoneTypeStr),
            Toast.LENGTH_LONG).show(); // No external storage available
      }
   }

   /**
    * Turns a RingtoneManager type into its display string for the toasts. Every caller in this
    * class passes one of the three constants, and any other value throws.
    */
   private String getTypeLabel(int ringtoneType)
   {
      int stringId;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(stringId);
   }

   /**
    * A device without a TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE makes
    * it a non-phone.
    */
   private boolean isPhone()
   {
      TelephonyManager telephonyManager =
         (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * With the menu item present, the spinner goes on now and the deferred flag is cleared. Without
    * it, the flag is set and onCreateOptionsMenu shows the spinner after inflating.
    */
   private void showRefreshItem()
   {
      boolean canStart = true;
      if (refreshMenuItem != null) {
         refreshMenuItem.setActionView(R.layout.refresh_progress);
         canStart = false;
      }
      startProgressWhenReady = canStart;
   }

   /**
    * Also clears the deferred flag, so a spinner requested before the menu existed is not shown
    * later.
    */
   private void hideRefreshItem()
   {
      if (refreshMenuItem != null) {
         refreshMenuItem.setActionView(null);
      }
      startProgressWhenReady = false;
   }

   /**
    * Binds the playback service with its START action, and the cache service, then registers the
    * three local receivers. Binding is skipped while a bind is bound or still pending. The closing
    * refreshPlaybackUi uses whatever audioService holds right now; onServiceConnected runs it
    * again once the binding completes.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the audio service
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent serviceIntent = new Intent("com.zallerel.republik.audio.action.START",
            null, this, AudioService.class);
         serviceIntent.putExtra("com.zallerel.republik.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // Bind to the audio cache service
      if (!cacheBound) {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Create audio event listener
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zallerel.republik.broadcast.STATE_CHANGED");
         filter.addAction("com.zallerel.republik.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.zallerel.republik.broadcast.POSITION_CHANGED");
         filter.addAction("com.zallerel.republik.broadcast.TRACK_CHANGED");
         filter.addAction("com.zallerel.republik.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zallerel.republik.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.zallerel.republik.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zallerel.republik.Audio419936.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.zallerel.republik.Audio419936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.zallerel.republik.Audio419936.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.zallerel.republik.Audio419936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.zallerel.republik.Audio419936.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      refreshPlaybackUi();
   }

   /**
    * True when the service is bound and is working on this screen's playlist. Receivers, buttons
    * and seeking use it to tell whether service events belong to this screen.
    */
   private boolean isPlaybackActive() {
      return audioService != null && playlist != null
         && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Tears down what onStart set up. It hands the playlist to the manager for saving unless the
    * manager is already saving or expanding, cancels cache reconciliation, unbinds both services
    * and unregisters all receivers. The cached views are dropped so they are found again on the
    * next start.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Save current playlist state by sending Intent to PlaylistManager service
      if (playlistExpandable && !Audio419936_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // Stop playlist cache task
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbind from the audio service
      if (serviceBound || serviceBinding) {
         unbindService(playbackConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      // Unbind from the audio cache service
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      titleView = null;
      seekBar = null;

      hideRefreshItem();
   }

   // Hands the playlist to the PlaylistManager service for saving
   private void savePlaylist()
   {
      // The playlist travels through the manager's static setter, not as an extra, so it must be
      // set before startService.
      Intent intent = new Intent("com.zallerel.republik.Audio419936.PlaylistManager.action.SAVE",
            null, this, Audio419936_PlaylistManager.class);
      intent.putExtra("com.zallerel.republik.PlaylistManager.extra.FILENAME", "Audio419936_playlist.json");
      Audio419936_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   // This saves list position so we can restore when activity is restored
   private void savePlaylistState()
   {
      // Stores the first fully visible row, or 0 when none is, along with the playlist's player
      // state name and current index, all in the activity's private preferences file. commit
      // writes synchronously.
      if (layoutManager != null) {
         // Get the index of the first visible item
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }

         // Save list position
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisible);
               if (playlist != null) {
                  AudioService.PlayerState state = playlist.playerState;
                  // playlist.playerState must be non-null here, since name() is called on it.
                  editor.putString("playerState", state.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Reloads the content ad into the same container onCreate used.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * A negative index from the adapter is ignored; any other index starts playback of that track.
    */
   @Override
   public final void onTrackSelected(int trackIndex)
   {
      if (trackIndex < 0) {
         return;
      }

      playTrack(trackIndex);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Selects the track, hands the playlist to the service with resume turned off, and sends a play
    * intent for that index. If the service is not bound yet, the same intent is used to bind, and
    * the UI refreshes on connection; otherwise the UI refreshes now. The adapter must return an
    * item for the index, or nothing is sent.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.resumePosition = 0;
         audioService.setResumePlayback(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.zallerel.republik.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         titleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
    * and the item id carries the track index; onContextItemSelected reads both back. The ringtone
    * entry appears only on telephony devices.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
   {
      AudioItem audioItem;

      if (playlist != null && playlist.isValidIndex(trackIndex)) {
         audioItem = playlist.getItem(trackIndex);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && isPhone()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationSoundEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmSoundEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Reads the track index from the item id and the action from the group id. When an action's
    * condition fails, it breaks to the shared return true, so the event still counts as handled;
    * only unknown groups, or an index of -1, reach the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int trackIndex = item.getItemId();
      if (trackIndex != -1) {
         switch (item.getGroupId()) {
            case 1:
               if (ringtoneEnabled) {
                  // Write settings is requested first when missing; its result then leads into the
                  // storage permission step with the same type and index.
                  if (canWriteSettings()) {
                     requestStoragePermissionThenSet(1, trackIndex);
                  } else {
                     requestWriteSettingsThenSet(1, trackIndex);
                  }
                  return true;
               }
               break;
            case 2:
               if (notificationSoundEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermissionThenSet(2, trackIndex);
                  } else {
                     requestWriteSettingsThenSet(2, trackIndex);
                  }
                  return true;
               }
               break;
            case 3:
               if (alarmSoundEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermissionThenSet(3, trackIndex);
                  } else {
                     requestWriteSettingsThenSet(3, trackIndex);
                  }
                  return true;
               }
               break;
            case 4:
               if (shareEnabled) {
                  Intent shareIntent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(trackIndex);
                     if (audioItem != null) {
                        String label = buildTrackLabel(audioItem);
                        String shareText = label.length() == 0
                           ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : label;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                     return true;
                  }
               }
               break;
            case 6:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     // pendingItem must be set before showDialog, because preparing the progress
                     // dialog reads it to choose and start the fetch.
                     pendingItem = audioItem;
                     if (audioItem.type.isLiveStream()) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                     } else {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  }
               }
               break;
            case 16:
               // Pause (16) and stop (17) act only on the service's current track of this
               // playlist, with resume turned off, so playback does not pick up again on its own.
               if (audioService != null && playlist != null &&
                  playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.resumePosition = 0;
                  audioService.setResumePlayback(false);
                  Intent pauseIntent = new Intent(audioService.getPauseAction(),
                     null, this, audioService.getClass());
                  startService(pauseIntent);
                  return true;
               }
               break;
            case 17:
               if (audioService != null && playlist != null &&
                  playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.resumePosition = 0;
                  audioService.setResumePlayback(false);
                  Intent stopIntent = new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass());
                  startService(stopIntent);
                  return true;
               }
               break;
            case 18:
               if (audioService != null && playlist != null) {
                  boolean needsAdapterRefresh = false;
                  // Rewind (18) seeks the service to 0 when the track is the current one on this
                  // playlist, and in either case resets the track's cached progress to 0 so the
                  // list shows it from the start.
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                     audioService.resumePosition = 0;
                     audioService.setResumePlayback(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.updateItemProgress(playlist.getLocation(trackIndex), 0);
                     }
                     needsAdapterRefresh = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.updateItemProgress(playlist.getLocation(trackIndex), 0);
                     needsAdapterRefresh = true;
                  }
                  if (needsAdapterRefresh) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;
            case 14:
            case 15:
               playTrack(trackIndex);
               getEventName();
               getActivityTitleForAnalytics();
               return true;
            case 12:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  // Download (12) accepts only downloadable, non-live items. It calls the bound
                  // cache service directly, or starts it with a DOWNLOAD intent without autoplay.
                  if (audioItem != null && audioItem.isDownloadable() &&
                     !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem.location);
                        return true;
                     } else {
                        Intent intent = new Intent("com.zallerel.republik.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zallerel.republik.extra.FROM_URI", audioItem.location);
                        intent.putExtra("com.zallerel.republik.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                     }
                  }
               }
               break;
            case 11:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null && audioItem.isDownloadable() &&
                     !audioItem.type.isLiveStream()) {
                     // Start the download and play the track once it is ready
                     int requestCode = RequestCodes.nextRequestCode();
                     Playlist itemPlaylist = playlist;
                     String itemTitle = audioItem.title;
                     Intent audioIntent = new Intent("com.zallerel.republik.audio.action.PLAY", null,
                        Audio419936.this, AudioService.class);
                     audioIntent.putExtra("com.zallerel.republik.extra.TRACK_INDEX", trackIndex);
                     audioIntent.putExtra("com.zallerel.republik.extra.PLAYER_TYPE", 0);
                     if (itemPlaylist != null) {
                        audioIntent.putExtra("com.zallerel.republik.extra.PLAYLIST_ID", itemPlaylist.id);
                     }
                     audioIntent.putExtra("com.zallerel.republik.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio419936_PlaylistManager.getActionPrefix());
                     if (itemTitle != null && !itemTitle.isEmpty()) {
                        audioIntent.putExtra("com.zallerel.republik.extra.TITLE", itemTitle);
                     }
                     Intent loadPlaylistIntent = Audio419936_PlaylistManager.createLoadIntent(Audio419936.this, "Audio419936_playlist.json");
                     // A fresh request code per call keeps the PendingIntents of different tracks
                     // apart. PendingIntent matching ignores extras, so the same code and action
                     // with these flags would hand back the earlier PendingIntent, still carrying the
                     // earlier track index.
                     PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(Audio419936.this,
                        RequestCodes.nextRequestCode(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
                     audioIntent.putExtra("com.zallerel.republik.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                     PendingIntent onReadyIntent = PendingIntent.getService(
                        Audio419936.this, requestCode, audioIntent, PendingIntent.FLAG_IMMUTABLE);
                     // A failure to create the PendingIntent shows an error toast, but the event
                     // is still reported as handled.
                     if (onReadyIntent != null) {
                        if (audioCacheService != null) {
                           audioCacheService.download(audioItem.location, false, true,
                              onReadyIntent);
                        } else {
                           Intent intent = new Intent("com.zallerel.republik.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.zallerel.republik.extra.FROM_URI", audioItem.location);
                           intent.putExtra("com.zallerel.republik.extra.AUTOPLAY", true);
                           intent.putExtra("com.zallerel.republik.extra.AUTOPLAY_INTENT", onReadyIntent);
                           startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                     } else {
                        Toast.makeText(Audio419936.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                     return true;
                  }
               }
               break;
            case 19:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedItem(audioItem.location);
                        return true;
                     } else {
                        Intent intent = new Intent("com.zallerel.republik.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zallerel.republik.extra.FROM_URI", audioItem.location);
                        startService(intent);
                        return true;
                     }
                  }
               }
               break;
            case 13:
               if (playlist != null && audioCacheService != null) {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.location);
                     return true;
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Creates managed dialogs. The Activity caches each one by id until removeDialog drops it,
    * while onPrepareDialog runs before every show. Closing the info dialog with OK or cancel
    * clears showingTrackInfo. Cancelling the progress dialog stops the running fetch and clears
    * the pending item, but only when a task is running.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog alert;
      switch (id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field so refreshTrackInfoViews and
            // onSaveInstanceState can reach its children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            alert = dialogBuilder.setCancelable(true)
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
            break;
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            alert = progressDialog;
            break;
         default:
            alert = super.onCreateDialog(id);
            break;
      }
      return alert;
   }

   /**
    * Vertical scroll of the info dialog's description. It is saved with instance state and reset
    * to 0 each time new info is shown.
    */
   int trackInfoScrollY;

   /**
    * Fills the info dialog, but only while showingTrackInfo is true, or starts the fetch behind
    * the progress dialog. A live stream uses MetadataTask unless its location failed last time, an
    * asset uses AssetTrackInfoTask on a file descriptor, and anything else uses UrlTrackInfoTask.
    * With no pending item, the progress dialog is removed on a later handler turn.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_INFO:
            if (showingTrackInfo) {
               refreshTrackInfoViews(this);
            }
            break;

         case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = pendingItem;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  // A stream whose last fetch failed is shown at once with empty metadata, with no
                  // new network request.
                  if (hasNewHtml(item.location)) {
                     this.pendingItem = item;
                     MetadataTask.Listener metadataCallback = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataRetrieved(ShoutcastInfo shoutcastInfo)
                        {
                           showTrackInfo(item, shoutcastInfo);
                        }

                        @Override
                        public void onError(String html, int what) {
                           // Remembers the failing stream so the next info request for it skips
                           // the fetch.
                           lastBadHtml = item.location;
                           showTrackInfo(item, ShoutcastInfo.empty());
                        }
                     };
                     MetadataTask metadataTask = new MetadataTask(metadataCallback);
                     pendingTask = metadataTask;
                     metadataTask.execute(new String[]{item.location});
                  } else {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
                  break;
               }
               this.pendingItem = item;
               TrackInfoListener callback = new TrackInfoListener() {
                  @Override
                  public void onTrackInfo(TrackInfo info)
                  {
                     // A null result is handled like an error, showing the item's own title
                     // through the empty metadata path.
                     if (info == null) {
                        onError(null);
                        return;
                     }
                     // Non-stream results fill artist, album and year from the file's tags, take
                     // the description from the playlist item, and leave the stream status block
                     // empty.
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                     trackInfoTitle = info.title;
                     trackInfoShoutcast = "";
                     trackInfoArtist = info.artist;
                     trackInfoAlbum = info.album;
                     trackInfoYear = info.year;
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(DIALOG_TRACK_INFO);
                  }

                  public void onError(Exception e) {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               };
               if (item.isAsset()) {
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                  pendingTask = assetTask;
                  try {
                     String relativePath = item.location;
                     // Asset paths are resolved against the playlist folder when it has one:
                     // folder "music" with location "a.mp3" opens "music/a.mp3".
                     String folder = playlist.folder;
                     relativePath = (folder != null && !"".equals(folder))
                        ? (folder + "/" + relativePath) : relativePath;
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     pendingTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              showTrackInfo(item, ShoutcastInfo.empty());
                           }
                        });
                     }
                  }
                  break;
               }
               UrlTrackInfoTask remoteTask = new UrlTrackInfoTask(callback);
               pendingTask = remoteTask;
               remoteTask.execute(new String[]{item.location});
            } else {
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               }
            }
            break;
      }
   }

   /**
    * Binds the track info fields into the dialog's view once the dialog has been created: the
    * title, and each row only when its field has text; then the scroll position is restored.
    */
   static void refreshTrackInfoViews(final Audio419936 activity)
   {
      View trackInfoView = activity.trackInfoView;
      String trackInfoTitle = activity.trackInfoTitle;
      String trackInfoArtist = activity.trackInfoArtist;
      String trackInfoAlbum = activity.trackInfoAlbum;
      String trackInfoYear = activity.trackInfoYear;
      String trackInfoShoutcast = activity.trackInfoShoutcast;
      String trackInfoDescription = activity.trackInfoDescription;
      if (trackInfoView != null) {
         TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
         if (titleView != null) {
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
               activity.getString(R.string.track_has_no_title);
            titleView.setText(title);
         }

         View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = trackInfoView.findViewById(R.id.artist_line);
         TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
         if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeader != null) {
               artistHeader.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
               artistView.setText(trackInfoArtist);
               artistView.setVisibility(View.VISIBLE);
            }
         } else {
            if (artistHeader != null) {
               artistHeader.setVisibility(View.GONE);
            }
            if (artistLine != null) {
               artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
               artistView.setVisibility(View.GONE);
            }
         }

         View albumHeader = trackInfoView.findViewById(R.id.album_heading);
         View albumLine = trackInfoView.findViewById(R.id.album_line);
         TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeader != null) {
               albumHeader.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
               albumView.setText(trackInfoAlbum);
               albumView.setVisibility(View.VISIBLE);
            }
         } else {
            if (albumHeader != null) {
               albumHeader.setVisibility(View.GONE);
            }
            if (albumLine != null) {
               albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
               albumView.setVisibility(View.GONE);
            }
         }

         View yearHeader = trackInfoView.findViewById(R.id.year_heading);
         View yearLine = trackInfoView.findViewById(R.id.year_line);
         TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeader != null) {
               yearHeader.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
               yearView.setText(trackInfoYear);
               yearView.setVisibility(View.VISIBLE);
            }
         } else {
            if (yearHeader != null) {
               yearHeader.setVisibility(View.GONE);
            }
            if (yearLine != null) {
               yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
               yearView.setVisibility(View.GONE);
            }
         }

         View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeader != null) {
               shoutcastHeader.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
               shoutcastView.setText(trackInfoShoutcast);
               shoutcastView.setVisibility(View.VISIBLE);
            }
         } else {
            if (shoutcastHeader != null) {
               shoutcastHeader.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
               shoutcastView.setVisibility(View.GONE);
            }
         }

         View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = trackInfoView.findViewById(R.id.description_line);
         TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeader != null) {
               descriptionHeader.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
               descriptionView.setText(trackInfoDescription);
               descriptionView.setVisibility(View.VISIBLE);
               // Scroll is restored only when a description is shown. The scroll is posted so it
               // runs after layout, when the ScrollView knows its content height.
               ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                        scrollView.scrollTo(0, activity.trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if (descriptionHeader != null) {
               descriptionHeader.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
               descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
               descriptionView.setVisibility(View.GONE);
            }
         }
      }
   }

   /**
    * Shows the track info of a stream with its status, as the activity's own metadata callback
    * does.
    */
   static void showTrackInfo(Audio419936 activity, AudioItem item, ShoutcastInfo info)
   {
      activity.showTrackInfo(item, info);
   }

   /**
    * Forgets the track info fetch in flight once its result has arrived, so it is neither saved
    * nor resumed after recreation.
    */
   static void clearTrackInfo(Audio419936 activity)
   {
      activity.pendingTask = null;
      activity.pendingItem = null;
   }

   /**
    * A newly shown track info dialog opens scrolled to the top.
    */
   static void prepareTrackInfoDialog(Audio419936 activity)
   {
      activity.trackInfoScrollY = 0;
   }

   /**
    * Clears the pending fetch at once, then on the handler removes the progress dialog and fills
    * the info fields for display. With stream metadata, the title becomes the item title, a blank
    * line and the song title, and the status block lists online state, listeners, peak, maximum
    * and bitrate. Artist, album and year are always blanked, so those rows are hidden.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               if (info != null && info != ShoutcastInfo.empty()) {
                  String nl = System.getProperty("line.separator");
                  trackInfoTitle = info.getSongTitle().length() > 0
                     ? item.title + nl + nl + info.getSongTitle()
                     : item.title;
                  // A status of 0 reads as offline; any other value reads as online.
                  String status = getString(info.status != 0
                     ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  trackInfoShoutcast = status + nl +
                     getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                     getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                     getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                     getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               hasNewHtml(item.location);
            }
         });
      }
   }

   /**
    * False for a null location and for the location that failed last, which makes the caller skip
    * the fetch.
    */
   private boolean hasNewHtml(String location) {
      return location != null && !location.equals(lastBadHtml);
   }

   /**
    * Requires a bound cache service and a non-empty name, then checks that the file exists at the
    * path the service gives for that name.
    */
   private boolean isCachedFilePresent(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0
         && new File(audioCacheService.getCacheFilePath(fileName)).exists();
   }

   // Hands the loaded playlist to the service, keeping the service's current track selected
   private void updateServicePlaylist(Playlist newPlaylist) {
      // When the service holds a playlist that isEqualTo says differs from ours, the new one is
      // handed over only if isSameAs matches it to the service's playlist; then the service's
      // current track is located in it. The service index is kept if it still points at the
      // playing item; otherwise the item is searched for by identity, then by location. Example:
      // index 3 now holds another track and the playing one sits at 5, so the new playlist selects
      // 5. The player state is copied before the handover.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.validate();
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOf(currentItem.location);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.resumePosition = 0;
      }
   }

   /**
    * Cancels any running fetch and drops the service reference before the base class finishes
    * destruction.
    */
   @Override
   protected void onDestroy() {
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
    * the service is on this playlist.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean playing = isPlaying && isPlaybackActive();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private ImageButton playButton;
   private ImageButton pauseButton;

   private SeekBar seekBar;

   /**
    * The blinker may have left the time label invisible, so stopping it also makes the label
    * visible again.
    */
   private void stopTimeBlink() {
      if (timeBlinker != null && currentTimeView != null) {
         timeBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Shuffle on shows the current icon in the full color; off resets the icon and dims it with
    * secondaryColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null) {
         int color;
         switch (shuffleMode) {
            case SHUFFLE:
               color = defaultColor;
               break;
            case SEQUENTIAL:
            default:
               shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = secondaryColor;
               break;
         }
         shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to both the local and the service playlist. The service playlist is
    * reshuffled only when it does not already share its order with ours, so one shuffle covers
    * both when they do. The mode is saved as PLAYLIST_MODE. Menu calls pass null text, so only
    * taps on the indicator show a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null && servicePlaylist.sharesOrderWith(playlist))) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(shuffleMode);
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the plain repeat icon, both in the full
    * color; OFF shows the plain icon dimmed. The final color filter decides the tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatImage != null) {
         int color;
         switch (repeatMode) {
            case ONE_TRACK:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = defaultColor;
               break;
            case ALL_TRACKS:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = defaultColor;
               break;
            case OFF:
            default:
               repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = secondaryColor;
               break;
         }
         repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Updates the service first, then the local playlist and the indicator, and saves the mode
    * under REPEAT_MODE in the named preferences file.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Reads REPEAT_MODE with OFF as the default. valueOf throws for a stored name that is not a
    * constant. The fallback chain (playlist, then service, then OFF) runs only when no preferences
    * object is returned.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         String repeatModeName = preferences.getString("REPEAT_MODE",
            Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
      }
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Same pattern for PLAYLIST_MODE, defaulting to SEQUENTIAL; the playlist, service and
    * SEQUENTIAL fallbacks apply only without preferences.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
      }
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private SharedPreferences getPrefs() {
      // A named preferences file, separate from the getPreferences(MODE_PRIVATE) file that holds
      // the list position.
      return getSharedPreferences("com.zallerel.republik.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Each run flips the current time label between visible and invisible. It is started while
    * playback is paused and ended through stopTimeBlink.
    */
   private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
      @Override
      public void run()
      {
         if (currentTimeView != null) {
            int visibility = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
            currentTimeView.setVisibility(visibility);
            timeBlinkVisible = !timeBlinkVisible;
         }
      }
   });

   /**
    * Visibility to apply on the next blink; it flips after every run.
    */
   private boolean timeBlinkVisible = false;

   /**
    * Codes 1, 2 and 3 are the sound types used as request codes in
    * requestStoragePermissionThenSet. The stored track is set only on a grant. The pending values
    * are cleared for any code, including ones passed on to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Code 50 returns from the write settings screen. If the grant now exists and a request is
    * pending, the flow continues to the storage permission step; otherwise the pending request is
    * dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
               requestStoragePermissionThenSet(permissionRequestCode, pendingTrackIndex);
            }
         } else {
            // Clear out pending permission request
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * On connection, takes the service from the binder, refreshes the UI and starts the time blink
    * if this playlist is paused. It then reconciles playlists: an empty service gets ours, and a
    * service on the same playlist has its instance adopted here, so both share one index and
    * state. A different playlist is left alone. Pending auto-play runs after that, and the
    * indicators are set from the saved modes.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;

         refreshPlaybackUi();

         if (audioService != null && isPlaybackActive()) {
            AudioService.PlayerState state = audioService.getState();
            if (state == AudioService.PlayerState.Paused) {
               if (timeBlinker != null) {
                  timeBlinker.start();
               }
            }
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               audioService.setResumePlayback(false);
            } else {
               boolean samePlaylist = playlist.isSameAs(servicePlaylist);
               if (samePlaylist) {
                  // From here on, the list and the service work on one shared object, so index
                  // changes made by either are seen by both.
                  playlist = servicePlaylist;
                  audioService.resumePosition = 0;
                  audioService.setResumePlayback(false);
                  // Notify list adapter about dataset changes so that it updates UI from playlist
                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            // Activity was started with request to select new list track and play it?
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         updateShuffleIndicator(getSavedShuffleMode());
         updateRepeatIndicator(getSavedRepeatMode());
      }

      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         serviceBound = false;
      }
   };

   /**
    * Selects the shared cache, loads this screen's own cache file when needed, and starts
    * reconciling the playlist against the cache.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         audioCacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true;

         audioCacheService.selectCache("audio_cache.dat");

         audioCacheService.loadCacheIfNeeded("Audio419936" + "_cache.dat");
         startCacheTask();
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         pendingCallback = null;
      }
   };

   private int displayRotation = -1;

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.zallerel.republik.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.zallerel.republik.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Receives the manager's results. LOADED and EXPANDED replace the playlist, apply the saved
    * modes, pass it to the service and redraw. LOADED also saves it again, refreshes the playback
    * UI and starts the blink if paused. NOT_LOADED falls back to expanding. Only ERROR reaches the
    * status switch, where an expansion error hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.zallerel.republik.Audio419936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced, so it compares the service's playlist with
            // the old one.
            boolean useForService = true;
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               useForService = false;
            }
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            Playlist loadedPlaylist = Audio419936_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updateServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getSavedShuffleMode());
               updateRepeatIndicator(getSavedRepeatMode());
               savePlaylist();
               if (useForService) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
               refreshPlaybackUi();
               if (audioService != null && isPlaybackActive()
                  && audioService.getState() == AudioService.PlayerState.Paused) {
                  if (timeBlinker != null) {
                     timeBlinker.start();
                  }
               }
            }
            return;
         }
         if ("com.zallerel.republik.Audio419936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }
         if ("com.zallerel.republik.Audio419936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean useForService = true;
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               useForService = false;
            }
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            Playlist expandedPlaylist = Audio419936_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updateServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getSavedShuffleMode());
               updateRepeatIndicator(getSavedRepeatMode());
               if (useForService) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
            }
            hideRefreshItem();
            return;
         }
         // PLAYLIST_SAVED fails this test, so only the ERROR action reaches the status switch.
         if (!"com.zallerel.republik.Audio419936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.zallerel.republik.Audio419936.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.zallerel.republik.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch (PlaylistStatus.valueOf(status)) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshItem();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Background pass that brings each track's cache record in line with files on disk and with the
    * service's playback. It returns whether any record changed, and onPostExecute redraws the list
    * only then, and only if the pass was not cancelled. The loop checks isCancelled on every
    * track, so startCacheTask and onStop can stop it early.
    */
   final class PlaylistCacheTask extends AsyncTask<Boolean, Object, Boolean> {

      final Audio419936 activity;

      @Override
      protected void onPostExecute(Boolean changed)
      {
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected Boolean doInBackground(Boolean[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && activity.audioCacheService != null)
         {
            boolean wifiConnected = NetworkUtils.isWifiConnected();
            boolean connected = NetworkUtils.isConnected();

            if (activity.audioService != null) {
               boolean servicePlaylistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service is on another playlist, comparing with an empty item means no
               // track here counts as the current one.
               AudioItem currentItem = servicePlaylistIsCurrent
                  ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {

                     String location = audioItem.location;
                     boolean currentServiceItem = audioItem.isSameTrack(currentItem);

                     if (activity.audioCacheService.hasItem(location))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(location);
                        // A downloaded flag stays only while Wi-Fi is connected and the file
                        // exists; otherwise it is cleared. A DOWNLOADED status without the flag
                        // gets the flag back under those same conditions, or is reset to NONE.
                        if (cacheItem.downloaded) {
                           if (!(wifiConnected && activity.isCachedFilePresent(cacheItem.fileName))) {
                              activity.audioCacheService.setItemFlag(location, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                           if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(location, true);
                           } else {
                              activity.audioCacheService.updateItemStatus(location, CacheItem.Status.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.Status cacheStatus = cacheItem.status;
                        // Queued downloads are enqueued again while any connection exists. A
                        // PLAYING or STREAMING status on a track that is not the service's current
                        // one becomes STOPPED.
                        if (connected && cacheStatus == CacheItem.Status.QUEUED) {
                           if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                              activity.audioCacheService.enqueueDownload(audioItem.location);
                           }
                        } else if ((cacheStatus == CacheItem.Status.PLAYING ||
                           cacheStatus == CacheItem.Status.STREAMING) &&
                           (!servicePlaylistIsCurrent || !currentServiceItem)) {
                           activity.audioCacheService.updateItemStatus(location, CacheItem.Status.STOPPED);
                           changed = true;
                        }
                     }
                     // The current track's status follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused.
                     if (servicePlaylistIsCurrent && currentServiceItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.updateItemStatus(location, CacheItem.Status.STREAMING);
                           } else {
                              activity.audioCacheService.updateItemStatus(location, CacheItem.Status.PLAYING);
                           }
                           changed = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.updateItemStatus(location, CacheItem.Status.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without the playback service, only the file checks run; play states are left as
               // they are.
               int count = activity.playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {

                     String location = audioItem.location;

                     if (activity.audioCacheService.hasItem(location))
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItem(location);
                        if (cacheItem.downloaded) {
                           if (!(wifiConnected && activity.isCachedFilePresent(cacheItem.fileName))) {
                              activity.audioCacheService.setItemFlag(location, false);
                              changed = true;
                           }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                           if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(location, true);
                           } else {
                              activity.audioCacheService.updateItemStatus(location, CacheItem.Status.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }
         return changed;
      }

      PlaylistCacheTask(Audio419936 context)
      {
         activity = context;
      }
   }

   /**
    * The running reconciliation pass. It is cancelled when replaced and in onStop.
    */
   private PlaylistCacheTask cacheTask;

   /**
    * Reconciles the cache records of the playlist's tracks, once the cache service is bound. A
    * run still going for an earlier playlist is cancelled.
    */
   private void startCacheTask()
   {
      if (audioCacheService != null) {
         if (cacheTask != null) {
            cacheTask.cancel(true);
         }
         cacheTask = new PlaylistCacheTask(this);
         cacheTask.execute();
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Mirrors service broadcasts into the control bar, but only while the service plays this
    * playlist. Preparing and Stopped reset the time and buttons, Playing runs a full refresh, and
    * Paused starts the blink; every state change then redraws the list. Now playing text falls
    * back to the placeholder when empty and is blanked after a stop. Error text replaces the
    * title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlaybackActive()) return;

         if ("com.zallerel.republik.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.zallerel.republik.extra.STATE");
            intent.getIntExtra("com.zallerel.republik.extra.PLAYER_TYPE", 0);
            // A missing or unknown state string makes valueOf throw.
            AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
            switch (playerState) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  if (statusText != null &&
                     !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (timeBlinker != null) {
                     timeBlinker.start();
                  }
                  break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.zallerel.republik.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.zallerel.republik.extra.SEEK_POSITION", 0);

               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormat.format(seekPosition));
            }
         } else if ("com.zallerel.republik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingTitle = intent.getStringExtra("com.zallerel.republik.extra.NOW_PLAYING_TEXT");
            if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
               nowPlayingTitle = getString(R.string.no_track);
            } else if (audioService != null) {
               AudioService.PlayerState playbackState = audioService.getState();
               if (playbackState == AudioService.PlayerState.Stopped &&
                  statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingTitle = "";
               }
            }
            setTrackTitle(nowPlayingTitle);
         } else if ("com.zallerel.republik.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.zallerel.republik.broadcast.ERROR".equals(action)) {
            String errorText = intent.getStringExtra("com.zallerel.republik.extra.ERROR_MESSAGE");
            if (errorText != null) {
               setTrackTitle(errorText);
            }
         }
      }
   }

   /**
    * Names audio_main as the layout for this screen.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }
}
