// Stand-in for the audio device: a Robolectric shadow of android.media.AudioTrack that plays PCM at the
// track's sample rate on Robolectric's clock. Robolectric's own shadow counts every byte written as
// played at once, so media3 would race through a file. Here the playback head moves only while playing
// and never past what was written, a non-blocking write takes only the free part of the buffer, flush
// resets both counts, and no AudioTimestamp is reported, so media3 follows the playback head.
package stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioTrackStub extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long writtenFrames, playedFrames; // playedFrames: the head when playingSince was taken
    private long playingSince = -1;           // uptime ms, -1 while not playing

    @Implementation protected void native_start() { playingSince = SystemClock.uptimeMillis(); }

    @Implementation protected void native_pause() { playedFrames = head(); playingSince = -1; }

    @Implementation protected void native_stop() { /* a stopped track plays out what it holds */ }

    @Implementation protected int native_get_timestamp(long[] timestamp) { return AudioTrack.ERROR; }

    @Implementation @Override protected void flush() {
        writtenFrames = 0; playedFrames = 0;
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
    }

    @Implementation @Override protected int getPlaybackHeadPosition() { return (int) head(); }

    @Implementation @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        return accept(size, blocking);
    }

    @Implementation @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        return accept(size, blocking);
    }

    private long head() {
        if (playingSince < 0) return playedFrames;
        long now = SystemClock.uptimeMillis();
        long head = playedFrames + (now - playingSince) * track.getSampleRate() / 1000;
        if (head < writtenFrames) return head;
        playedFrames = writtenFrames; // underrun: the head waits for more data
        playingSince = now;
        return playedFrames;
    }

    /** Takes what fits in the buffer (all of it when blocking) and returns the bytes taken. */
    private int accept(int sizeBytes, boolean blocking) {
        int frameSize = track.getChannelCount() * AudioFormat.getBytesPerSample(track.getAudioFormat());
        long free = track.getBufferSizeInFrames() - (writtenFrames - head());
        long frames = blocking ? sizeBytes / frameSize : Math.min(sizeBytes / frameSize, Math.max(0, free));
        writtenFrames += frames;
        return (int) (frames * frameSize);
    }
}
