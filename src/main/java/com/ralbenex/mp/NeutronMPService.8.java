package com.ralbenex.mp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataEditor;
import android.media.MediaPlayer;
import android.media.Rating;
import android.media.RemoteControlClient;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import unnamed.BackgroundTask;
import unnamed.BooleanCallback;
import unnamed.PlayerExtension;

public class NeutronMPService extends Service
{
    public static Method reflectedMethod;
    public StateFlags stateFlags;
    public PlayerExtension playerExtension;
    public MediaPlayer mediaPlayer;
    public String mediaPath;
    public TrackStrings trackStrings;
    public ServiceHandler serviceHandler;
    public WeakReference reference = null;
    public final IBinder binder = new LocalBinder();
    public int status = 0;
    public int lastStatus = 0;
    public boolean started = false;
    public long mediaId = 0L;
    public String artist = null;
    public String albumArtist = null;
    public String album = null;
    public String currentTrack = null;
    public int pendingRoute = 0;
    public long duration = 0L;
    public long position = 0L;
    public int queuePosition = 0;
    public boolean paused = false;
    public int selectedIndex = -1;
    public long lastActionTime = 0L;
    public boolean foreground = false;
    public boolean headsetConnected = false;
    public boolean destroyed = false;
    public int retryCount = 0;
    public BackgroundTask backgroundTask = null;
    public boolean initialized = false;
    public String lastPath = null;
    public String lastTitle = null;
    public long startTime = 0L;
    public ActionReceiver actionReceiver = null;
    public StateTracker stateTracker = null;
    public HeadsetBroadcastsHandler headsetReceiver = null;
    public PowerBroadcastHandler powerReceiver = null;
    public RebootShutdownBroadcastHandler rebootReceiver = null;
    public MediaContentObserver contentObserver = null;
    public PlaybackTracker playbackTracker = null;
    public String separator = new String("-");
    public PlaybackStats playbackStats = null;
    public String artworkPath = null;
    public Bitmap artwork = null;
    public ArtworkData artworkData = null;
    public long artworkTime = 0L;
    public int artworkSize = 0;
    public boolean firstStart = true;
    public int updateInterval = 300;
    public final List listeners = new ArrayList<>();
    public int pendingCount = 0;

    public static class QueuedIntent
    {
        public Intent intent;
        public String label;

        public QueuedIntent(Intent intent, String label)
        {
            this.intent = intent;
            this.label = label;
        }
    }

    public class RemoteControlController
    {
        public RemoteControlClient remoteClient = null;

        public PlaybackPositionController positionController = null;
        public RatingController ratingController = null;

        public int transportFlags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
                RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD;

        public RemoteControlController()
        {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(NeutronMPService.getMediaButtonComponent(NeutronMPService.this));
            PendingIntent pendingIntent = MediaIntents.createBroadcast(
                    NeutronMPService.this.getApplicationContext(), intent);
            // With no PendingIntent, remoteClient stays null. registerClient then returns false,
            // and publishMetadata, updatePlaybackState and refreshIfRemote callers must not use
            // this controller, since those methods dereference remoteClient unchecked.
            if (pendingIntent == null)
                return;

            remoteClient = new RemoteControlClient(pendingIntent);
            if (NeutronMP.isSdkAtLeast18())
                positionController = new PlaybackPositionController(remoteClient);
            if (NeutronMP.isSdkAtLeast19())
                ratingController = new RatingController(remoteClient);

            remoteClient.setTransportControlFlags(transportFlags);
        }

        public void applyMetadata(RemoteControlClient.MetadataEditor target)
        {
            putTextMetadata(target);
            putAlbumArt(target);
            putRating(target);
        }

        public void putAlbumArt(RemoteControlClient.MetadataEditor target)
        {
            if (!NeutronMPService.getSettings(NeutronMPService.this).isLockScreenArt())
                return;

            target.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                    NeutronMPService.this.getArtwork());
        }

        public void putTextMetadata(RemoteControlClient.MetadataEditor target)
        {
            target.putString(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, NeutronMPService.this.currentTrack);
            target.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, NeutronMPService.this.album);
            target.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, NeutronMPService.this.artist);
            target.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, NeutronMPService.this.albumArtist);
            target.putLong(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, NeutronMPService.this.duration);
        }

        public void putRating(RemoteControlClient.MetadataEditor target)
        {
            // ratingController is only created from API 19, so both checks guard the same case.
            if (!NeutronMP.isSdkAtLeast19()) return;
            if (ratingController != null)
                ratingController.putRatingValue(target, NeutronMPService.this.pendingRoute);
        }

        public int getPlayState()
        {
            if (NeutronMPService.this.isPlaying()) return RemoteControlClient.PLAYSTATE_PLAYING;
            else return RemoteControlClient.PLAYSTATE_PAUSED;
        }

        /**
         * refreshState wins: when it is true, forceUpdate is ignored and the update is deferred to
         * postDelayedUpdate.
         */
        public void dispatchPlayState(boolean refreshState, boolean forceUpdate)
        {
            if (refreshState)
                NeutronMPService.this.postDelayedUpdate();
            else if (forceUpdate)
                updatePlaybackState();
        }

        public boolean registerClient()
        {
            if (remoteClient == null) return false;
            AudioManager audioManager = (AudioManager)
                    NeutronMPService.this.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
                audioManager.registerRemoteControlClient(remoteClient);
            return true;
        }

        public void unregisterClient()
        {
            if (remoteClient != null)
            {
                AudioManager audioManager = (AudioManager)
                        NeutronMPService.this.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null)
                    audioManager.unregisterRemoteControlClient(remoteClient);
            }
        }

        public void refreshIfReady()
        {
            if (NeutronMPService.getSettings(NeutronMPService.this).isLockScreenArt())
                NeutronMPService.this.postDelayedUpdate();
        }

        public void publishMetadata()
        {
            // editMetadata(true) starts from empty metadata, so every key must be put again on
            // each publish; any key left out is cleared.
            RemoteControlClient.MetadataEditor targetMetadata =
                    remoteClient.editMetadata(true);
            if (targetMetadata == null) return;

            applyMetadata(targetMetadata);
            targetMetadata.apply();

            // Playback state is pushed after apply() so it follows the metadata just published.
            updatePlaybackState();
        }

        public void updatePlaybackState()
        {
            int playState = getPlayState();

            // The three-argument setPlaybackState, with position and speed, only exists from API
            // 18. Older versions get the state alone.
            if (NeutronMP.isSdkAtLeast18() && positionController != null)
            {
                NeutronMPService service = NeutronMPService.this;
                positionController.pushPlaybackState(playState,
                        service.position, service.getVolumeScale());
            }
            else
                remoteClient.setPlaybackState(playState);
        }

        public void setPlaybackPosition(long pos)
        {
            if (NeutronMP.isSdkAtLeast18() && positionController != null)
                positionController.pushPosition(pos);
        }

        public void refreshIfRemote()
        {
            if (!NeutronMP.isSdkAtLeast19()) return;
            NeutronMPService.this.postDelayedUpdate();
        }

        public class PlaybackPositionController
        {
            public PositionGetter positionGetter;
            public PositionUpdater positionUpdater;

            public PlaybackPositionController(RemoteControlClient client)
            {
                // Runs inside the RemoteControlController constructor before
                // setTransportControlFlags, so this flag is included. Setting the flags earlier in
                // that constructor would drop it.
                RemoteControlController.this.transportFlags |=
                        RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;
                client.setOnGetPlaybackPositionListener(positionGetter = new PositionGetter());
                client.setPlaybackPositionUpdateListener(positionUpdater = new PositionUpdater());
            }

            public void pushPlaybackState(int state, long pos, float speed)
            {
                RemoteControlController.this.remoteClient.setPlaybackState(state, pos, speed);
            }

            public void pushPosition(long pos)
            {
                pushPlaybackState(RemoteControlController.this.getPlayState(), pos,
                        NeutronMPService.this.getVolumeScale());
            }

            public class PositionGetter implements RemoteControlClient.OnGetPlaybackPositionListener
            {
                @Override
                public long onGetPlaybackPosition()
                {
                    return NeutronMPService.this.position;
                }
            }

            public class PositionUpdater implements RemoteControlClient.OnPlaybackPositionUpdateListener
            {
                @Override
                public void onPlaybackPositionUpdate(long newPositionValue)
                {
                    // The seek is posted to the service, and the new position is echoed back at
                    // once so the remote display does not wait for playback to catch up.
                    NeutronMPService.this.postTimedCommand(31, 0, newPositionValue);
                    PlaybackPositionController.this.pushPosition(newPositionValue);
                }
            }
        }

        public class RatingController
        {
            public MetadataUpdateListener metadataListener;

            public RatingController(RemoteControlClient client)
            {
                // Like the position flag, this must be added before the outer constructor applies
                // transportFlags.
                RemoteControlController.this.transportFlags |= RemoteControlClient.FLAG_KEY_MEDIA_RATING;
                client.setMetadataUpdateListener(metadataListener = new MetadataUpdateListener());
            }

            public void putRatingValue(RemoteControlClient.MetadataEditor target,
                    int value)
            {
                // pendingRoute is sent as the star count. newStarRating returns null for values
                // outside 0..5, so nothing is written then.
                float stars = value;
                try
                {
                    Rating rating = Rating.newStarRating(Rating.RATING_5_STARS, stars);
                    if (rating == null) return;
                    target.putObject(MediaMetadataEditor.RATING_KEY_BY_USER, rating);
                    // Marking the key editable is what lets a remote controller change the rating
                    // and reach onMetadataUpdate.
                    target.addEditableKey(MediaMetadataEditor.RATING_KEY_BY_USER);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            public class MetadataUpdateListener implements RemoteControlClient.OnMetadataUpdateListener
            {
                @Override
                public void onMetadataUpdate(int key, Object value)
                {
                    if (key != MediaMetadataEditor.RATING_KEY_BY_USER)
                        return;

                    try
                    {
                        Rating rating = (Rating) value;
                        if (rating == null) return;

                        int stars = (int) rating.getStarRating();

                        // getStarRating truncates toward zero (3.7 becomes 3). It returns a
                        // negative value for an unrated rating, which is clamped here to 0, so the
                        // posted value is always 0..5.
                        if (stars > 5)
                            stars = 5;
                        else if (stars < 0) stars = 0;

                        NeutronMPService.this.postCommand(33, stars);
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public class EqualizerController
    {
        public MediaSession session = null;

        public boolean equalizerEnabled = false;
        public boolean ratingsEnabled = false;

        public RemoteVolumeProvider volumeProvider = null;

        public class RemoteVolumeProvider extends VolumeProvider
        {
            public int maxStreamVolume = 100;
            public int currentStreamVolume = 0;

            public RemoteVolumeProvider(int volumeControl,
                    int maxStreamVolume, int currentStreamVolume)
            {
                super(volumeControl, maxStreamVolume, currentStreamVolume);
                // Reads the values back from VolumeProvider so the fields hold what the provider
                // actually stores, replacing the field defaults of 100 and 0.
                this.maxStreamVolume = getMaxVolume();
                this.currentStreamVolume = getCurrentVolume();
            }

            public float getVolumeRatio()
            {
                // The float cast comes before the division; plain int division would give 0 for
                // every volume below the maximum. configureVolume always builds the provider with
                // a maximum of 100.
                return (float) getCurrentVolume() / maxStreamVolume;
            }

            public void commitChanges()
            {
                NeutronMPService.setVolumeState(NeutronMPService.this, currentStreamVolume, maxStreamVolume);
                NeutronMPService.notifyVolumeChanged(NeutronMPService.this, true, true);
                setCurrentVolume(currentStreamVolume);
            }

            // level is given on the service's 0..10000 scale
            public void setLevel(int level)
            {
                setCurrentVolume(
                    currentStreamVolume = level * maxStreamVolume / 10000);
            }

            @Override
            public void onAdjustVolume(int direction)
            {
                // Moves one step per call on the 0..max scale, then clamps. Any other direction,
                // such as ADJUST_SAME, leaves the value unchanged but still commits and
                // republishes it.
                if (direction == AudioManager.ADJUST_RAISE)
                    currentStreamVolume++;
                else if (direction == AudioManager.ADJUST_LOWER)
                    currentStreamVolume--;
                if (currentStreamVolume > maxStreamVolume)
                    currentStreamVolume = maxStreamVolume;
                else if (currentStreamVolume < 0)
                    currentStreamVolume = 0;
                commitChanges();
            }

            @Override
            public void onSetVolumeTo(int value)
            {
                currentStreamVolume = value;
                commitChanges();
            }
        }

        public void adjustVolume(boolean raise)
        {
            volumeProvider.onAdjustVolume(raise ? AudioManager.ADJUST_RAISE :
                    AudioManager.ADJUST_LOWER);
        }

        public class MediaSessionCallback extends MediaSession.Callback
        {
            public NeutronMPMediaButtonHandler mediaButtonHandler =
                    new NeutronMPMediaButtonHandler();

            @Override
            public void onPlay()
            {
                NeutronMPService.postMediaAction(NeutronMPService.this, 1);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras)
            {
                // Goes straight to NeutronMP.playTreeLeaf instead of through postMediaAction.
                NeutronMP.playTreeLeaf(mediaId);
            }

            @Override
            public void onPrepareFromMediaId(String mediaId, Bundle extras)
            {

            }

            @Override
            public void onPause()
            {
                NeutronMPService.postMediaAction(NeutronMPService.this, 0);
            }

            @Override
            public void onSkipToNext()
            {
                NeutronMPService.postMediaAction(NeutronMPService.this, 2);
            }

            @Override
            public void onSkipToPrevious()
            {
                NeutronMPService.postMediaAction(NeutronMPService.this, 3);
            }

            // Each call toggles between pressing and releasing the scan key
            @Override
            public void onFastForward()
            {
                if (!scanToggle)
                {
                    NeutronMPService.postKeyAction(NeutronMPService.this, 19, 1);
                    scanToggle = true;
                }
                else
                {
                    NeutronMPService.postKeyAction(NeutronMPService.this, 19, 0);
                    scanToggle = false;
                }
            }

            /**
             * Shared by onFastForward and onRewind, so the press/release alternation runs across
             * both callbacks, not per key.
             */
            public boolean scanToggle = false;

            @Override
            public boolean onMediaButtonEvent(Intent intent)
            {
                // The handler gets the first chance at the button. If it consumes the event,
                // default dispatch to onPlay, onPause and the other callbacks is skipped.
                if (mediaButtonHandler != null)
                    if (mediaButtonHandler.handleMediaButton(NeutronMPService.this.getApplicationContext(),
                            intent, true)) return true;
                return super.onMediaButtonEvent(intent);
            }

            @Override
            public void onRewind()
            {
                if (!scanToggle)
                {
                    NeutronMPService.postKeyAction(NeutronMPService.this, 20, 1);
                    scanToggle = true;
                }
                else
                {
                    NeutronMPService.postKeyAction(NeutronMPService.this, 20, 0);
                    scanToggle = false;
                }
            }

            @Override
            public void onStop()
            {
                NeutronMPService.postKeyAction(NeutronMPService.this, 0, 0);
            }

            @Override
            public void onSeekTo(long newPositionValue)
            {
                NeutronMPService.this.postTimedCommand(31, 0, newPositionValue);
            }

            @Override
            public void onSetRating(Rating rating)
            {
                if (rating == null) return;

                // Same conversion as the RemoteControlClient listener: truncate, then clamp to
                // 0..5 before posting command 33.
                int stars = (int) rating.getStarRating();

                if (stars > 5)
                    stars = 5;
                else if (stars < 0) stars = 0;

                NeutronMPService.this.postCommand(33, stars);
            }

            @Override
            public void onCustomAction(String action, Bundle extras)
            {
                // Null and unknown actions are ignored. ACTION_UI is not advertised by
                // publishPlaybackState.
                if (action == null) return;
                if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP"))
                    NeutronMPService.cycleLoopMode(NeutronMPService.this);
                else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE"))
                    NeutronMPService.cycleShuffleMode(NeutronMPService.this);
                else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_UI"))
                    NeutronMPService.this.showUi();
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras)
            {
                NeutronMPService.playFromSearch(NeutronMPService.this, null, query, extras);
            }
        }

        public MediaSession.Token getSessionToken()
        {
            if (session != null)
                return session.getSessionToken();
            return null;
        }

        public boolean isButtonEnabled()
        {
            return equalizerEnabled;
        }

        public boolean hasVolumeProvider()
        {
            return volumeProvider != null;
        }

        public void dispatchPlayState(boolean refreshState, boolean forceUpdate)
        {
            if (refreshState)
            {
                NeutronMPService.this.postDelayedUpdate();
                return;
            }
            if (forceUpdate)
                publishState();
        }

        public boolean ensureSession()
        {
            // Returns at once if a session exists. Settings read below, such as the media-button
            // flag, are re-read only after deactivate(true) has released the session.
            if (session != null) return true;

            Context context = NeutronMPService.this.getApplicationContext();

            // equalizerEnabled holds the isMediaButton setting here. It decides both
            // FLAG_HANDLES_MEDIA_BUTTONS and whether a media-button receiver is set.
            equalizerEnabled = NeutronMPService.getSettings(NeutronMPService.this).isMediaButton();
            session = new MediaSession(context, NeutronMPService.class.getSimpleName());
            session.setFlags((equalizerEnabled ? MediaSession.FLAG_HANDLES_MEDIA_BUTTONS : 0) |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            MediaSession.Callback callback = new MediaSessionCallback();
            session.setCallback(callback);

            if (equalizerEnabled)
            {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setComponent(new ComponentName(context, NeutronMPMediaButtonHandler.class));
                PendingIntent pendingIntent = MediaIntents.createBroadcast(context, intent);
                if (pendingIntent == null)
                {
                    // Releases and clears the half-built session, so the next ensureSession call
                    // starts over instead of returning true for it.
                    deactivate(true);
                    return false;
                }
                else
                    session.setMediaButtonReceiver(pendingIntent);
            }

            session.setSessionActivity(NeutronMPService.this.createPendingIntentWithCode(null,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            if (NeutronMP.isSdkAtLeast22())
                enableRatings();

            // The session is made active before configureVolume, which returns early when session
            // is null.
            session.setActive(true);
            configureVolume();

            return true;
        }

        /**
         * Always returns true, including below API 22 where nothing is set.
         */
        public boolean enableRatings()
        {
            if (!NeutronMP.isSdkAtLeast22())
                return true;
            session.setRatingType(Rating.RATING_5_STARS);
            return true;
        }

        /**
         * deactivate(false) only sets the session inactive and keeps it, so activate() can resume
         * it. deactivate(true) also drops the callback and releases it.
         */
        public void deactivate(boolean clearSession)
        {
            if (session != null)
            {
                session.setActive(false);
                if (clearSession)
                {
                    session.setCallback(null);
                    session.release();
                    session = null;
                }
            }
        }

        public void activate()
        {
            if (session != null)
                session.setActive(true);
        }

        public void refreshIfReady()
        {
            if (NeutronMPService.getSettings(NeutronMPService.this).isLockScreenArt())
                NeutronMPService.this.postDelayedUpdate();
        }

        public void publishMetadata()
        {
            // Does nothing without a session; publishPlaybackState checks the same.
            if (session == null) return;
            MediaMetadata.Builder builder = new MediaMetadata.Builder();

            putAllMetadata(builder);

            MediaMetadata metadata = builder.build();
            if (metadata != null)
                session.setMetadata(metadata);

            publishState();
        }

        public void updatePosition(long position)
        {
            publishPlaybackState(position);
        }

        public void putAllMetadata(MediaMetadata.Builder builder)
        {
            putTextMetadata(builder);
            putArtwork(builder);
            putUserRating(builder);
        }

        public void putTextMetadata(MediaMetadata.Builder builder)
        {
            builder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID,
                    Long.toString(NeutronMPService.this.mediaId));
            builder.putString(MediaMetadata.METADATA_KEY_TITLE,
                    NeutronMPService.this.currentTrack);
            builder.putString(MediaMetadata.METADATA_KEY_ALBUM, NeutronMPService.this.album);
            builder.putString(MediaMetadata.METADATA_KEY_ARTIST, NeutronMPService.this.artist);
            builder.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, NeutronMPService.this.albumArtist);
            builder.putLong(MediaMetadata.METADATA_KEY_DURATION, NeutronMPService.this.duration);
        }

        public void putArtwork(MediaMetadata.Builder builder)
        {
            // Artwork is attached only when the lock-screen art setting is on; otherwise both art
            // keys are left out.
            if (!NeutronMPService.getSettings(NeutronMPService.this).isLockScreenArt())
                return;

            builder.putBitmap(MediaMetadata.METADATA_KEY_ART, NeutronMPService.this.getArtwork());
            builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, NeutronMPService.this.getArtwork());
        }

        public void putUserRating(MediaMetadata.Builder builder)
        {
            if (builder == null) return;
            // Uses pendingRoute as the star value, as the RemoteControlClient path does. Values
            // outside 0..5 yield a null rating and no key is put.
            Rating rating = Rating.newStarRating(Rating.RATING_5_STARS,
                    NeutronMPService.this.pendingRoute);
            if (rating != null)
                builder.putRating(MediaMetadata.METADATA_KEY_USER_RATING, rating);
        }

        public void setVolumeLevel(int level)
        {
            volumeProvider.setLevel(level);
        }

        /**
         * While playing, STOP and PAUSE are offered but not PLAY. While paused, PLAY is offered
         * but not STOP or PAUSE. PLAY_PAUSE, seeking, rating and search are offered in both
         * states.
         */
        public final long getActions()
        {
            if (NeutronMPService.this.isPlaying())
                return PlaybackState.ACTION_STOP |
                        PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_REWIND |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_FAST_FORWARD |
                        PlaybackState.ACTION_SET_RATING |
                        PlaybackState.ACTION_SEEK_TO |
                        PlaybackState.ACTION_PLAY_PAUSE |
                        PlaybackState.ACTION_PLAY_FROM_SEARCH;
            return PlaybackState.ACTION_PLAY |
                    PlaybackState.ACTION_REWIND |
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackState.ACTION_SKIP_TO_NEXT |
                    PlaybackState.ACTION_FAST_FORWARD |
                    PlaybackState.ACTION_SET_RATING |
                    PlaybackState.ACTION_SEEK_TO |
                    PlaybackState.ACTION_PLAY_PAUSE |
                    PlaybackState.ACTION_PLAY_FROM_SEARCH;
        }

        public float getVolume()
        {
            return volumeProvider.getVolumeRatio();
        }

        public void configureVolume()
        {
            if (session == null) return;

            // Remembered so that a switch from remote back to local playback re-applies the stored
            // level to local output.
            boolean hadProvider = (volumeProvider != null);

            if (NeutronMP.isOptionEnabled("RemoteVolume"))
            {
                // The provider is built once and kept while the option stays on; later level
                // changes go through setVolumeLevel.
                if (volumeProvider == null)
                {
                    // Converts the service's 0..10000 level to the provider's 0..100 range, for
                    // example 7550 * 100 / 10000 = 75 (truncated).
                    int currentVolume = NeutronMPService.getVolumeLevel(NeutronMPService.this) *
                            100 / 10000;

                    volumeProvider = new RemoteVolumeProvider(
                            VolumeProvider.VOLUME_CONTROL_ABSOLUTE,
                            100, currentVolume);
                    session.setPlaybackToRemote(volumeProvider);
                }
            }
            else
            {
                volumeProvider = null;

                AudioAttributes.Builder audioBuilder = new AudioAttributes.Builder();

                audioBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                audioBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
                audioBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);

                AudioAttributes attributes = audioBuilder.build();
                if (attributes != null)
                    session.setPlaybackToLocal(attributes);

                if (hadProvider)
                {
                    NeutronMPService service = NeutronMPService.this;
                    NeutronMPService.applyVolumeLevel(service, NeutronMPService.getVolumeLevel(service));
                }
            }
        }

        public void publishState()
        {
            publishPlaybackState(NeutronMPService.this.position);
        }

        public void publishPlaybackState(long position)
        {
            if (session == null) return;

            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

            // The third argument is the playback speed the system uses to extrapolate the position
            // between updates.
            stateBuilder.setState(NeutronMPService.this.isPlaying() ?
                    PlaybackState.STATE_PLAYING :
                        PlaybackState.STATE_PAUSED, position, NeutronMPService.this.getVolumeScale());
            stateBuilder.setActions(getActions());

            // These action strings must match the ones checked in onCustomAction.
            stateBuilder.addCustomAction("com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP",
                    "Loop", NeutronMPService.this.getLoopIcon());
            stateBuilder.addCustomAction("com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE",
                    "Shuffle", NeutronMPService.this.getShuffleIcon());

            PlaybackState playbackState = stateBuilder.build();
            if (playbackState != null)
                session.setPlaybackState(playbackState);
        }

        public void requestRefresh()
        {
            NeutronMPService.this.postDelayedUpdate();
        }
    }

    public class BatteryStateMonitor
    {
        public boolean charging = false;

        public BatteryStateMonitor(Context context)
        {
            refresh(context, true);
        }

        public void refresh(Context context, boolean forced)
        {
            boolean isCharging = NeutronMP.isScreenOnCompat(context);

            // The constructor forces the first call so the initial flag is always sent. After
            // that, sendHandlerFlag runs only when the value changes.
            if (!forced && isCharging == charging)
                return;

            charging = isCharging;

            if (isCharging) NeutronMPService.this.sendHandlerFlag(true);
            else NeutronMPService.this.sendHandlerFlag(false);
        }
    }

    public class PowerBroadcastHandler extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null) return;
            String action = intent.getAction();
            if (action == null) return;

            // Other actions are ignored; only connect and disconnect post a pause action, with
            // true and false.
            if (action.equals(Intent.ACTION_POWER_CONNECTED))
                NeutronMPService.this.postPauseAction(true);
            else if (action.equals(Intent.ACTION_POWER_DISCONNECTED))
                NeutronMPService.this.postPauseAction(false);
        }
    }

    public class RebootShutdownBroadcastHandler extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is not compared; every broadcast this receiver gets takes the same path.
            intent.getAction();

            NeutronMPCore handler = NeutronMPService.this.getCore();

            // Without a core, the service falls back to scheduleSleepTimer(4).
            if (handler != null)
                handler.postFinish(true);
            else
                NeutronMPService.this.scheduleSleepTimer(4);
        }
    }

    public class MediaContentObserver extends ContentObserver
    {
        public MediaContentObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications()
        {
            return super.deliverSelfNotifications();
        }

        // Coalesces bursts of changes into one delayed message
        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            if (NeutronMPService.shouldIgnoreContentChanges(NeutronMPService.this))
                return;
            // Removing the pending message before re-sending restarts the 250 ms wait on each
            // change. A steady stream of changes faster than that keeps postponing message 46.
            NeutronMPService.this.serviceHandler.removeMessages(46);
            NeutronMPService.this.serviceHandler.sendEmptyMessageDelayed(46, 250L);
        }
    }

    public static class PlaybackStats
    {
        public int sampleRate;
        public int channels;
        public int bitsPerSample;
        public int bitrate;
        public int format;
        public int bufferSize;
        public int latency;
        public long totalBytes;
        public long totalTime;
    }

    public static class ArtworkData
    {
        public String key;
        public byte[] data;
    }

    public enum NotificationState
    {
        NOTIFICATION__NONE,
        NOTIFICATION__IDLE,
        NOTIFICATION__ACTIVE
    }

    /**
     * Every message is forwarded to handleServiceMessage on the looper given here, including the
     * delayed 46 sent by MediaContentObserver.
     */
    public class ServiceHandler extends Handler
    {
        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message message)
        {
            NeutronMPService.handleServiceMessage(NeutronMPService.this, message);
        }
    }

    public static class StateFlags
    {
        public boolean first;
        public boolean second;
        public long firstTime;
        public long secondTime;
    }

    public class UriRequestQueue
    {
        public int count = 0;
        public final ArrayList uris = MediaUriHelper.listUris(NeutronMPService.this,
                MediaIntents.collectionFor(MediaIntents.MediaKind.MUSIC));
        public final Iterator iterator = uris.iterator();

        // Hands the next URI over; an empty list is handled once with null
        public void requestNext()
        {
            // count is still 0 on the first call, so that call always goes through, even when the
            // list is empty. After that, running out of items ends the queue. With two URIs, calls
            // one and two hand them over and call three runs finishUriRequests.
            if (count > 0 && !iterator.hasNext())
            {
                NeutronMPService.this.finishUriRequests();
                return;
            }
            count++;
            // The isEmpty check keeps iterator.next() from being called on an empty list, where it
            // would throw NoSuchElementException; requestUri gets null instead.
            MediaUriHelper.requestUri(NeutronMPService.this, !uris.isEmpty() ? (Uri) iterator.next() : null);
        }
    }

    public class ResultCallback implements BooleanCallback
    {
        @Override
        public void onResult(boolean success)
        {
            // Failure calls onCallbackFailure(false) and returns, so onCallbackSuccess runs only
            // when success is true.
            if (!success)
            {
                NeutronMPService.this.onCallbackFailure(false);
                return;
            }
            NeutronMPService.this.onCallbackSuccess();
        }
    }

    public static class TrackStrings
    {
        public String first;
        public String second;
        public String third;
    }
}
