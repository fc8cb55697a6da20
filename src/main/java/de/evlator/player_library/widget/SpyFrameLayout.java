/*
 * A FrameLayout that turns its attach, detach and window-visibility callbacks into one integer
 * state, keeps the latest value, logs each change and reports it to a single listener. A listener
 * set later gets the current state at once, so the result does not depend on when it was
 * registered.
 */
package de.evlator.player_library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import de.evlator.player_library.util.Log;

public class SpyFrameLayout extends FrameLayout {

    private static final String TAG = "SpyFrameLayout";
    /**
     * The stored value is whichever callback fired last, not a combination of attach and
     * visibility. Example: attach followed by a window visibility of VISIBLE leaves VISIBLE, not
     * ATTACHED.
     */
    static final int VIS_STATE_UNSET = 0;
    static final int VIS_STATE_ATTACHED = 1;
    static final int VIS_STATE_DETACHED = 2;
    static final int VIS_STATE_GONE = 3;
    static final int VIS_STATE_INVISIBLE = 4;
    static final int VIS_STATE_VISIBLE = 5;
    private SpyFrameLayout.IVisibilityStateListener aVisStateListener;
    private int aCurrentVisibilityState = VIS_STATE_UNSET;

    public SpyFrameLayout(Context context) {
        this(context, null);
    }

    public SpyFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SpyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    interface IVisibilityStateListener {
        void onVisibilityStateChanged(int aState);
    }

    void setVisibilityStateListener(SpyFrameLayout.IVisibilityStateListener aListener) {
        // Setting the same listener again does nothing; a new non-null listener is called at once
        // with the current state, which is UNSET until a callback has fired. Passing null removes
        // the listener.
        if (aVisStateListener != aListener) {
            aVisStateListener = aListener;

            if (aVisStateListener != null) {
                aVisStateListener.onVisibilityStateChanged(aCurrentVisibilityState);
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // map the window visibility to our own visibility state
        int aState;

        switch (visibility) {
            case View.GONE:
                aState = VIS_STATE_GONE;
                break;

            case View.INVISIBLE:
                aState = VIS_STATE_INVISIBLE;
                break;

            // Any value other than GONE or INVISIBLE, VISIBLE included, maps to VIS_STATE_VISIBLE.
            default:
                aState = VIS_STATE_VISIBLE;
        }

        updateVisibilityState(aState);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        updateVisibilityState(VIS_STATE_ATTACHED);
    }

    @Override
    protected void onDetachedFromWindow() {

        // Reported before the super call, while the view is still attached to its window.
        updateVisibilityState(VIS_STATE_DETACHED);

        super.onDetachedFromWindow();
    }

    private void updateVisibilityState(final int aState) {

        // Stored and reported on every call, even when equal to the previous state.
        aCurrentVisibilityState = aState;

        final String aStateStr;

        switch (aState) {
            default:
                aStateStr = "UNKNOWN";
                break;

            case VIS_STATE_ATTACHED:
                aStateStr = "ATTACHED";
                break;

            case VIS_STATE_VISIBLE:
                aStateStr = "VISIBLE";
                break;

            case VIS_STATE_INVISIBLE:
                aStateStr = "INVISIBLE";
                break;

            case VIS_STATE_GONE:
                aStateStr = "GONE";
                break;

            case VIS_STATE_DETACHED:
                aStateStr = "DETACHED";
                break;

            case VIS_STATE_UNSET:
                aStateStr = "UNSET";
        }

        // The identity hash in hex tells several layouts apart in the log.
        Log.d(TAG, "updateVisibilityState(), view '" + Integer.toHexString(System.identityHashCode(this)) + "'changed to: " + aStateStr);

        if (aVisStateListener != null) {
            aVisStateListener.onVisibilityStateChanged(aState);
        }
    }


}
