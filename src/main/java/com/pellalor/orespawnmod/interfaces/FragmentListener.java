/*
 * One-method callback taking a fragment tag, animation flag, tag and tab.
 */
package com.pellalor.orespawnmod.interfaces;

public interface FragmentListener {
    void changeFragment(String fragmentTag, boolean withAnim, String tag, String tab);
}
