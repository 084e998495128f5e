package com.garnelix.keyboard.look_ten;

/**
 * For callers that must supply a StringCallback but want nothing done with the string.
 */
final class NoOpStringCallback implements StringCallback {
    /**
     * Ignores the given string.
     * @param inputString The string passed to the callback
     */
    @Override
    public void accept(String inputString) {
        // no-op
    }
}
