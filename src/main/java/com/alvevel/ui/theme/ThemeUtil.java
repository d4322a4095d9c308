package com.alvevel.ui.theme;

import com.alvevel.ui.style.NavBarStyler;

/**
 * A name of NavBarStyler, whose static methods it shares.
 */
public class ThemeUtil extends NavBarStyler {

    private ThemeUtil() {
    }
}
