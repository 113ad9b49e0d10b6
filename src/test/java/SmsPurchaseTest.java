import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

import org.junit.Test;

/**
 * An SMS purchase run against the stand-in behind "sms://" (stubs/org/microemu/cldc/sms) ends
 * not paid, and no code is accepted afterwards.
 */
public class SmsPurchaseTest {

    @Test
    public void smsPurchaseEndsNotPaid() throws Exception {
        assertTrue(Connector.open("sms://5550100") instanceof MessageConnection);
        SmsState.presetNumber = "5550100";
        SmsSendTask task = new SmsSendTask();
        task.start();
        task.join(10000);

        assertFalse(task.isAlive());
        assertFalse(SmsState.sent);
        assertFalse(SmsState.sending);
        assertEquals(-1, SmsState.errorCode);
        assertFalse(SmsState.verify(12345));
    }
}
