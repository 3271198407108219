/*
 * Hosts a web view that loads pages picked from a horizontal bar of entity logos, plus a drawer
 * holding a categorized checklist of the same entities. onCreate reads preferences, configures the
 * web view and reopens the last visited page, then starts a background task that parses
 * entities.json into the logo bar. When that task finishes, it attaches the bar and builds the
 * drawer list from categorized_entities.json. A logo click stores its URL as LAST_VISITED_PAGE,
 * loads it and flags history for clearing once the page finishes. The static preferences, URL map
 * and clearHistory flag are shared with the nested UserPreferenceHandler, whose onCheck and
 * onUnCheck add or remove a logo tile.
 */
package com.star.compact;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity {

    /**
     * Token removed from the default user agent in constructWebView; replaceAll treats it as a
     * regular expression, so its dot matches any character.
     */
    private static final String VERSION_IN_USER_AGENT = "Version/4.0 ";
    /**
     * Static so the nested UserPreferenceHandler can read it; it is assigned in onCreate, so
     * nothing may use it before the activity is created.
     */
    private static SharedPreferences userPreferences;
    /**
     * Set by every logo click and consumed by onPageFinished, so the back stack restarts at the
     * chosen entity's page.
     */
    private static boolean clearHistory = false;
    /**
     * Maps an entity id, which is also the view id given to its logo, to that entity's URL; filled
     * while entities.json is parsed in the background task.
     */
    private static SparseArray<String> urlMap = new SparseArray<>();
    /**
     * True for 3000 ms after a first back press at the bottom of web history; a second press
     * inside that window exits.
     */
    private boolean exitRequested;
    /**
     * Starts true and is refreshed only by the retry button; it gates the logo bar toggle in the
     * options menu and the layout choice.
     */
    private boolean isOnline = true;
    private VideoEnabledWebChromeClient webChromeClient;
    /**
     * Set when the page loads a resource whose URL contains youtube.com; onPause pauses the web
     * view only then.
     */
    private static boolean mShouldPause;
    private ProgressBar loader;
    private VideoEnabledWebView webView;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be assigned before constructWebView, which reads LAST_VISITED_PAGE, and before the
        // background task reads each entity's enabled flag.
        userPreferences = this.getPreferences(Context.MODE_PRIVATE);
        loader = findViewById(R.id.loader);

        constructWebView();

        overridePendingTransition(R.anim.bottom_up, R.anim.center_up);

        // Parses entities.json off the main thread; the logo bar and the drawer list appear only
        // once its result is posted back.
        new BackgroundTaskHandler().execute();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                    // Makes sure the gradient shader is built only once, on the first nonzero
                    // slide, when the drawer's app name view is in place.
                    private boolean textGradientNotSet = true;

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        if (slideOffset !=0 && textGradientNotSet) {
                            TextView app_name = findViewById(R.id.app_name);
                            // Horizontal gradient across the first 150 pixels of the app name;
                            // CLAMP repeats the end colour beyond that width.
                            Shader textShader = new LinearGradient(0, 0, 150, 0,
                                    Color.parseColor("#4D5150"), Color.parseColor("#0099CC"),
                                    Shader.TileMode.CLAMP);
                            app_name.getPaint().setShader(textShader);
                            textGradientNotSet = false;
                        }
                        super.onDrawerSlide(drawerView, slideOffset);
                    }
                };

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Removes all cookies, then reloads so the page is fetched without them; on Lollipop and
        // later the toast and the reload wait for the asynchronous callback.
        findViewById(R.id.clearCookies).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean aBoolean) {
                            Toast.makeText(MainActivity.this, R.string.cookies_removed_msg,
                                    Toast.LENGTH_SHORT).show();
                            webView.reload();
                        }
                    });
                } else {
                    cookieManager.removeAllCookie();
                    Toast.makeText(MainActivity.this, R.string.cookies_removed_msg,
                            Toast.LENGTH_SHORT).show();
                    webView.reload();
                }
            }
        });

        // Re-reads connectivity into isOnline before choosing the layout, since
        // checkConnectionAndSelectLayout only reads the cached flag.
        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isOnline = checkConnection();
                checkConnectionAndSelectLayout();
            }
        });
    }

    /**
     * Shows either the web view with the logo bar or the offline panel; the offline branch also
     * hides the loader so it does not spin over the panel.
     */
    private void checkConnectionAndSelectLayout() {
        if (isOnline) {
            findViewById(R.id.no_connection_main).setVisibility(View.GONE);
            findViewById(R.id.entity_changer).setVisibility(View.VISIBLE);
            findViewById(R.id.web_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.web_view).setVisibility(View.GONE);
            findViewById(R.id.entity_changer).setVisibility(View.GONE);
            findViewById(R.id.no_connection_main).setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
        }
    }

    /**
     * Turns each top-level key of categorized_entities.json into a drawer group, and each object
     * in its array (id and name) into an entity. Each entity is marked checked from the boolean
     * preference stored under its id, defaulting to false. On a read or parse error, the lists
     * keep whatever was added before the failure, and the adapter is still attached.
     */
    private void expandablelistBuilder() {
        List<String> categoryList = new ArrayList<>();
        List<List<Entity>> categorizedEntityList = new ArrayList<>();

        try {
            InputStream is = getAssets().open("categorized_entities.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            JSONObject categorizedEntities = new JSONObject(new String(buffer, "UTF-8"));

            // Group order follows the key order that JSONObject reports.
            Iterator<?> keys = categorizedEntities.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                categoryList.add(key);
                List<Entity> optionList = new ArrayList<>();
                JSONArray entities = (JSONArray) categorizedEntities.get(key);
                for (int i = 0; i < entities.length(); i++) {
                    JSONObject categorizedEntity = (JSONObject) entities.get(i);
                    optionList.add(new Entity(categorizedEntity.getInt("id"), categorizedEntity.getString("name"),
                            userPreferences.getBoolean(Integer.toString(categorizedEntity.getInt("id")), false)));
                }
                categorizedEntityList.add(optionList);
            }
        } catch (IOException | JSONException e1) {
            Log.e("MainActivity", "IOException | JSONException occured in method expandablelistBuilder", e1);
        }

        final ExpandableListView expandableListView = findViewById(R.id.expandableListView);

        expandableListView.setAdapter(new CustomExpandableListAdapter(this, categoryList, categorizedEntityList, userPreferences));

        // The expand and collapse listeners swap the group's arrow image to match its new state.
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                toggleArrow(expandableListView, groupPosition, R.drawable.arrow_up);
            }
        });

        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                toggleArrow(expandableListView, groupPosition, R.drawable.arrow_down);
            }
        });
    }

    /**
     * getChildAt indexes only on-screen rows, so the group's flat position is offset by the first
     * visible position; flat position 5 with first visible 3 gives child 2. For an off-screen
     * group the lookup finds no RelativeLayout and nothing changes. Otherwise the row's second
     * child is taken as the arrow image.
     */
    private void toggleArrow(ExpandableListView expandableListView, int groupPosition, int imageResource) {
        long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
        int flatPositionOfGroup = expandableListView.getFlatListPosition(packedPosition);
        View layout = expandableListView.getChildAt(flatPositionOfGroup - expandableListView.getFirstVisiblePosition());
        if (layout instanceof RelativeLayout) {
            ImageView arrow = (ImageView) ((RelativeLayout) layout).getChildAt(1);
            arrow.setImageResource(imageResource);
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters. An open drawer closes first, then the chrome client may consume the press
        // to leave fullscreen video, then web history goes back. Otherwise, two presses within
        // 3000 ms exit.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Each back press takes exactly one branch, in the order the comment above lists.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (webChromeClient.onBackPressed()) {
            return;
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else if (!exitRequested) {
            exitRequested = true;
            Toast.makeText(this, R.string.exit_msg, Toast.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitRequested = false;
                }
            }, 3000);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Gives true only when an active network exists and its state is CONNECTED; no active network
     * gives false.
     */
    private boolean checkConnection() {
        boolean		connected = false;
        ConnectivityManager check=
                (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info=check.getActiveNetworkInfo();
        if (info!=null) {
            connected=(info.getState()==NetworkInfo.State.CONNECTED);
        }
        return connected;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnVal = true;
        // Returning true for the toggle marks the press as handled; other items go to the default
        // handling.
        switch (item.getItemId()) {
            case R.id.action_toggle_account_list:
                // While online, this hides a visible logo bar or shows a hidden one and swaps the
                // icon to match. While isOnline is false the press is consumed without any change.
                if (isOnline && findViewById(R.id.entity_changer).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.entity_changer).setVisibility(View.GONE);
                    item.setIcon(R.drawable.logo_flash_white);
                } else if (isOnline) {
                    findViewById(R.id.entity_changer).setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.logo_flash_dark);
                }
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    /**
     * Runs on the background thread. It records every entity's URL in urlMap and inflates a logo
     * tile only for entities whose stored preference is true, falling back to the asset's enabled
     * flag. Returns null if the asset cannot be read or parsed; an error while walking the entries
     * returns the tiles built so far.
     */
    private LinearLayout async_buildAccountsActionBar() {
        LinearLayout layout = null;
        try {
            InputStream is = getAssets().open("entities.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            JSONArray entitiesArray = new JSONArray(new String(buffer, "UTF-8"));

            layout = new LinearLayout(this);
            layout.setLayoutParams(new LinearLayout
                    .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                    .WRAP_CONTENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);

            // One editor is shared by the click listener and the loop below; the loop's writes are
            // applied once after it.
            final SharedPreferences.Editor userPreferenceEditor = userPreferences.edit();
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View entity) {
                    // Set before the connection check, so even an offline click leaves it set for
                    // the next finished page.
                    clearHistory = true;
                    if (!checkConnection()) {
                        webView.setVisibility(View.GONE);
                        findViewById(R.id.entity_changer).setVisibility(View.GONE);
                        findViewById(R.id.no_connection_main).setVisibility(View.VISIBLE);
                    } else {
                        // The clicked view's id equals the entity id, set in the loop below, so it
                        // keys straight into urlMap.
                        userPreferenceEditor.putString("LAST_VISITED_PAGE", urlMap.get(entity.getId()));
                        userPreferenceEditor.apply();
                        loader.setVisibility(View.VISIBLE);
                        webView.loadUrl(urlMap.get(entity.getId()));
                    }
                }
            };

            for (int i = 0; i < entitiesArray.length(); i++) {
                JSONObject entity = (JSONObject) entitiesArray.get(i);
                // Every entity enters urlMap, including those without a tile, so a tile added
                // later by onCheck can still find its URL.
                urlMap.append(entity.getInt("id"), entity.getString("url"));

                if (userPreferences.getBoolean(Integer.toString(entity.getInt("id")), entity.getBoolean("enabled"))) {
                    RelativeLayout entityLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.entity, layout, false);
                    entityLayout.setTag("entity_" + entity.getInt("id"));
                    ImageView logo = (ImageView) entityLayout.getChildAt(0);
                    // The drawable name is derived from the entity name, lowercased with spaces
                    // turned to underscores; "Some Name" becomes some_name. getIdentifier returns
                    // 0 when no drawable matches.
                    logo.setImageResource(getResources().getIdentifier(entity.getString("name").toLowerCase().replaceAll(" ", "_"), "drawable", getPackageName()));
                    logo.setOnClickListener(onClickListener);
                    // The logo's id doubles as the urlMap key for clicks and as the anchor the
                    // label is placed below.
                    logo.setId(entity.getInt("id"));
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView textView = (TextView) entityLayout.getChildAt(1);
                    layoutParams.addRule(RelativeLayout.BELOW , entity.getInt("id"));
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    textView.setLayoutParams(layoutParams);
                    textView.setText(entity.getString("name"));
                    // Writes the resolved flag back so the drawer list, which defaults to false,
                    // sees the same value as the bar.
                    userPreferenceEditor.putBoolean(Integer.toString(entity.getInt("id")),
                            userPreferences.getBoolean(Integer.toString(entity.getInt("id")), entity.getBoolean("enabled")));
                    layout.addView(entityLayout);
                }
            }

            userPreferenceEditor.apply();
        } catch (IOException | JSONException e1) {
            Log.e("MainActivity", "IOException | JSONException occured in method async_task", e1);
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the web view on every resume, whether or not onPause paused it.
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Notify the VideoEnabledWebView
        if (mShouldPause) {
            webView.onPause();
        }
        // Reset on every pause, so a later page must again load a matching resource before a pause
        // applies.
        mShouldPause = false;
    }

    /**
     * Enables JavaScript and DOM storage, and installs a chrome client for fullscreen video and a
     * client that shows the loader on navigation and hides it when a page finishes. It then
     * reopens LAST_VISITED_PAGE if one was stored; otherwise it hides the loader.
     */
    private void constructWebView() {
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        VideoEnabledWebView.setWebContentsDebuggingEnabled(false);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Strip the WebView version marker from the user agent
        String ua = webView.getSettings().getUserAgentString().replaceAll(VERSION_IN_USER_AGENT, "");
        webView.getSettings().setUserAgentString(ua);

        // Progress updates are ignored; the loader is driven by the web view client instead.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView, this)
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Entering fullscreen hides the action bar, sets the fullscreen and keep-screen-on
                // flags, dims the system bars and locks to sensor landscape. Leaving clears those
                // flags with AND NOT and restores user-chosen orientation.
                if (fullscreen) {
                    getSupportActionBar().hide();
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    getSupportActionBar().show();
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                }
            }
        });
        webView.setWebChromeClient(webChromeClient);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView webview, String url) {
                super.onLoadResource(webview, url);
                // For youtube video, need to call onPause of webview
                if (url.contains("youtube.com")) {
                    mShouldPause = true;
                }
            }

            // Both overloads show the loader and load the URL in this web view; this one serves
            // Lollipop and later, the String one older versions.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                loader.setVisibility(View.VISIBLE);
                view.loadUrl(request.getUrl().toString());
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loader.setVisibility(View.VISIBLE);
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Clearing here, after the new page has entered history, leaves the chosen
                    // entity page as the first entry; the flag is reset so later pages keep their
                    // history.
                    if (clearHistory) {
                        webView.clearHistory();
                        clearHistory = false;
                    }
                    loader.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("MainActivity", "Exception occured in method onPageFinished", e);
                }
            }
        });
        // Reopens the page from the last logo click; on a first run nothing loads and the loader
        // stays hidden.
        if (userPreferences.getString("LAST_VISITED_PAGE", null) != null) {
            loader.setVisibility(View.VISIBLE);
            webView.loadUrl(userPreferences.getString("LAST_VISITED_PAGE", null));
        } else {
            loader.setVisibility(View.GONE);
        }
    }

    /**
     * Adds or removes a logo tile from outside the activity. It reaches the bar as the first child
     * of the HorizontalScrollView, so it only works after the background task has attached that
     * bar. Its click handler casts the context to MainActivity to reach the web view.
     */
    static class UserPreferenceHandler {
        private boolean checkConnection(Activity context) {
            boolean connected = false;
            ConnectivityManager check =
                    (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = check.getActiveNetworkInfo();
            if (info != null) {
                connected = (info.getState() == NetworkInfo.State.CONNECTED);
            }
            return connected;
        }

        void onUnCheck(Activity context, Entity item) {
            LinearLayout layout = (LinearLayout) ((HorizontalScrollView) context.findViewById(R.id.entity_changer)).getChildAt(0);
            // Finds the tile by the same entity_<id> tag that both tile builders assign.
            layout.removeView(layout.findViewWithTag("entity_" + item.getId()));
        }

        /**
         * Builds a tile the same way as the background task, but addView appends it, so a
         * re-checked entity appears at the end of the bar rather than in its asset order.
         */
        void onCheck(final Activity context, Entity item) {
            final LinearLayout layout = (LinearLayout) ((HorizontalScrollView) context.findViewById(R.id.entity_changer)).getChildAt(0);
            RelativeLayout entityLayout = (RelativeLayout) LayoutInflater.from(context)
                    .inflate(R.layout.entity, layout, false);
            entityLayout.setTag("entity_" + item.getId());
            ImageView logo = (ImageView) entityLayout.getChildAt(0);
            logo.setImageResource(context.getResources()
                    .getIdentifier(item.getName().toLowerCase().replaceAll(" ", "_"),
                            "drawable", context.getPackageName()));

            logo.setOnClickListener(new View.OnClickListener() {
                // Created once per tile when the listener is built, and reused for every click on
                // that tile.
                private SharedPreferences.Editor userPreferenceEditor = userPreferences.edit();

                @Override
                public void onClick(View entity) {
                    clearHistory = true;
                    if (!checkConnection(context)) {
                        ((MainActivity) context).webView.setVisibility(View.GONE);
                        context.findViewById(R.id.entity_changer).setVisibility(View.GONE);
                        context.findViewById(R.id.no_connection_main).setVisibility(View.VISIBLE);
                    } else {
                        userPreferenceEditor.putString("LAST_VISITED_PAGE", urlMap.get(entity.getId()));
                        userPreferenceEditor.apply();
                        context.findViewById(R.id.loader).setVisibility(View.VISIBLE);
                        ((MainActivity) context).webView.loadUrl(urlMap.get(entity.getId()));
                    }
                }
            });

            logo.setId(item.getId());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView textView = (TextView) entityLayout.getChildAt(1);
            layoutParams.addRule(RelativeLayout.BELOW , item.getId());
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            textView.setLayoutParams(layoutParams);
            textView.setText(item.getName());
            entityLayout.setVisibility(View.VISIBLE);
            layout.addView(entityLayout);
        }
    }

    private class BackgroundTaskHandler extends AsyncTask<Void, Void, LinearLayout>{

        @Override
        protected LinearLayout doInBackground(Void... voids) {
            // Builds the view hierarchy here; the result is attached only in onPostExecute, on the
            // main thread.
            return async_buildAccountsActionBar();
        }

        @Override
        protected void onPostExecute(LinearLayout layout) {
            ((HorizontalScrollView) findViewById(R.id.entity_changer)).addView(layout);
            // The drawer list is built after the bar is attached, and after the background task
            // has written each entity's resolved flag back to preferences.
            expandablelistBuilder();
        }
    }
}
