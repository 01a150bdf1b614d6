/*
 * Stand-in for the phone's media player (JSR-135 javax.microedition.media.Manager), for running the
 * game under MicroEmulator, whose own MIDI player never posts STARTED. createPlayer returns a Player
 * that plays the MIDI through the JDK's javax.sound.midi Sequencer and posts STARTED, STOPPED,
 * END_OF_MEDIA and CLOSED, in order, on a thread of its own. It goes before the emulator's jar on the
 * classpath and never into the game's JAR.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream");
        }
        // The type argument is never checked, so every stream becomes a MIDI player, whereas
        // Manager throws MediaException for content types it cannot play.
        return new MidiPlayer(stream, type);
    }

    private static final class MidiPlayer implements Player, MetaEventListener {
        private static final int END_OF_TRACK = 47;

        private final InputStream stream;
        private final String type;
        private final List<PlayerListener> listeners = new ArrayList<>();
        private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "player-events");
            t.setDaemon(true);
            return t;
        });
        private Sequence sequence;
        private Sequencer sequencer;
        private int loopCount = 1;
        private int state = UNREALIZED;

        MidiPlayer(InputStream stream, String type) {
            this.stream = stream;
            this.type = type;
        }

        public synchronized void realize() throws MediaException {
            if (state == UNREALIZED) {
                try {
                    sequence = MidiSystem.getSequence(stream);
                } catch (Exception e) {
                    throw new MediaException(e.toString());
                }
                state = REALIZED;
            }
        }

        public synchronized void prefetch() throws MediaException {
            realize();
            if (state == REALIZED) {
                try {
                    sequencer = MidiSystem.getSequencer();
                    sequencer.open();
                    sequencer.setSequence(sequence);
                    sequencer.addMetaEventListener(this);
                } catch (Exception e) {
                    release();
                    throw new MediaException(e.toString());
                }
                state = PREFETCHED;
            }
        }

        public synchronized void start() throws MediaException {
            // Once the player is CLOSED, this stub returns without doing anything, whereas Player
            // throws IllegalStateException.
            prefetch();
            if (state == PREFETCHED) {
                sequencer.setLoopCount(loopCount == -1 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1);
                sequencer.start();
                state = STARTED;
                post(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
            }
        }

        public synchronized void stop() {
            if (state == STARTED) {
                sequencer.stop();
                state = PREFETCHED;
                post(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
            }
        }

        public synchronized void deallocate() {
            stop();
            if (state == PREFETCHED) {
                release();
                state = REALIZED;
            }
        }

        public synchronized void close() {
            if (state != CLOSED) {
                deallocate();
                state = CLOSED;
                post(PlayerListener.CLOSED, null);
                events.shutdown();
            }
        }

        /** The sequencer reports the end of the sequence, after its last loop. */
        public synchronized void meta(javax.sound.midi.MetaMessage message) {
            if (message.getType() == END_OF_TRACK && state == STARTED) {
                state = PREFETCHED;
                post(PlayerListener.END_OF_MEDIA, Long.valueOf(getMediaTime()));
            }
        }

        private void release() {
            if (sequencer != null) {
                sequencer.removeMetaEventListener(this);
                sequencer.close();
                sequencer = null;
            }
        }

        private void post(final String event, final Object data) {
            final PlayerListener[] targets;
            synchronized (listeners) {
                targets = listeners.toArray(new PlayerListener[0]);
            }
            events.execute(() -> {
                for (PlayerListener listener : targets) {
                    try {
                        listener.playerUpdate(this, event, data);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void setLoopCount(int count) {
            // This stub stores any value, which takes effect at the next start, whereas Player
            // throws IllegalArgumentException for a count of zero and IllegalStateException while
            // STARTED or CLOSED.
            loopCount = count;
        }

        public void addPlayerListener(PlayerListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        public void removePlayerListener(PlayerListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        public synchronized long setMediaTime(long now) {
            // Before prefetch this stub just returns TIME_UNKNOWN, whereas Player throws
            // IllegalStateException when UNREALIZED or CLOSED.
            if (sequencer != null) {
                sequencer.setMicrosecondPosition(now);
            }
            return getMediaTime();
        }

        public synchronized long getMediaTime() {
            return sequencer == null ? TIME_UNKNOWN : sequencer.getMicrosecondPosition();
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return sequence == null ? TIME_UNKNOWN : sequence.getMicrosecondLength();
        }

        public String getContentType() {
            return type;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String name) {
            return null;
        }
    }
}
