/*
 * Tests PlaybackEngine end to end through the EngineHost helpers: start loads a playlist (channel
 * ch1, playlist pl1, as the play-log checks show), step and stepUntil move playback forward,
 * waitFor polls for the backend's asynchronous requests, and events records what the engine
 * announces to its listener. Each test checks one duty against the engine's two decks, its saved
 * preferences and the backend: singleton lifetime, playlist validation, crossfade, looping and
 * skipping, pick rules, day-parting, offline picks, transport, listeners, reporting, and restoring
 * after a new process.
 */
package fm.musicspot.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** One test a job of PlaybackEngine, driven as an app drives it. */
public class JobsTest extends EngineHost {
    /**
     * Within one process get returns the same engine; after newProcess a fresh engine still sends
     * heartbeats with the earlier token, so reporting settings outlive the process without a
     * second configureReporting call.
     */
    @Test public void getGivesOneEngineAndANewProcessRestoresReporting() throws Exception {
        PlaybackEngine engine = PlaybackEngine.get(app);
        assertSame(engine, PlaybackEngine.get(app));
        engine.configureReporting(backend.url(), "tok-1");
        step(10);
        assertTrue(waitFor(5000, () -> backend.bodies(HEARTBEAT).size() == 1));
        // Configuring or starting the engine leaves an ms-audio directory under the app's cache
        // directory.
        assertTrue(new File(app.getCacheDir(), "ms-audio").isDirectory());
        newProcess();
        assertNotSame(engine, PlaybackEngine.get(app));
        step(10);
        assertTrue(waitFor(5000, () -> backend.bodies(HEARTBEAT).size() == 2));
        assertEquals("tok-1", new JSONObject(backend.bodies(HEARTBEAT).get(1)).getString("token"));
    }

    /**
     * Loading three tracks announces exactly one track and reaches a playing state, while all
     * three files, not only the first pick, end up cached.
     */
    @Test public void loadPlaylistPlaysFirstPickAndCachesEveryTrack() throws Exception {
        PlaybackEngine engine = start(tracks("a", "b", "c"), null);
        assertEquals(1, events.tracks().size());
        assertTrue(stepUntil(5000, () -> events.all.contains("state true")));
        assertTrue(engine.isPlayingNow());
        assertCached("a", "b", "c");
    }

    /**
     * Of the five entries only the last survives: entries lacking an id, with an empty url,
     * lacking a url, or not an object at all are dropped before anything is saved.
     */
    @Test public void loadPlaylistDropsInvalidEntriesAndIgnoresAnAllInvalidList() throws Exception {
        JSONArray list = new JSONArray().put(new JSONObject().put("url", backend.url() + "/media/b.wav"))
                .put(new JSONObject().put("id", "x")).put(new JSONObject().put("id", "y").put("url", ""))
                .put("not an object").put(track("a", "A"));
        PlaybackEngine engine = start(list, null);
        assertEquals(List.of("track a 0 Title a A"), events.all.subList(0, 1));
        String saved = app.getSharedPreferences("ms_state", Context.MODE_PRIVATE).getString("tracks", null);
        assertEquals(1, new JSONArray(saved).length());
        // A list whose every entry is invalid must change nothing: "a" keeps playing as the only
        // track heard, and the saved tracks string stays byte for byte the same.
        engine.loadPlaylist(new JSONArray().put(new JSONObject().put("id", "z")), "ch2", "pl2", null);
        assertTrue(stepUntil(3000, engine::isPlayingNow));
        assertEquals(List.of("a"), events.tracks());
        assertEquals(saved, app.getSharedPreferences("ms_state", Context.MODE_PRIVATE).getString("tracks", null));
    }

    /**
     * With two tracks, the crossfade starts the second deck about five seconds before the first
     * ends, silent at first, and the listener hears of it only once the ramp is over.
     */
    @Test public void crossfadeStartsTheNextTrackSilentlyAndAnnouncesItAfterTheRamp() throws Exception {
        PlaybackEngine engine = start(tracks("a", "b"), null);
        assertTrue(stepUntil(40000, () -> deck(engine, false).isPlaying()));
        ExoPlayer old = deck(engine, true), next = deck(engine, false);
        long remaining = old.getDuration() - old.getCurrentPosition();
        // Remaining time between 4800 and 5600 ms puts the crossfade start close to five seconds
        // before the end, with room for step granularity.
        assertTrue("remaining " + remaining, remaining > 4800 && remaining <= 5600);
        assertTrue(next.getVolume() < 0.1f);
        assertEquals(1, events.tracks().size());
        assertTrue(stepUntil(6000, () -> events.tracks().size() == 2));
        assertSame(next, deck(engine, true));
        // A position between 4000 and 5100 ms shows the new deck played through the whole ramp
        // before it was announced.
        assertTrue("position " + next.getCurrentPosition(), next.getCurrentPosition() > 4000 && next.getCurrentPosition() <= 5100);
        assertEquals(1f, next.getVolume(), 0.001f);
        assertFalse(old.isPlaying());
        assertEquals(Player.STATE_IDLE, old.getPlaybackState());
    }

    /**
     * A one-track list loops, and the loop logs a completed play; in a two-track list a track
     * whose file is missing is announced and then skipped, both when picked directly and when
     * reached by a crossfade.
     */
    @Test public void oneTrackLoopsAndAFailingTrackIsSkipped() throws Exception {
        PlaybackEngine engine = start(tracks("c"), null);
        engine.configureReporting(backend.url(), "tok");
        // Passing 20 s and then falling under 1 s means the same deck restarted "c" rather than
        // stopping.
        assertTrue(stepUntil(30000, () -> deck(engine, true).getCurrentPosition() > 20000));
        assertTrue(stepUntil(6000, () -> deck(engine, true).getCurrentPosition() < 1000));
        assertTrue(waitFor(5000, () -> backend.bodies(PLAYLOG).size() == 1));
        JSONObject log = new JSONObject(backend.bodies(PLAYLOG).get(0));
        assertEquals("c", log.getString("trackId"));
        assertTrue(log.getBoolean("completed"));
        step(1000);
        assertTrue(engine.isPlayingNow());
        assertEquals(List.of("c"), events.tracks());

        engine.loadPlaylist(tracks("a", "gone"), "ch1", "pl1", null);
        step(10);
        // The first pick after loading may be "a"; one next then makes "gone" the following pick,
        // because the previous id is held back.
        if (events.tracks().get(1).equals("a")) { engine.next(); step(10); }
        assertTrue(stepUntil(15000, () -> events.tracks().size() >= 2 && events.tracks().get(events.tracks().size() - 1).equals("a")));
        // The entry just before the final "a" must be "gone", so the failing track was announced
        // and then passed over.
        assertEquals("gone", events.tracks().get(events.tracks().size() - 2));
        assertTrue(stepUntil(3000, () -> deck(engine, true).isPlaying()));
        int heard = events.tracks().size();
        assertTrue(stepUntil(30000, () -> events.tracks().size() > heard)); // the crossfade to "gone" fails mid-ramp
        assertEquals("a", events.tracks().get(heard));
        assertTrue(stepUntil(3000, () -> deck(engine, true).isPlaying()));
    }

    /**
     * Eleven ids share one artist and "o" has another, so twelve tracks feed thirty-one picks (the
     * initial one plus thirty next calls).
     */
    @Test public void picksHoldBackRecentIdsAndRecentArtists() throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < 11; i++) list.put(new JSONObject().put("id", "s" + i).put("url", backend.url() + "/media/a.wav").put("artist", "Same"));
        list.put(new JSONObject().put("id", "o").put("url", backend.url() + "/media/b.wav").put("artist", "Other"));
        PlaybackEngine engine = start(list, null);
        for (int i = 0; i < 30; i++) { engine.next(); step(10); }
        List<String> ids = events.tracks();
        assertEquals(31, ids.size());
        // 12 allowed: the last 10 ids are held back; "o" is the one other artist, so it comes as soon as it may.
        for (int i = 0; i < ids.size(); i++) {
            // Checks every pair fewer than 11 picks apart, so no id returns within the ten picks
            // after it.
            for (int j = i + 1; j < ids.size() && j < i + 11; j++) assertFalse(ids + " at " + j, ids.get(i).equals(ids.get(j)));
        }
        int first = ids.indexOf("o");
        assertTrue(ids.toString(), first <= 1);
        // From its first pick onward "o" appears exactly at every eleventh position, e.g. first at
        // 1 gives 1, 12, 23 and no others.
        for (int i = first; i < ids.size(); i++) assertEquals(ids + " at " + i, (i - first) % 11 == 0, ids.get(i).equals("o"));
    }

    /**
     * Builds a block covering all seven days and minutes 0 to 1440, the whole day, so only
     * priority, dateStart and categories affect whether it is chosen; a null date becomes
     * JSONObject.NULL.
     */
    static JSONObject block(String id, int priority, String date, String... categories) throws Exception {
        return new JSONObject().put("id", id).put("days", new JSONArray(Arrays.asList(1, 2, 3, 4, 5, 6, 7)))
                .put("startMin", 0).put("endMin", 1440).put("priority", priority)
                .put("dateStart", date == null ? JSONObject.NULL : date).put("categories", new JSONArray(Arrays.asList(categories)));
    }

    /**
     * Each category pool holds one id, so every pick names the pool it came from; fb feeds the
     * fallback case.
     */
    static JSONObject dayParting(JSONArray blocks, String fallback) throws Exception {
        JSONObject pools = new JSONObject().put("catA", new JSONArray().put("a")).put("catB", new JSONArray().put("b"))
                .put("catC", new JSONArray().put("c")).put("fb", new JSONArray().put("d"));
        return new JSONObject().put("blocks", blocks).put("categoryPools", pools)
                .put("fallbackPlaylistId", fallback == null ? JSONObject.NULL : fallback);
    }

    /**
     * Clears earlier events so the list holds only this run: one pick at start plus n - 1 from
     * next.
     */
    List<String> picks(JSONObject dayParting, int n) throws Exception {
        events.all.clear();
        PlaybackEngine engine = start(tracks("a", "b", "c", "d"), dayParting);
        for (int i = 1; i < n; i++) { engine.next(); step(10); }
        return events.tracks();
    }

    @Test public void dayPartingPicksTheCoveringBlocksCategoriesElseTheFallbackElseTheWholeList() throws Exception {
        // One covering block with catA and catB makes picks alternate between their two pools, a
        // then b.
        assertEquals(List.of("a", "b", "a", "b"), picks(dayParting(new JSONArray().put(block("w", 1, null, "catA", "catB")), null), 4));
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Formats today's date in the Warsaw zone so the dated block's dateStart is today there.
        ymd.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
        JSONArray blocks = new JSONArray().put(block("low", 1, null, "catC")).put(block("dated", 2, ymd.format(new Date()), "catB"))
                .put(block("high", 2, null, "catA"));
        // Both priority-2 blocks beat the priority-1 one, and the dated block wins the tie, so
        // only catB's "b" plays, repeating since it is the only candidate.
        assertEquals(List.of("b", "b"), picks(dayParting(blocks, null), 2));
        JSONArray none = new JSONArray().put(block("never", 5, "2000-01-01", "catA"));
        // A block dated in 2000 covers nothing now, so picks come from the fallback pool fb, which
        // only holds "d".
        assertEquals(List.of("d", "d"), picks(dayParting(none, "fb"), 2));
        // A fallback id with no pool falls back to the whole list, giving four distinct picks from
        // four tracks.
        List<String> whole = picks(dayParting(none, "nopool"), 4);
        assertEquals(whole.toString(), 4, new java.util.HashSet<>(whole).size());
    }

    /**
     * Caches "a" and "b" in a first run, then with the backend stopped and the device offline,
     * eight picks from four tracks must all be cached ones.
     */
    @Test public void offlinePicksOnlyCachedTracks() throws Exception {
        start(tracks("a", "b"), null);
        assertCached("a", "b");
        backend.stop();
        online(false);
        events.all.clear();
        PlaybackEngine engine = start(tracks("a", "b", "c", "d"), null);
        Thread.sleep(500); // the precache's failed tries at c and d, which list them in the cache for a moment, are over
        for (int i = 0; i < 7; i++) { engine.next(); step(10); }
        backend.start();
        List<String> picked = events.tracks();
        assertEquals(8, picked.size());
        for (String id : picked) assertTrue(picked.toString(), id.equals("a") || id.equals("b"));
    }

    /**
     * Volume is clamped to the range 0 to 1, a skip logs the skipped track as not completed, pause
     * freezes even a crossfade in progress, and after stop ensurePlaying does not restart
     * playback.
     */
    @Test public void transportPausesPlaysSkipsStopsAndClampsVolume() throws Exception {
        PlaybackEngine engine = start(tracks("c", "d"), null);
        engine.configureReporting(backend.url(), "tok");
        engine.setVolume(1.5);
        step(21000);
        // A request of 1.5 is clamped to full volume 1.
        assertEquals(1f, deck(engine, true).getVolume(), 0.001f);
        String first = events.tracks().get(0);
        engine.next();
        step(10);
        assertEquals(2, events.tracks().size());
        assertTrue(waitFor(5000, () -> backend.bodies(PLAYLOG).size() == 1));
        JSONObject log = new JSONObject(backend.bodies(PLAYLOG).get(0));
        assertEquals(first, log.getString("trackId"));
        assertFalse(log.getBoolean("completed"));

        assertTrue(stepUntil(40000, () -> deck(engine, false).isPlaying()));
        engine.setVolume(-0.2);
        step(1000);
        // A negative request clamps to 0 on both decks, even while the crossfade is driving them.
        assertEquals(0f, deck(engine, true).getVolume() + deck(engine, false).getVolume(), 0.001f);
        engine.pause();
        step(10);
        assertFalse(deck(engine, true).isPlaying() || deck(engine, false).isPlaying());
        // Ten paused seconds bring no new track, so the crossfade timer stops with the decks.
        step(10000);
        assertEquals(2, events.tracks().size());
        assertFalse(deck(engine, true).isPlaying() || deck(engine, false).isPlaying());
        engine.setVolume(0.6);
        engine.play();
        step(10);
        assertTrue(engine.isPlayingNow());
        // Play resumes the paused crossfade on the incoming deck; it is announced only when the
        // ramp finishes.
        assertTrue(stepUntil(3000, () -> deck(engine, false).isPlaying()));
        assertEquals(2, events.tracks().size());
        assertTrue(stepUntil(6000, () -> events.tracks().size() == 3));
        assertEquals(0.6f, deck(engine, true).getVolume(), 0.001f);
        assertTrue(waitFor(5000, () -> backend.bodies(PLAYLOG).size() == 2));
        log = new JSONObject(backend.bodies(PLAYLOG).get(1)); // the 10 s pause is not heard
        // The logged duration must stay under the file length over 16000 plus five seconds, which
        // the ten paused seconds would exceed if counted.
        assertTrue(log.toString(), log.getLong("durationSeconds") < new File(mediaDir, log.getString("trackId") + ".wav").length() / 16000 + 5);

        engine.stop();
        step(10);
        assertFalse(deck(engine, true).isPlaying() || deck(engine, false).isPlaying());
        // ensurePlaying after an explicit stop, even thirty seconds later, leaves the engine
        // silent and announces nothing.
        engine.ensurePlaying();
        step(30000);
        engine.ensurePlaying();
        step(1000);
        assertFalse(engine.isPlayingNow());
        assertEquals(3, events.tracks().size());
    }

    /**
     * Only one state event arrives across a full crossfade, so the incoming deck's changes are not
     * reported until it becomes active.
     */
    @Test public void listenerHearsTheActiveDeckOnlyAndOnlyTheCurrentOneIsCleared() throws Exception {
        PlaybackEngine engine = start(tracks("a", "b"), null);
        assertTrue(stepUntil(40000, () -> events.tracks().size() == 2));
        step(1000);
        assertEquals(List.of("state true"), events.all.stream().filter(e -> e.startsWith("state")).toList());
        Recorder other = new Recorder();
        engine.setListener(other);
        // Clearing a listener that is no longer current leaves the current one in place; clearing
        // the current one silences all listeners.
        engine.clearListener(events);
        engine.next();
        step(10);
        assertEquals(1, other.tracks().size());
        engine.clearListener(other);
        engine.next();
        step(10);
        assertEquals(1, other.tracks().size());
        assertEquals(2, events.tracks().size());
    }

    /**
     * A heartbeat holds exactly two keys, the token and a playing flag, and a play log carries
     * track, token, channel, playlist, UTC millisecond timestamps, duration, completed and offline
     * flags.
     */
    @Test public void reportingSendsHeartbeatsAndPlayLogs() throws Exception {
        PlaybackEngine engine = start(tracks("a", "b"), null);
        engine.configureReporting(backend.url(), "tok");
        step(10);
        assertTrue(waitFor(5000, () -> backend.bodies(HEARTBEAT).size() == 1));
        JSONObject beat = new JSONObject(backend.bodies(HEARTBEAT).get(0));
        assertEquals("tok", beat.getString("token"));
        assertEquals(2, beat.length());
        assertTrue(stepUntil(40000, () -> events.tracks().size() == 2));
        assertTrue(waitFor(5000, () -> backend.bodies(PLAYLOG).size() == 1));
        JSONObject log = new JSONObject(backend.bodies(PLAYLOG).get(0));
        assertEquals(events.tracks().get(0), log.getString("trackId"));
        assertEquals("tok", log.getString("token"));
        assertEquals("ch1", log.getString("channelId"));
        assertEquals("pl1", log.getString("playlistId"));
        String iso = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z";
        assertTrue(log.getString("startedAt").matches(iso) && log.getString("endedAt").matches(iso));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long ms = f.parse(log.getString("endedAt")).getTime() - f.parse(log.getString("startedAt")).getTime();
        // durationSeconds is the gap between endedAt and startedAt truncated to whole seconds,
        // e.g. 21 999 ms gives 21.
        assertEquals(ms / 1000, log.getLong("durationSeconds"));
        assertTrue(log.getLong("durationSeconds") >= 20);
        assertTrue(log.getBoolean("completed"));
        assertFalse(log.getBoolean("offline"));
        // Forty more seconds bring a second heartbeat, while the track is playing.
        step(40000);
        assertTrue(waitFor(5000, () -> backend.bodies(HEARTBEAT).size() == 2));
        assertTrue(new JSONObject(backend.bodies(HEARTBEAT).get(1)).getBoolean("playing"));
    }

    /**
     * Day-parting without blocks and a fallback pool of only "c" make every pick "c", which shows
     * the saved day-parting came back in the new process.
     */
    @Test public void ensurePlayingReloadsTheSavedStateInANewProcess() throws Exception {
        JSONObject onlyC = dayParting(new JSONArray(), "fb").put("categoryPools", new JSONObject().put("fb", new JSONArray().put("c")));
        start(tracks("a", "b", "c"), onlyC);
        PlaybackEngine.get(app).configureReporting(backend.url(), "tok");
        step(26000);
        newProcess();
        events.all.clear();
        PlaybackEngine engine = PlaybackEngine.get(app);
        engine.setListener(events);
        // A new process's engine starts idle; only ensurePlaying reloads the saved list and begins
        // playing.
        assertFalse(engine.isPlayingNow());
        engine.ensurePlaying();
        step(10);
        assertEquals(List.of("c"), events.tracks());
        assertTrue(stepUntil(3000, engine::isPlayingNow));
        step(20000);
        engine.next();
        step(10);
        assertTrue(waitFor(5000, () -> backend.bodies(PLAYLOG).size() == 1));
        JSONObject log = new JSONObject(backend.bodies(PLAYLOG).get(0));
        // The play log after the restart still carries ch1 and pl1, so channel and playlist ids
        // are restored along with the tracks.
        assertEquals(List.of("c", "ch1", "pl1"), List.of(log.getString("trackId"), log.getString("channelId"), log.getString("playlistId")));
    }
}
