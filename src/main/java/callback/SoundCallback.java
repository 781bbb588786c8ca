package callback;

/**
 * Told when a sound has finished loading.
 */
public interface SoundCallback {
    void onSuccess();
}
