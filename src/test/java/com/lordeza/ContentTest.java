/*
 * Exercises the signed-in Home screen's content reached from the bottom tabs: the paged tips list
 * with pull-to-refresh, notifications that link to a tip or a product, the forum's category lists,
 * question form and detail, and the products pager with its icons. Each test signs in a new
 * account through home, taps a tab, then uses waitFor to let asynchronous replies fill the views
 * before it asserts. Rows are read through the list adapter by row, and clicked only once laid out
 * through HomeTest's clickRow. The last test leaves every screen before its reply comes, once with
 * the server stopped, and expects Home to stay on the menu.
 */
package com.lordeza;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lordeza.fragments.ConseilDescFragment;
import com.lordeza.fragments.MenuFragment;
import com.lordeza.fragments.NotificationFragment;
import com.lordeza.fragments.ProduitDetailsFragment;
import com.lordeza.fragments.ProduitFragment;
import com.lordeza.fragments.hkayetna.HkayetnaDetailsFragment;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.lordeza.HomeTest.clickRow;
import static com.lordeza.HomeTest.tapTab;
import static com.lordeza.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Tips, notifications, the forum and products, reached through Home's tabs. */
public class ContentTest extends AppTest {

    /**
     * Signs in a newly created account for the given email, with a period date built from day(-3),
     * then starts the app from an empty intent and returns the Home activity it reaches.
     */
    static HomeActivity home(String email) throws Exception {
        signIn(newAccount(email, ymd(day(-3))));
        return startApp(new Intent());
    }

    /** A finger drag over the view, dy pixels down (negative: up). */
    static void drag(View v, int dy) {
        // All event times are offsets from this one uptime, so the gesture is DOWN at t, ten MOVEs
        // 20 ms apart and UP at t + 400 ms, all at the view's center column.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The i-th move sits at t + 20·i ms and dy·i/10 below the start, so for dy = -2000 each
        // step goes 200 px up and the tenth ends 2000 px above the center; dividing by 10f keeps
        // the fraction.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        // UP lands at the full offset, 200 ms after the last move.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    static String row(ListView list, int position, int id) {
        // Builds a new row view from the adapter with no view to recycle, so it reads the item's
        // bound text even when that row is not laid out on screen.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    @Test
    public void tipsListPagesRefreshesAndOpensTheTip() throws Exception {
        HomeActivity home = home("astuces@test.tn");
        tapTab(home, 1);
        View v = shown(home).getView();
        ListView list = v.findViewById(R.id.list);
        SwipeRefreshLayout swip = v.findViewById(R.id.swip);
        assertEquals("Astuces", text(v, R.id.txtLibelleMenu));
        // The first page holds five tips.
        waitFor(() -> list.getCount() == 5);
        assertEquals("Bien connaître son cycle", row(list, 0, R.id.titreConseil));

        // scrolled to the end: the second page is added
        drag(swip, -2000);
        // The second page adds two, so the last row now has index 6.
        waitFor(() -> list.getCount() == 7);
        assertEquals("Dormir suffisamment", row(list, 6, R.id.titreConseil));
        // back to the top, then pulled down: the spinner starts and, at the end of its animation (no frames
        // are drawn here, so called as it would), calls its listener, which reloads the first page
        drag(swip, 2000);
        // canScrollList(-1) is false once the list is at its top, where a downward drag starts a
        // refresh instead of scrolling.
        waitFor(() -> !list.canScrollList(-1));
        drag(swip, 2000);
        assertTrue(swip.isRefreshing());
        // mListener is a private field of SwipeRefreshLayout read by reflection, so this line
        // depends on that library's internal field name.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swip, "mListener").onRefresh();
        // The reload replaces the two pages with the first one only, taking the count from 7 back
        // to 5.
        waitFor(() -> list.getCount() == 5);

        clickRow(list, 1);
        View d = shown(home).getView();
        assertEquals("Soulager les douleurs de règles", text(d, R.id.txtTitre));
        assertEquals("Chaleur, mouvement et repos : trois gestes simples contre les crampes.", text(d, R.id.txtDesc));
        assertTrue(text(d, R.id.tv_content).startsWith("Une bouillotte sur le ventre détend les muscles."));
        ImageView image = d.findViewById(R.id.iv_conseil);
        // The image arrives after its download; until then the view holds some other drawable, so
        // its bitmap width is only read after the wait.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, d.findViewById(R.id.iconYouTube).getVisibility());
        // The tip's video link is opened as an ACTION_VIEW intent with the vnd.youtube scheme.
        d.findViewById(R.id.iconYouTube).performClick();
        Intent video = nextStarted();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("vnd.youtube:exemple0002", video.getDataString());
    }

    @Test
    public void notificationsListOpensTheirTipAndTheirProduct() throws Exception {
        HomeActivity home = home("notifs@test.tn");
        tapTab(home, 2);
        ListView list = shown(home).getView().findViewById(R.id.listNotification);
        // Three notifications come back for a new account.
        waitFor(() -> list.getCount() == 3);
        assertEquals("Découvrez nos serviettes Nuit", row(list, 1, R.id.titreNotification));
        assertEquals("Longues et absorbantes pour des nuits sereines", row(list, 1, R.id.descNotification));

        // Row 0 points at a tip, so the tip's detail screen opens.
        clickRow(list, 0);
        assertTrue(shown(home) instanceof ConseilDescFragment);
        assertEquals("Repérer sa période fertile", text(shown(home).getView(), R.id.txtTitre));
        home.onBackPressed();
        assertTrue(shown(home) instanceof NotificationFragment);

        // Looked up again from the fragment's current view rather than reusing list, and waited on
        // until its three rows are back before a row is clicked.
        ListView again = shown(home).getView().findViewById(R.id.listNotification);
        waitFor(() -> again.getCount() == 3);
        clickRow(again, 1);
        // Row 1 points at a product, so the products screen opens with its pager moved to that
        // product's page, item 1.
        assertTrue(shown(home) instanceof ProduitFragment);
        ViewPager pager = shown(home).getView().findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void forumListsACategoryShowsAnAnswerAndTakesAQuestion() throws Exception {
        HomeActivity home = home("forum@test.tn");
        tapTab(home, 3);
        assertEquals("Hkayetna", text(shown(home).getView(), R.id.txtLibelleMenu));
        // Opens the list of one forum category.
        shown(home).getView().findViewById(R.id.btnGyneco).performClick();
        View v = shown(home).getView();
        assertEquals("Gynécologie", text(v, R.id.txtLibelle));
        ListView list = v.findViewById(R.id.list);
        // The category's first page holds five questions.
        waitFor(() -> list.getCount() == 5);
        assertEquals("Peut-on tomber enceinte pendant les règles ?", row(list, 0, R.id.titreQuestion));
        assertEquals("Mariem", row(list, 0, R.id.nomUserQuestion));

        clickRow(list, 1);
        assertTrue(shown(home) instanceof HkayetnaDetailsFragment);
        View d = shown(home).getView();
        assertEquals("Les douleurs de règles peuvent-elles cacher une maladie ?", text(d, R.id.txtTitre));
        assertEquals("Rim", text(d, R.id.txtNomUser));
        assertEquals("Dr Salma Ben Ali", text(d, R.id.txtNomExpert));
        home.onBackPressed();

        shown(home).getView().findViewById(R.id.addQuestion).performClick();
        View add = shown(home).getView();
        ((EditText) add.findViewById(R.id.editQuestion)).setText("Le sport est-il conseillé pendant les règles ?");
        add.findViewById(R.id.btnEnregistrer).performClick();
        // The confirmation dialog only appears once the server has answered the post.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Votre question a été envoyée. Un expert vous répondra bientôt.", text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // back on the list, which reloads with the new question first
        waitFor(() -> shown(home).getView().findViewById(R.id.list) != null);
        ListView after = shown(home).getView().findViewById(R.id.list);
        waitFor(() -> after.getCount() == 5);
        // The new question comes first, under the signed-in user's name.
        assertEquals("Le sport est-il conseillé pendant les règles ?", row(after, 0, R.id.titreQuestion));
        assertEquals("Salma", row(after, 0, R.id.nomUserQuestion));
        drag(shown(home).getView().findViewById(R.id.swip), -2000);
        // Dragging to the end loads the next page, from 5 rows to 8, so the last row has index 7.
        waitFor(() -> after.getCount() == 8);
        assertEquals("Mes règles ont 10 jours de retard, est-ce normal ?", row(after, 7, R.id.titreQuestion));
    }

    @Test
    public void productsShowOneTabAndPagePerProductWithImageAndIcons() throws Exception {
        HomeActivity home = home("produits@test.tn");
        // Tab 4 is the menu; its product entry opens the products screen.
        tapTab(home, 4);
        shown(home).getView().findViewById(R.id.txtProduit).performClick();
        View v = shown(home).getView();
        assertEquals("Produits", text(v, R.id.txtLibelleMenu));
        ViewPager pager = v.findViewById(R.id.viewPager);
        TabLayout tabs = v.findViewById(R.id.top_tab_layout);
        // The adapter is only set once the product list has come back.
        waitFor(() -> pager.getAdapter() != null);
        // One tab per product: three products give three tabs, each showing its name in a custom
        // view.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Serviettes Nuit", text(tabs.getTabAt(1).getCustomView(), R.id.txtProduit));

        // A tap on tab 2 moves the pager to item 2 at once, but that page's views may not be built
        // yet, hence the wait below.
        tabs.getTabAt(2).view.performClick();
        assertEquals(2, pager.getCurrentItem());
        // Pages are found by the product name they show rather than by child index.
        waitFor(() -> page(pager, "Protège-slips Quotidien") != null);
        View p = page(pager, "Protège-slips Quotidien");
        assertEquals("Fraîcheur tous les jours", text(p, R.id.txtDescProduit));
        ImageView image = p.findViewById(R.id.imgProduit);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        ViewGroup icons = p.findViewById(R.id.imgIconProduit);
        // This product has two icons, each row holding its own image view.
        assertEquals(2, icons.getChildCount());
        ImageView icon = icons.getChildAt(1).findViewById(R.id.iconProduit);
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // The first bitmap is kept so the wait below can tell when a click on the icon has put a
        // different bitmap in the main image.
        Object first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        icon.performClick();
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != first);

        // the pages go with the products screen
        home.onBackPressed();
        // Every fragment still held by the activity's fragment manager is checked.
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof ProduitDetailsFragment);
    }

    @Test
    public void leavingAScreenBeforeItsReplyComesIsHarmless() throws Exception {
        HomeActivity home = home("partie@test.tn");
        // a question sent, then back before the answer: it is stored, nothing is shown
        tapTab(home, 3);
        shown(home).getView().findViewById(R.id.btnGyneco).performClick();
        shown(home).getView().findViewById(R.id.addQuestion).performClick();
        ((EditText) shown(home).getView().findViewById(R.id.editQuestion)).setText("Faut-il consulter chaque année ?");
        shown(home).getView().findViewById(R.id.btnEnregistrer).performClick();
        // Back is pressed before the post's reply is delivered, so the form is gone when the
        // answer comes.
        home.onBackPressed();
        repliesDelivered();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The backend's first page for the category lists the question at position 0, so the post
        // went through even though nothing was shown.
        assertEquals("Faut-il consulter chaque année ?", backend("forum/code_categorie/1/pagination/1")
                .getJSONArray("results").getJSONObject(0).getString("titre"));

        // server down, nothing cached: each list is left before its error comes
        server.stop();
        // Back from the category list to the forum, then another category is opened and left at
        // once.
        home.onBackPressed();
        shown(home).getView().findViewById(R.id.btnPsyco).performClick();
        home.onBackPressed();
        // Each tap starts a load on tabs 1, 2 and 4, and the products screen is opened and left,
        // all before repliesDelivered lets their failures through.
        tapTab(home, 1);
        tapTab(home, 2);
        tapTab(home, 4);
        shown(home).getView().findViewById(R.id.txtProduit).performClick();
        home.onBackPressed();
        repliesDelivered();
        // Home ends on the menu tab, the last one tapped.
        assertTrue(shown(home) instanceof MenuFragment);
    }

    /** The product page whose name is shown. */
    static View page(ViewPager pager, String name) {
        // Scans the pages the pager currently holds as children and returns the one whose title
        // equals name, or null when none shows it yet, which is why callers wrap it in waitFor.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (text(pager.getChildAt(i), R.id.txtTitreProduit).equals(name)) return pager.getChildAt(i);
        return null;
    }
}
