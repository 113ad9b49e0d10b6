/*
 * Stand-in for the "sms" protocol of JSR-120, which MicroEmulator 2.0.4 does not have. Not the
 * game's code: Connector.open("sms://...") in MicroEmulator loads org.microemu.cldc.<scheme>.Connection
 * and, as for its own socket Connection (a ClosedConnection), calls open(name) for the connection.
 * No message is ever sent: send always throws an IOException, so an SMS purchase is never paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        throw new IOException("SMS is not available (stand-in: the message is not sent, nothing is paid)");
    }

    public void close() throws IOException {
    }
}
