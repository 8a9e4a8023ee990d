package fm.musicspot.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import dalvik.system.CloseGuard;

import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.AudioTrackStub;
import stubs.BackendStub;

/** The host's part, shared by the tests and the example: the app, the stand-ins, WAV tracks and Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTrackStub.class,
        instrumentedPackages = {"androidx.media3.common.util.SystemClock", "fm.musicspot.player.PlaybackEngine"})
public abstract class EngineHost {
    static final String HEARTBEAT = "/api/device/heartbeat", PLAYLOG = "/api/device/playlog";
    static File mediaDir;
    protected Application app;
    protected BackendStub backend;
    protected final Recorder events = new Recorder();

    /** A listener that keeps what the engine tells it, as "track id index title artist" and "state true|false". */
    public static class Recorder implements PlaybackEngine.Listener {
        public final List<String> all = new ArrayList<>();
        @Override public void onTrackChanged(String id, int index, String title, String artist) {
            all.add("track " + id + " " + index + " " + title + " " + artist);
        }
        @Override public void onState(boolean playing) { all.add("state " + playing); }
        public List<String> tracks() {
            List<String> ids = new ArrayList<>();
            for (String e : all) if (e.startsWith("track ")) ids.add(e.split(" ")[1]);
            return ids;
        }
    }

    @Before public void startHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        CloseGuard.setEnabled(false); // media3's cache database stays open for the process, as on a device
        if (mediaDir == null) {
            mediaDir = Files.createTempDirectory("ms-media").toFile();
            wav(new File(mediaDir, "a.wav"), 25);
            wav(new File(mediaDir, "b.wav"), 26);
            wav(new File(mediaDir, "c.wav"), 29);
            wav(new File(mediaDir, "d.wav"), 28);
        }
        backend = new BackendStub(mediaDir);
        backend.start();
        online(true);
    }

    @After public void stopHost() throws Exception {
        newProcess();
        backend.stop();
    }

    /** 16-bit PCM mono WAV at 8 kHz: a 44-byte header and a tone. */
    static void wav(File f, int seconds) throws IOException {
        int rate = 8000, n = rate * seconds;
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
            o.writeBytes("RIFF"); o.writeInt(Integer.reverseBytes(36 + n * 2)); o.writeBytes("WAVEfmt ");
            o.writeInt(Integer.reverseBytes(16)); o.writeShort(Short.reverseBytes((short) 1)); o.writeShort(Short.reverseBytes((short) 1));
            o.writeInt(Integer.reverseBytes(rate)); o.writeInt(Integer.reverseBytes(rate * 2));
            o.writeShort(Short.reverseBytes((short) 2)); o.writeShort(Short.reverseBytes((short) 16));
            o.writeBytes("data"); o.writeInt(Integer.reverseBytes(n * 2));
            for (int i = 0; i < n; i++) o.writeShort(Short.reverseBytes((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate))));
        }
    }

    /** A track entry as the app hands it in; its url points at the stand-in's /media/ID.wav. */
    protected JSONObject track(String id, String artist) throws Exception {
        return new JSONObject().put("id", id).put("url", backend.url() + "/media/" + id + ".wav")
                .put("title", "Title " + id).put("artist", artist);
    }

    protected JSONArray tracks(String... ids) throws Exception {
        JSONArray a = new JSONArray();
        for (String id : ids) a.put(track(id, "Artist " + id));
        return a;
    }

    /** Moves Robolectric's clock on in 10 ms steps, letting the main Looper and ExoPlayer's threads work. */
    public static void step(long ms) {
        for (long t = 0; t < ms; t += 10) {
            settleLoaders();
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** ExoPlayer reads tracks on its own threads in real time: a read under way ends first (200 ms at most). */
    static void settleLoaders() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        long end = System.nanoTime() + 200_000_000L;
        while (System.nanoTime() < end) {
            Thread[] all = new Thread[root.activeCount() + 16];
            boolean reading = false;
            for (int i = root.enumerate(all) - 1; i >= 0; i--) {
                reading |= all[i].getName().startsWith("ExoPlayer:Loader:") && all[i].getState() == Thread.State.RUNNABLE;
            }
            if (!reading) return;
            try { Thread.sleep(1); } catch (InterruptedException e) { return; }
        }
    }

    /** Steps the clock until {@code done} holds or {@code maxMs} of Robolectric's time have passed. */
    public static boolean stepUntil(long maxMs, BooleanSupplier done) {
        for (long t = 0; t < maxMs; t += 10) { if (done.getAsBoolean()) return true; step(10); }
        return done.getAsBoolean();
    }

    /** Waits in real time, as the engine's plain threads (heartbeat, play-log, precache) run on it. */
    public static boolean waitFor(long maxMs, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + maxMs * 1_000_000L;
        while (!done.getAsBoolean()) { if (System.nanoTime() > end) return false; Thread.sleep(20); }
        return true;
    }

    /** Waits until the precache has written each of these tracks whole to the engine's cache. */
    protected static void assertCached(String... ids) throws InterruptedException {
        for (String id : ids) {
            long size = new File(mediaDir, id + ".wav").length();
            assertTrue(id, waitFor(10000, () -> cache().isCached(id, 0, size)));
        }
    }

    protected void online(boolean internet) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field f = PlaybackEngine.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static SimpleCache cache() { return field(null, "cache"); }

    /** The engine's active deck, or the other one. */
    static ExoPlayer deck(PlaybackEngine e, boolean active) {
        boolean a = field(e, "aActive");
        return field(e, a == active ? "playerA" : "playerB");
    }

    /** What an app does first: get the engine, listen, load a playlist; the load runs on the next step. */
    protected PlaybackEngine start(JSONArray list, JSONObject dayParting) {
        PlaybackEngine engine = PlaybackEngine.get(app);
        engine.setListener(events);
        engine.loadPlaylist(list, "ch1", "pl1", dayParting);
        step(10);
        return engine;
    }

    /** Ends the engine as a process end would: its players, its cache, its pending work and the singleton go. */
    protected static void newProcess() throws Exception {
        PlaybackEngine e = field(null, "INSTANCE");
        if (e != null) {
            ((Handler) field(e, "handler")).removeCallbacksAndMessages(null);
            ((ExoPlayer) field(e, "playerA")).release();
            ((ExoPlayer) field(e, "playerB")).release();
        }
        if (cache() != null) cache().release();
        for (String name : new String[]{"INSTANCE", "cache"}) {
            Field f = PlaybackEngine.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
