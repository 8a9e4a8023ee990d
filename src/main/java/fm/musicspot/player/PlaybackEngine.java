/*
 * Runs continuous background music on two ExoPlayer decks that take turns: shortly before a track
 * ends, the next one starts silently on the other deck and their volumes are crossfaded. Each next
 * track is picked at random under repeat, artist, time-of-day and offline-cache rules. Public
 * calls post work onto a main-looper handler, so list, deck and scheduling changes happen on that
 * thread. The loaded list, channel context and day-parting JSON are written to SharedPreferences,
 * which lets ensurePlaying rebuild playback after a restart. Each finished exposure becomes a
 * play-log POST, failed posts are queued in preferences, and a one-minute heartbeat reports state
 * and drains that queue on worker threads.
 */
package fm.musicspot.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained through get; the constructor is private, and init builds the
 * players and the cache only once.
 */
public class PlaybackEngine {

    private static final String TAG = "MSEngine";
    /**
     * Created lazily by get and held for the life of the process with the application context, so
     * no caller's context is kept.
     */
    private static PlaybackEngine INSTANCE;

    /** Stan listy persystowany do SharedPreferences (samo-naprawa przez ensurePlaying). */
    private static final long SCHEDULE_POLL_MS = 1000L; // ponowna próba, gdy długość utworu jeszcze nieznana
    /**
     * Preferences file holding the persisted list, the channel and playlist ids, the day-parting
     * JSON and the shouldPlay flag; configureReporting also writes the reporting base URL and
     * token here.
     */
    private static final String STATE = "ms_state";
    private static final String K_TRACKS = "tracks";
    private static final String K_CHANNEL = "channelId";
    private static final String K_PLAYLIST = "playlistId";
    private static final String K_SHOULD_PLAY = "shouldPlay";
    private static final String K_DAYPARTING = "dayParting";

    /** Wspólny cache audio; bez ewikcji (NoOpCacheEvictor). */
    private static SimpleCache cache;

    /** id utworu -> znormalizowany wykonawca. Anti-repeat liczy się także
     *  wg wykonawcy, nie tylko po id. */
    private final Map<String, String> idToArtist = new HashMap<>();

    /** Raportowanie do backendu (analityka). */
    private static final String PREFS = "ms_report";
    /**
     * Reporting keys are read and written through state(), not through the PREFS file, which holds
     * only the offline play-log queue.
     */
    private static final String K_BASEURL = "baseUrl";
    private static final String K_TOKEN = "token";
    private static final String QUEUE_KEY = "playlog_queue"; // kolejka offline wpisów play-log
    /**
     * Caps both the queue written by enqueueLog and the merged queue in flushQueue; the oldest
     * entries are dropped first.
     */
    private static final int QUEUE_MAX = 500;                // max wpisów w kolejce
    private static final long HEARTBEAT_MS = 60_000L;
    private static final long PLAY_LOG_THRESHOLD_S = 20L;    // krótsze odtworzenia nie są logowane
    /** Okno po ostatnim wznowieniu, w którym ensurePlaying nie wznawia ponownie. */
    private static final long RESUME_GUARD_MS = 25_000L;

    /**
     * The ramp lasts 5000 ms and starts 5600 ms before the end, so the outgoing deck reaches zero
     * about 600 ms before its track ends, plus any delay in the polling.
     */
    private static final long CROSSFADE_MS = 5_000L;       // czas trwania crossfade'u
    /**
     * At 50 ms per step, one 5000 ms crossfade takes about 100 volume updates.
     */
    private static final long RAMP_STEP_MS = 50L;          // krok rampy ~20/s
    /** Crossfade startuje tyle ms przed końcem bieżącego utworu. */
    private static final long CROSSFADE_TRIGGER_MS = 5_600L;
    /**
     * Caps the history list; pushHistory drops the oldest id once it holds more than 500.
     */
    private static final int HISTORY_MAX = 500;

    private final Context ctx;
    /**
     * The crossfade checks, ramp steps, heartbeat ticks and every public call run through this
     * main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    /**
     * One deck is audible (active) and the other is silent until it receives the next track during
     * a crossfade; aActive says which is which and flips at the end of each ramp.
     */
    private ExoPlayer playerA;
    private ExoPlayer playerB;
    private CacheDataSource.Factory cacheFactory;
    private boolean aActive = true;
    /**
     * Target volume in 0..1. Ramps scale both decks by it, and a deck started outside a crossfade
     * starts at it.
     */
    private float userVolume = 1f;

    /**
     * Current playlist in load order. index refers into it, and loadPlaylist or
     * resumeFromPersisted replaces it completely.
     */
    private final List<Track> tracks = new ArrayList<>();
    private final List<String> history = new ArrayList<>(); // historia id utworów (cooldown liczony po id, nie po indeksie)
    /**
     * Position in tracks of the track on the active deck. It is set when a pick starts playing or
     * when a ramp completes.
     */
    private int index = 0;

    /** Stan sesji odtwarzania do raportowania. null -> raportowanie nieaktywne. */
    private String reportBaseUrl = null;
    private String reportToken = null;     // token urządzenia
    private String channelId = null, playlistId = null;
    /** Bieżąca ścieżka + start ekspozycji do liczenia durationSeconds play-logu. */
    private String curTrackId = null;
    private long curStartMs = 0;           // epoch ms startu bieżącej ekspozycji
    private long curPausedMs = 0, pausedAtMs = 0; // pauzy w bieżącej ekspozycji: suma i start trwającej
    /**
     * Each runnable is non-null while scheduled. cancelScheduled uses these references to remove
     * them from the handler, and a non-null rampRunnable is how the rest of the code tells that a
     * crossfade is in progress.
     */
    private Runnable heartbeatRunnable = null;
    private Runnable crossfadeRunnable = null;
    private Runnable rampRunnable = null;

    // --- day-parting (blok czasowy wybiera kategorię -> pula trackId)
    private static class DpBlock {
        /**
         * days uses 1 = Monday to 7 = Sunday, matching warsawNow. startMin and endMin are minutes
         * from midnight, with endMin exclusive. dateStart and dateEnd are yyyy-MM-dd strings; when
         * either is present, they replace the weekday check.
         */
        String id; Set<Integer> days = new HashSet<>(); int startMin, endMin, priority;
        String dateStart, dateEnd; List<String> categories = new ArrayList<>();
    }
    private final List<DpBlock> dpBlocks = new ArrayList<>();
    private final Map<String, Set<String>> dpCategoryPools = new HashMap<>(); // categoryId -> trackIds
    private String dpFallbackId = null;
    /**
     * The exact JSON passed to setDayParting, kept so persistState can store it and
     * resumeFromPersisted can parse it again.
     */
    private String dpRawJson = null;
    private boolean dpActive = false;
    /**
     * Round-robin position over the active block's category list. It advances on every
     * activeCategoryTrackIds call, which means on every pick.
     */
    private int dpPointer = 0;
    /**
     * Key of the block, or of the fallback, used by the last pick; a different key resets
     * dpPointer to 0.
     */
    private String dpLastKey = "";

    /**
     * onTrackChanged fires when a track starts with announce set and when a crossfade completes.
     * onState reports only the isPlaying changes of the deck that is active at that moment.
     */
    public interface Listener {
        void onTrackChanged(String trackId, int index, String title, String artist);
        void onState(boolean playing);
    }
    private Listener listener;
    public void setListener(Listener l) { this.listener = l; }
    /**
     * Clears only if l is still the registered listener, so an older owner does not remove a newer
     * one.
     */
    public void clearListener(Listener l) { if (this.listener == l) this.listener = null; }

    private static class Track {
        String id; String url; String title; String artist;
    }

    // ---- lifecycle

    public static synchronized PlaybackEngine get(Context c) {
        // Synchronized, so concurrent first calls build a single instance; init runs right after
        // construction.
        if (INSTANCE == null) { INSTANCE = new PlaybackEngine(c.getApplicationContext()); INSTANCE.init(); }
        return INSTANCE;
    }

    private PlaybackEngine(Context c) { this.ctx = c; }

    // ---- stan listy w SharedPreferences (samo-naprawa) ----

    private SharedPreferences state() {
        return ctx.getSharedPreferences(STATE, Context.MODE_PRIVATE);
    }

    /** Tworzy playery i cache; kolejne wywołania nic nie robią. */
    public void init() {
        // playerA doubles as the initialized flag. ensurePlaying calls init every time and relies
        // on this early return.
        if (playerA != null) return;
        // The cache is static and built once per process. SimpleCache requires exclusive use of
        // its directory, so a second instance over the same folder is never opened here.
        if (cache == null) {
            File dir = new File(ctx.getCacheDir(), "ms-audio");
            cache = new SimpleCache(dir, new NoOpCacheEvictor(),
                    new StandaloneDatabaseProvider(ctx));
        }
        DefaultHttpDataSource.Factory upstream = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000);
        // With FLAG_IGNORE_CACHE_ON_ERROR, a failing cache read falls back to the upstream HTTP
        // source instead of failing playback.
        cacheFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstream)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        // Both decks share this factory, so every load goes through the same cache and the same
        // custom keys.
        DefaultMediaSourceFactory mediaFactory = new DefaultMediaSourceFactory(cacheFactory);

        playerA = new ExoPlayer.Builder(ctx).setMediaSourceFactory(mediaFactory).build();
        playerB = new ExoPlayer.Builder(ctx).setMediaSourceFactory(mediaFactory).build();
        playerA.setVolume(userVolume);
        // The silent deck starts at zero, so nothing is heard from it until a ramp raises it.
        playerB.setVolume(0f);
        attachListener(playerA);
        attachListener(playerB);

        // Przywróć konfigurację raportowania i kontekst zapisany wcześniej.
        SharedPreferences prefs = state();
        // Restores the reporting settings from the state file, so the heartbeat resumes after a
        // restart without another configureReporting call.
        reportBaseUrl = prefs.getString(K_BASEURL, null);
        reportToken = prefs.getString(K_TOKEN, null);
        channelId = prefs.getString(K_CHANNEL, null);
        playlistId = prefs.getString(K_PLAYLIST, null);
        if (reportToken != null && reportBaseUrl != null) startHeartbeat();
    }

    // ---- public API (główny wątek)

    /** Zastąp listę. {@code list}: [{id,url,title,artist},...]. Od razu gra
     *  i w tle zapełnia cache. */
    public void loadPlaylist(final JSONArray list,
                             final String channelIdIn, final String playlistIdIn,
                             final JSONObject dayParting) {
        // The JSONArray is read on the handler thread, after this method has already returned to
        // its caller.
        handler.post(() -> {
            try {
                channelId = channelIdIn;
                playlistId = playlistIdIn;
                // Zawsze ustawiane (null czyści day-parting poprzedniej listy).
                setDayParting(dayParting);
                tracks.clear();
                history.clear();
                idToArtist.clear();
                // Entries without an id or url, or with an empty url, are skipped; title and
                // artist default to empty strings.
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.optJSONObject(i);
                    if (o == null) continue;
                    Track t = new Track();
                    t.id = o.optString("id", null);
                    t.url = o.optString("url", null);
                    t.title = o.optString("title", "");
                    t.artist = o.optString("artist", "");
                    if (t.id != null && t.url != null && !t.url.isEmpty()) {
                        tracks.add(t);
                        idToArtist.put(t.id, normalizeArtist(t.artist));
                    }
                }
                // Returns before anything is persisted or started when no valid entries remain;
                // the decks are left as they are.
                if (tracks.isEmpty()) return;

                // Stores the list with shouldPlay set to true, so a later ensurePlaying can
                // rebuild it.
                persistState(true); // samo-naprawa

                // Resets to deck A, cancels any pending crossfade check or ramp, and clears deck
                // B, so a fade from the previous list does not complete over the new one.
                aActive = true;
                cancelScheduled();
                stopQuietly(playerB);
                // The first track is drawn by the same rules as every later one, including
                // day-parting and offline filtering. The exposure fields are reset directly here
                // rather than through advanceCurrent.
                index = pickNextIndex();
                pushHistory(tracks.get(index).id);
                curTrackId = tracks.get(index).id;
                curStartMs = System.currentTimeMillis(); curPausedMs = 0L; pausedAtMs = 0L;
                startTrack(index, playerA, userVolume, true);
                // Runs after startTrack; the download thread works independently of playback.
                preCacheAll();
            } catch (Exception e) { Log.w(TAG, "loadPlaylist failed: " + e.getMessage()); }
        });
    }

    public void play() {
        handler.post(() -> { state().edit().putBoolean(K_SHOULD_PLAY, true).apply();
            // pause() and stop() cancel the crossfade check, so it starts again with the deck.
            active().play(); if (crossfadeRunnable == null) scheduleCrossfade(active());
            // Adds the time spent paused or stopped to curPausedMs, so it is excluded from the
            // play-log duration. A pausedAtMs of 0 means not paused.
            if (pausedAtMs > 0L) { curPausedMs += System.currentTimeMillis() - pausedAtMs; pausedAtMs = 0L; } });
    }
    public void pause() {
        handler.post(() -> { state().edit().putBoolean(K_SHOULD_PLAY, false).apply();
            // pausedAtMs is set only on the first pause, so repeated pause or stop calls keep the
            // earliest timestamp. Cancelling scheduled work also aborts a running ramp, which
            // leaves both decks at their current volumes.
            cancelScheduled(); if (pausedAtMs == 0L) pausedAtMs = System.currentTimeMillis();
            try { playerA.pause(); } catch (Exception ignore) {}
            try { playerB.pause(); } catch (Exception ignore) {} });
    }
    public void next() { handler.post(this::hardNext); }
    public void setVolume(double volume) {
        // Clamped on the calling thread; for example, 1.7 becomes 1 and -0.2 becomes 0. During a
        // ramp the value is only stored, and each ramp step reads it.
        userVolume = (float) Math.max(0, Math.min(1, volume));
        handler.post(() -> { if (rampRunnable == null) active().setVolume(userVolume); });
    }
    public void stop() {
        handler.post(() -> { state().edit().putBoolean(K_SHOULD_PLAY, false).apply();
            // Unlike pause, stop also clears the media items on both decks. Afterwards, playback
            // restarts through loadPlaylist, or through ensurePlaying once shouldPlay is true
            // again.
            cancelScheduled(); stopQuietly(playerA); stopQuietly(playerB);
            if (pausedAtMs == 0L) pausedAtMs = System.currentTimeMillis(); });
    }

    // ---- raportowanie do backendu (analityka) ----

    /** Ustaw baseUrl + token urządzenia (zapisywane trwale) i uruchom heartbeat. */
    public void configureReporting(String baseUrl, String token) {
        handler.post(() -> {
            // Stored in the state file so init can restore it. startHeartbeat replaces any running
            // heartbeat loop.
            reportBaseUrl = baseUrl;
            reportToken = token;
            state().edit().putString(K_BASEURL, baseUrl).putString(K_TOKEN, token).apply();
            startHeartbeat();
        });
    }

    /** Samo-naprawa: jeśli odtwarzanie powinno trwać (K_SHOULD_PLAY), a player
     *  nie gra, wznów z persystowanej listy. Po wznowieniu przez RESUME_GUARD_MS
     *  nie próbuje ponownie. No-op przy celowej pauzie lub braku listy. */
    public void ensurePlaying() {
        handler.post(() -> {
            init();
            if (!state().getBoolean(K_SHOULD_PLAY, false)) return;      // celowa pauza
            if (isPlayingNow()) return;                                 // już gra
            if (SystemClock.uptimeMillis() - lastResumeMs < RESUME_GUARD_MS) return; // niedawno wznowiono
            resumeFromPersisted();
        });
    }

    /** Czy aktywny player odtwarza lub buforuje. */
    public boolean isPlayingNow() {
        try {
            ExoPlayer p = active();
            if (p == null) return false;
            // Buffering counts as playing, so ensurePlaying does not restart a track that is still
            // loading.
            return p.isPlaying() || p.getPlaybackState() == Player.STATE_BUFFERING;
        } catch (Exception e) { return false; }
    }

    /** Odtwórz z persystowanej listy i stanu. */
    private void resumeFromPersisted() {
        try {
            // Reads the list written by persistState. A missing or empty list returns here, before
            // any in-memory state is cleared.
            JSONArray arr = new JSONArray(state().getString(K_TRACKS, "[]"));
            if (arr.length() == 0) return;
            tracks.clear();
            history.clear();
            idToArtist.clear();
            // Same parsing and filtering rules as loadPlaylist.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Track t = new Track();
                t.id = o.optString("id", null);
                t.url = o.optString("url", null);
                t.title = o.optString("title", "");
                t.artist = o.optString("artist", "");
                if (t.id != null && t.url != null && !t.url.isEmpty()) {
                    tracks.add(t);
                    idToArtist.put(t.id, normalizeArtist(t.artist));
                }
            }
            // If every stored entry was invalid, the in-memory list is now empty and nothing
            // starts.
            if (tracks.isEmpty()) return;
            // Przywróć kontekst raportowania zapisany razem z listą.
            channelId = state().getString(K_CHANNEL, channelId);
            playlistId = state().getString(K_PLAYLIST, playlistId);
            // Przywróć day-parting zapisany razem z listą.
            String dp = state().getString(K_DAYPARTING, "");
            // A stored empty string means no day-parting. Unparsable JSON also clears day-parting
            // rather than aborting the resume.
            try { setDayParting(dp.isEmpty() ? null : new JSONObject(dp)); }
            catch (Exception e) { setDayParting(null); }
            // Recorded before the track starts, so ensurePlaying skips further resumes for
            // RESUME_GUARD_MS even while the new track buffers or fails.
            lastResumeMs = SystemClock.uptimeMillis();
            aActive = true;
            cancelScheduled();
            stopQuietly(playerB);
            // Picks and starts exactly as loadPlaylist does, but no precache thread is started on
            // this path.
            index = pickNextIndex();
            pushHistory(tracks.get(index).id);
            curTrackId = tracks.get(index).id;
            curStartMs = System.currentTimeMillis(); curPausedMs = 0L; pausedAtMs = 0L;
            startTrack(index, playerA, userVolume, true);
            if (reportToken != null && reportBaseUrl != null) startHeartbeat();
            Log.w(TAG, "resumed from persisted state (self-heal)");
        } catch (Exception e) {
            Log.w(TAG, "resume failed: " + e.getMessage());
        }
    }

    /** Persystuje bieżącą listę + stan grania (dla samo-naprawy). */
    private void persistState(boolean shouldPlay) {
        try {
            JSONArray arr = new JSONArray();
            // Only id, url, title and artist are stored; these are the fields the two parsing
            // paths read back.
            for (Track t : tracks) {
                JSONObject o = new JSONObject();
                o.put("id", t.id);
                o.put("url", t.url);
                o.put("title", t.title);
                o.put("artist", t.artist);
                arr.put(o);
            }
            state().edit()
                .putString(K_TRACKS, arr.toString())
                .putString(K_CHANNEL, channelId).putString(K_PLAYLIST, playlistId)
                .putString(K_DAYPARTING, dpRawJson != null ? dpRawJson : "")
                .putBoolean(K_SHOULD_PLAY, shouldPlay).apply();
        } catch (Exception ignore) {}
    }

    /**
     * Both helpers derive from aActive, so their roles swap at the moment aActive flips.
     */
    private ExoPlayer active() { return aActive ? playerA : playerB; }
    private ExoPlayer inactive() { return aActive ? playerB : playerA; }

    /** Uruchom utwór o indeksie {@code idx} na {@code p} z głośnością {@code gain}.
     *  {@code announce} = od razu powiadom listenera o zmianie utworu. */
    private void startTrack(int idx, ExoPlayer p, float gain, boolean announce) {
        Track t = tracks.get(idx);
        MediaItem item = new MediaItem.Builder()
                .setUri(t.url)
                .setCustomCacheKey(t.id)  // klucz niezależny od URL — precache i odtwarzanie trafiają w ten sam wpis
                .build();
        // setMediaItem replaces whatever the deck held. prepare and play start loading
        // immediately, even at gain 0 for a crossfade.
        p.setMediaItem(item);
        p.setVolume(gain);
        p.prepare();
        p.play();
        if (announce) emitTrack(idx);
        // During a crossfade this schedules a check on the still-inactive deck. That check exits
        // on its first run because the deck is not yet active, and the ramp schedules a fresh
        // check after the swap.
        scheduleCrossfade(p);
    }

    /** Monitoruj {@code p} i na CROSSFADE_TRIGGER_MS przed końcem uruchom crossfade. */
    private void scheduleCrossfade(final ExoPlayer p) {
        // Only one check exists at a time; cancelScheduled also removes any ramp in progress.
        cancelScheduled();
        crossfadeRunnable = new Runnable() {
            @Override public void run() {
                if (p != active()) return; // stary runnable (po swapie)
                long dur = p.getDuration();
                // Duration is negative (unset) until the media is prepared, so the check retries
                // every SCHEDULE_POLL_MS.
                if (dur <= 0) { handler.postDelayed(this, SCHEDULE_POLL_MS); return; }
                long pos = p.getCurrentPosition();
                long remaining = dur - pos;
                // For a 200000 ms track at position 10000, remaining is 190000 and the check
                // sleeps 184400 ms; the next run sees about 5600 ms left and starts the crossfade.
                // Being within 50 ms of the trigger point counts as reached, and a track with less
                // than 5600 ms left starts the fade at once.
                if (remaining - CROSSFADE_TRIGGER_MS <= 50L) startCrossfade();
                else handler.postDelayed(this, remaining - CROSSFADE_TRIGGER_MS);
            }
        };
        // The first check runs 500 ms after the start, so prepare has begun before the duration is
        // read.
        handler.postDelayed(crossfadeRunnable, 500L);
    }

    /** Startuje następny utwór na cichym playerze, rampuje głośności obu
     *  przez CROSSFADE_MS, po czym zamienia aktywny player. */
    private void startCrossfade() {
        // With a single track there is nothing to fade to. The same deck seeks back, and the loop
        // is logged as a completed exposure of the same track.
        if (tracks.size() <= 1) {
            // jeden utwór: zapętl od początku
            active().seekTo(0);
            advanceCurrent(index, true);
            scheduleCrossfade(active());
            return;
        }
        // The pick is added to history at ramp start, so it counts toward the cooldown before it
        // is audible.
        final int nextIdx = pickNextIndex();
        pushHistory(tracks.get(nextIdx).id);
        final ExoPlayer cur = active(), nxt = inactive();
        // następny startuje cicho; ogłoszenie dopiero po zakończeniu rampy
        startTrack(nextIdx, nxt, 0f, false);
        // Uptime is used for the ramp, so wall-clock changes do not distort it.
        final long t0 = SystemClock.uptimeMillis();
        rampRunnable = new Runnable() {
            @Override public void run() {
                // frac follows elapsed time rather than the step count, so late handler steps
                // catch up; at 2500 ms both decks play at half of userVolume.
                float frac = Math.min(1f, (SystemClock.uptimeMillis() - t0) / (float) CROSSFADE_MS);
                try { cur.setVolume(userVolume * (1f - frac)); } catch (Exception ignore) {}
                try { nxt.setVolume(userVolume * frac); } catch (Exception ignore) {}
                if (frac < 1f) {
                    handler.postDelayed(this, RAMP_STEP_MS);
                } else {
                    rampRunnable = null;
                    // The deck swap happens before the outgoing player is stopped, so its state,
                    // ended and error callbacks are held off by the active check.
                    aActive = !aActive;
                    stopQuietly(cur);
                    // index, the announcement and the play-log exposure switch only after the
                    // ramp, so the outgoing track's logged duration includes the fade.
                    index = nextIdx;
                    emitTrack(index);
                    advanceCurrent(nextIdx, true);
                    scheduleCrossfade(active());
                }
            }
        };
        handler.post(rampRunnable);
    }

    /** Jawny next lub recovery po błędzie: natychmiast następny utwór, bez crossfade'u. */
    private void hardNext() {
        // Cancelling first means an interrupted crossfade never reaches its swap.
        cancelScheduled();
        if (tracks.isEmpty()) return;
        // The silent deck is cleared, and the next track reuses the active deck at full
        // userVolume, so no swap occurs. If a ramp was interrupted, the incoming track on the
        // inactive deck is discarded.
        stopQuietly(inactive());
        index = pickNextIndex();
        pushHistory(tracks.get(index).id);
        // Logged with completed=false on this path, which is also taken after a natural end
        // outside a crossfade and after player errors.
        advanceCurrent(index, false);
        startTrack(index, active(), userVolume, true);
    }

    // ---- day-parting (czas Warszawy)

    private static final TimeZone TZ_WARSAW = TimeZone.getTimeZone("Europe/Warsaw");

    /** day=1 Pon ... 7=Nd oraz minuta od północy (15:18 -> 918). */
    private int[] warsawNow() {
        Date now = new Date();
        // Locale.US forces English day names, so the switch below matches whatever the device
        // language is.
        SimpleDateFormat df = new SimpleDateFormat("EEE", Locale.US); df.setTimeZone(TZ_WARSAW);
        SimpleDateFormat hf = new SimpleDateFormat("HH", Locale.US); hf.setTimeZone(TZ_WARSAW);
        SimpleDateFormat mf = new SimpleDateFormat("mm", Locale.US); mf.setTimeZone(TZ_WARSAW);
        int day; switch (df.format(now)) {
            case "Mon": day = 1; break; case "Tue": day = 2; break; case "Wed": day = 3; break;
            case "Thu": day = 4; break; case "Fri": day = 5; break; case "Sat": day = 6; break;
            // An unexpected day name falls back to Monday.
            case "Sun": day = 7; break; default: day = 1; }
        // A parse failure yields minute 0, i.e. midnight.
        int min; try { min = Integer.parseInt(hf.format(now)) * 60 + Integer.parseInt(mf.format(now)); }
        catch (Exception e) { min = 0; }
        return new int[]{day, min};
    }
    /** YYYY-MM-DD w strefie Warszawy — do okien datowych bloków (dateStart/dateEnd). */
    private String warsawYMD() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        df.setTimeZone(TZ_WARSAW);
        // The zero-padded format makes plain string comparison order dates correctly in
        // dpBlockCovers.
        return df.format(new Date());
    }

    /** Parsuje {dayParting}: bloki czasowe, pule kategorii i fallbackPlaylistId.
     *  null czyści day-parting. */
    private void setDayParting(JSONObject dp) {
        // Each call first wipes the previous state, so null or broken input leaves day-parting
        // inactive.
        dpBlocks.clear(); dpCategoryPools.clear(); dpFallbackId = null;
        dpActive = false; dpPointer = 0; dpLastKey = ""; dpRawJson = null;
        if (dp == null) return;
        try {
            JSONArray blocks = dp.optJSONArray("blocks");
            if (blocks != null) for (int i = 0; i < blocks.length(); i++) {
                JSONObject b = blocks.optJSONObject(i); if (b == null) continue;
                DpBlock x = new DpBlock();
                // A block without an id gets "b" plus its position; for example, the third block
                // becomes "b2", which keeps the round-robin keys distinct.
                x.id = b.optString("id", "b" + i);
                x.startMin = b.optInt("startMin", 0);
                x.endMin = b.optInt("endMin", 0);
                x.priority = b.optInt("priority", 0);
                // The isNull check makes an explicit JSON null count as absent instead of being
                // read as text.
                x.dateStart = b.isNull("dateStart") ? null : b.optString("dateStart", null);
                x.dateEnd = b.isNull("dateEnd") ? null : b.optString("dateEnd", null);
                JSONArray days = b.optJSONArray("days");
                // Day numbers are stored as given; values outside 1..7 never match warsawNow.
                if (days != null) for (int d = 0; d < days.length(); d++) x.days.add(days.optInt(d));
                JSONArray cats = b.optJSONArray("categories");
                if (cats != null) for (int c = 0; c < cats.length(); c++) {
                    // Null or empty category ids are ignored.
                    String cid = cats.optString(c, null); if (cid != null && !cid.isEmpty()) x.categories.add(cid);
                }
                dpBlocks.add(x);
            }
            JSONObject pools = dp.optJSONObject("categoryPools");
            // Each category maps to a set of track ids, so duplicates collapse; empty ids are
            // dropped.
            if (pools != null) for (Iterator<String> it = pools.keys(); it.hasNext();) {
                String k = it.next(); JSONArray arr = pools.optJSONArray(k);
                Set<String> set = new HashSet<>();
                if (arr != null) for (int j = 0; j < arr.length(); j++) {
                    String tid = arr.optString(j, null); if (tid != null && !tid.isEmpty()) set.add(tid);
                }
                dpCategoryPools.put(k, set);
            }
            dpFallbackId = dp.isNull("fallbackPlaylistId") ? null : dp.optString("fallbackPlaylistId", null);
            if (dpFallbackId != null && dpFallbackId.isEmpty()) dpFallbackId = null;
            // Day-parting is active only with at least one block or a fallback id; category pools
            // alone do not activate it.
            dpActive = !dpBlocks.isEmpty() || dpFallbackId != null;
            // Surowy JSON do persystencji (samo-naprawa).
            dpRawJson = dp.toString();
        } catch (Exception e) {
            Log.w(TAG, "setDayParting failed: " + e.getMessage());
            // On a parse failure all day-parting state is cleared again, including any blocks
            // already added.
            dpBlocks.clear(); dpCategoryPools.clear(); dpFallbackId = null; dpActive = false; dpRawJson = null;
        }
    }

    /**
     * With no date range, the weekday list decides. With only one of dateStart or dateEnd, the
     * range collapses to that single day. Dates compare as yyyy-MM-dd strings, inclusive at both
     * ends.
     */
    private boolean dpBlockCovers(DpBlock b, int day, String today) {
        boolean hasRange = (b.dateStart != null) || (b.dateEnd != null);
        if (!hasRange) return b.days.contains(day);
        if (today == null) return false;
        String ds = b.dateStart != null ? b.dateStart : b.dateEnd;
        String de = b.dateEnd != null ? b.dateEnd : b.dateStart;
        return today.compareTo(ds) >= 0 && today.compareTo(de) <= 0;
    }

    /** Pula trackId kategorii aktywnej teraz (blok, potem fallback);
     *  {@code null} = bez ograniczenia, wybór z całej listy. */
    private Set<String> activeCategoryTrackIds() {
        // null tells pickNextIndex to choose from the whole list.
        if (!dpActive) return null;
        int[] dm = warsawNow(); int day = dm[0], minOfDay = dm[1]; String today = warsawYMD();
        DpBlock active = null;
        for (DpBlock b : dpBlocks) {
            if (!dpBlockCovers(b, day, today)) continue;
            // endMin is exclusive: startMin 360 with endMin 600 covers 06:00 through 09:59. A
            // block whose endMin is not above its startMin never matches.
            if (minOfDay >= b.startMin && minOfDay < b.endMin) {
                // wyższy priorytet wygrywa; przy równym blok datowany przebija tygodniowy
                if (active == null || b.priority > active.priority
                        || (b.priority == active.priority && (b.dateStart != null || b.dateEnd != null)
                            && active.dateStart == null && active.dateEnd == null)) active = b;
            }
        }
        List<String> catIds; String key;
        // A matching block with no categories falls through to the fallback, exactly as if no
        // block matched.
        if (active != null && !active.categories.isEmpty()) { catIds = active.categories; key = "b:" + active.id; }
        else if (dpFallbackId != null) { catIds = new ArrayList<>(); catIds.add(dpFallbackId); key = "fallback"; }
        else return null;
        // Reset round-robin, gdy zmienia się aktywny blok.
        if (!key.equals(dpLastKey)) { dpLastKey = key; dpPointer = 0; }
        // With categories [c1, c2, c3], successive picks in the same block use c1, c2, c3, then c1
        // again.
        int idx = dpPointer % catIds.size(); String catId = catIds.get(idx); dpPointer++;
        Set<String> pool = dpCategoryPools.get(catId);
        // A missing or empty pool returns null, so the whole list is used; the pointer has already
        // advanced to the next category regardless.
        if (pool == null || pool.isEmpty()) return null;
        return pool;
    }

    private int pickNextIndex() {
        int size = tracks.size();
        // Every caller in this class makes sure the list is non-empty before calling.
        if (size == 0) return -1;
        // Najpierw zawęź do puli aktywnej kategorii; pusta -> cała lista.
        Set<String> catGate = activeCategoryTrackIds();
        List<Integer> eligible = new ArrayList<>();
        // Pool ids that are not in the current list are ignored; if nothing overlaps, every track
        // becomes eligible.
        if (catGate != null) for (int i = 0; i < size; i++) if (catGate.contains(tracks.get(i).id)) eligible.add(i);
        if (eligible.isEmpty()) for (int i = 0; i < size; i++) eligible.add(i);
        // Offline: tylko utwory obecne w cache; kolejno z eligible, z puli fallbacku,
        // z całej listy. Brak trafień -> eligible bez zmian.
        Set<String> cachedIds = cache != null ? cache.getKeys() : Collections.emptySet();
        // Offline filtering applies only when something is cached. Cache keys equal track ids
        // because playback and precache both set the custom key.
        if (!isOnline() && !cachedIds.isEmpty()) {
            List<Integer> offl = new ArrayList<>();
            for (int i : eligible) if (cachedIds.contains(tracks.get(i).id)) offl.add(i);
            if (offl.isEmpty() && dpActive && dpFallbackId != null && dpCategoryPools.get(dpFallbackId) != null) {
                Set<String> fbPool = dpCategoryPools.get(dpFallbackId);
                for (int i = 0; i < size; i++) if (fbPool.contains(tracks.get(i).id) && cachedIds.contains(tracks.get(i).id)) offl.add(i);
            }
            // The tiers are cached eligible tracks, then cached fallback-pool tracks, then any
            // cached track; if all three are empty, the eligible list stays as it was.
            if (offl.isEmpty()) for (int i = 0; i < size; i++) if (cachedIds.contains(tracks.get(i).id)) offl.add(i);
            if (!offl.isEmpty()) eligible = offl;
        }
        int allowed = eligible.size();
        // A single candidate is returned directly, with no cooldown or randomness.
        if (allowed == 1) return eligible.get(0);
        // Number of most recent history ids excluded from this pick; see calculateCooldown.
        int unique = calculateCooldown(allowed);
        Set<String> cooldown = new HashSet<>(lastN(history, unique));
        // wykonawcy ostatnich ARTIST_COOLDOWN utworów
        Set<String> recentArtists = new HashSet<>();
        // History already holds the track now playing, so its artist is avoided as well.
        for (String id : lastN(history, ARTIST_COOLDOWN)) {
            String aw = idToArtist.get(id);
            if (aw != null) recentArtists.add(aw);
        }
        List<Integer> avoidArtist = new ArrayList<>();
        List<Integer> avoidUnique = new ArrayList<>();
        for (int i : eligible) {
            Track t = tracks.get(i);
            if (cooldown.contains(t.id)) continue;
            avoidUnique.add(i);
            String aw = normalizeArtist(t.artist);
            // A track without an artist is never excluded by the artist rule.
            if (aw == null || !recentArtists.contains(aw)) avoidArtist.add(i);
        }
        // Preference order: avoid both recent ids and recent artists, then only recent ids, then
        // any eligible track.
        if (!avoidArtist.isEmpty()) return avoidArtist.get(random.nextInt(avoidArtist.size()));
        if (!avoidUnique.isEmpty()) return avoidUnique.get(random.nextInt(avoidUnique.size()));
        return eligible.get(random.nextInt(allowed));
    }

    /** Online = aktywna sieć z NET_CAPABILITY_INTERNET. Brak ConnectivityManager
     *  lub błąd traktowane jak online. */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network net = cm.getActiveNetwork();
            // No active network counts as offline; a missing service or an exception counts as
            // online.
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) { return true; }
    }

    private int calculateCooldown(int allowed) {
        if (allowed <= 1) return 0;
        // For 30 eligible tracks: floor(15) = 15, which stays 15. For 12: floor(6) = 6, raised to
        // 10. For 5: 10 is capped at 4, leaving one track outside the cooldown.
        int target = (int) Math.floor(allowed * COOLDOWN_PERCENT);
        return Math.min(Math.max(COOLDOWN_MIN, target), allowed - 1);
    }

    /** Wykonawca znormalizowany do porównań (trim + lowercase); pusty -> null. */
    private String normalizeArtist(String a) {
        if (a == null) return null;
        String n = a.trim().toLowerCase();
        return n.isEmpty() ? null : n;
    }

    private void pushHistory(String id) {
        history.add(id);
        if (history.size() > HISTORY_MAX) history.remove(0);
    }

    private List<String> lastN(List<String> src, int n) {
        if (n <= 0 || src.isEmpty()) return new ArrayList<>();
        // Returns a view of the list's tail, not a copy; both callers copy or iterate it before
        // history changes.
        return src.subList(Math.max(0, src.size() - n), src.size());
    }

    private void emitTrack(int idx) {
        // Out-of-range indices are ignored. The listener is read once into a local, and its
        // exceptions are swallowed.
        if (idx < 0 || idx >= tracks.size()) return;
        Track t = tracks.get(idx);
        Listener l = listener;
        if (l != null) { try { l.onTrackChanged(t.id, idx, t.title, t.artist); } catch (Exception ignore) {} }
    }

    private void attachListener(final ExoPlayer p) {
        p.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean playing) {
                Listener l = listener;
                // Only the active deck reports, so the silent deck's start during a fade does not
                // reach the listener.
                if (p == active() && l != null) {
                    try { l.onState(playing); } catch (Exception ignore) {}
                }
            }
            @Override public void onPlaybackStateChanged(int state) {
                // koniec utworu poza crossfade'em -> następny
                if (state == Player.STATE_ENDED && p == active() && rampRunnable == null) {
                    handler.post(PlaybackEngine.this::hardNext);
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                Log.w(TAG, "player error: " + error.getMessage());
                // The incoming deck failing mid-ramp is recovered too, so the ramp never swaps to it.
                if (p == (rampRunnable == null ? active() : inactive())) {
                    handler.post(PlaybackEngine.this::hardNext); // recovery
                }
            }
        });
    }

    private void cancelScheduled() {
        // Both references are nulled, so later checks see that nothing is scheduled.
        if (crossfadeRunnable != null) { handler.removeCallbacks(crossfadeRunnable); crossfadeRunnable = null; }
        if (rampRunnable != null) { handler.removeCallbacks(rampRunnable); rampRunnable = null; }
    }

    private void stopQuietly(ExoPlayer p) {
        // Separate try blocks let items be cleared even if stop fails.
        try { p.stop(); } catch (Exception ignore) {}
        try { p.clearMediaItems(); } catch (Exception ignore) {}
    }

    /** Pobiera wszystkie utwory do cache w tle; najpierw pulę fallbacku,
     *  żeby była dostępna offline. */
    private void preCacheAll() {
        // When day-parting has a fallback pool, its tracks are downloaded first and the rest
        // follow in list order.
        final Set<String> fallbackIds = dpActive && dpFallbackId != null ? dpCategoryPools.get(dpFallbackId) : null;
        final List<Track> ordered = new ArrayList<>();
        if (fallbackIds != null && !fallbackIds.isEmpty()) {
            for (Track t : tracks) if (fallbackIds.contains(t.id)) ordered.add(t);
            for (Track t : tracks) if (!fallbackIds.contains(t.id)) ordered.add(t);
        } else {
            ordered.addAll(tracks);
        }
        // One background thread downloads the tracks one after another; a failed track is skipped
        // and the next one is tried.
        new Thread(() -> {
            for (Track t : ordered) {
                try {
                    DataSpec spec = new DataSpec.Builder()
                            .setUri(Uri.parse(t.url))
                            .setKey(t.id) // ten sam klucz co setCustomCacheKey przy odtwarzaniu
                            .build();
                    // The temporary buffer and progress listener are null. cache() blocks this
                    // thread until the resource is stored or an exception is thrown.
                    new CacheWriter(cacheFactory.createDataSource(), spec, null, null).cache();
                } catch (Exception ignore) {
                    // utwór zostanie zbuforowany przy odtwarzaniu
                }
            }
        }, "ms-precache").start();
    }

    // ---- play-log
    private static final int COOLDOWN_MIN = 10;
    /**
     * Half of the eligible tracks are kept out of each pick, but at least 10 and never all of
     * them.
     */
    private static final double COOLDOWN_PERCENT = 0.5D;
    private static final int ARTIST_COOLDOWN = 5; // tylu ostatnich wykonawców unika wybór
    /**
     * Uptime of the last self-heal resume, read by ensurePlaying; 0 until the first one.
     */
    private long lastResumeMs = 0L;

    /** Zamyka ekspozycję bieżącego utworu (play-log) i zaczyna nową dla {@code newIndex}. */
    private void advanceCurrent(int newIndex, boolean completed) {
        // Wall-clock time is used because it becomes the startedAt and endedAt fields of the log.
        long now = System.currentTimeMillis();
        if (curTrackId != null && curStartMs > 0L) {
            // Integer division truncates. 19999 ms becomes 19 s, which falls below
            // PLAY_LOG_THRESHOLD_S and is not logged. Paused and stopped time is not counted.
            long secs = ((pausedAtMs > 0L ? pausedAtMs : now) - curStartMs - curPausedMs) / 1000L;
            logPlay(curTrackId, curStartMs, now, secs, completed);
        }
        // An out-of-range index leaves no current track, so the next advance logs nothing.
        curTrackId = newIndex >= 0 && newIndex < tracks.size() ? tracks.get(newIndex).id : null;
        curStartMs = now; curPausedMs = 0L; pausedAtMs = 0L;
    }

    private void startHeartbeat() {
        // Does nothing until both the base URL and the token are set.
        if (reportToken == null || reportBaseUrl == null) return;
        // Removing the old runnable keeps a single heartbeat loop.
        if (heartbeatRunnable != null) handler.removeCallbacks(heartbeatRunnable);
        heartbeatRunnable = new Runnable() {
            @Override public void run() {
                sendHeartbeat();
                handler.postDelayed(this, HEARTBEAT_MS);
            }
        };
        // The first tick runs at once; each tick then reschedules itself every HEARTBEAT_MS.
        handler.post(heartbeatRunnable);
    }

    private void sendHeartbeat() {
        if (reportToken == null || reportBaseUrl == null) return;
        boolean nowPlaying = false;
        // Only isPlaying is reported, so buffering counts as not playing here.
        try { ExoPlayer p = active(); nowPlaying = (p != null && p.isPlaying()); } catch (Exception ignore) {}
        final boolean playing = nowPlaying;
        // The values are captured on the handler thread before the worker thread starts.
        final String baseUrl = reportBaseUrl, token = reportToken;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                body.put("playing", playing);
                postSync(baseUrl + "/api/device/heartbeat", body.toString());
            } catch (Exception ignore) { /* heartbeat best-effort */ }
            // The queue is flushed after every heartbeat attempt, whether or not the heartbeat
            // itself succeeded.
            flushQueue();
        }, "ms-heartbeat").start();
    }

    /** Loguj odtworzenie utworu (/api/device/playlog). Tylko >=20s. Przy
     *  niepowodzeniu -> kolejka offline (wysyłana przy heartbeacie). */
    private void logPlay(String trackId, long startMs, long endMs, long durSec, boolean completed) {
        if (reportToken == null || reportBaseUrl == null) return;
        if (trackId == null || durSec < PLAY_LOG_THRESHOLD_S) return;
        final JSONObject entry = new JSONObject();
        try {
            entry.put("token", reportToken);
            entry.put("trackId", trackId);
            // JSONObject.NULL keeps the key present with a null value.
            entry.put("channelId", channelId != null ? channelId : JSONObject.NULL);
            entry.put("playlistId", playlistId != null ? playlistId : JSONObject.NULL);
            entry.put("startedAt", iso(startMs));
            entry.put("endedAt", iso(endMs));
            entry.put("durationSeconds", durSec);
            entry.put("completed", completed);
            // Set to true only when the entry goes into the offline queue.
            entry.put("offline", false);
        } catch (Exception e) { return; }
        final String baseUrl = reportBaseUrl;
        new Thread(() -> {
            boolean sent = postSync(baseUrl + "/api/device/playlog", entry.toString());
            // A failed post is queued with offline=true and sent later by flushQueue.
            if (!sent) { try { entry.put("offline", true); } catch (Exception ignore) {} enqueueLog(entry); }
        }, "ms-playlog").start();
    }

    private String iso(long ms) {
        // UTC timestamps with milliseconds and a literal Z.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /**
     * Static lock shared by enqueueLog on play-log threads and flushQueue on heartbeat threads.
     */
    private static final Object QUEUE_LOCK = new Object();

    private void enqueueLog(JSONObject entry) {
        try {
            synchronized (QUEUE_LOCK) {
                SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // An unreadable stored queue is replaced by an empty one.
                JSONArray q; try { q = new JSONArray(sp.getString(QUEUE_KEY, "[]")); } catch (Exception e) { q = new JSONArray(); }
                q.put(entry);
                while (q.length() > QUEUE_MAX) q.remove(0); // usuń najstarsze
                sp.edit().putString(QUEUE_KEY, q.toString()).apply();
            }
        } catch (Exception ignore) {}
    }

    /** Wyślij kolejkę offline w kolejności; po pierwszym błędzie reszta wraca do kolejki. */
    private void flushQueue() {
        if (reportToken == null || reportBaseUrl == null) return;
        JSONArray batch;
        synchronized (QUEUE_LOCK) {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // An unreadable queue is left in place and nothing is sent.
            try { batch = new JSONArray(sp.getString(QUEUE_KEY, "[]")); } catch (Exception e) { return; }
            if (batch.length() == 0) return;
            // Zabierz całą kolejkę; niewysłane wpisy wrócą poniżej.
            sp.edit().putString(QUEUE_KEY, "[]").apply();
        }
        JSONArray keep = new JSONArray(); boolean failed = false;
        for (int i = 0; i < batch.length(); i++) {
            JSONObject o = batch.optJSONObject(i); if (o == null) continue;
            // After the first failure nothing more is posted in this pass, which keeps the
            // original order for the next heartbeat.
            if (failed) { keep.put(o); continue; }
            boolean sent = postSync(reportBaseUrl + "/api/device/playlog", o.toString());
            if (!sent) { failed = true; keep.put(o); }
        }
        if (keep.length() > 0) {
            synchronized (QUEUE_LOCK) {
                // W międzyczasie mogły dojść nowe wpisy: niewysłane idą przed nimi.
                SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                JSONArray cur; try { cur = new JSONArray(sp.getString(QUEUE_KEY, "[]")); } catch (Exception e) { cur = new JSONArray(); }
                JSONArray merged = new JSONArray();
                for (int i = 0; i < keep.length(); i++) merged.put(keep.opt(i));
                // Example: with [e1, e2, e3], if e2 fails, keep is [e2, e3]; a new e4 queued
                // meanwhile yields [e2, e3, e4].
                for (int i = 0; i < cur.length(); i++) merged.put(cur.opt(i));
                while (merged.length() > QUEUE_MAX) merged.remove(0);        // limit długości kolejki
                sp.edit().putString(QUEUE_KEY, merged.toString()).apply();
            }
        }
    }

    /** Synchroniczny POST JSON; true przy odpowiedzi 2xx. */
    private boolean postSync(String urlStr, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(json.getBytes("UTF-8"));
            os.flush(); os.close();
            int code = conn.getResponseCode();
            // Only 2xx counts as sent; any other status is treated as not sent.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            // Any exception, including timeouts, maps to false, so callers queue or keep the
            // entry.
            return false;
        } finally {
            // Runs on both success and failure, releasing the connection.
            if (conn != null) conn.disconnect();
        }
    }
}
