/*
 * Runs the app's main screen: five bottom tabs, each with its own fragment stack held by the
 * FragNavController, plus a "tip of the day" overlay (conseilLayout) that slides over the content.
 * fragmentHistory records the tabs the user picked so that onBackPressed can step back through
 * them once the current tab's stack is at its root. On creation the activity schedules any
 * reminder alarms that are not already pending. It may also open a product or tip detail from a
 * notification payload. The daily tip is fetched over the network with Volley, and the last good
 * response is cached so the overlay can be filled when the request fails.
 */
package com.lordeza.lilas;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.lordeza.fragments.BaseFragment;
import com.lordeza.fragments.ConseilDescFragment;
import com.lordeza.fragments.ConseilsFragment;
import com.lordeza.fragments.HomeFragment;
import com.lordeza.fragments.MenuFragment;
import com.lordeza.fragments.NotificationFragment;
import com.lordeza.fragments.ProduitFragment;
import com.lordeza.fragments.hkayetna.HkayetnaFragment;
import com.lordeza.model.Conseil;
import com.lordeza.objet.AppController;
import com.lordeza.objet.CacheHelper;
import com.lordeza.receiver.AlarmBootReceiver;
import com.lordeza.utils.FragmentHistory;
import com.lordeza.utils.Utils;
import com.lordeza.views.FragNavController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The FragNavController listener interfaces let the controller ask this activity for each tab's
 * root fragment and report transactions back to it. BaseFragment.FragmentNavigation lets hosted
 * fragments push screens onto the current tab.
 */
public class HomeActivity extends ApplicationActivity implements View.OnClickListener, BaseFragment.FragmentNavigation, FragNavController.TransactionListener, FragNavController.RootFragmentListener {

    TabLayout bottomTabLayout;
    RelativeLayout conseilLayout, contentLayout;
    /**
     * One icon per tab. The array length sets the tab count for initTab, updateTabSelection and
     * the controller's root count, so getRootFragment must return a fragment for every index from
     * 0 to length minus 1, which is 0 to 4 here.
     */
    private int[] mTabIconsSelected = {
            R.mipmap.btn_menu_calendrier,
            R.mipmap.btn_menu_conseil,
            R.mipmap.btn_menu_notification,
            R.mipmap.btn_hkayetna,
            R.mipmap.btn_menu_plus};

    /**
     * The field is public static, so other classes can reach the controller of the most recently
     * created HomeActivity. It is reassigned on every onCreate.
     */
    public static FragNavController mNavController;
    /**
     * Holds the tab positions the user selected, in order. onBackPressed reads it only after the
     * current tab's stack has reached its root.
     */
    private FragmentHistory fragmentHistory;
    /**
     * True while the tip overlay is shown. conseilDuJour flips it, and onBackPressed closes the
     * overlay before doing any other back navigation.
     */
    private boolean isOpen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Runs before any view setup, so alarm scheduling does not depend on the layout.
        startAlerts();

        bottomTabLayout = findViewById(R.id.bottom_tab_layout);
        conseilLayout = findViewById(R.id.conseilLayout);
        contentLayout = findViewById(R.id.contentLayout);
        conseilLayout.setOnClickListener(this);
        findViewById(R.id.imgConseilLilas).setOnClickListener(this);
        findViewById(R.id.mascot).setOnClickListener(this);

        // The tabs and their custom views must exist before getTabAt(position) below and before
        // updateTabSelection, which dereferences each tab's custom view.
        initTab();
        fragmentHistory = new FragmentHistory();
        // The saved state is passed to the builder so that each tab's fragment stack can be
        // rebuilt after recreation. The root count tells the controller how many tabs to ask
        // getRootFragment for.
        mNavController = FragNavController.newBuilder(savedInstanceState, getSupportFragmentManager(), R.id.content_frame)
                .transactionListener(this)
                .rootFragmentListener(this, mTabIconsSelected.length)
                .build();
        // Called before the listener below is added, so the starting tab is never pushed into
        // fragmentHistory. A recreated activity starts on the tab it was showing.
        int position = savedInstanceState == null ? 0 : savedInstanceState.getInt("position");
        bottomTabLayout.getTabAt(position).select();
        switchTab(position);
        bottomTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only a real change of tab is recorded; a reselect goes to onTabReselected and
                // adds nothing to the history.
                fragmentHistory.push(tab.getPosition());
                switchTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the tab that is already selected calls clearStack before showing that
                // tab again. The history is left untouched, so back still returns to the
                // previously recorded tab.
                mNavController.clearStack();
                switchTab(tab.getPosition());
            }
        });
        // A notification payload is JSON under "content_notification". "code_produit" wins over
        // "code_conseil". Any parse error is swallowed and the home tab stays as shown. The detail
        // is pushed onto tab 0's stack, the current tab at this point. A recreated activity
        // already has it on its restored stack.
        Bundle extras = getIntent().getExtras();
        if (extras != null && savedInstanceState == null) {
            if (extras.containsKey("content_notification")) {
                try {
                    JSONObject object = new JSONObject(extras.getString("content_notification"));
                    if (object.has("code_produit")) {
                        ProduitFragment frag = new ProduitFragment();
                        frag.init(object.getString("code_produit"));
                        mNavController.pushFragment(frag);
                    } else {
                        if (object.has("code_conseil")) {
                            // Unlike setConseilJour, which takes its image base from the server's
                            // base_path, this path is built from the app's own url resource.
                            String imgPath = getString(R.string.url) + "u_p_l_d/conseils/";
                            Conseil conseil = new Conseil();
                            conseil.setUrlYoutube(object.getString("time"));
                            conseil.setTitle(object.getString("titre"));
                            conseil.setDescription(object.getString("descriptif"));
                            conseil.setContenu(object.getString("contenu"));
                            if (object.get("image") != null)
                                conseil.setImg(imgPath + object.getString("image"));
                            else conseil.setImg(imgPath + object.getString(null));
                            ConseilDescFragment frag = new ConseilDescFragment();
                            frag.init(conseil);
                            mNavController.pushFragment(frag);
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
        setScreenNameAnalitycs("accueil");
        loadConseilJour();
    }

    /**
     * Each of the five reminders is checked under its own request code with the same action
     * intent. FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent exists,
     * so a reminder is scheduled through AlarmBootReceiver, keyed by its field name, only when it
     * is missing. Repeated launches therefore do not schedule a reminder that is already pending.
     */
    private void startAlerts() {
        Intent intent = new Intent("com.lordeza.receiver.ALARM");
        // For example, when nothing is pending under request code 499, sender is null, alarmUp is
        // false and "rappel_pilule" is scheduled.
        PendingIntent sender = PendingIntent.getBroadcast(this, ID_ALARM_PILULE, intent, PendingIntent.FLAG_NO_CREATE);
        boolean alarmUp = (sender != null);
        Log.e("alarmeee", "alarm is " + (alarmUp ? "" : "not") + " working...");
        if (!alarmUp)
            new AlarmBootReceiver().startRappelByChamps("rappel_pilule", this);

        sender = PendingIntent.getBroadcast(this, ID_ALARM_DEBUT_REGLE, intent, PendingIntent.FLAG_NO_CREATE);
        alarmUp = (sender != null);
        Log.e("alarmeee", "alarm is " + (alarmUp ? "" : "not") + " working...");
        if (!alarmUp)
            new AlarmBootReceiver().startRappelByChamps("debut_regle", this);

        sender = PendingIntent.getBroadcast(this, ID_ALARM_FIN_REGLE, intent, PendingIntent.FLAG_NO_CREATE);
        alarmUp = (sender != null);
        Log.e("alarmeee", "alarm is " + (alarmUp ? "" : "not") + " working...");
        if (!alarmUp)
            new AlarmBootReceiver().startRappelByChamps("fin_regle", this);

        sender = PendingIntent.getBroadcast(this, ID_ALARM_OVULATION, intent, PendingIntent.FLAG_NO_CREATE);
        alarmUp = (sender != null);
        Log.e("alarmeee", "alarm is " + (alarmUp ? "" : "not") + " working...");
        if (!alarmUp)
            new AlarmBootReceiver().startRappelByChamps("jour_ovulation", this);

        sender = PendingIntent.getBroadcast(this, ID_ALARM_FERTINITE, intent, PendingIntent.FLAG_NO_CREATE);
        alarmUp = (sender != null);
        Log.e("alarmeee", "alarm is " + (alarmUp ? "" : "not") + " working...");
        if (!alarmUp)
            new AlarmBootReceiver().startRappelByChamps("chance_grossesse", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Both steps are needed: the controller swaps the visible stack, and updateTabSelection
     * repaints the custom tab views, which the controller does not touch.
     */
    private void switchTab(int position) {
        mNavController.switchTab(position);
        updateTabSelection(position);
    }

    /**
     * Adds one tab per icon and gives each a custom view, so the tab count always follows
     * mTabIconsSelected.
     */
    private void initTab() {
        if (bottomTabLayout != null) {
            for (int i = 0; i < mTabIconsSelected.length; i++) {
                bottomTabLayout.addTab(bottomTabLayout.newTab());
                TabLayout.Tab tab = bottomTabLayout.getTabAt(i);
                if (tab != null)
                    tab.setCustomView(getTabView(i));
            }
        }
    }

    /**
     * Inflates the tab_item_bottom layout without a parent. The indic, ic_degrader and tab_icon
     * views that updateTabSelection toggles come from this layout.
     */
    private View getTabView(int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.tab_item_bottom, null);
        ImageView icon = view.findViewById(R.id.tab_icon);
        icon.setImageDrawable(Utils.setDrawableSelector(HomeActivity.this, mTabIconsSelected[position], mTabIconsSelected[position]));

        return view;
    }

    /**
     * Saves the controller's stacks and the selected tab position. onCreate reads "position" back
     * to reselect that tab.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNavController != null) {
            mNavController.onSaveInstanceState(outState);
        }
        // This key is read back in onCreate. If it is absent, getInt returns 0, which selects the
        // home tab.
        outState.putInt("position", bottomTabLayout.getSelectedTabPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is handled in order. An open overlay is closed first. Otherwise a pushed fragment is
     * popped inside the current tab. At a tab's root, the recorded tab history is used. Only when
     * that history is empty does the default behaviour run and leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (isOpen) conseilDuJour();
        else {
            if (!mNavController.isRootFragment())
                mNavController.popFragment();
            else {
                if (fragmentHistory.isEmpty()) {
                    super.onBackPressed();
                } else {
                    // With more than one recorded tab, popPrevious supplies the tab to show. With
                    // exactly one entry, back goes to tab 0 and the history is emptied, so the
                    // next back from tab 0's root takes the isEmpty branch.
                    if (fragmentHistory.getStackSize() > 1) {
                        int position = fragmentHistory.popPrevious();
                        switchTab(position);
                    } else {
                        switchTab(0);
                        fragmentHistory.emptyStack();
                    }
                }
            }
        }
    }

    /**
     * Repaints every tab. The current one gets its indicator and gradient views shown, a rose2
     * tint and the selected state; all others are hidden, tinted violet1 and deselected. A
     * position outside 0 to 4 leaves every tab unselected.
     */
    private void updateTabSelection(int currentTab) {
        Log.e("position", "" + currentTab);
        for (int i = 0; i < mTabIconsSelected.length; i++) {
            TabLayout.Tab nextTab = bottomTabLayout.getTabAt(i);
            Log.e("ici", "okkkk");
            if (currentTab != i) {
                nextTab.getCustomView().setSelected(false);
                nextTab.getCustomView().findViewById(R.id.indic).setVisibility(View.GONE);
                nextTab.getCustomView().findViewById(R.id.ic_degrader).setVisibility(View.GONE);
                int color = ContextCompat.getColor(getApplicationContext(), R.color.violet1);
                ImageView tab_icon = nextTab.getCustomView().findViewById(R.id.tab_icon);
                tab_icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                nextTab.getCustomView().findViewById(R.id.indic).setVisibility(View.VISIBLE);
                nextTab.getCustomView().findViewById(R.id.ic_degrader).setVisibility(View.VISIBLE);
                int color = ContextCompat.getColor(getApplicationContext(), R.color.rose2);
                ImageView tab_icon = nextTab.getCustomView().findViewById(R.id.tab_icon);
                tab_icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                nextTab.getCustomView().setSelected(true);
            }
        }
    }

    /**
     * These are request codes that startAlerts uses to find each reminder's PendingIntent. The
     * codes must stay distinct, since a shared code would make two reminders look like one.
     */
    public static int ID_ALARM_PILULE = 499, ID_ALARM_DEBUT_REGLE = 495;
    public static int ID_ALARM_FIN_REGLE = 496, ID_ALARM_OVULATION = 497;
    public static int ID_ALARM_FERTINITE = 498;

    /**
     * Fragments call this to open a screen on the current tab's stack. The null check covers calls
     * made before onCreate has built the controller.
     */
    @Override
    public void pushFragment(Fragment fragment) {
        if (mNavController != null) {
            mNavController.pushFragment(fragment);
        }
    }

    /**
     * Both transaction callbacks only test for an action bar and do nothing else.
     */
    @Override
    public void onTabTransaction(Fragment fragment, int index) {
        if (getSupportActionBar() != null) {
        }
    }

    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
        if (getSupportActionBar() != null) {
        }
    }

    /**
     * Maps each tab index to a new root fragment, in the same order as mTabIconsSelected: home,
     * tips, notifications, Hkayetna, menu. Any other index throws.
     */
    @Override
    public Fragment getRootFragment(int index) {
        switch (index) {
            case 0:
                return new HomeFragment();
            case 1:
                return new ConseilsFragment();
            case 2:
                return new NotificationFragment();
            case 3:
                return new HkayetnaFragment();
            case 4:
                return new MenuFragment();
            default:
                throw new IllegalStateException("Need to send an index that we know");
        }
    }

    /**
     * Fetches the daily tip with a GET request. On success the raw response is cached under
     * "conseilJour" and then shown. On failure, whatever getCache returns for that key is passed
     * to the same parser, and any parse failure is caught there.
     */
    void loadConseilJour() {
        String url = getString(R.string.url) + getString(R.string.api_mobile) + "conseilJour";
        CacheHelper cacheHelper = new CacheHelper();
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                cacheHelper.printInCache("conseilJour", responseString);
                setConseilJour(responseString);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                String responseString = cacheHelper.getCache("conseilJour");
                setConseilJour(responseString);
            }
        });

        // The request goes onto the app-wide Volley queue. Volley delivers both callbacks on the
        // main thread, which is why they can update views directly.
        AppController.getInstance().getRequestQueue().add(stringRequest);

    }

    /**
     * The tip is shown only when "status" is true and "results" is not empty, and only the first
     * result is used. The image URL is base_path joined to image; for example, base path "P/" and
     * image "a.jpg" give "P/a.jpg". The body is rendered as HTML, and any JSON error leaves the
     * overlay text as it was.
     */
    void setConseilJour(String responseString) {
        try {
            JSONObject json = new JSONObject(responseString);
            if (json.getBoolean("status")) {
                JSONArray results = json.getJSONArray("results");
                if (results.length() > 0) {
                    JSONObject object = results.getJSONObject(0);
                    String imgPath = json.getString("base_path");
                    Conseil conseil = new Conseil();
                    conseil.setUrlYoutube(object.getString("time"));
                    conseil.setTitle(object.getString("titre"));
                    conseil.setDescription(object.getString("descriptif"));
                    conseil.setContenu(object.getString("contenu"));
                    if (object.get("image") != null)
                        conseil.setImg(imgPath + object.getString("image"));
                    else conseil.setImg(imgPath + object.getString(null));
                    ((TextView) findViewById(R.id.txtTitreConseil)).setText(conseil.getTitle());
                    ((TextView) findViewById(R.id.txtDescConseil)).setText(Html.fromHtml(conseil.getContenu()));
                    // The "learn more" link appears only after a tip has parsed. Because
                    // conseilDuJour toggles, tapping the link while the overlay is open closes it
                    // before the tip's detail is pushed onto the current tab's stack.
                    findViewById(R.id.txtSavoirPlus).setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSavoirPlus).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.e("onclick", "true");
                            conseilDuJour();
                            ConseilDescFragment frag = new ConseilDescFragment();
                            frag.init(conseil);
                            mNavController.pushFragment(frag);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Toggles the overlay. Opening shows the layout, plays conseil_in, and reveals ic_arrondi when
     * the animation ends. Closing hides ic_arrondi at once and sets the layout to GONE only after
     * conseil_out ends, so the overlay stays visible while it slides out.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void conseilDuJour() {
        try {
            if (!isOpen) {
                setScreenNameAnalitycs("Conseil du jour");
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.conseil_in);
                conseilLayout.setVisibility(View.VISIBLE);
                conseilLayout.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.ic_arrondi).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // isOpen flips as soon as the animation starts rather than when it ends, so a
                // second tap during the animation immediately reverses the overlay.
                isOpen = true;
            } else {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.conseil_out);
                findViewById(R.id.ic_arrondi).setVisibility(View.GONE);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        conseilLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                conseilLayout.startAnimation(animation);

                isOpen = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // The overlay itself, the lilas image and the mascot all toggle the overlay.
        switch (view.getId()) {
            case R.id.conseilLayout:
            case R.id.imgConseilLilas:
                conseilDuJour();
                break;
            case R.id.mascot:
                conseilDuJour();
                break;
        }
    }

}
