/*
 * When SmsState shows no send yet, marks a timeout, closes the shared message connection and logs
 * the outcome or the failure.
 */
import java.util.TimerTask;

import javax.microedition.io.Connection;

class SmsTimeoutTask extends TimerTask {
	
	public void run() {
		if (!SmsState.sent) {
			try {
				SmsState.timedOut = true;
				((Connection)SmsState.messageConnection).close();
				SmsState.log("PaySMS.buy: SMS Timed Out");
			} catch (Exception ex) {
				SmsState.log("PaySMS.buy: Failed to close connection in timer. Exception: " + ex.toString());
			}
		}
	}
}
