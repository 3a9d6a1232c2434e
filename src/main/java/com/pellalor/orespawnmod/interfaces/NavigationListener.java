package com.pellalor.orespawnmod.interfaces;

/**
 * Interface to open new screens inside App
 */
public interface NavigationListener {
    /**
     * The screen to open is identified by its title string, not by an id or class.
     */
    void openScreen(String title, boolean isDrawer);
}
