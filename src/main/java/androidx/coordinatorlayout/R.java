package androidx.coordinatorlayout;

public final class R {
  private R() {
  }

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130969162;

    public static int keylines = 2130969600;

    public static int layout_anchor = 2130969613;

    public static int layout_anchorGravity = 2130969614;

    public static int layout_behavior = 2130969615;

    public static int layout_dodgeInsetEdges = 2130969667;

    public static int layout_insetEdge = 2130969678;

    public static int layout_keyline = 2130969679;

    public static int statusBarBackground = 2130970148;

    private attr() {
    }
  }

  public static final class id {
    public static int bottom = 2131427565;

    public static int end = 2131428471;

    public static int left = 2131428744;

    public static int none = 2131429052;

    public static int right = 2131429144;

    public static int start = 2131429247;

    public static int top = 2131429331;

    private id() {
    }
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2132149579;

    private style() {
    }
  }

  public static final class styleable {
    public static int[] CoordinatorLayout = {2130969600, 2130970148};

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int[] CoordinatorLayout_Layout = {16842931, 2130969613, 2130969614, 2130969615, 2130969667,
        2130969678, 2130969679};

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

    private styleable() {
    }
  }
}
