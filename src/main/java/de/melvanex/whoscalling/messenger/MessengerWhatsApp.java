/*
 * Notification source for one fixed package. It differs from the generic source in its title text
 * and in which line processMessage uses for the contact lookup. The rest of the template expansion
 * matches the base class: indexed tokens of the first and second lines, then the whole lines, then
 * the contact name for "*".
 */
package de.melvanex.whoscalling.messenger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import de.melvanex.whoscalling.R;

public class MessengerWhatsApp extends MessengerAccessibility {

	public MessengerWhatsApp(Context context) {
		super(context, "com.whatsapp");
	}
	
	@Override
	public String getTextTitle() {
		return context.getString(R.string.incomingMessagesTitle);
	}
	
	@Override
	public String processMessage(Message msg) {
		
		if(msg == null || msg.getMessages().isEmpty()) return "";
		
		for (String message:msg.getMessages()) {
			Log.d(getAppTitle(), message);						
		}
		
		String title = msg.getMessages().get(0), text = "";
		String contactName;
		
		// the contact is looked up from the second line when there is one
		if(msg.getMessages().size() > 1) {
			text = msg.getMessages().get(1);
			contactName = getContactText(text);
		}
		else {		
			contactName = getContactText(title);	
		}
		
		String message = getText();
		
		// Example: title "Anna" and text "Hi" look up "Hi". If no contact matches and the template
		// contains "*", the result is "".
		if(TextUtils.isEmpty(contactName) && message.contains("*")) return "";
			
		String[] titleTokens = title.split("\\s+");
		String[] textTokens = text.split("\\s+");
		
		if (message.contains("#1[")) {
			for (int i = 1; i < 10; i++) {
				message = message.replace("#1[" + i +"]", titleTokens.length < i ? "" : titleTokens[i-1]);					
			}
		}
		if (message.contains("#2[")) {
			for (int i = 1; i < 10; i++) {
				message = message.replace("#2[" + i +"]", textTokens.length < i ? "" : textTokens[i-1]);					
			}
		}


		message = message.replace("#1", title);
		message = message.replace("#2", text);
		message = message.replace("*",contactName);				
		
		return message;
	}	
	
	
}
