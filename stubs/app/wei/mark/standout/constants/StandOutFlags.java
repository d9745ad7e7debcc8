/*
 * Stand-in for the StandOut floating-window library: the window flags that the app uses.
 */
package wei.mark.standout.constants;

public class StandOutFlags {
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 3;
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 6;
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 10;
}
