/*
 * Reports the phone's audio situation as JSON and acts on it: Bluetooth pairing, connection and
 * discovery, music-stream volume and mute, the current output route, and the media session that is
 * playing. The constructor requests the A2DP and HEADSET profile proxies, which arrive later
 * through a listener. Until they arrive, connection checks rely on a reflective fallback, and
 * setConnected has nothing to call. state() builds the full snapshot by calling currentOutput,
 * devices and media in turn. media() also drives a cover-art pipeline whose fields are shared with
 * one background executor, and a per-track key guards every late write. Discovery results collect
 * in found, which is cleared at each startScan and locked on its own monitor.
 */
package it.calvifen.app;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audio sul telefono Android: dispositivi Bluetooth accoppiati
 * (connetti/disconnetti via API nascoste), volume e mute dello stream
 * musicale, dove l'audio sta andando e che cosa sta suonando.
 */
class PhoneAudio {
    final Context ctx;
    final AudioManager am;
    final BluetoothAdapter adapter;
    final Store store;
    /**
     * Written by the ServiceListener callbacks and read by every Bluetooth method, hence volatile;
     * null means the proxy is not bound, and each user checks for that.
     */
    volatile BluetoothA2dp a2dp;
    volatile BluetoothHeadset headset;
    /**
     * Non-null while a discovery receiver is registered; scanning() reports exactly this.
     */
    private BroadcastReceiver scanRx;
    /**
     * Keyed by address, so a device reported twice in one discovery replaces its entry but keeps
     * its first-seen position; every access is inside synchronized (found).
     */
    final Map<String, JSONObject> found = new LinkedHashMap<>();

    /**
     * The adapter is null when the Bluetooth service is absent, and every Bluetooth method tests
     * that first. Binding here can be skipped for lack of permission, which is why devices() calls
     * bindProfiles again.
     */
    PhoneAudio(Context c) {
        ctx = c.getApplicationContext();
        am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        store = new Store(ctx);
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bm != null ? bm.getAdapter() : null;
        bindProfiles();
    }

    /**
     * Requests only the proxies whose field is still null, so later calls are cheap once both are
     * bound; a call made before an earlier request's callback arrives asks again. On
     * SecurityException the fields simply stay null.
     */
    void bindProfiles() {
        if (adapter == null || !hasBtPermission()) return;
        try {
            if (a2dp == null)
                adapter.getProfileProxy(ctx, listener, BluetoothProfile.A2DP);
            if (headset == null)
                adapter.getProfileProxy(ctx, listener, BluetoothProfile.HEADSET);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Dispatches on the profile id to cast and store the proxy; on disconnection the field goes
     * back to null so the next bindProfiles requests it again.
     */
    private final BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) a2dp = (BluetoothA2dp) proxy;
            else if (profile == BluetoothProfile.HEADSET) headset = (BluetoothHeadset) proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) a2dp = null;
            else if (profile == BluetoothProfile.HEADSET) headset = null;
        }
    };

    /** Da Android 12 in poi serve il permesso esplicito CONNECT. */
    boolean hasBtPermission() {
        // Below API 31 no runtime check is made and the result is always true.
        return Build.VERSION.SDK_INT < 31
                || ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * False both with no adapter and when the platform refuses the query with SecurityException.
     */
    boolean btOn() {
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Stato completo dell'audio del telefono. */
    JSONObject state() {
        // Everything sits in one try, so an exception at any step leaves the later keys missing
        // and the partial object is still returned.
        JSONObject o = new JSONObject();
        try {
            o.put("bt_supported", adapter != null);
            o.put("bt_perm", hasBtPermission());
            o.put("bt_on", btOn());
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Converts the stream's own scale to a percentage, e.g. cur 7 of max 15 gives
            // round(46.67) = 47; a zero max yields 0 instead of dividing by zero.
            o.put("volume", max > 0 ? Math.round(cur * 100f / max) : 0);
            o.put("muted", am.isStreamMute(AudioManager.STREAM_MUSIC));
            o.put("output", currentOutput());
            o.put("devices", devices());
            boolean ma = mediaAccess();
            o.put("media_access", ma);
            o.put("media", ma ? media() : JSONObject.NULL);
        } catch (Exception ignored) {
        }
        return o;
    }

    /** Dove sta andando l'audio musicale adesso (priorità BT > cuffie > telefono). */
    JSONObject currentOutput() throws Exception {
        // Ranks outputs as Bluetooth 0, wired or USB 1, built-in speaker 5, skipping all other
        // types. The strict comparison keeps the first device of the best rank: with [speaker,
        // A2DP] the A2DP device wins.
        AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        int best = 99;
        AudioDeviceInfo chosen = null;
        String type = "speaker";
        for (AudioDeviceInfo d : outs) {
            int t = d.getType();
            int rank;
            String ty;
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || t == AudioDeviceInfo.TYPE_BLE_HEADSET
                    || t == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
                rank = 0;
                ty = "bluetooth";
            } else if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || t == AudioDeviceInfo.TYPE_USB_HEADSET
                    || t == AudioDeviceInfo.TYPE_USB_DEVICE) {
                rank = 1;
                ty = "wired";
            } else if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                rank = 5;
                ty = "speaker";
            } else continue;
            if (rank < best) {
                best = rank;
                chosen = d;
                type = ty;
            }
        }
        JSONObject out = new JSONObject();
        // Reached when no output of a ranked type is listed.
        if (chosen == null) {
            out.put("name", "Telefono");
            out.put("type", "speaker");
            return out;
        }
        String name = String.valueOf(chosen.getProductName());
        // The built-in speaker's product name is replaced by a fixed label.
        if (type.equals("speaker")) name = "Altoparlante del telefono";
        out.put("name", name);
        out.put("type", type);
        // The address is uppercased to match the format BluetoothDevice.getAddress uses; it is
        // only read from API 28 on.
        if (type.equals("bluetooth") && Build.VERSION.SDK_INT >= 28
                && chosen.getAddress() != null)
            out.put("address", chosen.getAddress().toUpperCase());
        return out;
    }

    /** I dispositivi oggi connessi via A2DP/HEADSET. */
    List<BluetoothDevice> connected() {
        // Union of both proxies' lists, A2DP entries first, with duplicates dropped by
        // BluetoothDevice equality. An unbound proxy contributes nothing, and a SecurityException
        // keeps whatever was gathered before it.
        List<BluetoothDevice> all = new ArrayList<>();
        try {
            if (a2dp != null) all.addAll(a2dp.getConnectedDevices());
            if (headset != null) {
                for (BluetoothDevice d : headset.getConnectedDevices())
                    if (!all.contains(d)) all.add(d);
            }
        } catch (SecurityException ignored) {
        }
        return all;
    }

    /**
     * Calls the hidden isConnected method; any failure, including a missing method, a denied call
     * or a null result, yields false.
     */
    static boolean reflectConnected(BluetoothDevice d) {
        try {
            return (Boolean) BluetoothDevice.class.getMethod("isConnected").invoke(d);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls the hidden getBatteryLevel; values outside 0..100 and any reflection failure both
     * become -1, so 80 stays 80 while -1 or 255 become -1.
     */
    static int battery(BluetoothDevice d) {
        try {
            int v = (Integer) BluetoothDevice.class.getMethod("getBatteryLevel").invoke(d);
            return (v >= 0 && v <= 100) ? v : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Cuffia, altoparlante, autoradio o audio generico. */
    static boolean isAudio(String kind) {
        // True for the four audio labels that kind() can return; "computer", "phone" and "other"
        // give false.
        return "speaker".equals(kind) || "headphones".equals(kind)
                || "audio".equals(kind) || "car".equals(kind);
    }

    /** Nome scelto dall'utente per il dispositivo, o quello Bluetooth, o l'indirizzo. */
    static String displayName(Store st, BluetoothDevice d) {
        // Order: stored nickname, then the alias on API 30+ or the name below it, then the name if
        // the alias was null, then the address. A SecurityException skips straight to the address.
        String nick = st.nickname(d.getAddress());
        if (nick != null) return nick;
        String n = null;
        try {
            n = Build.VERSION.SDK_INT >= 30 ? d.getAlias() : d.getName();
            if (n == null) n = d.getName();
        } catch (SecurityException ignored) {
        }
        return n != null ? n : d.getAddress();
    }

    /** Connesso adesso? (A2DP/HEADSET elencati, con il riflesso come rete di sicurezza). */
    boolean isConnected(BluetoothDevice d) {
        // The profile lists come first; the reflective check also covers devices connected before
        // the proxies were bound.
        return connected().contains(d) || reflectConnected(d);
    }

    /** Genere grossolano dal device class Bluetooth. */
    static String kind(BluetoothClass bc) {
        // For audio/video devices the full class picks headphones, speaker or car, else "audio".
        // Other majors still count as "audio" if they advertise the AUDIO or RENDER service, e.g.
        // a peripheral with RENDER. A null class gives "other".
        if (bc == null) return "other";
        int major = bc.getMajorDeviceClass();
        if (major == BluetoothClass.Device.Major.AUDIO_VIDEO) {
            int minor = bc.getDeviceClass();
            if (minor == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                    || minor == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                    || minor == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)
                return "headphones";
            if (minor == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER
                    || minor == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO
                    || minor == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO)
                return "speaker";
            if (minor == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)
                return "car";
            return "audio";
        }
        if (major == BluetoothClass.Device.Major.COMPUTER) return "computer";
        if (major == BluetoothClass.Device.Major.PHONE) return "phone";
        if (bc.hasService(BluetoothClass.Service.AUDIO)
                || bc.hasService(BluetoothClass.Service.RENDER))
            return "audio";
        return "other";
    }

    /** Dispositivi accoppiati, con nome e stato di connessione. */
    JSONArray devices() throws Exception {
        JSONArray arr = new JSONArray();
        // Returns an empty array when there is no adapter, no connect permission or Bluetooth is
        // off.
        if (adapter == null || !hasBtPermission() || !btOn()) return arr;
        bindProfiles();
        Set<BluetoothDevice> bonded;
        try {
            bonded = adapter.getBondedDevices();
        } catch (SecurityException e) {
            return arr;
        }
        // Taken once per call, so the proxies are queried once rather than once per bonded device.
        List<BluetoothDevice> live = connected();
        for (BluetoothDevice d : bonded) {
            JSONObject o = new JSONObject();
            String name = null;
            try {
                // Same name fallback as displayName, but without the nickname, which is reported
                // separately.
                name = Build.VERSION.SDK_INT >= 30 ? d.getAlias() : d.getName();
                if (name == null) name = d.getName();
            } catch (SecurityException ignored) {
            }
            boolean conn = live.contains(d) || reflectConnected(d);
            o.put("address", d.getAddress());
            o.put("name", name != null ? name : d.getAddress());
            Object nick = store.nickname(d.getAddress());
            o.put("nickname", nick != null ? nick : JSONObject.NULL);
            // Calls equals on the device address, so a null favorite simply gives false.
            o.put("favorite", d.getAddress().equals(store.favorite()));
            o.put("kind", kind(d.getBluetoothClass()));
            o.put("connected", conn);
            // Battery and playing state are only queried for connected devices; playing also needs
            // the A2DP proxy.
            o.put("battery", conn ? battery(d) : -1);
            boolean playing = false;
            if (conn) {
                try {
                    playing = a2dp != null && a2dp.isA2dpPlaying(d);
                } catch (SecurityException ignored) {
                }
            }
            o.put("playing", playing);
            arr.put(o);
        }
        return arr;
    }

    /** Permesso per la scansione: Android 12+ ha BLUETOOTH_SCAN, sotto serve la posizione. */
    boolean hasScanPermission() {
        if (Build.VERSION.SDK_INT >= 31)
            return ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
        return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Scansione dei dispositivi "in ascolto": avvisa dopo ogni novità trovata. */
    boolean startScan(final Runnable onChange) {
        // Needs an adapter, the connect and scan permissions, and Bluetooth on. stopScan first
        // unregisters any previous receiver and cancels its discovery, and clearing found makes
        // the results belong to this scan only.
        if (adapter == null || !hasBtPermission() || !hasScanPermission() || !btOn()) return false;
        stopScan();
        synchronized (found) {
            found.clear();
        }
        scanRx = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Bonded devices are dropped because devices() already lists them. The early
                // returns also skip onChange, so it runs only for a stored device or after a
                // swallowed JSON failure.
                if (BluetoothDevice.ACTION_FOUND.equals(i.getAction())) {
                    BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (d == null) return;
                    try {
                        if (d.getBondState() == BluetoothDevice.BOND_BONDED) return;
                        String name = d.getName();
                        if (name == null || name.isEmpty()) return; // niente MAC "grezzi"
                        JSONObject o = new JSONObject();
                        o.put("address", d.getAddress());
                        o.put("name", name);
                        o.put("kind", kind(d.getBluetoothClass()));
                        synchronized (found) {
                            found.put(d.getAddress(), o);
                        }
                    } catch (Exception ignored) {
                    }
                    onChange.run();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(i.getAction())) {
                    // Unregisters from inside its own onReceive before notifying, so the listener
                    // already sees scanning() as false.
                    stopScan();
                    onChange.run();
                }
            }
        };
        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // From API 33 registerReceiver takes an export flag, passed here as RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT >= 33)
            ctx.registerReceiver(scanRx, f, Context.RECEIVER_EXPORTED);
        else
            ctx.registerReceiver(scanRx, f);
        try {
            // The result is startDiscovery's own; on SecurityException the receiver is removed
            // again and false is returned.
            return adapter.startDiscovery();
        } catch (SecurityException e) {
            stopScan();
            return false;
        }
    }

    boolean scanning() {
        return scanRx != null;
    }

    /**
     * Can be called repeatedly: the receiver is unregistered only once, and failures there are
     * ignored. Discovery is cancelled whenever scan permission is present, even if no receiver was
     * registered.
     */
    void stopScan() {
        if (scanRx != null) {
            try {
                ctx.unregisterReceiver(scanRx);
            } catch (Exception ignored) {
            }
            scanRx = null;
        }
        try {
            if (adapter != null && hasScanPermission()) adapter.cancelDiscovery();
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Copies the current entries into a new array under the lock, in first-seen order.
     */
    JSONArray scanResults() {
        JSONArray arr = new JSONArray();
        synchronized (found) {
            for (JSONObject o : found.values()) arr.put(o);
        }
        return arr;
    }

    /** Avvia l'accoppiamento. */
    boolean pair(String address) {
        try {
            // Discovery is stopped before bonding begins. createBond only starts the process, so
            // true means it started; a malformed address or null adapter also ends here as false.
            stopScan();
            BluetoothDevice d = adapter.getRemoteDevice(address);
            return d.createBond();
        } catch (Exception e) {
            return false;
        }
    }

    /** Rimuove l'accoppiamento (via riflessione, API nascosta). */
    boolean unpair(String address) {
        // Calls the hidden removeBond; true only when it returns Boolean.TRUE.
        try {
            BluetoothDevice d = adapter.getRemoteDevice(address);
            Method m = d.getClass().getMethod("removeBond");
            Object r = m.invoke(d);
            return Boolean.TRUE.equals(r);
        } catch (Exception e) {
            return false;
        }
    }

    /** Connette o disconnette il dispositivo dai profili audio. */
    boolean setConnected(String address, boolean on) {
        // Calls the hidden connect or disconnect(BluetoothDevice) on each bound proxy and returns
        // true if at least one accepted. With neither proxy bound, or a malformed address, the
        // result is false.
        if (adapter == null || !hasBtPermission()) return false;
        BluetoothDevice dev;
        try {
            dev = adapter.getRemoteDevice(address);
        } catch (Exception e) {
            return false;
        }
        boolean any = false;
        BluetoothProfile[] profs = {a2dp, headset};
        for (BluetoothProfile p : profs) {
            if (p == null) continue;
            try {
                Method m = p.getClass().getMethod(on ? "connect" : "disconnect",
                        BluetoothDevice.class);
                Object r = m.invoke(p, dev);
                if (Boolean.TRUE.equals(r)) any = true;
            } catch (Exception ignored) {
            }
        }
        return any;
    }

    /** Volume musica 0..100 (mappato sulla scala di Android). */
    void setVolume(int pct) {
        // Clamps to 0..100, then scales and rounds: with max 15, pct 50 gives round(7.5) = 8 and
        // pct 150 gives 15. Reading back 8 of 15 in state() reports 53, not 50.
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int v = Math.round(Math.max(0, Math.min(100, pct)) * max / 100f);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
    }

    /** Mute/unmute dello stream musicale (senza mostrare la barra). */
    void toggleMute() {
        // Flips the state that state() reads back through isStreamMute.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0);
    }

    // ---- Quello che sta suonando: dalle sessioni multimediali di sistema ----

    boolean mediaAccess() {
        // Checks whether this package appears anywhere in the secure setting listing enabled
        // notification listeners, which getActiveSessions below depends on. The test is a plain
        // substring match on the package name.
        String enabled = Settings.Secure.getString(ctx.getContentResolver(),
                "enabled_notification_listeners");
        return enabled != null && enabled.contains(ctx.getPackageName());
    }

    MediaController controller() {
        // Returns null without access, with no sessions, or on SecurityException. Otherwise it
        // returns the first session in STATE_PLAYING, else the first one listed.
        if (!mediaAccess()) return null;
        try {
            MediaSessionManager msm = (MediaSessionManager)
                    ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> sessions = msm.getActiveSessions(
                    new ComponentName(ctx, MediaListener.class));
            if (sessions == null || sessions.isEmpty()) return null;
            for (MediaController c : sessions) {
                PlaybackState ps = c.getPlaybackState();
                if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) return c;
            }
            return sessions.get(0);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Returns null when no session is reachable. Text fields default to "", times are converted
     * from milliseconds to seconds, and can_* flags come from the playback action bits.
     */
    JSONObject media() throws Exception {
        MediaController c = controller();
        if (c == null) return null;
        JSONObject o = new JSONObject();
        MediaMetadata md = c.getMetadata();
        PlaybackState ps = c.getPlaybackState();
        String pkg = c.getPackageName();
        String app = pkg;
        try {
            PackageManager pm = ctx.getPackageManager();
            // Falls back to the package name when the label cannot be resolved.
            app = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception ignored) {
        }
        String title = md != null ? md.getString(MediaMetadata.METADATA_KEY_TITLE) : null;
        String artistTag = md != null ? md.getString(MediaMetadata.METADATA_KEY_ARTIST) : null;
        // The album artist is used only when the artist tag is null, not when it is empty.
        String artist = artistTag == null && md != null
                ? md.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST) : artistTag;
        String album = md != null ? md.getString(MediaMetadata.METADATA_KEY_ALBUM) : null;
        long dur = md != null ? md.getLong(MediaMetadata.METADATA_KEY_DURATION) : 0;
        boolean play = ps != null && ps.getState() == PlaybackState.STATE_PLAYING;
        long pos = 0, actions = 0;
        if (ps != null) {
            pos = ps.getPosition();
            // Extrapolates the position while playing: 30000 ms reported 2000 ms ago at speed 1.0
            // gives 32000 ms. It is then capped at a known duration and floored at 0 on output.
            if (play && ps.getLastPositionUpdateTime() > 0)
                pos += (long) ((SystemClock.elapsedRealtime()
                        - ps.getLastPositionUpdateTime()) * ps.getPlaybackSpeed());
            actions = ps.getActions();
        }
        if (dur > 0) pos = Math.min(pos, dur);
        o.put("app", app);
        o.put("title", title != null ? title : "");
        o.put("artist", artist != null ? artist : "");
        o.put("album", album != null ? album : "");
        o.put("status", play ? "playing" : "paused");
        o.put("position", Math.max(0, pos) / 1000.0);
        o.put("duration", dur / 1000.0);
        o.put("can_seek", (actions & PlaybackState.ACTION_SEEK_TO) != 0);
        o.put("can_next", (actions & PlaybackState.ACTION_SKIP_TO_NEXT) != 0);
        o.put("can_prev", (actions & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0);
        // Passes the resolved fields and the playing flag to Extras.historySee on every call,
        // paused or playing.
        Extras.historySee(ctx, title, artist, album, app, play);

        // Copertina del brano: prima la bitmap dei metadati, senza bitmap l'URI
        // della copertina, se ancora niente (e se abilitata) una ricerca online.
        // URI e ricerca online si scaricano in background.
        String key = pkg + "|" + title + "|" + artist;
        // A new track key resets the whole art state, and artSince restarts the delay that gates
        // the online search.
        if (!key.equals(artKey)) {
            artKey = key;
            artData = "";
            artMd = null;
            artUri = null;
            artUriTries = 0;
            artUriNext = 0;
            artSince = SystemClock.elapsedRealtime();
        }
        // Each metadata object is examined once, by reference. A bitmap replaces the art even if
        // some is already set; without a bitmap, the URI chain is read only while no art exists. A
        // new URI resets its retry counters, while the same URI keeps them.
        if (md != null && md != artMd) {
            artMd = md;
            Bitmap b = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (b == null) b = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
            if (b == null) b = md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
            if (b != null) {
                String enc = encodeArt(b);
                if (enc != null) artData = enc;
            } else if (artData.isEmpty()) {
                String uri = md.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
                if (uri == null || uri.isEmpty())
                    uri = md.getString(MediaMetadata.METADATA_KEY_ART_URI);
                if (uri == null || uri.isEmpty())
                    uri = md.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI);
                if (uri != null && !uri.isEmpty() && !uri.equals(artUri)) {
                    artUri = uri;
                    artUriTries = 0;
                    artUriNext = 0;
                }
            }
        }
        // Downloads the URI on the executor, at most 4 tries spaced 4000 ms apart: a try at time t
        // allows the next at t+4000. After the fourth failure the online search becomes eligible.
        // The result is written only if the track and URI are unchanged.
        if (artData.isEmpty() && artUri != null && artUriTries < 4
                && SystemClock.elapsedRealtime() >= artUriNext) {
            artUriTries++;
            artUriNext = SystemClock.elapsedRealtime() + 4000; // fra un tentativo e il prossimo
            final String uri = artUri;
            ART_EXEC.execute(() -> {
                String enc = encodeArt(loadUri(uri));
                // Solo se il brano e l'indirizzo sono ancora quelli attesi.
                if (enc != null && key.equals(artKey) && uri.equals(artUri))
                    artData = enc;
            });
        }
        // The online search needs no art, an absent or exhausted URI, no earlier search for this
        // key, more than 3000 ms on the track, the setting enabled, and a non-empty title and
        // artist. artOnlineKey is set before the task runs, so each key is searched once even if
        // it fails, and a late result never overwrites art found in the meantime.
        if (artData.isEmpty()
                && (artUri == null || artUriTries >= 4)
                && !key.equals(artOnlineKey)
                && SystemClock.elapsedRealtime() - artSince > 3000
                && new Store(ctx).onlineCovers()
                && title != null && !title.isEmpty() && artist != null && !artist.isEmpty()) {
            artOnlineKey = key;
            ART_EXEC.execute(() -> {
                String enc = onlineArt(artist, title);
                if (enc != null && key.equals(artKey) && artData.isEmpty())
                    artData = enc;
            });
        }
        // Tells clients when the image changes without sending it: the track key plus the data
        // URL's length and hash, or "" while there is no art.
        o.put("art_key", artData.isEmpty() ? "" : key + "#" + artData.length()
                + ":" + artData.hashCode());
        return o;
    }

    /**
     * artKey, artData and artUri are volatile because the executor's tasks read or write them.
     */
    volatile String artKey = null; // brano della copertina attuale
    volatile String artData = ""; // data: URL già pronto
    private MediaMetadata artMd; // ultimi metadati già esaminati
    private volatile String artUri; // copertina del brano, se è un indirizzo da scaricare
    private int artUriTries; // tentativi fatti per questo indirizzo
    private long artUriNext; // quando ritentare
    private String artOnlineKey; // brano di cui si è già cercata su internet la copertina
    private long artSince; // quando è iniziato questo brano
    /**
     * Third constructor argument true makes the map access-ordered, and removeEldestEntry keeps 40
     * entries, so it is a 40-entry LRU shared by all instances. A null value means a service
     * answered with no cover; containsKey tells that apart from "never searched".
     */
    private static final Map<String, String> ONLINE_CACHE =
            java.util.Collections.synchronizedMap(
                    new LinkedHashMap<String, String>(32, 0.75f, true) {
                        @Override
                        protected boolean removeEldestEntry(Map.Entry<String, String> e) {
                            return size() > 40;
                        }
                    });
    /**
     * One static thread runs downloads and searches one at a time, in submission order, for all
     * instances.
     */
    private static final java.util.concurrent.ExecutorService ART_EXEC =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /** Ridimensiona la bitmap e la codifica come data: URL JPEG. */
    static String encodeArt(Bitmap b) {
        // Scales so the longer side is at most 400: 1200x800 gives k = 1/3 and 400x267, while
        // smaller images stay as they are. Encodes as JPEG at quality 85 and base64 without line
        // breaks; failures and OutOfMemoryError give null.
        if (b == null || b.getWidth() <= 0 || b.getHeight() <= 0) return null;
        final int LATO = 400; // lato massimo in pixel
        try {
            float k = Math.min(1f, (float) LATO / Math.max(b.getWidth(), b.getHeight()));
            Bitmap piccola = k < 1f
                    ? Bitmap.createScaledBitmap(b,
                    Math.max(1, Math.round(b.getWidth() * k)),
                    Math.max(1, Math.round(b.getHeight() * k)), true)
                    : b;
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            boolean ok = piccola.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            if (!ok) return null;
            return "data:image/jpeg;base64,"
                    + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }

    /** Forma canonica per il confronto degli artisti (accenti, maiuscole, parole). */
    static String norm(String s) {
        // NFD splits accented letters into base plus combining marks, which are then removed.
        // After lowercasing, each run of other characters becomes one space, so "Beyoncé & Jay-Z"
        // becomes "beyonce jay z".
        String n = java.text.Normalizer.normalize(s != null ? s : "",
                java.text.Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** L'artista del risultato è davvero quello cercato? */
    static boolean artistOk(String candidato, String cercato) {
        // Accepts containment either way, else any candidate word longer than 2 characters, other
        // than "the" and "and", found whole in the searched name. For example, "simon garfunkel"
        // against "paul simon" matches on "simon".
        String c = norm(candidato), s = norm(cercato);
        if (c.isEmpty() || s.isEmpty()) return false;
        if (c.contains(s) || s.contains(c)) return true;
        for (String parola : c.split(" "))
            if (parola.length() > 2 && !parola.equals("the") && !parola.equals("and")
                    && (" " + s + " ").contains(" " + parola + " "))
                return true;
        return false;
    }

    /** Titolo ripulito ("Canzone (feat. X) - 2024 Remaster" -> "Canzone"). */
    static String cleanTitle(String t) {
        // The first pattern drops bracketed groups that contain a keyword, so "Song [Live at
        // Wembley]" becomes "Song". The second drops a " - ..." tail containing one, so "Title -
        // Radio Edit" becomes "Title".
        String r = t.replaceAll("(?i)\\s*[(\\[][^)\\]]*(feat|ft\\.|with|remaster|live|version"
                + "|edit|mix)[^)\\]]*[)\\]]", "");
        r = r.replaceAll("(?i)\\s+-\\s+.*(remaster|live|version|edit|mix).*$", "");
        return r.trim();
    }

    /**
     * Returns null on a non-200 status, a timeout (4 s connect, 6 s read) or a body that is not a
     * JSON object; the connection is always closed in finally.
     */
    static JSONObject getJson(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("User-Agent", "Calvifen/1.0");
            if (conn.getResponseCode() != 200) return null;
            return new JSONObject(MainActivity.readAll(conn.getInputStream()));
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Copertina del brano cercata online (iTunes, poi Deezer). */
    String onlineArt(String artista, String titolo) {
        // The cache key uses the normalized artist and the cleaned title, so spelling and accent
        // variants share one entry. A hit returns the stored value even if it is null.
        String t = cleanTitle(titolo);
        String chiave = norm(artista) + "|" + norm(t);
        if (ONLINE_CACHE.containsKey(chiave)) return ONLINE_CACHE.get(chiave);
        String url = null;
        boolean definitivo = false; // ottenuta una risposta vera (magari senza risultato)
        try {
            JSONObject j = getJson("https://itunes.apple.com/search?media=music&entity=song"
                    + "&limit=5&term=" + java.net.URLEncoder.encode(artista + " " + t, "UTF-8"));
            if (j != null) {
                definitivo = true;
                JSONArray a = j.optJSONArray("results");
                // Takes the first of up to 5 results whose artist passes artistOk and has artwork,
                // then rewrites the size token in its URL to request a larger image.
                for (int i = 0; a != null && i < a.length() && url == null; i++) {
                    JSONObject r = a.getJSONObject(i);
                    if (artistOk(r.optString("artistName"), artista)
                            && !r.optString("artworkUrl100").isEmpty())
                        url = r.optString("artworkUrl100").replace("100x100bb", "600x600bb");
                }
            }
            if (url == null) {
                // Deezer is tried only when iTunes gave nothing usable; cover_xl is preferred,
                // then cover_big, else null.
                j = getJson("https://api.deezer.com/search?limit=5&q=" + java.net.URLEncoder.encode(
                        "artist:\"" + artista + "\" track:\"" + t + "\"", "UTF-8"));
                if (j != null) {
                    definitivo = true;
                    JSONArray a = j.optJSONArray("data");
                    for (int i = 0; a != null && i < a.length() && url == null; i++) {
                        JSONObject tr = a.getJSONObject(i);
                        JSONObject ar = tr.optJSONObject("artist");
                        JSONObject al = tr.optJSONObject("album");
                        if (ar != null && al != null && artistOk(ar.optString("name"), artista))
                            url = al.optString("cover_xl", al.optString("cover_big", null));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // The result is cached after a real answer with either no URL, cached as null so the pair
        // is not searched again, or a decoded image. A URL whose image failed to load stays
        // uncached.
        String enc = url != null ? encodeArt(loadUri(url)) : null;
        // Un'interruzione di rete non dice che il brano non ha copertina:
        // meglio ritentare che rinunciare fino al prossimo avvio.
        if (definitivo && (url == null || enc != null)) ONLINE_CACHE.put(chiave, enc);
        return enc;
    }

    /** Scarica un'immagine all'indirizzo dato (http/https, content://, file://). */
    Bitmap loadUri(String uri) {
        // Only http(s), content, file and android.resource are accepted. A declared length over
        // 8,000,000 bytes is refused, but an unknown length passes. The stream and connection are
        // closed in every case.
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            Uri u = Uri.parse(uri);
            String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
            if (s.equals("http") || s.equals("https")) {
                conn = (HttpURLConnection) new URL(uri).openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(6000);
                conn.setInstanceFollowRedirects(true);
                if (conn.getResponseCode() != 200 || conn.getContentLength() > 8_000_000)
                    return null;
                in = conn.getInputStream();
            } else if (s.equals("content") || s.equals("file") || s.equals("android.resource")) {
                in = ctx.getContentResolver().openInputStream(u);
            } else return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.RGB_565; // metà della memoria
            return BitmapFactory.decodeStream(in, null, o);
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ignored) { }
            }
            if (conn != null) conn.disconnect();
        }
    }

    /** Comando remoto verso l'app in riproduzione, con pulsante multimediale come ripiego. */
    void mediaCommand(String action, double secs) {
        // With a session, "toggle" picks pause or play from its current state, and "seek" converts
        // seconds to milliseconds, e.g. 12.5 to 12500. Unknown actions do nothing.
        MediaController c = controller();
        if (c != null) {
            MediaController.TransportControls f = c.getTransportControls();
            PlaybackState ps = c.getPlaybackState();
            boolean play = ps != null && ps.getState() == PlaybackState.STATE_PLAYING;
            switch (action) {
                case "toggle":
                    if (play) f.pause();
                    else f.play();
                    break;
                case "play":
                    f.play();
                    break;
                case "pause":
                    f.pause();
                    break;
                case "next":
                    f.skipToNext();
                    break;
                case "prev":
                    f.skipToPrevious();
                    break;
                case "seek":
                    f.seekTo((long) (secs * 1000.0));
                    break;
            }
            return;
        }
        // Senza sessione raggiungibile: preme il tasto multimediale qualunque app lo prenda.
        int key;
        // Without a session, "toggle", "seek" and any unknown action all become play/pause.
        switch (action) {
            case "play": key = KeyEvent.KEYCODE_MEDIA_PLAY; break;
            case "pause": key = KeyEvent.KEYCODE_MEDIA_PAUSE; break;
            case "next": key = KeyEvent.KEYCODE_MEDIA_NEXT; break;
            case "prev": key = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
            default: key = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; break;
        }
        // A full press needs both the down and the up event.
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }
}
