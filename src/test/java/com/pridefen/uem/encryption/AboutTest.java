/*
 * Opens About from the overflow once the launched activity's content fragment is resumed, then
 * checks that the fragment tagged about_fragment is resumed, its container visible and its text
 * holding the app name and expected version. Pressing the back arrow must remove the fragment and
 * hide the container again.
 */
package com.pridefen.uem.encryption;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.pridefen.uem.encryption.fragments.AboutFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AboutTest extends AppTestCase {

    @Test
    public void overflowAboutShowsNameAndVersion() throws Exception {
        launch();
        waitUntil("the device list", () -> content() != null && content().isResumed(), 10000);

        // The overflow's About, as the action bar's menu holds it.
        Menu menu = activity.getToolbar().getMenu();
        assertTrue(menu.findItem(R.id.overflow).getSubMenu().findItem(R.id.about).isVisible());
        // Firing the item by id runs its action without opening the overflow popup.
        menu.performIdentifierAction(R.id.about, 0);
        // Fragment transactions are committed asynchronously, so the tag lookup below waits for
        // idle() first.
        idle();

        AboutFragment about = (AboutFragment) activity.getSupportFragmentManager().findFragmentByTag("about_fragment");
        assertTrue(about.isResumed());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_container).getVisibility());
        TextView nameVersion = (TextView) about.getView().findViewById(R.id.about_name_version);
        String shown = nameVersion.getText().toString();
        assertTrue(shown, shown.contains(activity.getString(R.string.app_name)));
        assertTrue(shown, shown.contains("13.3.3"));

        about.getView().findViewById(R.id.about_back_arrow).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("about_fragment"));
        assertEquals(View.GONE, activity.findViewById(R.id.about_container).getVisibility());
    }
}
