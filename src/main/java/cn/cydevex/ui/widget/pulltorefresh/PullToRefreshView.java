package cn.cydevex.ui.widget.pulltorefresh;

/**
 * What every pull-to-refresh view offers, whichever name it is reached by (PullRefreshView,
 * RefreshBase, pullrefresh.PullRefreshView). PullRefreshBase implements it.
 */
public interface PullToRefreshView {

    /**
     * Which pulls start a refresh. The int values are those of the ptrMode attribute.
     */
    enum Mode {
        DISABLED(0x0),
        PULL_FROM_START(0x1),
        PULL_FROM_END(0x2),
        BOTH(0x3),
        /** No pulling; only setRefreshing() starts a refresh. */
        MANUAL_REFRESH_ONLY(0x4);

        private final int intValue;

        Mode(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Unknown values give PULL_FROM_START, the default.
         */
        static Mode mapIntToValue(int value) {
            for (Mode mode : values()) {
                if (mode.intValue == value) {
                    return mode;
                }
            }
            return PULL_FROM_START;
        }

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    enum ScrollDirection {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * The refresh callbacks named by direction. V is the type the view is handed over as.
     */
    interface OnRefreshListener2<V> {
        void onPullDownToRefresh(V refreshView);

        void onPullUpToRefresh(V refreshView);
    }

    Mode getMode();

    void setMode(Mode mode);

    boolean isRefreshing();

    /**
     * Shows the refreshing header and calls the refresh listener as a pull from the start would.
     */
    void setRefreshing();

    /**
     * Ends the refreshing state and hides the header or footer again.
     */
    void onRefreshComplete();

    ScrollDirection getPullToRefreshScrollDirection();
}
