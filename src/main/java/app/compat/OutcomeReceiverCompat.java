/*
 * Casts an arbitrary object to the raw OutcomeReceiver type; null passes through unchanged, and
 * any other non-receiver throws ClassCastException.
 */
package app.compat;

import android.os.OutcomeReceiver;

public final class OutcomeReceiverCompat {

    /**
     * 将对象强制转换为OutcomeReceiver.
     */
    public static OutcomeReceiver asOutcomeReceiver(Object value) {
        return (OutcomeReceiver) value;
    }
}
