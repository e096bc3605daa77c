/*
 * Checks HomeActivity's own behavior: five bottom tabs that each keep a stack of screens, the back
 * key walking back through tabs in the order visited, the tip-of-the-day panel, notification
 * extras that open a product or a tip, the reminder alarms armed at start, and a recreated
 * activity keeping its tab and detail. Each test signs in a new account and starts the app before
 * driving it. The static helpers tapTab, text and clickRow are shared with ContentTest.
 */
package com.lordeza;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lordeza.fragments.ConseilDescFragment;
import com.lordeza.fragments.ConseilsFragment;
import com.lordeza.fragments.HomeFragment;
import com.lordeza.fragments.NotificationFragment;
import com.lordeza.fragments.hkayetna.HkayetnaDetailsFragment;
import com.lordeza.lilas.ConnexionActivity;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.MainActivity;
import com.lordeza.lilas.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HomeActivity's tabs and stacks, back key, tip of the day, notification links, reminders. */
public class HomeTest extends AppTest {

    /**
     * Clicks the tab's own view, as a user's tap would, instead of selecting the tab in code.
     */
    static void tapTab(HomeActivity home, int position) {
        ((TabLayout) home.findViewById(R.id.bottom_tab_layout)).getTabAt(position).view.performClick();
    }

    static String text(View root, int id) {
        // Throws ClassCastException when the view is not a TextView and NullPointerException when
        // id is not found under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the list's rows to be laid out, then clicks row `position`. */
    static void clickRow(ListView list, int position) throws InterruptedException {
        // performItemClick needs the laid-out child for the row, so the wait covers lists still
        // loading; child index equals position only while the list starts at its first row, and
        // position also serves as the row id.
        waitFor(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void tabsKeepTheirStacksAndBackGoesBackThroughTabsVisited() throws Exception {
        signIn(newAccount("home@test.tn", ymd(day(-3))));
        HomeActivity home = startApp(new Intent());

        // Five bottom tabs, and the app opens on the home tab.
        assertEquals(5, ((TabLayout) home.findViewById(R.id.bottom_tab_layout)).getTabCount());
        assertTrue(shown(home) instanceof HomeFragment);

        // reminders armed at start: one alarm for each of the five reminders
        List<String> types = new ArrayList<>();
        // The type extra is read from the intent saved in each alarm's PendingIntent, one entry
        // per scheduled alarm.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            types.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("type"));
        // Sorted so the comparison does not depend on the order the alarms were set.
        types.sort(null);
        assertEquals(List.of("rappel_debut_regle", "rappel_fertinite", "rappel_fin_regle", "rappel_ovulation", "rappel_pilule"), types);

        tapTab(home, 1);
        clickRow(shown(home).getView().findViewById(R.id.list), 1);
        assertTrue(shown(home) instanceof ConseilDescFragment);
        assertEquals("Soulager les douleurs de règles", text(shown(home).getView(), R.id.txtTitre));

        // Switching tabs away and back shows tab 1 where it was left, on the tip's detail.
        tapTab(home, 2);
        assertTrue(shown(home) instanceof NotificationFragment);
        tapTab(home, 1);
        assertEquals("Soulager les douleurs de règles", text(shown(home).getView(), R.id.txtTitre));

        // tapping the current tab again drops its stack
        tapTab(home, 1);
        assertTrue(shown(home) instanceof ConseilsFragment);

        clickRow(shown(home).getView().findViewById(R.id.list), 0);
        assertEquals("Bien connaître son cycle", text(shown(home).getView(), R.id.txtTitre));
        home.onBackPressed();
        assertTrue(shown(home) instanceof ConseilsFragment);
        // Back from a tab's root goes to the tab visited before it; the history here is home,
        // tips, notifications, tips, so the roots come back as notifications, tips, then home.
        home.onBackPressed();
        assertTrue(shown(home) instanceof NotificationFragment);
        home.onBackPressed();
        assertTrue(shown(home) instanceof ConseilsFragment);
        home.onBackPressed();
        assertTrue(shown(home) instanceof HomeFragment);
        home.onBackPressed();
        // Back from the home tab's root, with no earlier tab left, finishes the activity.
        assertTrue(home.isFinishing());
    }

    @Test
    public void tipOfTheDayPanelOpensClosesAndLeadsToTheTip() throws Exception {
        signIn(newAccount("jour@test.tn", ymd(day(-3))));
        HomeActivity home = startApp(new Intent());
        View panel = home.findViewById(R.id.conseilLayout);
        // The panel's title is filled from the server's reply, so the test waits for it; the panel
        // itself starts hidden.
        waitFor(() -> text(home.getWindow().getDecorView(), R.id.txtTitreConseil).equals("Bien manger pendant les règles"));
        assertEquals(View.GONE, panel.getVisibility());

        shown(home).getView().findViewById(R.id.btnConseilHeader).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The text is trimmed before comparing, so whitespace at either end of the shown text does
        // not matter.
        assertEquals("Les lentilles, les épinards et les dattes apportent du fer.\n\nLe chocolat noir et les amandes "
                + "contiennent du magnésium, qui aide contre les crampes.", text(panel, R.id.txtDescConseil).trim());
        // Back first closes the open panel rather than leaving Home; the hide is waited on instead
        // of asserted right away.
        home.onBackPressed();
        waitFor(() -> panel.getVisibility() == View.GONE);
        assertTrue(shown(home) instanceof HomeFragment);

        // The mascot reopens the panel, and its read-more link closes it and opens the tip's
        // detail.
        home.findViewById(R.id.mascot).performClick();
        home.findViewById(R.id.txtSavoirPlus).performClick();
        waitFor(() -> panel.getVisibility() == View.GONE);
        assertEquals("Bien manger pendant les règles", text(shown(home).getView(), R.id.txtTitre));
    }

    @Test
    public void notificationExtrasOpenTheProductOrTheTip() throws Exception {
        // The account code is kept to read that account's notifications from the backend.
        String code = newAccount("lien@test.tn", ymd(day(-3)));
        signIn(code);
        // the payloads the stand-in sends: [0] tip 6, [1] product 2
        JSONArray notes = backend("notification/code_client/" + code).getJSONArray("results");

        // Started with the product payload, Home opens the products screen on the linked product's
        // page, item 1; back from there shows the home tab.
        HomeActivity home = startApp(new Intent().putExtra("content_notification", content(notes, 1)));
        ViewPager pager = shown(home).getView().findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(1, pager.getCurrentItem());
        home.onBackPressed();
        assertTrue(shown(home) instanceof HomeFragment);

        // A second start with the tip payload opens that tip's detail directly.
        home = startApp(new Intent().putExtra("content_notification", content(notes, 0)));
        assertEquals("Repérer sa période fertile", text(shown(home).getView(), R.id.txtTitre));
        assertEquals("L'ovulation a lieu environ 14 jours avant les règles suivantes.", text(shown(home).getView(), R.id.txtDesc));
    }

    @Test
    public void recreatedHomeKeepsItsTabAndTheDetailShown() throws Exception {
        signIn(newAccount("rotation@test.tn", ymd(day(-3))));
        launch(MainActivity.class, new Intent(app(), MainActivity.class));
        launch(ConnexionActivity.class, nextStarted());
        // Built through a controller with the intent the login screen started, so the same
        // activity can be recreated below.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, nextStarted()).setup();
        tapTab(home.get(), 1);
        clickRow(shown(home.get()).getView().findViewById(R.id.list), 1);

        home.recreate(); // as on a rotation
        // After recreation the tip's detail and the selected tab 1 are restored.
        assertTrue(shown(home.get()) instanceof ConseilDescFragment);
        assertEquals("Soulager les douleurs de règles", text(shown(home.get()).getView(), R.id.txtTitre));
        assertEquals(1, ((TabLayout) home.get().findViewById(R.id.bottom_tab_layout)).getSelectedTabPosition());

        tapTab(home.get(), 3);
        shown(home.get()).getView().findViewById(R.id.btnGyneco).performClick();
        clickRow(shown(home.get()).getView().findViewById(R.id.list), 1);
        // A forum detail is restored too, along with its category's label.
        home.recreate();
        assertTrue(shown(home.get()) instanceof HkayetnaDetailsFragment);
        assertEquals("Les douleurs de règles peuvent-elles cacher une maladie ?", text(shown(home.get()).getView(), R.id.txtTitre));
        assertEquals("Gynécologie", text(shown(home.get()).getView(), R.id.txtLibelle));
    }

    static String content(JSONArray notifications, int i) throws Exception {
        // The notification's message is itself a JSON string; its content_notification object is
        // parsed out and turned back into the string the content_notification extra carries.
        return new JSONObject(notifications.getJSONObject(i).getString("message")).getJSONObject("content_notification").toString();
    }
}
