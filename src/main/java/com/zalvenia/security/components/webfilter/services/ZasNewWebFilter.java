/*
 * Watches accessibility events from a fixed list of browser packages, pulls address-bar text from
 * their view trees, and matches each host against categorized sites loaded from SiteDb.
 * onAccessibilityEvent runs dfs to collect texts, checkUrl to turn each into a domain plus block
 * flags based on SP settings, and sendBlockIntent to open a block page in the same browser for the
 * first blocked entry. The in-memory badSites list is filled when the service connects and
 * reloaded when empty or when SP's reload flag is set. isAccessibilityEnabled and onDestroy both
 * switch the web filter and parental lock off in SP when the service is not running.
 */
package com.zalvenia.security.components.webfilter.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zalvenia.security.R;
import com.zalvenia.security.helpers.MOD;
import com.zalvenia.security.helpers.SP;
import com.zalvenia.security.helpers.sitesdb.SiteDb;

import java.util.ArrayList;

public class ZasNewWebFilter extends AccessibilityService {

    /**
     * Equality looks at the host only, so indexOf finds a site by domain whatever its category;
     * for a host stored under several categories the first loaded one wins.
     */
    private class BadSite {
        String host;
        String category;

        BadSite(String host, String category) {
            this.host = host;
            this.category = category;
        }

        @Override
        public boolean equals(Object other) {
            boolean res = false;
            if (other != null) {
                if (other == this) {
                    res = true;
                } else if (other instanceof BadSite) {
                    BadSite site = (BadSite) other;
                    res = site.host.equals(this.host);
                }
            }

            return res;
        }
    }

    /**
     * Outcome for one address-bar text; domain stays null when MOD cannot extract one, and then no
     * flag is set.
     */
    private class UrlCheckResult {
        public UrlCheckResult() {
            isWfBlocked = false;
            isPBlocked = false;

            category = null;
        }

        String domain;

        boolean isWfBlocked;
        boolean isPBlocked;

        String category;
    }

    /**
     * PL_NONE marks sites blocked by the web filter itself rather than by a parental-lock
     * category.
     */
    public static final String PL_GAMBLING = "gambling", PL_SOCIAL = "social", PL_DATING = "dating", PL_GAMES = "games", PL_SHOPS = "shops", PL_TORRENTS = "torrents", PL_PORNO = "porno", PL_NONE = "webfilter";

    /**
     * This order is the load order in reloadBadSites, which decides the category returned for a
     * host stored more than once.
     */
    public static final String[] CATEGORIES = {PL_GAMBLING, PL_SOCIAL, PL_PORNO, PL_DATING, PL_GAMES, PL_SHOPS, PL_TORRENTS, PL_NONE};

    /**
     * Compared for exact equality with the event's package name; events from other apps are
     * ignored.
     */
    public static final ArrayList<String> browsers = new ArrayList<>();

    static {
        browsers.add("com.opera.browser");
        browsers.add("com.opera.mini.native");
        browsers.add("com.android.chrome");
        browsers.add("com.android.browser");
        browsers.add("org.mozilla.firefox");
        browsers.add("com.yandex.browser");
        browsers.add("com.amazon.cloud9");
        browsers.add("com.jiubang.browser");
        browsers.add("com.boatgo.browser");
        browsers.add("com.mx.browser");
        browsers.add("com.cloudmosa.puffinFree");
        browsers.add("com.ksmobile.cb");
    }

    /**
     * Null until onServiceConnected runs.
     */
    public static AccessibilityServiceInfo serviceInfo;

    public static boolean isAccessibilityEnabled(Context cont) {

        MOD.init(cont);

        // Stays 0 when the setting is missing, which leads to the false path.
        int accessibilityEnabled = 0;

        try {
            accessibilityEnabled = Settings.Secure.getInt(cont.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // The enabled-services setting is a colon-separated list of component names.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(cont.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String accessabilityService = splitter.next();
                    // Case-insensitive match on this service's full component name.
                    if (accessabilityService
                            .equalsIgnoreCase("com.zalvenia.security/com.zalvenia.security.components.webfilter.services.ZasNewWebFilter")) {
                        Log.v("ISACCENABLED", "isAccessibilityEnabled TRUE");
                        return true;
                    }
                }
            }
        }

        Log.v("ISACCENABLED", "isAccessibilityEnabled FALSE");

        // Any false result also switches both features off in the stored settings.
        SP.setParentalLockEnabled(false);
        SP.setWebfilterEnabled(false);

        return false;
    }

    private String getDomainName(String url) {

        if (!(url.startsWith("http://") || url.startsWith("https://")))
            url = "http://" + url;

        return MOD.getDomainName(url);
    }

    /**
     * Built lazily and reused across events for the life of the service.
     */
    private ArrayList<BadSite> badSites;

    private UrlCheckResult checkUrl(String url) {
        Log.v("URL", "checkUrl: " + url);

        UrlCheckResult res = new UrlCheckResult();
        res.domain = getDomainName(url);

        if (badSites == null) {
            badSites = new ArrayList<>();
        }

        SP.init(getBaseContext());
        // Reloads when the list is empty or SP asks for it; clearing the flag afterwards lets
        // later calls reuse the cache. If the database holds no sites, the list stays empty and
        // every call reloads.
        if (badSites.size() == 0 || SP.getRealoadSites()) {

            reloadBadSites();

            if (SP.getRealoadSites()) {
                SP.setRealoadSites(false);
            }
        }

        if(res.domain != null) {
            Log.v("URL", "domain: " + res.domain);

            // The probe's category is ignored by equals, so this is an exact string match of the
            // domain against stored urls.
            int idx = badSites.indexOf(new BadSite(res.domain, ""));

            if (idx != -1) {

                BadSite site = badSites.get(idx);

                res.category = site.category;

                // PL_NONE sites are blocked only by the web filter, other categories only by the
                // parental lock and only when SP marks that category active, so one site never
                // sets both flags.
                if (SP.getWebFilterEnabled() && site.category.equals(PL_NONE)) {
                    Log.v("URL", "isWfBlocked");
                    res.isWfBlocked = true;
                }

                if (SP.getParentalLockEnabled() && !site.category.equals(PL_NONE) && SP.isPLCategoryActive(site.category)) {
                    res.isPBlocked = true;
                    Log.v("URL", "isPBlocked");
                }
            }
        }

        return res;
    }

    private void reloadBadSites() {

        // A fresh list replaces the old one, so sites removed from the database disappear on
        // reload.
        badSites = new ArrayList<>();

        SiteDb sitesDb = new SiteDb(getBaseContext());
        SQLiteDatabase db = sitesDb.getReadableDatabase();

        for (String category : CATEGORIES) {
            // One query per entry in CATEGORIES; rows with any other cat value are never loaded.
            Cursor c = db.rawQuery("SELECT url FROM sites WHERE cat='" + category + "'", null);
            while (c.moveToNext()) {
                badSites.add(new BadSite(c.getString(c.getColumnIndex("url")), category));
            }
            c.close();
        }

        Log.v("TAG", "Sites count:" + Integer.toString(badSites.size()));

        db.close();
    }

    @Override
    public void onServiceConnected() {
        // Published statically so other code can read the service's configuration.
        serviceInfo = getServiceInfo();
        reloadBadSites();
    }

    @Override
    public void onDestroy() {

        try {
            SP.setWebfilterEnabled(false);
            SP.setParentalLockEnabled(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void sendBlockIntent(String packageName, String cat, String url) {

        Log.v("DFS", "sendBlockIntent");

        Intent intent = new Intent();
        // NEW_TASK is required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction("android.intent.action.VIEW");
        // Targeting the same browser and passing its package as the application id extra asks that
        // browser to reuse its window for the block page.
        intent.setPackage(packageName);
        intent.putExtra("com.android.browser.application_id", packageName);

        long time = System.currentTimeMillis();

        // A null category means a web filter block, giving module and cat both "webfilter";
        // otherwise module is "pl" and cat is the category. The r value is the current millisecond
        // time, so each block address differs from the last.
        intent.setData(Uri.parse("http://blockpage.example/blocked/index.php?module=" +
                ((cat == null) ? "webfilter" : "pl") +
                "&cat=" + ((cat == null) ? "webfilter" : cat) +
                "&lang=" + getString(R.string.blocked_page_lang) +
                "&logo=" + "zalvenia" +
                "&url=" + url +
                "&r=" + Long.toString(time)));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // the browser itself could not be targeted, let the system choose a handler
            intent.setPackage(null);
            intent.removeExtra("com.android.browser.application_id");

            try {
                startActivity(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Settings are read afresh on every event so changes made elsewhere take effect without
        // restarting the service.
        SP.init(getBaseContext());

        // Skips the tree walk entirely when both features are off.
        if (!SP.getWebFilterEnabled() && !SP.getParentalLockEnabled())
            return;

        if (event.getPackageName() != null && browsers.contains(event.getPackageName().toString())) {

            String packageName = event.getPackageName().toString();

            // The source node may be null; dfs then returns null and nothing is checked.
            AccessibilityNodeInfo root = event.getSource();
            ArrayList<String> urls=null;
            // A very deep view tree can exhaust memory or the recursion stack; the error is logged
            // through MOD and the event is dropped.
            try {
                urls = dfs(root, packageName, null);
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
                MOD.saveResponse("OutOfMemoryError", "webfilter");
            } catch (StackOverflowError e){
                e.printStackTrace();
                MOD.saveResponse("StackOverflowError", "webfilter");
            }
            if (urls != null) {
                // Stops at the first blocked text; for one text the web filter check wins over the
                // parental lock.
                for (String url : urls) {

                    UrlCheckResult result = checkUrl(url);

                    if (result.isWfBlocked && SP.getWebFilterEnabled()) {
                        sendBlockIntent(packageName, null, result.domain);
                        break;
                    } else if (result.isPBlocked && SP.getParentalLockEnabled()) {
                        sendBlockIntent(packageName, result.category, result.domain);
                        break;
                    }

                }
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    // Collects the address bar texts of the node tree; only the root call returns the list.
    public ArrayList<String> dfs(AccessibilityNodeInfo node, String packageName, @Nullable ArrayList<String> current) throws StackOverflowError{

        // Stays null for nested calls, which add into the shared list directly.
        ArrayList<String> result = null;

        if (node != null) {

            // Only the top call receives a null list, so it alone creates the list and returns it.
            boolean root = false;

            if (current == null) {
                current = new ArrayList<>();
                root = true;
            }

            // Any non-empty EditText counts in every browser; on API 18 and above, two specific
            // packages also match a TextView by its resource id, since getViewIdResourceName needs
            // that level.
            if (node.getText() != null && node.getText().length() > 0 && node.getClassName().equals("android.widget.EditText")) {
                current.add(node.getText().toString());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (packageName.equals("com.yandex.browser")) {
                    if (node.getText() != null && node.getText().length() > 0 && node.getClassName().equals("android.widget.TextView") && node.getViewIdResourceName() != null && node.getViewIdResourceName().equals("com.yandex.browser:id/bro_omnibar_address_title_text")) {
                        current.add(node.getText().toString());
                    }
                } else if (packageName.equals("org.mozilla.firefox")) {

                    if (node.getText() != null && node.getText().length() > 0 && node.getClassName().equals("android.widget.TextView") && node.getViewIdResourceName() != null && node.getViewIdResourceName().equals("org.mozilla.firefox:id/url_bar_title")) {
                        current.add(node.getText().toString());
                    }
                }
            }

            // Children share the same list; their calls return null, so addAll never runs for
            // them.
            if (node.getChildCount() != 0) {
                for (int i = 0; i < node.getChildCount(); i++) {
                    ArrayList<String> res = dfs(node.getChild(i), packageName, current);
                    if (res != null) {
                        current.addAll(res);
                    }
                }
            }

            // The top call returns all collected texts and logs them as one block through
            // MOD.saveResponse.
            if (root) {
                result = current;

                String full="";
                full+=" ----  RESULTS ---- \n";
                for (String log_url : current) {
                    full += log_url + "\n";
                }
                full += " ----          ---- \n";
                MOD.saveResponse(full, "webfilter");
            }

        }

        return result;
    }
}
