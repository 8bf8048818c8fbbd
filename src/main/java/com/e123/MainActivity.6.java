package com.e123;

import android.app.Activity;
import android.widget.LinearLayout;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity {

    // ==================== 当前界面状态 ====================

    /** 主容器 */
    private LinearLayout mainLayout;

    /** 当前焦点索引 */
    private int focusIndex = 0;

    /** 当前页面 ID */
    private String currentScreen = "menu";

    /** 难度名称 */
    private String[] difficulties = {"小男孩", "胖子", "沙皇炸弹"};
    private int difficultyIndex = 0;

    /** 当前游戏难度名 */
    private String gameDifficulty = "";

    // ==================== 玩家设定 ====================

    private int maxBackpackSize;
    private int backpackSpaceOption;
    private int refreshDensity;

    private boolean explicitFocusSet = false;

    // ==================== 网络缓存 ====================

    /** 好友列表 cache（尚未请求好友列表时为 {@code null}） */
    private List<NetManager.FriendItem> friendCache;
    /** 好友申请 cache（尚未请求好友申请时为 {@code null}） */
    private List<NetManager.FriendItem> friendIncCache;
    /** 好友上限 */
    private int friendMaxCache;
    /** 好友页提示 */
    private String friendMsgCache;

    /** 杯榜 cache */
    private List<NetManager.CupItem> cupRankCache;

    /** 排行榜页面状态 */
    private String rankPage;
    private String rankDiff;

    private NetManager nm;

    // ==================== 赛事 / 人机配置 ====================

    private int eventBagOption;
    private int eventDensityOption;
    private int aiDiffIndex;
    private String[] aiDiffs;

    /** 赛事模式状态 */
    private boolean eventMode;
    private boolean eventIsLoot;

    private void showEventSurv() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "eventsurv";
        mainLayout.addView(makeTitle("生存赛"));
        mainLayout.addView(makeItem("生存杯：" + sm().getCups("surv")));
        mainLayout.addView(makeItem("人机对战"));
        mainLayout.addView(makeItem("约战好友"));
        mainLayout.addView(makeHint("双击进入 · 上滑返回赛事"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    private void showEventLootCfg() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "eventcfg";
        mainLayout.addView(makeTitle("拾荒赛 · 人机配置"));
        mainLayout.addView(makeItem("背包空间：" + eventBagOption));
        mainLayout.addView(makeItem("刷新密度：" + eventDensityOption));
        mainLayout.addView(makeItem("开始对战"));
        mainLayout.addView(makeHint("双击修改配置 · 选开始对战开打 · 上滑返回"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    /** 按名称查找游戏难度索引，找不到时返回 0 */
    private int aiDifficultyToGameIndex(String name) {
        for (int i = 0; i < difficulties.length; i++) {
            if (difficulties[i].equals(name)) return i;
        }
        return 0;
    }

    private int aiDiffToGameIndex() {
        if (aiDiffIndex == 1) return aiDifficultyToGameIndex("胖子");
        if (aiDiffIndex == 2) return aiDifficultyToGameIndex("沙皇炸弹");
        return aiDifficultyToGameIndex("小男孩");
    }

    private String aiDiffGameName() {
        if (aiDiffIndex == 1) return "胖子";
        if (aiDiffIndex == 2) return "沙皇炸弹";
        return "小男孩";
    }

    private void showEventDifficulty(boolean isLoot) {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "eventdiff";
        mainLayout.addView(makeTitle(isLoot ? "拾荒赛 · 选择难度" : "生存赛 · 选择难度"));
        mainLayout.addView(makeItem(aiDiffLabel(0)));
        mainLayout.addView(makeItem(aiDiffLabel(1)));
        mainLayout.addView(makeItem(aiDiffLabel(2)));
        mainLayout.addView(makeHint("双击选择难度并开始 · 上滑返回赛事"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    /**
     * idx must be 0..2 and must be a valid index into aiDiffs.
     */
    private String aiDiffLabel(int idx) {
        String desc = idx == 0 ? "对手较弱，偶尔爆发"
                : idx == 1 ? "对手较强" : "对手极强，也可能翻车";
        return aiDiffs[idx] + "（" + desc + "）";
    }

    private String duelDiffName(int idx) {
        if (idx == 1) return "胖子";
        if (idx == 2) return "沙皇炸弹";
        return "小男孩";
    }

    private String duelDiffLabel(int idx) {
        String desc = idx == 0 ? "地图最小，最简单"
                : idx == 1 ? "地图中档，中等" : "地图最大，最难";
        return duelDiffName(idx) + "（" + desc + "）";
    }

    /** 模拟人机生存天数：正态分布，小概率爆发，结果限制在 1..80 */
    private int simulateAiDays(int diffIdx) {
        double mean;
        double sd;
        double burstChance;
        if (diffIdx == 0) {
            mean = 6;
            sd = 5;
            burstChance = 0.06;
        } else if (diffIdx == 1) {
            mean = 14;
            sd = 9;
            burstChance = 0.1;
        } else {
            mean = 28;
            sd = 14;
            burstChance = 0.18;
        }
        Random random = new Random();
        int days;
        // A burst ignores mean and sd and gives 40..79 days.
        if (random.nextDouble() < burstChance) {
            days = random.nextInt(40) + 40;
        } else {
            days = (int) Math.round(mean + random.nextGaussian() * sd);
        }
        // Low Gaussian draws are clamped to 1. For example, difficulty 0 with a draw of -2 gives 6
        // - 10 = -4, which becomes 1.
        if (days < 1) days = 1;
        return days > 80 ? 80 : days;
    }

    /** 模拟人机拾荒数量：按背包空间和刷新密度缩放，结果不超过对应上限 */
    private int simulateAiLoot(int diffIdx) {
        double mean;
        double sd;
        if (diffIdx == 0) {
            mean = 10;
            sd = 5;
        } else if (diffIdx == 1) {
            mean = 18;
            sd = 8;
        } else {
            mean = 26;
            sd = 10;
        }
        // Each bag or density step away from 3 scales loot by 12% or 15%. For example, bag 5 and
        // density 4 give 1 + 0.24 + 0.15 = 1.39.
        double scale = (eventBagOption - 3) * 0.12 + 1.0 + (eventDensityOption - 3) * 0.15;
        Random random = new Random();
        int loot = (int) Math.round(mean * scale + random.nextGaussian() * (sd * scale));
        // In 8% of runs the Gaussian result is replaced by a burst of 30..49 times the scale.
        if (random.nextDouble() < 0.08) {
            loot = (int) Math.round((random.nextInt(20) + 30) * scale);
        }
        if (loot < 0) loot = 0;
        // The cap grows by 10 per step from 3. For example, bag 5 and density 4 give 20 + 60 + 10
        // = 90.
        int cap = (eventBagOption - 3) * 10 + 60 + (eventDensityOption - 3) * 10;
        return loot > cap ? cap : loot;
    }

    private void startAiMatch(boolean eventIsLoot) {
        eventMode = true;
        // The parameter shadows the field, so this.eventIsLoot is needed to store it.
        this.eventIsLoot = eventIsLoot;
        // Set before the game starts so the match uses the difficulty chosen for the AI.
        difficultyIndex = aiDiffToGameIndex();
        if (eventIsLoot) {
            // Loot matches copy the event bag size into both the limit and the option.
            maxBackpackSize = backpackSpaceOption = eventBagOption;
            refreshDensity = eventDensityOption;
            speakImportant("人机对战，" + aiDiffs[aiDiffIndex] + "难度。背包空间" + eventBagOption
                    + "，刷新密度" + eventDensityOption + "。开始你的拾荒！");
            startGame();
        } else {
            speakImportant("人机对战，" + aiDiffs[aiDiffIndex] + "难度。看你能否超越对手。");
            prepareSurvivalEventStart();
        }
    }

    private String difficultyKey() {
        int di = diffIdxFromGameDifficulty();
        return difficultyKey(di);
    }

    private String difficultyKey(int diffIdx) {
        if (diffIdx == 0) return "bestBoy";
        if (diffIdx == 1) return "bestFat";
        if (diffIdx == 2) return "bestTsar";
        return null;
    }

    private String cupKeyFor(boolean isLoot) {
        int diffIdx = diffIdxFromGameDifficulty();
        return cupKeyFor(isLoot, diffIdx);
    }

    private String cupKeyFor(boolean isLoot, int diffIdx) {
        String d = null;
        if (diffIdx == 0) d = "Boy";
        else if (diffIdx == 1) d = "Fat";
        else if (diffIdx == 2) d = "Tsar";
        if (d == null) return null;
        return (isLoot ? "lootCup" : "survCup") + d;
    }

    private int diffIdxFromGameDifficulty() {
        String name = null;
        // Any failure reading the stored difficulty is ignored, so the check falls back to
        // gameDifficulty. The result is -1 when neither name matches.
        try { name = sm().getLastDifficulty(); } catch (Exception ignored) {}
        int idx = diffIdxOfName(name);
        if (idx >= 0) return idx;
        idx = diffIdxOfName(gameDifficulty);
        return idx;
    }

    private int diffIdxOfName(String d) {
        if (d == null) return -1;
        // Matching uses contains rather than equals, so longer labels that hold the name still
        // map. For example, "沙皇" also matches "沙皇炸弹".
        if (d.contains("小男孩")) return 0;
        if (d.contains("胖子")) return 1;
        if (d.contains("沙皇")) return 2;
        return -1;
    }

    private void pushCups() {
        // Cups are only reported once a positive server id exists. Before that they stay in local
        // storage.
        if (nm().getServerId() <= 0) return;
        NetManager.RecordData rd = buildLocalRecord();
        nm().report(rd, null);
    }

    private void awardCup(boolean isLoot) {
        // With -1 the cup key is null, so only the per-type total is raised and no per-difficulty
        // record changes.
        awardCup(isLoot, -1);
    }

    private void awardCup(boolean isLoot, int difficultyIdx) {
        String type = isLoot ? "loot" : "surv";
        sm().addCups(type, 1);
        String dk = cupKeyFor(isLoot, difficultyIdx);
        if (dk != null) {
            // The per-difficulty record is written as its previous value plus one.
            int prev = sm().getTotalRec(dk);
            sm().bumpTotalRec(dk, prev + 1);
        }
        pushCups();
    }

    // ==================== 杯榜 ====================

    /** 显示杯榜 */
    private void showCupLeaderboard(boolean isLoot) {
        playSound("buttonsfx/in15.mp3", false);
        rankPage = isLoot ? "loot" : "surv";
        clearScreen();
        currentScreen = "leaderboard";
        mainLayout.addView(makeTitle((isLoot ? "拾荒杯榜" : "生存杯榜") + " · " + diffNameOf(rankDiff)));

        int myRank = 0;
        int myCups = 0;
        String me = sm().getUserName();
        // If the user name is null or empty, "我" is used, so the row lookup below matches an entry
        // with that literal name.
        if (me == null || me.isEmpty()) me = "我";
        if (cupRankCache != null) {
            for (int i = 0; i < cupRankCache.size(); i++) {
                NetManager.CupItem it = cupRankCache.get(i);
                if (me.equals(it.username)) {
                    myRank = it.rank;
                    myCups = it.cups;
                    break;
                }
            }
        }
        // A rank of 0 means the user was not found in the cached list. The line then shows "--"
        // and 0 cups.
        if (myRank > 0) {
            mainLayout.addView(makeItem("【我的排名】第 " + myRank + " 名，" + sm().getLevel()
                    + "级，" + titleText() + "，" + me + "，" + myCups + " 个杯"));
        } else {
            mainLayout.addView(makeItem("【我的排名】第 -- 名，" + sm().getLevel()
                    + "级，" + titleText() + "，" + me + "，" + myCups + " 个杯"));
        }

        // An empty list is shown the same as one not yet fetched.
        if (cupRankCache == null || cupRankCache.isEmpty()) {
            mainLayout.addView(makeItem("正在获取排行榜…"));
            mainLayout.addView(makeHint("双击刷新 · 上滑返回选择难度"));
        } else {
            for (int i = 0; i < cupRankCache.size(); i++) {
                NetManager.CupItem it = cupRankCache.get(i);
                mainLayout.addView(makeItem(cupRankLine(it.rank, it.level, it.title, it.username, it.cups)));
            }
            mainLayout.addView(makeHint("双击刷新排行榜 · 上滑返回选择难度"));
        }
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    private String cupRankLine(int rank, int level, String title, String username, int cups) {
        String t = title;
        if (t == null || t.isEmpty()) t = "无称号";
        return "第" + rank + "名，" + level + "级，" + t + "，" + username + "，" + cups + " 个杯";
    }

    private void fetchCupLeaderboard(boolean viewRank, boolean userInitiated) {
        // Only one network request runs at a time. A background refresh quietly drops out while
        // another is in progress.
        if (isNetBusy()) {
            if (userInitiated) speakNormal("正在连接服务器，请稍候");
            return;
        }
        setNetBusy(true);

        if (userInitiated) speakNormal("正在获取排行榜");

        // viewRank true selects the loot board, and false selects the survival board. At most 20
        // rows are requested.
        String type = viewRank ? "loot" : "surv";
        nm().cupLeaderboard(type, 20, rankDiff, new _100000022(userInitiated, viewRank));
    }

    // ==================== 好友系统 ====================

    private void showFriendMenu() {
        showFriendMenu(false);
    }

    private void showFriendMenu(boolean forceFetch) {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "friendmenu";

        mainLayout.addView(makeTitle("好友"));

        // No count is shown until the list has been fetched once.
        String listLabel = friendCache == null
                ? "好友列表"
                : "好友列表（" + friendCache.size() + " / " + friendMaxCache + "）";
        mainLayout.addView(makeItem(listLabel));
        mainLayout.addView(makeItem("添加好友"));
        String reqLabel = (friendIncCache != null && !friendIncCache.isEmpty())
                ? "好友申请（新 " + friendIncCache.size() + "）"
                : "好友申请";
        mainLayout.addView(makeItem(reqLabel));
        mainLayout.addView(makeItem("刷新"));

        if (friendMsgCache != null && !friendMsgCache.isEmpty()) {
            mainLayout.addView(makeNotice("提示：" + friendMsgCache));
        }

        mainLayout.addView(makeHint("双击进入 · 上滑返回主菜单"));

        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();

        // 首次进入或强制刷新时拉取数据
        if (forceFetch || (friendCache == null && friendIncCache == null)) {
            fetchFriendList(false);
            fetchFriendRequests(false);
        }
    }

    private long friendFetchAt = 0L;
    private boolean friendFetchInflight = false;

    private void fetchFriendList(boolean show) {
        long now = System.currentTimeMillis();
        if (friendFetchInflight) {
            if (show) speakNormal("正在连接服务器，请稍候");
            return;
        }
        // The 4-second window applies even when show is true. Only the busy check below is skipped
        // for a user-visible request.
        if (now - friendFetchAt < 4000) return;
        if (isNetBusy() && !show) return;
        friendFetchAt = now;
        friendFetchInflight = true;
        setNetBusy(true);
        nm().friendList(new _100000023(show));
    }

    private void fetchFriendRequests(boolean show) {
        long now = System.currentTimeMillis();
        if (friendFetchInflight) {
            if (show) speakNormal("正在连接服务器，请稍候");
            return;
        }
        if (now - friendFetchAt < 4000) return;
        if (isNetBusy() && !show) return;
        friendFetchAt = now;
        friendFetchInflight = true;
        setNetBusy(true);
        // Both fetches share friendFetchAt and friendFetchInflight. When the two are called back
        // to back, only the first one sends a request, because the second sees the in-flight flag
        // already set.
        nm().friendRequests(new _100000024(show));
    }

    private long friendLastRefreshAt = 0L;

    /**
     * 就地刷新当前好友页面并恢复焦点，800 毫秒内最多一次。
     */
    private void refreshFriendScreen() {
        long now = System.currentTimeMillis();
        // Rebuilding is skipped if the last rebuild was less than 800 ms ago.
        if (now - friendLastRefreshAt < 800) return;
        friendLastRefreshAt = now;

        String prevItem;
        if ("friendmenu".equals(currentScreen)) {
            // The focused text is read before the redraw so that focus can return to the same
            // entry, even if list counts shift its position.
            prevItem = focusTextAt(focusIndex);
            redrawFriendMenuOnly();
            restoreFocusByText(prevItem);
        } else if ("friendlist".equals(currentScreen)) {
            prevItem = focusTextAt(focusIndex);
            showFriendList();
            restoreFocusByText(prevItem);
        } else if ("friendrequests".equals(currentScreen)) {
            prevItem = focusTextAt(focusIndex);
            showFriendRequests();
            restoreFocusByText(prevItem);
        }
    }

    /** 手动刷新防抖：记录最近一次手动刷新时间 */
    private long friendManualRefreshAt = 0L;

    /**
     * 手动刷新好友数据。
     * <p>每 10 秒内最多触发一次；按当前页面决定先请求好友列表还是好友申请。
     */
    private void manualFriendRefresh() {
        long now = System.currentTimeMillis();
        if (now - friendManualRefreshAt < 10000) {
            // Rounds the remaining wait up to whole seconds. For example, 3200 ms after the last
            // refresh, (6800 + 999) / 1000 gives 7.
            long left = (10000 - (now - friendManualRefreshAt) + 999) / 1000;
            speakNormal("刷新太频繁，请 " + left + " 秒后再试");
            return;
        }
        friendManualRefreshAt = now;

        // 重置拉取节流
        friendFetchAt = 0L;
        String screen = currentScreen;

        speakNormal("正在刷新");
        boolean onFriendScreen = screen.equals("friendmenu")
                || screen.equals("friendlist")
                || screen.equals("frienddetail");

        // Since only the first of the two fetch calls below goes out, this order decides which
        // data is requested. Only the list screens and the detail screen get the friend list
        // first.
        if (onFriendScreen) {
            // 好友列表相关页面：先列表，再申请
            fetchFriendList(false);
            fetchFriendRequests(false);
        } else {
            // 其他页面：先申请，再列表
            fetchFriendRequests(false);
            fetchFriendList(false);
        }
    }

}
