package com.e123;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class SurvivalManager {
    private ArrayList<EventData> todayEvents = new ArrayList<>();

    private MainActivity mainActivity;
    private TextManager textManager;
    private Handler mainHandler;
    private LinearLayout mainLayout;
    private Random random = new Random();

    private int currentDay = 1;
    private boolean hasRobbed = false;
    private int lastRobDay = -999;
    private int lastRadioListenDay = -999;
    private int radioTimesFired = 0;
    private boolean doctorRefused = false;

    // 当前选项 / 结局索引
    private int currentOptionIndex = -1;
    private int currentOutcomeIndex = -1;

    private float food = 0, water = 0;

    private HashMap<String, Integer> items = new HashMap<>();
    private ArrayList<String> itemList = new ArrayList<>();
    private int delayedRewardDays = 0;

    private HashMap<String, Person> persons = new HashMap<>();
    private String playerRole = "";
    private String gameDifficulty="";
    private String currentScreen = "survival";
    private int diaryTab = 0;

    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;
    private int diaryFocusIndex = 0;
    private int personMenuFocusIndex = 0;
    private String personMenuRole = null;
    private String selectedPerson=null;
    private int lastStatusFocus = 0;  // 进入个体菜单前记住聚焦行
    private boolean isInPersonMenu = false;
    private String outingPerson = null;
    private String primaryItem = null;
    private String secondaryItem = null;
    private boolean inEditMode = false;
    private String editTarget = "";

    private boolean isOutingGo = true;

    // 准备阶段相关
    private boolean preparingPhase = false;           // 是否正在准备
    private boolean preparingMinTimeElapsed = false;  // 最短准备时间是否已过
    private int preparingSoundCount = 0;               // 准备音效播放次数
    private boolean preparingFinished = false;         // 是否完成准备

    // 事件系统
    private boolean suppressFocusSpeak = false;
    private ArrayList<String> todayRecords = new ArrayList<>();
    private ArrayList<String> deathRecordBuffer = new ArrayList<>(); // 死亡记录缓冲
    private ArrayList<String> cureRecordBuffer  = new ArrayList<>(); // 治愈记录缓冲

    // BGM随机
    private String[] bgmList = {
        "musicsfx/inbgm3.mp3",
        "musicsfx/inbgm4.mp3",
        "musicsfx/inbgm5.mp3",
        "musicsfx/inbgm6.mp3",
        "musicsfx/inbgm7.mp3"
    };
    private int bgmIndex = 0;
    private int customBgmIndex=0;
    private boolean isMusicPlaying = false;

    private ArrayList<String> gghOrder = new ArrayList<>();
    private int gghIndex = 0;
    private ArrayList<String>diaryOrder=new ArrayList<>();
    private int diaryIndex=0;

    // ===== 事件系统 =====
    public class EventOption {
        public String label;
        public String effect;
        public int consume;           // 消耗数量
        public String requireItem;  // 所需物品，空=无需物品
        /**
         * The -1 split keeps empty endings, so an ending slot may be an empty string.
         */
        public String[] endings;  // 结局数组（@@@分隔）
    }

    /**
     * One event, loaded either as "single" (S line plus O option lines) or as "toggle" (yes/no
     * endings).
     */
    public class EventData {
        public String id;
        public String title;
        public String trigger;        // 触发条件
        public String type;           // 类型: "toggle" 或 "single"
        public String[] descriptions; // 描述，可有多段 (@@@分隔)
        public ArrayList<EventOption> options = new ArrayList<>();
        public String buttonLabel;    // 按钮名
        public String requireItem;  // 所需物品，空=无需物品
        public int consume;           // 消耗数量
        public String effect;         // 效果
        public String[] yesEndings;   // toggle类型：YES结局
        public String[] noEndings;    // toggle类型：NO结局
        public String soundFile;      // 音效文件名，空=不播放
        /**
         * -1 means not chosen yet. The army scheduler resets these fields to their starting state
         * before queuing an event again.
         */
        public int descIndex = -1;
        public int selectedOption = -1;
        public int outcomeIndex = -1;
        public boolean confirmed = false;

        public int minDay = 1;           // 最早触发天，默认1（无限制）
        /**
         * This is raised to 99 at load time for non-normal triggers when the count is not given
         * explicitly.
         */
        public int maxTimes = 1;         // 最多触发次数，默认1（只触发一次）
        public boolean maxTimesSet = false; // 是否显式设置了maxTimes（false=用trigger推断）
        public int timesFired = 0;       // 已触发次数
    }

    private ArrayList<EventData> allEvents = new ArrayList<>();
    private ArrayList<EventData> yesterdayEvents = new ArrayList<>(); // 昨日结算事件
    private int todayEventIndex = 0;

    // ===== 蟑螂系统 =====
    private boolean hasCockroach = false;       // 是否已感染蟑螂
    private int cockroachStartDay = -1;         // 感染起始天
    private int cockroachReplicateCount = 0;    // 已触发复制次数
    private boolean caravanVisited = false;     // 商队是否已来访
    private boolean caravanRefused = false;     // 是否拒绝过商队
    private int caravanReturnDay = -1;          // 商队返回天
    private int lastCockroachRepDay = -99;
    private int cockroachRepGapRand = 0;
    private int lastTraderDay=-99;
    private int lastDisasterDay=-99;
    // ===== Flag 变量系统 =====
    private boolean nextOutingNoSick = false;    // 下次外出不感染
    private boolean todayNoSick = false;         // 今日无感染
    private boolean nextOutingMustReturn = false; // 下次外出必定返回
    private boolean radiationMapReturn = false;
    private boolean nextOutingNoInjury = false;  // 下次外出不受伤
    private int occupyTriggerDay = -1;           // 据点占领触发时间
    private int mutantChatNextDay = -1;          // 触须人倾诉下一事件日
    private boolean mutantChatPending = false;   // 次日倾诉待触发
    private boolean daughterMutant = false;      // 女儿已成为触须人
    private boolean stoneBought = false;
    private boolean fatherHasGoneOut = false;
    private boolean daughterHasGoneOut = false;
    private boolean momHasGoneOut = false;
    private boolean sonHasGoneOut = false;
    private boolean birthdayHappened = false;    // 生日事件已触发
    // 种子系统
    private boolean seedPlanted  = false; // 已种植
    private int     seedStartDay = -1;    // 种植起始天
    private boolean seedGrown    = false; // 已收获

    // ===== 外出系统 =====
    private boolean   outingUnlocked    = false; // 是否已解锁外出
    private int       outingSuccessCount = 0;    // 外出成功次数
    // 本次外出状态
    private boolean   outingTracked      = false; // 本次外出是否被跟踪
    private int       outingSickRate     = 0;     // 本次外出感染率
    private int       outingInjuryRate   = 0;     // 本次外出受伤率
    private int        outingStatusIndex  = -1;    // 本次外出状态索引
    private int       outingBaseFailRate = 0;     // 基础失败率
    private int       outingReturnSickRate    = 0; // 返回惩罚：感染%
    private int       outingReturnInjuryRate  = 0; // 返回惩罚：受伤%
    private int       status1Used        = 0;
    private int       status2Used        = 0;
    private int       prepOutingLastDay  = -999;
    private int       lastOutingReturnDay = -999;

    private boolean     pendingUnlockOuting        = false;
    private boolean     nukeFound       = false; // 是否已找到核弹

    // ===== 军队频道 =====
    private boolean armyStarted     = false; // 军队线是否已开启
    private int     armyStartNextDay = 8;   // 第一次发射天（含）
    private int     armyStage       = 0;    // 0=未开启, 1=T1进行中, 2=T2进行中, 3=T3进行中（E080每周）, 4=最终救援(E081)
    private int     armyTaskNextDay = -1;   // 下次发射天
    private int     armyMeetNextDay = -1;   // 下次 E080 发射天
    private int     armyRescueDay   = -1;   // 触发救援天
    private boolean armyRescueTried = false; // 已核对E081
    private boolean armyRescueFake = false;   // 当前E081是否为假剧情
    private int     armyFakeWindowEnd = -1;  // 假剧情可能发生的截止天（救援天+10）
    private int     armyT1Round = 0;         // T1 已完成轮数
    private int     armyT2Round     = 0;    // T2 已完成轮数

    // ===== 兄弟姐妹系统 =====
    private boolean siblingStarted        = false;
    private int     siblingStartNextDay   = 0;     // 首次事件天
    private boolean siblingStartScheduled = false; // 首次事件是否已安排
    private int     siblingStage          = 0;     // 阶段
    private int     siblingNextDay        = -1;    // 下次事件天
    private int     siblingT1Round        = 0;     // T1轮数
    private int     siblingT2Round        = 0;     // T2轮数
    private int     siblingT3Round        = 0;     // T3轮数
    private boolean siblingCancelled      = false; // 该线已取消

    private int     ratFireCount       = 0;
    private int     stoneRewardDays   = 0; // 剩余奖励天数
    private long noticeLockUntil    =0;
    private  int interactLastDay=-999;
    private int interactUsedMask=0;
   private  int banditTrackProb=40;
    private  int banditSpawnDay=-1;
    private boolean banditAtDoor=false;
    private int banditLastHomeEventDay=-99;
    private boolean banditPhase2=false;
    private boolean banditFightShown=false;
    private int banditCapturedCount=0; // 累计捕获强盗数
    private int banditFightDelay=0;
    private int harmonicaUsed        = 0; // 口琴已使用次数
    private boolean banditEndingTriggered = false; // 强盗结局是否已触发过
    private boolean dogGuarded = false; // 狗狗是否在看守
    private boolean mutantGuarded = false; // 触须人是否在看守
    private int     mutantDaughterGuard = 0;
    // ===== 结局系统 =====
    private String  triggeredEnding      = null;   // 当前触发的结局名（null=未结束）
    private int     endingDay            = -1;     // 触发结局的天数
    private boolean gameOverMode         = false;  // 游戏结束模式（只显示结局画面）
    private boolean endingShown          = false;  // 是否已播放结局动画
    private boolean endingEnterPending   = false;  // 结局画面等待确认进入

    // ===== 运行数据统计（用于结局统计）=====
    private int   statEventYes      = 0;
    private int   statEventNo       = 0;
    private float statWaterDrunk    = 0;
    private float statFoodEaten     = 0;
    private int   statOutingSuccess = 0;
   private  int   statOutingFail    = 0;
    private int   statOutingLoot    = 0;
    private int   statDefendWin     = 0;
    private int   statDefendLose    = 0;
    // ===== 狗线系统 =====
    private boolean hadCat            = false; // 是否养过猫
    private boolean hadDog         = false; // 是否领养过狗狗
    private boolean hadDogEver     = false; // 是否曾领养过狗狗
    private int     dogStage          = 0;     // 狗线阶段
    private boolean dogLineActive     = true;  // 狗线是否激活
    private int     dogLastEventDay   = -99;   // 上次完成狗事件的天（冷却用）
    private int     dogNoFeedStreak   = 0;     // 连续未喂天数
    private boolean dogAwaitingReturn = false; // 是否等待狗狗返回
    private int     dogReturnDay      = -1;    // 狗返回天
    private int     dogDailyLastDay   = -99;   // 狗狗日常事件上次执行天
    private boolean robberFired = false;   // 是否已触发强盗事件
    private boolean dogStartFired = false; // 是否已触发狗狗事件
     private String shareText = "";
    private java.util.ArrayList<String> triggeredEndingsList = new java.util.ArrayList<>(); // 本局触发的结局列表
    private java.util.ArrayList<String> daySummary = new java.util.ArrayList<>(); // 当日结算摘要
    private Person banditVictim = null; // 当前受强盗威胁的人
    private boolean banditFightActive = false;
    private ArrayList<String> capturedNames = new ArrayList<>(); // 被捕获的强盗名字

    public SurvivalManager(MainActivity activity, TextManager textManager) {
        this.mainActivity = activity;
        this.textManager = textManager;
        // Work posted through this handler runs on the main (UI) thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        initPersons();
        shuffleBgm();
        shuffleGgh();
        shuffleDiary();
        loadEvents();
    }

    // 加载事件
    private void loadEvents() {
        try {
            InputStream is = mainActivity.getAssets().open("events.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;

            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                // The -1 limit keeps trailing empty fields, so a line ending in "||" still has the
                // field count that the length checks below expect.
                String[] parts = line.split("\\|", -1);
                // Lines with fewer than five fields are skipped whatever their prefix.
                if (parts.length < 5) continue;

                String prefix = parts[0];

                if (prefix.equals("O")) {
                    // 选项行：O|事件id|选项名|所需物品|消耗|效果|结局1@@@结局2@@@...
                    if (parts.length < 7) continue;
                    // An option attaches only to an event already read, so O lines must come after
                    // their event line; an unknown id drops the option silently. With duplicate
                    // ids, the option goes to the first matching event.
                    String eventId = parts[1];
                    EventData event = findEventById(eventId);
                    if (event == null) continue;
                    EventOption opt = new EventOption();
                    opt.label = parts[2];
                    opt.requireItem = parts[3];
                    opt.consume = parseIntSafe(parts[4]);
                    opt.effect = parts[5];
                    // Endings are split on "@@@". A field with no separator gives a single ending.
                    opt.endings = parts[6].split("@@@", -1);
                    if (opt.requireItem == null || opt.requireItem.isEmpty()) {
                        String derived = deriveRequireItemFromEffect(opt.effect);
                        if (derived != null) opt.requireItem = derived;
                    }
                    event.options.add(opt);

                } else {
                    // 事件行：S为单选事件，其余为toggle事件
                    boolean isSingle = prefix.equals("S");
                    if (isSingle) {
                        // S lines need at least six fields. Column 7 sets minDay and column 8 sets
                        // maxTimes.
                        if (parts.length < 6) continue;
                        EventData event = new EventData();
                        event.id = parts[1];
                        event.title = parts[2];
                        event.type = "single";
                        event.trigger = parts[3];
                        event.descriptions = parts[4].split("@@@", -1);
                        event.soundFile = parts.length > 5 ? parts[5] : "";
                        if (parts.length>6&&!parts[6].trim().isEmpty())event.minDay=parseIntSafe(parts[6]);
                        if (parts.length>7&&!parts[7].trim().isEmpty()){event.maxTimes=parseIntSafe(parts[7]);event.maxTimesSet=true;}
                        // Blank, zero, negative or unparsable counts all end up as 1, because
                        // parseIntSafe returns 0 for bad input.
                        if(event.maxTimes<1)event.maxTimes=1;
                        // Without an explicit count, any trigger other than empty or "normal" may
                        // fire up to 99 times.
                        if(!event.maxTimesSet&&event.trigger!=null&&!event.trigger.isEmpty()&&!event.trigger.equals("normal"))event.maxTimes=99;
                        allEvents.add(event);
                    } else {
                        // toggle类型
                        if (parts.length < 9) continue;
                        EventData event = new EventData();
                        // For toggle lines the first field is both the prefix and the event id, so
                        // every field sits one place to the left of the S layout.
                        event.id = parts[0];
                        event.title = parts[1];
                        event.type = "toggle";
                        event.trigger = "normal";
                        event.descriptions = parts[2].split("@@@", -1);
                        event.yesEndings = parts[3].split("@@@", -1);
                        event.noEndings = parts[4].split("@@@", -1);
                        event.buttonLabel = parts[5];
                        event.requireItem = parts[6];
                        event.consume = 0;
                        event.effect = parts[7];
                        event.soundFile = parts.length > 9 ? parts[9] : "";
                        if (parts.length>10&&!parts[10].trim().isEmpty())event.minDay=parseIntSafe(parts[10]);
                        if (parts.length>11&&!parts[11].trim().isEmpty()){event.maxTimes=parseIntSafe(parts[11]);event.maxTimesSet=true;}
                        if(event.maxTimes<1)event.maxTimes=1;
                        // Toggle events always have trigger "normal" here, so their default stays
                        // at one firing unless column 12 sets it.
                        if(!event.maxTimesSet&&event.trigger!=null&&!event.trigger.isEmpty()&&!event.trigger.equals("normal"))event.maxTimes=99;
                        allEvents.add(event);
                    }
                }
            }
            br.close();
        } catch (Exception e) {
        }
    }

    private EventData findEventById(String id) {
        for (EventData e : allEvents) {
            if (e.id.equals(id)) return e;
        }
        return null;
    }

    /**
     * Returns 0 for null, blank, non-numeric or out-of-range input, so callers cannot tell 0 apart
     * from bad data.
     */
    private int parseIntSafe(String s) {
        try { return Integer.parseInt(s.trim()); }
        catch (Exception e) { return 0; }
    }

    // ===== 所需物品解析 =====
    // 从 effect 中的 remove_item:物品 推导所需物品
    private String deriveRequireItemFromEffect(String effect) {
        if (effect == null || effect.isEmpty()) return null;
        // Both ASCII and full-width semicolons and commas separate effect entries. For example,
        // "add_food:2；remove_item:斧头" yields 斧头.
        String[] parts = effect.split("[;,，；]");
        for (int ri = 0; ri < parts.length; ri++) {
            String p = parts[ri].trim();
            if (p.startsWith("remove_item")) {
                // Only the ASCII colon separates name from value. The first remove_item with a
                // non-empty name wins, and any later fields are ignored.
                String[] c = p.split(":");
                if (c.length >= 2 && !c[1].trim().isEmpty()) {
                    return c[1].trim();
                }
            }
        }
        return null;
    }

    private String resolveRequireItem(EventOption opt) {
        if (opt == null) return null;
        if (opt.requireItem != null && !opt.requireItem.isEmpty()) return opt.requireItem;
        return deriveRequireItemFromEffect(opt.effect);
    }

    private String resolveRequireItem(EventData ev) {
        if (ev == null) return null;
        if (ev.requireItem != null && !ev.requireItem.isEmpty()) return ev.requireItem;
        return deriveRequireItemFromEffect(ev.effect);
    }

    private boolean canUseRequire(String requireItem) {
        // A null or empty name means no item is needed.
        if (requireItem == null || requireItem.isEmpty()) return true;
        // Only possession is checked here; the consume count is not compared.
        return getItemCount(requireItem) > 0;
    }

    // 解析ix:前缀选项，返回该选项需要的角色，无则null
    private String ixOptionRole(String effect) {
        if (effect == null || !effect.startsWith("ix:")) return null;
        String[] p = effect.split(":");
        if (p.length < 3) return null;
        String ixCode = p[1];
        int role = parseIntSafe(p[2]);
        if (ixCode.equals("IX_ANTS")) {
            return role == 0 ? "妈妈" : (role == 1 ? "儿子" : null);
        } else if (ixCode.equals("IX_CHORES")) {
            return role == 0 ? "儿子" : (role == 1 ? "妈妈" : null);
        } else if (ixCode.equals("IX_QUARREL")) {
            return role == 0 ? "爸爸" : (role == 1 ? "女儿" : null);
        } else if (ixCode.equals("IX_KIDSFIGHT")) {
            return role == 0 ? "女儿" : (role == 1 ? "儿子" : null);
        } else if (ixCode.equals("IX_FOOD")) {
            return role == 0 ? "儿子" : (role == 1 ? "女儿" : null);
        } else if (ixCode.equals("IX_HARMONICA")) {
            return role == 0 ? "爸爸" : role == 1 ? "妈妈" : role == 2 ? "孩子" : null;
        }
        return null;
    }

    // 返回ix:选项role是否满足（孩子=儿子或女儿其一在即可）
    private boolean isIxRoleUsable(String role) {
        if (role == null) return true;
        // 孩子 is satisfied when either the son or the daughter is present.
        if (role.equals("孩子")) return hasRole("儿子") || hasRole("女儿");
        return hasRole(role);
    }

    // 解析ix:前缀选项需要的物品（IX_PIG→医疗包，IX_BIRTHDAY→跳棋/杀虫剂/医疗包）
    private String ixOptionRequireItem(String effect) {
        if (effect == null || !effect.startsWith("ix:")) return null;
        String[] p = effect.split(":");
        if (p.length < 3) return null;
        String ixCode = p[1];
        int role = parseIntSafe(p[2]);
        if (ixCode.equals("IX_PIG") && role == 0) return "医疗包";
        if (ixCode.equals("IX_BIRTHDAY")) {
            if (role == 0) return "跳棋";
            if (role == 1) return "杀虫剂";
            if (role == 2) return "医疗包";
        }
        if (ixCode.equals("IX_INFECT")) {
            if (role == 0) return "斧头";
            if (role == 1) return "医疗包";
        }
        if (ixCode.equals("IX_HARMONICA")) {
            // 选项 0-2 需要口琴
            if (role <= 2) return "口琴";
        }
        return null;
    }

    private boolean checkOptionUsable(EventOption opt) {
        if (opt == null) return true;
        // ix:选项：先检查所需物品与角色
        if (opt.effect != null && opt.effect.startsWith("ix:")) {
            String needItem = ixOptionRequireItem(opt.effect);
            if (needItem != null && getItemCount(needItem) <= 0) return false;
            // 所需角色不在→此选项不可用
            String needRole = ixOptionRole(opt.effect);
            if (needRole != null && !isIxRoleUsable(needRole)) return false;
        }
        // trade_源物品_目标物品_数量
        if (opt.effect != null && opt.effect.startsWith("trade_")) {
            // Item names cannot contain "_", because the effect is split on it. For example,
            // "trade_水_食物_3" needs at least 3 水.
            String[] tp = opt.effect.split("_");
            if (tp.length >= 3) {
                String fromItem = tp[1];
                String toItem   = tp[2];
                int needQty = 1;          // 默认消耗1个源物品
                if (tp.length >= 4) needQty = parseIntSafe(tp[3]);
                if (needQty < 1) needQty = 1;
                int fromCount = getItemCount(fromItem);
                if (fromCount < needQty) return false;  // 源物品不足
                // 若目标物品==源物品，需多于1个
                if (fromItem.equals(toItem) && getItemCount(fromItem) <= 1) return false;
                // A valid trade returns early, so the option's requireItem and any remove_item in
                // the effect are not checked.
                return true;
            }
            return true;
        }
        return canUseRequire(resolveRequireItem(opt));
    }

    // 获取选项缺少条件的提示文字
    private String getOptionLackInfo(EventOption opt) {
        if (opt == null) return "";
        if (opt.effect != null && opt.effect.startsWith("ix:")) {
            String needItem = ixOptionRequireItem(opt.effect);
            // The needed item is returned whether or not it is held. The text is meaningful only
            // for an option that checkOptionUsable rejected.
            if (needItem != null) return needItem;
            String needRole = ixOptionRole(opt.effect);
            if (needRole != null && !isIxRoleUsable(needRole)) return "可用的人";
        }
        if (opt.effect != null && opt.effect.startsWith("trade_")) {
            String[] tp = opt.effect.split("_");
            if (tp.length >= 3) {
                String fromItem = tp[1];
                int needQty = 1;
                if (tp.length >= 4) needQty = parseIntSafe(tp[3]);
                if (needQty < 1) needQty = 1;
                return needQty+"个"+fromItem;
            }
        }
        // This can return null when the option has no requirement at all.
        return resolveRequireItem(opt);
    }

    // ===== 军队频道 =====

    /** 按军队线阶段安排今日的军队频道事件 */
    private void triggerArmyChannel() {
        if (triggeredEnding != null) return;
        // ---- 未开启：到达开始天后触发 E071 ----
        if (!armyStarted) {
            if (currentDay >= armyStartNextDay) {
                EventData e71 = findEventById("E071");
                // The contains check stops the same event from being queued twice in one day. E071
                // is offered every day from armyStartNextDay until armyStarted is set.
                if (e71 != null && !todayEvents.contains(e71)) {
                    // Per-day choice state is reset before queuing, so answers from an earlier
                    // firing never carry over.
                    e71.timesFired++;
                    e71.selectedOption = -1;
                    e71.confirmed = false;
                    e71.outcomeIndex = -1;
                    e71.descIndex = 0;
                    todayEvents.add(e71);
                }
            }
            return;
        }
        // ---- T1/T2: 有收音机时每10日触发一个任务事件 ----
        if (armyStage == 1 || armyStage == 2) {
            if (getItemCount("收音机") <= 0) {
                // 无收音机：重置下次发射天
                armyTaskNextDay = -1;
                return;
            }
            // The first day with a radio only starts the countdown. The task fires 10 days later,
            // not on that day.
            if (armyTaskNextDay < 0) armyTaskNextDay = currentDay + 10;
            if (currentDay < armyTaskNextDay) return;
            // 按阶段选候选事件
            String[] t1 = {"E073", "E076", "E079"};
            String[] t2 = {"E074", "E075", "E077", "E078"};
            java.util.ArrayList<EventData> pool = new java.util.ArrayList<>();
            if (armyStage == 1) {
                for (int i = 0; i < t1.length; i++) { EventData x = findEventById(t1[i]); if (x != null) pool.add(x); }
            } else {
                for (int i = 0; i < t2.length; i++) { EventData x = findEventById(t2[i]); if (x != null) pool.add(x); }
            }
            EventData sel = null;
            // If none of the candidate ids were loaded, the next day is not advanced, so the check
            // repeats on every later call.
            if (!pool.isEmpty()) sel = pool.get(random.nextInt(pool.size()));
            if (sel != null && !todayEvents.contains(sel)) {
                sel.timesFired++;
                sel.selectedOption = -1;
                sel.confirmed = false;
                sel.outcomeIndex = -1;
                sel.descIndex = 0;
                todayEvents.add(sel);
                // 设定下次发射天
                armyTaskNextDay = currentDay + 10;
            }
            return;
        }
        // ---- T3阶段：每7天触发 E080 ----
        if (armyStage == 3) {
            // The first call in this stage only schedules E080 seven days ahead and queues
            // nothing.
            if (armyMeetNextDay < 0) { armyMeetNextDay = currentDay + 7; return; }
            if (currentDay < armyMeetNextDay) return;
            EventData e80 = findEventById("E080");
            if (e80 != null && !todayEvents.contains(e80)) {
                e80.timesFired++;
                e80.selectedOption = -1;
                e80.confirmed = false;
                e80.outcomeIndex = -1;
                e80.descIndex = 0;
                todayEvents.add(e80);
                // 设定下次发射天
                armyMeetNextDay = currentDay + 7;
            }
            return;
        }
         if (armyStage == 4) {
            if (armyRescueDay < 0) {
                // nextInt(14) gives 0 to 13, so the rescue falls 10 to 23 days later. For example,
                // a call on day 30 gives a day from 40 to 53, and a fake window that ends 10 days
                // after the chosen day.
                armyRescueDay = currentDay + 10 + random.nextInt(14);
                armyFakeWindowEnd = armyRescueDay + 10;
                return;
            }
            if (currentDay < armyRescueDay) return;
            // 50%假剧情：未核对过E081 且 窗口未过
            boolean fakeEvt = false;
            // A fake E081 can occur only before armyRescueTried is set and while the window is
            // open. After the window closes, every E081 is real.
            if (!armyRescueTried && armyFakeWindowEnd > 0 && currentDay <= armyFakeWindowEnd) {
                fakeEvt = random.nextInt(100) < 50;
            }
            // No later rescue day is scheduled here, so E081 is offered on every call from the
            // rescue day on.
            EventData e81 = findEventById("E081");
            if (e81 != null && !todayEvents.contains(e81)) {
                // The fake flag is written only when E081 is actually queued, so a skipped day
                // leaves the previous value in place.
                armyRescueFake = fakeEvt;
                e81.timesFired++;
                e81.selectedOption = -1;
                e81.confirmed = false;
                e81.outcomeIndex = -1;
                e81.descIndex = 0;
                todayEvents.add(e81);
            }
        }
    }

}
