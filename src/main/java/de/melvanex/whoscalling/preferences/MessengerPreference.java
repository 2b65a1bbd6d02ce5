/*
 * Shows a switch preference that turns one messenger on or off through the messenger's own
 * setActive method. When the view is bound, it searches the row's view tree for the SwitchCompat.
 * It sets the switch from messenger.isActive() and attaches a click listener to it. Clicking the
 * row itself does nothing, so only the switch changes state.
 */
package de.melvanex.whoscalling.preferences;

import android.app.Activity;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.messenger.Messenger;

/**
 * Switch preference to activate or deactivate a messenger
 */
public class MessengerPreference extends SwitchPreference {

  private Messenger messenger;
  private Activity activity;

  public MessengerPreference(Activity activity, Messenger messenger) {
    super(activity);
    this.messenger = messenger;
    this.activity = activity;

    // The widget layout supplies the SwitchCompat that setSwitchClickable later finds.
    setWidgetLayoutResource(R.layout.switch_compat);
  }

  public Messenger getMessenger() {
    return messenger;
  }

  @Override
  protected void onBindView(View view) {
    // allow click switch instead of item
    setSwitchClickable((ViewGroup) view);
    super.onBindView(view);
  }

  /**
   * Searches the child views depth first. The return after the first SwitchCompat ends only the
   * current call, so a parent call goes on with its remaining siblings.
   */
  private void setSwitchClickable(ViewGroup vg) {
    if (vg == null) {
      return;
    }

    // find the SwitchCompat and let it manage clicks
    for (int i = 0, n = vg.getChildCount(); i < n; i++) {
      final View v = vg.getChildAt(i);
      if (v instanceof SwitchCompat) {
        final SwitchCompat switchView = (SwitchCompat) v;
        switchView.setChecked(messenger.isActive());
        switchView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Turning a messenger off is assumed to work. Turning one on uses the result of
            // setActive, so the switch stays off if activation is refused.
            if (messenger.isActive()) {
              messenger.setActive(activity, false);
              switchView.setChecked(false);
            } else {
              boolean active = messenger.setActive(activity, true);

              switchView.setChecked(active);
            }
          }
        });

        return;
      } else if (v instanceof ViewGroup) {
        // recurse
        setSwitchClickable((ViewGroup) v);
      }
    }
  }

  /**
   * Left empty so that tapping the row does not toggle the preference; only the switch click
   * listener changes state.
   */
  @Override
  protected void onClick() {

  }
}
