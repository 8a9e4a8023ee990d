/*
 * Checks the reporting and self-heal rules through the same host. A track heard under the
 * threshold is not logged. A log that cannot be sent is queued in the "ms_report" preferences, and
 * the queue is sent at the next heartbeat and then emptied. The queue is capped at its newest 500
 * entries. ensurePlaying holds back after a pause and for 25 s after one of its own restarts.
 * startCached waits until the precache is done, so playback no longer depends on the backend the
 * tests stop.
 */
package fm.musicspot.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on: the play-log threshold and offline queue, and when self-heal holds back. */
public class RulesTest extends EngineHost {

    SharedPreferences report() { return app.getSharedPreferences("ms_report", Context.MODE_PRIVATE); }

    JSONArray queue() {
        try { return new JSONArray(report().getString("playlog_queue", "[]")); } catch (JSONException e) { throw new AssertionError(e); }
    }

    PlaybackEngine startCached(String... ids) throws Exception {
        PlaybackEngine engine = start(tracks(ids), null);
        assertCached(ids);
        return engine;
    }

    @Test public void shortExposuresAreNotLoggedAndFailedOnesQueueUntilTheNextHeartbeat() throws Exception {
        PlaybackEngine engine = startCached("c", "d");
        engine.configureReporting(backend.url(), "tok");
        // Five seconds is under the threshold, so this skip logs nothing.
        step(5000);
        engine.next();
        step(10);
        backend.stop();
        // Each of these two tracks is heard for 21 s while the backend is down, so both logs land
        // in the queue.
        for (int i = 0; i < 2; i++) { step(21000); engine.next(); step(10); }
        List<String> skipped = events.tracks().subList(1, 3);
        assertTrue(waitFor(5000, () -> queue().length() == 2));
        backend.start();
        // The queue is sent only at the next heartbeat, which comes within the 15 s step. Both
        // logs are marked offline, and sending them empties the queue without sending them twice.
        step(15000);
        assertTrue(waitFor(5000, () -> backend.bodies(PLAYLOG).size() == 2));
        step(10);
        List<String> logs = backend.bodies(PLAYLOG);
        for (int i = 0; i < 2; i++) {
            JSONObject log = new JSONObject(logs.get(i));
            assertEquals(skipped.get(i), log.getString("trackId"));
            assertTrue(log.getBoolean("offline"));
        }
        assertTrue(waitFor(5000, () -> queue().length() == 0));
        assertEquals(2, backend.bodies(PLAYLOG).size());
    }

    @Test public void theOfflineQueueKeepsTheNewest500() throws Exception {
        JSONArray seeded = new JSONArray();
        for (int i = 0; i < 500; i++) seeded.put(new JSONObject().put("n", i));
        PlaybackEngine engine = startCached("c", "d");
        backend.stop();
        report().edit().putString("playlog_queue", seeded.toString()).commit();
        engine.configureReporting(backend.url(), "tok");
        step(21000);
        engine.next();
        step(10);
        // With 500 seeded entries plus one real log, the oldest entry (n=0) is dropped. That
        // leaves n=1 at index 0 and the new log at index 499.
        assertTrue(waitFor(5000, () -> { JSONObject last = queue().optJSONObject(499); return last != null && last.has("trackId"); }));
        JSONArray q = queue();
        assertEquals(500, q.length());
        assertEquals(1, q.getJSONObject(0).getInt("n"));
        backend.start();
    }

    @Test public void ensurePlayingHoldsBackAfterPauseAndWithin25sOfAResume() throws Exception {
        PlaybackEngine engine = startCached("c", "d");
        engine.pause();
        step(30000);
        engine.ensurePlaying();
        step(1000);
        assertFalse(engine.isPlayingNow());
        engine.play();
        step(10);
        assertTrue(engine.isPlayingNow());
        // Stopping the deck directly, without going through the engine, makes ensurePlaying treat
        // playback as broken. It then starts a new pick instead of resuming, which gives a second
        // track event.
        deck(engine, true).stop();
        engine.ensurePlaying();
        step(10);
        assertEquals(2, events.tracks().size());
        assertTrue(stepUntil(3000, engine::isPlayingNow));
        deck(engine, true).stop();
        // This call comes within 25 s of the restart above and does nothing. The call 24 s later
        // is also held back, but the call one second after that restarts playback.
        engine.ensurePlaying();
        step(24000);
        engine.ensurePlaying();
        step(10);
        assertFalse(engine.isPlayingNow());
        step(1000);
        engine.ensurePlaying();
        step(10);
        assertEquals(3, events.tracks().size());
    }
}
