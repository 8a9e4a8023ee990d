package fm.musicspot.player;

import android.os.SystemClock;

import org.junit.Test;

/**
 * The example: an app's part with the stand-ins of stubs/. It plays three tracks through the engine for 70 to
 * 95 s of Robolectric's time, skips one, pauses, and prints what the listener and the backend were told.
 * Run it with: mvn test -Dtest=PlaybackExample
 */
public class PlaybackExample extends EngineHost {

    static void say(String line) { System.out.printf("[%6.1f s] %s%n", SystemClock.uptimeMillis() / 1000.0, line); }

    @Test public void run() throws Exception {
        long[] announcedAt = {0};
        PlaybackEngine engine = PlaybackEngine.get(app);
        engine.setListener(new PlaybackEngine.Listener() {
            @Override public void onTrackChanged(String id, int index, String title, String artist) {
                announcedAt[0] = SystemClock.uptimeMillis();
                say("onTrackChanged id=" + id + " index=" + index + " title=" + title + " artist=" + artist);
            }
            @Override public void onState(boolean playing) { say("onState playing=" + playing); }
        });
        engine.configureReporting(backend.url(), "demo-token");
        engine.loadPlaylist(tracks("b", "c", "d"), "channel-1", "playlist-7", null);
        step(60_000);
        // Then skips the first track that has been heard for 21 s, so that its play-log says completed=false.
        stepUntil(60_000, () -> SystemClock.uptimeMillis() - announcedAt[0] >= 21_000);
        say("next()");
        engine.next();
        step(1000);
        say("pause()");
        engine.pause();
        step(1000);
        Thread.sleep(2000); // the last play-log is POSTed on a plain thread
        for (String body : backend.bodies(HEARTBEAT)) System.out.println("heartbeat " + body);
        for (String body : backend.bodies(PLAYLOG)) System.out.println("playlog   " + body);
    }
}
