/*
 * Holds one announcement's data and carries it between components as a Bundle. toBundle writes
 * source, lines, text and creation time under fixed keys, and the Bundle constructor reads them
 * back. The text starts null and is filled in later through setText. addMessage appends lines and
 * returns the same object, so calls can be chained.
 */
package de.melvanex.whoscalling.messenger;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * An incoming event: its source (a messenger's key or the notifying app's package), its lines in
 * order, the rendered announcement text and the time it was created.
 */
public class Message {

	/**
	 * Bundle keys shared by toBundle and the Bundle constructor; both sides must use the same
	 * strings or fields read back as empty.
	 */
	private static final String KEY_SOURCE = "source";
	private static final String KEY_MESSAGES = "messages";
	private static final String KEY_TEXT = "text";
	private static final String KEY_TIME_STAMP = "timeStamp";

	private String source;
	private ArrayList<String> messages;
	private String text;
	private Date timeStamp;

	public Message(String source, String... messages) {
		this.source = source;
		// Copied into a new ArrayList because Arrays.asList is fixed-size and addMessage must be
		// able to grow the list.
		this.messages = new ArrayList<String>(Arrays.asList(messages));
		this.text = null;
		this.timeStamp = new Date();
	}

	/**
	 * Reads what toBundle() wrote. Without lines, getMessages() is null.
	 */
	public Message(Bundle bundle) {
		this.source = bundle.getString(KEY_SOURCE);
		this.messages = bundle.getStringArrayList(KEY_MESSAGES);
		this.text = bundle.getString(KEY_TEXT);
		// The time travels as epoch milliseconds; a Bundle without that key gives 0, which becomes
		// the epoch itself.
		this.timeStamp = new Date(bundle.getLong(KEY_TIME_STAMP));
	}

	/**
	 * A copy with its own list of lines.
	 */
	public Message(Message msg) {
		this.source = msg.source;
		this.messages = new ArrayList<String>(msg.messages);
		this.text = msg.text;
		// The Date object is shared with the original rather than copied.
		this.timeStamp = msg.timeStamp;
	}

	public String getSource() {
		return source;
	}

	public List<String> getMessages() {
		return messages;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Adds a line; null is skipped.
	 */
	public Message addMessage(CharSequence message) {
		if(message != null) {
			messages.add(message.toString());
		}
		return this;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_SOURCE, source);
		bundle.putStringArrayList(KEY_MESSAGES, messages);
		bundle.putString(KEY_TEXT, text);
		bundle.putLong(KEY_TIME_STAMP, timeStamp.getTime());
		return bundle;
	}
}
