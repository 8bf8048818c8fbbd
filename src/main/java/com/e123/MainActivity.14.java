package com.e123;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import java.util.ArrayList;

public class MainActivity extends Activity {

    private NetManager nm;

    private boolean musicOn = true;
    private boolean isEntrySoundDone = false; 

    private boolean vibrateOn = true;

    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;
    private String currentScreen = "menu"; 

    private String[] persons = {"爸爸", "妈妈"};
    private String[] difficulties = {"小男孩", "胖子", "沙皇炸弹"};
    private int personIndex = 0;
    private int difficultyIndex = 0;
    
    private boolean inEditMode = false;
    private String editTarget = ""; 
    
    private boolean isSpeaking = false; 
    private boolean isTransitioning = false; 

    private int maxBackpackSize;
    private int backpackSpaceOption; 
    private int refreshDensity; 
    
    private Handler mainHandler;

    private boolean settingsFromLogin;
    private int aiDiffIndex;
    private boolean eventMode;
    private boolean eventIsLoot;
    private int aiScoreDays;
    private boolean duelMatchActive;

    class ExitRunnable implements Runnable { public void run() { finish(); } }
    class DuelJudgeRunnable implements Runnable {
        private final int days;
        DuelJudgeRunnable(int d) { days = d; }
        public void run() { judgeSurvDuel(days, true); }
    }
    class SettlementRunnable implements Runnable {
        private final int diff, days, ai, win;
        SettlementRunnable(int diff, int days, int ai, int win) { this.diff=diff; this.days=days; this.ai=ai; this.win=win; }
        public void run() { openSettlement(false, false, diff, days, ai, false, false, "对手", win, 0); }
    }

    // ============ [核心调度] ============
    private void executeAction() {
        // Taps are ignored until the entry sound finishes, during a screen transition, and while
        // speech is playing, so one double tap cannot fire twice.
        if (!isEntrySoundDone || isTransitioning) return;
        if (isSpeaking) return; 

        // In edit mode a double tap only confirms the value, saves it and redraws settings; it
        // never falls through to the focused item's action.
        if (inEditMode) {
            inEditMode = false;
            speakNormal("已确认");
            saveSettings(); 
            showSettings(); 
            return;
        }

        // Menu items are matched by substring in this order, so a label containing two keywords
        // takes the first branch. Every menu tap vibrates, even if nothing matches.
        if (currentScreen.equals("menu")) {
            String selectedText = (focusIndex >= 0 && focusIndex < focusItems.size()) ? focusItems.get(focusIndex).getText().toString() : "";
            if (selectedText.indexOf("个人信息") >= 0) { 
                playSound("buttonsfx/in16.mp3", false);
                showProfileAndRefresh(); speakNormal("个人信息");            
            } else if (selectedText.indexOf("继续游戏") >= 0) { speakNormal("继续游戏，功能开发中");
            } else if (selectedText.indexOf("新游戏") >= 0) { showNewGame(); speakNormal("新游戏");
            } else if (selectedText.indexOf("商贩") >= 0) { playSound("buttonsfx/in16.mp3", false);
                showTrader(); speakNormal("商贩");
            } else if (selectedText.indexOf("排行榜") >= 0) { playSound("buttonsfx/in15.mp3", false);
                showRankMenu(); speakNormal("排行榜");
            } else if (selectedText.indexOf("好友") >= 0) { playSound("buttonsfx/in16.mp3", false);
                showFriendMenu(); speakNormal("好友");
            } else if (selectedText.indexOf("赛事") >= 0) { playSound("buttonsfx/in16.mp3", false);
                showEventMenu(); speakNormal("赛事");
            } else if (selectedText.indexOf("关于") >= 0) { playSound("buttonsfx/in16.mp3", false);
                showAboutScreen(); speakNormal("关于");
            } else if (selectedText.indexOf("手势说明") >= 0) { showGestures(); speakNormal("手势说明");
            } else if (selectedText.indexOf("设置") >= 0) { showSettings(); speakNormal("设置");
            } else if (selectedText.indexOf("公告") >= 0) { speakNormal(selectedText); }
            vibrate(50);
            return;
            
        } else if (currentScreen.equals("newgame")) {
            switch (focusIndex) {
                case 0: personIndex = (personIndex + 1) % persons.length; speakNormal("人物：" + displayNameOf(persons[personIndex])); playSound("buttonsfx/in7.mp3", true);
                    if (focusItems.size() >= 3) focusItems.get(0).setText("人物：" + displayNameOf(persons[personIndex])); updateFocus(); break;
                case 1: difficultyIndex = (difficultyIndex + 1) % difficulties.length; speakNormal("难度：" + difficulties[difficultyIndex]); playSound("buttonsfx/in7.mp3", true);
                    if (focusItems.size() >= 5) focusItems.get(1).setText("难度：" + difficulties[difficultyIndex]); updateFocus(); break;
                // The value cycles 3, 4, 5, 3. Anything below 3 is raised to 3 first, so a first
                // tap from 0 gives 4.
                case 2: if (backpackSpaceOption < 3) backpackSpaceOption = 3; int nextSpace = (backpackSpaceOption == 3 ? 4 : (backpackSpaceOption == 4 ? 5 : 3)); backpackSpaceOption = nextSpace; maxBackpackSize = nextSpace; speakNormal("背包空间：" + backpackSpaceOption); playSound("buttonsfx/in7.mp3", true);
                    if (focusItems.size() >= 5) focusItems.get(2).setText("背包空间：" + backpackSpaceOption); updateFocus(); break;
                case 3: if (refreshDensity < 3) refreshDensity = 3; int nextDensity = (refreshDensity == 3 ? 4 : (refreshDensity == 4 ? 5 : 3)); refreshDensity = nextDensity; speakNormal("刷新密度：" + refreshDensity); playSound("buttonsfx/in7.mp3", true);
                    if (focusItems.size() >= 5) focusItems.get(3).setText("刷新密度：" + refreshDensity); updateFocus(); break;
                case 4: showPreGameItems(); speakNormal("带入道具，双击切换是否带入"); break;
                case 5: speakNormal("游戏开始，加油！"); startGame(); break;
            }
            return;
        } else if (currentScreen.equals("pregame")) {
            // On the pregame screen the last item starts the game, item 0 only re-reads itself,
            // and item n toggles pre-game item n-1.
            if (focusIndex == focusItems.size() - 1) { speakNormal("游戏开始，加油！"); startGame(); return; }
            if (focusIndex == 0) { if (focusIndex >= 0 && focusIndex < focusItems.size()) speakNormal(focusItems.get(focusIndex).getText().toString()); return; }
            int itemIdx = focusIndex - 1; togglePreGameItem(itemIdx);
            return;
        } else if (currentScreen.equals("gestures")) {
            String[] ginstr = {"左滑，上一个选项","右滑，下一个选项","上滑，返回上级菜单","下滑，重复朗读当前","双击，确认执行"};
            // Indexes past the five gesture lines stay silent.
            if (focusIndex < ginstr.length) { speakNormal(ginstr[focusIndex]); vibrate(30); }
            return;
        } else if (currentScreen.equals("settings")) {
            if (focusIndex == 0) { inEditMode = true; editTarget = "语音音量"; speakNormal("进入调节 语音音量，左右滑动调值，双击确认"); updateFocus(); return; }
            if (focusIndex == 1) { inEditMode = true; editTarget = "语音语调"; speakNormal("进入调节 语音语调，左右滑动调值，双击确认"); updateFocus(); return; }
            if (focusIndex == 2) { inEditMode = true; editTarget = "语音语速"; speakNormal("进入调节 语音语速，左右滑动调值，双击确认"); updateFocus(); return; }
            // finish() runs 400 ms after the exit speech and sound are started, not immediately.
            // When settings were opened from login, this item goes back to login instead.
            if (focusIndex == 7) { if (settingsFromLogin) { settingsFromLogin = false; showLoginScreen(); speakNormal("返回登录注册"); return; } speakNormal("退出游戏"); playSound("buttonsfx/in10.mp3", true); mainHandler.postDelayed(new ExitRunnable(), 400); return; }
            if (focusIndex == 6) { vibrateOn = !vibrateOn; speakNormal("振动反馈" + (vibrateOn ? "已开" : "已关")); saveSettings(); updateSettingItem(6, "振动反馈: " + (vibrateOn?"开":"关")); updateFocus(); return; }
            if (focusIndex == 5) { inEditMode = true; editTarget = "音效音量"; speakNormal("进入调节 音效音量，左右滑动调值，双击确认"); updateFocus(); return; }
            if (focusIndex == 4) { inEditMode = true; editTarget = "音乐音量"; speakNormal("进入调节 音乐音量，左右滑动调值，双击确认"); updateFocus(); return; }
            if (focusIndex == 3) { toggleMusic(); speakNormal("音乐" + (musicOn?"已开":"已关")); updateSettingItem(3, "背景音乐: " + (musicOn?"开":"关")); updateFocus(); return; }
        }
        // Other screens, and settings indexes not handled above, go to the screen-specific
        // handler.
        handleScreenAction();
    }

    // 游戏结束结算回调
    public void onGameFinished(String result, String markers) {
        try {
            // The record is stored before markers are checked, so it is kept even when markers are
            // null or too short.
            sm().addRecord(result);
            if (markers == null) return;
            String[] m = markers.split("\\|");
            // Fields 0-12 are needed: days, nine counters in 1-9, and flags "1" in 10-12 for
            // mutant, cat and dog.
            if (m.length < 13) return;
            int days = parseIntSafe(m[0]);
            if (duelMatchActive) {
                // The flag is cleared before posting, so only one duel judgement is queued per
                // match.
                duelMatchActive = false;
                new Handler(Looper.getMainLooper()).postDelayed(new DuelJudgeRunnable(days), 700);
            } else if (eventMode && !eventIsLoot) {
                aiScoreDays = simulateAiDays(aiDiffIndex);
                boolean iWin = days > aiScoreDays;
                if (iWin) awardCup(false);
                eventMode = false;
                final int diffSnap = aiDiffIndex, daysSnap = days, aiSnap = aiScoreDays;
                // 1 means a win, 2 a loss and 0 equal days. The values are copied into the
                // runnable before the delayed post.
                final int winSnap = iWin ? 1 : (days < aiScoreDays ? 2 : 0);
                new Handler(Looper.getMainLooper()).postDelayed(new SettlementRunnable(diffSnap, daysSnap, aiSnap, winSnap), 700);
            }
            sm().setBestDays(sm().getUserName(), days);
            sm().addPlayerName(sm().getUserName());
            sm().addTotal("totalDays", days);
            sm().addTotal("totalEventYes", parseIntSafe(m[1]));
            sm().addTotal("totalEventNo", parseIntSafe(m[2]));
            sm().addTotal("totalWater", parseIntSafe(m[3]));
            sm().addTotal("totalFood", parseIntSafe(m[4]));
            sm().addTotal("totalOutingOk", parseIntSafe(m[5]));
            sm().addTotal("totalOutingFail", parseIntSafe(m[6]));
            sm().addTotal("totalLoot", parseIntSafe(m[7]));
            sm().addTotal("totalDefendOk", parseIntSafe(m[8]));
            sm().addTotal("totalDefendFail", parseIntSafe(m[9]));
            if ("1".equals(m[10])) { sm().markMutant(); sm().addTotal("totalMutant", 1); }
            if ("1".equals(m[11])) { sm().markCat(); sm().addTotal("totalCat", 1); }
            if ("1".equals(m[12])) { sm().markDog(); sm().addTotal("totalDog", 1); }
            String[] members = {"dad", "mom", "son", "daughter"};
            String[] stats = {"thirst", "dehydrate", "hunger", "starve", "unwell", "sick", "injury", "pain", "crazy", "insane", "fatigue", "weak"};
            // Fields 13-60 hold 12 stats for each of 4 members at 13 + member*12 + stat. For
            // daughter/weak this gives 13+36+11 = 60, which is why 61 fields are required.
            if (m.length >= 61) {
                for (int mIdx = 0; mIdx < 4; mIdx++)
                    for (int sIdx = 0; sIdx < 12; sIdx++) {
                        int v = parseIntSafe(m[13 + mIdx * 12 + sIdx]);
                        if (v > 0) sm().addTotal(members[mIdx] + "_" + stats[sIdx], v);
                    }
            }
            // 经验与硬币结算
            {
                SaveManager sm3 = sm();
                // 1) 已有累加项记录
                sm3.bumpTotalRec("bestDays", Math.max(sm3.getTotalRec("bestDays"), days));
                String diffKey = difficultyKey();
                if (diffKey != null) {
                    sm3.bumpTotalRec(diffKey, Math.max(sm3.getTotalRec(diffKey), days));
                }
                sm3.bumpTotalRec("totalGames", sm3.getTotalRec("totalGames") + 1);
                // Any game with at least one day survived counts as a win.
                if (days > 0) sm3.bumpTotalRec("totalWins", sm3.getTotalRec("totalWins") + 1);
                int earnedThis = Math.max(0, 0);
                sm3.bumpTotalRec("totalCoinsEarned", sm3.getTotalRec("totalCoinsEarned") + earnedThis);
                // 2) 末战参数
                bumpLastGameParams();
                // 3) 经验
                int expGain = days * 2
                        + parseIntSafe(m[1]) + parseIntSafe(m[2])
                        + parseIntSafe(m[5]) * 3
                        + parseIntSafe(m[7])
                        + parseIntSafe(m[8]) * 5
                        + ("1".equals(m[10]) ? 15 : 0)
                        + ("1".equals(m[11]) ? 15 : 0)
                        + ("1".equals(m[12]) ? 15 : 0);
                int oldLv3 = 0;
                if (expGain > 0) {
                    int newLv3 = ProfileManager.addExp(sm(), expGain);
                    if (newLv3 > oldLv3) playLevelUpSfx();
                }
                // 4) 硬币
                int coinGain = Math.min(50, expGain / 4);
                if (coinGain > 0) { sm().addCoins(coinGain); playCoinSfx(); }
                ProfileManager.refreshTitles(sm(), sm().getLevel());
            }
            // 排行榜上传：已注册则推送到服务端
            if (nm().getServerId() > 0) uploadRecord(false);
        } catch (Exception ignored) { }
    }

    /**
     * Parses as a float and truncates, so "3.7" gives 3. Null or non-numeric text gives 0.
     */
    private int parseIntSafe(String s) { try { return (int) Float.parseFloat(s.trim()); } catch (Exception e) { return 0; } }

}
