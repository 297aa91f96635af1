/*
 * Receives integer state codes from the adapter's message handler.
 */
package com.teltario.microfilm.preview;

public interface StateListener {
    public void onStateChanged(int stateType);
}
