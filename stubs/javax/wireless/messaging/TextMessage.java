/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no package registry serves. Only what the
 * game calls is here: SmsSendTask sets the text of the message before sending it.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    public void setPayloadText(String data);
}
