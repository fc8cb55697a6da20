/*
 * Hides and shows the system bars by writing system UI visibility flags to the inherited anchor
 * view. The constructor builds the show, hide and test flag sets once from the inherited mFlags
 * bits. setup must be called so that the listener tracks visibility. The listener marks the UI
 * hidden while any test flag is reported. Otherwise it writes the show flags again and reports the
 * UI as visible.
 */
package de.evlator.player_library.ui.util;

import android.app.Activity;
import android.view.View;

public class SystemUiHiderHoneycomb extends SystemUiHiderBase {

  /**
   * Starts true and changes only in the listener, not in hide or show, so it follows what the
   * system reports.
   */
  private boolean mVisible = true;

  private View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
    @Override
    public void onSystemUiVisibilityChange(int vis) {
      // The test set holds LOW_PROFILE, plus HIDE_NAVIGATION when the navigation bits were
      // requested. Any one of them being set counts as hidden.
      if ((vis & mTestFlags) != 0) {
        mOnVisibilityChangeListener.onUiVisibilityChange(false);
        mVisible = false;
      }
      else {
        // Writing the show flags again keeps the layout and sticky immersive bits once the system
        // has cleared the hide flags.
        mAnchorView.setSystemUiVisibility(mShowFlags);
        mOnVisibilityChangeListener.onUiVisibilityChange(true);
        mVisible = true;
      }
    }
  };

  private int mShowFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
  private int mHideFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE;
  private int mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

  protected SystemUiHiderHoneycomb(Activity aActivity, View anAnchorView, int aFlags) {
    super(aActivity, anAnchorView, aFlags);

    mHideFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    mShowFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    // fullscreen flag bit
    if ((mFlags & 2) != 0) {
      mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }
    // hide navigation flag bits
    if ((mFlags & 6) != 0) {
      // Mask 6 matches the 2 bit as well as the 4 bit, so flags of 2 alone also reach this branch.
      mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
      mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      // Adding HIDE_NAVIGATION to the test flags makes the listener also count a hidden navigation
      // bar as hidden UI.
      mTestFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }
  }

  @Override
  public void setup() {
    mAnchorView.setOnSystemUiVisibilityChangeListener(
      mSystemUiVisibilityChangeListener);
  }

  @Override
  public void hide() {
    mAnchorView.setSystemUiVisibility(mHideFlags);

  }

  @Override
  public void show() {
    mAnchorView.setSystemUiVisibility(mShowFlags);
  }

  @Override
  public boolean isVisible() {
    return mVisible;
  }
}
