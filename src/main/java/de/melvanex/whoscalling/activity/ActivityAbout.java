/*
 * Reuses ActivityTerms' layout, up navigation and HTML rendering; only the two resource ids it
 * returns differ, giving the about title and text.
 */
package de.melvanex.whoscalling.activity;

import de.melvanex.whoscalling.R;

/**
 * Shows the about text from resources, as ActivityTerms shows the terms.
 */
public class ActivityAbout extends ActivityTerms {
    @Override
    protected int getTitleRes() {
        return R.string.menu_about;
    }

    @Override
    protected int getTextRes() {
        return R.string.about;
    }
}
