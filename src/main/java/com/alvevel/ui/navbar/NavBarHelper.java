package com.alvevel.ui.navbar;

import com.alvevel.ui.style.NavBarStyler;

/**
 * A name of NavBarStyler, whose static methods it shares.
 */
public class NavBarHelper extends NavBarStyler {

    private NavBarHelper() {
    }
}
