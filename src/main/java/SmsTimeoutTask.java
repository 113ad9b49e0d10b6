import java.util.TimerTask;

import javax.microedition.io.Connection;

/**
 * Closes the pending connection if the send has not finished by the time the timer fires.
 */
class SmsTimeoutTask extends TimerTask {
	
	public void run() {
		// If the send already finished, the connection is left alone.
		if (!StoreBridge.done) {
			try {
				// Set before close so that code waiting on the connection can tell a timeout from
				// an ordinary failure.
				StoreBridge.timedOut = true;
				((Connection)StoreBridge.connection).close();
				StoreBridge.log("PaySMS.buy: SMS Timed Out");
			} catch (Exception ex) {
				StoreBridge.log("PaySMS.buy: Failed to close connection in timer. Exception: " + ex.toString());
			}
		}
	}
}
