/*
 * Lists the GDPR consent states, each with a fixed integer code from 0 to 4; getValue and
 * fromValue convert between a state and its code.
 */
package com.peltabex.mediation.gdpr;

public enum GdprState {
    Undefined(0),
    NON_GDPR(1),
    GDPR_PENDING_CONSENT(2),
    GDPR_CONSENT_GIVEN(3),
    GDPR_CONSENT_WITHDRAWN(4);

    private final int value;

    private GdprState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static GdprState fromValue(int value) {
        switch (value) {
            case 0:
                return Undefined;
            case 1:
                return NON_GDPR;
            case 2:
                return GDPR_PENDING_CONSENT;
            case 3:
                return GDPR_CONSENT_GIVEN;
            case 4:
                return GDPR_CONSENT_WITHDRAWN;
            // Codes outside 0 to 4 yield null rather than Undefined, so callers must handle null.
            default:
                return null;
        }
    }
}
