package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int fastScrollEnabled = 0x7f0301d3;
    public static final int fastScrollHorizontalThumbDrawable = 0x7f0301d4;
    public static final int fastScrollHorizontalTrackDrawable = 0x7f0301d5;
    public static final int fastScrollVerticalThumbDrawable = 0x7f0301d6;
    public static final int fastScrollVerticalTrackDrawable = 0x7f0301d7;
    public static final int layoutManager = 0x7f03026f;
    public static final int recyclerViewStyle = 0x7f0303ae;
    public static final int reverseLayout = 0x7f0303b6;
    public static final int spanCount = 0x7f0303f8;
    public static final int stackFromEnd = 0x7f030403;
    private attr() {}
  }

  public static final class dimen {
    public static final int fastscroll_default_thickness = 0x7f060098;
    public static final int fastscroll_margin = 0x7f060099;
    public static final int fastscroll_minimum_range = 0x7f06009a;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0600df;
    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0600e0;
    public static final int item_touch_helper_swipe_escape_velocity = 0x7f0600e1;
    private dimen() {}
  }

  public static final class id {
    public static final int item_touch_helper_previous_elevation = 0x7f080128;
    private id() {}
  }

  public static final class styleable {
    public static final int[] RecyclerView = { 
      android.R.attr.orientation, android.R.attr.clipToPadding,
      android.R.attr.descendantFocusability, 0x7f0301d3, 0x7f0301d4,
      0x7f0301d5, 0x7f0301d6, 0x7f0301d7, 0x7f03026f,
      0x7f0303b6, 0x7f0303f8, 0x7f030403 };
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    private styleable() {}
  }
}
