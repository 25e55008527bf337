/*
 * Stand-in for the phone's SMS sending. MicroEmulator's Connector loads this class for "sms://";
 * it comes before the empty one of microemu-jsr-120 on the classpath. open refuses an address that
 * is not a phone number (digits, "+" first at most); send prints the message on standard output as
 * "SMS to <number>: <text>".
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String number;

    public javax.microedition.io.Connection open(String name) {
        number = name.substring("sms://".length());
        if (!number.matches("\\+?[0-9]+")) throw new IllegalArgumentException("not a phone number: " + number);
        return this;
    }

    public Message newMessage(String type) {
        return new Text(number);
    }

    public Message newMessage(String type, String address) {
        return new Text(address);
    }

    /**
     * Always one segment here, whatever the length; JSR-120 counts the segments the message needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void send(Message message) {
        System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }
    }
}
