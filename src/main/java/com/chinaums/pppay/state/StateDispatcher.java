/*
 * Keeps listeners in a list, duplicates included, and calls each one with the same change object.
 */
package com.chinaums.pppay.state;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each dispatched state change to the listeners, in the order they were added.
 */
public class StateDispatcher {

    public interface StateListener {
        void onStateChanged(Object previousData);
    }

    private final List<StateListener> listeners = new ArrayList<StateListener>();

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    public void dispatch(Object change) {
        // Loops over a copy, so a listener that adds another during dispatch does not break the
        // iteration; the new listener first hears the next change.
        for (StateListener listener : new ArrayList<StateListener>(listeners)) {
            listener.onStateChanged(change);
        }
    }
}
