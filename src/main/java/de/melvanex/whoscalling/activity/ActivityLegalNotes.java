package de.melvanex.whoscalling.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.melvanex.whoscalling.R;

public class ActivityLegalNotes extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legalnotes);

        getSupportActionBar().setTitle(R.string.menu_legalNotes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tv = (TextView) findViewById(R.id.textViewLegalNotes);
        tv.setText(legalNotesString());
    }

    private Spanned legalNotesString()
    {
          String strVersionCode = "";
          String strVersionName = "";

          PackageInfo info;
          // If the package lookup fails or returns null, both strings stay empty and the
          // placeholders are replaced with nothing.
          try
          {
              info = getPackageManager().getPackageInfo(getPackageName(), 0);
              if (null != info)
              {
                  // Appending to an empty string turns the int version code into text; a null
                  // versionName would become the text "null".
                  strVersionCode += info.versionCode;
                  strVersionName += info.versionName;
              }
          }
          catch (PackageManager.NameNotFoundException e)
          {
          }

          // Html.fromHtml is needed because the pieces are joined with br and b tags that must
          // render as markup.
          return Html.fromHtml(
              getString(R.string.copy_whoscalling)
                .replace("{BUILD}", strVersionCode)
                .replace("{VERSION}", strVersionName) +
              "<br /><br />" +
              "<b>insight Core SDK</b> (Build 20230523095108)<br />" +
              "\u00A9 2014 - 2023 umlaut communications GmbH<br /><br />" +
              getString(R.string.copy_android) +
              "<br /><br />" +
              getString(R.string.apache2_license) +
              "<br /><br />");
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
