/*
 * Parallel arrays that pair each sound file with its MIME type by index.
 */
package unnamed;

public interface SoundAssets {
    String[] soundFiles = {
        "logo.mid", "background.mid", "collision.wav", "slide.wav"
    };

    String[] soundMimeTypes = {
        "audio/midi", "audio/midi", "audio/wav", "audio/wav"
    };
}
