/*
 * Drives the server's instructions through MainActivity, one test per group. Each test asks a
 * question written as an instruction name followed by its JSON data, then checks the effect: the
 * next started intent, the visible view, or the next speech frame. Instructions that report back
 * do so with a silent question, whose reply shows up as a frame with hideQuestion set and an
 * answer starting "Got". Frame counts come from the static MainActivity.speechFrames, so each wait
 * targets one or two frames past the current count.
 */
package com.dranolor.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

import com.dranolor.matt.data.SpeechFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

/** The server's instructions, each from a reply of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstructionsTest extends AppTestBase {

    /**
     * Address of an image on the bot server's loopback port; it serves both as the page to open
     * and as the value compared with the browser's last loaded URL.
     */
    String page() {
        return "http://127.0.0.1:" + bot.port() + "/image.png";
    }

    Intent nextStarted() {
        // Runs the looper first so that the intent started by the instruction is recorded;
        // getNextStartedActivity then removes it, so each call returns the following start.
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Three contacts with ids 1 to 3: two share a surname, so a search on it matches several; the
     * third has a work phone and no email. Id 9 is never added and serves as the unknown contact.
     */
    static void addContacts() {
        FakeContacts.add("1", "Anna", "Smith", Phone.TYPE_MOBILE, "5551001", Email.TYPE_WORK, "anna@work.example");
        FakeContacts.add("2", "Bob", "Smith", Phone.TYPE_HOME, "5552002", Email.TYPE_HOME, "bob@home.example");
        FakeContacts.add("3", "Carl", "Jones", Phone.TYPE_WORK, "5553003", Email.TYPE_WORK, null);
    }

    @Test
    public void browserOpensFullAndMiniAndCloseGoesBackAndAsks() throws Exception {
        startMain();
        ask("browser.openUrl {\"url\":\"" + page() + "\"}");
        assertNotNull(activity.findViewById(R.id.root_full_browser));
        assertEquals(page(), shadowOf(activity.getBrowser()).getLastLoadedUrl());

        activity.helloWebViewClient.shouldOverrideUrlLoading(activity.getBrowser(),
                "sti://browser.close?data=" + URLEncoder.encode("{\"question\":\"back again\"}", "UTF-8"));
        assertNotNull(activity.findViewById(R.id.gallery));
        assertEquals("back again", awaitAnswers(3).question);

        ask("browser.openMiniUrl {\"url\":\"" + page() + "\"}");
        // The mini browser appears only after its show button is clicked; while it is open the
        // avatar container is gone and the hide button is visible, and hiding it restores both the
        // avatar and the show button.
        activity.findViewById(R.id.show_mini_browser).performClick();
        idle();
        View mini = activity.findViewById(R.id.container_mini_browser_with_buttons);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container_avatar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hide_mini_browser).getVisibility());
        assertEquals(page(), shadowOf(activity.getBrowser()).getLastLoadedUrl());
        activity.findViewById(R.id.hide_mini_browser).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_avatar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.show_mini_browser).getVisibility());

        // Closing with silentQuestion sends that question without showing it; its reply is the
        // sixth frame and has a hidden question.
        ask("browser.close {\"silentQuestion\":\"systemclient closed\"}");
        SpeechFrame silent = awaitAnswers(6);
        assertTrue(silent.hideQuestion);
        assertEquals("Got closed.", silent.answer);

        // The full button turns the mini browser into the full-screen browser layout.
        activity.findViewById(R.id.full_mini_browser).performClick();
        assertNotNull(activity.findViewById(R.id.root_full_browser));
    }

    @Test
    public void chainedQuestionsAreSent() {
        startMain();
        ask("bot.question {\"text\":\"next one\"}");
        // The chained question is not sent at once, so the looper is run 250 ms before waiting for
        // the third frame.
        idleFor(250);
        assertEquals("next one", awaitAnswers(3).question);
        ask("bot.silentQuestion {\"text\":\"systemclient quiet\"}");
        SpeechFrame silent = awaitAnswers(5);
        assertTrue(silent.hideQuestion);
        assertEquals("Got quiet.", silent.answer);
    }

    @Test
    public void closeGoesHomeAndShowOpensViews() {
        startMain();
        ask("bot.close {}");
        // bot.close does not finish the activity; it starts the home screen.
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // Pairs of a view name and the expected root id written as a string; "settings" and
        // "preferences" both open the settings root.
        String[][] views = {{"settings", "" + R.id.root_settings}, {"preferences", "" + R.id.root_settings},
                {"skills", "" + R.id.root_skills}, {"appearance", "" + R.id.root_appearance}};
        for (String[] view : views) {
            // Two Back presses reach the main view from any screen shown here, since Back from
            // appearance first goes to settings (see backGoesToMainViewOrSettingsOrHome).
            activity.onBackPressed();
            activity.onBackPressed();
            ask("bot.show {\"view\":\"" + view[0] + "\"}");
            assertNotNull(view[0], activity.findViewById(Integer.parseInt(view[1])));
        }
    }

    @Test
    public void emailSmsAndDialTakeAddressFromDataOrContact() {
        addContacts();
        startMain();
        // The address, subject and body are taken straight from the data.
        ask("phone.openEmail {\"email\":\"x@y.example\",\"subject\":\"Hi\",\"text\":\"Body\"}");
        Intent email = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:x@y.example", email.getDataString());
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));

        // With an id, the type picks which of the contact's entries to use: "email:work" gives
        // contact 1's work email and "phone:home" gives contact 2's home number.
        ask("phone.openEmail {\"id\":\"1\",\"type\":\"email:work\"}");
        assertEquals("mailto:anna@work.example", nextStarted().getDataString());

        ask("phone.openSms {\"id\":\"2\",\"type\":\"phone:home\",\"text\":\"See you\"}");
        Intent sms = nextStarted();
        assertEquals("smsto:5552002", sms.getDataString());
        assertEquals("See you", sms.getStringExtra("sms_body"));

        ask("phone.dial {\"number\":\"5559999\"}");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5559999", dial.getDataString());

        // callnow true yields ACTION_CALL rather than ACTION_DIAL; with no type given, contact 3's
        // number is used.
        ask("phone.dial {\"id\":\"3\",\"callnow\":true}");
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5553003", call.getDataString());

        // For the unknown id 9, each of the three instructions falls back to the address or number
        // in its data.
        ask("phone.openEmail {\"id\":\"9\",\"email\":\"x@y.example\"}");
        assertEquals("mailto:x@y.example", nextStarted().getDataString());
        ask("phone.openSms {\"id\":\"9\",\"number\":\"5550000\"}");
        assertEquals("smsto:5550000", nextStarted().getDataString());
        ask("phone.dial {\"id\":\"9\",\"number\":\"5550000\"}");
        assertEquals("tel:5550000", nextStarted().getDataString());
    }

    @Test
    public void contactsAreSearchedAndFoundDataSentSilently() {
        addContacts();
        startMain();
        assertEquals("Got contacts data: Bob Smith.", silentAfter("phone.contacts.data {\"id\":\"2\"}").answer);
        assertEquals("Got contacts data notfound.", silentAfter("phone.contacts.data {\"id\":\"9\"}").answer);
        assertEquals("Got contacts search found: Carl Jones.", silentAfter("phone.contacts.search {\"query\":\"jones\"}").answer);
        // A query matching both surname holders reports "multi" and names neither; searching
        // "jones" by email finds nothing because contact 3 has no email.
        assertEquals("Got contacts search multi.", silentAfter("phone.contacts.search {\"query\":\"smith\"}").answer);
        assertEquals("Got contacts search notfound.", silentAfter("phone.contacts.search {\"query\":\"nobody\"}").answer);
        assertEquals("Got contacts search notfound.",
                silentAfter("phone.contacts.search {\"query\":\"jones\",\"searchtype\":\"email\"}").answer);

        ask("phone.contacts.list {\"query\":\"smith\"}");
        // contacts.list shows a chooser with both matches; clicking item 1 sends one silent
        // "selected" question, so only one more frame is awaited.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(1);
        SpeechFrame picked = awaitAnswers(MainActivity.speechFrames.size() + 1);
        assertTrue(picked.hideQuestion);
        assertEquals("Got contacts selected: Bob Smith.", picked.answer);
    }

    /**
     * Records the frame count before asking and then waits for two more frames, the reply to the
     * question and the reply to the silent report it triggers; it returns the latter.
     */
    SpeechFrame silentAfter(String instruction) {
        int frames = MainActivity.speechFrames.size();
        ask(instruction);
        return awaitAnswers(frames + 2);
    }

    /**
     * Registers an activity with the shadow package manager as a result for launcher queries
     * (ACTION_MAIN with CATEGORY_LAUNCHER); the label is the name searchApp reports.
     */
    static void installApp(String packageName, String activityName, String label) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = activityName;
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = packageName;
        app.nonLocalizedLabel = label;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, app);
    }

    @Test
    public void appsAreFoundByNameOrActivityAndStarted() {
        installApp("com.example.notes", "com.example.notes.Notes", "Notes");
        installApp("com.example.calc", "com.example.calc.Calculator", "Calculator");
        startMain();
        // With run true the found app is also started; the intent is read straight from the shadow
        // because silentAfter has already run the looper.
        assertEquals("Got searchApp result: Calculator.", silentAfter("phone.searchApp {\"name\":\"calc\",\"run\":true}").answer);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.calc.Calculator", started.getComponent().getClassName());

        assertEquals("Got searchApp result: notfound.", silentAfter("phone.searchApp {\"name\":\"camera\"}").answer);

        // openApp takes an activity class name as id; an unknown one starts nothing and produces a
        // silent "notfound" report with a hidden question.
        ask("phone.openApp {\"id\":\"com.example.notes.Notes\"}");
        assertEquals("com.example.notes", nextStarted().getComponent().getPackageName());
        int frames = MainActivity.speechFrames.size();
        ask("phone.openApp {\"id\":\"com.example.Missing\"}");
        SpeechFrame notFound = awaitAnswers(frames + 2);
        assertTrue(notFound.hideQuestion);
        assertTrue(notFound.answer, notFound.answer.contains("system client openApp notfound"));
    }
}
