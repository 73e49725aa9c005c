// Stand-in for a JSR-135 player of WAV sounds, read with javax.sound.sampled: start() plays the
// sound on an audio line in its own thread where the machine has one; where it has none the
// player stays STARTED for the sound's length. Then it is PREFETCHED again.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.microemu.midp.media.BasicPlayer;

class WavPlayer extends BasicPlayer implements Runnable {
    private final AudioFormat format;
    private final byte[] samples;

    WavPlayer(InputStream stream) throws IOException, MediaException {
        try {
            AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(readAll(stream)));
            format = audio.getFormat();
            samples = readAll(audio);
        } catch (UnsupportedAudioFileException e) {
            throw new MediaException(e.toString());
        }
        setState(REALIZED);
    }

    /**
     * Unlike JSR-135, whose prefetch throws IllegalStateException on a closed player, this stub
     * sets PREFETCHED in any state.
     */
    public void prefetch() {
        setState(PREFETCHED);
    }

    /**
     * On a closed player this stub still plays, whereas the JSR-135 start throws
     * IllegalStateException.
     */
    public synchronized void start() {
        if (getState() != STARTED) {
            setState(STARTED);
            new Thread(this).start();
        }
    }

    public void run() {
        try {
            SourceDataLine line = AudioSystem.getSourceDataLine(format);
            line.open(format);
            line.start();
            line.write(samples, 0, samples.length);
            line.drain();
            line.close();
        } catch (Exception noAudioLine) {
            try {
                Thread.sleep(getDuration() / 1000);
            } catch (InterruptedException e) {
            }
        }
        setState(PREFETCHED);
    }

    public long getDuration() {
        return (long) (samples.length / format.getFrameSize() * 1000000L / format.getFrameRate());
    }

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return Manager.WAV;
    }

    public Control getControl(String type) {
        return null;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
