/*
 * Stand-in for the phone's MIDI player, made by the stand-in Manager beside it: it runs the song
 * on a javax.sound.midi sequencer that needs no sound device, so nothing is heard, and reports to
 * its listeners as a phone's player does: STARTED whenever playback starts, END_OF_MEDIA at every
 * end of the song, starting again from the beginning while passes remain.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

final class MidiPlayer implements Player, MetaEventListener, VolumeControl {
   private final Sequence sequence;
   private Sequencer sequencer;
   private final Vector listeners;
   private int state;
   /**
    * Passes still to play, counting the one under way; -1 plays without end.
    */
   private int passes;
   private int level;

   MidiPlayer(InputStream stream) throws IOException, MediaException {
      try {
         this.sequence = MidiSystem.getSequence(new BufferedInputStream(stream));
      } catch (Exception e) {
         throw new MediaException(e.toString());
      }

      this.listeners = new Vector();
      this.state = UNREALIZED;
      this.passes = 1;
      this.level = 100;
   }

   public synchronized void realize() throws MediaException {
      if (this.state == UNREALIZED) {
         try {
            // false: the sequencer is not joined to the default synthesizer, so no sound device is
            // needed.
            this.sequencer = MidiSystem.getSequencer(false);
            this.sequencer.open();
            this.sequencer.setSequence(this.sequence);
            this.sequencer.addMetaEventListener(this);
         } catch (Exception e) {
            throw new MediaException(e.toString());
         }

         this.state = REALIZED;
      }
   }

   public synchronized void prefetch() throws MediaException {
      this.realize();
      if (this.state == REALIZED) {
         this.state = PREFETCHED;
      }
   }

   /**
    * Plays on from where stop left off.
    */
   public synchronized void start() throws MediaException {
      this.prefetch();
      if (this.state == PREFETCHED) {
         this.sequencer.start();
         this.state = STARTED;
         this.post(PlayerListener.STARTED, Long.valueOf(this.getMediaTime()));
      }
   }

   public synchronized void stop() {
      if (this.state == STARTED) {
         this.sequencer.stop();
         this.state = PREFETCHED;
         this.post(PlayerListener.STOPPED, Long.valueOf(this.getMediaTime()));
      }
   }

   public synchronized void close() {
      if (this.state != CLOSED) {
         if (this.sequencer != null) {
            this.sequencer.close();
         }

         this.state = CLOSED;
         this.post(PlayerListener.CLOSED, null);
      }
   }

   /**
    * Called by the sequencer; type 47 is the end of the track, that is, of the song.
    */
   public synchronized void meta(MetaMessage message) {
      if (message.getType() != 47 || this.state != STARTED) {
         return;
      }

      this.sequencer.stop();
      this.sequencer.setTickPosition(0L);
      if (this.passes > 0) {
         --this.passes;
      }

      this.state = PREFETCHED;
      this.post(PlayerListener.END_OF_MEDIA, Long.valueOf(this.sequence.getMicrosecondLength()));
      // A listener may have closed or restarted the player.
      if (this.state == PREFETCHED && this.passes != 0) {
         this.sequencer.start();
         this.state = STARTED;
         this.post(PlayerListener.STARTED, Long.valueOf(0L));
      }
   }

   private void post(String event, Object data) {
      for (int i = 0; i < this.listeners.size(); ++i) {
         ((PlayerListener)this.listeners.elementAt(i)).playerUpdate(this, event, data);
      }
   }

   /**
    * n passes; -1 plays without end.
    */
   public synchronized void setLoopCount(int count) {
      this.passes = count;
   }

   public void addPlayerListener(PlayerListener listener) {
      this.listeners.addElement(listener);
   }

   public void removePlayerListener(PlayerListener listener) {
      this.listeners.removeElement(listener);
   }

   public Control getControl(String name) {
      return "VolumeControl".equals(name) || "javax.microedition.media.control.VolumeControl".equals(name) ? this : null;
   }

   public Control[] getControls() {
      return new Control[]{this};
   }

   /**
    * Keeps the level within 0..100; nothing is heard, so it changes nothing else.
    */
   public int setLevel(int level) {
      this.level = Math.max(0, Math.min(100, level));
      return this.level;
   }

   public int getLevel() {
      return this.level;
   }

   public void setMute(boolean mute) {
   }

   public boolean isMuted() {
      return false;
   }

   public int getState() {
      return this.state;
   }

   public long getMediaTime() {
      return this.sequencer == null ? 0L : this.sequencer.getMicrosecondPosition();
   }

   public long setMediaTime(long time) {
      return this.getMediaTime();
   }

   public long getDuration() {
      return this.sequence.getMicrosecondLength();
   }

   public String getContentType() {
      return "audio/midi";
   }

   public void deallocate() {
   }
}
