/*
 * Serves the platform media browser. Approved clients such as the system UI get a browse root, and
 * each requested node is filled from NeutronMP.browseTreeLeaf with browsable or playable items
 * whose ids encode their path. A static weak reference records the currently registered instance.
 * ensureService, called from onGetRoot, registers this instance and then either starts the player
 * service (setting pendingPlayback) or takes the running player's session token. onDestroy reports
 * the disconnect back to the player service, and lastAccessTime holds the time of the latest root
 * or children request.
 */
package com.ralbenex.mp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaDescription;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.IBinder;
import android.service.media.MediaBrowserService;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class NeutronMPMediaBrowserService extends MediaBrowserService {
    /**
     * One node of the browse tree: group nodes become browsable folders and all others become
     * playable entries. The id it gets in the browser is built from its own id plus its parent's
     * id.
     */
    public class MlibItem {
        String id;
        boolean group;
        String title;
        String subtitle;
        String icon;

        /**
         * Appends this id to the parent path with a ';' separator unless the parent already ends
         * with '|'. For example, id "5" under "root" gives "root;5", while under "a|" it gives
         * "a|5". parentId must be non-empty or charAt throws.
         */
        private String getNewGroupId(StringBuilder tmp, String parentId) {
            tmp.append(parentId);
            if (parentId.charAt(parentId.length() - 1) != '|')
                tmp.append(";");
            tmp.append(id);
            return tmp.toString();
        }

        /**
         * Playable ids put the item first and the parent after '!', so id "7" under "root;5"
         * becomes "7!root;5".
         */
        private String getNewItemId(StringBuilder tmp, String parentId) {
            tmp.append(id);
            tmp.append("!");
            tmp.append(parentId);
            return tmp.toString();
        }
        
        public String getNewId(StringBuilder tmp, String parentId) {
            // The same builder is reused for every item in an addItems loop, so it is emptied
            // before each id is written.
            tmp.setLength(0);
            if (group)
                return getNewGroupId(tmp, parentId);
            return getNewItemId(tmp, parentId);
        }

        public int getType() {
            if (group) 
                return MediaBrowser.MediaItem.FLAG_BROWSABLE;
            return MediaBrowser.MediaItem.FLAG_PLAYABLE;
        }
    }
    /**
     * Guards serviceRef; the reference is weak, so registering a service does not keep a destroyed
     * one reachable.
     */
    public static Object lock = new Object();

    public static WeakReference<NeutronMPMediaBrowserService> serviceRef;
    /**
     * Set when ensureService had to start the player service. It is cleared by the first system UI
     * root request and handed to the player service on destroy.
     */
    public boolean pendingPlayback = false;

    /**
     * Stays zero until the first root or children request, which is how isActive tells whether any
     * client has used the browser.
     */
    public long lastAccessTime = 0;

    public static NeutronMPMediaBrowserService getInstance() {
        synchronized (lock) {
            if (serviceRef != null)
                return serviceRef.get();
        }
        return null;
    }

    /**
     * Clears any earlier reference before wrapping the new value. Passing null stores a reference
     * whose get() is null, so getInstance then returns null.
     */
    public static void setInstance(NeutronMPMediaBrowserService value) {
        synchronized (lock) {
            if (serviceRef != null) {
                serviceRef.clear();
                serviceRef = null;
            }
            serviceRef = new WeakReference<NeutronMPMediaBrowserService>(value);
        }
    }

    public void addMediaItem(MediaDescription.Builder mdb,
                             ArrayList<MediaBrowser.MediaItem> out, String id, MlibItem item) {
        out.add(new MediaBrowser.MediaItem(
                buildDescription(mdb, id, item), item.getType()));
    }

    /**
     * Only three fixed package names get the real root; the uid is not consulted.
     */
    public final boolean isAllowedPackage(String pkg, int uid) {
        if (TextUtils.equals(pkg, "com.android.systemui"))
            return true;
        if (TextUtils.equals(pkg, "com.google.android.projection.gearhead"))
            return true;
        if (TextUtils.equals(pkg, "com.google.android.carassistant"))
            return true;
        return false;
    }

    /**
     * If the player has no session yet, nothing is set and this service keeps running. A Throwable
     * from either call stops the service instead.
     */
    public void applySessionToken(NeutronMPService svc) {
        try {
            if (svc.getMediaSession() != null)
                setSessionToken(svc.getMediaSession().getSessionToken());
        } catch (Throwable e) {
            e.printStackTrace();
            // no session token - no service
            stopSelf();
            return;
        }
    }

    /**
     * Fills startOut with the children of parentId. Null arguments or a null leaf array leave
     * startOut unchanged.
     */
    public final void loadChildren(String parentId, ArrayList<MediaBrowser.MediaItem> startOut) {
        if (parentId == null || startOut == null)
            return;
        lastAccessTime = NeutronMP.now();
        MlibItem items[] = (MlibItem[])NeutronMP.browseTreeLeaf(parentId);
        if (items != null) {
            // If building failed partway (for example while decoding icon files), the partial list
            // is discarded, a collection is requested, and the build is tried once more. The
            // second result is not checked.
            if (!addItems(items, parentId, startOut)) {
                startOut.clear();
                System.gc();
                addItems(items, parentId, startOut);
            }
        }
    }

    public boolean isActive() {
        return lastAccessTime != 0;
    }

    /**
     * Subtitle and icon are reset to null when absent because the builder is shared; otherwise the
     * previous item's values would carry over. Icons are decoded from their file path on every
     * call.
     */
    public MediaDescription buildDescription(MediaDescription.Builder mdb, String id, MlibItem item) {
        mdb.setMediaId(id);
        mdb.setTitle(item.title);

        if (item.subtitle != null && item.subtitle.length() != 0)
            mdb.setSubtitle(item.subtitle);
        else
            mdb.setSubtitle(null);

        if (item.icon != null && item.icon.length() != 0)
            mdb.setIconBitmap(BitmapFactory.decodeFile(item.icon));
        else
            mdb.setIconBitmap(null);

        return mdb.build();
    }

    public void notifyRootChanged() {
        notifyChildrenChanged("root");
    }

    /**
     * Returns false if any Throwable escapes, leaving the items added before the failure in out.
     * Null array entries are skipped.
     */
    public boolean addItems(MlibItem[] items, String parentId, ArrayList<MediaBrowser.MediaItem> out) {
        try {
            MediaDescription.Builder mdb = new MediaDescription.Builder();
            StringBuilder tmp = new StringBuilder();
            for (MlibItem item : items) {
                if (item != null)
                    addMediaItem(mdb, out, item.getNewId(tmp, parentId), item);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called on every root request but does its work only while this instance is not the
     * registered one. It registers, then either starts the player or, if the player runs, takes
     * its session token and marks the browser connected.
     */
    public final void ensureService() {

        if (this == getInstance())
            return;
        
        setInstance(this);

        NeutronMPService svc = NeutronMP.getService();
        if (svc == null) {
            // The player service is created on this thread once this call returns; when its
            // engine session starts it hands this browser the session token.
            NeutronMPService.startFromMediaBrowser(this);
            pendingPlayback = true;
        } else {
            if (svc.isMediaBrowserEnabled()) {
                applySessionToken(svc);
                // On a television the core's UI is marked inactive once a browser connects.
                if (NeutronMP.isTelevision(this)) {
                    NeutronMPCore core = svc.getCore();
                    if (core != null)
                        core.setUiActive(false);
                }
                svc.setMediaBrowserConnected(true, false);
            } else {
                // If the running player has the media browser disabled, this service unregisters
                // itself and stops.
                setInstance(null);
                shutdown();
            }
        }
    }

    public void shutdown() {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent == null)
            return null;
        // Only the standard media browser bind action gets a binder; any other intent gets null.
        if (MediaBrowserService.SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only the registered instance reports the disconnect, so destroying a stale instance
        // cannot clear a newer registration.
        if (getInstance() == this) {
            NeutronMPService svc = NeutronMP.getService();
            if (svc != null)
                svc.setMediaBrowserConnected(false, pendingPlayback);
            setInstance(null);
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Disallowed clients still connect, but they get "root_empty", whose children are always
        // an empty list.
        if (!isAllowedPackage(clientPackageName, clientUid))
            return new BrowserRoot("root_empty", null);

        ensureService();

        // The system UI's first root request after this browser started the player is forwarded
        // once to the player service.
        if (pendingPlayback && 
            TextUtils.equals(clientPackageName, "com.android.systemui")) {

            pendingPlayback = false;

            NeutronMPService svc = NeutronMP.getService();
            if (svc != null)
                svc.onSystemUiConnected();
        }

        lastAccessTime = NeutronMP.now();

        Bundle extras = new Bundle();
        // Advertises search support through the standard root extra.
        extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
        return new BrowserRoot("root", extras);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<android.media.browse.MediaBrowser.MediaItem>> result) {
        ArrayList<MediaBrowser.MediaItem> out = new ArrayList<MediaBrowser.MediaItem>();

        // "root_empty" is never looked up, so disallowed clients see nothing.
        if (!TextUtils.equals("root_empty", parentId))
            loadChildren(parentId, out);

        // The list is sent even when loading failed, so the client always receives a result,
        // possibly empty.
        try {
            result.sendResult(out);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
