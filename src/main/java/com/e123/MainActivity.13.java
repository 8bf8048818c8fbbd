package com.e123;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

public class MainActivity extends Activity {

    private static final String PRIVACY_RETURN_REGISTER = "register";
    private static final String PRIVACY_RETURN_LOGIN = "login";

    // ==================== 背景音乐 ====================
    private MediaPlayer musicPlayer;
    private boolean musicOn = true;

    // ==================== TTS ====================
    private TextToSpeech ttsNormal;
    private boolean isEntrySoundDone = false;

    // ==================== 焦点管理 ====================
    private ArrayList<TextView> focusItems = new ArrayList<TextView>();
    private int focusIndex = 0;
    private int savedFocusIndex = 0;
    private String savedMenuFocusText = "";
    private String currentScreen = "menu";
    private boolean inEditMode = false;
    private boolean isDoubleTap = false;
    private boolean inGame = false;
    private boolean isViewMode = false;
    private boolean isSpeaking = false;
    private boolean isTransitioning = false;
    private boolean tutorialInChapter = false;

    // ==================== 游戏数据 ====================
    private String[][] map;
    private int gridSize;
    private int playerRow, playerCol;
    private int submitRow, submitCol;
    private ArrayList<String> backpack;
    private int maxBackpackSize;
    private int refreshDensity;
    private ArrayList<String> collectedRareItems;
    private ArrayList<String> collectedFamily;
    private int round;
    private boolean hasSubmitted;
    private boolean isTimeUp;
    private float gameFood;
    private float gameWater;
    private CountDownTimer gameTimer;
    private CountDownTimer viewTimer;

    // ==================== 面板 ====================
    private LinearLayout mainLayout;
    private TextManager tm;

    // ==================== 其他 ====================
    private Handler mainHandler;
    private boolean explicitFocusSet;
    private String privacyReturnScreen;
    private boolean settingsFromLogin;
    private String duelMode;
    private boolean duelFriendsFetching;

    // ==================== 功能管理器 ====================
    private SurvivalManager survivalManager;

    // ==================== 累计数据 ====================
    private int lootCollectedTotal;

    // ==================== 退出到主菜单 ====================
    public void quitToMenu() {
        stopTimeMusic();
        // Cleared so that goBack stops routing to the survival screen.
        survivalManager = null;
        // Restarts the background music from the beginning, only when music is on. Playback errors
        // are ignored so the menu still opens.
        if (musicPlayer != null && musicOn) {
            try {
                musicPlayer.seekTo(0);
                applyMusicVolume();
                musicPlayer.start();
            } catch (Exception e) {}
        }
        showMenu();
    }

    // ==================== 随机物品刷新 ====================
    private void startRound() {
        try {
            round++;
            for (int r = 0; r < gridSize; r++) {
                for (int c = 0; c < gridSize; c++) {
                    // Rows are created on first use, so a map with only its outer array allocated
                    // still works.
                    if (map[r] == null) map[r] = new String[gridSize];
                    map[r][c] = "";
                }
            }
            map[submitRow][submitCol] = "上交区";

            ArrayList<String> placedCantainerNames = new ArrayList<String>();
            // Caps how many distinct non-food items a round gets and leaves the other slots for
            // food and water. For example, a refreshDensity of 5 allows up to 3 distinct items
            // plus 2 cans or water; any density of 3 or less still allows 1.
            int cantainerNum = refreshDensity - 2;
            if (cantainerNum < 1) cantainerNum = 1;
            int placedCantainer = 0;

            for (int i = 0; i < refreshDensity; i++) {
                String continuedItem;
                if (placedCantainer >= cantainerNum) {
                    continuedItem = getFoodOrWater();
                } else {
                    continuedItem = getRandomItem();
                    boolean isCantainer = continuedItem != null && 
                        !continuedItem.equals("罐头") && !continuedItem.equals("水");
                    int cantainerAttempts = 0;
                    // Rerolls a non-food item already placed this round, giving up after 15
                    // rerolls. A duplicate that survives the rerolls is skipped below, so that
                    // slot stays empty and the round ends up with fewer items.
                    while (isCantainer && placedCantainerNames.contains(continuedItem)) {
                        cantainerAttempts++;
                        if (cantainerAttempts > 15) break;
                        continuedItem = getRandomItem();
                        isCantainer = continuedItem != null && 
                            !continuedItem.equals("罐头") && !continuedItem.equals("水");
                    }
                    // A null roll becomes food or water, so that slot is still filled.
                    if (continuedItem == null) continuedItem = getFoodOrWater();
                }
                if (continuedItem == null) break;
                boolean isFoodWater = continuedItem.equals("罐头") || continuedItem.equals("水");
                // Food and water bypass the uniqueness check and may appear several times in one
                // round.
                if (isFoodWater) {
                    placeItem(continuedItem);
                    continue;
                }
                if (!placedCantainerNames.contains(continuedItem)) {
                    placeItem(continuedItem);
                    placedCantainerNames.add(continuedItem);
                    placedCantainer++;
                }
            }
            // The redraw is posted to the handler and only happens when the game screen is
            // showing, so a refresh never pulls the user onto the grid from another screen.
            if (currentScreen.equals("game")) {
                mainHandler.post(new ShowGameRunnable());
            }
        } catch (Exception e) {
            speakNormal("刷新道具失败");
        }
    }

    /**
     * 简单内部Runnable，调用外部showGameScreen()
     */
    private class ShowGameRunnable implements Runnable {
        public void run() {
            showGameScreen();
        }
    }

    private String getFoodOrWater() {
        String[] fw = {"罐头", "水"};
        // Math.random() * 2 lies in [0, 2), so the cast gives index 0 or 1 with equal chance.
        return fw[(int)(Math.random() * 2)];
    }

    /**
     * 移动
     */
    private void movePlayer(int dr, int dc) {
        // The guards run in this order: a transition drops input silently, ongoing speech asks the
        // user to wait, and after time is up movement is locked. Position only changes once all
        // three pass.
        if (isTransitioning) return;
        if (isSpeaking) { speakNormal("请等待语音播报完成"); return; }
        try {
        if (isTimeUp) { speakNormal("时间已结束，操作已锁定"); return; }

        int newR = playerRow + dr;
        int newC = playerCol + dc;

        // An off-grid move plays a bump sound and leaves the player where they were.
        if (newR < 0 || newR >= gridSize || newC < 0 || newC >= gridSize) {
            playSound("Scavengesfx/wn12.mp3", false);
            return;
        }

        playerRow = newR;
        playerCol = newC;

        // Play move sound cue
        playSound("Scavengesfx/wn10.mp3", false);
        String cell = map[playerRow][playerCol];
        if (!cell.isEmpty() && !cell.equals("上交区")) {
            speakNormal(displayNameOf(cell));
        } else if (cell.equals("上交区")) {
            speakNormal("上交区");
            playSoundImportant("buttonsfx/in9.mp3");
            // Stepping on the submit cell hands in the backpack automatically after 250 ms, except
            // in view mode or with an empty backpack. submitItems checks the transition and speech
            // flags again and returns silently if either is set.
            if (!isViewMode) {
                if (!backpack.isEmpty()) {
                    mainHandler.postDelayed(new SubmitRunnable(), 250);
                }
            }
        }

        updateGameScreen();
        } catch (Exception e) {}
    }

    /**
     * 拾取道具
     */
    private void pickupItem() {
        if (isTransitioning) return;
        if (isSpeaking) { speakNormal("请等待语音播报完成"); return; }
        try {
        if (isTimeUp) { speakNormal("时间已结束，操作已锁定"); return; }
        if (isViewMode) {
            speakNormal("查看模式中，不能拾取");
            return;
        }

        String cell = map[playerRow][playerCol];
        if (cell.isEmpty() || cell.equals("上交区")) return;

        // A full backpack is reported before the slot count is worked out. The slot check below
        // then rejects items that would overflow, e.g. 3 of 5 used plus a 3-slot item gives 6 > 5.
        if (backpack.size() >= maxBackpackSize) {
            speakNormal("背包已满，请上交");
            playSound("buttonsfx/in6.mp3", false);
            return;
        }

        int slots = getItemSlots(cell);
        if (backpack.size() + slots > maxBackpackSize) {
            speakNotice("空间不足，" + cell + " 需要 " + slots + " 格");
            playSound("buttonsfx/in6.mp3", false);
            return;
        }

        // The food and water counters go up by 1 per pickup, no matter how many slots the item
        // takes.
        if (cell.equals("罐头")) gameFood += 1;
        else if (cell.equals("水")) gameWater += 1;
        // A multi-slot item takes up as many backpack entries, each holding the same id.
        for (int i = 0; i < slots; i++) {
            backpack.add(cell);
        }
        // Counts pickups, not slots used.
        lootCollectedTotal++;
        map[playerRow][playerCol] = "";

        if (isRare(cell)) {
            collectedRareItems.add(cell);
        }
        if (isFamily(cell)) {
            collectedFamily.add(cell);
        }

        // Play specific pickup sound for each item
        String soundFile = getPickupSound(cell);
        playSound(soundFile, false);

        speakNormal(displayNameOf(cell));

        updateGameScreen();
        } catch (Exception e) {}
    }

    private class SubmitRunnable implements Runnable {
        public void run() {
            submitItems();
        }
    }

    private void submitItems() {
        if (isTransitioning) return;
        if (isSpeaking) return;
        try {
        if (backpack.isEmpty()) {
            speakNormal("背包为空");
            return;
        }

        // Backpack data is saved before the backpack is cleared. Reversing the order would save an
        // empty backpack.
        saveBackpackData();
        backpack.clear();

        // 上交到达音：随机三选一
        String[] dropSounds = {
            "collisionsfx/Collision1.mp3",
            "collisionsfx/Collision2.mp3",
            "collisionsfx/Collision3.mp3"
        };
        // The index is 0 to 2, one of the three drop sounds at random.
        String dropPick = dropSounds[(int)(Math.random() * 3)];
        playSound(dropPick, true);

        speakNormal("上交成功");

        hasSubmitted = true;
        // Starts the next round straight away, which resets the map and redraws the game screen.
        startRound();
        } catch (Exception e) {}
    }



    // ==================== 工具方法：根据ID获取中文显示名 ====================
    private String displayNameOf(String id) {
        try {
            // The text manager is created on first use. If the lookup throws, the raw id is shown,
            // so callers always get a string back.
            if (tm == null) tm = new TextManager(this);
            return tm.roleNameOf(id);
        } catch (Exception e) {
            return id;
        }
    }

    // ==================== 游戏屏幕 ====================
    private void showGameScreen() {
        try {
        mainLayout.removeAllViews();
        focusItems.clear();
        // Every redraw rebuilds the views and resets focus to the first entry.
        focusIndex = 0;
        explicitFocusSet = true;
        inEditMode = false;
        isDoubleTap = false;
        currentScreen = "game";

        mainLayout.addView(makeTitle("第 " + round + " 轮"));

        for (int r = 0; r < gridSize; r++) {
            StringBuilder row = new StringBuilder();
            for (int c = 0; c < gridSize; c++) {
                // The player marker is checked first, so it hides the star while the player stands
                // on the submit cell.
                if (r == playerRow && c == playerCol) {
                    row.append(" ●  ");
                } else if (r == submitRow && c == submitCol) {
                    row.append(" ★  ");
                } else if (map[r][c].isEmpty()) {
                    row.append(" ·  ");
                } else {
                    String name = displayNameOf(map[r][c]);
                    // Names are cut to two characters to keep the grid columns lined up.
                    if (name.length() > 2) name = name.substring(0, 2);
                    row.append(" ").append(name).append("  ");
                }
            }
            mainLayout.addView(makeItem(row.toString()));
        }

        mainLayout.addView(makeItem("背包: " + backpack.size() + "/" + maxBackpackSize));

        if (isViewMode) {
            mainLayout.addView(makeHint("查看模式: 只能移动查看"));
        } else {
            mainLayout.addView(makeHint("上下左右移动 · 双击拾取 · 走到★自动交"));
        }

        for (int i = 0; i < focusItems.size(); i++) {
            TextView v = focusItems.get(i);
            if (i == focusIndex) {
                v.setBackgroundColor(Color.parseColor("#3a3a6a"));
                v.setTextColor(Color.WHITE);
            } else {
                v.setBackgroundColor(Color.parseColor("#2a2a4a"));
                v.setTextColor(Color.parseColor("#dddddd"));
            }
        }
        } catch (Exception e) { speakNormal("显示游戏界面失败"); }
    }

    private void updateGameScreen() {
        // Only redraws when the game screen is showing.
        if (currentScreen.equals("game")) {
            showGameScreen();
        }
    }

    // ==================== 返回导航 ====================
    private void goBack() {
        // Back is ignored until the entry sound has finished and while a transition runs.
        if (!isEntrySoundDone || isTransitioning) return;
        playSound("buttonsfx/in14.mp3", false);
        // Stops current speech and clears the flag, so the announcement below is not blocked by
        // guards that refuse input while speech is playing.
        if (isSpeaking) {
            try { if (ttsNormal != null) ttsNormal.stop(); } catch (Exception e) {}
            isSpeaking = false;
        }
        // Edit mode is checked before the screen name, so Back first leaves value adjustment and
        // stays in settings.
        if (inEditMode) {
            inEditMode = false;
            speakNormal("已退出调节");
            showSettings();
            return;
        }
        if (currentScreen.equals("settings")) {
            if (settingsFromLogin) {
                settingsFromLogin = false;
                showLoginScreen();
                speakNormal("返回登录注册");
            } else {
                showMenu();
                speakNormal("返回主菜单");
            }
            return;
        }
        // Survival screens go to the survival manager's own back handling. With no manager, this
        // falls through to the shared menu return at the end.
        if (survivalManager != null && currentScreen.equals("survival")) {
            survivalManager.goBack();
            return;
        }
        if (currentScreen.equals("input")) {
            closeInputDialog();
            returnToInputSource();
            return;
        }
        if (currentScreen.equals("loginentry")) {
            speakNormal("已在登录注册页");
            return;
        }
        if (currentScreen.equals("login")) {
            showLoginScreen();
            speakNormal("返回登录注册");
            return;
        }
        if (currentScreen.equals("register")) {
            showLoginScreen();
            speakNormal("返回登录注册");
            return;
        }
        if (currentScreen.equals("privacy")) {
            // The constant is compared first, so a null return target falls through to the
            // login/register screen.
            if (PRIVACY_RETURN_REGISTER.equals(privacyReturnScreen)) {
                showRegisterScreen();
                speakNormal("返回注册");
            } else if (PRIVACY_RETURN_LOGIN.equals(privacyReturnScreen)) {
                showLoginForm();
                speakNormal("返回登录");
            } else {
                showLoginScreen();
                speakNormal("返回登录注册");
            }
            return;
        }
        if (currentScreen.equals("about")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("tutorial")) {
            if (tutorialInChapter) {
                showTutorialScreen();
                speakNormal("返回章节列表");
            } else {
                showAboutScreen();
                speakNormal("返回关于");
            }
            return;
        }
        if (currentScreen.equals("exchange")) {
            showAboutScreen();
            speakNormal("返回关于");
            return;
        }
        if (currentScreen.equals("title")) {
            showProfileAndRefresh();
            speakNormal("返回个人信息");
            return;
        }
        if (currentScreen.equals("survivalrecord")) {
            showProfileAndRefresh();
            speakNormal("返回个人信息");
            return;
        }
        if (currentScreen.equals("record")) {
            showProfileAndRefresh();
            speakNormal("返回个人信息");
            return;
        }
        if (currentScreen.equals("recorddetail")) {
            showRecordList();
            speakNormal("返回战绩");
            return;
        }
        if (currentScreen.equals("rename")) {
            showTrader();
            speakNormal("返回商贩");
            return;
        }
        if (currentScreen.equals("bgmact")) {
            showCustomBgm();
            speakNormal("返回自定义背景音乐");
            return;
        }
        if (currentScreen.equals("customingame")) {
            showRenameSelect();
            speakNormal("返回角色改名");
            return;
        }
        if (currentScreen.equals("custombgm")) {
            showRenameSelect();
            speakNormal("返回角色改名");
            return;
        }
        if (currentScreen.equals("buyitem")) {
            showTrader();
            speakNormal("返回商贩");
            return;
        }
        if (currentScreen.equals("pregame")) {
            showNewGame();
            speakNormal("返回新游戏");
            return;
        }
        if (currentScreen.equals("newgame")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("trader")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("leaderboard")) {
            showRankDiffMenu();
            speakNormal("返回选择难度");
            return;
        }
        if (currentScreen.equals("rankdiff")) {
            showRankMenu();
            speakNormal("返回排行榜");
            return;
        }
        if (currentScreen.equals("friendmenu")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("eventmenu")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("eventcfg")) {
            showEventLoot();
            speakNormal("返回拾荒赛");
            return;
        }
        if (currentScreen.equals("eventdiff")) {
            showEventMenu();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("duelfriends")) {
            duelFriendsFetching = false;
            showEventLootOrSurv();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("dueldiff")) {
            showDuelFriends(duelMode);
            speakNormal("返回选择对手");
            return;
        }
        // The duel waiting and incoming screens keep the user in place and say how to leave.
        if (currentScreen.equals("duelwait")) {
            speakNormal("请双击取消约战，或等待对方回应");
            return;
        }
        if (currentScreen.equals("duelincoming")) {
            speakNormal("请双击选择接受或拒绝");
            return;
        }
        if (currentScreen.equals("eventloot")) {
            showEventMenu();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("eventsurv")) {
            showEventMenu();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("duelsettle")) {
            showEventMenu();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("duelwaitresult")) {
            showEventMenu();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("duelresult")) {
            showEventMenu();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("rankmenu")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("friendadd")) {
            showFriendMenu();
            speakNormal("返回好友");
            return;
        }
        if (currentScreen.equals("friendreqact")) {
            showFriendRequests();
            speakNormal("返回申请列表");
            return;
        }
        if (currentScreen.equals("friendrequests")) {
            showFriendMenu();
            speakNormal("返回好友");
            return;
        }
        if (currentScreen.equals("friendlist")) {
            showFriendMenu();
            speakNormal("返回好友");
            return;
        }
        if (currentScreen.equals("frienddetail")) {
            showFriendList();
            speakNormal("返回好友列表");
            return;
        }
        if (currentScreen.equals("profile")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("menu")) {
            speakNormal("已在主菜单");
            return;
        }
        // The game screen falls through to the shared menu return, after stopping timers, the
        // clock music and the tick sound so nothing fires once the game is gone. Any screen not
        // listed above also ends up there.
        if (currentScreen.equals("game")) {
            inGame = false;
            isTimeUp = false;
            stopTimeMusic();
            releaseTickSound();
            if (gameTimer != null) {
                try { gameTimer.cancel(); } catch (Exception e) {}
                gameTimer = null;
            }
            if (viewTimer != null) {
                try { viewTimer.cancel(); } catch (Exception e) {}
                viewTimer = null;
            }
        }
        // Stores the focused text and index before the menu is rebuilt. The index is saved even
        // when it is out of range.
        if (focusIndex >= 0 && focusIndex < focusItems.size()) {
            CharSequence fc = focusItems.get(focusIndex).getText();
            savedMenuFocusText = fc != null ? fc.toString() : "";
        }
        savedFocusIndex = focusIndex;
        speakNormal("返回主菜单");
        showMenu();
    }

}
