/*
 * Stand-in for the phone's MIDI player: the one piece of the Mobile Media API that DanceCanvas
 * calls, placed ahead of MicroEmulator's own Manager on the class path. MicroEmulator's Manager
 * knows only the content type "audio/midi" in lower case and its MIDI player needs a sound device
 * and reports the end of the music only once, so it cannot play this game's songs as a phone does.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

   /**
    * Builds a player for a Standard MIDI File; the content type is taken in any letter case.
    */
   public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
      if (!"audio/midi".equalsIgnoreCase(type)) {
         throw new MediaException("unsupported content type " + type);
      }

      return new MidiPlayer(stream);
   }
}
