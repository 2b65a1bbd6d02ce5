/*
 * Builds one row of the app list: a preference-style layout showing an app's icon and label, with
 * a checkbox placed in the widget frame. The row holds an ActivityApps.App and writes checkbox
 * changes straight into that object's enabled flag. A row can be reused for another app by calling
 * setApp, which rebinds the icon, label, checkbox state and listener.
 */
package de.melvanex.whoscalling.preferences;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.activity.ActivityApps;
import de.melvanex.whoscalling.utils.IconHelper;

public class AppItem extends LinearLayout {
  private ActivityApps.App app;
  private ImageView icon;
  private TextView title;
  private TextView summary;
  private AppCompatCheckBox checkBox;
  private final PackageManager pm;

  public AppItem(final Context context, ActivityApps.App app) {
    super(context);

    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.preference, this);

    icon = findViewById(android.R.id.icon);
    title = findViewById(android.R.id.title);
    summary = findViewById(android.R.id.summary);

    // The summary line is hidden, so each row shows only the icon and the title.
    summary.setVisibility(GONE);

    final LinearLayout layout = findViewById(android.R.id.widget_frame);

    // The checkbox is created in code and added to the layout's widget_frame, so the shared
    // preference layout needs no app-specific checkbox.
    checkBox = new AppCompatCheckBox(context);

    layout.addView(checkBox);

    pm = context.getPackageManager();

    setApp(app);
  }

  public void setApp(ActivityApps.App app) {
    this.app = app;

    // The tinted default icon is kept when the package cannot be found, because the exception is
    // only logged.
    Drawable drawable = IconHelper.colorIcon(getContext(),
        getResources().getDrawable(R.drawable.sym_def_app_icon));
    try {
      drawable = pm.getApplicationIcon(app.appInfo.packageName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    icon.setImageDrawable(drawable);

    title.setText(pm.getApplicationLabel(app.appInfo));

    // this.app is assigned before this call, so a listener left over from an earlier binding
    // writes the same value back into the new app and has no effect.
    checkBox.setChecked(app.enabled);

    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // getApp() is read when the box is toggled, not when the listener is created, so a toggle
        // always updates the app that is bound at that moment.
        getApp().enabled = isChecked;
      }
    });
  }

  public ActivityApps.App getApp() {
    return app;
  }

  public interface OnAppItemChangedListener {
    void onChanged(AppItem appItem, boolean isChanged);
  }
}
