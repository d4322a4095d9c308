package com.alvevel.ui.style;

/**
 * A name of NavBarStyler, whose static methods it shares.
 */
public class ScreenStyle extends NavBarStyler {

    private ScreenStyle() {
    }
}
