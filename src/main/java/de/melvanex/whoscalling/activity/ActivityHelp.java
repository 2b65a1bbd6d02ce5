/*
 * The same screen as ActivityTerms with the help title and text; onCreate there calls these
 * overrides for its resource ids.
 */
package de.melvanex.whoscalling.activity;

import de.melvanex.whoscalling.R;

/**
 * Shows the help text from resources, as ActivityTerms shows the terms.
 */
public class ActivityHelp extends ActivityTerms {
    @Override
    protected int getTitleRes() {
        return R.string.menu_help;
    }

    @Override
    protected int getTextRes() {
        return R.string.help;
    }
}
