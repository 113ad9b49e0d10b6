import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

/**
 * State of one SMS purchase ("PaySMS" in the log lines). SmsSendTask reads the number, message and
 * timer settings and writes the outcome back (sending, sent, errorCode, status); SmsTimeoutTask
 * closes messageConnection when the send outlasts timeoutMillis; the shop's code entry
 * (MenuScreen's code entry) accepts a code only through verify, then calls confirm and save, or cancel.
 */
final class SmsState {
    /**
     * When set, "sms://" is put before the number given to Connector.open.
     */
    static boolean useSmsScheme = true;
    /**
     * A number set here is used before any short code or table number.
     */
    static String presetNumber = "";
    /**
     * "1": the number is the short code of app property IAP-ShortCode-PP<productId>.
     */
    static String shortCodeMode = "1";
    static String shortCode = "";
    static int productId;
    /**
     * Row of numberTable whose column 11 holds the number; -1 when there is none.
     */
    static int tableIndex = -1;
    static String[][] numberTable;
    static String messageText = "";
    static MessageConnection messageConnection;
    /**
     * Zero or less: no timeout timer.
     */
    static int timeoutMillis;
    static Timer timeoutTimer;
    /**
     * True while a sent purchase waits for its code: set once the message went out, cleared when
     * the send fails, on confirm and on cancel.
     */
    static boolean sending;
    /**
     * Set only by a successful send.
     */
    static boolean sent;
    static boolean timedOut;
    /**
     * 0 until a send fails: -1 failed or no number, -4 timed out, -9 not permitted.
     */
    static int errorCode;
    static String priceText = "";
    static int retryCount;
    static String reference = "";
    static Object pendingTask;
    /**
     * Keys of the status: 0 is "1" once a message went out and "0" otherwise, 1 the price, 2 the
     * retry count, 5 the reference.
     */
    static String[] statusKeys = {"sent", "price", "retries", "3", "4", "reference"};
    private static Hashtable status = new Hashtable();

    static String lookupShortCode(String key) {
        String code = GloftRFM3.instance.getAppProperty(key);
        if (code == null) {
            return "";
        }
        return code.trim();
    }

    static void setStatus(String key, String value) {
        status.put(key, value);
    }

    /**
     * Stops the timeout timer and lets go of the connection (SmsSendTask closes it).
     */
    static void cleanup() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        messageConnection = null;
    }

    static void handleSent(Object task) {
        log("PaySMS.buy: SMS sent");
        pendingTask = null;
    }

    static void log(String msg) {
        System.out.println(msg);
    }

    /**
     * The code the player types after a paid message. How such a code is checked (the store's
     * answer to the message) is in no file, and no message is ever sent here: no code is accepted.
     */
    static boolean verify(int code) {
        return false;
    }

    /**
     * The code was accepted: the purchase no longer waits.
     */
    static void confirm() {
        sending = false;
        setStatus(statusKeys[0], "0");
        cleanup();
    }

    /**
     * The player gave up the purchase.
     */
    static void cancel() {
        sending = false;
        sent = false;
        setStatus(statusKeys[0], "0");
        cleanup();
    }

    /**
     * Writes the status, in statusKeys order, as the one record of record store "PaySMS".
     */
    static void save() {
        try {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < statusKeys.length; i++) {
                Object value = status.get(statusKeys[i]);
                sb.append(value == null ? "" : value).append('\n');
            }
            byte[] data = sb.toString().getBytes();
            RecordStore rs = RecordStore.openRecordStore("PaySMS", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            log("PaySMS.save: " + ex.toString());
        }
    }
}
