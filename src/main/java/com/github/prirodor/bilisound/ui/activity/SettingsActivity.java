/*
 * Shows the settings screen: the activity hosts a preference fragment and handles the up button,
 * analytics pauses and resumes, and the exit animation. The fragment inflates the preference list,
 * fills each summary from stored settings and device state, and attaches a click handler per
 * preference key. Path selectors are started for a result and their summaries refreshed when
 * control comes back. A custom item decoration draws the lines between rows, replacing the
 * built-in divider.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.annotation.SuppressLint;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.avx.Avx;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.actions.DonateDialog;
import com.github.prirodor.bilisound.actions.UpdateChecker;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound3.R;

import java.io.File;

public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before ButterKnife.bind and the toolbar setup, since both look
        // up views in it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);

        setupToolbar();

        setupWindow();

        setToolbarTitle(getString(R.string.settings));

        // Shows the up arrow; its press arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs on every onCreate, so a recreated activity also gets a fresh fragment in the
        // container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_preference_container, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and the item is still handed to super, whose return
        // value is passed back.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call so the analytics library sees each visible period of this
        // screen.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }

    /**
     * Overridden so every path that ends the activity plays the same exit animation; the
     * transition must be set right after super.finish to take effect.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.zero, R.anim.activity_pop_out);
    }

    /**
     * Every findPreference below expects its key to exist in R.xml.preferences; a missing key
     * gives a null and the following call throws.
     */
    public static final class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preferences must be inflated before updateSummaries, which looks them up by key.
            addPreferencesFromResource(R.xml.preferences);

            updateSummaries();

            findPreference("donate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    DonateDialog.showDonateDialog(getActivity());
                    return true;
                }
            });

            findPreference("feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), FeedbackActivity.class));
                    getActivity().overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
                    return true;
                }
            });

            findPreference("dl_path").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    Intent selectorIntent = new Intent(getActivity(), DownloadPathSelectorActivity.class);
                    // 701 is matched in onActivityResult to refresh this summary.
                    startActivityForResult(selectorIntent, 701);
                    return true;
                }
            });


            findPreference("bilibili_dl_path").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    Intent selectorIntent = new Intent(getActivity(), BilibiliDownloadPathSelectorActivity.class);
                    // 702 is matched in onActivityResult to refresh the Bilibili path summary.
                    startActivityForResult(selectorIntent, 702);
                    return true;
                }
            });

            findPreference("clear_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    // The negative button carries the "continue" text and performs the deletion,
                    // while the positive one carries "cancel" and only dismisses.
                    new MaterialDialog.Builder(getActivity())
                            .content(R.string.dialog_clear_cache)
                            .negativeText(R.string.ui_continue)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public final void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    final File fileOrDirectory = App.getInstance().getCacheDir();
                                    if (fileOrDirectory.exists())
                                        DeviceUtils.deleteDir(fileOrDirectory, false);
                                    // Recomputes all summaries so the cache entry shows the size
                                    // left after deletion.
                                    updateSummaries();
                                }
                            })
                            .positiveText(R.string.ui_cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public final void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .cancelable(false)
                            .show();
                    return true;
                }
            });


            findPreference("check_for_update").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    UpdateChecker.checkForUpdate(getActivity(), false);
                    return true;
                }
            });

            findPreference("dl_path_reset").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    // Same button layout as the cache dialog: negative means continue and resets,
                    // positive dismisses.
                    new MaterialDialog.Builder(getActivity())
                            .content(R.string.dialog_reset_dl_loc)
                            .negativeText(R.string.ui_continue)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @SuppressLint("CommitPrefEdits")
                                @Override
                                public final void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    // commit writes synchronously, so getDownloadDir on the next
                                    // line already reads the reset value.
                                    DeviceUtils.getPreferences().edit().putString("dl_path", "default").commit();
                                    findPreference("dl_path").setSummary(DeviceUtils.getDownloadDir().getAbsolutePath());
                                }
                            })
                            .positiveText(R.string.ui_cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public final void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .cancelable(false)
                            .show();
                    return true;
                }
            });

            findPreference("open_source_license").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    Intent openSourceLicenseIntent = new Intent(getActivity(), WebViewActivity.class);
                    // The title and the asset path to show travel to WebViewActivity under these
                    // two extra keys.
                    openSourceLicenseIntent.putExtra("toolBarTitle", getString(R.string.open_source_license));
                    openSourceLicenseIntent.putExtra("targetAsset", "html/open_source_license.html");
                    startActivity(openSourceLicenseIntent);
                    getActivity().overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
                    return true;
                }
            });

            findPreference("privacy_policy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    Intent privacyPolicyIntent = new Intent(getActivity(), WebViewActivity.class);
                    privacyPolicyIntent.putExtra("toolBarTitle", getString(R.string.privacy_policy));
                    privacyPolicyIntent.putExtra("targetAsset", "html/privacy_policy.html");
                    startActivity(privacyPolicyIntent);
                    getActivity().overridePendingTransition(R.anim.activity_pop_in, R.anim.zero);
                    return true;
                }
            });
        }

        @Override
        public final void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Adds the custom line drawing and turns off the fragment's own divider so rows are
            // not separated twice.
            getListView().addItemDecoration(new DividerDecoration(getActivity()));
            setDivider(null);
        }

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The summary is re-read whatever resultCode is, so a cancelled selection just shows
            // the stored value again.
            if (requestCode == 701)
                findPreference("dl_path").setSummary(DeviceUtils.getDownloadDir().getAbsolutePath());
            else if (requestCode == 702)
                findPreference("bilibili_dl_path").setSummary(DeviceUtils.getPreferences().getString("bilibili_dl_path", null));
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Refreshes the summaries that change over time; called on creation and after the cache is
         * cleared.
         */
        final void updateSummaries() {
            // Stays 0 when the cache directory does not exist, so the summary shows a zero size.
            long cache = 0;
            final File cacheDir = App.getInstance().getCacheDir();
            if (cacheDir.exists())
                cache = DeviceUtils.getDirSize(cacheDir);

            findPreference("dl_path").setSummary(DeviceUtils.getDownloadDir().getAbsolutePath());
            // If no Bilibili path has been stored yet the default null becomes the summary.
            findPreference("bilibili_dl_path").setSummary(DeviceUtils.getPreferences().getString("bilibili_dl_path", null));
            findPreference("version").setSummary(DeviceUtils.getVersionName());
            findPreference("avx_version").setSummary(Avx.getVersion());
            findPreference("clear_cache").setSummary(DeviceUtils.formatSize(cache));
        }

        /**
         * Draws a horizontal line under rows, skipping lines that would touch an AppCompatTextView
         * row.
         */
        public final class DividerDecoration extends RecyclerView.ItemDecoration {
            /**
             * Both paddings are always 0 here, so each line spans the full width of the list.
             */
            private int leftPadding = 0;
            private int rightPadding = 0;
            private Drawable divider;

            public DividerDecoration(Context context) {
                //载入线条
                divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
                leftPadding = 0;
                rightPadding = 0;
            }

            /**
             * Runs after the children are drawn, so the lines appear on top of the rows.
             */
            @Override
            public final void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                final int left = leftPadding;
                final int right = parent.getWidth() - rightPadding;
                final int childCount = parent.getChildCount();
                // isLast is reset to 0 by the loop update and set again only for the final visible
                // child.
                for (int i = 0, isLast = 0; i < childCount; i++, isLast = 0) {
                    if (i == childCount - 1)
                        isLast = 1;
                    final View child = parent.getChildAt(i);
                    View next = null;
                    // For the last child next stays null, which is not an AppCompatTextView, but
                    // the isLast check still blocks the line.
                    if (i + 1 < childCount)
                        next = parent.getChildAt(i + 1);
                    // A line is drawn under a child only if neither it nor the next child is an
                    // AppCompatTextView and it is not the last visible child. Example with visible
                    // children [text, A, B, text, C]: only A gets a line; B is followed by text,
                    // and C is last.
                    if (!(child instanceof AppCompatTextView)) {
                        if (!(next instanceof AppCompatTextView)) {
                            if (isLast == 0) {
                                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                                // The line starts just below the child's bottom margin and is as
                                // tall as the drawable's intrinsic height.
                                final int top = child.getBottom() + params.bottomMargin;
                                final int bottom = top + divider.getIntrinsicHeight();
                                divider.setBounds(left, top, right, bottom);
                                divider.draw(c);
                            }
                        }
                    }
                }
            }
        }
    }
}
