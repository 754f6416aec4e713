/*
 * Sends one text message through the Wireless Messaging API. Each constructed object becomes the
 * shared instance that getInstance returns. send stores the number and text in fields, then runs
 * sendMessage on a new thread and passes the result to the listener. open only checks that the API
 * class can be loaded.
 */
package app.game;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import app.sms.SmsListener;

public class SmsSender
{
    String messageText;
    String phoneNumber;
    private static SmsSender instance;
    private SmsListener listener;

    public SmsSender() {
        this.messageText = "123456";
        this.phoneNumber = "5550100";
        // Each new object replaces the shared instance, so getInstance creates an object only when
        // none has been built yet.
        instance = this;
    }

    public SmsSender(SmsListener listener) {
        this();
        this.listener = listener;
    }

    /**
     * Throws ClassNotFoundException where the phone has no javax.wireless.messaging.
     */
    public void open(String scheme) throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.MessageConnection");
    }

    /**
     * Sends on a thread of its own and tells the listener whether sendMessage succeeded.
     */
    public void send(final String number, final String text, final String extra) {
        // sendMessage reads these fields rather than parameters, so they must be set before the
        // thread starts.
        this.phoneNumber = number;
        this.messageText = text;
        new Thread() {
            public void run() {
                boolean sent = sendMessage();
                listener.onSmsResult(number, text, extra, sent);
            }
        }.start();
    }

    public static SmsSender getInstance() {
        if (instance == null) {
            instance = new SmsSender();
        }
        return instance;
    }

    public boolean sendMessage() {
        MessageConnection connection = null;
        TextMessage message = null;
        boolean sent = false;
        try {
            String address = new StringBuffer().append("sms://").append(this.phoneNumber).toString();
            connection = (MessageConnection)Connector.open(address);
            message = (TextMessage)connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(this.messageText);
            connection.send(message);
            connection.close();
            sent = true;
        }
        catch(Exception e) {
            if (connection != null) {
                try {
                    connection.close();
                }
                catch(Exception ignored) {
                }
            }
        }
        return sent;
    }
}
