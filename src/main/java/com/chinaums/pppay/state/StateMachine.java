/*
 * Keeps the pay states in a map keyed by id, plus a current state that is set directly with
 * setInitialState or through its own dispatcher.
 */
package com.chinaums.pppay.state;

import java.util.HashMap;
import java.util.Map;

/**
 * The pay states and the current one. A change dispatched through dispatcher first moves the
 * current state to its toState, then the other listeners hear it.
 */
public class StateMachine {
    public final StateDispatcher dispatcher = new StateDispatcher();
    private final Map<Integer, PayState> states = new HashMap<Integer, PayState>();
    private PayState currentState;

    public StateMachine() {
        // Added in the constructor, so this listener is first in the list and runs before any
        // listener added later.
        dispatcher.addListener(new StateDispatcher.StateListener() {
            @Override
            public void onStateChanged(Object previousData) {
                // The change must be a PayState.StateChange or the cast throws; a toState never
                // passed to addState leaves currentState null.
                currentState = states.get(((PayState.StateChange) previousData).toState);
            }
        });
    }

    public void addState(PayState state) {
        // A second state with the same id replaces the first.
        states.put(state.getStateId(), state);
    }

    public void setInitialState(PayState state) {
        currentState = state;
    }

    public PayState getCurrentState() {
        return currentState;
    }
}
