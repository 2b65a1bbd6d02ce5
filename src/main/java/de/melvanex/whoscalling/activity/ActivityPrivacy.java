/*
 * Shows the privacy text from resources rendered as HTML, followed by a "User ID" heading and the
 * GUID returned by InsightCore, and goes back when the up button is pressed.
 */
package de.melvanex.whoscalling.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.umlaut.crowd.InsightCore;

import de.melvanex.whoscalling.R;

public class ActivityPrivacy extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        getSupportActionBar().setTitle(R.string.menu_privacy);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String uid = InsightCore.getGUID();

        TextView tv = (TextView) findViewById(R.id.textViewTerms);
        tv.setText(Html.fromHtml(getResources().getString(R.string.privacy)));
    
        // The heading is appended as HTML, while the ID is appended as plain text and is not
        // parsed as markup.
        tv.append(Html.fromHtml("<br /><br /><b>User ID</b><br /><br />"));
        tv.append(uid);
    
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
