package app.sms;

/**
 * Told the outcome of each message that app.game.SmsSender sends.
 */
public interface SmsListener
{
	void onSmsResult(String address, String text, String extra, boolean sent);
}
