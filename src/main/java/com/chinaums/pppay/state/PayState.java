/*
 * Identifies a pay mode by an int id, which StateMachine uses as its map key. StateChange carries
 * the from and to ids plus free data, and the dispatcher hands it to its listeners.
 */
package com.chinaums.pppay.state;

/**
 * One pay mode of the NFC pay screen, 16 to 20.
 */
public class PayState {
    private final int stateId;

    public PayState(int stateId) {
        this.stateId = stateId;
    }

    public int getStateId() {
        return stateId;
    }

    /** A move from one state to another, with its data. */
    public static class StateChange {
        public final int fromState;
        public final int toState;
        public final Object data;

        public StateChange(int fromState, int toState, Object data) {
            this.fromState = fromState;
            this.toState = toState;
            this.data = data;
        }
    }
}
