/*
 * Builds one row of the contact list, showing a contact's photo, display name and, when one is
 * set, a custom name as the summary. The custom settings come from ContactHelper.getCustomInfo,
 * looked up by contact id each time the row is bound. That lookup decides whether the summary is
 * shown and whether the text is shown as enabled. The photo is read from the contacts provider,
 * and a tinted placeholder is used when there is none.
 */
package de.melvanex.whoscalling.preferences;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.utils.ContactHelper;
import de.melvanex.whoscalling.utils.IconHelper;

import java.io.InputStream;

public class ContactItem extends LinearLayout {
  private ImageView icon;
  private TextView title;
  private TextView summary;
  private ContactHelper.ContactInformation ci;
  private ContactHelper.ContactCustomInformation cci;
  private ContactHelper contactHelper;

  public ContactItem(Context context, ContactHelper.ContactInformation ci) {
    super(context);

    final LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.preference, this);

    icon = findViewById(android.R.id.icon);
    title = findViewById(android.R.id.title);
    summary = findViewById(android.R.id.summary);

    // The helper is created before setContactInformation runs, because binding needs it for the
    // custom-info lookup.
    contactHelper = new ContactHelper(context);
    setContactInformation(ci);
  }

  public void setContactInformation(ContactHelper.ContactInformation ci) {
    this.ci = ci;
    // The custom info is fetched again on every bind and cached in cci, so
    // getContactCustomInformation returns the values for the contact currently shown.
    cci = contactHelper.getCustomInfo(ci.getContactId());

    if (cci.useCustomName) {
      summary.setVisibility(VISIBLE);
      summary.setText(cci.customName);
    } else {
      summary.setVisibility(GONE);
    }

    title.setText(ci.getDisplayName());

    // Only the title and summary are enabled or disabled, based on isActive; the icon keeps its
    // normal state.
    setEnable(cci.isActive);

    Bitmap bm = loadContactPhoto(getContext().getContentResolver(), ci.getContactId());
    // A null bitmap covers both a contact with no photo and a stream that BitmapFactory could not
    // decode, and in both cases the tinted placeholder is shown.
    if (bm != null) {
      icon.setImageBitmap(bm);
    } else {
      icon.setImageDrawable(IconHelper.colorIcon(getContext(), getResources()
          .getDrawable(R.drawable.ic_contact_picture)));
    }

  }

  /**
   * Appends the id to the contacts content URI, so id 42 gives the Contacts URI ending in /42,
   * then opens that contact's photo stream. It returns null when the provider has no photo for the
   * contact.
   */
  public Bitmap loadContactPhoto(ContentResolver cr, long contactId) {
    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);

    if (input == null) {
      return null;
    }

    return BitmapFactory.decodeStream(input);
  }

  protected void setEnable(boolean enable) {
    title.setEnabled(enable);
    summary.setEnabled(enable);
  }

  public ContactHelper.ContactInformation getContactInformation() {
    return ci;
  }

  public ContactHelper.ContactCustomInformation getContactCustomInformation() {
    return cci;
  }
}
