package com.e123;

import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class SurvivalManager {
    private LinearLayout mainLayout;
    private Random random = new Random();
    
    private int currentDay = 1;
    private float water = 0, food = 0;
    private HashMap<String, Integer> items = new HashMap<>();
    private ArrayList<String> itemList = new ArrayList<>();
    private HashMap<String, Person> persons = new HashMap<>();
    private String currentScreen = "survival";
    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;
    private boolean inEditMode = false;
    private ArrayList<String> todayRecords = new ArrayList<>();
    private ArrayList<String> deathRecordBuffer = new ArrayList<>();
    
    private boolean daughterMutant = false;
    private boolean dogGuarded = false;
    
    private String triggeredEnding = null;
    private int endingDay = -1;
    private boolean gameOverMode = false;
    private boolean endingShown = false;
    
    private int statEventYes = 0;
    private int statEventNo = 0;
    private float statWaterDrunk = 0;
    private float statFoodEaten = 0;
    private int statOutingSuccess = 0;
    private int statOutingFail = 0;
    private int statOutingLoot = 0;
    private int statDefendWin = 0;
    private int statDefendLose = 0;
    private boolean hadCat = false;
    private boolean hadDog = false;
    private boolean hadDogEver = false;
    
    private int dogStage = 0;
    private boolean dogLineActive = true;
    private boolean dogAwaitingReturn = false;
    private boolean robberFired = false;
    
    private MainActivity mainActivity;
    private Handler mainHandler;
    private TextManager textManager;

    private String shareText = "";
    private ArrayList<String> triggeredEndingsList = new ArrayList<>();
    private ArrayList<String> daySummary = new ArrayList<>();
    private ArrayList<String> capturedNames = new ArrayList<>();

    // ========================================================================
    //                  强盗事件 & 被俘人员
    // ========================================================================

    private void triggerRobberEvent() {
        if (robberFired) return;
        if (currentDay < 6) return;
        // Fires at most once per game, only from day 6 on, with a 25% chance per call; robberFired
        // is set only once the event is actually queued.
        if (random.nextInt(100) >= 25) return;
        String[] opts = {textManager.bandit1(), textManager.bandit2(), textManager.bandit3(), textManager.bandit4(), textManager.bandit5()};
        // Each row holds a label, an action id and an item name. The number after the last colon
        // of the action id is the choice that applyRobberEffect receives, and 0 means not
        // resisting.
        String[][] acts = {
            {"使用挂锁", "robber:RB_HOME:1", "挂锁"},
            {"使用杀虫剂", "robber:RB_HOME:2", "杀虫剂"},
            {"使用斧头", "robber:RB_HOME:3", "斧头"},
            {"使用猎枪", "robber:RB_HOME:4", "猎枪"},
            {"不反抗", "robber:RB_HOME:0", ""}
        };
        addToday(buildEvent("RB_HOME", "强盗", opts, acts));
        robberFired = true;
    }

    /**
     * Choices 1 to 4 each use up one of the matching item. Any other choice goes to the dog guard
     * if there is one, otherwise to a random outcome.
     */
    private void applyRobberEffect(String eventId, int choice, int roll) {
        if (choice == 1) {
            removeItem("挂锁", 1); todayRecords.add(textManager.banditLock()); statDefendWin++;
            return;
        }
        if (choice == 2) {
            removeItem("杀虫剂", 1);
            // 50/50 roll. On a loss, food drops by 2 but never below 0.
            if (random.nextInt(100) < 50) { todayRecords.add(textManager.banditSpray1()); statDefendWin++; }
            else { food = Math.max(0, food - 2); todayRecords.add("（-2 罐头）"); todayRecords.add(textManager.banditSpray2()); statDefendLose++; }
            return;
        }
        if (choice == 3) {
            removeItem("斧头", 1);
            // Both axe outcomes count as a win. The fallback grants a shotgun only when none is
            // held, so it never stacks.
            if (random.nextInt(100) < 50) { todayRecords.add(textManager.banditAxe1()); statDefendWin++; }
            else { if (getItemCount("猎枪") <= 0) addItem("猎枪", 1); todayRecords.add("（+1 猎枪）"); todayRecords.add(textManager.banditAxe2()); statDefendWin++; }
            return;
        }
        if (choice == 4) {
            removeItem("猎枪", 1);
            // Three equally likely outcomes, all counted as wins. Outcome 1 gives an axe back only
            // if none is held.
            int o = random.nextInt(3);
            if (o == 0) { todayRecords.add(textManager.banditGun1()); statDefendWin++; }
            else if (o == 1) { if (getItemCount("斧头") <= 0) addItem("斧头", 1); todayRecords.add("（+1 斧头）"); todayRecords.add(textManager.banditGun2()); statDefendWin++; }
            else { todayRecords.add(textManager.banditGun3()); statDefendWin++; }
            return;
        }
        // A guarding dog takes priority over the random outcome and is lost in the process. All
        // dog-line state is reset, but hadDogEver stays true so the ending still reports a dog.
        if (dogGuarded) {
            dogGuarded = false; hadDog = false; dogLineActive = false; dogStage = 0; dogAwaitingReturn = false;
            if (getItemCount("狗") > 0) removeItem("狗", 1);
            todayRecords.add(textManager.dogGuardBandit()); statDefendWin++; return;
        }
        // Bands out of 100: four kidnappings at 8% each (0-31), rob all 12% (32-43), water 12%
        // (44-55), food 12% (56-67), three injuries at 8% each (68-91), nothing 8% (92-99). Every
        // branch counts as a defence loss.
        int r = random.nextInt(100);
        if (r < 8) {
            Person p = persons.get("爸爸");
            if (p != null && p.alive) { p.alive = false; p.atHome = false; }
            // The kidnap text is buffered even if the person was already dead. Only the death text
            // depends on the person existing.
            deathRecordBuffer.add(textManager.banditKidnapDad());
            if (p != null) deathRecordBuffer.add(textManager.getEventDeathText("爸爸"));
            statDefendLose++;
        } else if (r < 16) {
            Person p = persons.get("妈妈");
            if (p != null && p.alive) { p.alive = false; p.atHome = false; }
            deathRecordBuffer.add(textManager.banditKidnapMom());
            if (p != null) deathRecordBuffer.add(textManager.getEventDeathText("妈妈"));
            statDefendLose++;
        } else if (r < 24) {
            Person p = persons.get("女儿");
            if (p != null && p.alive) { p.alive = false; p.atHome = false; }
            deathRecordBuffer.add(textManager.banditKidnapDaughter());
            if (p != null) deathRecordBuffer.add(textManager.getEventDeathText("女儿"));
            statDefendLose++;
        } else if (r < 32) {
            Person p = persons.get("儿子");
            if (p != null && p.alive) { p.alive = false; p.atHome = false; }
            deathRecordBuffer.add(textManager.banditKidnapSon());
            if (p != null) deathRecordBuffer.add(textManager.getEventDeathText("儿子"));
            statDefendLose++;
        } else if (r < 44) {
            // items and itemList are cleared together so the two stay in step.
            water = 0; food = 0; items.clear(); itemList.clear();
            todayRecords.add(textManager.banditRobAll());
            todayRecords.add("（所有水、罐头和道具被抢光）");
            statDefendLose++;
        } else if (r < 56) {
            water = Math.max(0, water - 2);
            todayRecords.add("（-2 水）");
            todayRecords.add(textManager.banditRobWater());
            statDefendLose++;
        } else if (r < 68) {
            food = Math.max(0, food - 2);
            todayRecords.add("（-2 罐头）");
            todayRecords.add(textManager.banditRobFood());
            statDefendLose++;
        } else if (r < 76) {
            Person p = persons.get("爸爸"); if (p != null && p.alive) p.injuryDays++;
            todayRecords.add(textManager.banditHurtDad()); statDefendLose++;
        } else if (r < 84) {
            Person p = persons.get("女儿"); if (p != null && p.alive) p.injuryDays++;
            todayRecords.add(textManager.banditHurtDaughter()); statDefendLose++;
        } else if (r < 92) {
            Person p = persons.get("儿子"); if (p != null && p.alive) p.injuryDays++;
            todayRecords.add(textManager.banditHurtSon()); statDefendLose++;
        } else {
            todayRecords.add(textManager.banditNothing()); statDefendLose++;
        }
    }

    /**
     * Takes the oldest captured name from the queue. The name is consumed even when no Person
     * matches it, so null means either an empty queue or an unknown name.
     */
    private Person anyCapturedPerson() {
        if (capturedNames.isEmpty()) return null;
        String name = capturedNames.remove(0);
        Person p = persons.get(name);
        if (p == null) return null;
        return p;
    }

    // ========================================================================
    //                         结局系统
    // ========================================================================

    /** 记录支线（去重） */
    private void markBranch(String key) {
        // Null or empty keys are ignored. Duplicates are dropped, so the list keeps the order in
        // which branches were first triggered.
        if (key == null || key.isEmpty()) return;
        if (!triggeredEndingsList.contains(key)) triggeredEndingsList.add(key);
    }

    private void triggerEnding(String endingName) {
        // Only the first ending sticks, and endingDay records the day it happened. The branch list
        // gets the display name, while triggeredEnding keeps the key.
        if (triggeredEnding != null) return;
        triggeredEnding = endingName;
        endingDay = currentDay;
        if (!triggeredEndingsList.contains(endingName(endingName))) triggeredEndingsList.add(endingName(endingName));
        String detail = getEndingText(endingName);
        todayRecords.add(detail);
    }

    /**
     * Maps an ending key to its display name. Unknown keys pass through unchanged. The key must
     * not be null, because equals is called on it.
     */
    private String endingName(String key) {
        if (key.equals("BANDIT")) return "土匪";
        if (key.equals("DEATH")) return "死亡";
        if (key.equals("CAT")) return "猫女士";
        if (key.equals("DOCTOR")) return "博士";
        if (key.equals("CAR")) return "开车";
        if (key.equals("MILITARY")) return "军方";
        if (key.equals("AGENT")) return "特工";
        if (key.equals("OCCUPY")) return "占领";
        if (key.equals("SIBLING")) return "兄妹";
        return key;
    }

    /**
     * A null or unknown key gives an empty string.
     */
    private String getEndingText(String key) {
        if (key == null) return "";
        if (key.equals("BANDIT")) return textManager.edEndBandit();
        if (key.equals("DEATH")) return textManager.edEndDeath();
        if (key.equals("CAT")) return textManager.edEndCat();
        if (key.equals("DOCTOR")) return textManager.edEndDoctor();
        if (key.equals("CAR")) return textManager.edEndCar();
        if (key.equals("MILITARY")) return textManager.edEndMilitary();
        if (key.equals("AGENT")) return textManager.edEndAgent();
        if (key.equals("OCCUPY")) return textManager.edEndOccupy();
        if (key.equals("SIBLING")) return textManager.edEndSibling();
        return "";
    }

    private String getShortEndingText(String key) {
        if (key == null) return "";
        if (key.equals("BANDIT")) return textManager.edShortBandit();
        if (key.equals("DEATH")) return textManager.edShortDeath();
        if (key.equals("CAT")) return textManager.edShortCat();
        if (key.equals("DOCTOR")) return textManager.edShortDoctor();
        if (key.equals("CAR")) return textManager.edShortCar();
        if (key.equals("MILITARY")) return textManager.edShortMilitary();
        if (key.equals("AGENT")) return textManager.edShortAgent();
        if (key.equals("OCCUPY")) return textManager.edShortOccupy();
        if (key.equals("SIBLING")) return textManager.edShortSibling();
        return "";
    }

    class SpeakEndRunnable implements Runnable {public void run() {if (mainActivity != null) mainActivity.speakNormal("结束");}}
    class ShowDiaryRunnable implements Runnable {public void run() {showDiaryScreen();}}

    /**
     * Shows a black screen with a single centred focus item (17 is Gravity.CENTER). The word is
     * spoken after 600 ms, and the diary replaces the screen after 2600 ms, about 2 s later.
     */
    private void showGameOverPrep() {
        gameOverMode = true;
        currentScreen = "gameover_prep";
        focusItems.clear(); focusIndex = 0; inEditMode = false;
        mainLayout.removeAllViews();
        mainLayout.setBackgroundColor(0xFF000000);
        mainLayout.setGravity(17);
        TextView t = new TextView(mainActivity);
        t.setText("结束");
        t.setTextSize(70);
        t.setTextColor(0xFFFFFFFF);
        t.setGravity(17);
        mainLayout.addView(t);
        focusItems.add(t);
        updateFocus();
        mainHandler.postDelayed(new SpeakEndRunnable(), 600);
        mainHandler.postDelayed(new ShowDiaryRunnable(), 2600);
    }

    public void showEndingScreen() {
        // Re-entry guard, so the music, the onGameFinished call and the reward handling run only
        // once per ending screen.
        if ("ending".equals(currentScreen)) return;
        gameOverMode = false;
        currentScreen = "ending";
        endingShown = true;
        focusItems.clear(); focusIndex = 0; inEditMode = false;
        mainLayout.removeAllViews();
        mainLayout.setGravity(Gravity.TOP | Gravity.LEFT);
        mainLayout.setBackgroundColor(Color.parseColor("#1a1a2e"));
        // Default track unless the ending is BANDIT, DEATH or SIBLING; BANDIT and SIBLING share a
        // track.
        String sfxFile = "musicsfx/inbgm1.mp3";
        if ("BANDIT".equals(triggeredEnding)) sfxFile = "endsfx/end8.mp3";
        else if ("DEATH".equals(triggeredEnding)) sfxFile = "endsfx/end5.mp3";
        else if ("SIBLING".equals(triggeredEnding)) sfxFile = "endsfx/end8.mp3";
        mainActivity.playEndingMusic(sfxFile);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fits the text.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);

        TextView title = new TextView(mainActivity);
        title.setText(textManager.edTitle());
        title.setTextSize(26); title.setTextColor(0xFFFFFFFF);
        title.setPadding(16, 16, 16, 16);
        mainLayout.addView(title, lp);

        ArrayList<TextView> lines = new ArrayList<>();
        // 1. 先显示简短总结和结局类型
        lines.add(makeLine(getShortEndingText(triggeredEnding)));
        lines.add(makeLine(endingName(triggeredEnding) + "结局"));
        // 2. 显示本局配置统计信息
        String sName = mainActivity.lastScavengerName();
        String diffName = mainActivity.lastDifficultyName();
        int bagSize = mainActivity.lastBagSizeValue();
        int refreshDensity = mainActivity.lastRefreshDensityValue();
        lines.add(makeLine("本局难度：" + (diffName != null && diffName.length() > 0 ? diffName : "未知")));
        lines.add(makeLine("拾荒角色：" + (sName != null && sName.length() > 0 ? sName : "未知")));
        lines.add(makeLine("背包空间：" + (bagSize > 0 ? String.valueOf(bagSize) : "未知")));
        lines.add(makeLine("刷新密度：" + (refreshDensity > 0 ? String.valueOf(refreshDensity) : "未知")));
        // 3. 显示详细结局统计
        lines.add(makeLine("存活天数：" + endingDay));
        lines.add(makeLine("事件是决定：" + statEventYes));
        lines.add(makeLine("事件否决定：" + statEventNo));
        lines.add(makeLine("消耗水数量：" + fmtNum(statWaterDrunk)));
        lines.add(makeLine("消耗罐头数量：" + fmtNum(statFoodEaten)));
        lines.add(makeLine("成功外出数量：" + statOutingSuccess));
        lines.add(makeLine("失败外出数量：" + statOutingFail));
        lines.add(makeLine("外出带回道具数量：" + statOutingLoot));
        lines.add(makeLine("成功保卫避难所数量：" + statDefendWin));
        lines.add(makeLine("失败保卫避难所数量：" + statDefendLose));
        lines.add(makeLine("本局女儿是否变异：" + (daughterMutant ? "是" : "否")));
        lines.add(makeLine("本局是否有猫：" + (hadCat ? "是" : "否")));
        lines.add(makeLine("本局是否有狗：" + (hadDogEver ? "是" : "否")));
        // ★ 本局玩家触发了哪些结局支线
        String branchStr = "";
        // Branch names are joined with a full-width comma, in trigger order.
        for (String b : triggeredEndingsList) {
            if (branchStr.length() > 0) branchStr += "，";
            branchStr += b;
        }
        if (branchStr.length() > 0) lines.add(makeLine("触发结局支线：" + branchStr));
        // ★ 每个角色的详细状态数据（包含数值）
        for (Person p : persons.values()) {
            String name = textManager.fix(p.name);
            lines.add(makeLine(name + "状态数据：" +
                "口渴" + p.cThirst + "，脱水" + p.cDehydrate +
                "，饥饿" + p.cHunger + "，饥荒" + p.cStarve +
                "，不适" + p.cUnwell + "，生病" + p.cSick +
                "，受伤" + p.cInjury + "，痛苦" + p.cPain +
                "，疯狂" + p.cCrazy + "，精神错乱" + p.cInsane +
                "，疲劳" + p.cFatigue + "，乏力" + p.cWeak));
        }
        // The share text is built only from the lines collected so far, so the reward, share and
        // group lines added below are not part of it. The day summaries and the group text follow
        // after a blank line.
        StringBuilder logSb = new StringBuilder();
        for (TextView tv : lines) logSb.append(tv.getText().toString()).append("\n");
        logSb.append("\n");
        for (String ds : daySummary) logSb.append(ds).append("\n");
        String newShare = logSb.append(textManager.edGroup()).toString();
        shareText = newShare;
        // Runs before the reward block, so the shared summary never contains reward lines.
        mainActivity.onGameFinished(newShare, buildRecordSummary());

        // The reward log is cleared after it is read, so the same rewards are not shown again. The
        // spoken summary follows 1200 ms later.
        if (ProfileManager.hasReward()) {
            StringBuilder rs = new StringBuilder();
            List<String> rewards = ProfileManager.getRewardLog();
            for (int i = 0; i < rewards.size(); i++) { if (i > 0) rs.append("，"); rs.append(rewards.get(i)); }
            lines.add(makeLine("得到：" + rs.toString()));
            final String rewTxt = "本局获得：" + rs.toString();
            mainHandler.postDelayed(new SpeakRewardRunnable(rewTxt), 1200);
            ProfileManager.clearRewardLog();
        }
        TextView shareBtn = makeLine(textManager.edShare());
        shareBtn.setTag("share_info"); lines.add(shareBtn);
        lines.add(makeLine(textManager.edGroup()));
        // ★ 添加“返回主菜单”按钮
        TextView backBtn = makeBigButton("返回主菜单");
        backBtn.setTag("back_menu");
        // Every line, plain text included, becomes a focus stop. The back button is added last
        // without lp, so it is the final focus item.
        for (TextView tv : lines) { mainLayout.addView(tv, lp); focusItems.add(tv); }
        mainLayout.addView(backBtn); focusItems.add(backBtn);
        updateFocus();
    }

    class SpeakRewardRunnable implements Runnable {
        private final String speakText;
        SpeakRewardRunnable(String s) { this.speakText = s; }
        public void run() { mainActivity.speakImportant(speakText); }
    }

}
