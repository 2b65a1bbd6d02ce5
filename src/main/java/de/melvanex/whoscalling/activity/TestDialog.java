/*
 * Builds the test dialog for one messenger: a text field with autocomplete drawn from the
 * contacts, plus a toggle for ring messengers or a button for others. A click turns the entered
 * text into a Message, runs it through the messenger and plays the result on a new RingThread
 * using the TTS from GlobalSettings. Only one RingThread is kept: each click and the dialog's
 * dismissal interrupt the previous one. The entered text is saved in GlobalSettings under TEXT_WHO
 * when the dialog closes.
 */
package de.melvanex.whoscalling.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.RingThread;
import de.melvanex.whoscalling.messenger.Message;
import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.utils.ContactHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TestDialog implements View.OnClickListener, RingThread.OnRingFinishedListener {
    /**
     * GlobalSettings key holding the last text entered in the test field.
     */
    public static final String TEXT_WHO = "TextWho";

    private Context context = null;
    private AutoCompleteTextView actvTest = null;
    private ArrayAdapter<String> actvTestAdapter;
    private ToggleButton buttonTest = null;
    private Button buttonSmsTest = null;
    private RingThread ringThread = null;
    private Messenger messenger = null;

    /**
     * Collects display, family and given names plus every phone number of the contacts returned
     * for an empty name query into a TreeSet, which drops duplicates and keeps them sorted, then
     * feeds them to the autocomplete adapter.
     */
    public TestDialog(Context context, Messenger messenger) {
        super();
        this.context = context;
        this.messenger = messenger;

        ContactHelper c = new ContactHelper(context);
        List<ContactHelper.ContactInformation> contactList = c.GetContactName("");
        Set<String> contactsSorted = new TreeSet<String>();
        for (ContactHelper.ContactInformation contactInformation : contactList) {
            contactsSorted.add(contactInformation.getDisplayName());
            contactsSorted.add(contactInformation.getFamilyName());
            contactsSorted.add(contactInformation.getGivenName());
            for (String number : contactInformation.getPhoneNumber()) {
                contactsSorted.add(number);
            }
        }

        List<String> sortedNames = new LinkedList<String>();
        for (Iterator<String> iter = contactsSorted.iterator(); iter.hasNext();) {
            String name = iter.next();
            sortedNames.add(name);
        }
        Collections.sort(sortedNames);
        actvTestAdapter = new ArrayAdapter<String>(context, R.layout.list_item, sortedNames);
    }

    /**
     * Inflates a fresh view on each call, so the widget fields always point at the most recently
     * built dialog.
     */
    public AlertDialog getDialog() {
        LinearLayout view = new LinearLayout(context);
        final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.test, view);
        actvTest = (AutoCompleteTextView) view.findViewById(R.id.ACTVTest);
        actvTest.setAdapter(actvTestAdapter);
        // Prefills with the saved text, or with the default EditTextWho string when nothing is
        // saved.
        actvTest.setText(GlobalSettings.getInstance(context).getString(TEXT_WHO, context.getResources().getString(R.string.EditTextWho)));

        buttonTest = (ToggleButton) view.findViewById(R.id.ToggleButtonTest);
        buttonSmsTest = (Button) view.findViewById(R.id.ButtonSmsTest);

        // Ring messengers are tested with the toggle, others with the one-shot SMS button.
        if (messenger.isRing()) {
            buttonSmsTest.setVisibility(View.GONE);
        } else {
            buttonTest.setVisibility(View.GONE);
        }

        actvTest.clearFocus();

        buttonTest.setOnClickListener(this);
        buttonSmsTest.setOnClickListener(this);

        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.customTestPref))
                .setView(view).setNegativeButton(android.R.string.cancel, null).create();

        // On dismissal the running test is interrupted and the text is saved, unless it equals the
        // default string, in which case the key is reset so the field keeps following the
        // resource.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (ringThread != null) {
                    ringThread.interrupt();
                }
                if (actvTest.getText().toString().equals(context.getResources().getString(R.string.EditTextWho))) {
                    GlobalSettings.getInstance(context).reset(TEXT_WHO);
                } else {
                    GlobalSettings.getInstance(context).put(TEXT_WHO, actvTest.getText().toString());
                }
            }
        });

        return dialog;
    }

    /**
     * Any click first interrupts the running test and waits up to 5 seconds for its thread to end.
     */
    public void onClick(View view) {
        if (ringThread != null) {
            ringThread.interrupt();
            try {
                Log.d("RingThread", "joining RingThread");
                ringThread.join(5000);
                Log.d("RingThread", "joining RingThread done");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Unchecking the toggle button only stops the running test
        if (view == null || (view == buttonTest && !buttonTest.isChecked()))
            return;
        // The SMS button stays disabled until OnRingFinished enables it again.
        buttonSmsTest.setEnabled(false);
        String text = actvTest.getText().toString();
        // Splits the text into lines on \n or \r\n and wraps them in a Message with the
        // messenger's app key; processMessage returns the text to play.
        text = messenger.processMessage(new Message(messenger.getAppKey(), text.split("\\r?\\n")));
        ringThread = new RingThread(GlobalSettings.getInstance(context).getTts(), (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE), messenger, context);
        // This object is passed as listener so OnRingFinished runs when playback ends.
        ringThread.start(text, this, true);
    }

    /**
     * post queues the enable on the button's UI thread, so this callback works when invoked off
     * the UI thread.
     */
    public void OnRingFinished() {
        buttonSmsTest.post(new Runnable() {
            public void run() {
                buttonSmsTest.setEnabled(true);
            }
        });
    }
}
