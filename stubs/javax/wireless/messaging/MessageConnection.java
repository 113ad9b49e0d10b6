/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no package registry serves. Only what the
 * game calls is here: SmsSendTask opens "sms://<number>" through Connector.open, asks for a "text"
 * message, sends it and closes the connection. The connection behind "sms://" is
 * org.microemu.cldc.sms.Connection (stubs/), whose send never succeeds.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    public Message newMessage(String type);

    public void send(Message msg) throws IOException;
}
