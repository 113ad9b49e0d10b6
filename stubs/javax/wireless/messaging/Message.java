/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no package registry serves. Only what the
 * game calls is here: SmsSendTask passes a Message from newMessage to send and calls nothing on it.
 */
package javax.wireless.messaging;

public interface Message {
}
