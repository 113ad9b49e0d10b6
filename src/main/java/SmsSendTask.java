/*
 * Sends one text message on a background thread. The destination is chosen from a preset number,
 * then a looked-up short code, then a row of the number table, in that order. All inputs and
 * results live in static SmsState fields: the sending and sent flags, status entries, and
 * errorCode. errorCode is -1 when no destination exists or on a general failure, -9 on a
 * SecurityException, and -4 when the timeout had already fired. Every path ends by calling
 * SmsState.cleanup.
 */
import java.util.Timer;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSendTask extends Thread {
    public final void run() {
        String prefix;
        String msgString;

        try {
            prefix = "";
            if (SmsState.useSmsScheme) {
                prefix = "sms://";
            }

            // Priority 1: preset number
            if (!SmsState.presetNumber.equals("")) {
                msgString = prefix + SmsState.presetNumber;
            } else {
                // Priority 2: short code mode
                if (SmsState.shortCodeMode.equals("1")) {
                    // Short-code lookup happens only in mode "1", keyed by the product id; any
                    // other mode clears the short code.
                    SmsState.shortCode = SmsState.lookupShortCode("IAP-ShortCode-PP" + SmsState.productId);
                } else {
                    SmsState.shortCode = "";
                }

                if (!SmsState.shortCode.equals("")) {
                    msgString = prefix + SmsState.shortCode;
                } else {
                    // Priority 3: SMS table
                    if (SmsState.tableIndex == -1) {
                        SmsState.sending = false;
                        SmsState.setStatus(SmsState.statusKeys[0], "0");
                        SmsState.cleanup();
                        SmsState.errorCode = -1;
                        return;
                    }
                    // Column 11 of the selected row holds the destination.
                    msgString = prefix + SmsState.numberTable[SmsState.tableIndex][11];
                }
            }

            SmsState.messageConnection = (MessageConnection) Connector.open(msgString);
            TextMessage msg = (TextMessage) SmsState.messageConnection.newMessage("text");
            msg.setPayloadText(SmsState.messageText);

            try {
                Thread.sleep(200);
            } catch (Exception ex) {
            }

            // The timeout task is scheduled only for a positive timeout; if it sets
            // SmsState.timedOut and send then throws, the catch below reports -4.
            if (SmsState.timeoutMillis > 0) {
                SmsState.timeoutTimer = new Timer();
                SmsState.timeoutTimer.schedule(new SmsTimeoutTask(), SmsState.timeoutMillis);
            }

            SmsState.messageConnection.send(msg);
            SmsState.sent = true;
            SmsState.sending = true;
            SmsState.setStatus(SmsState.statusKeys[0], "1");
            SmsState.setStatus(SmsState.statusKeys[1], SmsState.priceText);
            SmsState.setStatus(SmsState.statusKeys[2], String.valueOf(SmsState.retryCount));
            SmsState.setStatus(SmsState.statusKeys[5], SmsState.reference);

            // handleSent is skipped in short-code mode.
            if (!SmsState.shortCodeMode.equals("1")) {
                SmsState.handleSent(SmsState.pendingTask);
            }

            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }

        } catch (SecurityException se) {
            // This handler must stay ahead of the Throwable handler, which would otherwise also
            // catch SecurityException.
            SmsState.sending = false;
            SmsState.setStatus(SmsState.statusKeys[0], "0");
            SmsState.errorCode = -9;
        } catch (Throwable t) {
            SmsState.sending = false;
            SmsState.setStatus(SmsState.statusKeys[0], "0");
            if (SmsState.timedOut) {
                SmsState.errorCode = -4;
            } else {
                SmsState.errorCode = -1;
            }
        }

        try {
            // The connection is closed on every path that reached Connector.open; close errors are
            // ignored so cleanup still runs.
            if (SmsState.messageConnection != null) {
                ((Connection) SmsState.messageConnection).close();
            }
        } catch (Exception ex) {
        }

        SmsState.cleanup();
    }
}
