package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static int fastScrollEnabled = 2130903484;
    public static int fastScrollHorizontalThumbDrawable = 2130903485;
    public static int fastScrollHorizontalTrackDrawable = 2130903486;
    public static int fastScrollVerticalThumbDrawable = 2130903487;
    public static int fastScrollVerticalTrackDrawable = 2130903488;
    public static int layoutManager = 2130903634;
    public static int recyclerViewStyle = 2130903906;
    public static int reverseLayout = 2130903912;
    public static int spanCount = 2130903967;
    public static int stackFromEnd = 2130903973;

    private attr() {}
  }

  public static final class dimen {
    public static int fastscroll_default_thickness = 2131099792;
    public static int fastscroll_margin = 2131099793;
    public static int fastscroll_minimum_range = 2131099794;
    public static int item_touch_helper_max_drag_scroll_per_frame = 2131099802;
    public static int item_touch_helper_swipe_escape_max_velocity = 2131099803;
    public static int item_touch_helper_swipe_escape_velocity = 2131099804;

    private dimen() {}
  }

  public static final class id {
    public static int item_touch_helper_previous_elevation = 2131230951;

    private id() {}
  }

  public static final class styleable {
    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130903484, 2130903485, 2130903486,
        2130903487, 2130903488, 2130903634, 2130903912, 2130903967, 2130903973};
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_android_orientation;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;

    private styleable() {}
  }
}
