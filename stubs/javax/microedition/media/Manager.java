// Stand-in for JSR-135's Manager, which no registry serves (MicroEmulator's own Manager lists no
// content types): WAV sounds only, played by WavPlayer. Only the members the game calls. The game's
// jar comes before the emulator's on the class path, so this class is the one loaded.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    static final String WAV = "audio/x-wav";

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] { WAV };
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!WAV.equals(type))
            throw new MediaException("unsupported content type " + type);
        return new WavPlayer(stream);
    }
}
