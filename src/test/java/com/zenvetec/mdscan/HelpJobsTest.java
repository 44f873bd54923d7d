/*
 * Checks under Robolectric that Home's help, about and support menu items, and
 * AppUtils.openHelpPage called directly, produce the expected help asset URL, version text or mail
 * intent. helpOf takes the intent the screen last started, checks its help-page extra, opens
 * HelpActivity with it and returns the URL its WebView last loaded. For this reason, each help
 * request must be followed by exactly one helpOf call before the next one.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Help, About and Support from Home (J68). */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    /** The help page that the screen's help opens, as HelpActivity loads it. */
    private static String helpOf(Activity screen, String page) {
        // getNextStartedActivity consumes the started intent, so inside the loop each call sees
        // only the intent from the openHelpPage call just before it.
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(page, help.getStringExtra("com.zenvetec.MDScan.helppage"));
        HelpActivity activity = TestApp.open(HelpActivity.class, help);
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static MainActivity home() {
        return TestApp.open(MainActivity.class, new Intent(TestApp.fresh(), MainActivity.class));
    }

    @Test
    public void helpAboutAndSupportFromHome() {
        MainActivity home = home();
        BackupJobsTest.click(home, R.menu.main, R.id.action_help);
        // The main help item asks for "index.html", which loads from the help folder in the app's
        // assets.
        assertEquals("file:///android_asset/help/index.html", helpOf(home, "index.html"));

        BackupJobsTest.click(home, R.menu.main, R.id.action_about);
        // The about box is found as the latest dialog, and its message must contain the version
        // "1.0".
        String about = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(about, about.contains("1.0"));

        BackupJobsTest.click(home, R.menu.main, R.id.action_support);
        // The support item starts a wrapping intent whose EXTRA_INTENT holds the mail intent. That
        // mail intent must be a SENDTO whose subject begins with the app name, the version and an
        // opening parenthesis.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(home.getString(R.string.app_name) + " 1.0 ("));
    }

    @Test
    public void eachScreenShowsItsOwnHelpPage() {
        Activity host = TestApp.fresh();
        // the pages that the screens name (getHelpPage/getHelpUrl)
        for (String page : new String[]{"screen_folders.html", "screen_folders_docs.html", "screen_scans.html", "screen_doc.html",
                "screen_doc_page.html", "screen_page.html", "screen_area.html"}) {
            AppUtils.openHelpPage(host, page);
            assertEquals("file:///android_asset/help/" + page, helpOf(host, page));
        }
        // a screen without a page of its own gets the contents
        AppUtils.openHelpPage(host, null);
        // A null page travels as a null extra, and HelpActivity then loads index.html as the
        // contents page.
        assertEquals("file:///android_asset/help/index.html", helpOf(host, null));
    }

    @Test
    @Config(qualifiers = "de")
    public void aLanguageWithoutItsOwnPagesGetsTheDefaultOnes() {
        // With the "de" qualifier, the requested page name is unchanged and the URL points to the
        // default help folder, with no language folder in the path.
        Activity host = TestApp.fresh();
        AppUtils.openHelpPage(host, "screen_page.html");
        assertEquals("file:///android_asset/help/screen_page.html", helpOf(host, "screen_page.html"));
    }
}
