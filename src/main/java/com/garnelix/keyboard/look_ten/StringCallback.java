package com.garnelix.keyboard.look_ten;

/**
 * A single-method interface, so any small class or lambda can act as the callback.
 */
public interface StringCallback {
    /**
     * Receives a string.
     *
     * @param inputString The string passed to the callback.
     */
    void accept(String inputString);
}
