/*
 * Declares one method, displayElement, with no arguments or result.
 */
package com.pellalor.orespawnmod.interfaces;

public interface IDisplayElement {
    void displayElement();
}
