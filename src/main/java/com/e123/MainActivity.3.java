package com.e123;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

public class MainActivity extends Activity {

    private LinearLayout mainLayout;
    private MediaPlayer musicPlayer;
    private MediaPlayer timeMusicPlayer;
    private MediaPlayer prepareGghPlayer;  // 游戏准备阶段音效播放器
    private MediaPlayer prepareCoughPlayer; // 游戏准备阶段音效播放器
    private Vibrator vibrator;

    private boolean musicOn = true;
    private boolean isEntrySoundDone = false;
    private int soundVolume = 100;
    private boolean vibrateOn = true;

    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;
    private int savedFocusIndex = 0;  // 记住菜单焦点位置
    private String savedMenuFocusText = "";  // 记住焦点项文字，用于返回时按文字重新定位

    private String currentScreen = "menu";

    private static final String TAG_ANNOUNCE = "menu_announce";

    // ===== 新游戏 =====
    private String[] persons = {"爸爸", "妈妈"};
    private String[] difficulties = {"小男孩", "胖子", "沙皇炸弹"};
    private int backpackSpaceOption;
    private int refreshDensity;

    private int personIndex = 0;
    private int difficultyIndex = 0;

    private boolean inEditMode = false;
    private boolean isDoubleTap = false;
    private boolean isTransitioning = false;

    private Handler mainHandler;

    private String prevScreenForFocus;
    private String prevFocusText;
    private boolean autoFocusKeepDone;
    private boolean explicitFocusSet;  // 内部明确指定了焦点（非自动保持）

    // 最近一次拉到的全局公告（menu 页展示）
    private String serverAnnounce;

    private void toggleMusic() {
        musicOn = !musicOn;
        // Turning music on restarts the menu track from the beginning, while timeMusicPlayer
        // resumes where it paused.
        if(musicOn && musicPlayer != null) {
            try {
                musicPlayer.seekTo(0);
                musicPlayer.start();
            } catch(Exception ignored) {}
        } else if(musicPlayer != null) {
            try { musicPlayer.pause(); } catch(Exception ignored) {}
        }
        if(timeMusicPlayer != null) {
            if(musicOn) {
                try { timeMusicPlayer.start(); } catch(Exception ignored) {}
            } else {
                try { timeMusicPlayer.pause(); } catch(Exception ignored) {}
            }
        }
        applyMusicVolume();
        saveSettings();
        playSound("buttonsfx/in6.mp3", false);
    }

    private void vibrate(long ms) {
        // Vibration is off during transitions and before the entry sound ends, matching when focus
        // sounds are muted.
        if(vibrateOn && vibrator != null && !isTransitioning && isEntrySoundDone) {
            try { vibrator.vibrate(ms); } catch(Exception ignored) {}
        }
    }

    private void clearScreen() {
        try {
            // The outgoing screen name and focused text are recorded before the views are cleared.
            // AutoFocusKeep and applyFocusKeep use them to put focus back on the same text when
            // the same screen is rebuilt.
            prevScreenForFocus = currentScreen;
            prevFocusText = "";
            if(focusIndex >= 0 && focusIndex < focusItems.size()) {
                CharSequence cs = focusItems.get(focusIndex).getText();
                if(cs != null) prevFocusText = cs.toString();
            }

            mainLayout.removeAllViews();
            mainLayout.setGravity(Gravity.CENTER);
            focusItems.clear();
            focusIndex = 0;
            inEditMode = false;
            isDoubleTap = false;
            autoFocusKeepDone = false;
            explicitFocusSet = false;
        } catch (Exception ignored) {}
    }

    private void applyFocusKeep(int defaultIndex) {
        // 默认焦点
        focusIndex = defaultIndex;
        if(prevFocusText.isEmpty()) return;
        if(!prevScreenForFocus.equals(currentScreen)) return;

        for(int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            if(cs != null && prevFocusText.equals(cs.toString())) {
                focusIndex = i;
                break;
            }
        }
    }

    private TextView makeTitle(String text) {
        TextView title = new TextView(this);
        title.setText(text);
        title.setTextSize(32);
        title.setTextColor(Color.parseColor("#f5c842"));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        title.setPadding(0, 0, 0, 40);
        return title;
    }

    private TextView makeItem(String text) {
        TextView item = new TextView(this);
        item.setText(text);
        item.setTextSize(20);
        item.setTextColor(Color.parseColor("#dddddd"));
        item.setGravity(Gravity.CENTER);
        item.setBackgroundColor(Color.parseColor("#2a2a4a"));
        item.setPadding(40, 25, 40, 25);
        item.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, 0, 0, 12);
        item.setLayoutParams(p);
        // Only items and notices are added to focusItems. Titles and hints cannot take focus.
        focusItems.add(item);
        return item;
    }

    private TextView makeNotice(String text) {
        TextView notice = new TextView(this);
        notice.setText(text);
        notice.setTextSize(17);
        notice.setTextColor(Color.parseColor("#ffcc66"));
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(20, 20, 20, 20);
        notice.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        // Only notices containing this word get the tag that refreshMenuAnnounceRow searches for.
        // Other notices are never found or replaced by it.
        if(text != null && text.indexOf("公告") >= 0) notice.setTag("menu_announce");
        focusItems.add(notice);
        return notice;
    }

    private TextView makeHint(String text) {
        TextView hint = new TextView(this);
        hint.setText(text);
        hint.setTextSize(16);
        hint.setTextColor(Color.parseColor("#666677"));
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 30, 0, 0);
        hint.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        return hint;
    }

    private void updateFocus() {
        try {
            AutoFocusKeep();
            for(int i = 0; i < focusItems.size(); i++) {
                TextView t = focusItems.get(i);
                if(i == focusIndex) {
                    t.setBackgroundColor(Color.parseColor("#3a3a6a"));
                    t.setTextColor(Color.WHITE);

                    // Outside the game screen, focus changes also speak the item after 120 ms. In
                    // the game only the click and vibration happen. During edit mode, transitions
                    // or before the entry sound finishes, nothing plays.
                    if(!inEditMode && !currentScreen.equals("game") && !isTransitioning && isEntrySoundDone) {
                        isDoubleTap = false;
                        playSound("buttonsfx/inin2_audio.mp3", false);
                        vibrate(20);
                        String speakText = t.getText().toString();
                        t.postDelayed(new FocusSpeak(speakText), 120);
                    } else if(!inEditMode && currentScreen.equals("game") && !isTransitioning && isEntrySoundDone) {
                        playSound("buttonsfx/inin2_audio.mp3", false);
                        vibrate(20);
                    }
                } else {
                    t.setBackgroundColor(Color.parseColor("#2a2a4a"));
                    t.setTextColor(Color.parseColor("#dddddd"));
                }
            }
        } catch(Exception ignored) {}
    }

    /**
     * Runs at most once per screen build, because clearScreen resets the flag. It is skipped when
     * the screen set its own focus, as showNewGame does.
     */
    private void AutoFocusKeep() {
        if(autoFocusKeepDone) return;
        autoFocusKeepDone = true;
        if(explicitFocusSet) return;
        if(prevFocusText.isEmpty()) return;
        if(!prevScreenForFocus.equals(currentScreen)) return;
        for(int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            if(cs != null && prevFocusText.equals(cs.toString())) {
                focusIndex = i;
                break;
            }
        }
    }

    private void updateSettingItem(int index, String value) {
        try {
            // Only the upper bound is checked. A negative index throws, and the exception is
            // swallowed.
            if(index < focusItems.size()) focusItems.get(index).setText(value);
        } catch(Exception ignored) {}
    }

    // ========== 主菜单 ==========
    private void showMenu() {
        // The menu is not built until the entry sound has finished.
        if(!isEntrySoundDone) return;

        if(musicPlayer != null && musicOn) {
            try {
                if(!musicPlayer.isPlaying()) {
                    applyMusicVolume();
                    musicPlayer.start();
                }
            } catch(Exception e) {
                // If starting throws, the player is discarded, rebuilt once through initMusic and
                // started again.
                try { musicPlayer.release(); } catch(Exception ignored) {}
                musicPlayer = null;
                initMusic();
                if(musicPlayer != null && musicOn) {
                    try { applyMusicVolume(); musicPlayer.start(); } catch(Exception ignored) {}
                }
            }
        }

        resetSfxlo1Order();
        playNextSfxlo1();

        clearScreen();
        currentScreen = "menu";
        mainLayout.addView(makeTitle("60秒避难所"));

        // 全局公告：有内容就显示一行，没有就不占行
        if(serverAnnounce != null && !serverAnnounce.isEmpty()) {
            mainLayout.addView(makeNotice("📢 公告：" + serverAnnounce));
        }

        mainLayout.addView(makeItem("个人信息"));
        mainLayout.addView(makeItem("继续游戏"));
        mainLayout.addView(makeItem("新游戏"));
        mainLayout.addView(makeItem("商贩"));
        mainLayout.addView(makeItem("排行榜"));
        mainLayout.addView(makeItem("好友"));
        mainLayout.addView(makeItem("赛事"));
        mainLayout.addView(makeItem("关于"));
        mainLayout.addView(makeItem("手势说明"));
        mainLayout.addView(makeItem("设置"));
        mainLayout.addView(makeHint("左右切换 · 双击确定 · 上滑返回"));

        // 返回菜单：优先按保存的焦点文字重新定位（焦点项数量会随公告增删而变，索引会错位）
        int restored = menuIndexOfText(savedMenuFocusText);
        if(restored < 0) restored = savedFocusIndex;
        if(restored < 0) restored = 0;
        if(restored >= focusItems.size()) restored = focusItems.size() - 1;
        focusIndex = restored;
        updateFocus();

        // 进入菜单：拉一次公告
        fetchAnnounce();
    }

    /** 在焦点项里按文字找索引；没有返回 -1 */
    private int menuIndexOfText(String txt) {
        // Null or empty text never matches and gives -1, so showMenu falls back to
        // savedFocusIndex.
        if(txt == null || txt.isEmpty()) return -1;
        for(int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            if(cs != null && txt.equals(cs.toString())) return i;
        }
        // 回退：按包含关系再找一次
        for(int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            if(cs != null && cs.toString().indexOf(txt) >= 0) return i;
        }
        return -1;
    }

    /** 刷新公告行：拉到就更新/插入在最前，拉不到就移除。不重建整页，避免焦点错乱。 */
    private void refreshMenuAnnounceRow() {
        try {
            if(!"menu".equals(currentScreen)) return;

            // 找到旧公告行
            int oldIdx = -1;
            TextView oldView = null;
            for(int i = 0; i < focusItems.size(); i++) {
                Object tag = focusItems.get(i).getTag();
                if(TAG_ANNOUNCE.equals(tag)) { oldIdx = i; oldView = focusItems.get(i); break; }
            }

            boolean haveNew = (serverAnnounce != null && !serverAnnounce.isEmpty());
            if(haveNew) {
                String newText = "📢 公告：" + serverAnnounce;
                if(oldView != null) {
                    // 内容没变就不动，减少不必要重绘
                    if(!newText.equals(oldView.getText().toString())) oldView.setText(newText);
                } else {
                    // 没有旧行，新建插到标题下第一个位置
                    TextView notice = new TextView(this);
                    notice.setText(newText);
                    notice.setTextSize(17);
                    notice.setTextColor(Color.parseColor("#ffcc66"));
                    notice.setGravity(Gravity.CENTER);
                    notice.setPadding(20, 20, 20, 20);
                    notice.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
                    notice.setTag("menu_announce");
                    // mainLayout holds the title at child 0 but focusItems does not hold it, so
                    // the view goes at 1 while the list entry goes at 0.
                    int pos = focusItems.size() > 0 ? 1 : 0;
                    // 插到 focusItems 最前面（标题不在 focusItems 里，所以插 index=0）
                    focusItems.add(0, notice);
                    // 实际 View 也要插到正确位置（标题之后）
                    mainLayout.addView(notice, pos);
                    // 当前焦点索引整体后移
                    if(focusIndex >= 0) focusIndex++;
                    restoreFocusSilently();
                }
            } else {
                // 没有新公告，移除旧行
                if(oldView != null && oldIdx >= 0) {
                    focusItems.remove(oldIdx);
                    mainLayout.removeView(oldView);
                    // Only items after the removed row shift up. If the row itself had focus, the
                    // index stays and lands on the item that followed it.
                    if(focusIndex > oldIdx) focusIndex--;
                    if(focusIndex >= focusItems.size()) focusIndex = focusItems.size() - 1;
                    if(focusIndex < 0) focusIndex = 0;
                    restoreFocusSilently();
                }
            }
        } catch(Exception ignored) {}
    }

    /** 公告插入/移除后重画焦点高亮，不重新读当前项 */
    private void restoreFocusSilently() {
        // Only the focused item gets its highlight drawn, and nothing is played or spoken. The
        // saved index and text are updated so a later showMenu returns to this item.
        try {
            if(focusItems.isEmpty()) { focusIndex = 0; return; }
            if(focusIndex < 0) focusIndex = 0;
            if(focusIndex >= focusItems.size()) focusIndex = focusItems.size() - 1;
            for(int i = 0; i < focusItems.size(); i++) {
                TextView t = focusItems.get(i);
                if(i == focusIndex) {
                    t.setBackgroundColor(Color.parseColor("#3a3a6a"));
                    t.setTextColor(Color.WHITE);
                }
            }
            // 同步更新保存的焦点位置和文字
            savedFocusIndex = focusIndex;
            if(focusIndex >= 0 && focusIndex < focusItems.size()) {
                CharSequence cs = focusItems.get(focusIndex).getText();
                savedMenuFocusText = cs == null ? "" : cs.toString();
            }
        } catch(Exception ignored) {}
    }

    // ========== 新游戏 ==========
    private void showNewGame() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "newgame";
        mainLayout.addView(makeTitle("新游戏"));
        mainLayout.addView(makeItem("人物：" + displayNameOf(persons[personIndex])));
        mainLayout.addView(makeItem("难度：" + difficulties[difficultyIndex]));
        mainLayout.addView(makeItem("背包空间：" + backpackSpaceOption));
        mainLayout.addView(makeItem("刷新密度：" + refreshDensity));
        int preItemCount = preGameSelectedCount();
        mainLayout.addView(makeItem("带入道具（已选 " + preItemCount + " 件）"));
        mainLayout.addView(makeItem("开始游戏"));
        mainLayout.addView(makeHint("上滑返回 · 双击切换选项"));
        playSound("buttonsfx/in1.mp3", true);
        // The screen sets its focus itself and marks it, so AutoFocusKeep leaves it on the first
        // item.
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    // ========== 手势说明 ==========
    private void showGestures() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "gestures";
        mainLayout.addView(makeTitle("手势说明"));
        mainLayout.addView(makeItem("左滑 · 上一个选项"));
        mainLayout.addView(makeItem("右滑 · 下一个选项"));
        mainLayout.addView(makeItem("上滑 · 返回上级菜单"));
        mainLayout.addView(makeItem("下滑 · 重复朗读当前"));
        mainLayout.addView(makeItem("双击 · 确认执行"));
        mainLayout.addView(makeItem("长按 · 复制焦点文本"));
        mainLayout.addView(makeHint("上滑返回主菜单"));
        playSound("buttonsfx/in5.mp3", true);
        // The first focus draw is delayed 200 ms, after the intro sound has started. AutoFocusKeep
        // may still move focus to the previously focused text.
        mainHandler.postDelayed(new FocusRefresh(), 200);
    }

    // ========== 准备阶段专用音效（播放完毕回调）==========

    /** 播放指定音效，播放完毕后执行 onComplete */
    public void playPrepareGghSound(String fileName, Runnable onComplete) {
        try {
            // A player already running is stopped and released here, not through
            // PrepareGghCompletion, so its onComplete is dropped.
            if(prepareGghPlayer != null) {
                try { prepareGghPlayer.stop(); prepareGghPlayer.release(); } catch(Exception ignored) {}
                prepareGghPlayer = null;
            }
        } catch(Exception ignored) {}
        try {
            android.content.res.AssetFileDescriptor afd = getAssets().openFd(fileName);
            prepareGghPlayer = new MediaPlayer();
            prepareGghPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            prepareGghPlayer.prepare();
            // soundVolume 100 maps to 1.0 and 50 to 0.5. Values above 100 are capped at 1.
            float vol = soundVolume / 100f;
            if(vol > 1f) vol = 1f;
            prepareGghPlayer.setVolume(vol, vol);
            prepareGghPlayer.setOnCompletionListener(new PrepareGghCompletion(onComplete));
            prepareGghPlayer.start();
        } catch(Exception e) {
            // Any failure still runs onComplete, so the caller's chain of steps goes on without
            // the sound.
            if(onComplete != null) onComplete.run();
        }
    }

    class PrepareGghCompletion implements MediaPlayer.OnCompletionListener {
        private final Runnable onComplete;
        PrepareGghCompletion(Runnable r) { onComplete = r; }
        @Override public void onCompletion(MediaPlayer mp) {
            // The field is cleared before the callback runs, so the callback can start the next
            // sound without this player being released twice.
            mp.release();
            prepareGghPlayer = null;
            if(onComplete != null) onComplete.run();
        }
    }

    /** 播放指定音效，播放完毕后执行 onComplete */
    public void playPrepareCoughSound(String fileName, Runnable onComplete) {
        try {
            // A player already running is stopped and released here, not through
            // PrepareCoughCompletion, so its onComplete is dropped.
            if(prepareCoughPlayer != null) {
                try { prepareCoughPlayer.stop(); prepareCoughPlayer.release(); } catch(Exception ignored) {}
                prepareCoughPlayer = null;
            }
        } catch(Exception ignored) {}
        try {
            android.content.res.AssetFileDescriptor afd = getAssets().openFd(fileName);
            prepareCoughPlayer = new MediaPlayer();
            prepareCoughPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            prepareCoughPlayer.prepare();
            float vol2 = soundVolume / 100f;
            if(vol2 > 1f) vol2 = 1f;
            prepareCoughPlayer.setVolume(vol2, vol2);
            prepareCoughPlayer.setOnCompletionListener(new PrepareCoughCompletion(onComplete));
            prepareCoughPlayer.start();
        } catch(Exception e) {
            // Any failure still runs onComplete, so the caller's chain of steps goes on without
            // the sound.
            if(onComplete != null) onComplete.run();
        }
    }

    class PrepareCoughCompletion implements MediaPlayer.OnCompletionListener {
        private final Runnable onComplete;
        PrepareCoughCompletion(Runnable r) { onComplete = r; }
        @Override public void onCompletion(MediaPlayer mp) {
            // The field is cleared before the callback runs, so the callback can start the next
            // sound without this player being released twice.
            mp.release();
            prepareCoughPlayer = null;
            if(onComplete != null) onComplete.run();
        }
    }

    /** 渐弱淡出音乐，传入 null 时直接返回 */
    private void fadeOutMusic(MediaPlayer taskMusicPlayer, int fadeMs) {
        if(taskMusicPlayer == null) return;
        // This blocks vibration and focus sounds and speech for the length of the fade. This
        // method clears it only if posting throws.
        isTransitioning = true;
        try {
            final int steps = 20;
            final long stepMs = fadeMs / steps;
            final float stepVol = 1.0f / steps;
            // Every step starts from full volume and drops by stepVol: with fadeMs 1000 there are
            // 20 steps 50 ms apart, each 0.05 lower, and the last one pauses. The integer division
            // makes any fadeMs under 20 post all steps with no delay.
            for(int i = 0; i < steps; i++) {
                final int step = i;
                final MediaPlayer mp = taskMusicPlayer;
                mainHandler.postDelayed(new FadeStep(1.0f, stepVol, step, mp, steps), stepMs * (step + 1));
            }
        } catch(Exception e) { isTransitioning = false; }
    }

    class FadeStep implements Runnable {
        private final float startVol;
        private final float stepVol;
        private final int step;
        private final MediaPlayer player;
        private final int steps;
        FadeStep(float sv, float sv2, int s, MediaPlayer p, int stp) {
            startVol = sv; stepVol = sv2; step = s; player = p; steps = stp;
        }
        @Override public void run() {
            try {
                // Step 19 gives 1 - 20 * 0.05, which float rounding can push just below 0, hence
                // the clamp.
                float vol = 1.0f - (step + 1) * stepVol;
                if(vol < 0) vol = 0;
                player.setVolume(vol, vol);
                if(step == steps - 1) player.pause();
            } catch(Exception ignored) {}
        }
    }

    /** 聚焦切换时延迟朗读（在 updateFocus 的 postDelayed 里定时） */
    class FocusSpeak implements Runnable {
        private final String text;
        FocusSpeak(String t) { text = t; }
        @Override public void run() {
            // 双击、过场中、入场音未完或公告锁定时不朗读
            if(!isDoubleTap && !isTransitioning && isEntrySoundDone && !isNoticeLocked()) {
                speakNormal(text);
            }
        }
    }

    /** 焦点延迟刷新（在 showGestures 里使用） */
    class FocusRefresh implements Runnable {
        @Override public void run() { updateFocus(); }
    }
}
