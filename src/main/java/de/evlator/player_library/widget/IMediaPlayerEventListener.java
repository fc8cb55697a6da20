package de.evlator.player_library.widget;

/**
 * Receives player and controller events. There are no default methods, so an implementation must
 * provide every callback.
 */
public interface IMediaPlayerEventListener {

    /**
     * On media player controller hidden or shown event callback.
     */
    void onControllerVisibilityChanged(int visibility);

    /**
     * On media player closing button clicked event callback.
     */
    void onButtonMediaCloseClicked();

    /**
     * On video started event callback.
     */
    void onPlayerStart();

    /**
     * On video stopped event callback.
     */
    void onPlayerStop();

    /**
     * On video resumed event callback.
     */
    void onPlayerResume();

    /**
     * On video finished event callback.
     */
    void onPlayerFinished();

    /**
     * On Errors occurred event callback.
     */
    void onErrorOccurred();
}
