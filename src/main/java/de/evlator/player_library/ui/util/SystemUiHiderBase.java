package de.evlator.player_library.ui.util;

import android.app.Activity;
import android.view.View;

/**
 * Base of the system UI hiders: holds the anchor view whose system UI flags are set, the hider
 * flags and the listener told about visibility changes.
 */
public abstract class SystemUiHiderBase {

  public interface OnVisibilityChangeListener {
    void onUiVisibilityChange(boolean visible);
  }

  protected final View mAnchorView;
  protected final int mFlags;
  protected OnVisibilityChangeListener mOnVisibilityChangeListener = new OnVisibilityChangeListener() {
    @Override
    public void onUiVisibilityChange(boolean visible) {
    }
  };

  protected SystemUiHiderBase(Activity aActivity, View anAnchorView, int aFlags) {
    mAnchorView = anAnchorView;
    mFlags = aFlags;
  }

  public abstract void setup();

  public abstract void hide();

  public abstract void show();

  public abstract boolean isVisible();
}
