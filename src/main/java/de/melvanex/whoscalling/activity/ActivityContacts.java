/*
 * Lists the contacts that ContactHelper returns and lets the user edit each contact's speech
 * settings. Tapping a row opens a dialog with a custom name, an active flag, a use-custom-name
 * flag and a test button. The test button speaks the name through the shared TextToSpeech from
 * GlobalSettings. Confirming the dialog saves the edited ContactCustomInformation through
 * ContactHelper and redraws the list.
 */
package de.melvanex.whoscalling.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.preferences.ContactItem;
import de.melvanex.whoscalling.utils.ContactHelper;
import de.melvanex.whoscalling.utils.ContactHelper.ContactCustomInformation;
import de.melvanex.whoscalling.utils.ContactHelper.ContactInformation;

import java.util.HashMap;
import java.util.List;

public class ActivityContacts extends AppCompatActivity implements View.OnClickListener
{
    private ContactAdapter contactAdapter;
    private ContactHelper contactHelper;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        contactHelper = new ContactHelper(this);
        // Called with an empty string; each returned entry becomes one row.
        List<ContactInformation> contactList = contactHelper.GetContactName("");

        contactAdapter = new ContactAdapter(this, 0);

        for(ContactInformation contact : contactList)
            contactAdapter.add(contact);

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(contactAdapter);

        getSupportActionBar().setTitle(R.string.customEditContactsPref);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View view)
    {
        // The cast holds because the adapter sets this activity as click listener only on
        // ContactItem rows.
        final ContactItem contactItem = (ContactItem) view;
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent because the dialog builder attaches it through setView.
        View dialogView = inflater.inflate(R.layout.custom_dialog, null, false);

        final EditText input = (EditText)dialogView.findViewById(R.id.EditTextCustomName);
        final CheckBox chbActive = (CheckBox) dialogView.findViewById(R.id.CheckBoxContactActive);
        final CheckBox chbUseCustom = (CheckBox) dialogView.findViewById(R.id.CheckBoxUseCustomName);
        ImageButton imageButton = (ImageButton)dialogView.findViewById(R.id.imageButtonTest);

        final ContactCustomInformation customInfo = contactItem.getContactCustomInformation();
        final ContactInformation contactInfo = contactItem.getContactInformation();

        imageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The output stream and utterance ID are passed in the HashMap parameter form of
                // speak.
                HashMap<String,String> params = new HashMap();

                // Speaks the name as it is currently entered, without saving it: the typed text
                // when use-custom-name is checked, otherwise the contact's display name.
                String name = chbUseCustom.isChecked() ? input.getText().toString() :contactInfo.getDisplayName();

                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                // The name goes through phoneNumberToTts, and the result also serves as the
                // utterance ID.
                String str = ContactHelper.phoneNumberToTts(name);
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, str);
                // QUEUE_FLUSH drops any speech still queued, so each tap starts fresh.
                GlobalSettings.getInstance(ActivityContacts.this).getTts().speak(str, TextToSpeech.QUEUE_FLUSH, params);

            }
        });
        // The button is disabled when GlobalSettings has no TTS instance, so its handler's speak
        // call is only reachable when that instance exists.
        imageButton.setEnabled(GlobalSettings.getInstance(this).getTts() != null);


        String customName = customInfo.customName;
        // An empty custom name fills the field with the display name. Example: customName "" and
        // display name Anna shows Anna, and pressing OK unchanged stores Anna as customName.
        input.setText(customName.equals("") ? contactInfo.getDisplayName() : customName);
        chbActive.setChecked(customInfo.isActive);
        chbUseCustom.setChecked(customInfo.useCustomName);

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.EditContactDialog))
            .setView(dialogView)
			.setInverseBackgroundForced(true)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    String name = input.getText().toString();
                    customInfo.customName = name;
                    // An empty name turns useCustomName off whatever the checkbox says, so a blank
                    // custom name is never marked for use.
                    if (name.equals("") == false)
                        customInfo.useCustomName = chbUseCustom.isChecked();
                    else
                        customInfo.useCustomName = false;
                    customInfo.isActive = chbActive.isChecked();

                    // Saves the edited values under the contact's ID, then the row is rebound and
                    // the list redrawn so the change shows.
                    contactHelper.setCustomInfo(contactInfo.getContactId(), customInfo);

                    contactItem.setContactInformation(contactInfo);
                    contactAdapter.notifyDataSetChanged();
                }
            });
        alert.show();
    }

    private class ContactAdapter extends ArrayAdapter<ContactInformation>
    {
        private Context context;

        public ContactAdapter(Context context, int resource)
        {
            super(context, resource);
            this.context = context;
            contactHelper = new ContactHelper(ActivityContacts.this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ContactInformation item = getItem(position);
            ContactItem v;

            if (convertView != null)
            {
                v = (ContactItem) convertView;
                v.setContactInformation(item);
            }
            else
                v = new ContactItem(context, item);
            // The listener is set on new and recycled rows alike, so every row opens the dialog.
            v.setOnClickListener(ActivityContacts.this);
            return v;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
