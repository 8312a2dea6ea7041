/*
 * Builds the launcher screen in code. The left column holds cover art, status chips and a play
 * button. The right column has a tab row that swaps the contents of one scrolling container.
 * selectTab clears that container and calls one build method per tab, and onResume refreshes the
 * left column from the import state and rebuilds the current tab, so every tab shows saved
 * settings whenever the screen returns. Every file picker shares one flow: a document request goes
 * out with a request code, and onActivityResult dispatches on that code to game import, driver
 * install, settings import or DLC queueing. Game import runs on one background thread and posts
 * progress to the main thread, with a busy flag keeping play and import disabled until it ends.
 */
package com.elvodor.castlecrashers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import np.dcc.protect.EntryPoint;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Launcher: box art, status chips and PLAY on the left, a tabbed settings
 * panel on the right.
 *
 * Tabs: Home · Controls · Video · Advanced · About.
 */
public class LauncherActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to decide what
     * the chosen document is for. REQ_DLC is the only request that allows several documents, so it
     * is handled before the single-Uri check.
     */
    private static final int REQ_PACKAGE = 1;
    private static final int REQ_SETTINGS = 2;
    private static final int REQ_DRIVER = 3;
    private static final int REQ_DLC = 4;

    /**
     * One thread means imports run one at a time in submission order; onDestroy calls shutdownNow
     * on it, which attempts to interrupt a running import.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Carries worker results back to the main thread, because views may only be touched there.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Left column
    private ImageView cover;
    /**
     * Emptied and refilled by refreshArtAndState on every resume and after an import or a game
     * removal.
     */
    private LinearLayout chips;       // status chips
    private TextView play;
    private TextView playHint;

    // Right column
    private LinearLayout content;
    /**
     * Tab buttons in display order; a position in this list is the same index that selectTab
     * switches on and currentTab stores.
     */
    private final List<TextView> tabs = new ArrayList<>();
    /**
     * Saved under the "tab" key in onSaveInstanceState and read back in onCreate; it only takes
     * effect when onResume calls selectTab.
     */
    private int currentTab;

    // --- Import state (rebuilt each time Home is shown) -------------------
    private boolean busy;
    /**
     * Views on the current Home tab that setImportStatus writes to, or null when another tab is
     * shown. The busy flag is true from the start of runImport until its result is posted, and it
     * disables PLAY and the import button.
     */
    private ProgressBar importProgress;
    private TextView importStatus;

    static {
        EntryPoint.stub(7);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The wrapped context is installed before any resources are read, so every getString in
        // this activity uses the language that L10n picks.
        super.attachBaseContext(L10n.wrap(base)); // localized UI per app setting
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A FrameLayout stacks its children in add order, so the full-screen backdrop image sits
        // under the row of panes.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF15151B);
        backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backdrop, match());
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int pad = UiKit.dp(this, 20);
        row.setPadding(pad, pad, pad, pad);
        // Width 0 with weights 2 and 3 splits the space left after padding and margin in a 2:3
        // ratio. For example, with pad at 40 px on a 1000 px row, 1000 − 80 − 40 = 880 px remain,
        // giving 352 px to the left pane and 528 px to the right.
        LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 2f);
        leftLp.rightMargin = pad;
        row.addView(buildLeftPane(), leftLp);
        row.addView(buildRightPane(), new LinearLayout.LayoutParams(0, MATCH_PARENT, 3f));
        root.addView(row, match());
        setContentView(root);
        // Nothing is placed in content here; the restored index is shown when onResume calls
        // selectTab.
        if (savedInstanceState != null) currentTab = savedInstanceState.getInt("tab");
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    }

    /**
     * Art drawn behind both panes, set by refreshArtAndState and cleared when no game is imported.
     */
    private ImageView backdrop;

    // --------------------------- LAYOUT PARTS ---------------------------

    private View buildLeftPane() {
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        // BOTTOM gravity keeps the title, chips and button at the foot of the column; the weighted
        // cover takes the space above them.
        left.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(UiKit.rounded(0x33FFFFFF, UiKit.dp(this, 18)));
        // The outline uses the same 18 dp radius as the background and is computed from the view's
        // current size, so clipToOutline trims the bitmap's corners to match at any size.
        cover.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), UiKit.dp(v.getContext(), 18));
            }
        });
        cover.setClipToOutline(true);
        // The elevation shadow follows the rounded outline set above.
        cover.setElevation(UiKit.dp(this, 10));
        // Zero height with weight 1 lets the cover take whatever vertical space the text and
        // buttons leave. The cover then takes the full width.
        LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(0, 0, 1f);
        coverLp.width = MATCH_PARENT;
        coverLp.bottomMargin = UiKit.dp(this, 14);
        left.addView(cover, coverLp);

        TextView title = UiKit.heading(this, "Castle Crashers", 34);
        title.setGravity(Gravity.CENTER);
        left.addView(title);

        TextView subtitle = UiKit.body(this, getString(R.string.app_subtitle));
        subtitle.setGravity(Gravity.CENTER);
        left.addView(subtitle);

        // Status chips, filled in by refreshArtAndState().
        chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setGravity(Gravity.CENTER);
        chips.setPadding(0, UiKit.dp(this, 10), 0, UiKit.dp(this, 12));
        left.addView(chips);

        play = UiKit.primaryButton(this, getString(R.string.play));
        // PLAY starts the game directly; the only gate is the enabled state set in
        // refreshArtAndState.
        play.setOnClickListener(v -> startActivity(new Intent(this, GameActivity.class)));
        left.addView(play, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Left empty here; refreshArtAndState chooses the hint text.
        playHint = UiKit.body(this, "");
        playHint.setGravity(Gravity.CENTER);
        playHint.setTextSize(12);
        playHint.setPadding(0, UiKit.dp(this, 8), 0, 0);
        left.addView(playHint);

        return left;
    }

    private View buildRightPane() {
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);

        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = new LinearLayout(this);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        // The order of these labels must match the switch in selectTab: 0 Home, 1 Controls, 2
        // Video, 3 Advanced, and any other index About.
        int[] tabLabels = {
                R.string.tab_home, R.string.tab_controls, R.string.tab_video,
                R.string.tab_advanced, R.string.tab_about};
        for (int i = 0; i < tabLabels.length; i++) {
            TextView t = UiKit.tab(this, getString(tabLabels[i]));
            // Each lambda captures its own copy of the loop index, so each tab passes its own
            // position.
            final int idx = i;
            t.setOnClickListener(v -> selectTab(idx));
            tabs.add(t);
            tabRow.addView(t);
        }
        tabScroll.addView(tabRow);
        right.addView(tabScroll);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, UiKit.dp(this, 14), 0, UiKit.dp(this, 14));
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll view all the height under the tab strip, so the
        // tabs stay fixed while the cards scroll.
        right.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        return right;
    }

    // ------------------------------ TABS --------------------------------

    private void selectTab(int index) {
        currentTab = index;
        for (int i = 0; i < tabs.size(); i++) UiKit.setTabSelected(this, tabs.get(i), i == index);
        // Old views are removed and the import references are nulled together. A progress update
        // posted while another tab is shown then finds null and is dropped, instead of writing to
        // detached views.
        content.removeAllViews();
        importProgress = null;
        importStatus = null;
        // The default branch covers 4 and any out-of-range index, so an unexpected saved index
        // shows About.
        switch (index) {
            case 0: buildHomeTab(); break;
            case 1: buildControlsTab(); break;
            case 2: buildVideoTab(); break;
            case 3: buildAdvancedTab(); break;
            default: buildAboutTab(); break;
        }
    }

    // --- Home: import + copy + DLC + achievements + tips ------------------

    private void buildHomeTab() {
        // This check decides which cards appear; the DLC and achievements cards are added only
        // once the game is imported.
        boolean ready = GameImporter.isImported(this);

        // Copy / import
        LinearLayout copy = addCard(R.string.card_copy);
        copy.addView(body(ready ? R.string.copy_ready : R.string.copy_missing));
        importProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        importProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFF28C28));
        // Visibility follows busy, so a Home rebuilt during an import still shows the bar; its
        // values come from the next setImportStatus call.
        importProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        copy.addView(importProgress);
        importStatus = UiKit.body(this, "");
        importStatus.setTextColor(0xFFF6EAD3);
        copy.addView(importStatus);
        TextView importBtn = button(ready ? R.string.btn_reimport : R.string.btn_import);
        // Disabled while busy, so a second import cannot be queued behind the running one.
        importBtn.setEnabled(!busy);
        importBtn.setOnClickListener(v -> pick(REQ_PACKAGE));
        copy.addView(importBtn);

        if (ready) {
            // DLC
            LinearLayout dlc = addCard(R.string.card_dlc);
            List<DlcManager.Dlc> dlcs = DlcManager.list(this);
            dlc.addView(body(dlcs.isEmpty() ? R.string.dlc_empty : R.string.dlc_installed_header));
            for (DlcManager.Dlc d : dlcs) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, UiKit.dp(this, 6), 0, 0);
                TextView name = UiKit.label(this, d.name);
                row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
                // Pending entries get the yellow chip and finished ones the green chip.
                row.addView(d.pending
                        ? UiKit.chip(this, getString(R.string.dlc_pending), 0xFFF5C04A)
                        : UiKit.chip(this, getString(R.string.dlc_done), 0xFF6CC96A));
                dlc.addView(row);
            }
            TextView addDlc = button(R.string.btn_install_dlc);
            // Unlike pick, this request allows several documents; the results arrive under REQ_DLC
            // and go to installDlcs.
            addDlc.setOnClickListener(v -> {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(i, REQ_DLC);
            });
            dlc.addView(addDlc);

            // Achievements
            List<Bitmap> achievements = GameArt.achievements(this, 96);
            if (!achievements.isEmpty()) {
                LinearLayout card = addCard(R.string.card_achievements);
                HorizontalScrollView hs = new HorizontalScrollView(this);
                hs.setHorizontalScrollBarEnabled(false);
                LinearLayout row = new LinearLayout(this);
                for (Bitmap b : achievements) {
                    ImageView iv = new ImageView(this);
                    iv.setImageBitmap(b);
                    iv.setBackground(UiKit.rounded(0x22FFFFFF, UiKit.dp(this, 10)));
                    int s = UiKit.dp(this, 56);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
                    lp.rightMargin = UiKit.dp(this, 8);
                    row.addView(iv, lp);
                }
                hs.addView(row);
                card.addView(hs);
            }
        }

        // Tips
        LinearLayout tips = addCard(R.string.card_tips);
        tips.addView(body(R.string.tips_text));
    }

    // --- Controls: gamepads + co-op + touch overlay -----------------------

    private void buildControlsTab() {
        LinearLayout pads = addCard(R.string.card_gamepads);
        // The gamepad list is read once when the tab is built, so a pad connected later appears
        // only after the tab is rebuilt.
        List<String> names = physicalGamepads();
        if (names.isEmpty()) {
            pads.addView(body(R.string.gamepads_none));
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.size(); i++)
                sb.append(i == 0 ? "" : "\n").append(getString(R.string.player_n, i + 1, names.get(i)));
            pads.addView(UiKit.body(this, sb.toString()));
        }

        // Co-op player count.
        LinearLayout coop = addCard(R.string.card_coop);
        coop.addView(body(R.string.coop_text));
        // The stored value is clamped to 1..4 so any config value maps to a segment: 0 becomes 1
        // and 7 becomes 4. The segment index is players − 1, and the callback writes index + 1
        // back.
        int players = Math.max(1, Math.min(4, ConfigToml.getInt(this, "local_players", 1)));
        coop.addView(UiKit.segmented(this, new String[]{"1", "2", "3", "4"}, players - 1,
                index -> setConfig("local_players", String.valueOf(index + 1))),
                topMargin(8));
        coop.addView(body(R.string.coop_order), topMargin(6));

        // All the touch controls below share this one instance. Each change sets one field and
        // saves the whole object, so later saves keep earlier edits.
        ControlsConfig cfg = ControlsConfig.load(this);
        LinearLayout touch = addCard(R.string.card_touch);
        touch.addView(UiKit.label(this, getString(R.string.touch_when)));
        LinearLayout seg = UiKit.segmented(this,
                new String[]{getString(R.string.mode_auto), getString(R.string.mode_always), getString(R.string.mode_never)},
                cfg.mode,
                index -> {
                    // The segment index is stored as the mode directly, following the label order:
                    // 0 auto, 1 always, 2 never.
                    cfg.mode = index;
                    cfg.save(this);
                });
        touch.addView(seg, topMargin(6));
        touch.addView(body(R.string.touch_auto_hint), topMargin(4));

        touch.addView(UiKit.label(this, getString(R.string.opacity)), topMargin(14));
        // Opacity is stored as a fraction and shown as a percentage: 0.75 shows as 75, and a
        // slider value of 40 saves 0.4.
        touch.addView(slider(20, 100, Math.round(cfg.opacity * 100), v -> {
            cfg.opacity = v / 100f;
            cfg.save(this);
        }));
        touch.addView(UiKit.label(this, getString(R.string.size)), topMargin(8));
        // Scale uses the same percentage mapping over 60..160, so a slider value of 125 saves
        // 1.25.
        touch.addView(slider(60, 160, Math.round(cfg.scale * 100), v -> {
            cfg.scale = v / 100f;
            cfg.save(this);
        }));

        Switch haptics = UiKit.switchRow(this, getString(R.string.haptics), cfg.haptics);
        haptics.setOnCheckedChangeListener((v, on) -> {
            cfg.haptics = on;
            cfg.save(this);
        });
        touch.addView(haptics, topMargin(6));

        TextView edit = button(R.string.edit_layout);
        edit.setOnClickListener(v -> startActivity(new Intent(this, LayoutEditorActivity.class)));
        touch.addView(edit);
    }

    // --- Advanced: full settings, config file, logs, data -----------------

    private void buildAdvancedTab() {
        // Full settings editor.
        LinearLayout all = addCard(R.string.card_all_settings);
        all.addView(body(R.string.all_settings_text));
        TextView open = button(R.string.open_all_settings);
        open.setOnClickListener(v -> startActivity(new Intent(this, AllSettingsActivity.class)));
        all.addView(open);

        LinearLayout cfg = addCard(R.string.card_config_file);
        cfg.addView(body(R.string.config_file_text));
        TextView editor = button(R.string.text_editor);
        editor.setOnClickListener(v -> startActivity(new Intent(this, SettingsEditorActivity.class)));
        cfg.addView(editor);
        TextView imp = button(R.string.import_settings);
        imp.setOnClickListener(v -> pick(REQ_SETTINGS));
        cfg.addView(imp);

        LinearLayout logs = addCard(R.string.card_logs);
        logs.addView(body(R.string.logs_text));

        LinearLayout data = addCard(R.string.card_data);
        TextView remove = button(R.string.remove_game);
        // After the user confirms, the game directory is deleted. refreshArtAndState then disables
        // PLAY and shows the not-imported chip, and selectTab(3) rebuilds this tab in place.
        remove.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.remove_game_title).setMessage(R.string.remove_game_msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.remove, (dialog, which) -> {
                    GameImporter.deleteRecursive(GameImporter.gameDir(this));
                    refreshArtAndState();
                    selectTab(3);
                }).show());
        data.addView(remove);
    }

    // --- About: credits, language, version --------------------------------

    private void buildAboutTab() {
        // Display language: independent of the device language.
        LinearLayout lang = addCard(R.string.card_language);
        String current = L10n.get(this);
        // These codes run parallel to the segment labels below, so a segment position indexes both
        // arrays.
        String[] codes = {"", "en", "pt"}; // "" = follow the device
        int sel = 0;
        // When the saved code matches none of these, sel stays 0 and the system option is shown as
        // selected.
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(current)) sel = i;
        lang.addView(UiKit.segmented(this,
                new String[]{getString(R.string.lang_system), getString(R.string.lang_en), getString(R.string.lang_pt)},
                sel, pos -> {
                    // The comparison reads L10n.get at tap time, not the captured current value,
                    // so tapping the language already in use does nothing.
                    if (!codes[pos].equals(L10n.get(this))) {
                        currentTab = 4; // reopen About after the language change
                        L10n.set(this, codes[pos]);
                    }
                }));

        LinearLayout about = addCard(R.string.card_about_port);
        about.addView(body(R.string.about_text));

        LinearLayout credits = addCard(R.string.card_credits);
        credits.addView(body(R.string.credits_text));

        // "?" stays as the version when the package lookup throws.
        String version = "?";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
        }
        // This line goes into the about card created earlier, so it ends up at the bottom of that
        // card, above the credits card.
        about.addView(UiKit.body(this, getString(R.string.app_version, version)), topMargin(8));
    }

    // ------------------------------ HELPERS ------------------------------

    private LinearLayout addCard(int titleRes) {
        // Each card is appended straight into content, so cards appear in the order the build
        // methods call addCard; the caller then fills the returned card.
        LinearLayout card = UiKit.cardLayout(this);
        TextView h = UiKit.heading(this, getString(titleRes), 20);
        h.setPadding(0, 0, 0, UiKit.dp(this, 6));
        card.addView(h);
        content.addView(card);
        return card;
    }

    private TextView body(int res) {
        return UiKit.body(this, getString(res));
    }

    private TextView button(int res) {
        return UiKit.secondaryButton(this, getString(res));
    }

    /**
     * A new LayoutParams is made per call, because one instance belongs to a single view.
     */
    private LinearLayout.LayoutParams topMargin(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = UiKit.dp(this, dp);
        return lp;
    }

    private SeekBar slider(int min, int max, int value, IntSetter setter) {
        SeekBar s = UiKit.slider(this, min, max, value);
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags save; progress changes made by code pass through without writing
                // the config.
                if (fromUser) setter.set(progress);
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        return s;
    }

    private interface IntSetter {
        void set(int value);
    }

    /** Names of connected physical gamepads and joysticks. */
    private static List<String> physicalGamepads() {
        List<String> out = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            // Entries that come back null and virtual devices are skipped.
            if (dev == null || dev.isVirtual()) continue;
            int s = dev.getSources();
            // The whole mask is compared because these source constants share class bits with
            // other sources. A keyboard source of 0x101 ANDed with SOURCE_GAMEPAD 0x401 gives 0x1,
            // which is not 0x401, so keyboards are excluded.
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                out.add(dev.getName());
        }
        return out;
    }

    private void pick(int request) {
        // Asks for one openable document of any MIME type; the request code alone tells
        // onActivityResult how to treat it.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, request);
    }

    private void installDlcs(Intent data) {
        List<Uri> uris = new ArrayList<>();
        // A multi-select result carries ClipData, while a single pick may come only through
        // getData, so both are checked. If neither is present, uris stays empty and the dialog has
        // an empty message.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        StringBuilder ok = new StringBuilder();
        StringBuilder failed = new StringBuilder();
        // Each Uri is queued on its own, so one failure does not stop the rest; the failure is
        // logged and its message is listed.
        for (Uri u : uris) {
            try {
                String name = DlcManager.queue(this, u);
                ok.append("• ").append(name).append('\n');
            } catch (Throwable t) {
                CrashLog.write(this, "dlc-queue", t);
                failed.append("• ").append(t.getMessage()).append('\n');
            }
        }
        StringBuilder msg = new StringBuilder();
        if (ok.length() > 0) msg.append(getString(R.string.dlc_ready)).append('\n').append(ok);
        // A blank line separates the failure section from the success section only when both
        // exist.
        if (failed.length() > 0) msg.append(msg.length() > 0 ? "\n" : "")
                .append(getString(R.string.dlc_failed)).append('\n').append(failed);
        new AlertDialog.Builder(this).setTitle(R.string.card_dlc)
                .setMessage(msg.toString().trim()).setPositiveButton(R.string.ok, null).show();
        // Rebuilds Home so the DLC card lists the newly queued entries.
        selectTab(0);
    }

    // --- Driver management ------------------------------------------------

    private void buildDriverCard() {
        // This card is built inside the Video tab, so every driver action rebuilds it with
        // selectTab(2).
        LinearLayout card = addCard(R.string.card_driver);
        card.addView(UiKit.body(this, getString(R.string.gpu_label, GpuInfo.renderer(this))));
        // When the GPU check fails, only the renderer name and an explanation are shown, with no
        // driver list.
        if (!GpuInfo.isAdreno(this)) {
            card.addView(body(R.string.driver_non_adreno), topMargin(6));
            return;
        }
        card.addView(body(R.string.driver_intro), topMargin(6));

        List<DriverManager.Driver> drivers = DriverManager.installed(this);
        String selected = DriverManager.selectedId(this);

        // Selection list: system driver + installed packages (one active).
        String[] options = new String[drivers.size() + 1];
        int selIndex = 0;
        options[0] = getString(R.string.driver_system);
        for (int i = 0; i < drivers.size(); i++) {
            DriverManager.Driver d = drivers.get(i);
            options[i + 1] = d.name + " " + d.version;
            if (d.id.equals(selected)) selIndex = i + 1;
        }
        for (int i = 0; i < options.length; i++) {
            final int idx = i;
            boolean on = (i == selIndex);
            TextView row = UiKit.secondaryButton(this, (on ? "●  " : "○  ") + options[i]);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setTextColor(on ? 0xFFF5C04A : 0xFFF6EAD3);
            row.setOnClickListener(v -> {
                // Index 0 passes null, which stands for the system driver; rebuilding the Video
                // tab moves the filled dot.
                DriverManager.select(this, idx == 0 ? null : drivers.get(idx - 1).id);
                selectTab(2);
            });
            row.setOnLongClickListener(v -> {
                // Returning false on the system row leaves the long press unconsumed and offers no
                // removal.
                if (idx == 0) return false;
                DriverManager.Driver d = drivers.get(idx - 1);
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.driver_remove_title, d.name))
                        .setMessage(d.description)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.remove, (dialog, which) -> {
                            DriverManager.remove(this, d);
                            selectTab(2);
                        }).show();
                return true;
            });
            card.addView(row);
        }
        TextView install = button(R.string.driver_install);
        install.setOnClickListener(v -> pick(REQ_DRIVER));
        card.addView(install);
        card.addView(body(R.string.driver_hint), topMargin(6));
    }

    // --- Video configuration ----------------------------------------------

    private void buildVideoTab() {
        // Look & feel: image fit + internal resolution.
        LinearLayout image = addCard(R.string.card_image);
        image.addView(UiKit.label(this, getString(R.string.aspect)));
        // Letterbox true maps to segment 0 (original), and the choice is written back as the text
        // "true" or "false".
        boolean letterbox = ConfigToml.getBool(this, "present_letterbox", true);
        image.addView(UiKit.segmented(this,
                new String[]{getString(R.string.aspect_original), getString(R.string.aspect_fill)},
                letterbox ? 0 : 1,
                i -> setConfig("present_letterbox", i == 0 ? "true" : "false")),
                topMargin(6));

        image.addView(UiKit.label(this, getString(R.string.internal_res)), topMargin(14));
        // The same clamp as the player count, over 1..3: the segment index is scale − 1, and the
        // callback writes index + 1.
        int scale = Math.max(1, Math.min(3, ConfigToml.getInt(this, "resolution_scale", 1)));
        image.addView(UiKit.segmented(this, new String[]{"1x (720p)", "2x (1440p)", "3x"}, scale - 1,
                i -> setConfig("resolution_scale", String.valueOf(i + 1))), topMargin(6));
        image.addView(body(R.string.res_hint), topMargin(4));

        // More options in the full settings editor.
        TextView more = button(R.string.more_options);
        more.setOnClickListener(v -> startActivity(new Intent(this, AllSettingsActivity.class)));
        image.addView(more);

        // Audio
        LinearLayout audio = addCard(R.string.card_audio);
        Switch mute = UiKit.switchRow(this, getString(R.string.mute), ConfigToml.getBool(this, "audio_mute", false));
        mute.setOnCheckedChangeListener((v, on) -> setConfig("audio_mute", on ? "true" : "false"));
        audio.addView(mute);

        // Driver
        buildDriverCard();

        // Performance power settings.
        final PowerSettings ps = PowerSettings.load(this);
        LinearLayout power = addCard(R.string.card_power);
        Switch fps = UiKit.switchRow(this, getString(R.string.show_fps), ps.showFps);
        fps.setOnCheckedChangeListener((v, on) -> {
            ps.showFps = on;
            ps.save(this);
        });
        power.addView(fps);
        Switch cap = UiKit.switchRow(this, getString(R.string.cap60), ps.cap60Hz);
        cap.setOnCheckedChangeListener((v, on) -> {
            ps.cap60Hz = on;
            ps.save(this);
        });
        power.addView(cap);
        Switch sus = UiKit.switchRow(this, getString(R.string.sustained), ps.sustained);
        sus.setOnCheckedChangeListener((v, on) -> {
            ps.sustained = on;
            ps.save(this);
        });
        power.addView(sus);
        Switch diag = UiKit.switchRow(this, getString(R.string.cpu_diag), ps.cpuDiagnostics);
        diag.setOnCheckedChangeListener((v, on) -> {
            ps.cpuDiagnostics = on;
            ps.save(this);
        });
        power.addView(diag);
    }

    /**
     * Saves one setting to config.toml. On failure logs the error and shows
     * an alert instead of crashing.
     */
    private void setConfig(String key, String literal) {
        try {
            ConfigToml.set(this, key, literal);
        } catch (Throwable t) {
            CrashLog.write(this, "config-set", t);
            showError(t);
        }
    }

    private void refreshArtAndState() {
        boolean ready = GameImporter.isImported(this);

        // Cover/banner: box art if imported, otherwise app icon.
        Bitmap box = ready ? GameArt.boxart(this, 900) : null;
        if (box != null) {
            cover.setImageBitmap(box);
            cover.setPadding(0, 0, 0, 0);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap wide = GameArt.banner(this, 600);
            // The backdrop prefers the wide banner and falls back to the box art.
            backdrop.setImageBitmap(GameArt.softBackdrop(wide != null ? wide : box));
        } else {
            // The icon is padded and fit-centered so it is not cropped the way box art is.
            cover.setImageResource(R.drawable.ic_launcher_foreground);
            cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int p = UiKit.dp(this, 24);
            cover.setPadding(p, p, p, p);
            backdrop.setImageDrawable(null);
        }

        // Status chips mirror the import state.
        chips.removeAllViews();
        if (ready) {
            chips.addView(UiKit.chip(this, getString(R.string.chip_verified), 0xFF6CC96A));
            // A spacer 6 dp wide separates the two chips.
            chips.addView(UiKit.spacer(this, 1), new LinearLayout.LayoutParams(UiKit.dp(this, 6), 1));
            chips.addView(UiKit.chip(this, "XBLA v1.03", 0xFFF5C04A));
        } else {
            chips.addView(UiKit.chip(this, getString(R.string.chip_not_imported), 0xFFE5534B));
        }

        // PLAY needs an imported game and no import in progress; when disabled it is dimmed to 0.6
        // alpha.
        play.setEnabled(ready && !busy);
        play.setAlpha(ready && !busy ? 1f : 0.6f);
        // With no game, the import hint is shown; otherwise the gamepad hint appears if any
        // physical pad is connected, and the touch hint if none is.
        playHint.setText(ready
                ? getString(physicalGamepads().isEmpty() ? R.string.hint_touch : R.string.hint_gamepad)
                : getString(R.string.hint_import));
    }

    private void runImport(Uri uri) {
        // busy is set before the refresh and the tab rebuild, so both draw the locked state.
        busy = true;
        refreshArtAndState();
        selectTab(0); // guarantee that Home with live UI is shown
        // Starts the bar at 0 of 1 while the package is read.
        setImportStatus(getString(R.string.reading_package), 0, 1, true);
        worker.execute(() -> {
            try {
                // The progress callback runs on the worker thread, so each update is posted to the
                // UI. For example, done 3 and total 10 set the bar to 3 of 10.
                GameImporter.Result r = GameImporter.importPackage(this, uri, (done, total, file) ->
                        ui.post(() -> setImportStatus(
                                getString(R.string.extracting, done, total, file), done, total, true)));
                ui.post(() -> {
                    // The result can arrive after the activity is destroyed; returning here leaves
                    // the views untouched.
                    if (isDestroyed()) return;
                    busy = false;
                    refreshArtAndState();
                    // Home is rebuilt after busy is cleared so the import button is enabled again;
                    // the result message is then written with the bar hidden.
                    selectTab(0);
                    setImportStatus(r.message, 1, 1, false);
                });
            } catch (Throwable t) {
                // The error is logged on the worker thread before the UI update is posted.
                CrashLog.write(this, "import", t);
                ui.post(() -> {
                    if (isDestroyed()) return;
                    busy = false;
                    refreshArtAndState();
                    selectTab(0);
                    showError(t);
                });
            }
        });
    }

    private void setImportStatus(String text, int done, int total, boolean running) {
        // Both references are null when Home is not shown, and the update is then dropped.
        if (importStatus != null) importStatus.setText(text);
        if (importProgress != null) {
            importProgress.setVisibility(running ? View.VISIBLE : View.GONE);
            // The max is at least 1, so a total of 0 gives max 1 with done 0, an empty bar.
            importProgress.setMax(Math.max(total, 1));
            importProgress.setProgress(done);
        }
    }

    private void showError(Throwable t) {
        // The message falls back to toString, so an exception with no message still shows its
        // class name.
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_title)
                .setMessage(t.getMessage() != null ? t.getMessage() : t.toString())
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DLC is checked first because a multi-select result can lack getData, and the next check
        // would drop it.
        if (requestCode == REQ_DLC && resultCode == RESULT_OK && data != null) {
            installDlcs(data);
            return;
        }
        // A cancelled pick or a result with no Uri is ignored.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQ_PACKAGE) {
            // runImport also shows Home and sets busy, so the import views are built before the
            // first status update.
            selectTab(0); // shows the import progress UI
            runImport(uri);
        } else if (requestCode == REQ_DRIVER) {
            try {
                DriverManager.Driver d = DriverManager.install(this, uri);
                // A newly installed driver becomes the active one at once.
                DriverManager.select(this, d.id);
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.driver_installed, d.name + " " + d.version))
                        .setPositiveButton(R.string.ok, null).show();
                selectTab(2);
            } catch (Throwable t) {
                CrashLog.write(this, "driver-install", t);
                showError(t);
            }
        } else if (requestCode == REQ_SETTINGS) {
            try {
                GameImporter.importSettings(this, uri);
                new AlertDialog.Builder(this).setMessage(R.string.settings_imported)
                        .setPositiveButton(R.string.ok, null).show();
                // Rebuilds the current tab so its controls show the imported values.
                selectTab(currentTab);
            } catch (Throwable t) {
                CrashLog.write(this, "settings", t);
                showError(t);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the worker before the activity goes away; results already posted check isDestroyed
        // and return.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so changes made in other screens, such as a removed game or a new
        // pad, show up.
        refreshArtAndState();
        // During an import, Home already has live import views. Skipping the rebuild keeps their
        // status text and progress, which a fresh Home would show blank until the next update.
        if (!busy) selectTab(currentTab);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the same tab.
        outState.putInt("tab", currentTab);
    }
}
