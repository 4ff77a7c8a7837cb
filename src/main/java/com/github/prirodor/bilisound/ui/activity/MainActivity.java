/*
 * Runs the app's home screen, which switches between a landing view and a search-results view
 * hosted in a fragment container. Queries reach performSearch from several routes: Enter in the
 * URL field, a tap on a history entry, the code scanner's result, and text shared from another
 * app, which is only placed in the field. performSearch parses an aid from the text and swaps in a
 * SearchResultFragment. The searchState flag (0 home, 1 results) and lastSearchText are shared by
 * performSearch, the focus listener and the Back handler, which use them to choose what to show.
 * Focus changes are broadcast on the EventBus, which the activity joins in onResume and leaves in
 * onPause.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.actions.DonateDialog;
import com.github.prirodor.bilisound.actions.ProfileStore;
import com.github.prirodor.bilisound.actions.UpdateChecker;
import com.github.prirodor.bilisound.api.ApiClient;
import com.github.prirodor.bilisound.api.RemoteConfig;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound.history.SearchHistory;
import com.github.prirodor.bilisound.ui.fragment.SearchResultFragment;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.eventbus.annotation.BindEventBus;
import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.github.prirodor.misc.CachedTypeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@LoggerTag("")
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Broadcast by the URL field's focus listener each time the field gains focus; the next event
     * is broadcast each time it loses focus. Both are public static so code outside the activity
     * can refer to the same Event instances.
     */
    public static final Event searchFocusedEvent = Event.create("155d82f2f20c806f2c2a2e4b2df7f43c");
    public static final Event searchUnfocusedEvent = Event.create("f56d75e8f5f1d2a56df922ae6e656183");
    /**
     * These views are injected by ButterKnife.bind in onCreate and are null until that call has
     * run.
     */
    @BindView(R.id.main_root)
    RelativeLayout mainRootView;
    @BindView(R.id.main_header_button_bili_smart)
    ImageButton headerButtonBiliSmart;
    @BindView(R.id.main_header_button_utilities)
    ImageButton headerButtonUtilities;
    @BindView(R.id.main_header_button_settings)
    ImageButton headerButtonSettings;
    @BindView(R.id.main_header_button_task_queue)
    ImageButton headerButtonTaskQueue;
    @BindView(R.id.main_title_area_slogan)
    TextView titleAreaSlogan;
    @BindView(R.id.main_title_area_logo)
    TextView titleAreaLogo;
    @BindView(R.id.main_search_area_card_container)
    CardView searchAreaCardContainer;
    @BindView(R.id.main_search_area_container)
    RelativeLayout searchAreaContainer;
    @BindView(R.id.main_search_area_extra_container)
    View searchAreaExtraContainer;
    @BindView(R.id.main_search_area_edit_text)
    EditText searchAreaURLEditText;
    @BindView(R.id.main_search_area_right_extra_btn_clear)
    ImageButton searchAreaRightExtraBtnClear;
    @BindView(R.id.main_search_area_right_extra_logo)
    TextView searchAreaRightExtraLogo;
    @BindView(R.id.main_search_area_inner_container)
    ViewGroup searchAreaInnerContainer;
    @BindView(R.id.main_search_area_right_extra_btn_scan_code)
    ImageButton searchAreaRightExtraBtnScanCode;
    @BindView(R.id.main_bschan)
    View mainBsChanImage;
    @BindView(R.id.main_general_fragment_container)
    LinearLayout mainGeneralFragmentContainer;
    @BindView(R.id.main_background)
    View mainHexagonBackground;
    @BindView(R.id.main_search_area_extra_history)
    ListView searchAreaExtraHistory;
    @BindView(R.id.main_header_button_container)
    View headerButtonContainer;
    @BindView(R.id.main_title_area)
    View mainTitleArea;
    @BindView(R.id.main_search_area_extra_hint)
    TextView searchAreaExtraHint;
    /**
     * Backing list for historyAdapter, with one map per row under the key "text". The adapter
     * holds this same list instance, so it is cleared and refilled in place and never reassigned.
     */
    ArrayList<HashMap<String, String>> searchHistoryItems;
    SimpleAdapter historyAdapter;
    private SearchResultFragment searchResultFragment;
    private Object searchToken = new Object();
    private Object cacheToken = new Object();
    /**
     * Starts null and is set to searchToken at the end of every successful performSearch.
     */
    private Object lastToken = null;

    /**
     * Query of the last successful search. It is put back into the field when a new query fails to
     * parse, or when Back is pressed while editing on the results view, and it is reset to "" on
     * return to the home view.
     */
    private String lastSearchText = "";

    /*searchState = 0 means home screen
      searchState = 1 means results view*/
    int searchState = 0;

    // Handler for the "#smartExtract" command: opens the smart extract screen, as its header
    // button does, from the app's context.
    public static void runSmartExtract() {
        App.getInstance().startActivity(new Intent(App.getInstance(), BilibiliSmartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the settings item is acted on, but true is returned for every item, so no selection is
     * passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, which looks up every annotated view in
        // it.
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        bind();
        applyTranslucentStatusBarPatch(mainRootView);
        applyTypeface(titleAreaLogo, CachedTypeface.get("GI_Bold.otf"));
        applyTypeface(titleAreaSlogan, CachedTypeface.get("Sansita-Regular.otf"));
        applyTypeface(searchAreaRightExtraLogo, CachedTypeface.get("GI_Bold.otf"));

        // The root view's LayoutTransition animates siblings as hideView and showViews toggle
        // panels. Enabling CHANGING and zeroing all start delays makes every phase run at once
        // over 300 ms.
        LayoutTransition layoutTransition = mainRootView.getLayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        layoutTransition.setDuration(300);
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);
        layoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        layoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        getLayoutInflater().inflate(R.layout.view_search_result_header, null);
        searchAreaURLEditText.addTextChangedListener(urlTextWatcher);
        int specW = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        searchAreaContainer.measure(specW, specW);
        // The listener removes itself on its first callback, so it runs at most once.
        searchAreaContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                searchAreaContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Only ACTION_DOWN is matched, so a single Enter press is not handled twice on key up.
        // Commands must match the whole text exactly: "#utils " with a trailing space falls
        // through to performSearch. Every command clears the field before acting except
        // "#smartExtract". True is returned for every Enter press, so the EditText never handles
        // it itself.
        searchAreaURLEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if ("#beta".equals(searchAreaURLEditText.getText().toString())) {
                        searchAreaURLEditText.setText("");
                        Toast.makeText(MainActivity.this, "Beta channel is no longer available.", Toast.LENGTH_LONG).show();
                    } else if ("#utils".equals(searchAreaURLEditText.getText().toString())) {
                        searchAreaURLEditText.setText("");
                        startActivity(new Intent(MainActivity.this, UtilitiesActivity.class));
                    } else if ("#st".equals(searchAreaURLEditText.getText().toString())) {
                        searchAreaURLEditText.setText("");
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    } else if ("#tq".equals(searchAreaURLEditText.getText().toString())) {
                        searchAreaURLEditText.setText("");
                        startActivity(new Intent(MainActivity.this, TaskQueueActivity.class));
                    } else if ("#thx".equals(searchAreaURLEditText.getText().toString())) {
                        searchAreaURLEditText.setText("");
                        DonateDialog.showDonateDialog(MainActivity.this);
                    } else if ("#smartExtract".equals(searchAreaURLEditText.getText().toString())) {
                        runSmartExtract();
                    } else {
                        performSearch();
                    }
                    return true;
                }
                return false;
            }
        });
        searchAreaURLEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The logo shows when the field is unfocused and has text, and the clear button
                // when it is focused and has text. The scan button shows only when the field is
                // unfocused and empty. For example, unfocused with "av1" gives logo visible, clear
                // gone, scan gone. The scan rule reads the two visibilities set just above, so
                // these three calls must stay in this order.
                searchAreaRightExtraLogo.setVisibility(!hasFocus && searchAreaURLEditText.length() != 0 ? View.VISIBLE : View.GONE);
                searchAreaRightExtraBtnClear.setVisibility(hasFocus && searchAreaURLEditText.length() != 0 ? View.VISIBLE : View.GONE);
                searchAreaRightExtraBtnScanCode.setVisibility(
                        !(hasFocus || isViewVisible(searchAreaRightExtraLogo) || isViewVisible(searchAreaRightExtraBtnClear) || searchAreaURLEditText.length() != 0) ? View.VISIBLE : View.GONE
                );
                // Gaining focus shows the history panel over hidden home decorations. Losing focus
                // hides the panel, and the decorations come back only when searchState is 0, so
                // the results view stays uncluttered.
                if (hasFocus) {
                    EventBus.broadcast(searchFocusedEvent);
                    showSearchArea();
                } else {
                    EventBus.broadcast(searchUnfocusedEvent);
                    updateHomeVisibility(searchState == 0);
                }
            }
        });

        headerButtonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
            }
        });

        searchAreaRightExtraBtnScanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is the one onActivityResult checks for the scanned text.
                startActivityForResult(new Intent(MainActivity.this, CodeScannerActivity.class), 0);
                overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
            }
        });

        headerButtonBiliSmart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BilibiliSmartActivity.class));
                overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
            }
        });

        headerButtonTaskQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, TaskQueueActivity.class));
                overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
            }
        });

        headerButtonUtilities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UtilitiesActivity.class));
                overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
            }
        });

        // The clear button is routed through the activity's own onClick.
        searchAreaRightExtraBtnClear.setOnClickListener(this);

        searchHistoryItems = new ArrayList<>();
        // Maps each row's "text" entry into the TextView of the view_search_history layout.
        historyAdapter = new SimpleAdapter(this,
                searchHistoryItems,
                R.layout.view_search_history,
                new String[]{"text"},
                new int[]{R.id.view_search_history_textView});
        searchAreaExtraHistory.setAdapter(historyAdapter);
        searchAreaExtraHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last entry is the "clear history" item
                if (position == historyAdapter.getCount() - 1) {
                    // Stores an empty JSON array under query_history, then rebuilds the list. With
                    // no entries left, the hint replaces the list.
                    ProfileStore.saveProfile("query_history", "[]");
                    refreshSearchHistory();
                } else {
                    // A history entry is searched exactly as if it had been typed and submitted.
                    searchAreaURLEditText.setText(searchHistoryItems.get(position).get("text"));
                    performSearch();
                }
            }
        });

        refreshSearchHistory();
        // The automatic update check is on unless the preference has been explicitly set to false.
        if (DeviceUtils.getPreferences().getBoolean("check_update_auto", true))
            UpdateChecker.checkForUpdate(this, true);
        if (DeviceUtils.getPreferences().getBoolean("audiopas_ad", true)) {
            // commit writes the flag synchronously, so it is set to false before onCreate goes on.
            DeviceUtils.getPreferences().edit().putBoolean("audiopas_ad", false).commit();
        }
        // A first run, or one after the first-run flag was reset to "1", opens the tutorial once.
        String initial = ProfileStore.getProfile("initial");
        if (initial == null || "1".equals(initial)) {
            ProfileStore.saveProfile("initial", "0");
            startActivity(new Intent(this, TutorialActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getIntent returns the intent that started the activity until performSearch replaces it.
        // Only an ACTION_SEND with type text/plain and a non-null EXTRA_TEXT is used.
        final Intent intent = getIntent();
        if (intent != null) {
            final String action = intent.getAction();
            final String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    String pendingString = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (pendingString != null) {
                        try {
                            // Only the first URL found in the shared text is used. requestFocus
                            // fires the focus listener, which opens the search panel, and then the
                            // DONE editor action is sent to the field. Any exception from
                            // extraction is printed and the shared text is dropped.
                            List<String> urls = DeviceUtils.extractUrls(pendingString);
                            if (urls.size() > 0) {
                                searchAreaURLEditText.setText(urls.get(0));
                                searchAreaURLEditText.requestFocus();
                                searchAreaURLEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                                AVAnalytics.onEvent(MainActivity.this, "SearchBySharing");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The EventBus is joined here and left in onPause, so @BindEventBus handlers run only
        // while the activity is in the foreground.
        DeviceUtils.registerDevice(this);
        AVAnalytics.onResume(this);
        EventBus.bind(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
        EventBus.unbind(this);
    }

    /**
     * Rebuilds the rows from SearchHistory.loadQueries and adds a trailing clear-history row only
     * when at least one query exists. For example, two saved queries give three rows, with the
     * hint hidden and the list shown. No saved queries give zero rows, so the hint is shown
     * instead.
     */
    final void refreshSearchHistory() {
        searchHistoryItems.clear();
        List<String> historyList = SearchHistory.loadQueries();
        for (String record : historyList) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("text", record);
            searchHistoryItems.add(hashMap);
        }
        if (searchHistoryItems.size() > 0) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("text", getString(R.string.clear_search_query_history));
            searchHistoryItems.add(hashMap);
        }
        historyAdapter.notifyDataSetChanged();
        searchAreaExtraHint.setVisibility(historyAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        searchAreaExtraHistory.setVisibility(historyAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps the same visibility rules as the focus listener, reapplied on every text change,
     * including setText calls made in code.
     */
    private TextWatcher urlTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            searchAreaRightExtraLogo.setVisibility(!searchAreaURLEditText.hasFocus() && searchAreaURLEditText.length() != 0 ? View.VISIBLE : View.GONE);
            searchAreaRightExtraBtnClear.setVisibility(searchAreaURLEditText.hasFocus() && searchAreaURLEditText.length() != 0 ? View.VISIBLE : View.GONE);
            searchAreaRightExtraBtnScanCode.setVisibility(
                    !(searchAreaURLEditText.hasFocus()
                            || isViewVisible(searchAreaRightExtraLogo)
                            || isViewVisible(searchAreaRightExtraBtnClear)
                            || searchAreaURLEditText.length() != 0) ? View.VISIBLE : View.GONE
            );
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == searchAreaRightExtraBtnClear.getId()) {
            searchAreaURLEditText.setText("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with RESULT_OK is handled; any other result is ignored.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                String result = data.getStringExtra("CODE_SCANNER_RESULT");
                if (result != null) {
                    searchAreaURLEditText.setText(result);
                    AVAnalytics.onEvent(this, "SearchByQRCode");
                    // The scanned text is checked before the search panel opens. On a negative aid
                    // the field is cleared rather than restored to lastSearchText, unlike the
                    // failure path in performSearch. performSearch then parses the same text
                    // again.
                    int aid = ApiClient.parseAid(searchAreaURLEditText.getText().toString());
                    hideKeyboard();
                    if (aid < 0) {
                        Toast.makeText(MainActivity.this, R.string.input_format_incorrect, Toast.LENGTH_SHORT).show();
                        searchAreaURLEditText.setText("");
                        return;
                    }
                    showSearchArea();
                    performSearch();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void hideKeyboard() {
        try {
            // Setting the window to always-hidden first keeps the keyboard from reappearing when
            // focus returns. The hide call needs a focused view for its window token.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // Ignored, e.g. when no view currently has focus.
        }
    }

    /**
     * Returns 0 when a results fragment was installed and -1 when the service is suspended or no
     * aid could be parsed. RemoteConfig.instance must already be loaded, or the call throws.
     */
    final int performSearch() {
        if (RemoteConfig.instance == null) throw new IllegalStateException("");
        // A search ends the use of any shared text, so onResume does not bring it back.
        setIntent(new Intent());
        if (RemoteConfig.instance.serviceSuspended) {
            Toast.makeText(MainActivity.this, "Service is not available at this time. Please contact the developer for more information.", Toast.LENGTH_SHORT).show();
            return -1;
        }
        AVAnalytics.onEvent(MainActivity.this, "SearchInMainActivity");
        int aid = ApiClient.parseAid(searchAreaURLEditText.getText().toString());
        hideKeyboard();
        if (aid < 0) {
            Toast.makeText(MainActivity.this, R.string.input_format_incorrect, Toast.LENGTH_SHORT).show();
            // A failed parse puts back the last good query, or "" on the home view, so the field
            // never keeps text that did not search.
            searchAreaURLEditText.setText(lastSearchText);
            return -1;
        }
        hideView(mainBsChanImage, mainTitleArea, mainHexagonBackground, headerButtonContainer);
        hideView(searchAreaExtraContainer);
        // The query is recorded only after it parses, so invalid input never enters the history.
        SearchHistory.addQuery(searchAreaURLEditText.getText().toString());
        refreshSearchHistory();
        // searchState must be 1 before clearFocus, because clearFocus fires the focus listener,
        // which would otherwise bring the home decorations back over the results.
        searchState = 1;
        searchAreaURLEditText.clearFocus();
        lastSearchText = searchAreaURLEditText.getText().toString();
        mainGeneralFragmentContainer.removeAllViews();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        searchResultFragment = new SearchResultFragment(aid);
        fragmentTransaction.replace(R.id.main_general_fragment_container, searchResultFragment);
        // commitAllowingStateLoss lets the transaction go through even when state has already been
        // saved, as can happen on the onActivityResult path.
        fragmentTransaction.commitAllowingStateLoss();
        mainGeneralFragmentContainer.setVisibility(View.VISIBLE);
        lastToken = searchToken;
        return 0;
    }

    /**
     * The search panel is always hidden, while the home decorations come back only when asked for.
     * The results view therefore keeps them hidden.
     */
    private void updateHomeVisibility(boolean shouldDisplayHome) {
        hideView(searchAreaExtraContainer);
        if (shouldDisplayHome) {
            showViews(mainBsChanImage, mainTitleArea, mainHexagonBackground, headerButtonContainer);
        }
    }

    /**
     * Opens the history panel and hides the home decorations, which is used whenever the field
     * gains focus or a scanned code is accepted.
     */
    final void showSearchArea() {
        showViews(searchAreaExtraContainer);
        hideView(mainBsChanImage, mainTitleArea, mainHexagonBackground, headerButtonContainer);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the home view: while editing, it clears and unfocuses the field, and otherwise
        // it finishes. Back on the results view: while editing, it restores lastSearchText and
        // unfocuses. Otherwise it hides the fragment container and returns home, resetting
        // searchState and lastSearchText. Back is always consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchState == 0) {
                if (searchAreaURLEditText.hasFocus()) {
                    searchAreaURLEditText.setText("");
                    hideKeyboard();
                    searchAreaURLEditText.clearFocus();
                } else {
                    finish();
                }
            } else if (searchState == 1) {
                if (searchAreaURLEditText.hasFocus()) {
                    searchAreaURLEditText.setText(lastSearchText);
                    hideKeyboard();
                    searchAreaURLEditText.clearFocus();
                } else {
                    // searchState is reset before updateHomeVisibility, which is passed whether
                    // the state is now 0 and so restores the home decorations.
                    searchState = 0;
                    lastSearchText = "";
                    mainGeneralFragmentContainer.setVisibility(View.GONE);
                    searchAreaURLEditText.setText("");
                    updateHomeVisibility(searchState == 0);
                }
            } else {
                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @BindEventBus
    public void onEvent(Event event) {

    }
}
