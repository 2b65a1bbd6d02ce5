/*
 * Renders one HTML string resource in a text view under an action bar with an up arrow. onCreate
 * asks the overridable getTitleRes and getTextRes for its ids, so subclasses change only those two
 * methods. The up arrow behaves like back.
 */
package de.melvanex.whoscalling.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.melvanex.whoscalling.R;

/**
 * Shows the terms of use from resources. ActivityAbout and ActivityHelp show their own title and
 * text the same way.
 */
public class ActivityTerms extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // The title id comes from the subclass hook, so each subclass gets its own title on the
        // same layout.
        getSupportActionBar().setTitle(getTitleRes());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tv = (TextView) findViewById(R.id.textViewTerms);
        // The string is parsed as HTML, so tags in the resource become formatting instead of shown
        // text.
        tv.setText(Html.fromHtml(getResources().getString(getTextRes())));
    }

    protected int getTitleRes() {
        return R.string.menu_terms;
    }

    protected int getTextRes() {
        return R.string.terms;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar's up arrow arrives as android.R.id.home; treating it as back returns to
        // the previous screen and consumes the event.
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
