/*
 * Runs a turn-based shelter survival game for a family of four and draws its whole interface as a
 * column of spoken, focus-navigated TextViews. Event definitions are read once from the events.txt
 * asset. Each nextDay call then does the daily work in a fixed order: it sends out and brings back
 * scavengers, settles the choices made on yesterday's events, advances each person's hunger,
 * thirst, sickness, injury and sanity, checks for deaths, and draws new events. That includes the
 * army, sibling, dog, bandit and robber storylines, which the manager schedules itself. Player
 * input arrives through onSingleTap, onDoubleTap, goBack and the focus-move methods. These route
 * on the currentScreen string and on positions in focusItems, so every screen builder and the
 * input handlers must agree on item order. An effect chosen on an event screen is only stored at
 * that moment and is applied on the following nextDay.
 */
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
import java.util.Collections;
import android.graphics.Color;
import android.view.Gravity;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import android.graphics.Typeface;
import java.util.Locale;

/**
 * Holds the complete state of one game in fields rather than in separate model objects, so nearly
 * every method reads or writes shared fields directly. The activity passes itself and a
 * TextManager to the constructor. All screen builders write into mainLayout, so setContainerLayout
 * or showSurvivalScreen must have supplied it before any other screen or the preparation phase
 * runs. All delayed UI work is posted to mainHandler, which is bound to the main looper, so the
 * callbacks run on the UI thread.
 */
public class SurvivalManager {
    /**
     * Holds the events offered on the current day, in display order. Events loaded from the file
     * are shared objects from allEvents, so putting one here also means its per-day selection
     * fields must be reset. nextDay hands this list over to yesterdayEvents whole and replaces it
     * with a new list.
     */
    private ArrayList<EventData> todayEvents = new ArrayList<>();
    private TextManager textManager;
    /**
     * Bound to the main looper so that postDelayed callbacks can touch views safely.
     */
    private Handler mainHandler;
    private LinearLayout mainLayout;
    private Random random = new Random();

    /**
     * Counts from 1. Only nextDay increments it, and most scheduling fields store absolute values
     * of it.
     */
    private int currentDay = 1;
    private boolean hasRobbed = false;
    /**
     * The -999 start values make gaps such as currentDay - lastRadioListenDay large from the first
     * day, so radio triggers that need a gap of 3, 10 or 12 days pass at once. rob_after_20d
     * instead checks that lastRobDay is at least 0 before it uses the gap.
     */
    private int lastRobDay = -999;
    private int lastRadioListenDay = -999;
    /**
     * Counts radio listens and caps them at 8. The radio_chance trigger and the priority boost in
     * triggerDailyEvents both stop once it reaches 8.
     */
    private int radioTimesFired = 0;
    private boolean doctorRefused = false;

    // 当前选项 / 结局索引
    private int currentOptionIndex = -1;
    /**
     * executeEffect copies the event's selectedOption and outcomeIndex into these two fields just
     * before it calls applyEffectCode. Handlers such as card_food, robinhood_open and
     * radiation_give_map read currentOutcomeIndex to reuse the outcome that onDoubleTap rolled
     * when the option was picked, so the ending text and the effect agree. A value of -1 means
     * nothing was rolled, and the handler then rolls by itself.
     */
    private int currentOutcomeIndex = -1;

    /**
     * Stored as floats because each meal or drink takes 0.25. getItemCount truncates them, so 0.75
     * cans count as zero for item checks.
     */
    private float food = 0, water = 0;

    /**
     * Maps an item name to its count. addItem caps every ordinary item at 1, so ownership is
     * effectively a flag. itemList keeps insertion order for display and is kept in step with this
     * map. Every path here that clears items or removes a key also updates itemList.
     */
    private HashMap<String, Integer> items = new HashMap<>();
    private ArrayList<String> itemList = new ArrayList<>();
    /**
     * Countdown for the delayed reward. It is set to 3 by the delayed_hunter_reward effect,
     * lowered in nextDay, and pays 2 cans on the call where it reaches 0.
     */
    private int delayedRewardDays = 0;

    /**
     * Keyed by the four role names. initPersons fills it once, and later code only changes the
     * fields of the Person objects in it, so lookups by role name are always non-null after
     * construction.
     */
    private HashMap<String, Person> persons = new HashMap<>();
    private String playerRole = "";
    private String gameDifficulty="";
    /**
     * The name of the screen now shown. onDoubleTap and goBack branch on it, so each show method
     * sets it before building its views.
     */
    private String currentScreen = "survival";
    /**
     * The diary tab index: 0 record, 1 status, 2 event, 3 outing, 4 end. switchDiaryTab wraps it
     * and enterTabContent dispatches on it.
     */
    private int diaryTab = 0;

    /**
     * Every view the user can step through, in on-screen order. focusIndex points into it. Each
     * show method clears and rebuilds it, so indexes saved across screens, such as
     * lastStatusFocus, must be range-checked before use.
     */
    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;
    /**
     * diaryFocusIndex stores the focus row of the diary menu, which is the tab number plus 1
     * because row 0 is the title. personMenuFocusIndex together with personMenuRole restores the
     * focus row when the same person's menu is opened again.
     */
    private int diaryFocusIndex = 0;
    private int personMenuFocusIndex = 0;
    private String personMenuRole = null;
    private String selectedPerson=null;
    private int lastStatusFocus = 0;  // 进入个体菜单前记住聚焦行
    private boolean isInPersonMenu = false;
    /**
     * Role name of the person being equipped for an outing. It is set when a person is picked on
     * the outing screen and read by the carry-item confirm and selection branches of onDoubleTap.
     */
    private String outingPerson = null;
    private String primaryItem = null;
    private String secondaryItem = null;
    /**
     * inEditMode turns left and right input into volume steps for editTarget, the label of the
     * settings row being adjusted. onDoubleTap and goBack both leave edit mode and rebuild the
     * settings screen.
     */
    private boolean inEditMode = false;
    private String editTarget = "";

    /**
     * The yes/no toggle on the outing screen. When it is false, resolveOutingDispatch returns
     * without sending anyone, even if a person is marked as selected.
     */
    private boolean isOutingGo = true;

    // 准备阶段相关
    private boolean preparingPhase = false;           // 是否正在准备
    /**
     * preparingMinTimeElapsed and preparingSoundCount together decide when the black day-title
     * screen may give way to the survival screen. preparingFinished makes the switch happen once,
     * whichever callback arrives first.
     */
    private boolean preparingMinTimeElapsed = false;  // 最短准备时间是否已过
    private int preparingSoundCount = 0;               // 准备音效播放次数
    private boolean preparingFinished = false;         // 是否完成准备

    // 事件系统
    private boolean suppressFocusSpeak = false;
    /**
     * Lines shown on the record screen for the current day. nextDay clears it first, and effect
     * handlers, outing returns and status texts then append to it during the same call.
     */
    private ArrayList<String> todayRecords = new ArrayList<>();
    /**
     * Deaths collected during nextDay. buildTodayRecords inserts them at the front of
     * todayRecords, so deaths are read before anything else. cureRecordBuffer is appended at the
     * end instead.
     */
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
    /**
     * bgmIndex walks the shuffled bgmList and wraps by reshuffling. customBgmIndex walks the
     * activity's custom track list separately, so switching between the two sources does not reset
     * either position.
     */
    private int bgmIndex = 0;
    private int customBgmIndex=0;
    private boolean isMusicPlaying = false;

    /**
     * A shuffled playlist of five clips with a cursor, refilled by shuffleGgh once the cursor
     * passes the end. diaryOrder and diaryIndex do the same for three diary sounds.
     */
    private ArrayList<String> gghOrder = new ArrayList<>();
    private int gghIndex = 0;
    private ArrayList<String>diaryOrder=new ArrayList<>();
    private int diaryIndex=0;

    // ===== 事件系统 =====
    public class EventOption {
        /**
         * One choice of a single-type event. getOptionLackInfo and checkOptionUsable decide from
         * effect and requireItem whether the option can be picked. applyEffectCode interprets
         * effect, and getEventEnding picks one entry of endings as the narration shown the next
         * day.
         */
        public String label;
        public String effect;
        public int consume;           // 消耗数量
        public String requireItem;  // 所需物品，空=无需物品
        public String[] endings;  // 结局数组（@@@分隔）
    }

    /**
     * One event, either loaded from events.txt or built at runtime for interactions, bandits, dogs
     * and the robber. A toggle event has one on/off button with yes and no endings, and a single
     * event has a list of options. Objects from allEvents are reused each time the event fires, so
     * every path that adds one to todayEvents resets descIndex, selectedOption, confirmed and
     * outcomeIndex.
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
         * descIndex picks the description shown. For toggles, selectedOption is 1 when used and 0
         * when not. For single events it is the option index, and -1 means nothing chosen.
         * outcomeIndex is an ending rolled in advance, or -1.
         */
        public int descIndex = -1;
        public int selectedOption = -1;
        public int outcomeIndex = -1;
        public boolean confirmed = false;

        /**
         * minDay and maxTimes come from the trailing file columns. When maxTimes is not given,
         * loadEvents raises it to 99 for events with a conditional trigger. timesFired counts
         * appearances and keeps counting across days; several scheduled paths increment it without
         * comparing it to maxTimes.
         */
        public int minDay = 1;           // 最早触发天，默认1（无限制）
        public int maxTimes = 1;         // 最多触发次数，默认1（只触发一次）
        public boolean maxTimesSet = false; // 是否显式设置了maxTimes（false=用trigger推断）
        public int timesFired = 0;       // 已触发次数
    }

    /**
     * Every event parsed from events.txt, in file order. findEventById returns the first match,
     * and triggerDailyEvents filters this list each day.
     */
    private ArrayList<EventData> allEvents = new ArrayList<>();
    /**
     * Yesterday's list, settled at the start of the next nextDay by processYesterdayEvents and
     * then cleared.
     */
    private ArrayList<EventData> yesterdayEvents = new ArrayList<>(); // 昨日结算事件
    /**
     * Index of the event shown on the event screen. showEventScreen clamps it into range, and
     * interaction inserts reset it to 0 because they put their event at the front.
     */
    private int todayEventIndex = 0;

    // ===== 蟑螂系统 =====
    private boolean hasCockroach = false;       // 是否已感染蟑螂
    /**
     * cockroachStartDay and cockroachReplicateCount follow an infestation. lastCockroachRepDay
     * plus a random gap of 0 to 4 sets when has_cockroach_after_6_days may fire next. Example:
     * last spread on day 12 with gap 3 gives a threshold of 9 days, so the trigger opens on day
     * 21.
     */
    private int cockroachStartDay = -1;         // 感染起始天
    private int cockroachReplicateCount = 0;    // 已触发复制次数
    private boolean caravanVisited = false;     // 商队是否已来访
    private boolean caravanRefused = false;     // 是否拒绝过商队
    private int caravanReturnDay = -1;          // 商队返回天
    private int lastCockroachRepDay = -99;
    private int cockroachRepGapRand = 0;
    /**
     * lastTraderDay and lastDisasterDay start at -99 so that the 5-day trader spacing and the
     * 10-day disaster spacing in triggerDailyEvents do not block the first occurrence.
     */
    private int lastTraderDay=-99;
    private int lastDisasterDay=-99;
    // ===== Flag 变量系统 =====
    private boolean nextOutingNoSick = false;    // 下次外出不感染
    /**
     * todayNoSick makes sickAll, randomOneSick and randomOneInjured return without effect, and
     * nextDay sets it back to false after yesterday's effects are settled. The nextOuting flags
     * are used up by the next dispatch or return that reads them.
     */
    private boolean todayNoSick = false;         // 今日无感染
    private boolean nextOutingMustReturn = false; // 下次外出必定返回
    private boolean radiationMapReturn = false;
    private boolean nextOutingNoInjury = false;  // 下次外出不受伤
    /**
     * A value above zero schedules the occupy ending for that day. processOutingReturns also skips
     * all returns while it is set.
     */
    private int occupyTriggerDay = -1;           // 据点占领触发时间
    private int mutantChatNextDay = -1;          // 触须人倾诉下一事件日
    /**
     * mutantChatPending stops a second mutant chat from being added on the same day, and nextDay
     * clears it at the start of each day.
     */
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
    /**
     * -1 while nothing is planted. processSeedStage measures days from this value.
     */
    private int     seedStartDay = -1;    // 种植起始天
    private boolean seedGrown    = false; // 已收获

    // ===== 外出系统 =====
    private boolean   outingUnlocked    = false; // 是否已解锁外出
    /**
     * outingUnlocked is copied from pendingUnlockOuting on each nextDay, so an unlock earned from
     * an event lasts one day. outingSuccessCount drives both bandit tracking and the outing status
     * pool.
     */
    private int       outingSuccessCount = 0;    // 外出成功次数
    // 本次外出状态
    private boolean   outingTracked      = false; // 本次外出是否被跟踪
    /**
     * Set only while loot is built at dispatch, by outingItemBonus for the gas mask and the
     * medkit. When above zero they replace the status-based return penalty rates in the person's
     * snapshot.
     */
    private int       outingSickRate     = 0;     // 本次外出感染率
    private int       outingInjuryRate   = 0;     // 本次外出受伤率
    /**
     * outingStatusIndex is today's outside condition, chosen once by pickOutingStatusForToday and
     * reset to -1 in nextDay. The base fail rate and the two return penalty rates are set together
     * with it.
     */
    private int        outingStatusIndex  = -1;    // 本次外出状态索引
    private int       outingBaseFailRate = 0;     // 基础失败率
    private int       outingReturnSickRate    = 0; // 返回惩罚：感染%
    private int       outingReturnInjuryRate  = 0; // 返回惩罚：受伤%
    /**
     * status1Used and status2Used count how many days statuses 0 and 1 were chosen. That caps
     * status 0 at two days and status 1 at one day per game.
     */
    private int       status1Used        = 0;
    private int       status2Used        = 0;
    /**
     * prepOutingLastDay spaces the E066 outing-preparation event at least 3 days apart.
     * lastOutingReturnDay also keeps it away for 2 days after someone returns.
     */
    private int       prepOutingLastDay  = -999;
    private int       lastOutingReturnDay = -999;

    private boolean     pendingUnlockOuting        = false;
    private boolean     nukeFound       = false; // 是否已找到核弹

    // ===== 军队频道 =====
    private boolean armyStarted     = false; // 军队线是否已开启
    /**
     * The first day the army call E071 can be offered. Each refusal moves it 7 days later.
     */
    private int     armyStartNextDay = 8;   // 第一次发射天（含）
    private int     armyStage       = 0;    // 0=未开启, 1=T1进行中, 2=T2进行中, 3=T3进行中（E080每周）, 4=最终救援(E081)
    /**
     * armyTaskNextDay and armyMeetNextDay hold the next offer days for stages 1–2 and stage 3,
     * with -1 meaning not yet scheduled. armyRescueDay and armyFakeWindowEnd are set on the first
     * stage-4 call.
     */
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
    /**
     * siblingStartNextDay stays unused until siblingStartScheduled is true. cancelSiblingLine sets
     * both so that the start day lies beyond any reachable day.
     */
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
    /**
     * A wall-clock time in milliseconds until which updateFocus will not read the focused item
     * aloud, so a notice that was just spoken is not cut off. Every explicit focus move sets it
     * back to 0.
     */
    private long noticeLockUntil    =0;
    private  int interactLastDay=-999;
    /**
     * One bit per row of buildInteractTable. Once a row's bit is set, that interaction is never
     * offered again in this game. interactLastDay spaces interactions at least two days apart.
     */
    private int interactUsedMask=0;
   /**
    * Chance in percent that a successful return gets tracked by bandits. It rises by 10 after each
    * untracked return and drops back to 40 once tracking happens.
    */
   private  int banditTrackProb=40;
    /**
     * banditSpawnDay is the day the bandits arrive, or -1. banditAtDoor turns on the home raids.
     * banditPhase2 is set 8 days after arrival. banditFightDelay holds off raids for a few days
     * after a won fight.
     */
    private  int banditSpawnDay=-1;
    private boolean banditAtDoor=false;
    private int banditLastHomeEventDay=-99;
    private boolean banditPhase2=false;
    private boolean banditFightShown=false;
    /**
     * banditCapturedCount and capturedNames follow family members taken by bandits. A won BD_FIGHT
     * releases them in capture order.
     */
    private int banditCapturedCount=0; // 累计捕获强盗数
    private int banditFightDelay=0;
    /**
     * harmonicaUsed counts harmonica defences. The second use destroys the harmonica.
     */
    private int harmonicaUsed        = 0; // 口琴已使用次数
    private boolean banditEndingTriggered = false; // 强盗结局是否已触发过
    private boolean dogGuarded = false; // 狗狗是否在看守
    private boolean mutantGuarded = false; // 触须人是否在看守
    private int     mutantDaughterGuard = 0;
    // ===== 结局系统 =====
    private String  triggeredEnding      = null;   // 当前触发的结局名（null=未结束）
    /**
     * endingDay is the day the ending was triggered. gameOverMode and endingShown follow the black
     * "end" screen and the final statistics screen. endingEnterPending ignores repeated taps on
     * the enter-ending button during its 2-second delay.
     */
    private int     endingDay            = -1;     // 触发结局的天数
    private boolean gameOverMode         = false;  // 游戏结束模式（只显示结局画面）
    private boolean endingShown          = false;  // 是否已播放结局动画
    private boolean endingEnterPending   = false;  // 结局画面等待确认进入

    // ===== 运行数据统计（用于结局统计）=====
    private int   statEventYes      = 0;
    /**
     * Run totals shown on the ending screen and written by buildRecordSummary. Water and food are
     * floats because eating and drinking use quarter portions.
     */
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
    /**
     * hadDog describes the current dog, while hadDogEver stays true for the ending statistics.
     * dogStage moves 0 → 1 feeding → 2 follow → 3 rescue → 5 living at home. dogLineActive set to
     * false ends the dog line for the game.
     */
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
     /**
      * The text copied to the clipboard from the ending screen, built in showEndingScreen.
      */
     private String shareText = "";
    /**
     * Branch and ending names reached in this game, kept free of duplicates by markBranch and
     * triggerEnding.
     */
    private ArrayList<String> triggeredEndingsList = new ArrayList<>(); // 本局触发的结局列表
    /**
     * One "day N: summary" line per day, appended by recordDaySummary and listed on the ending
     * diary and in the share text.
     */
    private ArrayList<String> daySummary = new ArrayList<>(); // 当日结算摘要
    private Person banditVictim = null; // 当前受强盗威胁的人
    private boolean banditFightActive = false;
    private ArrayList<String> capturedNames = new ArrayList<>(); // 被捕获的强盗名字

    /**
     * The field initializers, including mainActivity = null, run before this body, so the
     * assignment here is the one that remains. mainActivity must be set before loadEvents, which
     * opens the asset file through it. The people must exist before setInitialResources marks who
     * is alive.
     */
    public SurvivalManager(MainActivity activity, TextManager textManager) {
        this.mainActivity = activity;
        this.textManager = textManager;
        this.mainHandler = new Handler(Looper.getMainLooper());
        initPersons();
        shuffleBgm();
        shuffleGgh();
        shuffleDiary();
        loadEvents();
    }

    // 加载事件
    private void loadEvents() {
        // Reads events.txt line by line as UTF-8. A row starting with "O" is an option attached to
        // an earlier event found by id, so option rows must come after their event row. A row
        // starting with "S" is a single event. Any other first column is a toggle event, whose
        // first column is its id. Any exception, including a missing asset, is swallowed, which
        // leaves allEvents holding whatever was parsed before the failure.
        try {
            InputStream is = mainActivity.getAssets().open("events.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;

            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped.
                if (line.isEmpty() || line.startsWith("#")) continue;

                // The -1 limit keeps trailing empty fields, so column positions stay fixed even
                // when the last optional columns are blank.
                String[] parts = line.split("\\|", -1);
                if (parts.length < 5) continue;

                String prefix = parts[0];

                if (prefix.equals("O")) {
                    // 选项行：O|事件id|选项名|所需物品|消耗|效果|结局1@@@结局2@@@...
                    if (parts.length < 7) continue;
                    String eventId = parts[1];
                    EventData event = findEventById(eventId);
                    if (event == null) continue;
                    EventOption opt = new EventOption();
                    opt.label = parts[2];
                    opt.requireItem = parts[3];
                    opt.consume = parseIntSafe(parts[4]);
                    opt.effect = parts[5];
                    opt.endings = parts[6].split("@@@", -1);
                    // An option with no explicit item requirement takes the item from the first
                    // remove_item in its effect. Example: effect "remove_item:斧头" with a blank
                    // column 3 gets requireItem 斧头, so the option is shown as lacking the axe when
                    // none is owned.
                    if (opt.requireItem == null || opt.requireItem.isEmpty()) {
                        String derived = deriveRequireItemFromEffect(opt.effect);
                        if (derived != null) opt.requireItem = derived;
                    }
                    event.options.add(opt);

                } else {
                    // 事件行：S为单选事件，其余为toggle事件
                    boolean isSingle = prefix.equals("S");
                    if (isSingle) {
                        // Single layout:
                        // S|id|title|trigger|descriptions@@@…|sound|minDay|maxTimes. The last two
                        // columns are optional and blank means default.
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
                        // maxTimes is forced to at least 1. If it was not given and the trigger is
                        // anything other than empty or "normal", it becomes 99, so conditional
                        // events can repeat. Example: trigger has_radio with column 7 blank gives
                        // 99.
                        if(event.maxTimes<1)event.maxTimes=1;
                        if(!event.maxTimesSet&&event.trigger!=null&&!event.trigger.isEmpty()&&!event.trigger.equals("normal"))event.maxTimes=99;
                        allEvents.add(event);
                    } else {
                        // toggle类型
                        if (parts.length < 9) continue;
                        EventData event = new EventData();
                        event.id = parts[0];
                        event.title = parts[1];
                        event.type = "toggle";
                        // Toggles are fixed to the "normal" trigger, so the 99 rule below never
                        // applies to them. A toggle without an explicit maxTimes fires once.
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
                        if(!event.maxTimesSet&&event.trigger!=null&&!event.trigger.isEmpty()&&!event.trigger.equals("normal"))event.maxTimes=99;
                        allEvents.add(event);
                    }
                }
            }
            br.close();
        } catch (Exception e) {
        }
    }

    /**
     * Linear search by id that returns the first match, or null when the id is absent.
     */
    private EventData findEventById(String id) {
        for (EventData e : allEvents) {
            if (e.id.equals(id)) return e;
        }
        return null;
    }

    /**
     * Returns 0 for null, empty or non-numeric text. Callers rely on this, so a malformed
     * probability such as "prob:x" gives 0 and never fires.
     */
    private int parseIntSafe(String s) {
        try { return Integer.parseInt(s.trim()); }
        catch (Exception e) { return 0; }
    }

    // ===== 所需物品解析 =====
    // 从 effect 中的 remove_item:物品 推导所需物品
    private String deriveRequireItemFromEffect(String effect) {
        // Splits the effect on ASCII or full-width commas and semicolons and returns the name
        // after the first remove_item: that has one. Example: "add_water:1；remove_item:口琴" returns
        // 口琴. A bare "remove_item" without a name is passed over, and null means no requirement
        // could be derived.
        if (effect == null || effect.isEmpty()) return null;
        String[] parts = effect.split("[;,，；]");
        for (int ri = 0; ri < parts.length; ri++) {
            String p = parts[ri].trim();
            if (p.startsWith("remove_item")) {
                String[] c = p.split(":");
                if (c.length >= 2 && !c[1].trim().isEmpty()) {
                    return c[1].trim();
                }
            }
        }
        return null;
    }

    /**
     * An explicit requireItem wins. Otherwise the requirement is derived from the effect, so
     * options built at runtime with an empty requireItem still pick up remove_item requirements.
     */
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

    /**
     * A null or empty requirement always passes. Otherwise at least one whole unit must be held,
     * which for cans and water means at least 1.0 after truncation.
     */
    private boolean canUseRequire(String requireItem) {
        if (requireItem == null || requireItem.isEmpty()) return true;
        return getItemCount(requireItem) > 0;
    }

    // 解析ix:前缀选项，返回该选项需要的角色，无则null
    private String ixOptionRole(String effect) {
        // Effects look like "ix:CODE:n". This maps the option number n of certain interactions to
        // the role who must be home. "孩子" stands for either child and is resolved by
        // isIxRoleUsable. A null result means no role is needed.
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
        // No role means usable. The child placeholder passes when either the son or the daughter
        // is alive and home, and any other role must itself be alive and home.
        if (role == null) return true;
        if (role.equals("孩子")) return hasRole("儿子") || hasRole("女儿");
        return hasRole(role);
    }

    // 解析ix:前缀选项需要的物品（IX_PIG→医疗包，IX_BIRTHDAY→跳棋/杀虫剂/医疗包）
    private String ixOptionRequireItem(String effect) {
        // Item needed by an interaction option, keyed by code and option number. Example:
        // "ix:IX_BIRTHDAY:1" needs the bug spray, and harmonica options 0–2 need the harmonica.
        // Returns null when nothing is needed.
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

    /**
     * Checks in this order: for ix options, the item and then the role; for trade_ options, the
     * stock of the source item; otherwise the resolved requirement. A trade with three or more
     * parts returns at once, so its requireItem is not looked at. Example: "trade_水_手电筒_2" with
     * 1.75 water gives getItemCount 1, which is below 2, so the option is unusable.
     */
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
                return true;
            }
            return true;
        }
        return canUseRequire(resolveRequireItem(opt));
    }

    // 获取选项缺少条件的提示文字
    private String getOptionLackInfo(EventOption opt) {
        // Builds the text put after "缺少" in labels and notices. For ix options an item name is
        // returned if the option has one, even when the role is the real lack. For trades it
        // returns the needed amount, such as "2个水". Otherwise it returns the resolved requirement,
        // which may be null.
        if (opt == null) return "";
        if (opt.effect != null && opt.effect.startsWith("ix:")) {
            String needItem = ixOptionRequireItem(opt.effect);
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
        return resolveRequireItem(opt);
    }

    // ===== 军队频道 =====

    /** 按军队线阶段安排今日的军队频道事件 */
    private void triggerArmyChannel() {
        // State machine for the army storyline, run each day from triggerDailyEvents. Stage 0
        // offers E071 daily from armyStartNextDay until accepted; army_start_no pushes the day 7
        // later. Stages 1 and 2 need a radio and offer a random task every 10 days, with
        // acceptance advancing the stage. Stage 3 offers E080 weekly. Stage 4 schedules a rescue
        // and then offers E081 every day from that point. Nothing is scheduled once any ending
        // exists.
        if (triggeredEnding != null) return;
        // ---- 未开启：到达开始天后触发 E071 ----
        if (!armyStarted) {
            if (currentDay >= armyStartNextDay) {
                EventData e71 = findEventById("E071");
                if (e71 != null && !todayEvents.contains(e71)) {
                    // The channel increments timesFired directly and never checks maxTimes, so
                    // these events keep coming for as long as their stage lasts.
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
            if (armyTaskNextDay < 0) armyTaskNextDay = currentDay + 10;
            if (currentDay < armyTaskNextDay) return;
            // 按阶段选候选事件
            String[] t1 = {"E073", "E076", "E079"};
            String[] t2 = {"E074", "E075", "E077", "E078"};
            ArrayList<EventData> pool = new ArrayList<>();
            if (armyStage == 1) {
                for (int i = 0; i < t1.length; i++) { EventData x = findEventById(t1[i]); if (x != null) pool.add(x); }
            } else {
                for (int i = 0; i < t2.length; i++) { EventData x = findEventById(t2[i]); if (x != null) pool.add(x); }
            }
            EventData sel = null;
            // One task is picked at random from the stage's pool. If it is already in today's
            // list, the next-day marker stays unchanged and a new pick happens tomorrow.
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
            // army_t2_ok already sets the meeting day, so this scheduling branch runs only when it
            // is still -1. The first call then only schedules and offers nothing.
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
                // nextInt(14) gives 0 to 13, so the rescue lands 10 to 23 days after stage 4
                // begins, and the fake window closes 10 days after that. Example: stage 4 reached
                // on day 50 with a roll of 5 gives rescue day 65 and window end 75.
                armyRescueDay = currentDay + 10 + random.nextInt(14);
                armyFakeWindowEnd = armyRescueDay + 10;
                return;
            }
            if (currentDay < armyRescueDay) return;
            // 50%假剧情：未核对过E081 且 窗口未过
            boolean fakeEvt = false;
            // Until the player has answered E081 once, each offer inside the window has an even
            // chance of being the fake version. armyRescueFake is stored only when the event is
            // actually added, and onDoubleTap reads it to roll outcome 3 or 4.
            if (!armyRescueTried && armyFakeWindowEnd > 0 && currentDay <= armyFakeWindowEnd) {
                fakeEvt = random.nextInt(100) < 50;
            }
            EventData e81 = findEventById("E081");
            if (e81 != null && !todayEvents.contains(e81)) {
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

    // 【核心】大脑类：负责处理所有的游戏规则、事件逻辑和数值计算

    private void cancelSiblingLine() {
        // Ends the sibling storyline for good. siblingStartScheduled is set to true with an
        // unreachable start day, and siblingCancelled makes triggerSiblingChannel return at once.
        // Sibling events already queued for today are also removed. The loop runs backwards so
        // removals do not shift entries that are still to be checked.
        siblingCancelled = true;
        siblingStarted = false;
        siblingStage = 0;
        siblingStartScheduled = true;
        siblingStartNextDay = 999999;
        siblingNextDay = -1;
        siblingT1Round = 0;
        siblingT2Round = 0;
        siblingT3Round = 0;
        for (int i = todayEvents.size()-1; i >= 0; i--) {
            String tid = todayEvents.get(i).id;
            // A cheap prefix filter before the exact id list, because every sibling id starts with
            // E08 or E09.
            if (!(tid.startsWith("E08") || tid.startsWith("E09"))) continue;
            if (tid.equals("E082") || tid.equals("E083") || tid.equals("E084")
                    || tid.equals("E085") || tid.equals("E086") || tid.equals("E087")
                    || tid.equals("E088") || tid.equals("E089") || tid.equals("E090")
                    || tid.equals("E091") || tid.equals("E092")) {
                todayEvents.remove(i);
            }
        }
    }

    /**
     * Not started: the first call picks a start day of 18 to 28, and E082 is offered daily from
     * then until sib_call_yes. A refusal re-arms it 5 to 15 days later. Started: on each due day
     * one event is picked from the current stage's pool of three, and the next due day is set from
     * siblingInterval. This line resets timesFired to 0 instead of counting up.
     */
    private void triggerSiblingChannel() {
        if (triggeredEnding != null) return;
        if (siblingCancelled || hasRobbed) return;
        if (!siblingStarted) {
            if (!siblingStartScheduled) {
                int base = 18 + random.nextInt(11);
                siblingStartNextDay = base;
                siblingStartScheduled = true;
            }
            if (currentDay < siblingStartNextDay) return;
            EventData e82 = findEventById("E082");
            if (e82 != null && !todayEvents.contains(e82)) {
                e82.timesFired = 0;
                e82.selectedOption = -1;
                e82.confirmed = false;
                e82.outcomeIndex = -1;
                e82.descIndex = 0;
                todayEvents.add(e82);
            }
            return;
        }
        // sib_call_yes already sets siblingNextDay, so this branch runs only when it was left at
        // -1. The first pass then only schedules.
        if (siblingNextDay < 0) { siblingNextDay = currentDay + siblingInterval(); return; }
        if (currentDay < siblingNextDay) return;
        String[] targetIds;
        if (siblingStage == 1) targetIds = new String[]{"E083", "E084", "E085"};
        else if (siblingStage == 2) targetIds = new String[]{"E086", "E087", "E088"};
        else if (siblingStage == 3) targetIds = new String[]{"E089", "E090", "E091"};
        else targetIds = new String[]{"E092"};
        ArrayList<EventData> valid = new ArrayList<>();
        for (int i = 0; i < targetIds.length; i++) {
            EventData e = findEventById(targetIds[i]);
            if (e != null) valid.add(e);
        }
        if (valid.isEmpty()) return;
        EventData chosen = valid.get(random.nextInt(valid.size()));
        // If the chosen event is already queued, the method returns without moving siblingNextDay,
        // so the same day's slot is retried on the next call.
        if (todayEvents.contains(chosen)) return;
        chosen.timesFired = 0; chosen.selectedOption = -1; chosen.confirmed = false;
        chosen.outcomeIndex = -1; chosen.descIndex = 0;
        todayEvents.add(chosen);
        siblingNextDay = currentDay + siblingInterval();
    }

    /**
     * Days between sibling events: 7 in stage 1, 10 in stage 4 (the door event) and 8 otherwise.
     * Refusals in applySiblingEffect set their own retry gaps.
     */
    private int siblingInterval() {
        if (siblingStage == 1) return 7;
        if (siblingStage == 4) return 10;
        return 8;
    }

    // 【生成今日事件】随机决定今日触发的事件
    private void triggerDailyEvents() {
        // Builds today's event list in this order: the directed E066, E070 after a nuke find, the
        // army and sibling channels, then a random draw from all other eligible events, then a
        // forced E053 on days 20 to 30. Interactions, bandit, dog and robber events are added
        // later by nextDay, and some of them are put at the front.
        todayEvents.clear();
        todayEventIndex = 0;

        // 基础概率随机事件 — 事件数量：20%概率0，50%概率1，30%概率2
        int r = random.nextInt(10);
        // r from 0 to 9: values 0–1 give no random event (20%), 2–6 give one (50%), 7–9 give two
        // (30%). Days 2 to 4 raise a zero to one, so early days always draw at least one.
        int count = r < 2 ? 0 : (r < 7 ? 1 : 2);
        if (currentDay >= 2 && currentDay <= 4) {
            if (count < 1) count = 1;
        }
        // E066外出求生：距上次触发至少3天 + 距上次回家至少2天 + 有人在家 + 无外出未归
        boolean notOutside = (currentDay - lastOutingReturnDay) >= 2;
        boolean intervalOk = (currentDay - prepOutingLastDay) >= 3 && notOutside;
        if (currentDay >= 2 && intervalOk && anyHomeAlive() && !anyOutingPending()) {
            for (EventData pe : allEvents) {
                // E066 is added without checking maxTimes, and prepOutingLastDay records the day
                // for the spacing rule.
                if (pe.id.equals("E066")) { pe.timesFired++; pe.selectedOption = -1; pe.confirmed = false; pe.outcomeIndex = -1; pe.descIndex = 0; todayEvents.add(pe); prepOutingLastDay = currentDay; break; }
            }
        }
        // E070：找到核弹后触发
        if (nukeFound) {
            for (EventData ne : allEvents) {
                // E070 does check maxTimes, so it stops once its allowance is used even while
                // nukeFound stays true.
                if (ne.id.equals("E070") && ne.timesFired < ne.maxTimes) {
                    ne.timesFired++; ne.selectedOption = -1; ne.confirmed = false; ne.outcomeIndex = -1; ne.descIndex = 0;
                    if (!todayEvents.contains(ne)) todayEvents.add(ne);
                    break;
                }
            }
        }
        triggerArmyChannel();
        triggerSiblingChannel();

        // 筛选所有满足触发条件的事件
        ArrayList<EventData> canTrigger = new ArrayList<>();
        for (EventData event : allEvents) {
            if (event.timesFired >= event.maxTimes) {  // 次数用完就跳过
                continue;
            }
            if (event.id.equals("E066")) continue;  // E066已在上面定向处理
            // Channel events are never drawn at random. Only triggerArmyChannel and
            // triggerSiblingChannel add them.
            if (event.id.equals("E071") || event.id.equals("E073") || event.id.equals("E074") || event.id.equals("E075") || event.id.equals("E076") || event.id.equals("E077") || event.id.equals("E078") || event.id.equals("E079") || event.id.equals("E080") || event.id.equals("E081")) continue;
            if (event.id.equals("E082") || event.id.equals("E083") || event.id.equals("E084") || event.id.equals("E085") || event.id.equals("E086") || event.id.equals("E087") || event.id.equals("E088") || event.id.equals("E089") || event.id.equals("E090") || event.id.equals("E091") || event.id.equals("E092")) continue;

            // 军医拒绝后，E046不再触发
            if (isDoctorEvent(event) && doctorRefused) continue;
            // E053 第20-30天不参与随机抽取（由下方单独加入）
            if (event.id.equals("E053") && currentDay >= 20 && currentDay <= 30) continue;
            // 最早触发天数
            if (currentDay < event.minDay) continue;

            // 商人事件间隔（5天内最多1个商人事件）
            if ((event.id.equals("E035") || event.id.equals("E036"))
                && (currentDay - lastTraderDay) < 5) continue;
            // 灾难事件间隔（10天内不连续触发灾难类）
            if ((event.id.equals("E049") || event.id.equals("E050") || event.id.equals("E051"))
                && (currentDay - lastDisasterDay) < 10) continue;

            // checkTriggerCondition may roll the random generator for prob: triggers, so each
            // eligible event's chance is rolled afresh every day.
            if (checkTriggerCondition(event)) {
                canTrigger.add(event);
            }
        }

        // 洗牌：让事件随机出现
        Collections.shuffle(canTrigger);

        // E053：第20-30天内未触发过则强制加入
        EventData forcedEvent = null;
        // E053 is left out of the draw on days 20 to 30 and forced in here if it has never fired,
        // which guarantees it at least once in that window.
        for (EventData event : allEvents) {
            if (!event.id.equals("E053") || event.timesFired != 0) continue;
            if (currentDay < 20 || currentDay > 30) continue;
            forcedEvent = event;
            break;
        }
        // 收音机提升优先级但不强制
        if (radioTimesFired < 8 && getItemCount("收音机") > 0) {
            int radioInterval = currentDay - lastRadioListenDay;
            if (radioInterval >= 3) {
                int chance = (radioTimesFired >= 3) ? 10 : 20;
                int radioRoll = random.nextInt(100);
                if (radioRoll < chance) {
                    ArrayList<EventData> radioEvents = new ArrayList<>();
                    for (EventData event : canTrigger) {
                        if (isRadioEvent(event)) radioEvents.add(event);
                    }
                    if (!radioEvents.isEmpty()) {
                        EventData bestRadio = radioEvents.get(random.nextInt(radioEvents.size()));
                        canTrigger.remove(bestRadio);
                        canTrigger.add(0, bestRadio);
                    }
                }
            }
        }

        // 收音机事件只取一个
        boolean radioAdded = false;
        // Radio events after the first are skipped but still use up a slot. Example: count 2 with
        // the first two candidates both radio events yields only one event today.
        for (int i = 0; i < count && i < canTrigger.size(); i++) {
            EventData event = canTrigger.get(i);
            if (isRadioEvent(event)) {
                if (radioAdded) continue;
                radioAdded = true;
            }
            event.timesFired++;  // 触发次数+1
            // 随机选择描述
            event.descIndex = random.nextInt(event.descriptions.length);
            event.selectedOption = -1;
            event.confirmed = false;
            event.outcomeIndex = -1;
            // 记录商人/灾难事件的触发天数
            if (event.id.equals("E035") || event.id.equals("E036")) lastTraderDay = currentDay;
            if (event.id.equals("E049") || event.id.equals("E050") || event.id.equals("E051")) lastDisasterDay = currentDay;
            // Trims trader events down to a random subset of trade offers before they are shown.
            randomizeTradeOptions(event);
            if (!todayEvents.contains(event)) {
                todayEvents.add(event);
            }
        }

        // E053强制事件：确保一定触发
        if (forcedEvent != null && !todayEvents.contains(forcedEvent)) {
            forcedEvent.timesFired++;
            forcedEvent.descIndex = random.nextInt(forcedEvent.descriptions.length);
            forcedEvent.selectedOption = -1;
            forcedEvent.confirmed = false;
            forcedEvent.outcomeIndex = -1;
            randomizeTradeOptions(forcedEvent);
            todayEvents.add(forcedEvent);
        }
    }

    // 【触发条件检查】判断事件是否满足触发条件
    // 条件可以是：normal / father_ok / rob_after_20d / cat_after_20_30 等
    private boolean checkTriggerCondition(EventData event) {
        // Empty or "normal" always passes. A trigger containing ";" is an AND of its parts.
        // Example: "has_radio;radio_chance" needs a radio, fewer than 8 listens and a gap of at
        // least 3 days.
        String trigger = event.trigger;
        if (trigger == null || trigger.isEmpty() || trigger.equals("normal")) {
            return true;
        }
        // 支持分号分隔的复合条件（如 has_radio;radio_chance）— AND逻辑判断所有子条件
        if (trigger.contains(";")) {
            String[] parts = trigger.split(";");
            for (int pi = 0; pi < parts.length; pi++) {
                if (!checkSingleTrigger(event, parts[pi].trim())) return false;
            }
            return true;
        }
        return checkSingleTrigger(event, trigger);
    }

    // 单条件触发逻辑 — 根据条件标识符判断是否触发
    private boolean checkSingleTrigger(EventData event, String trigger) {
        // Checks one trigger token. Unknown tokens return true, so a misspelled condition makes
        // the event always eligible. A prob: token draws a new random number on each call. The
        // difficulty tokens compare positions in the fixed order 小男孩, 胖子, 沙皇炸弹.
        if (trigger == null || trigger.isEmpty() || trigger.equals("normal")) return true;
        if (trigger.equals("father_ok")) {
            Person dad = persons.get("爸爸");
            return dad != null && dad.alive && dad.atHome;
        }
        else if (trigger.equals("rob_after_20d")) {
            if (currentDay < 20) return false;
            if (lastRobDay >= 0 && (currentDay - lastRobDay) < 20) return false;
            return true;
        }
        else if (trigger.equals("cat_after_20_30")) {
            return currentDay >= 20 && currentDay <= 30;
        }
        else if (trigger.equals("radio_after_10d")) {
            if (getItemCount("收音机") <= 0) return false;
            return (currentDay - lastRadioListenDay) >= 10;
        }
        else if (trigger.equals("radio_chance")) {
            if (getItemCount("收音机") <= 0) return false;
            if (radioTimesFired >= 8) return false;
            return (currentDay - lastRadioListenDay) >= 3;
        }
        else if (trigger.equals("mystery_after_12d")) {
            if (getItemCount("收音机") <= 0) return false;
            return (currentDay - lastRadioListenDay) >= 12;
        }
        else if (trigger.equals("no_cockroach")) {
            return !hasCockroach;
        }
        else if (trigger.startsWith("has_cockroach_after_6_days")) {
            if (!hasCockroach) return false;
            int threshold = cockroachRepGapRand + 6;
            return (currentDay - lastCockroachRepDay) >= threshold;
        }
        else if (trigger.startsWith("cockroach_replicated_2_times")) {
            return cockroachReplicateCount >= 2;
        }
        // 通用道具触发：has_item:物品名 / no_item:物品名
        if (trigger.startsWith("has_item:")) {
            String itemName = trigger.substring("has_item:".length());
            return getItemCount(itemName) > 0;
        }
        if (trigger.startsWith("no_item:")) {
            String itemName = trigger.substring("no_item:".length());
            return getItemCount(itemName) <= 0;
        }
        if (trigger.equals("has_map")) {
            return getItemCount("地图") > 0;
        }
        if (trigger.equals("no_map")) {
            return getItemCount("地图") <= 0;
        }
        if (trigger.equals("has_radio")) {
            return getItemCount("收音机") > 0;
        }
        if (trigger.equals("no_radio")) {
            return getItemCount("收音机") <= 0;
        }
        if (trigger.equals("caravan_return")) {
            // caravan_return needs the caravan to have been helped and not refused, and its return
            // day must have arrived. caravan_give sets that day 20 to 30 days ahead.
            return !caravanRefused && caravanVisited && caravanReturnDay > 0 && currentDay >= caravanReturnDay;
        }
        if (trigger.equals("nuke_found")) {
            return nukeFound;
        }
        if (trigger.equals("has_shotgun")) {
            return getItemCount("猎枪") > 0;
        }
        // 难度下限：difficulty_at_least:难度名 — 当前难度 >= 该难度等级时触发
        if (trigger.startsWith("difficulty_at_least:")) {
            // Lower bound. Example: difficulty_at_least:胖子 under 沙皇炸弹 compares 2 ≥ 1 and passes. A
            // name missing from the list on either side fails.
            String minDiff = trigger.substring("difficulty_at_least:".length());
            String[] diffs = {"小男孩", "胖子", "沙皇炸弹"};
            int minIdx = -1, curIdx = -1;
            for (int ii = 0; ii < diffs.length; ii++) {
                if (diffs[ii].equals(minDiff)) minIdx = ii;
                if (diffs[ii].equals(gameDifficulty)) curIdx = ii;
            }
            if (minIdx < 0 || curIdx < 0) return false;
            return curIdx >= minIdx;
        }
        // 难度精确匹配：difficulty_only:难度名
        if (trigger.startsWith("difficulty_only:")) {
            String targetDiff = trigger.substring("difficulty_only:".length());
            return targetDiff.equals(gameDifficulty);
        }
        // 难度上限：difficulty:难度名 — 当前难度 <= 该难度等级时触发
        if (trigger.startsWith("difficulty:")) {
            // Upper bound. Example: difficulty:胖子 under 沙皇炸弹 compares 2 ≤ 1 and fails, while 小男孩
            // passes.
            String maxDiff = trigger.substring("difficulty:".length());
            String[] diffs = {"小男孩", "胖子", "沙皇炸弹"};
            int maxIdx = -1, curIdx = -1;
            for (int di = 0; di < diffs.length; di++) {
                if (diffs[di].equals(maxDiff)) maxIdx = di;
                if (diffs[di].equals(gameDifficulty)) curIdx = di;
            }
            if (maxIdx < 0 || curIdx < 0) return false;
            return curIdx <= maxIdx;
        }
        // 概率触发：prob:数字(0-100) — 随机概率决定是否触发
        if (trigger.startsWith("prob:")) {
            // prob:N passes when a roll from 0 to 99 is below N, so prob:25 passes about a quarter
            // of the time and prob:0 never does.
            int probVal = parseIntSafe(trigger.substring("prob:".length()));
            int roll = random.nextInt(100);
            return roll < probVal;
        }
        // 天数后触发：day_after:天数 — 第N天及之后触发
        if (trigger.startsWith("day_after:")) {
            int dayReq = parseIntSafe(trigger.substring("day_after:".length()));
            return currentDay >= dayReq;
        }
        return true;  // 未知条件默认为可以触发
    }

    // 【检查是否是军医事件】用于拒绝军医后退出事件链
    private boolean isDoctorEvent(EventData event) {
        // Once the doctor has been refused, triggerDailyEvents skips E046 for the rest of the
        // game.
        return "E046".equals(event.id);
    }

    // 【根据勾选和选项阶段获取结局文本】toggle走yes/no，single走option.endings
    private String getEventEnding(EventData event) {
        // Toggles take a yes ending only when confirmed with selectedOption 1, and a no ending in
        // every other case, including never touched. If the ending array is exactly as long as the
        // descriptions, the ending is paired with descIndex, otherwise it is random. Example: 3
        // descriptions, 3 yes endings and descIndex 2 give yesEndings[2].
        if (event.type.equals("toggle")) {
            if (event.confirmed && event.selectedOption == 1) {
                if (event.yesEndings != null && event.yesEndings.length != 0) {
                    int idx = (event.yesEndings.length == event.descriptions.length)
                            ? event.descIndex : random.nextInt(event.yesEndings.length);
                    return event.yesEndings[idx];
                }
                return null;
            } else {
                if (event.noEndings != null && event.noEndings.length != 0) {
                    int idx = (event.noEndings.length == event.descriptions.length)
                            ? event.descIndex : random.nextInt(event.noEndings.length);
                    return event.noEndings[idx];
                }
                return null;
            }
        }
        if (event.type.equals("single")) {
            // Single events prefer the ending rolled in advance when it is in range, then fall
            // back to the same pairing-or-random rule. An event left unselected narrates its last
            // option, which is also the option executeEffect applies.
            if (event.selectedOption >= 0 && event.selectedOption < event.options.size()) {
                EventOption opt = event.options.get(event.selectedOption);
                if (opt.endings != null && opt.endings.length != 0) {
                    int oi = (event.outcomeIndex >= 0 && event.outcomeIndex < opt.endings.length)
                            ? event.outcomeIndex
                            : ((opt.endings.length == event.descriptions.length) ? event.descIndex : random.nextInt(opt.endings.length));
                    return opt.endings[oi];
                }
                return null;
            } else if (event.options.size() > 0) {
                EventOption last = event.options.get(event.options.size() - 1);
                if (last.endings != null && last.endings.length != 0) {
                    int v = (last.endings.length == event.descriptions.length) ? event.descIndex : random.nextInt(last.endings.length);
                    return last.endings[v];
                }
                return null;
            }
        }
        return null;
    }

    // 【执行效果】点击确认后，统计选择结果并执行对应的效果代码
    private void executeEffect(EventData event) {
        // Applies one settled event. selectedOption 0 counts as a yes for any type, including a
        // toggle switched back off, while a value above 0 counts as a no and -1 counts as neither.
        // The sound plays only for confirmed events.
        currentOptionIndex = event.selectedOption;
        if (event.selectedOption == 0 || (event.type.equals("toggle") && event.confirmed && event.selectedOption == 1)) {
            statEventYes++;
        } else if (event.selectedOption > 0) {
            statEventNo++;
        }
        currentOutcomeIndex = (event.outcomeIndex >= 0) ? event.outcomeIndex : -1;
        if (event.confirmed && event.soundFile != null && !event.soundFile.isEmpty()) {
            mainActivity.playSoundImportant(event.soundFile);
        }
        if (event.type.equals("toggle")) {
            // A toggle runs its effect only when switched on, with descIndex passed as the choice.
            if (event.confirmed && event.selectedOption == 1) {
                applyEffectCode(event.effect, event.descIndex);
            }
        } else if (event.type.equals("single")) {
            if (event.selectedOption >= 0 && event.selectedOption < event.options.size()) {
                EventOption opt = event.options.get(event.selectedOption);
                // An option with consume 1 uses up one unit of its required item before the effect
                // runs.
                if (opt.consume == 1 && opt.requireItem != null && !opt.requireItem.isEmpty()) {
                    removeItem(opt.requireItem, 1);
                }
                // The choice given to the handler is the outcome rolled in advance if there is
                // one, and otherwise the description index. Interaction events never have an
                // advance roll, so for them it is descIndex.
                applyEffectCode(opt.effect, event.outcomeIndex >= 0 ? event.outcomeIndex : event.descIndex);
            } else if (event.options.size() > 0) {
                EventOption opt = event.options.get(event.options.size() - 1);
                if (opt.consume == 1 && opt.requireItem != null && !opt.requireItem.isEmpty()) {
                    removeItem(opt.requireItem, 1);
                }
                applyEffectCode(opt.effect, event.descIndex);
            }
        }
    }

    private void applyEffectCode(String code) {
        applyEffectCode(code, -1);
    }

    /*
     * 末日生存游戏的核心逻辑管理类
     */
    
    // ========== 基础方法 ==========
    private void applyEffectCode(String effect, int choice) {
        // 自动应用遭遇的 effectCode
        if (effect == null || effect.isEmpty() || effect.equals("none")) return;
        // Central effect dispatcher. The code is split on ":" and the first part picks a handler,
        // with any later parts as parameters. Example: "add_water:3" adds 3 water, a bare
        // "add_water" adds 1, and "add_water:x" adds 0 because parseIntSafe returns 0. The choice
        // argument comes from executeEffect, and many handlers treat a choice outside their range
        // as "roll randomly". The single-line handlers at the end cover robbing, caravans,
        // unlocking outings, the arsenal and nuke, sibling codes, and army transitions that set
        // armyStage and the next offer days. The ix, bd, dog and robber prefixes are passed to
        // dedicated methods.
        String[] parts = effect.split(":");
        String type = parts[0];
        // ===== Effect Handlers =====
        if (type.equals("ix")) {
            // "ix:CODE:n" runs an interaction with option n. choice is passed as the role index,
            // which IX_INFECT uses to find the member named in its description.
            if (parts.length >= 3) {
                String txt = parts[1];
                int v = parseIntSafe(parts[2]);
                applyIxEffect(txt, v, choice);
            }
            return;
        }
        if (type.equals("bd")) {
            if (parts.length >= 3) {
                String txt = parts[1];
                int v = parseIntSafe(parts[2]);
                applyBdEffect(txt, v);
            }
            return;
        }
        if (type.equals("dog")) {
            if (parts.length >= 3) {
                String txt = parts[1];
                int v = parseIntSafe(parts[2]);
                applyDogEffect(txt, v, choice);
            }
            return;
        }
        if (type.equals("robber")) {
            if (parts.length >= 3) {
                String txt = parts[1];
                int v = parseIntSafe(parts[2]);
                applyRobberEffect(txt, v, choice);
            }
            return;
        }

        // Without an advance roll the outcome is 0 in 70% of cases and 3 otherwise. Only outcomes
        // below 3 get the 30% cure roll, so the overall cure chance without an advance roll is 0.7
        // × 0.3 = 21%.
        if (type.equals("photo_cure")) {
            int chance = 30; // 默认30%
            // 结局序号小于3时才有机会治愈疯狂
            int outcome = (currentOutcomeIndex >= 0) ? currentOutcomeIndex : (random.nextInt(100) < 70 ? 0 : 3);
            if (outcome < 3 && random.nextInt(100) < chance) cureAllCrazy();
        }
        else if (type.equals("cure_crazy")) {
            // 默认：按概率清空“疯狂/精神失常”
            int cureChance = (parts.length > 1) ? parseIntSafe(parts[1]) : 30;
            // Each crazy or insane person at home rolls separately against the chance, which
            // defaults to 30. Example: "cure_crazy:50" with two crazy members cures each with
            // probability one half, independently.
            for (Person p : persons.values()) {
                if (p.alive && p.atHome) {
                    if (p.crazyDays > 0 || p.insaneDays > 0) {
                        if (random.nextInt(100) < cureChance) {
                            p.crazyDays = 0; p.insaneDays = 0;
                            removeStatus(p, "疯狂");
                            removeStatus(p, "精神失常");
                            todayRecords.add(textManager.getCrazyCuredText(p.name));
                        }
                    }
                }
            }
        }
        else if (type.equals("add_random_item_or_water")) {
            // 优先加一个未拥有的常见物资，若全有则加水
            String[] pool = new String[]{"防毒面具","手电筒","收音机","斧头","猎枪","子弹","杀虫剂","口琴","扑克牌","跳棋","挂锁","皮包","童子军手册","医疗包"};
            // Gives one random common item the family lacks. When all fourteen are owned, it gives
            // a unit of water instead.
            ArrayList<String> cand = new ArrayList<>();
            for (String x : pool) if (!items.containsKey(x)) cand.add(x);
            if (cand.isEmpty()) { water += 1; todayRecords.add("（+1 水）"); }
            else { addItem(cand.get(random.nextInt(cand.size())), 1); }
        }
        else if (type.equals("remove_cockroach")) {
            // remove_cockroach clears the whole infestation. add_cockroach, handled just below,
            // sets the start and spread markers only when no infestation exists, so a repeated add
            // does not reset the spread timer.
            hasCockroach = false; cockroachReplicateCount = 0; cockroachStartDay = -1; }
        else if (type.equals("add_cockroach")) { if (!hasCockroach) { cockroachStartDay = currentDay; lastCockroachRepDay = currentDay; cockroachRepGapRand = random.nextInt(5);} hasCockroach = true; }
        else if (type.equals("cat_eat_cockroach")) {
            if (hasCockroach) { hasCockroach = false; cockroachReplicateCount = 0; cockroachStartDay = -1; todayRecords.add("（" + textManager.getCatName() + "把蟑螂吃了个精光）"); }
        }
        else if (type.equals("sick_level_all")) {
            // Adds to every member at home directly, without the todayNoSick check that sickAll
            // applies.
            int add = (parts.length > 1) ? parseIntSafe(parts[1]) : 1;
            for (Person p : persons.values()) if (p.alive && p.atHome) p.sickLevel += add;
        }
        else if (type.equals("crazy_or_daughter_mutant")) {
            // 概率“全员疯狂 / 女儿突变”
            int crazyChance = (parts.length > 1) ? parseIntSafe(parts[1]) : 30;
            // choice 0 makes everyone at home crazy and choice 1 makes the daughter a mutant. Any
            // other choice rolls each member against the crazy chance (default 30) and the
            // daughter against the mutant chance (default 70).
            int mutantChance = (parts.length > 2) ? parseIntSafe(parts[2]) : 70;

            if (choice == 0) {
                for (Person p : persons.values()) if (p.alive && p.atHome) { p.crazyDays = 1; }
            } else if (choice == 1) {
                daughterMutant = true;
                todayRecords.add("搞什么鬼！？女儿去睡觉时还很正常，现在她都....突变了！哦，女儿你怎么了？");
            } else {
                for (Person p : persons.values()) if (p.alive && p.atHome) {
                    if (random.nextInt(100) < crazyChance) p.crazyDays = 1;
                }
                if (random.nextInt(100) < mutantChance) {
                    daughterMutant = true;
                    todayRecords.add("搞什么鬼！？女儿去睡觉时还很正常，现在她都....突变了！哦，女儿你怎么了？");
                }
            }
        }
        else if (type.equals("mut_chat_yes")) {
            // 与变异的女儿聊天：随机触发 4选1
            String[] r = new String[]{"hit","med","fine","leave"};
            // Four equally likely results: hit, medkit, fine or leave. If medkit comes up with no
            // medkit owned, a new roll is made among the other three, so leaving becomes a
            // one-in-three chance.
            String out = r[random.nextInt(r.length)];
            if (out.equals("med") && getItemCount("医疗包") <= 0) {
                out = (new String[]{"hit","fine","leave"})[random.nextInt(3)];
            }
            if (out.equals("hit")) {
                randomOneInjured(1);
                todayRecords.add(textManager.ixMutChatHit());
            } else if (out.equals("med")) {
                removeItem("医疗包",1);
                todayRecords.add(textManager.ixMutChatMed());
                todayRecords.add("（-1 医疗包）");
            } else if (out.equals("fine")) {
                todayRecords.add(textManager.ixMutChatFine());
            } else {
                Person d = persons.get("女儿");
                // Leaving is recorded as a death: alive, atHome and isOut are all cleared, and the
                // text goes into the death buffer so it heads the day's records.
                if (d != null) { d.alive = false; d.atHome = false; d.isOut = false; }
                deathRecordBuffer.add(textManager.ixMutChatLeave());
            }
        }
        else if (type.equals("mut_chat_no")) {
            // 拒绝聊天：随机触发 3选1
            int rr = random.nextInt(100);
            // Refusing to talk: below 40 the daughter leaves, 40–57 drives one other member at
            // home crazy (18%), and the rest are fine (42%).
            if (rr < 40) {
                Person d = persons.get("女儿");
                if (d != null) { d.alive = false; d.atHome = false; d.isOut = false; }
                deathRecordBuffer.add(textManager.ixMutChatLeave());
            } else if (rr < 58) {
                // 随机挑一名非女儿的家人，变疯狂
                ArrayList<Person> cand = new ArrayList<>();
                for (Person p : persons.values()) if (p.alive && p.atHome && !p.name.equals("女儿")) cand.add(p);
                if (!cand.isEmpty()) cand.get(random.nextInt(cand.size())).crazyDays = 1;
                todayRecords.add(textManager.ixMutChatCrazy());
            } else {
                todayRecords.add(textManager.ixMutChatFine());
            }
        }
        else if (type.equals("daughter_mutant")) {
            daughterMutant = true;
        }
        else if (type.equals("add_item")) {
            // "add_item:name:n". A missing count means 1, and addItem caps ordinary items at one
            // anyway. Cans and water go to the stock floats.
            if (parts.length >= 2 && !parts[1].isEmpty()) {
                int n = parts.length > 2 ? parseIntSafe(parts[2]) : 1;
                addItem(parts[1], n);
            }
        }
        else if (type.equals("remove_item")) {
            if (parts.length >= 2 && !parts[1].isEmpty()) {
                int n = parts.length > 2 ? parseIntSafe(parts[2]) : 1;
                removeItem(parts[1], n);
            }
        }
        else if (type.equals("add_water")) {
            // Adds straight to the water float and records the amount. The default is 1 when no
            // number is given.
            int n = parts.length > 1 ? parseIntSafe(parts[1]) : 1;
            water += n;
            todayRecords.add("（+" + n + " 水）");
        }
        else if (type.equals("add_food")) {
            int n = parts.length > 1 ? parseIntSafe(parts[1]) : 1;
            food += n;
            todayRecords.add("（+" + n + " 罐头）");
        }
        else if (type.equals("add_random_item")) {
            // Draws from fifteen items, the map included, and does nothing when all are owned. The
            // _2 variant passes a count of 2, but addItem's cap leaves the same stock as a count
            // of 1.
            String[] pool = new String[]{"防毒面具","手电筒","收音机","斧头","猎枪","子弹","杀虫剂","口琴","扑克牌","跳棋","挂锁","皮包","童子军手册","医疗包", "地图"};
            ArrayList<String> cand = new ArrayList<>();
            for (String x : pool) if (!items.containsKey(x)) cand.add(x);
            if (!cand.isEmpty()) addItem(cand.get(random.nextInt(cand.size())), 1);
        }
        else if (type.equals("add_random_item_2")) {
            String[] pool = new String[]{"防毒面具","手电筒","收音机","斧头","猎枪","子弹","杀虫剂","口琴","扑克牌","跳棋","挂锁","皮包","童子军手册","医疗包", "地图"};
            ArrayList<String> cand = new ArrayList<>();
            for (String x : pool) if (!items.containsKey(x)) cand.add(x);
            if (!cand.isEmpty()) addItem(cand.get(random.nextInt(cand.size())), 2);
        }
        else if (type.equals("hunger_all")) {
            int add = (parts.length > 1) ? parseIntSafe(parts[1]) : 1;
            for (Person p : persons.values()) if (p.alive && p.atHome) p.hungerLevel += add;
        }
        else if (type.equals("sick_random_one")) {
            // The member is picked uniformly among those alive and at home. With nobody home
            // nothing happens.
            int add = (parts.length > 1) ? parseIntSafe(parts[1]) : 1;
            ArrayList<Person> cand = new ArrayList<>();
            for (Person p : persons.values()) if (p.alive && p.atHome) cand.add(p);
            if (!cand.isEmpty()) cand.get(random.nextInt(cand.size())).sickLevel += add;
        }
        else if (type.equals("hunger_random_one")) {
            int add = (parts.length > 1) ? parseIntSafe(parts[1]) : 1;
            ArrayList<Person> cand = new ArrayList<>();
            for (Person p : persons.values()) if (p.alive && p.atHome) cand.add(p);
            if (!cand.isEmpty()) cand.get(random.nextInt(cand.size())).hungerLevel += add;
        }
        else if (type.equals("crazy_all")) {
            int add = (parts.length > 1) ? parseIntSafe(parts[1]) : 1;
            for (Person p : persons.values()) if (p.alive && p.atHome) p.crazyDays += add;
        }
        else if (type.equals("mutant_chance")) {
            // A successful roll has the same effect and text as the daughter-mutant branch of
            // crazy_or_daughter_mutant.
            int chance = (parts.length > 1) ? parseIntSafe(parts[1]) : 30;
            if (random.nextInt(100) < chance) {
                // 等同于触发“女儿突变”
                daughterMutant = true;
                todayRecords.add("搞什么鬼！？女儿去睡觉时还很正常，现在她都....突变了！哦，女儿你怎么了？");
            }
        }
        else if (type.equals("delayed_hunter_reward")) {
            // 延迟奖励：3天后
            delayedRewardDays = 3;
        }
        else if (type.equals("dark_door_shotgun")) {
            if (random.nextInt(100) < 50) { water += 2; todayRecords.add("（+2 水）"); }
        }
        else if (type.equals("dark_door_flashlight")) {
            // 4选1：收音机 / 地图 / 猎枪 / 什么也没有；已拥有则换成罐头
            int o = (choice >= 0 && choice <= 3) ? choice : random.nextInt(4);
            // choice 0 to 3 picks radio, map, shotgun or nothing, and an out-of-range choice
            // rolls. An item already owned turns into 2 cans.
            String item = (o == 0) ? "收音机" : (o == 1) ? "地图" : (o == 2) ? "猎枪" : null;
            if (item != null) {
                if (!items.containsKey(item)) addItem(item, 1);
                else { food += 2; todayRecords.add("（+2 罐头）"); }
            }
        }
        else if (type.equals("safe_with_map_open")) {
            // 70% success, split evenly between an unowned item (or 1 can when everything is
            // owned), 1 can and 1 water. The other 30% loses a can, floored at 0.
            if (random.nextInt(100) < 70) {
                int sub = random.nextInt(3);
                if (sub == 0) {
                    String[] pool = new String[]{"防毒面具","手电筒","收音机","斧头","猎枪","子弹","杀虫剂","口琴","扑克牌","跳棋","挂锁","皮包","童子军手册","医疗包","地图"};
                    ArrayList<String> cand = new ArrayList<>();
                    for (String x : pool) if (!items.containsKey(x)) cand.add(x);
                    if (!cand.isEmpty()) addItem(cand.get(random.nextInt(cand.size())), 1);
                    else { food += 1; todayRecords.add("（+1 罐头）"); }
                } else if (sub == 1) { food += 1; todayRecords.add("（+1 罐头）"); }
                else { water += 1; todayRecords.add("（+1 水）"); }
            } else {
                // 失败分支：丢1罐头
                todayRecords.add("这太可怕了！我们刚打开了保险箱，灯光就熄灭了，我们冇几秒钟处于完全黑暗中。当这一切都结束时，我们注意到，一些物资不见了.....真是见鬼了！");
                food = Math.max(0, food - 1);
                todayRecords.add("（-1 罐头）");
            }
        }
        else if (type.equals("stink_hole_find")) {
            // 0：+1罐头；>=1：失去收音机；未选择时随机
            if (choice == 0) { food += 1; todayRecords.add("（+1 罐头）"); }
            else if (choice >= 1) { if (items.containsKey("收音机")) removeItem("收音机", 1); }
            else {
                // Only reached when no choice was passed, which executeEffect does not do for a
                // selected option. An even split between a can and losing the radio.
                int r = random.nextInt(100);
                if (r < 50) { food += 1; todayRecords.add("（+1 罐头）"); }
                else { if (items.containsKey("收音机")) removeItem("收音机", 1); }
            }
        }
        else if (type.equals("crocodile_axe")) {
            // 鳄鱼：拿到物资，但随机1人生病
            addRandomItemOnce();
            // The item comes from addRandomItemOnce and the sickness from randomOneSick, so the
            // sickness is skipped while todayNoSick is set.
            randomOneSick(1);
        }
        else if (type.equals("crocodile_flashlight")) {
            // 鳄鱼：拿到地图或医疗包，但随机1人受伤
            int out = (choice == 0 || choice == 1) ? choice : (random.nextInt(2));
            // The injury happens only when the item is new. If the map or medkit is already owned,
            // the attempt just comes back empty.
            String item = (out == 0) ? "地图" : "医疗包";
            if (!items.containsKey(item)) { addItem(item, 1); randomOneInjured(1); }
            else { todayRecords.add("（空手而归）"); }
        }
        else if (type.equals("pipe_ignore")) {
            sickAll(1);
            if (random.nextInt(100) < 40) {
                daughterMutant = true;
                todayRecords.add("搞什么鬼！？女儿去睡觉时还很正常，现在她都....突变了！哦，女儿你怎么了？");
            }
        }
        else if (type.equals("vent_flashlight")) { randomOneSick(1); }
        else if (type.equals("vent_manual")) { randomOneSick(4); }
        else if (type.equals("find_bullet")) { addItem("子弹", 1); }
        else if (type.equals("trap_success")) { food += 1; todayRecords.add("（+1 罐头）"); }
        else if (type.equals("water_chip")) { if (!items.containsKey("防毒面具")) addItem("防毒面具", 1); }
        else if (type.equals("neighbor_safe")) {
            // Sick for everyone at home (+4), then a radio, or a leather bag when choice is 1,
            // with an owned item turned into 2 cans.
            sickAll(4);
            String item = (choice == 1) ? "皮包" : "收音机";
            if (!items.containsKey(item)) addItem(item, 1);
            else { food += 2; todayRecords.add("（+2 罐头）"); }
        }
else if (type.equals("hunt")) {
            // 狩猎4选1
            clearWeakAll();
            // The outcome comes from choice, 0 to 3, or a roll. currentOptionIndex names the
            // hunter by role order father, mother, son, daughter. Outcome 0 kills that hunter if
            // home, or a random member when the option index is outside 0 to 3. Outcome 1 finds
            // nothing. Outcomes 2 and 3 spend a bullet if one is owned and give 3 cans.
            int o = (choice>=0 && choice<=3) ? choice : random.nextInt(4);
            String p = roleNameByOptionIndex(currentOptionIndex);
            if (o == 0) {
                // 杀死：根据角色给特色死亡话；无角色则随机
                if (p != null) {
                    Person pp = persons.get(p);
                    if (pp != null && pp.alive && pp.atHome) {
                        pp.alive = false;
                        deathRecordBuffer.add(textManager.getHuntDeathText(p));
                    }
                } else {
                    killRandomOne();
                }
            } else if (o == 1) {
                todayRecords.add("（空手而归）");
            } else {
                // 消耗1子弹（若有），+3罐头
                if (items.containsKey("子弹")) removeItem("子弹", 1);
                food += 3;
                todayRecords.add("（+3 罐头）");
            }
        }
else if (type.equals("card_food")) {
            // Uses the advance roll when present, otherwise a coin flip. A loss is floored at 0,
            // so 1.5 cans minus 2 leaves 0.
            int outc = (currentOutcomeIndex >= 0) ? currentOutcomeIndex : (random.nextInt(100) < 50 ? 0 : 1);
            if (outc==0) { food+=2; todayRecords.add("（+2 罐头）"); }
            else { food = Math.max(0, food-2); todayRecords.add("（-2 罐头）"); }
        }
        else if (type.equals("card_water")) {
            int outc = (currentOutcomeIndex >= 0) ? currentOutcomeIndex : (random.nextInt(100) < 50 ? 0 : 1);
            if (outc==0) { water+=2; todayRecords.add("（+2 水）"); }
            else { water = Math.max(0, water-2); todayRecords.add("（-2 水）"); }
        }
        else if (type.equals("ammo_merchant")) {
            // 卖弹药的人：70%收音机（已有则罐头），30%罐头
            if (random.nextInt(100) < 70) {
                if (!items.containsKey("收音机")) addItem("收音机", 1);
                else { food += 1; todayRecords.add("（+1 罐头）"); }
            } else {
                food += 1; todayRecords.add("（+1 罐头）");
            }
        }
        else if (type.equals("shave_axe")) {
            // Without an advance roll there is a 40% chance the father is cut. The injury is added
            // only while he is alive, at home or not.
            int outc = (currentOutcomeIndex >= 0) ? currentOutcomeIndex : (random.nextInt(100) < 60 ? 0 : 1);
            if (outc==1) {
                Person b = persons.get("爸爸");
                if (b != null && b.alive) { b.injuryDays += 1; addStatus(b, "受伤"); todayRecords.add("（爸爸被斧头划伤，受伤了）"); }
            }
        }
        else if (type.equals("sleep_medkit")) {
            // Clears fatigue and weakness for everyone at home. weakDays is the home-day counter,
            // so the 20-day weakness timer starts over.
            for (Person p : persons.values()) if (p.alive && p.atHome) { p.fatigueDays=0; p.weakDays=0; removeStatus(p,"乏力"); }
            todayRecords.add("（全家的疲劳和乏力都好了）");
        }
        else if (type.equals("sleep_none")) {
            // Two independent rolls: 60% adds two fatigue days to everyone home, and 40% adds a
            // day of craziness to everyone home.
            if (random.nextInt(100) < 60) {
                for (Person p : persons.values()) if (p.alive && p.atHome) p.fatigueDays+=2;
                todayRecords.add("（全家感到疲劳）");
            }
            if (random.nextInt(100) < 40) for (Person p : persons.values()) if (p.alive && p.atHome) p.crazyDays+=1;
        }
        else if (type.equals("robinhood_open")) {
            // Outcome 0 robs up to two units of ordinary items. Because counts are capped at 1,
            // each owned item appears once in the candidate list and at most two different items
            // are lost. Outcomes 1 and 2 give a radio or a medkit, or a can when it is already
            // owned. Outcome 3 gives 3 water.
            int outc = (currentOutcomeIndex >= 0) ? currentOutcomeIndex : random.nextInt(4);
            if (outc==0) {
                ArrayList<String> cand = new ArrayList<String>();
                for (String k : items.keySet()) {
                    if (k.equals("罐头") || k.equals("水") || k.equals("猫")) continue;
                    for (int i=0;i<items.get(k);i++) cand.add(k);
                }
                int n = Math.min(2, cand.size());
                if (n==0) { todayRecords.add("（没有什么可抢的）"); }
                else {
                    for (int i=0;i<n;i++) {
                        String it = cand.remove(random.nextInt(cand.size()));
                        removeItem(it, 1);
                        todayRecords.add("（-" + it + "）");
                    }
                }
            } else if (outc==1) {
                if (!items.containsKey("收音机")) addItem("收音机", 1);
                else { food += 1; todayRecords.add("（+1 罐头）"); }
            } else if (outc==2) {
                if (!items.containsKey("医疗包")) addItem("医疗包", 1);
                else { food += 1; todayRecords.add("（+1 罐头）"); }
            } else {
                water += 3; todayRecords.add("（+3 水）");
            }
        }
        else if (type.equals("open_case")) {
            // 开箱：5选1
            int o = (choice>=0 && choice<=4) ? choice : random.nextInt(5);
            // choice 0 to 4, or a roll: a can, a bullet, a bag, a sickness of 5 for one member, or
            // an injury. An item already owned becomes a can.
            if (o==0) { food += 1; todayRecords.add("（+1 罐头）"); }
            else if (o==1) { if (!items.containsKey("子弹")) addItem("子弹", 1); else { food += 1; todayRecords.add("（+1 罐头）"); } }
            else if (o==2) { if (!items.containsKey("皮包")) addItem("皮包", 1); else { food += 1; todayRecords.add("（+1 罐头）"); } }
            else if (o==3) { randomOneSick(5); }
            else { randomOneInjured(1); }
        }
        else if (type.equals("map_search")) {
            // mapSearchReward reads currentOutcomeIndex itself, so the advance roll for this event
            // still applies.
            mapSearchReward();
        }
        else if (type.equals("tank_check")) {
            // Clears weakness for everyone before the check, as every outing-like event does.
            // Failure kills a random member at home and records that the searcher did not return.
            clearWeakAll();
            int outc = (currentOutcomeIndex >= 0) ? currentOutcomeIndex : (random.nextInt(100) < 50 ? 0 : 1);
            if (outc==0) {
                if (!items.containsKey("收音机")) addItem("收音机", 1);
                else { food += 1; todayRecords.add("（+1 罐头）"); }
            } else {
                killRandomOne(); todayRecords.add("（去检查的人没能回来）");
            }
        }
        else if (type.equals("airdrop_out")) {
            // 2 cans and 2 water, then a 50% risk of losing the gas mask if one is owned.
            clearWeakAll();
            food += 2; todayRecords.add("（+2 罐头）");
            water += 2; todayRecords.add("（+2 水）");
            if (items.containsKey("防毒面具") && random.nextInt(100) < 50) removeItem("防毒面具", 1);
        }
        else if (type.equals("harmonica_music")) {
            food += 1; todayRecords.add("（+1 罐头）");
            water += 1; todayRecords.add("（+1 水）");
        }
        else if (type.equals("wolverine_open")) {
            // Ignores choice and rolls three ways: shotgun, axe or 2 water. A shotgun or axe
            // already owned leaves the stock as it was, because of the cap.
            int outc = random.nextInt(3);
            if (outc==0) addItem("猎枪", 1);
            else if (outc==1) addItem("斧头", 1);
            else { water += 2; todayRecords.add("（+2 水）"); }
        }
        else if (type.equals("ammo_merchant_give")) {
            // A coin flip between a radio (2 cans when owned) and 1 can plus 1 water.
            if (random.nextInt(100) < 50) { if (!items.containsKey("收音机")) addItem("收音机",1); else { food+=2; todayRecords.add("（+2 罐头）"); } }
            else { food+=1; todayRecords.add("（+1 罐头）"); water+=1; todayRecords.add("（+1 水）"); }
        }
        else if (type.equals("rat_axe")) {
            todayRecords.add("（成功消灭了突变老鼠）");
        }
        else if (type.equals("rat_shotgun")) {
            // A 50% chance the shotgun blows up. The loss is recorded even when no shotgun is
            // held.
            if (random.nextInt(100) < 50) todayRecords.add("（成功消灭了突变老鼠）");
            else { if (items.containsKey("猎枪")) removeItem("猎枪",1); todayRecords.add("（猎枪炸膛，损失1猎枪）"); }
        }
        else if (type.equals("rat_fail")) { removeItem("罐头",1); todayRecords.add("（-1 罐头）"); }
        else if (type.equals("stone_buy")) { addItem("挂锁",1); stoneBought = true; }
        else if (type.equals("stone_refuse")) { }
        else if (type.equals("mushroom_eat")) {
            // A coin flip: everyone home loses one hunger level (floored at 0), or one random
            // member gets a sickness of 5.
            if (random.nextInt(100) < 50) { for (Person p : persons.values()) if (p.alive && p.atHome) p.hungerLevel = Math.max(0, p.hungerLevel-1); todayRecords.add("（全员缓解一轮饥饿）"); }
            else { randomOneSick(5); todayRecords.add("（随机一人 +5 挂病）"); }
        }
        else if (type.equals("mushroom_refuse")) { }
        else if (type.equals("refugee_water")) { cureAllCrazy(); todayRecords.add("（全员恢复理智）"); }
        else if (type.equals("refugee_food")) { cureAllCrazy(); todayRecords.add("（全员恢复理智）");
            // 老人的礼物（没有收音机/地图时才给）
            if (choice==1) { if (getItemCount("收音机") <= 0) { addItem("收音机", 1); todayRecords.add("（+1 收音机）"); } }
            else if (choice==2) { if (getItemCount("地图") <= 0) { addItem("地图", 1); todayRecords.add("（+1 地图）"); } }
        }
        else if (type.equals("refugee_medkit")) { removeItem("医疗包",1); todayRecords.add("（-1 医疗包）"); cureAllCrazy(); todayRecords.add("（全员恢复理智）"); }
        else if (type.equals("refugee_refuse")) { if (choice==1) robByRefugees(); }
        else if (type.equals("bug_spray_medkit")) {
            // choice 3 sickens one member and any other value gives a medkit. Without a valid
            // choice the default is 0, so the medkit.
            int o = (choice>=0 && choice<=3) ? choice : 0;
            if (o==3) randomOneSick(5);
            else { addItem("医疗包",1); todayRecords.add("（+1 医疗包）"); }
        }
        else if (type.equals("singer_share_water") || type.equals("singer_share_food") || type.equals("singer_share_both")) {
            // - singer_share_both：都给，罐头-1 + 水-1
            // - singer_share_water：只给水，水-1
            // - singer_share_food：只给罐头，罐头-1
            // 无论选什么：40%全员理智 + 收音机（若背包没有）
            if (type.equals("singer_share_both")) {
                // Each share type gives up only what is in stock, so with no water the water share
                // does nothing. The radio and the 40% sanity roll happen whatever was shared.
                if (water > 0) { water -= 1; todayRecords.add("（-1 水）"); }
                if (food > 0) { food -= 1; todayRecords.add("（-1 罐头）"); }
            } else if (type.equals("singer_share_water")) {
                if (water > 0) { water -= 1; todayRecords.add("（-1 水）"); }
            } else {
                if (food > 0) { food -= 1; todayRecords.add("（-1 罐头）"); }
            }
            if (random.nextInt(100) < 40) cureAllCrazy();
            if (!items.containsKey("收音机")) addItem("收音机", 1);
            todayRecords.add("（+1 收音机）");
        }
        // ===== 灾害：选择要保住的物品 =====
        else if (type.equals("earthquake_flashlight")) {
            // Natural disasters destroy one of each listed item, skipping the one the player chose
            // to save. The "_none" variants save nothing.
            disasterLoss(new String[]{"收音机","防毒面具"}, "手电筒");
        }
        else if (type.equals("earthquake_radio")) {
            disasterLoss(new String[]{"手电筒","防毒面具"}, "收音机");
        }
        else if (type.equals("earthquake_gasmask")) {
            disasterLoss(new String[]{"手电筒","收音机"}, "防毒面具");
        }
        else if (type.equals("earthquake_none")) {
            disasterLoss(new String[]{"手电筒","收音机","防毒面具"}, null);
        }
        else if (type.equals("fire_radio")) {
            disasterLoss(new String[]{"收音机","童子军手册","医疗包"}, "收音机");
        }
        else if (type.equals("fire_manual")) {
            disasterLoss(new String[]{"收音机","童子军手册","医疗包"}, "童子军手册");
        }
        else if (type.equals("fire_medkit")) {
            disasterLoss(new String[]{"收音机","童子军手册","医疗包"}, "医疗包");
        }
        else if (type.equals("fire_none")) {
            disasterLoss(new String[]{"收音机","童子军手册","医疗包"}, null);
        }
        else if (type.equals("flood_radio")) {
            disasterLoss(new String[]{"收音机","地图","扑克牌"}, "收音机");
        }
        else if (type.equals("flood_map")) {
            disasterLoss(new String[]{"收音机","地图","扑克牌"}, "地图");
        }
        else if (type.equals("flood_poker")) {
            disasterLoss(new String[]{"收音机","地图","扑克牌"}, "扑克牌");
        }
        else if (type.equals("flood_none")) {
            disasterLoss(new String[]{"收音机","地图","扑克牌"}, null);
        }
        else if (type.equals("radio_random")) {
            // Every listen moves lastRadioListenDay and radioTimesFired, which resets the 3-, 10-
            // and 12-day radio gaps and counts toward the cap of 8.
            lastRadioListenDay = currentDay; radioTimesFired++;
            if (random.nextInt(100) < 30) randomOneSick(1);
        }
        else if (type.equals("radio_noise")) {
            lastRadioListenDay = currentDay; radioTimesFired++;
            if (random.nextInt(100) < 30) randomOneSick(1);
        }
        else if (type.equals("radio_conspiracy")) { lastRadioListenDay = currentDay; radioTimesFired++; }
        else if (type.equals("radio_gun")) { lastRadioListenDay = currentDay; radioTimesFired++; if (!items.containsKey("子弹")) addItem("子弹",1); else { food+=1; todayRecords.add("（+1 罐头）"); } }
        else if (type.equals("radio_crate")) { lastRadioListenDay = currentDay; radioTimesFired++; water+=2; todayRecords.add("（+2 水）"); food+=1; todayRecords.add("（+1 罐头）"); }
        else if (type.equals("radio_scout")) { lastRadioListenDay = currentDay; radioTimesFired++; nextOutingMustReturn = true; todayRecords.add("（侦察兵指引了安全路线：下次外出必定安全返回）"); }
        else if (type.equals("radio_gov")) { lastRadioListenDay = currentDay; radioTimesFired++; nextOutingNoInjury = true; todayRecords.add("（政府公告提醒了危险区域：下次外出不会受伤）"); }
        else if (type.equals("radio_boom")) { lastRadioListenDay = currentDay; radioTimesFired++; removeItem("收音机", 1); }
        else if (type.equals("radio_skip")) {
            // 先不听
            todayRecords.add(textManager.radioSkip());
        }
        else if (type.equals("radio_not_listen")) { lastRadioListenDay = currentDay; }
        else if (type.equals("radiation_give_map")) {
            // 结局序号非0时失去地图
            boolean loseMap = (currentOutcomeIndex != 0);
            // onDoubleTap rolls outcome 0 with 20% for this option, so the map is kept in one case
            // out of five. Either way the next outing returns safely and is free of sickness.
            if (loseMap) {
                if (items.containsKey("地图")) { removeItem("地图", 1); todayRecords.add("（-地图）"); }
            } else {
                todayRecords.add("（地图未损耗）");
            }
            nextOutingNoSick = true; radiationMapReturn = true;
            todayRecords.add("（下次外出的人会安全返回，且不会生病）");
        }
        else if (type.equals("radiation_refuse")) { todayRecords.add("（拒绝了辐射研究员）"); }
        else if (type.equals("cat_buy")) {
            // Taking the cat ends the dog line. A dog already living at home (stage 5) is driven
            // off, with its guard flag cleared. The dog item is not removed here.
            addItem("猫", 1); hadCat = true; cureAllCrazy();
            todayRecords.add("（有了猫的陪伴，全家恢复理智）");
            if (dogStage == 5 && dogLineActive) {
                dogLineActive = false; dogStage = 0; hadDog = false; dogGuarded = false;
                todayRecords.add(textManager.dogChasedByCat());
            } else if (dogLineActive) {
                dogLineActive = false; dogStage = 0;
            }
        }
        else if (type.equals("cat_refuse")) { }
        else if (type.equals("cat_feed")) { }
        else if (type.equals("cat_nofeed")) {
            // Ignoring the cat: 0–29 scratches one member, 30–54 spills a water, 55–79 steals a
            // can, and 80–99 does nothing.
            int r = random.nextInt(100);
            if (r < 30) { randomOneSick(2); todayRecords.add("（" + textManager.getCatName() + "恼怒抓伤了我们）"); }
            else if (r < 55) { removeItem("水",1); todayRecords.add("（" + textManager.getCatName() + "打翻了水）"); }
            else if (r < 80) { removeItem("罐头",1); todayRecords.add("（" + textManager.getCatName() + "偷吃了罐头）"); }
            else { todayRecords.add("（" + textManager.getCatName() + "饿着肚子，什么也没发生）"); }
        }
        else if (type.equals("cat_hunt")) { if (random.nextInt(100) < 50) { food += 1; todayRecords.add("（+1 罐头）"); } }
        else if (type.equals("cat_find_spray")) { addItem("杀虫剂",1); }
        else if (type.equals("cat_find_bullet")) { addItem("子弹",1); }
        else if (type.equals("cat_find_map")) { addItem("地图",1); }
        else if (type.equals("allergy_medkit")) { }
        else if (type.equals("rob_old_food")) { doRobAttempt(); }
        else if (type.equals("rob_school_food")) { doRobAttempt(); }
        else if (type.equals("rob_neighbor_food")) { doRobAttempt(); }
        else if (type.startsWith("trade_")) { handleTrade(type); }
        else if (type.equals("spider_manual")) { if (random.nextBoolean()) { water+=1; todayRecords.add("（+1 水）"); } else { food+=1; todayRecords.add("（+1 罐头）"); } }
        else if (type.equals("spider_spray")) { if (random.nextBoolean()) { water+=1; todayRecords.add("（+1 水）"); } else { food+=1; todayRecords.add("（+1 罐头）"); } }
        else if (type.equals("spider_medkit")) { }
        else if (type.equals("spider_none")) { if (random.nextInt(100)<30) sickAll(2); }
        else if (type.equals("bath_bullet")) { if (!todayNoSick) for (Person p : persons.values()) if (p.alive && p.atHome && p.sickLevel > 2) p.sickLevel = 2; todayRecords.add("（全家清洁，生病降为2层）"); }
        else if (type.equals("bath_spray")) { if (!todayNoSick) for (Person p : persons.values()) if (p.alive && p.atHome && p.sickLevel > 2) p.sickLevel = 2; todayRecords.add("（全家清洁，生病降为2层）"); }
        else if (type.equals("bath_gasmask")) { if (!todayNoSick) for (Person p : persons.values()) if (p.alive && p.atHome && p.sickLevel > 2) p.sickLevel = 2; todayRecords.add("（全家清洁，生病降为2层）"); }
        else if (type.equals("bath_none")) { sickAll(5); }
        else if (type.equals("bag_yes")) { removeItem("皮包", 1); addRandomItemOnce(); }
        else if (type.equals("bag_no")) {}
        else if (type.equals("noise_none")) { if (random.nextInt(100) < 40) crazyAll(); }
        else if (type.equals("noise_poker") || type.equals("noise_checkers")) {}
        else if (type.equals("repair_radio")) { if (random.nextInt(100) < 50) { todayRecords.add("（修好了收音机）"); addItem("收音机", 1); } else { todayRecords.add("（收音机没修好，报废了）"); } }
        else if (type.equals("repair_refuse")) {}
        else if (type.equals("doctor_water")) { for (Person p : persons.values()) if (p.alive && p.atHome) { p.sickLevel=0; p.injuryDays=0; p.painDays=0; removeStatus(p,"不适"); removeStatus(p,"生病"); removeStatus(p,"受伤"); removeStatus(p,"痛苦"); } }
        else if (type.equals("doctor_refuse")) { doctorRefused = true; }
        else if (type.equals("refugee_give")) { cureAllCrazy(); }
        else if (type.equals("hurt_protect")) { nextOutingMustReturn = true; todayRecords.add("（下趟探险必定回家）"); }
        else if (type.equals("hurt_repel")) { mutantGuarded = true; todayRecords.add("（下次土匪来袭将自动击退）"); }
        else if (type.equals("exp_map")) { clearWeakAll(); if (random.nextInt(100) < 70) { int r = random.nextInt(100); if (r < 34) addItem("手电筒", 1); else if (r < 67) addItem("收音机", 1); else addItem("子弹", 1); } }
        else if (type.equals("exp_map_no")) {}
        else if (type.equals("space_water")) { if (random.nextInt(100) < 20) { cureAllCrazy(); todayRecords.add("（全家恢复理智）"); } }
        else if (type.equals("space_food")) { if (random.nextInt(100) < 20) { cureAllCrazy(); todayRecords.add("（全家恢复理智）"); } }
        else if (type.equals("space_refuse")) {}
        else if (type.equals("signal_respond")) { todayRecords.add("（回应了求救信号）"); }
        else if (type.equals("signal_ignore")) {}
        else if (type.equals("tune_radio")) { lastRadioListenDay = currentDay; if (random.nextInt(100) < 40) cureAllCrazy(); todayRecords.add("（调到陌生频段）"); }
        else if (type.equals("tune_no")) {}
        else if (type.equals("did_apartment_yes")) { clearWeakAll(); food += 2; todayRecords.add("（+2 罐头）"); }
        else if (type.equals("did_apartment_no")) {}
        else if (type.equals("allergy_wait")) { if (random.nextInt(100) < 50) randomOneSick(2); }
        else if (type.equals("allergy_refuse")) { if (random.nextInt(100) < 50) randomOneSick(2); }
        else if (type.equals("dead_rat")) { todayRecords.add("（死老鼠）"); }
        else if (type.equals("rob_refuse")) { if (random.nextInt(100) < 50) { cureAllCrazy(); todayRecords.add("（全员恢复理智）"); } if (hasRobbed && random.nextInt(100) < 30) randomOneSick(5); }
        else if (type.equals("rob_success_water")) { water += 4; todayRecords.add("（+4 水）"); }
        else if (type.equals("rob_success_food")) { food += 4; todayRecords.add("（+4 罐头）"); }
        else if (type.equals("rob_success_item")) { addRandomItemOnce(); }
        else if (type.equals("rob_fail")) {}
        else if (type.equals("caravan_give")) { String given = pickRandomOwnedItem(); if (given != null) { removeItem(given, 1); todayRecords.add("（-" + given + "）"); } caravanVisited = true; caravanRefused = false; caravanReturnDay = currentDay + 20 + random.nextInt(11); }
        else if (type.equals("caravan_refuse")) { caravanRefused = true; caravanVisited = false; }
        else if (type.equals("caravan_reward")) { water += 2; todayRecords.add("（+2 水）"); food += 2; todayRecords.add("（+2 罐头）"); for (int i=0;i<2;i++){ String pick = pickUnownedItem(); if (pick != null) { addItem(pick, 1); todayRecords.add("（+"+pick+"）"); } } caravanVisited = false; caravanReturnDay = -1; }
        else if (type.equals("unlock_outing")) { pendingUnlockOuting = true; }
        else if (type.equals("prep_outing_no")) {}
        else if (type.equals("arsenal_visit")) { int outc = (currentOutcomeIndex >= 0) ? currentOutcomeIndex : random.nextInt(5); if (outc == 0) { if (!items.containsKey("猎枪")) { addItem("猎枪", 1); todayRecords.add("（+1 猎枪）"); } else { addItem("子弹", 1); todayRecords.add("（+1 子弹）"); } } else if (outc == 1) { addItem("子弹", 1); todayRecords.add("（+1 子弹）"); } else if (outc == 2) { if (!items.containsKey("童子军手册")) { addItem("童子军手册", 1); todayRecords.add("（+1 童子军手册）"); } else { addItem("医疗包", 1); todayRecords.add("（+1 医疗包）"); } } else if (outc == 3) { addItem("医疗包", 1); todayRecords.add("（+1 医疗包）"); } else { nukeFound = true; todayRecords.add("（发现了核弹头，等明天再仔细检查）"); } }
        else if (type.equals("nuke_check")) { int outc = (currentOutcomeIndex >= 0) ? currentOutcomeIndex : 0; if (outc == 1) { water += 2; todayRecords.add("（+2 水）"); food += 2; todayRecords.add("（+2 罐头）"); String pick3 = pickUnownedItem(); if (pick3 != null) { addItem(pick3, 1); todayRecords.add("（+"+pick3+"）"); } } else if (outc == 2) { for (Person p : persons.values()) if (p.alive && p.atHome) { if (p.painDays>0) p.painDays=0; p.injuryDays=1; p.sickLevel += 5; } todayRecords.add("（全家受伤，挂病 +5）"); } nukeFound=false; }
        else if (type.startsWith("sib_")) { applySiblingEffect(type); }
        else if (type.equals("army_start_ok")) { armyStarted = true; armyStage = 1; markBranch("军方"); armyTaskNextDay = -1; }
        else if (type.equals("army_start_no")) { armyStartNextDay = currentDay + 7; }
        else if (type.equals("army_t1_ok")) { armyStage = 2; armyTaskNextDay = -1; }
        else if (type.equals("army_t1_no")) { armyTaskNextDay = currentDay + 10; }
        else if (type.equals("army_t2_ok")) { armyStage = 3; armyMeetNextDay = currentDay + 7; }
        else if (type.equals("army_t2_no")) { armyTaskNextDay = currentDay + 10; }
        else if (type.equals("army_meet_ok")) { armyStage = 4; armyRescueDay = -1; }
        else if (type.equals("army_meet_no")) { armyMeetNextDay = currentDay + 7; }
        else if (type.equals("army_rescue_open")) { int outc = (currentOutcomeIndex >= 0) ? currentOutcomeIndex : 0; if (armyRescueFake) { if (outc == 4) { water = 0; todayRecords.add("（所有水被抢光）"); food = 0; todayRecords.add("（所有罐头被抢光）"); items.clear(); itemList.clear(); todayRecords.add("（所有物资被抢光）"); triggerEnding("BANDIT"); } else { triggerEnding("BANDIT"); } } else { triggerEnding("MILITARY"); } armyRescueTried = true; }
        else if (type.equals("army_rescue_no")) { armyRescueTried = true; armyRescueDay = -1; armyFakeWindowEnd = -1; }
    }

	/**
	 * Sibling storyline transitions. Accepting the call starts stage 1 and records the branch.
	 * Accepting any task moves up one stage through goSiblingStage. Refusing a task delays the
	 * next offer by 7 days in stage 1 and 8 days in stages 2 and 3. Opening the door at the final
	 * stage triggers the SIBLING ending, and refusing it retries in 10 days.
	 */
	private void applySiblingEffect(String code) {
		if (code.equals("sib_call_yes")) {
			siblingStarted = true;
			markBranch("兄妹");
			siblingStage = 1;
			siblingT1Round = 0;
			siblingNextDay = currentDay + 7;

		} else if (code.equals("sib_call_no")) {
			// 拒绝：30% 随机一名在家成员发疯
			if (random.nextInt(100) < 30) {
				ArrayList<Person> cand = new ArrayList<>();
				for (Person x : persons.values()) {
					if (!x.alive || !x.atHome)
						continue;
					if (x.crazyDays > 0 || x.insaneDays > 0)
						continue; // 已发疯不重复
					cand.add(x);
				}
				if (!cand.isEmpty()) {
					Person c = cand.get(random.nextInt(cand.size()));
					c.crazyDays = 1;
					todayRecords.add("（" + c.name + " 发疯）");
				}
			}
			// 5-15天后可再次触发
			siblingStartNextDay = currentDay + 5 + random.nextInt(11);

		} else if (code.equals("sib_t1_rescue_bro") || code.equals("sib_t1_rescue_sis")) {
			goSiblingStage(2);

		} else if (code.equals("sib_t1_rescue_no")) {
			siblingNextDay = currentDay + 7;

		} else if (code.equals("sib_t1_share_ok") || code.equals("sib_t1_meet_ok")) {
			goSiblingStage(2);

		} else if (code.equals("sib_t1_share_no") || code.equals("sib_t1_meet_no")) {
			siblingNextDay = currentDay + 7;

		} else if (code.equals("sib_t2_axe_ok") || code.equals("sib_t2_map_ok") || code.equals("sib_t2_med_ok")) {
			goSiblingStage(3);

		} else if (code.equals("sib_t2_axe_no") || code.equals("sib_t2_map_no") || code.equals("sib_t2_med_no")) {
			siblingNextDay = currentDay + 8;

		} else if (code.equals("sib_t3_roach_ok") || code.equals("sib_t3_toy_ok") || code.equals("sib_t3_book_ok")) {
			goSiblingStage(4);

		} else if (code.equals("sib_t3_roach_no") || code.equals("sib_t3_toy_no") || code.equals("sib_t3_book_no")) {
			siblingNextDay = currentDay + 8;

		} else if (code.equals("sib_door_open")) {
			triggerEnding("SIBLING"); // 兄妹结局
		} else if (code.equals("sib_door_no")) {
			siblingNextDay = currentDay + 10;
		}
	}

	/**
	 * Only stages 2 and 3 have round counters to reset. The next offer day always comes from the
	 * new stage's interval.
	 */
	private void goSiblingStage(int s) {
		siblingStage = s;
		if (s == 2)
			siblingT2Round = 0;
		if (s == 3)
			siblingT3Round = 0;
		siblingNextDay = currentDay + siblingInterval();
	}

	/**
	 * Picks uniformly among the fifteen items not yet held. Nothing happens when all are owned.
	 */
	private void addRandomItemOnce() {
		// 从尚未拥有的道具中随机给一件
		String[] pool = { "防毒面具", "手电筒", "收音机", "斧头", "猎枪", "子弹", "杀虫剂", "口琴", "扑克牌", "跳棋", "挂锁", "皮包",
				"童子军手册", "医疗包", "地图" };
		ArrayList<String> c = new ArrayList<>();
		for (String s : pool)
			if (!items.containsKey(s))
				c.add(s);
		if (!c.isEmpty())
			addItem(c.get(random.nextInt(c.size())), 1);
	}

	/**
	 * Touches only members who are actually crazy or insane, and adds a cure line for each.
	 * cureAllCrazySimple and cureAllCrazyNoText reset everyone at home without writing any text.
	 */
	private void cureAllCrazy() {
		for (Person p : persons.values()) {
			if (p.alive && p.atHome && (p.crazyDays > 0 || p.insaneDays > 0)) {
				p.crazyDays = 0;
				p.insaneDays = 0;
				removeStatus(p, "疯狂");
				removeStatus(p, "精神失常");
				todayRecords.add(textManager.getCrazyCuredText(p.name));
			}
		}
	}

	/**
	 * "trade_give_take_n": gives up n of the first item, where a missing n means 1, and receives
	 * exactly one of the second. Example: "trade_水_手电筒_2" takes 2 water, floored at 0, and adds a
	 * flashlight.
	 */
	private void handleTrade(String code) {
		String[] p = code.split("_");
		if (p.length < 3)
			return;
		String give = p[1];
		String take = p[2];
		int n = p.length >= 4 ? parseIntSafe(p[3]) : 1;
		// give：付出 n 份水/罐头/道具
		if (give.equals("水")) {
			water = Math.max(0, water - n);
			todayRecords.add("（-" + n + " 水）");
		} else if (give.equals("罐头")) {
			food = Math.max(0, food - n);
			todayRecords.add("（-" + n + " 罐头）");
		} else
			removeItem(give, n);
		// take：得到 1 份水/罐头/道具
		if (take.equals("水")) {
			water += 1;
			todayRecords.add("（+1 水）");
		} else if (take.equals("罐头")) {
			food += 1;
			todayRecords.add("（+1 罐头）");
		} else
			addItem(take, 1);
	}

	/**
	 * Empties cans, water and every item, with the two item collections cleared together.
	 */
	private void robByRefugees() {
		food = 0;
		water = 0;
		items.clear();
		itemList.clear();
		todayRecords.add("（难民恩将仇报，所有水、食物和道具被抢夺一空）");
	}

	/**
	 * Robbing marks hasRobbed and lastRobDay and cancels the sibling line for good. rob_after_20d
	 * then needs a 20-day gap. Success comes from the advance roll or a 70% chance, and success
	 * splits evenly between 4 water, 4 cans and one item, followed by a 30% chance that everyone
	 * falls sick. A separate 40% roll drives one member at home crazy, whatever the result.
	 */
	private void doRobAttempt() {
		hasRobbed = true;
		lastRobDay = currentDay;
		cancelSiblingLine();

		int outcome;
		if (currentOutcomeIndex >= 0)
			outcome = currentOutcomeIndex; // 0 为收获
		else {
			// 70% 得到物资
			outcome = (random.nextInt(100) < 70) ? 0 : 1;
		}

		// 40% 随机一名在家成员发疯
		if (random.nextInt(100) < 40) {
			ArrayList<Person> c = new ArrayList<>();
			for (Person p : persons.values())
				if (p.alive && p.atHome)
					c.add(p);
			if (!c.isEmpty())
				c.get(random.nextInt(c.size())).crazyDays += 1;
		}

		if (outcome == 0) {
			int r = random.nextInt(100);
			if (r < 33) {
				water += 4;
				todayRecords.add("（+4 水）");
			} else if (r < 66) {
				food += 4;
				todayRecords.add("（+4 罐头）");
			} else {
				addRandomItemOnce();
			}
			if (random.nextInt(100) < 30)
				sickAll(2); // 30% 全家生病
		} else {
			todayRecords.add("（什么也没拿到）");
		}
	}

	/**
	 * Resets weakness for every person, including those away or dead. It is called whenever
	 * someone leaves the shelter, because weakDays measures unbroken time at home.
	 */
	private void clearWeakAll() {
		for (Person p : persons.values()) {
			p.weakDays = 0;
			removeStatus(p, "乏力");
		}
	}

	private void crazyAll() {
		for (Person p : persons.values())
			if (p.alive && p.atHome)
				p.crazyDays += 1;
	}

	/**
	 * Skipped entirely while todayNoSick is set, as are randomOneSick and randomOneInjured.
	 */
	private void sickAll(int add) {
		if (todayNoSick)
			return;
		for (Person p : persons.values())
			if (p.alive && p.atHome)
				p.sickLevel += add;
	}

	private void randomOneSick(int add) {
		if (todayNoSick)
			return;
		ArrayList<Person> c = new ArrayList<>();
		for (Person p : persons.values())
			if (p.alive && p.atHome)
				c.add(p);
		if (!c.isEmpty())
			c.get(random.nextInt(c.size())).sickLevel += add;
	}

	/**
	 * Marks the victim dead and buffers the death text. atHome is left as it was, but checks that
	 * require alive exclude the victim anyway.
	 */
	private void killRandomOne() {
		ArrayList<Person> c = new ArrayList<>();
		for (Person p : persons.values())
			if (p.alive && p.atHome)
				c.add(p);
		if (!c.isEmpty()) {
			Person k = c.get(random.nextInt(c.size()));
			k.alive = false;
			deathRecordBuffer.add(textManager.getEventDeathText(k.name));
		}
	}

	/**
	 * Role numbers here start at 1 and follow the "map_search:n" effects: 1 is the father and 4
	 * the daughter. Numbers outside 1 to 4 are treated as needing nobody.
	 */
	public boolean isRoleOptionAvailable(int idx) {
		String[] names = new String[] { "爸爸", "妈妈", "儿子", "女儿" };
		if (idx < 1 || idx > 4)
			return true;
		String nm = names[idx - 1];
		Person p = persons.get(nm);
		return p != null && p.alive && p.atHome;
	}

	/**
	 * Trader E035 keeps 4 random trade offers and E036 keeps 3, placed before the non-trade
	 * options. It rewrites the options list of the shared event object in place, so the trimmed
	 * list stays on that object, and a later call with no more trades than keep returns without
	 * change.
	 */
	private void randomizeTradeOptions(EventData ev) {
		int keep = 0;
		if (ev.id.equals("E035")) {
			keep = 4;
		} else if (ev.id.equals("E036")) {
			keep = 3;
		} else {
			return;
		}
		ArrayList<EventOption> trades = new ArrayList<>();
		ArrayList<EventOption> others = new ArrayList<>();
		for (EventOption opt : ev.options) {
			if (opt.effect != null && opt.effect.startsWith("trade_")) {
				trades.add(opt);
			} else {
				others.add(opt);
			}
		}
		if (trades.size() <= keep)
			return;
		Collections.shuffle(trades);
		ArrayList<EventOption> chosen = new ArrayList<>();
		for (int i = 0; i < keep; i++) {
			chosen.add(trades.get(i));
		}
		// 重新拼装：随机交易 + 非交易选项
		ev.options.clear();
		ev.options.addAll(chosen);
		ev.options.addAll(others);
	}

	/**
	 * The eight E052 variants count as radio events. triggerDailyEvents adds at most one of them
	 * per day and can move one to the front.
	 */
	private boolean isRadioEvent(EventData ev) {
		if (ev.id.equals("E052A"))
			return true;
		if (ev.id.equals("E052B"))
			return true;
		if (ev.id.equals("E052C"))
			return true;
		if (ev.id.equals("E052D"))
			return true;
		if (ev.id.equals("E052E"))
			return true;
		if (ev.id.equals("E052F"))
			return true;
		if (ev.id.equals("E052G"))
			return true;
		if (ev.id.equals("E052H"))
			return true;
		return false;
	}

	/**
	 * Events whose ending is rolled in onDoubleTap at the moment an option is chosen. The same
	 * index then drives both the narration and the effect.
	 */
	private boolean isOutcomeRandomEvent(EventData ev) {
		if (ev.id.equals("E006"))
			return true;
		if (ev.id.equals("E009"))
			return true;
		if (ev.id.equals("E023"))
			return true;
		if (ev.id.equals("E016"))
			return true;
		if (ev.id.equals("E015"))
			return true;
		if (ev.id.equals("E026"))
			return true;
		if (ev.id.equals("E033"))
			return true;
		if (ev.id.equals("E063"))
			return true;
		if (ev.id.equals("E064"))
			return true;
		if (ev.id.equals("E001"))
			return true;
		if (ev.id.equals("E017"))
			return true;
		if (ev.id.equals("E020"))
			return true;
		if (ev.id.equals("E022"))
			return true;
		if (ev.id.equals("E024"))
			return true;
		if (ev.id.equals("E065"))
			return true;
		if (ev.id.equals("E005"))
			return true;
		if (ev.id.equals("E008"))
			return true;
		if (ev.id.equals("E032"))
			return true;
		if (ev.id.equals("E034"))
			return true;
		if (ev.id.equals("E069"))
			return true;
		if (ev.id.equals("E070"))
			return true;
		if (ev.id.equals("E081"))
			return true;
		return false;
	}

	/**
	 * In these events, option i stands for role i in the order father, mother, son, daughter. The
	 * option is disabled when that person is absent.
	 */
	private boolean isRoleChoiceEvent(EventData ev) {
		if (ev.id.equals("E016"))
			return true;
		if (ev.id.equals("E015"))
			return true;
		if (ev.id.equals("E080"))
			return true;
		return false;
	}

	/**
	 * Role numbers here start at 0, unlike isRoleOptionAvailable, whose numbers start at 1.
	 * Returns null outside 0 to 3.
	 */
	private String roleNameByOptionIndex(int idx) {
		String[] names = new String[] { "爸爸", "妈妈", "儿子", "女儿" };
		if (idx < 0 || idx >= names.length)
			return null;
		return names[idx];
	}

	public boolean isRoleOptionUsable(int idx) {
		String name = roleNameByOptionIndex(idx);
		if (name == null)
			return true;
		Person p = persons.get(name);
		if (p == null || !p.alive || !p.atHome)
			return false;
		return true;
	}

	/**
	 * Without an advance roll: 60% finds loot, 25% finds nothing, 15% loses the map. In that 15%
	 * case one map is removed at the roll and the branch below removes another if one is still
	 * held. Found loot splits 40/40/20 between checkers, a flashlight and 2 cans, with an owned
	 * item also turned into 2 cans.
	 */
	private void mapSearchReward() {
		int outcome = currentOutcomeIndex;
		if (outcome < 0) {
			int r = random.nextInt(100);
			if (r < 60)
				outcome = 0;
			else if (r < 85)
				outcome = 1;
			else
				outcome = 2;
			// 随机到结果2时先扣 1 张地图
			if (outcome == 2 && items.containsKey("地图")) {
				removeItem("地图", 1);
			}
		}
		if (outcome == 0) {
			int r = random.nextInt(100);
			if (r < 40) {
				if (!items.containsKey("跳棋")) {
					addItem("跳棋", 1);
				} else {
					food += 2;
					todayRecords.add("（+2 罐头）");
				}
			} else if (r < 80) {
				if (!items.containsKey("手电筒")) {
					addItem("手电筒", 1);
				} else {
					food += 2;
					todayRecords.add("（+2 罐头）");
				}
			} else {
				food += 2;
				todayRecords.add("（+2 罐头）");
			}
		} else if (outcome == 1) {
			todayRecords.add("（什么都没找到）");
		} else {
			if (items.containsKey("地图")) {
				removeItem("地图", 1);
				todayRecords.add("（-地图）");
			} else {
				todayRecords.add("（什么都没找到）");
			}
		}
	}

	/**
	 * Loses one of each listed item that is owned, except keepItem. Example: a flood with the map
	 * saved, while holding radio, map and cards, loses the radio and the cards. When nothing is
	 * lost a single line says so.
	 */
	private void disasterLoss(String[] priority, String keepItem) {
		boolean lost = false;
		for (String it : priority) {
			if (keepItem != null && it.equals(keepItem))
				continue;
			if (items.containsKey(it) && items.get(it) > 0) {
				lost = true;
				removeItem(it, 1);
				todayRecords.add("（-" + it + "）");
			}
		}
		if (!lost) {
			todayRecords.add("（没有可损失的物资）");
		}
	}

	private void randomOneInjured(int add) {
		if (todayNoSick)
			return;
		ArrayList<Person> c = new ArrayList<>();
		for (Person p : persons.values()) {
			if (p.alive && p.atHome)
				c.add(p);
		}
		if (!c.isEmpty()) {
			Person x = c.get(random.nextInt(c.size()));
			x.injuryDays += add;
		}
	}

	/**
	 * Settles yesterday's events in two passes. All ending texts come first, along with the
	 * cockroach spread tied to E004. Effects run only after that, so the narration precedes the
	 * +/- lines the effects add. The list is cleared once it has been settled.
	 */
	private void processYesterdayEvents() {
		if (yesterdayEvents.isEmpty())
			return;

		// 先输出昨日事件的结局文字，并处理蟑螂繁殖
		for (EventData ev : yesterdayEvents) {
			String endTxt = getEventEnding(ev);
			if (endTxt != null && !endTxt.isEmpty())
				todayRecords.add(endTxt);

			// Each appearance of E004 during an infestation counts as a spread: the counter rises,
			// the next spread threshold is drawn again, and everyone home gains one sick level.
			if (ev.id.equals("E004") && hasCockroach) {
				cockroachReplicateCount++;
				lastCockroachRepDay = currentDay;
				cockroachRepGapRand = random.nextInt(5);
				for (Person p : persons.values()) {
					if (p.alive && p.atHome)
						p.sickLevel += 1;
				}
				todayRecords.add("（蟑螂又变多了，全家健康状况恶化）");
			}
		}

		// 再统一结算昨日事件的效果
		for (EventData ev : yesterdayEvents) {
			executeEffect(ev);
		}

		yesterdayEvents.clear();
	}

	/**
	 * A Fisher–Yates shuffle in place, followed by a rewind to the first track.
	 */
	private void shuffleBgm() {
		for (int i = bgmList.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			String t = bgmList[i];
			bgmList[i] = bgmList[j];
			bgmList[j] = t;
		}
		bgmIndex = 0;
	}

	public String getNextBgm() {
		// Prefers the activity's custom tracks, rotating customBgmIndex and trying each file at
		// most once per call. Files whose path lookup returns null are skipped. When none works it
		// falls back to the built-in list and reshuffles it each time the list is used up.
		List<String> custom = mainActivity.customInGameFiles();
		if (custom != null && !custom.isEmpty()) {
			for (int i = 0; i < custom.size(); i++) {
				if (customBgmIndex >= custom.size())
					customBgmIndex = 0;
				String fn = custom.get(customBgmIndex++);
				if (mainActivity.getCustomInGameBgmPath(fn) != null) {
					return fn;
				}
			}
		}
		if (bgmIndex >= bgmList.length) {
			shuffleBgm();
			bgmIndex = 0;
		}
		return bgmList[bgmIndex++];
	}

	public void startSurvivalMusic() {
		// Starts music once while isMusicPlaying is false. Nothing here sets the flag back, so
		// later calls are no-ops.
		if (!isMusicPlaying) {
			isMusicPlaying = true;
			mainActivity.playSurvivalMusic(getNextBgm());
		}
	}

	private void shuffleGgh() {
		gghOrder.clear();
		gghOrder.add("sfxlo2/ggh1.mp3");
		gghOrder.add("sfxlo2/ggh2.mp3");
		gghOrder.add("sfxlo2/ggh3.mp3");
		gghOrder.add("sfxlo2/ggh4.mp3");
		gghOrder.add("sfxlo2/ggh5.mp3");
		for (int i = gghOrder.size() - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			String t = gghOrder.get(i);
			gghOrder.set(i, gghOrder.get(j));
			gghOrder.set(j, t);
		}
		gghIndex = 0;
	}

	private String getNextGgh() {
		// When the cursor passes the end, the clip list is rebuilt and reshuffled, so each clip
		// plays once per round of five. getNextDiary does the same with three clips.
		if (gghIndex >= gghOrder.size()) {
			shuffleGgh();
		}
		return gghOrder.get(gghIndex++);
	}

	private void shuffleDiary() {
		diaryOrder.clear();
		diaryOrder.add("sfxlo3/DiaryWriting1.mp3");
		diaryOrder.add("sfxlo3/DiaryWriting2.mp3");
		diaryOrder.add("sfxlo3/DiaryWriting3.mp3");
		for (int i = diaryOrder.size() - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			String t = diaryOrder.get(i);
			diaryOrder.set(i, diaryOrder.get(j));
			diaryOrder.set(j, t);
		}
		diaryIndex = 0;
	}

	private String getNextDiary() {
		if (diaryIndex >= diaryOrder.size()) {
			shuffleDiary();
		}
		return diaryOrder.get(diaryIndex++);
	}

    /*
     * 求生管理器，管理游戏核心数据状态。
     */

    // ==================== 初始化 ====================

    /**
     * 初始化四个家人的状态。
     */
    private void initPersons() {
        // 重置日记选中位置
        diaryFocusIndex = 0;
        // Creates the four members dead and at home, with every counter at zero.
        // setInitialResources later sets alive for the roles that the start kit or the player's
        // role names, and gives them starting needs.
        String[] names = {"爸爸", "妈妈", "儿子", "女儿"};
        for (String name : names) {
            Person p = new Person(name);
            p.alive = false;
            p.atHome = true;
            p.hasEaten = false;
            p.hasDrunk = false;
            p.status = new ArrayList<String>();
            p.isOut = false;
            p.primaryItem = null;
            p.secondaryItem = null;
            p.outingSelected = false;
            p.medkitSelected = false;
            p.medkitUsedToday = false;
            p.sickSoundPlayed = false;
            // 身体状态清零
            p.hungerLevel = 0;  // 默认饱食
            p.thirstLevel = 0;
            p.sickLevel = 0;
            p.injuryDays = 0;
            p.painDays = 0;
            p.crazyDays = 0;
            p.insaneDays = 0;
            p.fatigueDays = 0;
            p.weakDays = 0;
            persons.put(name, p);
        }
    }

    // ==================== 物品管理 ====================

    /**
     * 往储物柜添加物品（同名不叠加）。
     */
    public void addItem(String name, int count) {
        // Cans and water go to the float stocks. Any other item is stored with a count of at most
        // 1, so adding an owned item leaves it at 1 and still writes a "+1" line. Example:
        // addItem("猎枪", 2) with no shotgun yields count 1 and the record "（+1 猎枪）".
        if (name.equals("罐头")) {
            food += count;
            todayRecords.add("（+" + count + " 罐头）");
            return;
        }
        if (name.equals("水")) {
            water += count;
            todayRecords.add("（+" + count + " 水）");
            return;
        }
        // 其他物品：同名不叠加，数量最多为 1
        int currentCount = items.containsKey(name) ? items.get(name) : 0;
        items.put(name, Math.min(1, currentCount + count));
        if (!itemList.contains(name)) {
            itemList.add(name);
        }
        todayRecords.add("（+1 " + name + "）");
    }

    /**
     * 从储物柜删除指定数量的物品。
     */
    public void removeItem(String name, int count) {
        // Cans and water are floored at 0 and also count toward the eaten and drunk statistics,
        // even when an effect is what removed them. An ordinary item that is not held is ignored
        // silently. One that drops to 0 leaves both items and itemList.
        if (name.equals("罐头")) {
            food = Math.max(0, food - count);
            statFoodEaten += count;
            todayRecords.add("（-" + count + " 罐头）");
            return;
        }
        if (name.equals("水")) {
            water = Math.max(0, water - count);
            statWaterDrunk += count;
            todayRecords.add("（-" + count + " 水）");
            return;
        }
        if (items.containsKey(name)) {
            int current = items.get(name);
            int newValue = Math.max(0, current - count);
            if (newValue == 0) {
                items.remove(name);
                itemList.remove(name);
            } else {
                items.put(name, newValue);
            }
            todayRecords.add("（-" + count + " " + name + "）");
        }
    }

    /**
     * 获取指定物品的数量。
     */
    public int getItemCount(String name) {
        // Cans and water are truncated to whole units, so 2.75 water reads as 2.
        if (name.equals("罐头")) return (int) food;
        if (name.equals("水")) return (int) water;
        return items.containsKey(name) ? items.get(name) : 0;
    }

    public float getFood() { return food; }
    public float getWater() { return water; }

    /**
     * 获取所有物品名称列表（含罐头和水）。
     */
    public ArrayList<String> getAllItemNames() {
        // Always lists cans and water first, followed by the held items in the order they were
        // gained.
        ArrayList<String> names = new ArrayList<>();
        names.add("罐头");
        names.add("水");
        names.addAll(itemList);
        return names;
    }

    // ==================== 本日记录构建 ====================

    /**
     * 判断是否为家人名字。
     */
    private boolean isFamily(String name) {
        return name.equals("爸爸") || name.equals("妈妈") || name.equals("儿子") || name.equals("女儿");
    }

    /**
     * 精神错乱时随机销毁一件物品：优先销毁该人物物品池中已拥有的物品，
     * 否则随机销毁其他物品（猫除外）。销毁后在本日记录中记录。
     * 爸爸：防毒面具、地图；妈妈：扑克牌、收音机；儿子：医疗包、童子军手册；女儿：手电筒、斧头
     */
    private void destroyItemByInsane(Person p) {
        // Runs on the first day a member is insane. Each role has two preferred items and destroys
        // one it holds. If neither is held, it destroys a random other item, never the cat. With
        // no items left nothing happens and no line is written.
        String name = p.name;
        // 根据人物获取可能销毁的物品池
        String[] pool;
        if (name.equals("爸爸")) {
            pool = new String[] {"防毒面具", "地图"};
        } else if (name.equals("妈妈")) {
            pool = new String[] {"扑克牌", "收音机"};
        } else if (name.equals("儿子")) {
            pool = new String[] {"医疗包", "童子军手册"};
        } else if (name.equals("女儿")) {
            pool = new String[] {"手电筒", "斧头"};
        } else {
            pool = new String[0];
        }

        // 筛选出实际拥有的物品（count > 0）
        ArrayList<String> owned = new ArrayList<String>();
        for (int i = 0; i < pool.length; i++) {
            String item = pool[i];
            if (getItemCount(item) > 0) {
                owned.add(item);
            }
        }

        if (owned.isEmpty()) {
            // 角色不拥有搜索池中任何物品，退化为随机销毁其他物品（猫除外）
            ArrayList<String> others = new ArrayList<String>();
            for (String itemName : itemList) {
                if (!itemName.equals("猫")) {
                    others.add(itemName);
                }
            }
            if (others.isEmpty()) return; // 仓库也没其他物品了，无事发生
            // 随机选一个其他物品销毁
            String destroyedItem = others.get(random.nextInt(others.size()));
            if (items.containsKey(destroyedItem)) {
                int newValue = items.get(destroyedItem) - 1;
                if (newValue <= 0) {
                    items.remove(destroyedItem);
                    itemList.remove(destroyedItem);
                } else {
                    items.put(destroyedItem, newValue);
                }
            }
            // 记录到本日（精神错乱记录）
            todayRecords.add(textManager.getDestroyItemText(p.name, destroyedItem));
            return;
        }

        // 随机选一个已拥有物品销毁
        String destroyedItem = owned.get(random.nextInt(owned.size()));
        // 减少1个
        if (items.containsKey(destroyedItem)) {
            int newValue = items.get(destroyedItem) - 1;
            if (newValue <= 0) {
                items.remove(destroyedItem);
                itemList.remove(destroyedItem);
            } else {
                items.put(destroyedItem, newValue);
            }
        }
        // 记录到本日（精神错乱记录）
        todayRecords.add(textManager.getDestroyItemText(p.name, destroyedItem));
    }

    /**
     * 构建今日顶部记录（物资/人物统计）。
     */
    private void buildTodayRecords() {
        // Day 1 生成初始物资报告
        if (currentDay == 1) {
            // On day 1 the records open with the arrival text, the difficulty bonus and the stock
            // counts. Every day adds status lines for each member alive and home. Buffered deaths
            // are then put at the very top and cures at the end. nextDay and setInitialResources
            // both call this.
            todayRecords.add(getArrivalText());

            // 难度加成物品/罐头/水
            if (!gameDifficulty.equals("沙皇炸弹")) {
                todayRecords.add(textManager.getDifficultySuppliesText());
                applyDifficultyBonus();
            }

            // 物资统计（难度加成之后，不计家人）
            int canCount = (int) food;
            int waterCount = (int) water;
            int otherItemCount = 0;
            for (String key : items.keySet()) {
                if (!isFamily(key)) {
                    otherItemCount += items.get(key);
                }
            }
            // Counts are reported only when at least one stock is non-zero, and the other-items
            // line only when items exist.
            if (canCount > 0 || waterCount > 0 || otherItemCount > 0) {
                todayRecords.add(textManager.getCanCountText(canCount));
                todayRecords.add(textManager.getWaterCountText(waterCount));
                if (otherItemCount > 0) {
                    String itemCountText = textManager.getOtherItemsCountText(otherItemCount);
                    if (itemCountText != null && !itemCountText.isEmpty()) {
                        todayRecords.add(itemCountText);
                    }
                }
            }
        }

        // 今日状态汇总（存活且在家的人才记录状态）
        for (Person p : persons.values()) {
            if (p.alive && p.atHome) {
                ArrayList<String> statusTexts = getPersonStatusTexts(p);
                todayRecords.addAll(statusTexts);
            }
        }

        // 插入上一日死亡记录（置于最前）
        if (!deathRecordBuffer.isEmpty()) {
            todayRecords.addAll(0, deathRecordBuffer);
        }
        // 治疗记录
        if (!cureRecordBuffer.isEmpty()) {
            todayRecords.addAll(cureRecordBuffer);
        }
    }

    /**
     * 应用难度加成物品、罐头和水（追加到本日记录）。
     * 沙皇炸弹不加成。
     */
    private void applyDifficultyBonus() {
        // 小男孩 gets 3 new items and 3 supply units; other difficulties except 沙皇炸弹 get 2 of each.
        // Items missing from the pool are made up in supplies, and each supply unit is a coin flip
        // between water and a can. Example: 胖子 with one item left unowned adds that item and 2 + 1
        // = 3 supplies.
        if (gameDifficulty == null) return;
        if (gameDifficulty.equals("沙皇炸弹")) return; // 沙皇炸弹不加成
        // 小男孩：+3物品，其他：+2物品
        int maxItems = gameDifficulty.equals("小男孩") ? 3 : 2;
        // 小男孩：+3罐头水，其他：+2罐头水
        int maxFood = gameDifficulty.equals("小男孩") ? 3 : 2;

        // 物品池（排除已有的）
        String[] pool = {"防毒面具", "手电筒", "收音机", "地图", "斧头", "猎枪", "子弹",
                "杀虫剂", "口琴", "扑克牌", "跳棋", "挂锁", "皮包", "童子军手册", "医疗包"};
        ArrayList<String> available = new ArrayList<>();
        for (String item : pool) {
            if (!items.containsKey(item)) {
                available.add(item);
            }
        }

        int addedItemCount = 0;
        // 先随机选出物品
        for (int i = 0; i < maxItems && !available.isEmpty(); i++) {
            String item = available.remove(random.nextInt(available.size()));
            addItem(item, 1);
            addedItemCount++;
        }
        // 物品不够补罐头水
        int supplyCount = maxFood + (addedItemCount < maxItems ? (maxItems - addedItemCount) : 0);

        int waterBonus = 0;
        int canBonus = 0;
        for (int i = 0; i < supplyCount; i++) {
            if (random.nextBoolean()) {
                waterBonus++;
            } else {
                canBonus++;
            }
        }

        if (waterBonus > 0) water += waterBonus;
        if (canBonus > 0) food += canBonus;

        if (waterBonus > 0 || canBonus > 0) {
            StringBuilder sb = new StringBuilder();
            if (waterBonus > 0) {
                sb.append("（+").append(waterBonus).append(" 水）");
            }
            if (canBonus > 0) {
                sb.append("（+").append(canBonus).append(" 罐头）");
            }
            todayRecords.add(sb.toString());
        }
    }

    /**
     * 获取到达信息。
     */
    private String getArrivalText() {
        // Chooses the arrival text from the set of survivors. Combinations with no text of their
        // own, such as the son alone or three survivors all present, fall through to an empty
        // string.
        boolean father = persons.get("爸爸").alive;
        boolean mother = persons.get("妈妈").alive;
        boolean son = persons.get("儿子").alive;
        boolean daughter = persons.get("女儿").alive;

        int aliveCount = (father ? 1 : 0) + (mother ? 1 : 0) + (son ? 1 : 0) + (daughter ? 1 : 0);

        if (aliveCount == 4) {
            return textManager.getArriveAllFourText();
        } else if (aliveCount == 3) {
            if (!father) return textManager.getArriveWithoutFatherText();
            if (!mother) return textManager.getArriveWithoutMotherText();
            if (!son) return textManager.getArriveWithoutSonText();
            if (!daughter) return textManager.getArriveWithoutDaughterText();
        } else if (aliveCount == 2) {
            if (father && mother) return textManager.getArriveOnlyFatherAndMotherText();
            if (father && son) return textManager.getArriveOnlyFatherAndSonText();
            if (father && daughter) return textManager.getArriveOnlyFatherAndDaughterText();
            if (mother && son) return textManager.getArriveOnlyMotherAndSonText();
            if (mother && daughter) return textManager.getArriveOnlyMotherAndDaughterText();
        } else if (aliveCount == 1) {
            if (father) return textManager.getArriveOnlyFatherText();
            if (mother) return textManager.getArriveOnlyMotherText();
        }
        return "";
    }

    /**
     * 获取人物今日状态文本列表。
     * "一人可同时展示多个设定"——不互斥的状态同时显示，只有梯级互斥（生病/饥饿/口渴）只显示更严重的。
     */
    private ArrayList<String> getPersonStatusTexts(Person p) {
        // Builds the day's status sentences. Sickness has tiers: 1–4 mild, 5 sick, 6–9 lasting, 10
        // and above dying. Hunger shows from 5 and starvation from 8. Thirst shows from 2 and
        // dehydration from 4. Pain replaces injury and insanity replaces craziness. A member with
        // no condition gets one "normal" line.
        ArrayList<String> texts = new ArrayList<>();
        String name = p.name;

        // 疼痛/受伤（疼痛 > 受伤，只显示疼痛）
        if (p.painDays > 0) {
            texts.add(textManager.getPainText(name));
        } else if (p.injuryDays > 0) {
            if (p.injuryDays <= 1) {
                texts.add(textManager.getInjuredText(name));
            } else {
                texts.add(textManager.getInjuredPersistText(name));
            }
        }

        // 生病（梯级互斥：病危 > 生病 > 轻微，只显示最高级）
        if (p.sickLevel >= 10) {
            texts.add(textManager.getSickDyingText(name));
        } else if (p.sickLevel >= 5) {
            if (p.sickLevel <= 5) {
                texts.add(textManager.getSickText(name));
            } else {
                texts.add(textManager.getSickPersistText(name));
            }
        } else if (p.sickLevel >= 1) {
            texts.add(textManager.getSickMildText(name));
        }

        // 精神状态（精神错乱 > 发疯，只显示精神错乱）
        if (p.insaneDays > 0) {
            texts.add(textManager.getInsaneText(name));
        } else if (p.crazyDays > 0) {
            if (p.crazyDays <= 1) {
                texts.add(textManager.getCrazyText(name));
            } else {
                texts.add(textManager.getCrazyPersistText(name));
            }
        }

        // 饥饿（梯级互斥：饿坏 > 饥饿，只显示最高级）
        if (p.hungerLevel >= 8) {
            texts.add(textManager.getStarvedText(name));
        } else if (p.hungerLevel >= 5) {
            texts.add(textManager.getHungryText(name));
        }

        // 口渴（梯级互斥：脱水 > 口渴，只显示最高级）
        if (p.thirstLevel >= 4) {
            texts.add(textManager.getDehydratedText(name));
        } else if (p.thirstLevel >= 2) {
            texts.add(textManager.getThirstyText(name));
        }

        // 疲劳
        if (p.fatigueDays > 0) {
            texts.add(textManager.getFatigueText(name));
        }

        // 虚弱
        if (p.weakDays >= 20) {
            texts.add(textManager.getWeakText(name));
        }

        // 一切正常
        if (texts.isEmpty()) {
            texts.add(textManager.getNormalText(name));
        }

        return texts;
    }

    // ==================== 界面 ====================

    public void setContainerLayout(LinearLayout mainLayout) {
        this.mainLayout = mainLayout;
    }

    /**
     * 显示求生主界面（天数标题 + 设置、笔记按钮）。
     */
    public void showSurvivalScreen(LinearLayout mainLayout) {
        // Fixed layout: 0 title, 1 settings, 2 notes. onDoubleTap opens the screens by these
        // indexes. suppressFocusSpeak, when set by the preparation phase, keeps the first
        // updateFocus silent.
        this.mainLayout = mainLayout;
        currentScreen = "survival";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;
        mainLayout.removeAllViews();

        TextView title = makeTitle("第 " + currentDay + " 天");
        mainLayout.addView(title);
        focusItems.add(title);

        TextView settingsButton = makeBigButton("设置");
        TextView notesButton = makeBigButton("笔记");
        mainLayout.addView(settingsButton);
        focusItems.add(settingsButton);
        mainLayout.addView(notesButton);
        focusItems.add(notesButton);

        if (!isMusicPlaying) {
            startSurvivalMusic();
        }
        updateFocus();
    }

    // ==================== 准备阶段 ====================

    /**
     * 开始每日准备阶段：黑屏显示天数并播放音效，
     * 音效播放完且最短时间已过后进入求生界面，超时则强制结束。
     */
    public void startPreparationPhase() {
        // The black day screen. The day sound at 500 ms and each cough at 2500 ms raise
        // preparingSoundCount until their completion callbacks lower it. The spoken day title and
        // the clips on days 5, 10 and 15 are not counted. The screen switches when 3700 ms have
        // passed and no counted sound is playing, or at 8000 ms whatever the state. Without a
        // layout the phase is simply marked as not running.
        if (mainLayout == null) {
            preparingPhase = false;
            return;
        }
        if (currentDay <= 1) {
            // The activity's reward log is cleared at the start of a new game so the ending screen
            // shows only this game's rewards.
            ProfileManager.clearRewardLog();
        }
        preparingPhase = true;
        preparingMinTimeElapsed = false;
        preparingSoundCount = 0;
        preparingFinished = false;

        mainLayout.removeAllViews();
        mainLayout.setBackgroundColor(Color.BLACK);
        mainLayout.setGravity(Gravity.CENTER);
        TextView dayText = new TextView(mainActivity);
        dayText.setText("第 " + currentDay + " 天");
        dayText.setTextSize(60);
        dayText.setTextColor(Color.WHITE);
        dayText.setGravity(Gravity.CENTER);
        mainLayout.addView(dayText);

        // 天数音效
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                preparingSoundCount++;
                mainActivity.playPrepareDaySound("preparesfx/day.mp3", new Runnable() {
                    @Override
                    public void run() {
                        preparingSoundCount--;
                        checkPreparationDone();
                    }
                });
            }
        }, 500);

        // 朗读天数
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainActivity.speakNormal("第 " + currentDay + " 天");
            }
        }, 1500);

        if (currentDay == 5 || currentDay == 10 || currentDay == 15) {
            final String nextGgh = getNextGgh();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.playPrepareGghSound(nextGgh, null);
                }
            }, 1500);
        }

        // 生病的家人咳嗽音效（每人只播放一次）
        for (Person p : persons.values()) {
            // Each member plays the cough once while sick at level 5 or more. nextDay clears
            // sickSoundPlayed once the level drops below 5, so a relapse coughs again.
            if (p.alive && p.atHome && p.sickLevel >= 5 && !p.sickSoundPlayed) {
                p.sickSoundPlayed = true;
                final String sickSoundFile = getSickSoundFile(p.name);
                if (sickSoundFile != null) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            preparingSoundCount++;
                            mainActivity.playPrepareCoughSound(sickSoundFile, new Runnable() {
                                @Override
                                public void run() {
                                    preparingSoundCount--;
                                    checkPreparationDone();
                                }
                            });
                        }
                    }, 2500);
                }
            }
        }

        // 最短显示时间
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                preparingMinTimeElapsed = true;
                checkPreparationDone();
            }
        }, 3700);

        // 超时强制结束
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                forceFinishPreparation();
            }
        }, 8000);
    }

    /**
     * 最短时间已过且没有正在播放的音效时结束准备阶段。
     */
    private void checkPreparationDone() {
        // Both conditions must hold. A callback arriving after the switch does nothing because of
        // preparingFinished.
        if (preparingFinished) return;
        if (preparingMinTimeElapsed && preparingSoundCount == 0) {
            preparingFinished = true;
            mainLayout.setBackgroundColor(Color.parseColor("#1a1a2e"));
            suppressFocusSpeak = true;
            showSurvivalScreen(mainLayout);
            preparingPhase = false;
        }
    }

    /**
     * 强制结束准备阶段。
     */
    private void forceFinishPreparation() {
        // The 8-second fallback for sounds that never report completion. It zeroes the counter and
        // switches screens if that has not already happened.
        if (preparingFinished) return;
        preparingFinished = true;
        preparingSoundCount = 0;
        preparingPhase = false;
        mainLayout.setBackgroundColor(Color.parseColor("#1a1a2e"));
        suppressFocusSpeak = true;
        showSurvivalScreen(mainLayout);
    }

    public boolean isPreparingPhase() {
        return preparingPhase;
    }

    /**
     * 获取人物生病时的音效文件，没有则返回 null。
     */
    private String getSickSoundFile(String name) {
        if (name.equals("爸爸")) {
            String[] sounds = {"charactersfx/Cough1.mp3", "charactersfx/Cough2.mp3", "charactersfx/Cough3.mp3"};
            return sounds[random.nextInt(3)];
        }
        if (name.equals("妈妈") || name.equals("女儿")) {
            String[] sounds = {"charactersfx/FemaleCough1.mp3", "charactersfx/FemaleCough2.mp3"};
            return sounds[random.nextInt(2)];
        }
        if (name.equals("儿子")) {
            return "charactersfx/SneezeFemale.mp3";
        }
        return null;
    }

    //   private String getEndingText(String s)

    private static final int MUSIC_STEP = 5;
    /**
     * Volume step in percent for each left or right press while a volume row is being edited.
     */
    private static final int SOUND_STEP = 5;

    public void moveFocusNext() {
        if(focusItems.isEmpty()) return;
        // Wraps around. Example: with 3 items, next from index 2 goes to 0.
        focusIndex = (focusIndex + 1) % focusItems.size();
        noticeLockUntil = 0;
        updateFocus();
    }

    public void moveFocusFirst() {
        if(focusItems.isEmpty()) return;
        focusIndex = 0;
        noticeLockUntil = 0;
        updateFocus();
    }

    public void moveFocusLast() {
        if(focusItems.isEmpty()) return;
        focusIndex = focusItems.size() - 1;
        noticeLockUntil = 0;
        updateFocus();
    }

    public void moveFocusPrev() {
        if(focusItems.isEmpty()) return;
        // Adding the size before the modulo avoids a negative index. Example: previous from 0 with
        // 3 items gives (0 − 1 + 3) % 3 = 2.
        focusIndex = (focusIndex - 1 + focusItems.size()) % focusItems.size();
        noticeLockUntil = 0; 
        updateFocus();
    }

    public void onUserTapFocus() {
        noticeLockUntil = 0;
    }

    /**
     * Reads the focused item again with a prefix and clears any notice lock.
     */
    public void repeatCurrentFocus() {
        noticeLockUntil = 0;
        if(focusItems.isEmpty() || focusIndex < 0 || focusIndex >= focusItems.size()) return;
        mainActivity.speakNormal("重复：" + focusItems.get(focusIndex).getText().toString());
    }

    private void updateFocus() {
        // Repaints every item and reads the focused one aloud with a click sound, unless a
        // one-shot suppression or an active notice lock applies. The suppression flag is always
        // cleared on the way out, so it silences a single repaint.
        if(focusItems == null || focusItems.isEmpty()) {
            suppressFocusSpeak = false;
            return;
        }

        for(int i = 0; i < focusItems.size(); i++) {
            TextView item = focusItems.get(i);

            if(i == focusIndex) {
                item.setBackgroundColor(Color.parseColor("#3a3a6a"));
                item.setTextColor(Color.WHITE);

                if(!suppressFocusSpeak && !noticeLocked()) {
                    String text = item.getText().toString();
                    mainActivity.speakNormal(text);
                    mainActivity.playSound("buttonsfx/inin2_audio.mp3", false);
                }
            } else {
                item.setBackgroundColor(Color.parseColor("#2a2a4a"));
                item.setTextColor(Color.parseColor("#dddddd"));
            }
        }

        suppressFocusSpeak = false;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void adjustSettingValue(int direction) {
        // Only active in edit mode. Rows 1 and 2 of the settings screen are rewritten in place
        // with the activity's new values rather than rebuilt.
        if(!inEditMode) return;
        if(editTarget.equals("音乐音量")) {
            mainActivity.adjustMusicVolume(direction * MUSIC_STEP);

            if(currentScreen.equals("settings")) {
                updateSettingItem(1,"音乐音量: " + mainActivity.getMusicVolume() + "%");
            }

        } else if(editTarget.equals("音效音量")) {
            mainActivity.adjustSoundVolume(direction * SOUND_STEP);

            if(currentScreen.equals("settings")) {
                updateSettingItem(2,"音效音量: " + mainActivity.getSoundVolume() + "%");
            }
        }
    }

    private void updateSettingItem(int index, String text) {
        if(index < focusItems.size()) {
            focusItems.get(index).setText(text);
        }
    }

    public void showSettingsScreen() {
        // Fixed layout: 0 title, 1 music volume, 2 sound volume, 3 quit, 4 continue. onDoubleTap
        // and updateSettingItem rely on these indexes.
        currentScreen = "settings";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;
        mainLayout.removeAllViews();

        TextView title = makeTitle("设置");
        mainLayout.addView(title);
        focusItems.add(title);

        int musicVol = mainActivity.getMusicVolume();
        int soundVol = mainActivity.getSoundVolume();

        TextView t1 = makeItem("音乐音量: " + musicVol + "%");
        TextView t2 = makeItem("音效音量: " + soundVol + "%");

        TextView quitItem = makeItem("退出至主菜单");

        TextView keepItem = makeItem("继续");

        mainLayout.addView(t1);
        focusItems.add(t1);

        mainLayout.addView(t2);
        focusItems.add(t2);

        mainLayout.addView(quitItem);
        focusItems.add(quitItem);

        mainLayout.addView(keepItem);
        focusItems.add(keepItem);
        focusIndex = 0;
        updateFocus();
    }

    public void updateSettingsDisplay() {
        if(currentScreen.equals("settings")) {
            updateSettingItem(1,"音乐音量: " + mainActivity.getMusicVolume() + "%");
            updateSettingItem(2,"音效音量: " + mainActivity.getSoundVolume() + "%");
        }
    }

    public void showDiaryScreen() {
        // The diary menu rows 1 to 5 map to tabs 0 to 4. After an ending only the record row
        // remains. The saved diaryFocusIndex is restored when it still fits the rebuilt list.
        mainActivity.playSoundImportant("sfxlo3/twt2.mp3");

        currentScreen = "diary";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;
        mainLayout.removeAllViews();

        TextView title = makeTitle("笔记");
        mainLayout.addView(title);
        focusItems.add(title);

        String[] entries;

        if(triggeredEnding != null) {
            entries = new String[] { "记录" };
        } else {
            entries = new String[] { "记录", "状态", "事件", "外出", "结束" };
        }

        for(int i = 0; i < entries.length; i++) {
            TextView t = makeItem(entries[i]);
            mainLayout.addView(t);
            focusItems.add(t);
        }

        if(diaryFocusIndex >= 0 && diaryFocusIndex < focusItems.size()) {
            focusIndex = diaryFocusIndex;
        } else {
            focusIndex = 0;
        }

        updateFocus();
    }

    private void enterTabContent(int tab) {
        // After an ending every tab is forced to the record tab, which then shows the ending
        // diary.
        if(triggeredEnding != null && tab != 0) {
            tab = 0;
        }

        diaryTab = tab;

        if(tab == 0) showRecordScreen();
        else if(tab == 1) showStatusScreen();
        else if(tab == 2) showEventScreen();
        else if(tab == 3) showOutingScreen();
        else if(tab == 4) showEndScreen();
    }

    private void showRecordScreen() {
        // Rows 0–2 are the title and the page buttons, followed by one row per non-empty record.
        // "（-" is shown as "（失去" so losses read as words. Example: "（-1 水）" becomes "（失去1 水）".
        if(triggeredEnding != null) {
            showEndingDiary();
            return;
        }

        mainActivity.playSoundImportant(getNextDiary());

        currentScreen = "record";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;
        mainLayout.removeAllViews();

        TextView title = makeTitle("记录");
        mainLayout.addView(title);
        focusItems.add(title);

        LinearLayout navRow = makeNavButtons();
        mainLayout.addView(navRow);

        TextView prevBtn  = (TextView) navRow.getChildAt(0);
        TextView nextBtn  = (TextView) navRow.getChildAt(1);
        prevBtn.setTag("prev");
        nextBtn.setTag("next");

        focusItems.add(prevBtn);
        focusItems.add(nextBtn);

        if(todayRecords.isEmpty()) {
            TextView t = makeItem("今天没有特别的记录。");
            mainLayout.addView(t);
            focusItems.add(t);
        } else {
            for(String record : todayRecords) {
                if(record == null || record.isEmpty()) continue;

                TextView t = makeItem(record.replace("（-", "（失去"));
                mainLayout.addView(t);
                focusItems.add(t);
            }
        }

        updateFocus();
    }

    private void showEndingDiary() {
        // Shows the full ending, the number of days survived, the daily summary, then the last
        // day's records without repeating the ending text, and finally the button that enters the
        // statistics screen.
        currentScreen = "ending_diary";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;
        mainLayout.removeAllViews();

        TextView title = makeTitle("结束");
        mainLayout.addView(title);
        focusItems.add(title);

        TextView endingText = makeItem(getEndingText(triggeredEnding));
        mainLayout.addView(endingText);
        focusItems.add(endingText);

        TextView daysText = makeItem("我们坚持了 " + endingDay + " 天");
        mainLayout.addView(daysText);
        focusItems.add(daysText);

        for(String line : daySummary) {
            if(line == null || line.isEmpty()) continue;
            TextView t = makeItem(line);
            mainLayout.addView(t);
            focusItems.add(t);
        }

        boolean hasLastDayTitle = false;
        String finalEndingText = getEndingText(triggeredEnding);

        for(String record : todayRecords) {
            if(record == null || record.isEmpty()) continue;

            if(record.equals(finalEndingText)) continue;

            if(!hasLastDayTitle) {
                TextView lastTitle = makeItem("最后一天：");
                mainLayout.addView(lastTitle);
                focusItems.add(lastTitle);
                hasLastDayTitle = true;
            }

            TextView t = makeItem(record.replace("（-", "（失去"));
            mainLayout.addView(t);
            focusItems.add(t);
        }

        TextView settle = makeBigButton("进入结算");
        settle.setTag("enter_ending");
        mainLayout.addView(settle);
        focusItems.add(settle);

        updateFocus();
        mainActivity.speakNormal("结束");
    }

    private void showEventScreen() {
        showEventScreen(-1);
    }

    private void showEventScreen(int keepFocusIndex) {
        // Fixed layout: 0 title, 1–2 page buttons, 3–4 event buttons, 5 progress, 6 description, 7
        // and on the options. keepFocusIndex puts focus back on the option just toggled, and -1
        // goes to the title. Options are tagged "event_option" or "event_option:i" so onDoubleTap
        // can find the event index.
        currentScreen = "event";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;
        mainLayout.removeAllViews();

        TextView title = makeTitle("事件");
        title.setTag("title_event");
        mainLayout.addView(title);
        focusItems.add(title);

        LinearLayout navRow = makeNavButtons();
        mainLayout.addView(navRow);

        TextView prevBtn = (TextView) navRow.getChildAt(0);
        TextView nextBtn = (TextView) navRow.getChildAt(1);
        prevBtn.setTag("prev");
        nextBtn.setTag("next");
        focusItems.add(prevBtn);
        focusItems.add(nextBtn);

        LinearLayout eventNavRow = makeEventNavButtons();
        mainLayout.addView(eventNavRow);

        TextView prevEventBtn = (TextView) eventNavRow.getChildAt(0);
        TextView nextEventBtn = (TextView) eventNavRow.getChildAt(1);
        prevEventBtn.setTag("prev_event");
        nextEventBtn.setTag("next_event");
        focusItems.add(prevEventBtn);
        focusItems.add(nextEventBtn);

        if(todayEvents.isEmpty()) {
            TextView t = makeItem("今天没有事件。");
            mainLayout.addView(t);
            focusItems.add(t);

            if(keepFocusIndex >= 0 && keepFocusIndex < focusItems.size()) {
                focusIndex = keepFocusIndex;
            } else {
                focusIndex = 0;
            }

            updateFocus();
            return;
        }

        // Clamps the index, because the list can shrink, for example when a channel event is
        // removed.
        if(todayEventIndex < 0) todayEventIndex = 0;
        if(todayEventIndex >= todayEvents.size()) todayEventIndex = todayEvents.size() - 1;

        EventData e = todayEvents.get(todayEventIndex);

        TextView progress = makeItem("第 " + (todayEventIndex + 1) + " / " + todayEvents.size() + " 个事件");
        mainLayout.addView(progress);

        focusItems.add(progress);

        String desc = "";
        if(e.descIndex >= 0 && e.descIndex < e.descriptions.length) {
            desc = e.descriptions[e.descIndex];
        }

        TextView descText = makeItem(desc);
        mainLayout.addView(descText);
        focusItems.add(descText);

        if(e.type.equals("toggle")) {
            String label = e.buttonLabel;
            String requires = resolveRequireItem(e);
            String text;

            // A toggle whose item is missing says so even if it was switched on earlier, because
            // the check runs on each rebuild.
            if(!canUseRequire(requires)) {
                text = label + "：不可用（缺少" + requires + "）";
            } else if(e.confirmed && e.selectedOption == 1) {
                text = label + "：已使用";
            } else {
                text = label + "：未使用";
            }

            TextView opt = makeItem(text);
            opt.setTag("event_option");
            mainLayout.addView(opt);
            focusItems.add(opt);

        } else {
            for(int i = 0; i < e.options.size(); i++) {
                EventOption opt = e.options.get(i);
                String lackInfo = getOptionLackInfo(opt);
                boolean optionUsable = checkOptionUsable(opt);

                boolean roleAvailable = true;

                // "map_search:n" options need role n, counting from 1. Options of role-choice
                // events need the role at their position. Either lack marks the option as not
                // selectable rather than as missing an item.
                if(opt.effect != null && opt.effect.startsWith("map_search:")) {
                    String numStr = opt.effect.substring(opt.effect.indexOf(":") + 1);
                    int idx = parseIntSafe(numStr);
                    roleAvailable = isRoleOptionAvailable(idx);
                } else if(isRoleChoiceEvent(e)) {
                    roleAvailable = isRoleOptionUsable(i);
                }

                boolean usable = optionUsable && roleAvailable;
                String status = (e.selectedOption == i) ? "已选中● " : "未选中○ ";
                String label = opt.label;

                if(!usable) {
                    if(!roleAvailable) {
                        label = label + "（不可选）";
                    } else {
                        label = label + "（缺少" + lackInfo + "）";
                    }
                }

                TextView optView = makeItem(status + label);
                optView.setTag("event_option:" + i);
                mainLayout.addView(optView);
                focusItems.add(optView);
            }
        }

        if(keepFocusIndex >= 0 && keepFocusIndex < focusItems.size()) {
            focusIndex = keepFocusIndex;
        } else {
            focusIndex = 0;
        }

        updateFocus();
    }

    private int eventIndexOfText(String text) {
        // Exact text match first, then the first item whose text contains the search string.
        // Returns -1 if neither finds anything.
        if(text == null || text.length() == 0) return -1;

        for(int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            String t = cs == null ? "" : cs.toString();
            if(t.equals(text)) return i;
        }

        for(int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            String t = cs == null ? "" : cs.toString();
            if(t.length() > 0 && t.indexOf(text) >= 0) return i;
        }

        return -1;
    }

    private int eventFocusByText(String text) {
        int idx = eventIndexOfText(text);
        if(idx >= 0) return idx;
        return 0;
    }

    private int indexOfTag(String tag) {
        // Matches the tag's string form, so "event_option:2" finds that option row after a
        // rebuild.
        if(tag == null) return -1;

        for(int i = 0; i < focusItems.size(); i++) {
            Object old = focusItems.get(i).getTag();
            if(old != null && tag.equals(old.toString())) return i;
        }

        return -1;
    }

    private String eventFocusTextNow() {
        if(focusIndex < 0 || focusIndex >= focusItems.size()) return "";
        CharSequence cs = focusItems.get(focusIndex).getText();
        return cs == null ? "" : cs.toString();
    }


    public void showStatusScreen() {
        // Restores the row last opened, so returning from a person menu lands on that person.
        // Layout: 0 title, 1–2 page buttons, 3–6 members tagged by role, then items, water, cans,
        // pets and cockroaches.
        currentScreen = "status";
        focusItems.clear(); // 焦点序列
        focusIndex = lastStatusFocus; // 恢复上次的焦点索引
        isInPersonMenu = false;
        selectedPerson = null;
        inEditMode = false;

        mainLayout.removeAllViews(); // 清空界面

        TextView title = makeTitle("状态 - 第" + currentDay + "天");
        mainLayout.addView(title);
        focusItems.add(title);

        LinearLayout navLayout = makeNavButtons();
        mainLayout.addView(navLayout);

        TextView prevButton = (TextView) navLayout.getChildAt(0);
        TextView nextButton = (TextView) navLayout.getChildAt(1);
        prevButton.setTag("prev");
        nextButton.setTag("next");
        focusItems.add(prevButton);
        focusItems.add(nextButton);

        // 显示人物
        String[] roles = {"爸爸", "妈妈", "儿子", "女儿"};
        for (int i = 0; i < roles.length; i++) {
            String roleKey = roles[i];
            Person person = persons.get(roleKey);
            String show = textManager.roleNameOf(roleKey);
            String display;
            if (!person.alive) {
                display = show + " 已死亡";
            } else {
                if (person.isOut) {
                    display = show + " 已外出";
                } else {
                    String status = getPersonDisplayStatus(person);
                    display = show + " " + status;
                }
            }
            TextView item = makeItem(display);
            item.setTag(roleKey);
            mainLayout.addView(item);
            focusItems.add(item);
        }

        // 显示物品
        // 标题
        TextView itemTitle = makeItem("拥有道具：");
        mainLayout.addView(itemTitle);
        focusItems.add(itemTitle);
        // 物品显示：对重复道具做聚合（如：电池×2），但不带“拥有/没有”等字样
        StringBuilder itemListText = new StringBuilder();
        // 使用 LinkedHashMap 保持插入顺序
        LinkedHashMap<String, Integer> countMap = new LinkedHashMap<>();

        // itemList holds each name once because addItem checks for it, so every count here comes
        // out as 1 and the "×n" form only shows if that changes.
        for (String name : itemList) {
            // 跳过已经单独显示的特殊道具（罐头 / 水）
            // 另外跳过家人（爸爸/妈妈/儿子/女儿），它们不应该显示在“拥有道具”里
            if (name.equals("罐头") || name.equals("水") || isFamily(name)) {
                continue;
            }

            // 统计每一件物品的数量（同名累加）
            Integer countObj = countMap.get(name);
            int cnt;
            if (countObj == null) {
                cnt = 1;
            } else {
                cnt = countObj.intValue() + 1;
            }
            countMap.put(name, cnt);
        }

        // 按 Map 的遍历顺序生成文字：名称×数量
        Set<Map.Entry<String, Integer>> entries = countMap.entrySet();
        Iterator<Map.Entry<String, Integer>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();

            if (itemListText.length() > 0) {
                itemListText.append("，");
            }

            int count = entry.getValue();

            if (count > 1) {
                // 重复道具：显示“名称×数量”
                itemListText.append(entry.getKey())
                        .append("×")
                        .append(count);
            } else {
                // 普通道具：只显示名称
                itemListText.append(entry.getKey());
            }
        }

        // 当道具列表为空时，显示“无”
        if (itemListText.length() == 0) {
            itemListText.append("无");
        }

        TextView itemsText = makeItem(itemListText.toString());
        mainLayout.addView(itemsText);
        focusItems.add(itemsText);

        // 实时显示库存
        TextView waterText = makeItem("水：" + String.format("%.2f", water) + "瓶");
        mainLayout.addView(waterText);
        focusItems.add(waterText);
        TextView foodText = makeItem("罐头：" + String.format("%.2f", food) + "份");
        mainLayout.addView(foodText);
        focusItems.add(foodText);

        // 狗猫（避难所表述）
        if (items.containsKey("猫")) {
            TextView catItem = makeItem("避难所里有猫");
            mainLayout.addView(catItem);
            focusItems.add(catItem);
        }
        if (items.containsKey("狗")) {
            String dogText = dogAwaitingReturn ? "避难所里有狗（外出中）" : "避难所里有狗";
            TextView dogItem = makeItem(dogText);
            mainLayout.addView(dogItem);
            focusItems.add(dogItem);
        }

        // 蟑螂（避难所表述）
        if (hasCockroach) {
            TextView cockroachItem = makeItem("避难所内有蟑螂");
            mainLayout.addView(cockroachItem);
            focusItems.add(cockroachItem);
        }

        updateFocus();
    }

    // 状态界面显示的人物状态文本
    public String getPersonDisplayStatus(Person person) {
        // Short status words for the status screen. A mutant daughter shows only the mutation and
        // her hunger, since nextDay clears her other conditions.
        if (!person.alive) {
            return "已死亡";
        }
        if (person.isOut) {
            return "已外出";
        }
        if (!person.atHome) {
            return "外出未归";
        }

        StringBuilder sb = new StringBuilder();

        // 女儿变异后：状态界面只显示饥饿及变异
        if (person.name.equals("女儿") && daughterMutant) {
            sb.append("已变异 ");
            if (person.hungerLevel >= 8) sb.append("饥荒 ");
            else if (person.hungerLevel >= 5) sb.append("饥饿 ");
            return sb.toString().trim();
        }

        if (person.hungerLevel >= 8) sb.append("饥荒 ");
        else if (person.hungerLevel >= 5) sb.append("饥饿 ");

        if (person.thirstLevel >= 4) sb.append("脱水 ");
        else if (person.thirstLevel >= 2) sb.append("口渴 ");

        if (person.sickLevel >= 5) sb.append("生病 ");
        else if (person.sickLevel >= 1) sb.append("不适 ");

        if (person.painDays > 0) sb.append("痛苦 ");
        else if (person.injuryDays > 0) sb.append("受伤 ");

        if (person.insaneDays > 0) sb.append("精神错乱 ");
        else if (person.crazyDays > 0) sb.append("疯狂 ");

        if (person.fatigueDays > 0) sb.append("疲劳 ");
        if (person.weakDays >= 20) sb.append("乏力 ");

        if (sb.length() == 0) sb.append("状态正常");
        return sb.toString().trim();
    }


    public void showOutingScreen() {
        // While locked, only the page buttons and a notice are shown. When unlocked, today's
        // outside status is fixed once, then come the go toggle, a prompt, and the four members
        // tagged by role at rows 6–9. Fatigue or 20 days of weakness make a member unselectable.
        currentScreen = "outing";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;

        mainLayout.removeAllViews();

        TextView title = makeTitle("外出");
        title.setTag("title_outing");
        mainLayout.addView(title);
        focusItems.add(title);

        // 如果未解锁，显示锁定提示
        if (!outingUnlocked) {
            LinearLayout navLayout = makeNavButtons();
            mainLayout.addView(navLayout);
            TextView prevButton = (TextView) navLayout.getChildAt(0);
            TextView nextButton = (TextView) navLayout.getChildAt(1);
            prevButton.setTag("prev");
            nextButton.setTag("next");
            focusItems.add(prevButton);
            focusItems.add(nextButton);
            TextView info = makeItem("当前未准备外出，不可外出");
            mainLayout.addView(info);
            focusItems.add(info);
            updateFocus();
            return;
        }

        // 导航按钮
        LinearLayout navLayout = makeNavButtons();
        mainLayout.addView(navLayout);

        TextView prevButton = (TextView) navLayout.getChildAt(0);
        TextView nextButton = (TextView) navLayout.getChildAt(1);
        prevButton.setTag("prev");
        nextButton.setTag("next");
        focusItems.add(prevButton);
        focusItems.add(nextButton);

        // 今日外出状态
        pickOutingStatusForToday();
        TextView goStatus = makeItem(getTodayOutingStatusText()); // 第1条
        mainLayout.addView(goStatus);
        focusItems.add(goStatus);

        // 是/否切换
        String goVal = isOutingGo ? "当前是" : "当前否";
        TextView goToggle = makeItem("是否前往探险 / " + goVal); // 第2条
        goToggle.setTag("go_toggle");
        mainLayout.addView(goToggle);
        focusItems.add(goToggle);

        // 选择提示
        TextView heroPrompt = makeItem("这次应该选择谁当家里的英雄呢？");
        mainLayout.addView(heroPrompt);
        focusItems.add(heroPrompt);

        // 外出人物选择列表
        String[] roles = {"爸爸", "妈妈", "儿子", "女儿"};
        for (int i = 0; i < roles.length; i++) {
            String roleKey = roles[i];
            Person person = persons.get(roleKey);
            String show = textManager.roleNameOf(roleKey);
            String display;

            // 已死亡 / 已外出 / 不可选 / 已选择 / 未选择
            if (!person.alive) {
                display = show + " 已死亡";
            } else if (person.isOut) {
                display = show + " 已外出";
            } else if (person.outingSelected) {
                // 已选择：显示携带道具概览
                String primary = (person.primaryItem != null) ? person.primaryItem : "空手";
                String carryText = primary;
                if (person.secondaryItem != null && !person.secondaryItem.equals("空手")) {
                    carryText = carryText + "、" + person.secondaryItem;
                }
                display = show + " 已选择，携带：" + carryText;
            } else {
                // 未出发的人物：根据体力规则决定“不可选 / 未选择”
                boolean canGo = (person.fatigueDays <= 0 && person.weakDays < 20);
                if (!canGo) {
                    display = show + " 不可选";
                } else {
                    display = show + " 未选择";
                }
            }

            TextView item = makeItem(display);
            item.setTag(roleKey);
            mainLayout.addView(item);
            focusItems.add(item);
        }

        updateFocus();
    }

    // 结束这一天 是 否
    public void showEndScreen() {
        // Row 3 is "yes, next day" and row 4 is "no, back to diary", both matched by index in
        // onDoubleTap.
        currentScreen = "end";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;

        mainLayout.removeAllViews();

        TextView title = makeTitle("结束这一天");
        mainLayout.addView(title);
        focusItems.add(title);

        // 导航按钮
        LinearLayout navLayout = makeNavButtons();
        mainLayout.addView(navLayout);

        TextView prevButton = (TextView) navLayout.getChildAt(0);
        TextView nextButton = (TextView) navLayout.getChildAt(1);
        prevButton.setTag("prev");
        nextButton.setTag("next");
        focusItems.add(prevButton);
        focusItems.add(nextButton);

        // 是否按钮（竖直排列）
        TextView yes = makeItem("是 - 进入下一天");
        TextView no = makeItem("否 - 返回笔记界面");
        mainLayout.addView(yes);
        focusItems.add(yes);
        mainLayout.addView(no);
        focusItems.add(no);

        updateFocus();
    }

    // 人物操作菜单
    public void showPersonMenu(String roleKey) {
        // Fixed layout: 0 title, 1 food, 2 water, 3 eat and drink, 4 eat, 5 drink, 6 medkit,
        // matched by index in onDoubleTap. Reopening the same member restores the saved row, and a
        // different member starts at the title.
        currentScreen = "person_menu";
        focusItems.clear();
        focusIndex = 0;
        isInPersonMenu = true;
        selectedPerson = roleKey;
        inEditMode = false;

        // 同一人物再次进入时恢复焦点
        if (roleKey.equals(personMenuRole) && personMenuFocusIndex >= 0) {
            focusIndex = personMenuFocusIndex;
        } else {
            personMenuRole = roleKey;
            personMenuFocusIndex = 0;
            focusIndex = 0;
        }

        mainLayout.removeAllViews();

        Person person = persons.get(roleKey);
        String show = textManager.roleNameOf(roleKey);

        // 标题
        TextView title = makeTitle(show + " - 操作");
        mainLayout.addView(title);
        focusItems.add(title);

        // 只读显示
        TextView foodText = makeItem("当前食物：" + String.format("%.2f", food) + " 罐");
        mainLayout.addView(foodText);
        focusItems.add(foodText);

        TextView waterText = makeItem("当前水：" + String.format("%.2f", water) + " 瓶");
        mainLayout.addView(waterText);
        focusItems.add(waterText);

        // 四个可操作项
        String eatTxt = person.hasEaten ? "已吃饭" : "吃饭";
        String drinkTxt = person.hasDrunk ? "已喝水" : "喝水";
        String medkitTxt;
        if (person.medkitUsedToday) {
            medkitTxt = "使用医疗包：已使用（明日生效）";
        } else if (person.medkitSelected) {
            medkitTxt = "使用医疗包：是";
        } else {
            medkitTxt = "使用医疗包：否";
        }

        TextView actionEatDrink = makeItem("吃饭喝水");
        TextView actionEatOnly = makeItem(eatTxt);
        TextView actionDrinkOnly = makeItem(drinkTxt);
        TextView actionMedkit = makeItem(medkitTxt);

        mainLayout.addView(actionEatDrink);
        focusItems.add(actionEatDrink);

        mainLayout.addView(actionEatOnly);
        focusItems.add(actionEatOnly);

        mainLayout.addView(actionDrinkOnly);
        focusItems.add(actionDrinkOnly);

        mainLayout.addView(actionMedkit);
        focusItems.add(actionMedkit);

        // 纠正焦点，避免越界导致映射错乱
        if (focusIndex < 0 || focusIndex >= focusItems.size()) {
            focusIndex = 0;
        }
        personMenuFocusIndex = focusIndex;

        updateFocus();
    }

    private void showCarryItemScreen(String roleKey, boolean isPrimary) {
        // Lists empty-handed, cans and water (each only when at least one whole unit is held),
        // then held items except pets. The secondary list leaves out the item already chosen as
        // primary.
        String carryName = isPrimary ? "主要" : "次要";
        currentScreen = isPrimary ? "carry_primary" : "carry_secondary";
        focusItems.clear();
        focusIndex = 0;
        inEditMode = false;

        mainLayout.removeAllViews();

        Person person = persons.get(roleKey);
        String currentCarryName;
        if (isPrimary) {
            currentCarryName = (person.primaryItem != null) ? person.primaryItem : "空手";
        } else {
            currentCarryName = (person.secondaryItem != null) ? person.secondaryItem : "空手";
        }

        String show = textManager.roleNameOf(roleKey);
        TextView title = makeTitle(show + "，" + carryName + "携带道具");
        mainLayout.addView(title);
        focusItems.add(title);

        TextView currentCarry = makeItem("当前选择：" + currentCarryName);
        mainLayout.addView(currentCarry);
        focusItems.add(currentCarry);

        // 确认
        TextView confirm = makeItem("确认选择");
        confirm.setTag("confirm");
        mainLayout.addView(confirm);
        focusItems.add(confirm);

        // 空手
        TextView none = makeItem("空手");
        none.setTag("空手");
        mainLayout.addView(none);
        focusItems.add(none);

        // 食物/水（至少一整份时可选）
        if (food >= 1.0f) {
            TextView foodItem = makeItem("罐头");
            foodItem.setTag("罐头");
            mainLayout.addView(foodItem);
            focusItems.add(foodItem);
        }
        if (water >= 1.0f) {
            TextView waterItem = makeItem("水");
            waterItem.setTag("水");
            mainLayout.addView(waterItem);
            focusItems.add(waterItem);
        }

        // 其他物品
        List<String> itemNames = getAllItemNames();
        for (int i = 0; i < itemNames.size(); i++) {
            String name = itemNames.get(i);
            // 排除：罐头、水、猫、狗、家人
            if (name.equals("罐头") || name.equals("水") || name.equals("猫") || name.equals("狗") || isFamily(name)) continue;
            // When choosing the secondary item, the person's primary item is left out of the list.
            if (!isPrimary && person.primaryItem != null && name.equals(person.primaryItem)) continue;

            TextView itemView = makeItem(name);
            itemView.setTag(name);
            mainLayout.addView(itemView);
            focusItems.add(itemView);
        }

        updateFocus();
    }

    // 处理吃喝
    private void handleEatDrink(String roleKey, boolean eat, boolean drink) {
        // Each meal or drink costs 0.25 and takes effect in the next nextDay. When eating is
        // requested and the member already ate, the meal is refunded and the method returns before
        // drinking is looked at, so "eat and drink" on someone fed only cancels the meal.
        Person person = persons.get(roleKey);
        if (person == null || !person.alive) {
            speakNotice("人物无效");
            return;
        }

        // 女儿变异后：跳过吃喝（不消耗库存），直接返回
        if (person.name.equals("女儿") && daughterMutant) {
            speakNotice("女儿已变异，不需要吃喝");
            showPersonMenu(roleKey);
            return;
        }

        boolean eatOk = false;

        // 已吃过再次点击：取消吃饭并退回库存
        if (eat && person.hasEaten) {
            person.hasEaten = false;
            person.ateNow = false;
            food += 0.25f;
            statFoodEaten = Math.max(0.0f, statFoodEaten - 0.25f);
            todayRecords.add("（+0.25 罐头）");
            speak("已取消吃饭");
            showPersonMenu(roleKey);
            return;
        }

        // 已喝过再次点击：取消喝水并退回库存
        if (drink && person.hasDrunk) {
            person.hasDrunk = false;
            person.drunkNow = false;
            water += 0.25f;
            statWaterDrunk = Math.max(0.0f, statWaterDrunk - 0.25f);
            todayRecords.add("（+0.25 水）");
            speak("已取消喝水");
            showPersonMenu(roleKey);
            return;
        }

        StringBuilder record = new StringBuilder();
        boolean drinkOk = false;

        // 吃：食物足够则扣 0.25，次日生效
        if (eat) {
            if (food >= 0.25f) {
                food -= 0.25f;
                statFoodEaten += 0.25f;
                todayRecords.add("（-0.25 罐头）");
                eatOk = true;
                person.hasEaten = true;
                person.ateNow = false;
                record.append("已吃饭，状态次日生效。");
                if (mainActivity != null) mainActivity.playSound("buttonsfx/tn3.mp3", false);
            } else {
                record.append("食物不足。");
            }
        }

        // 喝：水足够则扣 0.25，次日生效
        if (drink) {
            if (water >= 0.25f) {
                water -= 0.25f;
                statWaterDrunk += 0.25f;
                todayRecords.add("（-0.25 水）");
                drinkOk = true;
                person.hasDrunk = true;
                person.drunkNow = false;
                record.append("已喝水，状态次日生效。");
                if (mainActivity != null) mainActivity.playSound("buttonsfx/tn4.mp3", false);
            } else {
                // The separator keeps two failure messages readable when both actions were
                // requested.
                record.append((record.length() > 0) ? " 水不足。" : "水不足。");
            }
        }

        // 全部失败时给出明确提示，否则播报记录
        if (eat && drink && !eatOk && !drinkOk) speakNotice("食物不足，水不足");
        else if (eat && !eatOk && !drink) speakNotice("食物不足");
        else if (drink && !drinkOk && !eat) speakNotice("水不足");
        else speak(record.toString());

        showPersonMenu(roleKey);
    }

    public static final String MEDKIT = "\u533b\u7597\u5305";

    /**
     * Child 0 is the previous-page button and child 1 the next-page button. Callers cast and tag
     * them after adding the row.
     */
    private LinearLayout makeNavButtons() {

        LinearLayout navLayout = new LinearLayout(mainActivity);
        navLayout.setOrientation(LinearLayout.HORIZONTAL);
        navLayout.setGravity(Gravity.CENTER);

        navLayout.setPadding(0,10,0,20);

        TextView btnPrev = makeSmallButton("上一页");
        TextView btnNext = makeSmallButton("下一页");

        navLayout.addView(btnPrev);
        navLayout.addView(btnNext);

        return navLayout;
    }

    private LinearLayout makeEventNavButtons() {
        LinearLayout navLayout = new LinearLayout(mainActivity);
        navLayout.setOrientation(LinearLayout.HORIZONTAL);
        navLayout.setGravity(Gravity.CENTER);
        navLayout.setPadding(0,10,0,20);

        TextView btnPrevEvent = makeSmallButton("上一个事件");
        TextView btnNextEvent = makeSmallButton("下一个事件");

        navLayout.addView(btnPrevEvent);
        navLayout.addView(btnNextEvent);
        return navLayout;
    }

    /**
     * Buttons and rows are plain TextViews that differ in size, colour and padding; focus
     * highlighting is applied separately by updateFocus.
     */
    private TextView makeSmallButton(String text) {

        TextView btn = new TextView(mainActivity);

        btn.setText(text);
        btn.setTextSize(20);
        btn.setTextColor(Color.parseColor("#ffffff"));
        btn.setGravity(Gravity.CENTER);

        btn.setBackgroundColor(Color.parseColor("#3a3a6a"));

        btn.setPadding(20,15,20,15);

        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(10,0,10,0);
        btn.setLayoutParams(lp);

        btn.setTypeface(Typeface.create("monospace", Typeface.BOLD));

        return btn;
    }

    private TextView makeTitle(String text) {
        TextView tv = new TextView(mainActivity);
        tv.setText(text);
        tv.setTextSize(34);
        tv.setTextColor(Color.parseColor("#f5c842"));
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        tv.setPadding(0, 0, 0, 30);
        return tv;
    }

    private TextView makeItem(String text) {
        TextView tv = new TextView(mainActivity);
        tv.setText(text);
        tv.setTextSize(22);
        tv.setTextColor(Color.parseColor("#dddddd"));
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(Color.parseColor("#2a2a4a"));
        tv.setPadding(40, 30, 40, 30);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 16);
        tv.setLayoutParams(lp);
        tv.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        return tv;
    }

    private TextView makeBigButton(String text) {
        TextView btn = new TextView(mainActivity);
        btn.setText(text);
        btn.setTextSize(28);
        btn.setTextColor(Color.parseColor("#ffffff"));
        btn.setGravity(Gravity.CENTER);
        btn.setBackgroundColor(Color.parseColor("#3a3a6a"));
        btn.setPadding(40, 35, 40, 35);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 16);
        btn.setLayoutParams(lp);
        btn.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        return btn;
    }

    private void speak(String text) {
        // Sets a 1400 ms notice lock so the next focus repaint does not talk over this message.
        if (text == null || text.isEmpty()) return;
        noticeLockUntil = System.currentTimeMillis() + 1400;
        mainActivity.speakNormal(text);
    }

    private void speakNotice(String text) {
        // Notices hold the lock longer (1800 ms) and play an error sound first.
        if (text == null || text.isEmpty()) return;
        noticeLockUntil = System.currentTimeMillis() + 1800;

        mainActivity.playErrorSfx();
        mainActivity.speakNormal(text);
    }

    private boolean noticeLocked() {
        return System.currentTimeMillis() < noticeLockUntil;
    }

    public void onSingleTap() {
        // A tap reads the focused item. The event and outing titles give a summary of the day
        // instead. Member rows on the outing screen say whether the member is fit, unwell or
        // unable to go, and a dead or absent member falls through to the plain text.
        if (preparingPhase) return;

        if (focusIndex < 0 || focusIndex >= focusItems.size()) return;

        TextView tv = focusItems.get(focusIndex);
        Object tag = tv.getTag();
        String text = tv.getText().toString();

        if (tag instanceof String && tag.equals("title_event")) {
            speak(todayBrief());
            return;
        }

        if (tag instanceof String && tag.equals("title_outing")) {
            StringBuilder sb = new StringBuilder();
            if (!outingUnlocked) {
                sb.append("当前未准备外出，不可外出");
            } else {
                sb.append("今天可以外出");
            }
            sb.append("；").append(todayBrief());
            speak(sb.toString());
            return;
        }

        if (currentScreen.equals("outing") && tag instanceof String) {
            String name = (String) tag;
            if (name.equals("爸爸") || name.equals("妈妈") || name.equals("儿子") || name.equals("女儿")) {
                Person p = persons.get(name);
                // Otherwise fall through and read the item text
                if (p != null && p.alive && !p.isOut) {
                    boolean bad = (p.fatigueDays > 0) || (p.weakDays >= 20);
                    boolean unwell = (p.sickLevel >= 1) || (p.injuryDays > 0) || (p.painDays > 0) || (p.crazyDays > 0) || (p.insaneDays > 0);
                    if (bad) {
                        speak(textManager.getOutingStatusBad(name));
                    } else if (unwell) {
                        speak(textManager.getOutingStatusUnwell(name));
                    } else {
                        speak(textManager.getOutingStatusGood(name));
                    }
                    return;
                }
            }
        }

        speak(text);
    }

    private void useMedkit(String character) {
        // Toggles the medkit for one member. Selecting removes a kit at once, and nextDay clears
        // that member's wounds and sickness. Only one member may hold the selection: choosing
        // another refunds the previous one's kit. Cancelling refunds the kit when it was selected.
        // Members without injury, pain or sickness are refused.
        Person p = persons.get(character);
        if (p == null || !p.alive) return;

        if (p.medkitSelected || p.medkitUsedToday) {
            boolean wasSelected = p.medkitSelected;
            p.medkitSelected = false;
            p.medkitUsedToday = false;
            if (wasSelected) {
                addItem(MEDKIT, 1);
            }
            speak("已取消使用医疗包");
            showPersonMenu(character);
            return;
        }

        boolean hasInjury = (p.injuryDays > 0) || (p.painDays > 0) || (p.sickLevel >= 1);
        if (!hasInjury) {
            speakNotice("没有需要治疗的伤病");
            return;
        }

        if (getItemCount(MEDKIT) <= 0) {
            speakNotice("没有医疗包");
            return;
        }

        // 只允许一人选中医疗包：取消其他人的选择并退还医疗包
        for (Person other : persons.values()) {
            if (other != p && other.medkitSelected) {
                other.medkitSelected = false;
                addItem(MEDKIT, 1);
            }
        }

        p.medkitSelected = true;
        p.medkitUsedToday = true;
        removeItem(MEDKIT, 1);
        speak("已使用医疗包，明日将清除伤病");
        showPersonMenu(character);
    }

    public void onDoubleTap() {
        // Main activation handler. Edit mode is left first. Then currentScreen decides how the
        // focused index or tag is read. Every screen built with page buttons routes their tags to
        // switchDiaryTab here.
        if (preparingPhase) return;
        if (inEditMode) { inEditMode = false; speak("已确认"); showSettingsScreen(); return; }
        if (currentScreen.equals("event")) {
            if (focusIndex < focusItems.size()) {
                Object tag = focusItems.get(focusIndex).getTag();
                if (tag != null && tag.equals("prev_event")) {
                    mainActivity.playSoundImportant("sfxlo3/twt1.mp3");
                    if (todayEventIndex > 0) todayEventIndex--;
                    showEventScreen(); return;
                } else if (tag != null && tag.equals("next_event")) {
                    mainActivity.playSoundImportant("sfxlo3/twt1.mp3");
                    if (todayEventIndex < todayEvents.size() - 1) todayEventIndex++;
                    showEventScreen(); return;
                } else if (tag != null && tag.equals("prev")) {
                    mainActivity.playSoundImportant("sfxlo3/twt1.mp3"); switchDiaryTab(-1); return;
                } else if (tag != null && tag.equals("next")) {
                    mainActivity.playSoundImportant("sfxlo3/twt1.mp3"); switchDiaryTab(1); return;
                }
                if (tag instanceof String) {
                    String tagStr = (String) tag;
                    if (tagStr.startsWith("event_option")) {
                        if (todayEvents.isEmpty()) return;
                        EventData event = todayEvents.get(todayEventIndex);
                        // A toggle flips between 1 and 0 and is always marked confirmed, so after
                        // the first tap it settles as either used or unused.
                        if (event.type.equals("toggle")) {
                            String reqName = resolveRequireItem(event);
                            if (canUseRequire(reqName)) {
                                event.selectedOption = (event.selectedOption == 1) ? 0 : 1;
                                event.confirmed = true;
                                showEventScreen(indexOfTag("event_option"));
                            } else speakNotice("缺少" + reqName + "，无法使用");
                        } else {
                            // The option index comes from the "event_option:i" tag.
                            int optIdx = parseIntSafe(tagStr.substring(tagStr.indexOf(":") + 1));
                            EventOption opt = event.options.get(optIdx);
                            String lackInfo = getOptionLackInfo(opt);
                            boolean canUse = checkOptionUsable(opt);
                            if (opt.effect != null && opt.effect.startsWith("map_search:")) {
                                int pid = parseIntSafe(opt.effect.substring(opt.effect.indexOf(":") + 1));
                                if (!isRoleOptionAvailable(pid)) {
                                    speakNotice("该人物不可选");
                                    return;
                                }
                            } else if (isRoleChoiceEvent(event) && !isRoleOptionUsable(optIdx)) {
                                speakNotice("该人物不可选");
                                return;
                            }
                            if (!canUse) { 
                                speakNotice("缺少" + lackInfo); 
                                return; 
                            }
                            // Activating the option that is already chosen clears the choice, the
                            // confirmation and any advance roll.
                            if (event.confirmed && event.selectedOption == optIdx) {
                                event.selectedOption = -1;
                                event.confirmed = false;
                                event.outcomeIndex = -1;
                                speakNotice("已取消选择");
                                showEventScreen(indexOfTag("event_option:" + optIdx));
                            } else {
                                event.selectedOption = optIdx;
                                event.confirmed = true;
                                // Events in the advance-roll list fix their outcome now, so the
                                // narration and effect settled next day agree. The id-specific
                                // branches below bias the roll, and other events pick uniformly
                                // among the option's endings.
                                if (isOutcomeRandomEvent(event) && opt.endings != null && opt.endings.length > 1) {
                                    if (event.id.equals("E065") && opt.effect != null && opt.effect.equals("radiation_give_map")) {
                                        event.outcomeIndex = (random.nextInt(100) < 20) ? 0 : 1;
                                    } else if (event.id.equals("E032")) {
                                        if (opt.effect != null && opt.effect.equals("refugee_food")) {
                                            boolean hasRadio = items.containsKey("收音机");
                                            boolean hasMap = items.containsKey("地图");
                                            // Refugee food gift: a radio (outcome 1) with 50% if
                                            // none is held, otherwise a map (outcome 2) with 50%
                                            // if none is held, otherwise nothing. Example: with no
                                            // radio and no map, the chance of a map is 0.5 × 0.5 =
                                            // 25%.
                                            if (!hasRadio && random.nextInt(100) < 50) {
                                                event.outcomeIndex = 1;
                                            } else if (!hasMap && random.nextInt(100) < 50) {
                                                event.outcomeIndex = 2;
                                            } else {
                                                event.outcomeIndex = 0;
                                            }
                                        } else if (opt.effect != null && opt.effect.equals("refugee_refuse")) {
                                            // The chance that refused refugees return to rob
                                            // everything rises with difficulty: 10%, 20% for 胖子,
                                            // 30% for 沙皇炸弹.
                                            int zombiePercent;
                                            if ("胖子".equals(gameDifficulty)) zombiePercent = 20;
                                            else if ("沙皇炸弹".equals(gameDifficulty)) zombiePercent = 30;
                                            else zombiePercent = 10;
                                            event.outcomeIndex = (random.nextInt(100) < zombiePercent) ? 1 : 0;
                                        } else {
                                            event.outcomeIndex = 0;
                                        }
                                    } else if (event.id.equals("E070")) {
                                        // Nuke check: 50% ends in injury and sickness for everyone
                                        // (outcome 2). Otherwise, with a radio held it is an even
                                        // split between the supply cache (1) and nothing (0), and
                                        // without a radio it is nothing.
                                        int roll = random.nextInt(100);
                                        if (roll < 50) event.outcomeIndex = 2;
                                        else {
                                            boolean hasRadio = items.containsKey("收音机");
                                            if (hasRadio) {
                                                event.outcomeIndex = (random.nextInt(100) < 50) ? 1 : 0;
                                            } else {
                                                event.outcomeIndex = 0;
                                            }
                                        }
                                    } else if (event.id.equals("E081")) {
                                        // A fake rescue gets outcome 3 or 4, both of which end in
                                        // BANDIT, with 4 also wiping supplies. A real one gets 0
                                        // to 2 and leads to the MILITARY ending.
                                        if (armyRescueFake) {
                                            event.outcomeIndex = (random.nextInt(100) < 50) ? 3 : 4;
                                        } else {
                                            event.outcomeIndex = random.nextInt(3);
                                        }
                                    } else {
                                        event.outcomeIndex = random.nextInt(opt.endings.length);
                                    }
                                }
                                showEventScreen(indexOfTag("event_option:" + optIdx));
                            }
                        }
                        return;
                    }
                }
            }
            return;
        }
        if ((currentScreen.equals("record") || currentScreen.equals("status") || currentScreen.equals("outing") || currentScreen.equals("end")) && focusIndex < focusItems.size()) {
            Object tag = focusItems.get(focusIndex).getTag();
            if (tag != null && tag.equals("prev")) { mainActivity.playSoundImportant("sfxlo3/twt1.mp3"); switchDiaryTab(-1); return; }
            else if (tag != null && tag.equals("next")) { mainActivity.playSoundImportant("sfxlo3/twt1.mp3"); switchDiaryTab(1); return; }
        }
        if (currentScreen.equals("survival")) {
            if (focusIndex == 1) showSettingsScreen();
            else if (focusIndex == 2) showDiaryScreen();
        }
        else if (currentScreen.equals("settings")) {
            if (focusIndex == 1) { inEditMode = true; editTarget = "音乐音量"; speak("进入调节 音乐音量"); updateFocus(); }
            else if (focusIndex == 2) { inEditMode = true; editTarget = "音效音量"; speak("进入调节 音效音量"); updateFocus(); }
            else if (focusIndex == 3) mainActivity.quitToMenu();
            else if (focusIndex == 4) showSurvivalScreen(mainLayout);
        }
        else if (currentScreen.equals("diary")) {
            // The diary row is the tab number plus one. It is saved so the diary reopens on the
            // same row.
            int tabIndex = focusIndex - 1;
            if (tabIndex >= 0 && tabIndex <= 4) { diaryFocusIndex = focusIndex; enterTabContent(tabIndex); }
        }
        else if (currentScreen.equals("status") && !isInPersonMenu) {
            if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                Object tag = focusItems.get(focusIndex).getTag();
                // Only member rows carry role tags here, apart from the page buttons. The row is
                // remembered before the person menu opens.
                if (tag instanceof String && !tag.equals("prev") && !tag.equals("next")) {
                	lastStatusFocus = focusIndex;
                    String name = (String)tag;
                    Person p = persons.get(name);
                    if (p != null && p.alive && !p.isOut) showPersonMenu(name);
                    else if (p != null && !p.alive) speakNotice(name + " 已死亡，无法操作");
                    else if (p != null && p.isOut) speakNotice(name + " 已外出，无法操作");
                }
            }
        }
        else if (currentScreen.equals("person_menu")) {
            personMenuFocusIndex = focusIndex;
            // Rows 3 to 6 of the person menu are the actions. The focus is saved first so the
            // rebuilt menu returns to the same row.
            if (focusIndex == 3) handleEatDrink(selectedPerson, true, true);
            else if (focusIndex == 4) handleEatDrink(selectedPerson, true, false);
            else if (focusIndex == 5) handleEatDrink(selectedPerson, false, true);
            else if (focusIndex == 6) useMedkit(selectedPerson);
        }
        else if (currentScreen.equals("outing")) {
            Object tag = focusItems.get(focusIndex).getTag();
            if (tag != null && tag.equals("go_toggle")) {
                isOutingGo = !isOutingGo;
                speak("是否前往探险：" + (isOutingGo ? "是" : "否"));
                showOutingScreen();
                return;
            }
            else if (tag instanceof String && !tag.equals("go_toggle") && !tag.equals("confirm") && !tag.equals("prev") && !tag.equals("next")) {
                String name = (String)tag;
                Person p = persons.get(name);
                if (p == null || !p.alive || p.isOut) {
                    if (p != null && !p.alive) speak(name + " 已死亡");
                    else if (p != null && p.isOut) speak(name + " 已外出");
                    return;
                }
                boolean fatigued = (p.fatigueDays > 0 || p.weakDays >= 20);
                if (fatigued) {
                    speak(name + " 有疲劳或乏力");
                    return;
                }
                // Only one member can be selected, because every flag is cleared before the new
                // one is set. The secondary item is dropped and the primary item screen opens.
                for (Person per : persons.values()) per.outingSelected = false;
                p.outingSelected = true;
                outingPerson = name;
                p.secondaryItem = null;
                primaryItem = p.primaryItem;
                secondaryItem = p.secondaryItem;
                speak("已选择 " + name);
                showCarryItemScreen(name, true);
            }
        }
        else if (currentScreen.equals("carry_primary") || currentScreen.equals("carry_secondary")) {
            Object tag = focusItems.get(focusIndex).getTag();
            if (tag != null && tag.equals("confirm")) {
                Person p = persons.get(outingPerson);
                if (currentScreen.equals("carry_primary")) {
                    String item = (p.primaryItem != null) ? p.primaryItem : "空手";
                    // A leather bag or a gas mask as primary item opens a secondary slot; any
                    // other choice finishes equipping.
                    if (!item.equals("皮包") && !item.equals("防毒面具")) {
                        p.outingSelected = true;
                        p.secondaryItem = null;
                        mainActivity.playSoundImportant("preparesfx/BunkerDoorClose.mp3");
                        speak("已选择 " + item);
                        showOutingScreen();
                    } else {
                        speak("已选择 " + item + "，进入次要选择");
                        p.secondaryItem = null;
                        showCarryItemScreen(outingPerson, false);
                    }
                } else {
                    String item = (p.secondaryItem != null) ? p.secondaryItem : "空手";
                    p.outingSelected = true;
                    mainActivity.playSoundImportant("preparesfx/BunkerDoorClose.mp3");
                    speak("已选择 " + item);
                    showOutingScreen();
                }
                return;
            }
            else if (tag instanceof String) {
                String itemName = (String)tag;
                Person p = persons.get(outingPerson);
                if (currentScreen.equals("carry_primary")) {
                    p.secondaryItem = null;
                    p.primaryItem = itemName;
                    speak("当前选择：" + itemName);
                    showCarryItemScreen(outingPerson, true);
                } else {
                    if (p.primaryItem != null && itemName.equals(p.primaryItem)) {
                        speakNotice("不能选择与主要相同的道具");
                        return;
                    }
                    p.secondaryItem = itemName;
                    speak("当前选择：" + itemName);
                    showCarryItemScreen(outingPerson, false);
                }
            }
        }
        else if (currentScreen.equals("end")) {
            // The end-of-day screen uses rows 3 and 4 for yes and no.
            if (focusIndex == 3) nextDay();
            else if (focusIndex == 4) showDiaryScreen();
        }
        else if (currentScreen.equals("ending")) {
            Object tag = focusItems.get(focusIndex).getTag();
            if (tag != null && tag.equals("back_menu")) {
                mainActivity.quitToMenu();
            } else if (tag != null && tag.equals("share_info")) {
                mainActivity.copyTextToClipboard(shareText, "已复制结算与每天简介");
            }
        }
        else if (currentScreen.equals("ending_diary")) {
            Object tag = focusItems.get(focusIndex).getTag();
            if (tag != null && tag.equals("enter_ending")) {
                // Repeated taps during the 2-second wait are ignored, and the flag is never reset,
                // so the statistics screen is shown once.
                if (endingEnterPending) return;
                endingEnterPending = true;
                mainActivity.speakNormal("结算");
                mainHandler.postDelayed(new ShowEndingTask(), 2000);
            }
        }
    }

    class ShowEndingTask implements Runnable {
    	public void run() { showEndingScreen(); }
    }


    public void switchDiaryTab(int dir) {
        // Wraps through five tabs, or one after an ending. Example: tab 0 with direction -1 gives
        // (0 − 1 + 5) % 5 = 4, the end tab.
        int maxTab = (triggeredEnding != null) ? 1 : 5;
        int oldTab = diaryTab;
        diaryTab = (diaryTab + dir + maxTab) % maxTab;
        diaryFocusIndex = diaryTab + 1;
        // Only reload the content when the tab actually changed
        if (diaryTab != oldTab) enterTabContent(diaryTab);
    }


    private MainActivity mainActivity = null;

    private void nextDay() {
        // After an ending, finishing the day goes to the game-over sequence instead of advancing.
        if (triggeredEnding != null && !endingShown) {
            showGameOverPrep();
            return;
        }
        currentDay++;

        // When the scheduled occupy day arrives, members still outside are lost and the OCCUPY
        // ending ends the run at once.
        if (occupyTriggerDay > 0 && currentDay >= occupyTriggerDay && triggeredEnding == null) {
            occupyTriggerDay = -1;
            for (Person p : persons.values()) {
                if (p.alive && p.isOut) { p.alive = false; p.isOut = false; p.atHome = false; }
            }
            triggerEnding("OCCUPY");
            showGameOverPrep();
            return;
        }

        if (mainActivity != null)
            mainActivity.checkDuelSurviveAhead(currentDay);

        // Buffers from the previous day are dropped. Everything recorded from here on belongs to
        // the new day.
        deathRecordBuffer.clear();
        cureRecordBuffer.clear();
        todayRecords.clear();
        mutantChatPending = false;

        // Dispatch runs before returns. A member sent now gets a return day at least 5 days ahead,
        // so no one leaves and comes back on the same call.
        resolveOutingDispatch();
        processOutingReturns();

        // Today's list becomes yesterday's, to be settled shortly, and a new list collects the new
        // day's events.
        yesterdayEvents = todayEvents;
        todayEvents = new ArrayList<EventData>();

        // 子弹猎人延迟答谢
        if (delayedRewardDays > 0) {
            delayedRewardDays--;
            if (delayedRewardDays == 0) {
                todayRecords.add("子弹猎人回来了！她满载而归，带回了猎物来答谢我们。");
                food += 2;
                todayRecords.add("（+2 罐头）");
            }
        }

        // 石头：累计满3天后每天 60% 概率带来水，得到后系列结束
        if (stoneBought && ++stoneRewardDays >= 3 && random.nextInt(100) < 60) {
            water += 1;
            todayRecords.add("看起来，我们从老人那里得到的那份小礼物真的带来了好运……Jim 今天再次拜访我们，这次他带了一大桶干净的水。我们不知道他从哪里弄到的水，但他分给我们一些，我们很高兴！够我们喝一阵子了。");
            todayRecords.add("（+1 水）");
            stoneBought = false;
            stoneRewardDays = 0;
        }

        // 处理昨日事件
        processYesterdayEvents();

        // Cleared after yesterday's effects have run, so those effects still saw the value it had
        // during that day.
        todayNoSick = false;

        // Medkits chosen yesterday are applied before needs are settled: injury, pain and sickness
        // go to zero, and cure lines are written for what was actually present.
        for (Person p : persons.values()) {
            if (!p.alive || !p.atHome || !p.medkitUsedToday) continue;

            // 记录用药前状态
            boolean hadSick = p.sickLevel >= 1;
            boolean hadPain = (p.injuryDays > 0 || p.painDays > 0);

            // 清零伤病字段（不碰 sickDays）
            p.injuryDays = 0;
            p.painDays   = 0;
            p.sickLevel  = 0;
            removeStatus(p, "受伤");
            removeStatus(p, "痛苦");
            removeStatus(p, "生病");

            p.medkitUsedToday = false;
            p.medkitSelected  = false;

            if (hadSick) cureRecordBuffer.add(textManager.getSickCuredText(p.name));
            if (hadPain) cureRecordBuffer.add(textManager.getInjuredCuredText(p.name));
        }

        for (Person p : persons.values()) {
            if (!p.alive || !p.atHome) continue;
            // Allows the cough sound to play again after the member recovers below level 5.
            if (p.sickLevel < 5) p.sickSoundPlayed = false;

            // 妖化女儿：口渴与各类伤病状态全部清零，只结算饥饿
            if (p.name.equals("女儿") && daughterMutant) {
                // A mutant daughter has every condition except hunger cleared each day and skips
                // the rest of the settlement.
                p.thirstLevel = 0;
                p.sickLevel   = 0;
                p.injuryDays  = 0;
                p.painDays    = 0;
                p.crazyDays   = 0;
                p.insaneDays  = 0;
                p.fatigueDays = 0;
                p.fatigueEatStreak = 0;
                p.weakDays    = 0;
                if (p.hasEaten) {
                    int hungerBefore = p.hungerLevel;
                    p.hungerLevel = Math.max(1, p.hungerLevel - 5);
                    if (hungerBefore >= 5 && p.hungerLevel < 5)
                        cureRecordBuffer.add(textManager.getHungryCuredText(p.name));
                    p.ateNow = false;
                } else {
                    p.hungerLevel += 1;
                }
                continue; // 女儿不参与其他结算
            }

            // 饮食结算：吃了则病情-1、饥饿-5（最低1），未吃+1
            if (p.hasEaten) {
                // Eating lowers sickness by 1 and hunger by 5, with a floor of 1. Example: hunger
                // 7 becomes 2, which writes a hunger-cured line, while 3 becomes 1. Not eating
                // raises hunger by 1.
                if (p.sickLevel > 0) p.sickLevel -= 1;
                int hungerBefore = p.hungerLevel;
                p.hungerLevel = Math.max(1, p.hungerLevel - 5);
                if (hungerBefore >= 5 && p.hungerLevel < 5)
                    cureRecordBuffer.add(textManager.getHungryCuredText(p.name));
                p.ateNow = false;
            } else {
                p.hungerLevel += 1;
            }

            // 渴饮结算：饮则重置为1（覆盖），未饮+1
            if (p.hasDrunk) {
                // Drinking resets thirst to 1 instead of lowering it. Not drinking raises it by 1.
                int thirstBefore = p.thirstLevel;
                p.thirstLevel = 1;
                if (thirstBefore >= 2)
                    cureRecordBuffer.add(textManager.getThirstyCuredText(p.name));
                p.drunkNow = false;
            } else {
                p.thirstLevel += 1;
            }

            // 受伤流程：受伤满7天转为痛苦
            if (p.injuryDays > 0) {
                // Injury counts up, and reaching 7 turns it into pain day 1. Pain keeps counting,
                // and checkDeaths kills at 3. Example: an injury taken on day 10 becomes pain on
                // day 16 and is fatal on day 18 without a medkit.
                p.injuryDays++;
                if (p.injuryDays >= 7) { p.painDays = 1; p.injuryDays = 0; }
            } else if (p.painDays > 0) {
                p.painDays++;
            }

            // 疯狂流程：疯狂超过10天变发疯，insaneDays 为发疯天数
            if (p.crazyDays > 0) {
                // A madness counter above 10 turns into insanity. Example: crazyDays 10 becomes 11
                // here and switches to insaneDays 1.
                p.crazyDays++;
                if (p.crazyDays > 10) { p.insaneDays = 1; p.crazyDays = 0; }
            } else if (p.insaneDays > 0) {
                p.insaneDays++;
            }

            // 疲惫：连续3天进食后消除
            if (p.fatigueDays > 0) {
                // Fatigue clears after three consecutive days of eating, and one missed meal
                // restarts the streak.
                if (p.hasEaten) {
                    p.fatigueEatStreak++;
                    if (p.fatigueEatStreak >= 3) {
                        p.fatigueDays = 0;
                        p.fatigueEatStreak = 0;
                        cureRecordBuffer.add(textManager.getFatigueCuredText(p.name));
                    }
                } else {
                    p.fatigueEatStreak = 0; // 中断
                }
            } else {
                p.fatigueEatStreak = 0;
            }

            // 乏力：在家天数+1，达20天变乏力
            if (p.atHome) {
                // weakDays counts days spent at home, and 20 or more shows weakness and blocks
                // outings. The loop skips members who are away.
                p.weakDays++;
                if (p.weakDays >= 20) addStatus(p, "乏力");
            } else {
                p.weakDays = 0;
            }
        }

        // 发疯→销毁物品
        for (Person p : persons.values()) {
            // Item destruction happens only on the first insane day.
            if (!p.alive || !p.atHome) continue;
            if (p.name.equals("女儿") && daughterMutant) continue; // 妖化女儿免疫发疯
            if (p.insaneDays == 1) destroyItemByInsane(p);
        }

        // Condition statistics are counted before deaths, so a member dying today still has
        // today's conditions counted.
        countStatusStats();
        checkDeaths();

        if (allDead() && triggeredEnding == null) triggerEnding("DEATH");

        // ── 疯狂首发 ──
        // 在家的清醒者中随机一人开始疯狂，概率随在家人数与天数而定；妖化女儿除外
        {
            // Madness can strike one calm member at home, and fewer people at home raises the
            // chance. Example: two at home on day 8 gives 15%, and on day 12 it gives 7%.
            int homeAlive = 0;
            for (Person hp : persons.values()) if (hp.alive && hp.atHome) homeAlive++;

            ArrayList<Person> calmCandidates = new ArrayList<Person>();

            for (Person p : persons.values()) {
                if (!p.alive || !p.atHome) continue;
                if (p.crazyDays == 0 && p.insaneDays == 0 && !(p.name.equals("女儿") && daughterMutant))
                    calmCandidates.add(p);
            }

            if (!calmCandidates.isEmpty()) {
                double kindleRate;
                if (currentDay <= 10) {
                    if      (homeAlive == 4) kindleRate = 0.01;
                    else if (homeAlive == 3) kindleRate = 0.05;
                    else if (homeAlive == 2) kindleRate = 0.15;
                    else                     kindleRate = 0.30;
                } else {
                    if      (homeAlive == 4) kindleRate = 0.01;
                    else if (homeAlive == 3) kindleRate = 0.04;
                    else if (homeAlive == 2) kindleRate = 0.07;
                    else                     kindleRate = 0.10;
                }
                if (random.nextDouble() < kindleRate) {
                    Person victim = calmCandidates.get(random.nextInt(calmCandidates.size()));
                    victim.crazyDays = 1;
                }
            }
        }

        // Daily choices are cleared for members at home: meals, drinks, outing picks and carried
        // items. Members who are away keep their values.
        for (Person p : persons.values()) {
            if (!p.alive || !p.atHome) continue;
            p.hasEaten = false; p.hasDrunk = false; p.outingSelected = false; p.medkitSelected = false;
            p.primaryItem = null; p.secondaryItem = null;
        }

        // Built after deaths and conditions are settled, so the status lines describe the new day.
        buildTodayRecords();

        // An unlock granted by yesterday's effect is active today only. Today's outside status is
        // rolled again when the outing screen is next opened.
        outingUnlocked = pendingUnlockOuting;
        pendingUnlockOuting = false;
        outingStatusIndex = -1;
        outingBaseFailRate = 0;
        outingReturnSickRate = 0;
        outingReturnInjuryRate = 0;

        // Interactions and the mutant chat are inserted at the front after the regular draw, so
        // they are shown first.
        triggerDailyEvents();
        triggerInteractEvents();
        triggerMutantDaughterChat();

        processSeedStage();

        // ── 土匪系统 ──
        if (banditSpawnDay > 0 && currentDay >= banditSpawnDay && !banditAtDoor && !banditEndingTriggered) {
            // On arrival the last raid day is set four days back, so banditHomeEvent's 4-day gap
            // allows a raid immediately.
            banditAtDoor = true;
            // 首次登场：偏移上次事件日，使到门口的事件可以立刻触发
            banditLastHomeEventDay = currentDay - 4;
        }
        // 土匪到达满8天后进入第2阶段
        if (banditAtDoor && !banditPhase2 && banditSpawnDay > 0 && currentDay - banditSpawnDay >= 8) {
            banditPhase2 = true;
        }
        // Bandit fights are added first, then the raid, then the dog events and the robber, each
        // by appending.
        triggerBanditEvents();
        banditHomeEvent();

        triggerDogStart();
        maybeDogEatCanEvent();
        triggerDogEvents();
        triggerRobberEvent();

        // The day summary is recorded before the black title screen starts the new day.
        recordDaySummary();
        startPreparationPhase();
    }

    private void handleBanditTracking() {
        // Called on each successful return. When the bandits are already at the door, a future
        // arrival day is moved up to 10 days earlier, but not before today. Otherwise, after at
        // least two successes, a roll against banditTrackProb schedules an arrival 10 to 18 days
        // out. Example: two untracked returns raise the chance from 40% to 60%.
        if (banditEndingTriggered) return;
        // 已在门口：尚未到达的抵达日提前10天（不早于今天）
        if (banditAtDoor) {
            if (banditSpawnDay > currentDay) {
                banditSpawnDay = Math.max(currentDay, banditSpawnDay - 10);
            }
            return;
        }
        // 至少出征2次后才有追踪概率
        if (outingSuccessCount < 2) return;

        int roll = random.nextInt(100);
        if (roll < banditTrackProb) {
            // 追踪成功：10-18天后抵达
            int days = 10 + random.nextInt(9); // [10, 18] 天
            banditSpawnDay = currentDay + days;
            banditTrackProb = 40; // 重置
            // 标记出征被追踪
            outingTracked = true;
            todayRecords.add(textManager.bdTrackText());
        } else {
            banditTrackProb += 10;
        }
    }

    private boolean allDead() {
        // Checks only alive, whether the member is at home or away.
        for (Person p : persons.values()) if (p.alive) return false;
        return true;
    }

    private int aliveCount() {
        int c = 0;
        for (Person p : persons.values()) if (p.alive) c++;
        return c;
    }

    private boolean anyHomeAlive() {
        for (Person p : persons.values()) if (p.alive && p.atHome) return true;
        return false;
    }

    private boolean anyOutingPending() {
        for (Person p : persons.values()) {
            if (p.alive && p.isOut) return true;
        }
        return false;
    }

    private String todayBrief() {
        // Counts events still unanswered, meaning selectedOption below 0. Example: two events with
        // one answered gives "今天有 2 个事件，其中 1 个待处理". Members who are out add a note.
        StringBuilder sb = new StringBuilder();
        int total = todayEvents.size();
        if (total <= 0) {
            sb.append("今天没有事件");
        } else {
            sb.append("今天有 ").append(total).append(" 个事件");
        }
        int pending = 0;
        for (EventData e : todayEvents) {
            if (e.selectedOption < 0) pending++;
        }
        if (total > 0) {
            if (pending > 0) {
                sb.append("，其中 ").append(pending).append(" 个待处理");
            } else {
                sb.append("，已全部处理");
            }
        }
        if (anyOutingPending()) {
            sb.append("；有家人在外未归");
        }
        return sb.toString();
    }

    private void checkDeaths() {
        // Only members alive and at home are checked, and the mutant daughter is skipped. Lethal
        // limits: hunger 11, thirst 6, sickness 11, pain day 3. From the second insane day the
        // chance of staying drops by 25% per day: 75% on day 2, 50% on day 3, none by day 5.
        for (Person p : persons.values()) {
            if (!p.alive || !p.atHome) continue;
            if (p.name.equals("女儿") && daughterMutant) continue; // 妖化女儿永生
            if (p.hungerLevel >= 11) { p.alive = false; deathRecordBuffer.add(textManager.getStarvedDeathText(p.name)); continue; }
            if (p.thirstLevel >= 6)  { p.alive = false; deathRecordBuffer.add(textManager.getDehydratedDeathText(p.name)); continue; }
            if (p.sickLevel >= 11)   { p.alive = false; deathRecordBuffer.add(textManager.getSickDeathText(p.name)); continue; }
            // 痛苦第3天死亡
            if (p.painDays >= 3)     { p.alive = false; deathRecordBuffer.add(textManager.getInjuredDeathText(p.name)); continue; }
            // 发疯离开：insaneDays=1 不判定；之后逐天加剧（第2天25%, 第3天50%, 以此类推）
            if (p.insaneDays > 1) {
                double stayRate = Math.max(0, 1.0 - (p.insaneDays - 1) * 0.25);
                if (random.nextDouble() > stayRate) {
                    p.alive = false;
                    deathRecordBuffer.add(textManager.getCrazyLeaveText(p.name));
                }
            }
        }
    }

    private void resolveOutingDispatch() {
        // Sends the first selected member found, if any and if the go toggle is on. Carried items
        // leave the stock now. The fail rate is today's base rate plus a penalty for each
        // condition, capped at 99. Example: base 30 + crazy 5 + hunger 6 → 3 gives 38, so success
        // is 62%. Loot is decided now but only handed over on return.
        Person selected = null;
        for (Person p : persons.values()) {
            if (p.outingSelected && p.alive && !p.isOut) { selected = p; break; }
        }
        if (selected == null || !isOutingGo) return;
        selected.outingCarryPrimary = selected.primaryItem;
        selected.outingCarrySecondary = selected.secondaryItem;
        if (selected.outingCarryPrimary != null && !selected.outingCarryPrimary.isEmpty()) removeItem(selected.outingCarryPrimary, 1);
        if (selected.outingCarrySecondary != null && !selected.outingCarrySecondary.isEmpty()) removeItem(selected.outingCarrySecondary, 1);

        // 失败率计算（0-99，越大越容易失败）
        int failRate = getOutingBaseFailRate();
        // 病（1-4）：+3
        if (selected.sickLevel >= 1 && selected.sickLevel <= 4) failRate += 3;
        // 状态加成
        if (selected.crazyDays > 0)   failRate += 5;  // 疯狂
        if (selected.injuryDays > 0)  failRate += 5;  // 受伤
        if (selected.sickLevel >= 5)  failRate += 5;  // 重病
        if (selected.insaneDays > 0)  failRate += 10; // 发疯
        if (selected.painDays > 0)    failRate += 10; // 痛苦
        // 饥饿
        if (selected.hungerLevel >= 5 && selected.hungerLevel <= 7) failRate += 3;
        // 口渴
        if (selected.thirstLevel >= 2 && selected.thirstLevel <= 3) failRate += 3;
        if (selected.hungerLevel >= 8) failRate += 5;
        if (selected.thirstLevel >= 4) failRate += 5;
        if (failRate > 99) failRate = 99;

        boolean success;
        // A mutant daughter, a radio scout hint or the radiation deal guarantees success. The last
        // two are used up by this dispatch.
        if (selected.name.equals("女儿") && daughterMutant) {
            success = true; // 妖化女儿必回
        } else if (nextOutingMustReturn) {
            success = true; nextOutingMustReturn = false;
        } else if (radiationMapReturn) {
            success = true; radiationMapReturn = false;
        } else {
            success = random.nextInt(100) >= failRate;
        }
        // 没有挂锁且最多一人存活时，可能触发占屋结局
        if (occupyTriggerDay < 0 && getItemCount("挂锁") <= 0 && aliveCount() <= 1) {
            int occupyChance = 30;
            if (random.nextInt(100) < occupyChance)
                occupyTriggerDay = currentDay + 5 + random.nextInt(4);
        }

        selected.isOut = true; selected.atHome = false; selected.outingSelected = false;
        selected.outingStartDay = currentDay;
        // Return is 5 to 9 days after departure. Clearing weakness here also resets the home-day
        // count of everyone else.
        selected.outingReturnDay = currentDay + 5 + random.nextInt(5); // 5-9天后回家
        selected.outingPendingLoot = new ArrayList<String>();

        clearWeakAll();
        outingSickRate = 0; outingInjuryRate = 0; // reset

        if (success) {
            selected.outingFailed = false;
            if (selected.name.equals("女儿") && daughterMutant) {
                // 妖化女儿回家带惊喜：加水/加食物/随机未有物品
                int bonus = random.nextInt(3);
                if (bonus == 0) selected.outingPendingLoot.add("（+2 水）");
                else if (bonus == 2) selected.outingPendingLoot.add("（+1 罐头）");
                else {
                    String giftItem = pickUnownedItem();
                    if (giftItem != null) selected.outingPendingLoot.add("（+" + giftItem + "）");
                    else selected.outingPendingLoot.add("（+2 水）");
                }
            } else {
                buildOutingLoot(selected);
            }
        } else {
            selected.outingFailed = true;
        }
        // A rate set by a carried item during loot building replaces the status rate. Example: a
        // gas mask sets the sick rate to 20, replacing a status rate of 80.
        selected.outingSickRateSnap = outingSickRate > 0 ? outingSickRate : outingReturnSickRate;
        selected.outingInjuryRateSnap = outingInjuryRate > 0 ? outingInjuryRate : outingReturnInjuryRate;
        todayRecords.add(textManager.getOutingDepartText(selected.name));
    }

    private void processOutingReturns() {
        // Members whose return day has arrived are processed. A failed outing means death, or
        // scheduling the occupy ending when there is no padlock and at most one survivor. A
        // successful one brings loot, sickness and injury rolls, and with bandits at the door a
        // 60% chance of capture. Otherwise carried items may come back and bandit tracking is
        // rolled.
        if (occupyTriggerDay > 0) {
            return;
        }
        for (Person person : persons.values()) {
            if (person.isOut && person.alive && currentDay >= person.outingReturnDay) {
                if (person.outingFailed) {
                    if (occupyTriggerDay > 0) {
                        statOutingFail++;
                        continue;
                    }
                    if (getItemCount("挂锁") <= 0 && aliveCount() <= 1 && random.nextInt(100) < 30) {
                        occupyTriggerDay = currentDay + 5 + random.nextInt(4);
                        statOutingFail++;
                        continue;
                    }
                    person.alive = false;
                    person.isOut = false;
                    person.atHome = false;
                    deathRecordBuffer.add(textManager.getOutingDeathText(person.name));
                    statOutingFail++;
                    continue;
                }
                person.isOut = false;
                person.atHome = true;
                lastOutingReturnDay = currentDay;
                todayRecords.add(textManager.getOutingReturnText(person.name));
                for (String lootLine : person.outingPendingLoot) {
                    // Loot lines without a space name one item, as in "（+地图）", and are rephrased
                    // as found by that member. Count lines such as "（+3 水）" are kept as they are.
                    String trimmed = lootLine.replace("（", "").replace("）", "").trim();
                    if (trimmed.startsWith("+") && !trimmed.contains(" ")) {
                        String itemName = trimmed.substring(1).trim();
                        todayRecords.add(textManager.getOutingLootItemText(person.name, itemName));
                        continue;
                    }
                    todayRecords.add(lootLine);
                }
                applyOutingLoot(person);
                int outingSickRateSnap = person.outingSickRateSnap;
                int outingInjuryRateSnap = person.outingInjuryRateSnap;
                // The one-time no-sick and no-injury flags zero the rolls for this return and are
                // then used up.
                if (nextOutingNoSick) {
                    nextOutingNoSick = false;
                    outingSickRateSnap = 0;
                }
                if (nextOutingNoInjury) {
                    nextOutingNoInjury = false;
                    outingInjuryRateSnap = 0;
                }
                if (outingSickRateSnap > 0 && random.nextInt(100) < outingSickRateSnap) {
                    person.sickLevel += 5;
                }
                if (outingInjuryRateSnap > 0 && random.nextInt(100) < outingInjuryRateSnap) {
                    person.injuryDays++;
                }
                // A capture counts as a death in the records, and the captured name is queued so a
                // won fight can rescue them.
                if (banditAtDoor && random.nextInt(100) < 60) {
                    person.alive = false;
                    person.atHome = false;
                    person.isOut = false;
                    deathRecordBuffer.add(textManager.getEventDeathText(person.name));
                    banditCapturedCount++;
                    capturedNames.add(person.name);
                    todayRecords.add(textManager.bdCaptureText(person.name));
                    person.outingPendingLoot = new ArrayList<String>();
                    person.outingCarryPrimary = null;
                    person.outingCarrySecondary = null;
                } else {
                    restoreOrBreakCarry(person);
                    person.outingPendingLoot = new ArrayList<String>();
                    person.outingCarryPrimary = null;
                    person.outingCarrySecondary = null;
                    outingSuccessCount++;
                    statOutingSuccess++;
                    handleBanditTracking();
                    if (person.name.equals("爸爸")) {
                        fatherHasGoneOut = true;
                    }
                    if (person.name.equals("女儿")) {
                        daughterHasGoneOut = true;
                    }
                    if (person.name.equals("妈妈")) {
                        momHasGoneOut = true;
                    }
                    if (person.name.equals("儿子")) {
                        sonHasGoneOut = true;
                    }
                }
            }
        }
    }

    private void restoreOrBreakCarry(Person person) {
        // Each carried item has an independent 30% chance of coming back, and otherwise is
        // reported broken.
        String[] carries = {person.outingCarryPrimary, person.outingCarrySecondary};
        for (int i = 0; i < 2; i++) {
            String item = carries[i];
            if (item != null && !item.isEmpty()) {
                if (random.nextInt(100) < 30) {
                    addItem(item, 1);
                    todayRecords.add(textManager.getOutingCarryKeptText(person.name, item));
                } else {
                    todayRecords.add(textManager.getOutingCarryBrokenText(person.name, item));
                }
            }
        }
    }

    private void buildOutingLoot(Person person) {
        // One of four tiers sets the total water plus cans (8, 6, 4 or 5) and the number of item
        // draws (2, 1, 1, 0). Water is a uniform part of the total and cans get the rest. Example:
        // tier 0 with a water roll of 3 gives 3 water, 5 cans and two item draws. Item draws look
        // at current stock, so two draws can name the same item.
        int[] lootCounts = {8, 6, 4, 5};
        int[] itemRolls = {2, 1, 1, 0};
        int tier = random.nextInt(4);
        int lootTotal = lootCounts[tier];
        int waterCount = random.nextInt(lootTotal + 1);
        int canCount = lootTotal - waterCount;
        if (waterCount > 0) {
            person.outingPendingLoot.add("（+" + waterCount + " 水）");
        }
        if (canCount > 0) {
            person.outingPendingLoot.add("（+" + canCount + " 罐头）");
        }
        for (int r = 0; r < itemRolls[tier]; r++) {
            String picked = pickUnownedItem();
            if (picked != null) {
                person.outingPendingLoot.add("（+" + picked + "）");
            }
        }
        person.outingPendingLoot.addAll(outingItemBonus(person.outingCarryPrimary));
        person.outingPendingLoot.addAll(outingItemBonus(person.outingCarrySecondary));
        // The flags are chained so that any one match triggers the bonus: the father with a bag,
        // the mother with cards, the son with checkers, or the daughter empty-handed. The bonus is
        // 2 water, 2 cans or an unowned item, each one third.
        String outingCarryPrimary = person.outingCarryPrimary;
        int flagFather = person.name.equals("爸爸") && "皮包".equals(outingCarryPrimary) ? 1 : 0;
        int flagMom = person.name.equals("妈妈") && "扑克牌".equals(outingCarryPrimary) ? 1 : flagFather;
        int flagSon = person.name.equals("儿子") && "跳棋".equals(outingCarryPrimary) ? 1 : flagMom;
        if ((person.name.equals("女儿") && (outingCarryPrimary == null || outingCarryPrimary.isEmpty()) ? 1 : flagSon)
                != 0) {
            int choice = random.nextInt(3);
            if (choice == 0) {
                person.outingPendingLoot.add("（+2 水）");
            } else if (choice == 1) {
                person.outingPendingLoot.add("（+2 罐头）");
            } else {
                String picked = pickUnownedItem();
                if (picked != null) {
                    person.outingPendingLoot.add("（+" + picked + "）");
                }
            }
        }
    }

    private ArrayList<String> outingItemBonus(String itemName) {
        // A fixed table of bonuses by carried item. The chained rolls make the second reward
        // conditional. Example: a shotgun gives 4 cans at 50%, and otherwise a gas mask at 30%,
        // which is 15% overall. A gas mask and a medkit also set this outing's sickness or injury
        // rate.
        ArrayList<String> list = new ArrayList<String>();
        if (itemName != null && !itemName.isEmpty()) {
            if (itemName.equals("猎枪")) {
                if (random.nextInt(100) < 50) {
                    pendingAdd(list, "罐头", 4);
                } else if (random.nextInt(100) < 30) {
                    addPending(list, "防毒面具");
                }
            } else if (itemName.equals("防毒面具")) {
                outingSickRate = 20;
                if (random.nextInt(100) < 30) {
                    addPending(list, "子弹");
                }
            } else if (itemName.equals("子弹")) {
                if (random.nextInt(100) < 60) {
                    pendingAdd(list, "水", 2);
                    pendingAdd(list, "罐头", 2);
                } else if (random.nextInt(100) < 20) {
                    addPending(list, "口琴");
                }
            } else if (itemName.equals("口琴")) {
                if (random.nextInt(100) < 30) {
                    addPending(list, "医疗包");
                }
            } else if (itemName.equals("医疗包")) {
                outingInjuryRate = 1;
                if (random.nextInt(100) < 30) {
                    pendingAdd(list, "水", 2);
                }
            } else if (itemName.equals("收音机")) {
                if (random.nextInt(100) < 30) {
                    pendingAdd(list, "水", 3);
                }
            } else if (itemName.equals("手电筒")) {
                if (random.nextInt(100) < 60) {
                    addPending(list, "收音机");
                } else if (random.nextInt(100) < 20) {
                    addPending(list, "子弹");
                }
            } else if (itemName.equals("童子军手册")) {
                if (random.nextInt(100) < 40) {
                    addPending(list, randomOf("扑克牌", "跳棋"));
                }
            } else if (itemName.equals("杀虫剂")) {
                if (random.nextInt(100) < 40) {
                    pendingAdd(list, "罐头", 3);
                } else if (random.nextInt(100) < 30) {
                    addPending(list, "手电筒");
                }
            } else if (itemName.equals("斧头")) {
                if (random.nextInt(100) < 50) {
                    addPending(list, randomOf("地图", "童子军手册"));
                }
            } else if (itemName.equals("地图")) {
                if (random.nextInt(100) < 40) {
                    pendingAdd(list, "罐头", 4);
                    pendingAdd(list, "水", 4);
                } else if (random.nextInt(100) < 30) {
                    addPending(list, "医疗包");
                }
            } else if (itemName.equals("皮包")) {
                if (random.nextInt(100) < 60) {
                    if (random.nextInt(2) == 0) {
                        addPending(list, "防毒面具");
                    } else {
                        pendingAdd(list, "水", 3);
                    }
                }
            } else if (itemName.equals("跳棋")) {
                if (random.nextInt(100) < 60) {
                    addPending(list, "子弹");
                } else if (random.nextInt(100) < 20) {
                    addPending(list, "收音机");
                }
            } else if (itemName.equals("扑克牌")) {
                if (random.nextInt(100) < 30) {
                    pendingAdd(list, "罐头", 3);
                } else if (random.nextInt(100) < 40) {
                    pendingAdd(list, "水", 3);
                }
            } else if (itemName.equals("挂锁")) {
                if (random.nextInt(100) < 60) {
                    addPending(list, "斧头");
                }
            } else if ((itemName.equals("水") || itemName.equals("罐头")) && random.nextInt(100) < 30) {
                String unowned = pickUnownedItem();
                if (unowned != null) {
                    addPending(list, unowned);
                }
            }
            return list;
        }
        return list;
    }

    private void pendingAdd(ArrayList<String> list, String text, int count) {
        // Produces "（+n name）", a count line that applyOutingLoot parses by the space. addPending
        // produces "（+name）" for a single item.
        list.add("（+" + count + " " + text + "）");
    }

    private void addPending(ArrayList<String> list, String text) {
        if (text != null && !text.isEmpty()) {
            list.add("（+" + text + "）");
        }
    }

    private String randomOf(String first, String second) {
        // An even choice between the two names.
        return random.nextInt(2) != 0 ? second : first;
    }

    private String pickRandomOwnedItem() {
        // A uniform pick among held items from the fifteen-item pool, or null when none is held.
        // pickUnownedItem below is its complement.
        String[] ownableItems = {"防毒面具", "手电筒", "收音机", "斧头",
                "猎枪", "子弹", "杀虫剂", "口琴", "扑克牌",
                "跳棋", "挂锁", "皮包", "童子军手册", "医疗包",
                "地图"};
        ArrayList<String> owned = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            String itemName = ownableItems[i];
            if (getItemCount(itemName) > 0) {
                owned.add(itemName);
            }
        }
        if (owned.isEmpty()) {
            return null;
        }
        return owned.get(random.nextInt(owned.size()));
    }

    private boolean hasRole(String roleName) {
        // A member counts as available only when alive and at home. rolesOk requires every name in
        // a comma list, and an empty list needs nobody.
        Person person = persons.get(roleName);
        return person != null && person.alive && person.atHome;
    }

    private boolean rolesOk(String roles) {
        if (roles != null && !roles.isEmpty()) {
            String[] roleNames = roles.split(",");
            for (int i = 0; i < roleNames.length; i++) {
                if (!hasRole(roleNames[i].trim())) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    private boolean ixUsesRole(String roles, String role) {
        if (roles != null && !roles.isEmpty()) {
            String[] roleNames = roles.split(",");
            for (int i = 0; i < roleNames.length; i++) {
                if (roleNames[i].trim().equals(role)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean ixRoleBanned(String roles) {
        // A mutant daughter rules out interactions that pair her with someone else. Example:
        // "儿子,女儿" is banned and "女儿" alone is not.
        if (!daughterMutant) {
            return false;
        }
        if (!ixUsesRole(roles, "女儿")) {
            return false;
        }
        String[] roleNames = roles.split(",");
        int count = 0;
        for (int i = 0; i < roleNames.length; i++) {
            if (!roleNames[i].trim().isEmpty()) {
                count++;
            }
        }
        return count > 1;
    }

    private EventData makeIx(String id, String title, String description, String[] labels, String[] effects, String[] requireItems) {
        // Builds a single event with one description and options whose requireItem is empty, so
        // item checks for interactions come from ixOptionRequireItem through their ix: effects.
        EventData data = new EventData();
        data.id = id;
        data.title = title;
        data.type = "single";
        data.trigger = "";
        data.descriptions = new String[]{description};
        data.yesEndings = new String[0];
        data.soundFile = "";
        for (int i = 0; i < labels.length; i++) {
            EventOption option = new EventOption();
            option.label = labels[i];
            option.requireItem = "";
            option.consume = 0;
            option.effect = effects[i];
            data.options.add(option);
        }
        data.descIndex = 0;
        data.selectedOption = -1;
        data.confirmed = false;
        data.outcomeIndex = -1;
        return data;
    }

    private void triggerInteractEvents() {
        // From day 5 on. The first interaction is guaranteed on day 5. Later ones need a gap of
        // two days and a 60% roll. Candidates must be unused, have their roles home, not be banned
        // and meet extraIxCondition. The pick goes to the front of today's list and its bit is set
        // so it never recurs.
        if (this.currentDay < 5) {
            return;
        }
        if (!anyHomeAlive()) {
            return;
        }
        if (!(currentDay == 5 && interactLastDay != 5)) {
            if (currentDay <= interactLastDay) {
                return;
            }
            if (currentDay - interactLastDay < 2) {
                return;
            }
            if (random.nextInt(100) >= 60) {
                return;
            }
        }
        ArrayList<EventData> candidates = new ArrayList<>();
        String[][] table = buildInteractTable();
        for (int i = 0; i < table.length; i++) {
            String[] row = table[i];
            String id = row[0];
            String roles = row[1];
            // The row index i is the bit index in interactUsedMask.
            if ((interactUsedMask & 1 << i) == 0 && rolesOk(roles) && !ixRoleBanned(roles) && extraIxCondition(id)) {
                candidates.add(makeIxById(id, i));
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        EventData data = candidates.get(random.nextInt(candidates.size()));
        data.timesFired++;
        todayEvents.add(0, data);
        todayEventIndex = 0;
        this.interactLastDay = this.currentDay;
        for (int i = 0; i < table.length; i++) {
            if (table[i][0].equals(data.id)) {
                interactUsedMask = 1 << i | interactUsedMask;
                break;
            }
        }
    }

    private void triggerMutantDaughterChat() {
        // The first call only schedules the chat 5 to 15 days ahead. When due, a two-option chat
        // goes to the front and the next one is scheduled. The pending flag blocks a second chat
        // on the same day.
        if (!daughterMutant) {
            return;
        }
        Person person = persons.get("女儿");
        if (person != null && person.alive) {
            if (mutantChatPending) {
                return;
            }
            if (mutantChatNextDay < 0) {
                this.mutantChatNextDay = currentDay + 5 + random.nextInt(11);
                return;
            }
            if (currentDay < mutantChatNextDay) {
                return;
            }
            EventData data = new EventData();
            data.id = "IX_MUTCHAT";
            data.title = "和女儿说话";
            data.type = "single";
            data.trigger = "";
            data.descriptions = new String[]{textManager.ixMutChatDesc()};
            data.yesEndings = new String[0];
            data.soundFile = "";
            EventOption talkOption = new EventOption();
            talkOption.label = "聊天";
            talkOption.requireItem = "";
            talkOption.consume = 0;
            talkOption.effect = "mut_chat_yes";
            EventOption ignoreOption = new EventOption();
            ignoreOption.label = "不聊天";
            ignoreOption.requireItem = "";
            ignoreOption.consume = 0;
            ignoreOption.effect = "mut_chat_no";
            data.options.add(talkOption);
            data.options.add(ignoreOption);
            data.descIndex = 0;
            data.selectedOption = -1;
            data.confirmed = false;
            data.outcomeIndex = -1;
            todayEvents.add(0, data);
            todayEventIndex = 0;
            mutantChatPending = true;
            this.mutantChatNextDay = currentDay + 5 + random.nextInt(11);
            return;
        }
    }

    private String[][] buildInteractTable() {
        // The row order defines the bits in interactUsedMask, so inserting or reordering rows
        // changes which interactions count as used. The second column lists the roles that must be
        // home.
        return new String[][]{{"IX_MOVIE", "爸爸,女儿"}, {"IX_PIG", "爸爸,女儿"},
                {"IX_QUARREL", "爸爸,女儿"}, {"IX_WIDOW", "爸爸,妈妈"},
                {"IX_DATE", "爸爸,妈妈"}, {"IX_READ", "妈妈,儿子"},
                {"IX_ANTS", "妈妈,儿子"}, {"IX_CHORES", "妈妈,儿子"},
                {"IX_BADBOY", "女儿,妈妈"}, {"IX_SPELL", "女儿,妈妈"},
                {"IX_FOOD", "儿子,女儿"}, {"IX_KIDSFIGHT", "儿子,女儿"},
                {"IX_HIDE", "儿子,女儿"}, {"IX_STAR", "儿子"},
                {"IX_FORT", "儿子,女儿"}, {"IX_DUCK", "儿子,女儿"},
                {"IX_SEED", "女儿"}, {"IX_MUSIC", "女儿"}, {"IX_DIARY", "女儿"},
                {"IX_BIRTHDAY", "女儿"}, {"IX_CHAT", ""}, {"IX_SHAME", ""}, {"IX_SOUP", ""},
                {"IX_HARMONICA", ""}, {"IX_INFECT", ""}};
    }

    private boolean extraIxCondition(String id) {
        // Extra gates per interaction, such as a member who has been out before, a held item or a
        // low stock. Interactions not listed here have no extra gate.
        if (id.equals("IX_WIDOW")) {
            return fatherHasGoneOut;
        }
        if (id.equals("IX_BADBOY")) {
            return daughterHasGoneOut;
        }
        if (id.equals("IX_READ")) {
            return getItemCount("童子军手册") > 0;
        }
        if (id.equals("IX_FOOD")) {
            return getItemCount("罐头") < 3;
        }
        if (id.equals("IX_HARMONICA")) {
            return getItemCount("口琴") > 0;
        }
        if (id.equals("IX_SPELL")) {
            return hasAnyBrokenItem();
        }
        if (id.equals("IX_SHAME")) {
            return getItemCount("罐头") < 2 || getItemCount("水") < 2;
        }
        if (id.equals("IX_BIRTHDAY")) {
            return !birthdayHappened;
        }
        if (id.equals("IX_INFECT")) {
            if ("小男孩".equals(gameDifficulty)) {
                return false;
            }
            return momHasGoneOut || sonHasGoneOut || daughterHasGoneOut;
        }
        return true;
    }

        private boolean hasAnyBrokenItem() {
            // True when any listed item is held. The radio is not in this list.
            String[] allItems = {"防毒面具","手电筒","斧头","猎枪","子弹","杀虫剂","口琴","扑克牌","跳棋","挂锁","皮包","童子军手册","医疗包","地图"};
            for (int i = 0; i < allItems.length; i++) {
                if (getItemCount(allItems[i]) > 0) return true;
            }
            return false;
        }

    // IX factory
    private EventData makeIxById(String id, int rowIndex) {
        // Builds an interaction by id. IX_INFECT picks one of the members who have been outside
        // (or the mother when none has) and a description pair per member: son 0–1, daughter 2–3,
        // mother 4–5. The full description array is kept with descIndex set, so executeEffect
        // passes that index on as the role index for ixInfectRoleOf.
        switch (id) {
            case "IX_MOVIE": return makeIx(id, "演电影", textManager.ixMovieDesc(),
                new String[]{"把皮包当道具","用斧头当道具","不管"},
                new String[]{"ix:IX_MOVIE:0","ix:IX_MOVIE:1","ix:IX_MOVIE:2"}, null);
            case "IX_PIG": return makeIx(id, "泰德学猪叫", textManager.ixPigDesc(),
                new String[]{"用医疗包处理","不管"},
                new String[]{"ix:IX_PIG:0","ix:IX_PIG:1"}, null);
            case "IX_QUARREL": return makeIx(id, "吵架", textManager.ixQuarrelDesc1(),
                new String[]{"帮爸爸","帮女儿","不掺和"},
                new String[]{"ix:IX_QUARREL:0","ix:IX_QUARREL:1","ix:IX_QUARREL:2"}, null);
            case "IX_WIDOW": return makeIx(id, "泰德找寡妇", textManager.ixWidowDesc1(),
                new String[]{"给Jenny分补给","拒绝"},
                new String[]{"ix:IX_WIDOW:0","ix:IX_WIDOW:1"}, null);
            case "IX_DATE": return makeIx(id, "爸妈约会", textManager.ixDateDesc(),
                new String[]{"去公园野餐","算了"},
                new String[]{"ix:IX_DATE:0","ix:IX_DATE:1"}, null);
            case "IX_READ": return makeIx(id, "母子阅读比赛", textManager.ixReadDesc(),
                new String[]{"一起读书","不读"},
                new String[]{"ix:IX_READ:0","ix:IX_READ:1"}, null);
            case "IX_ANTS": return makeIx(id, "变异蚂蚁农场", textManager.ixAntsDesc(),
                new String[]{"妈妈处理","儿子处理"},
                new String[]{"ix:IX_ANTS:0","ix:IX_ANTS:1"}, null);
            case "IX_CHORES": return makeIx(id, "Timmy做家务", textManager.ixChoresDesc(),
                new String[]{"让儿子帮忙","妈妈自己来"},
                new String[]{"ix:IX_CHORES:0","ix:IX_CHORES:1"}, null);
            case "IX_BADBOY": return makeIx(id, "女儿找痞子男孩", textManager.ixBadBoyDesc(),
                new String[]{"让她去","不许去"},
                new String[]{"ix:IX_BADBOY:0","ix:IX_BADBOY:1"}, null);
            case "IX_SPELL": return makeIx(id, "辅导拼写", textManager.ixSpellDesc(),
                new String[]{"修好一件道具","不管"},
                new String[]{"ix:IX_SPELL:0","ix:IX_SPELL:1"}, null);
            case "IX_FOOD": return makeIx(id, "抢罐头", textManager.ixFoodFightDesc1(),
                new String[]{"教训儿子","教训女儿","随他们去"},
                new String[]{"ix:IX_FOOD:0","ix:IX_FOOD:1","ix:IX_FOOD:2"}, null);
            case "IX_KIDSFIGHT": return makeIx(id, "小孩打架", textManager.ixKidsFightDesc(),
                new String[]{"帮女儿","帮儿子","不管"},
                new String[]{"ix:IX_KIDSFIGHT:0","ix:IX_KIDSFIGHT:1","ix:IX_KIDSFIGHT:2"}, null);
            case "IX_HIDE": return makeIx(id, "捉迷藏", textManager.ixHideDesc(),
                new String[]{"继续玩","不玩了"},
                new String[]{"ix:IX_HIDE:0","ix:IX_HIDE:1"}, null);
            case "IX_STAR": return makeIx(id, "儿子看星空", textManager.ixStarDesc(),
                new String[]{"让他看","叫他睡觉"},
                new String[]{"ix:IX_STAR:0","ix:IX_STAR:1"}, null);
            case "IX_FORT": return makeIx(id, "搭堡垒", textManager.ixFortDesc(),
                new String[]{"一起搭","制止"},
                new String[]{"ix:IX_FORT:0","ix:IX_FORT:1"}, null);
            case "IX_DUCK": return makeIx(id, "白鸭侦探", textManager.ixDuckDesc(),
                new String[]{"按鸭子说的找","别信"},
                new String[]{"ix:IX_DUCK:0","ix:IX_DUCK:1"}, null);
            case "IX_SEED": return makeIx(id, "女儿种树", textManager.ixSeedDesc(),
                new String[]{"种下种子","不种"},
                new String[]{"ix:IX_SEED:0","ix:IX_SEED:1"}, null);
            case "IX_MUSIC": return makeIx(id, "女儿学音乐", textManager.ixMusicDesc(),
                new String[]{"让她去","太危险了"},
                new String[]{"ix:IX_MUSIC:0","ix:IX_MUSIC:1"}, null);
            case "IX_DIARY": return makeIx(id, "读女儿日记", textManager.ixDiaryDesc(),
                new String[]{"偷看","尊重她的隐私"},
                new String[]{"ix:IX_DIARY:0","ix:IX_DIARY:1"}, null);
            case "IX_BIRTHDAY": return makeIx(id, "女儿生日", textManager.ixBirthdayDesc(),
                new String[]{"送跳棋","送杀虫剂","送医疗包","不送"},
                new String[]{"ix:IX_BIRTHDAY:0","ix:IX_BIRTHDAY:1","ix:IX_BIRTHDAY:2","ix:IX_BIRTHDAY:3"}, null);
            case "IX_CHAT": return makeIx(id, "找人聊聊", textManager.ixChatDesc(),
                new String[]{"找人聊天","不聊了"},
                new String[]{"ix:IX_CHAT:0","ix:IX_CHAT:1"}, null);
            case "IX_SHAME": return makeRolePickIx(id, "丢人事件", textManager.ixShameDesc(), "让谁离开", "谁都不走");
            case "IX_SOUP": return makeRolePickIx(id, "汤罐头大盗", textManager.ixSoupDesc(), "指认谁", "不指认");
            case "IX_HARMONICA": return makeIx(id, "吹口琴", textManager.ixHarmonicaDesc(),
                new String[]{"爸爸吹","妈妈吹","让孩子吹","不吹"},
                new String[]{"ix:IX_HARMONICA:0","ix:IX_HARMONICA:1","ix:IX_HARMONICA:2","ix:IX_HARMONICA:3"}, null);
            case "IX_INFECT": {
                // Pick a random character who went out today
                ArrayList<String> outPersons = new ArrayList<>();
                if (sonHasGoneOut) outPersons.add("儿子");
                if (daughterHasGoneOut) outPersons.add("女儿");
                if (momHasGoneOut) outPersons.add("妈妈");
                String who = outPersons.isEmpty() ? "妈妈" : outPersons.get(random.nextInt(outPersons.size()));
                int di = 0;
                if (who.equals("儿子")) di = 0;
                else if (who.equals("女儿")) di = 2;
                else di = 4;
                di += random.nextInt(2);
                String[] iDescs = textManager.ixInfectDescs();
                EventData ie = makeIx(id, "伤口感染", iDescs[di],
                    new String[]{"用斧头处理","用医疗包","不管"},
                    new String[]{"ix:IX_INFECT:0","ix:IX_INFECT:1","ix:IX_INFECT:2"}, null);
                ie.descriptions = iDescs;
                ie.descIndex = di;
                return ie;
            }
            default: return null;
        }
    }

    private EventData makeRolePickIx(String id, String title, String desc, String prefix, String noLabel) {
        // One option per member at home, with the effect "ix:ID:10+i" and i in the order father,
        // mother, son, daughter. The last option is "ix:ID:1" for choosing no one.
        EventData e = new EventData();
        e.id = id;
        e.title = title;
        e.type = "single";
        e.trigger = "";
        e.descriptions = new String[]{desc};
        e.yesEndings = new String[0];
        e.soundFile = "";
        String[] roles = new String[]{"爸爸", "妈妈", "儿子", "女儿"};
        for (int i = 0; i < 4; i++) {
            Person p = persons.get(roles[i]);
            if (p != null && p.alive && p.atHome) {
                EventOption opt = new EventOption();
                opt.label = prefix + roles[i];
                opt.requireItem = "";
                opt.consume = 0;
                // Role options use indexes 10..13, resolved by personByIxOpt
                opt.effect = "ix:" + id + ":" + (10 + i);
                e.options.add(opt);
            }
        }
        EventOption noOpt = new EventOption();
        noOpt.label = noLabel;
        noOpt.requireItem = "";
        noOpt.consume = 0;
        noOpt.effect = "ix:" + id + ":1";
        e.options.add(noOpt);
        e.descIndex = 0;
        e.selectedOption = -1;
        e.confirmed = false;
        e.outcomeIndex = -1;
        return e;
    }

    private Person personByIxOpt(int opt) {
        // Reverses makeRolePickIx's numbering. Returns null when the number is not 10 to 13 or
        // that member is no longer home, for example after dying before the effect settles.
        int idx = opt - 10;
        String[] roles = new String[]{"爸爸", "妈妈", "儿子", "女儿"};
        if (idx >= 0 && idx < 4) {
            Person p = persons.get(roles[idx]);
            if (p != null && p.alive && p.atHome) return p;
        }
        return null;
    }

    private void ixSay(String text) {
        // Null is skipped, but an empty string is still added. The record screen skips empty lines
        // when it shows them.
        if (text != null) {
            todayRecords.add(text);
        }
    }

    // Random living person who is at home, or null if none
    private Person ixHomeRand() {
        // A uniform pick among members alive and at home, or null with nobody home.
        ArrayList<Person> home = new ArrayList<>();
        for (Person p : persons.values()) {
            if (p.alive && p.atHome) home.add(p);
        }
        if (home.isEmpty()) return null;
        return home.get(random.nextInt(home.size()));
    }

    private void applyIxEffect(String effect, int optionIdx) {
        applyIxEffect(effect, optionIdx, -1);
    }
    /**
     * Escaped literal names of roles and items used for lookups in the interaction effects below.
     * They have to equal the plain literals used elsewhere for getItemCount and the persons map to
     * find the same entries.
     */
    private static final String GIRL = "\u5973\u513f";
    private static final String BOY = "\u513f\u5b50";
    private static final String DAD = "\u7238\u7238";
    private static final String MOM = "\u5988\u5988";
    private static final String MAP = "\u5730\u56fe";
    private static final String BAG = "\u76ae\u5305";
    private static final String AXE = "\u65a7\u5934";
    private static final String GUN = "\u730e\u67aa";
    private static final String BULLET = "\u5b50\u5f39";
    private static final String FLASHLIGHT = "\u624b\u7535\u7b52";
    private static final String GAS_MASK = "\u9632\u6bd2\u9762\u5177";
    private static final String RADIO = "\u6536\u97f3\u673a";
    private static final String SPRAY = "\u6740\u866b\u5242";
    private static final String HARMONICA = "\u53e3\u7434";
    private static final String CARD = "\u6251\u514b\u724c";
    private static final String CHESS = "\u8df3\u68cb";
    private static final String LOCK = "\u6302\u9501";
    private static final String BOOK = "\u7ae5\u5b50\u519b\u624b\u518c";

    /**
     * Applies one interaction. optionIdx is the number from the effect string. selectedRoleIdx is
     * the choice passed by executeEffect, which for interactions is the description index. Options
     * were checked for items when chosen, but the stock can change before settlement the next day,
     * so many branches check counts again before removing anything.
     */
    private void applyIxEffect(String effect, int optionIdx, int selectedRoleIdx) {
        if (effect.equals("IX_MOVIE")) {
            if (optionIdx == 0) {
                // Without the bag the movie still goes on with the axe text, and nothing is
                // removed.
                if (getItemCount(BAG) > 0) {
                    removeItem(BAG, 1);
                    ixSay(this.textManager.ixMovieBag());
                } else {
                    ixSay(this.textManager.ixMovieAxe());
                }
            } else if (optionIdx == 1) {
                if (getItemCount(AXE) > 0) {
                    ixSay(this.textManager.ixMovieAxe());
                } else {
                    ixSay(this.textManager.ixMovieNo());
                }
            } else {
                ixSay(this.textManager.ixMovieNo());
            }
        } else if (effect.equals("IX_PIG")) {
            if (optionIdx == 0) {
                // removeItem quietly does nothing when the kit is already gone, and the healed
                // text is written anyway.
                removeItem(MEDKIT, 1);
                ixSay(this.textManager.ixPigDesc2());
                ixSay(this.textManager.ixPigHealed());
            } else {
                ixSay(this.textManager.ixPigWrap());
                this.food = this.food + 1.0f;
                this.todayRecords.add("（+1 罐头）");
            }
        } else if (effect.equals("IX_QUARREL")) {
            // A null result from pickRandomOwnedItem means there is nothing to take, so
            // nothing is removed.
            if (optionIdx == 0) {
                ixSay(this.textManager.ixQuarrelTedWin());
                if (getItemCount(AXE) > 0) {
                    removeItem(AXE, 1);
                } else {
                    String lost = pickRandomOwnedItem();
                    if (lost != null) {
                        removeItem(lost, 1);
                    }
                }
            } else if (optionIdx == 1) {
                ixSay(this.textManager.ixQuarrelMaryWin());
                this.food = this.food + 1.0f;
                this.todayRecords.add("（+1 罐头）");
            } else {
                ixSay(this.textManager.ixQuarrelNone());
            }
        } else if (effect.equals("IX_WIDOW")) {
            // Sharing always adds one can. Half the time another can is added, and otherwise a
            // random held item is lost. Only a single "+1" line is written in either case.
            if (optionIdx == 0) {
                ixSay(this.textManager.ixWidowDesc2());
                if (this.random.nextInt(100) < 50) {
                    String lost2 = pickRandomOwnedItem();
                    if (lost2 != null) {
                        removeItem(lost2, 1);
                    }
                } else {
                    this.food = this.food + 1.0f;
                }
                this.food = this.food + 1.0f;
                this.todayRecords.add("（+1 罐头）");
            } else {
                ixSay(this.textManager.ixWidowNo());
            }
        } else if (effect.equals("IX_DATE")) {
            if (optionIdx == 0) {
                ixSay(this.textManager.ixDateGo());
                if (this.random.nextInt(100) < 50) {
                    Person homeRand = ixHomeRand();
                    if (homeRand != null) {
                        homeRand.crazyDays = 0;
                        homeRand.insaneDays = 0;
                        removeStatus(homeRand, "疯狂");
                        removeStatus(homeRand, "精神失常");
                        homeRand.fatigueDays = 0;
                        removeStatus(homeRand, "疲惫");
                        homeRand.fatigueDays = 0;
                    }
                }
            } else {
                ixSay(this.textManager.ixDateNo());
            }
        } else if (effect.equals("IX_READ")) {
            if (optionIdx == 0) {
                removeItem(BOOK, 1);
                if (this.random.nextInt(100) < 50) {
                    ixSay(this.textManager.ixReadEnd1());
                } else {
                    ixSay(this.textManager.ixReadEnd2());
                }
            } else {
                int r = this.random.nextInt(100);
                if (r < 15) {
                    ixSay(this.textManager.ixReadNo());
                    Person son = this.persons.get(BOY);
                    if (son != null && son.alive && son.atHome) {
                        son.crazyDays = 1;
                    }
                } else {
                    ixSay(this.textManager.ixReadEnd2());
                }
            }
        } else if (effect.equals("IX_ANTS")) {
            // Both choices leave the same after-effects: the mother gains a sick level and the son
            // turns crazy, if each is home.
            ixSay(optionIdx == 0 ? this.textManager.ixAntsMom1() : this.textManager.ixAntsSon());
            Person mom = this.persons.get(MOM);
            if (mom != null && mom.alive && mom.atHome) {
                mom.sickLevel++;
            }
            Person son2 = this.persons.get(BOY);
            if (son2 != null && son2.alive && son2.atHome) {
                son2.crazyDays = 1;
            }
        } else if (effect.equals("IX_CHORES")) {
            if (optionIdx == 0) {
                if (this.random.nextInt(100) < 50) {
                    ixSay(this.textManager.ixChoresSon1());
                    addRandomItemOnce();
                } else {
                    ixSay(this.textManager.ixChoresSon2());
                }
            } else {
                ixSay(this.textManager.ixChoresMom());
                Person mom2 = this.persons.get(MOM);
                if (mom2 != null && mom2.alive && mom2.atHome) {
                    mom2.injuryDays = 1;
                }
            }
        } else if (effect.equals("IX_BADBOY")) {
            if (optionIdx == 1) {
                Person daughter = this.persons.get(GIRL);
                if (daughter != null && daughter.alive && daughter.atHome) {
                    daughter.crazyDays = 1;
                }
                if (this.random.nextInt(100) < 50) {
                    ixSay(this.textManager.ixBadBoyNo1());
                } else {
                    ixSay(this.textManager.ixBadBoyNo2());
                }
            } else if (this.random.nextInt(100) < 50) {
                ixSay(this.textManager.ixBadBoyYes1());
            } else {
                ixSay(this.textManager.ixBadBoyYes2());
            }
        } else if (effect.equals("IX_SPELL")) {
            if (optionIdx == 0) {
                ixSay(this.textManager.ixSpellYes());
                String[] opts = {GAS_MASK, FLASHLIGHT, AXE, GUN, BULLET, SPRAY, HARMONICA, CARD, CHESS, LOCK, BAG, BOOK, MEDKIT, MAP};
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < opts.length; i++) {
                    if (getItemCount(opts[i]) > 0 && !opts[i].equals(RADIO)) {
                        list.add(opts[i]);
                    }
                }
                if (!list.isEmpty()) {
                    String winner = list.get(this.random.nextInt(list.size()));
                    if (!this.items.containsKey(winner)) {
                        addItem(winner, 1);
                    }
                }
                Person girl = this.persons.get(GIRL);
                if (girl != null && girl.alive && girl.atHome) {
                    girl.fatigueDays = 1;
                }
            } else {
                ixSay(this.textManager.ixSpellNo());
            }
        } else if (effect.equals("IX_FOOD")) {
            if (optionIdx == 0) {
                ixSay(this.textManager.ixFoodFightSon());
                Person son3 = this.persons.get(BOY);
                if (son3 != null && son3.alive && son3.atHome) {
                    son3.crazyDays = 1;
                }
            } else if (optionIdx == 1) {
                ixSay(this.textManager.ixFoodFightDaughter());
                Person girl2 = this.persons.get(GIRL);
                if (girl2 != null && girl2.alive && girl2.atHome) {
                    girl2.crazyDays = 1;
                }
            } else {
                ixSay(this.textManager.ixFoodFightNone());
            }
        } else if (effect.equals("IX_KIDSFIGHT")) {
            if (optionIdx == 0) {
                if (getItemCount(HARMONICA) > 0) {
                    removeItem(HARMONICA, 1);
                    ixSay(this.textManager.ixKidsFightD1());
                } else {
                    ixSay(this.textManager.ixKidsFightS2());
                }
            } else if (optionIdx == 1) {
                if (getItemCount(AXE) > 0) {
                    removeItem(AXE, 1);
                    ixSay(this.textManager.ixKidsFightD2());
                } else {
                    ixSay(this.textManager.ixKidsFightS1());
                }
            } else {
                ixSay(this.textManager.ixKidsFightS2());
            }
        } else if (effect.equals("IX_HIDE")) {
            if (optionIdx == 0) {
                int r2 = this.random.nextInt(3);
                if (r2 == 0) {
                    this.water = this.water + 1.0f;
                    this.todayRecords.add("（+1 水）");
                    ixSay(this.textManager.ixHideCatch());
                } else if (r2 == 1) {
                    this.food = this.food + 1.0f;
                    this.todayRecords.add("（+1 罐头）");
                    ixSay(this.textManager.ixHideCatch());
                } else {
                    Person girl3 = this.persons.get(GIRL);
                    if (girl3 != null && girl3.alive && girl3.atHome) {
                        girl3.injuryDays = 1;
                    }
                    ixSay(this.textManager.ixHideInjury());
                }
            } else {
                ixSay(this.textManager.ixHideStop());
            }
        } else if (effect.equals("IX_STAR")) {
            if (optionIdx == 0) {
                Person son4 = this.persons.get(BOY);
                if (son4 != null && son4.alive && son4.atHome) {
                    son4.crazyDays = 0;
                    son4.insaneDays = 0;
                    removeStatus(son4, "疯狂");
                    removeStatus(son4, "精神失常");
                }
                ixSay(this.textManager.ixStarGo());
            } else {
                ixSay(this.textManager.ixStarStay());
            }
        } else if (effect.equals("IX_FORT")) {
            if (optionIdx == 0) {
                if (this.random.nextInt(100) < 60) {
                    ixSay(this.textManager.ixFortHurt());
                    Person son5 = this.persons.get(BOY);
                    if (son5 != null && son5.alive && son5.atHome) {
                        son5.injuryDays = 1;
                    }
                } else {
                    ixSay(this.textManager.ixFortWin());
                }
            } else {
                ixSay(this.textManager.ixFortWin());
            }
        } else if (effect.equals("IX_DUCK")) {
            if (optionIdx == 0) {
                if (this.random.nextInt(100) < 60) {
                    addRandomItemOnce();
                    ixSay(this.textManager.ixDuckLoot());
                } else {
                    String lost3 = pickRandomOwnedItem();
                    if (lost3 != null) {
                        removeItem(lost3, 1);
                    }
                    ixSay(this.textManager.ixDuckLose());
                }
            } else {
                ixSay(this.textManager.ixDuckDistrust());
            }
        } else if (effect.equals("IX_SEED")) {
            if (optionIdx == 0) {
                this.water = Math.max(0.0f, this.water - 1.0f);
                this.todayRecords.add("（-1 水）");
                this.seedPlanted = true;
                this.seedStartDay = this.currentDay;
                ixSay(this.textManager.ixSeedPlant());
            } else {
                ixSay(this.textManager.ixSeedRefuse());
            }
        } else if (effect.equals("IX_MUSIC")) {
            if (optionIdx == 0) {
                Person girl4 = this.persons.get(GIRL);
                if (girl4 != null && girl4.alive) {
                    // Sends the daughter out; she comes back after six days with this loot
                    girl4.isOut = true;
                    girl4.atHome = false;
                    girl4.outingSelected = false;
                    girl4.outingFailed = false;
                    girl4.outingStartDay = this.currentDay;
                    girl4.outingReturnDay = this.currentDay + 6;
                    girl4.outingPendingLoot = new ArrayList<>();
                    girl4.outingPendingLoot.add("（+口琴）");
                    girl4.outingPendingLoot.add("（+1 罐头）");
                    girl4.outingPendingLoot.add("（+1 水）");
                }
                ixSay(this.textManager.ixMusicGo());
            } else {
                ixSay("");
            }
        } else if (effect.equals("IX_DIARY")) {
            if (optionIdx == 0) {
                int r4 = this.random.nextInt(100);
                if (r4 < 60) {
                    Person dad = this.persons.get(DAD);
                    if (dad != null && dad.alive && dad.atHome) {
                        dad.injuryDays = 1;
                    }
                    ixSay(this.textManager.ixDiaryHurt());
                } else {
                    ixSay(this.textManager.ixDiaryRead());
                }
            } else {
                ixSay(this.textManager.ixDiaryNo());
                Person daughter2 = this.persons.get(GIRL);
                if (daughter2 != null && daughter2.alive && daughter2.atHome && this.random.nextInt(100) < 60) {
                    daughter2.crazyDays = 0;
                    daughter2.insaneDays = 0;
                    removeStatus(daughter2, "疯狂");
                    removeStatus(daughter2, "精神失常");
                }
            }
        } else if (effect.equals("IX_BIRTHDAY")) {
            // Marked as happened before the branch, so the birthday never recurs, whatever was
            // given. The option order is checkers, spray, medkit, none, and index 2 falls to the
            // final else.
            this.birthdayHappened = true;
            if (optionIdx == 0) {
                if (getItemCount(CHESS) > 0) {
                    removeItem(CHESS, 1);
                }
                addRandomItemOnce();
                ixSay(this.textManager.ixBirthdayChess());
            } else if (optionIdx == 1) {
                if (getItemCount(SPRAY) > 0) {
                    removeItem(SPRAY, 1);
                }
                ixSay(this.textManager.ixBirthdaySpray());
            } else if (optionIdx >= 3) {
                ixSay(this.textManager.ixBirthdayNone());
            } else {
                if (getItemCount(MEDKIT) > 0) {
                    removeItem(MEDKIT, 1);
                    Person daughter3 = this.persons.get(GIRL);
                    if (daughter3 != null && daughter3.alive && daughter3.atHome) {
                        daughter3.sickLevel = 0;
                        daughter3.injuryDays = 0;
                        daughter3.painDays = 0;
                    }
                }
                ixSay(this.textManager.ixBirthdayKit());
            }
        } else if (effect.equals("IX_CHAT")) {
            if (optionIdx == 0) {
                if (this.random.nextInt(100) < 60) {
                    Person homeRand2 = ixHomeRand();
                    if (homeRand2 != null && this.random.nextInt(100) < 60) {
                        homeRand2.crazyDays = 0;
                        homeRand2.insaneDays = 0;
                        removeStatus(homeRand2, "疯狂");
                        removeStatus(homeRand2, "精神失常");
                    }
                    ixSay(this.textManager.ixChatHappy());
                } else {
                    Person homeRand3 = ixHomeRand();
                    if (homeRand3 != null) {
                        homeRand3.crazyDays = 1;
                    }
                    ixSay(this.textManager.ixChatBad());
                }
            } else {
                ixSay(this.textManager.ixChatSkip());
            }
        } else if (effect.equals("IX_SHAME")) {
            // Option indices from 10 up pick a family member
            if (optionIdx >= 10) {
                Person p = personByIxOpt(optionIdx);
                if (p != null) {
                    p.alive = false;
                    p.atHome = false;
                    this.deathRecordBuffer.add(this.textManager.getEventDeathText(p.name));
                }
                ixSay(this.textManager.ixShameKick());
            } else {
                ixSay(this.textManager.ixShameKeep());
                cureAllCrazySimple();
            }
        } else if (effect.equals("IX_SOUP")) {
            if (optionIdx >= 10) {
                Person p2 = personByIxOpt(optionIdx);
                if (p2 != null) {
                    if (this.random.nextInt(100) < 30) {
                        p2.crazyDays = 1;
                    }
                    if (getItemCount("罐头") > 0) {
                        removeItem("罐头", 1);
                    }
                }
                ixSay(this.textManager.ixSoupAccuse());
            } else {
                ixSay(this.textManager.ixSoupNone());
                cureAllCrazySimple();
            }
        } else if (effect.equals("IX_HARMONICA")) {
            if (optionIdx == 0) {
                ixSay(this.textManager.ixHarmonicaTed());
                if (this.random.nextInt(100) < 40) {
                    cureAllCrazySimple();
                }
            } else if (optionIdx == 1) {
                Person mom3 = this.persons.get(MOM);
                if (mom3 != null && mom3.alive && mom3.atHome) {
                    mom3.injuryDays = 1;
                }
                ixSay(this.textManager.ixHarmonicaMom());
            } else if (optionIdx == 2) {
                ixSay(this.textManager.ixHarmonicaKid());
            } else {
                ixSay(this.textManager.ixHarmonicaNo());
            }
        } else if (effect.equals("IX_INFECT")) {
            // Target: the chosen role if at home, else a random member at home other than the father
            Person v = null;
            // The target is the member named by the description index if still home, otherwise a
            // random member at home other than the father, otherwise anyone at home. The axe cures
            // sickness with a 40% injury risk, the medkit cures both, and ignoring it gives an 80%
            // chance of sickness +5.
            if (selectedRoleIdx >= 0) {
                String targetRole = this.textManager.ixInfectRoleOf(selectedRoleIdx);
                Person p3 = this.persons.get(targetRole);
                if (p3 != null && p3.alive && p3.atHome) {
                    v = p3;
                }
            }
            if (v == null) {
                ArrayList<Person> cands = new ArrayList<>();
                for (Person p4 : this.persons.values()) {
                    if (p4.alive && p4.atHome && !p4.name.equals(DAD)) {
                        cands.add(p4);
                    }
                }
                if (!cands.isEmpty()) {
                    v = cands.get(this.random.nextInt(cands.size()));
                }
            }
            if (v == null) {
                v = ixHomeRand();
            }
            String targetName = v != null ? v.name : null;
            if (optionIdx == 0) {
                if (getItemCount(AXE) > 0) {
                    removeItem(AXE, 1);
                    ixSay(this.textManager.ixInfectAxe(targetName));
                    if (v != null) {
                        v.sickLevel = 0;
                        if (this.random.nextInt(100) < 40) {
                            v.injuryDays = 1;
                        }
                    }
                } else {
                    ixSay(this.textManager.ixInfectIgnore());
                }
            } else if (optionIdx == 1) {
                if (getItemCount(MEDKIT) > 0) {
                    removeItem(MEDKIT, 1);
                    ixSay(this.textManager.ixInfectKit(targetName));
                    if (v != null) {
                        v.sickLevel = 0;
                        v.injuryDays = 0;
                    }
                } else {
                    ixSay(this.textManager.ixInfectIgnore());
                }
            } else {
                ixSay(this.textManager.ixInfectIgnore());
                if (v != null && this.random.nextInt(100) < 80) {
                    v.sickLevel += 5;
                }
            }
        }
    }

    private void cureAllCrazySimple() {
        // Calms everyone at home, whether or not they were crazy, and writes no text.
        for (Person p : this.persons.values()) {
            if (p.alive && p.atHome) {
                p.crazyDays = 0;
                p.insaneDays = 0;
                removeStatus(p, "疯狂");
                removeStatus(p, "精神失常");
            }
        }
    }

    private void processSeedStage() {
        // Three days after planting, a sprout appears and 40% of the time is picked at once for 4
        // cans, which ends the series. Otherwise, from day six the plant either grows into a
        // hostile flower (60%), fought with the axe, then the spray, or at the cost of an injury
        // to the father, or it withers. Example: planted on day 10, it sprouts on day 13 and
        // resolves from day 16.
        if (this.seedPlanted) {
            int daysPlanted = this.currentDay - this.seedStartDay;
            if (!this.seedGrown && daysPlanted >= 3) {
                this.seedGrown = true;
                this.todayRecords.add(this.textManager.ixSproutDesc());
                if (this.random.nextInt(100) < 40) {
                    this.food += 4.0f;
                    this.todayRecords.add("（+4 罐头）");
                    this.todayRecords.add(this.textManager.ixSproutPick());
                    this.seedPlanted = false;
                    this.seedStartDay = -1;
                    this.seedGrown = false;
                }
            } else if (this.seedGrown && daysPlanted >= 6) {
                if (this.random.nextInt(100) < 60) {
                    this.todayRecords.add(this.textManager.ixFlowerDesc());
                    if (getItemCount(AXE) > 0) {
                        removeItem(AXE, 1);
                        this.food += 2.0f;
                        this.todayRecords.add("（+2 罐头）");
                        this.todayRecords.add(this.textManager.ixFlowerKill());
                    } else if (getItemCount(SPRAY) > 0) {
                        removeItem(SPRAY, 1);
                        this.todayRecords.add(this.textManager.ixFlowerSpray());
                    } else {
                        Person dad = this.persons.get(DAD);
                        if (dad != null && dad.alive && dad.atHome) {
                            dad.injuryDays = 1;
                        }
                        this.todayRecords.add(this.textManager.ixFlowerSpray());
                    }
                } else {
                    this.todayRecords.add(this.textManager.ixSproutWither());
                }
                this.seedPlanted = false;
                this.seedStartDay = -1;
                this.seedGrown = false;
            }
        }
    }

    private void triggerBanditEvents() {
        // Offered only while bandits are at the door and hold someone captive, with a 20% chance
        // per day.
        if (this.banditAtDoor && !this.banditEndingTriggered && this.banditCapturedCount > 0 && this.random.nextInt(100) < 20) {
            EventData banditEvent = makeBanditFight();
            if (banditEvent != null) {
                this.todayEvents.add(banditEvent);
                this.banditFightShown = true;
            }
        }
    }

    private EventData makeBanditFight() {
        EventData event = new EventData();
        event.id = "BD_FIGHT";
        event.title = "打土匪";
        event.type = "single";
        event.trigger = "";
        event.descriptions = new String[]{this.textManager.bdFightDesc1(), this.textManager.bdFightDesc2(), this.textManager.bdFightDesc3()};
        event.yesEndings = new String[0];
        event.soundFile = "";
        // Each row: label, effect, required item
        String[][] options = {new String[]{"用猎枪", "bd:BD_FIGHT:0", GUN}, new String[]{"用斧头", "bd:BD_FIGHT:1", AXE}, new String[]{"不管", "bd:BD_FIGHT:2", ""}};
        for (int i = 0; i < 3; i++) {
            String[] info = options[i];
            EventOption ev = new EventOption();
            ev.label = info[0];
            ev.requireItem = info[2];
            ev.consume = 0;
            ev.effect = info[1];
            event.options.add(ev);
        }
        event.descIndex = this.random.nextInt(3);
        event.selectedOption = -1;
        event.confirmed = false;
        event.outcomeIndex = -1;
        return event;
    }
    
    private void banditHomeEvent() {
        // Raids come every 4 days while the bandits are at the door. After a won fight,
        // banditFightDelay skips whole days first. Example: a win sets the delay to 4, and the
        // next four calls only count it down.
        if (banditAtDoor && !banditEndingTriggered) {
            if (banditFightDelay > 0) { banditFightDelay--; return; }
            if (currentDay - banditLastHomeEventDay < 4) return;
            banditLastHomeEventDay = currentDay;

            EventData ev = new EventData();
            ev.id = "BD_HOME";
            ev.title = "土匪进家";
            ev.type = "single";
            ev.trigger = "";
            ev.descriptions = new String[]{ textManager.bdHome1(), textManager.bdHome2(), textManager.bdHome3(), textManager.bdHome4(), textManager.bdHome5(),textManager.bdHome6(),textManager.bdHome7() };
            ev.yesEndings = new String[0]; // 结局在专门处理逻辑中触发
            ev.soundFile = "";
            String[][] opts = new String[][]{
                {"吹口琴", "bd:BD_HOME:0", "口琴"},
                {"用挂锁", "bd:BD_HOME:1", "挂锁"},
                {"用斧头", "bd:BD_HOME:2", "斧头"},
                {"用猎枪", "bd:BD_HOME:3", "猎枪"},
                {"不管", "bd:BD_HOME:4", ""}
            };
            for (String[] o : opts) {
                EventOption op = new EventOption();
                op.label = o[0];
                op.requireItem = o[2];
                op.consume = 0;
                op.effect = o[1];
                ev.options.add(op);
            }
            ev.descIndex = random.nextInt(ev.descriptions.length);
            ev.selectedOption = -1; ev.confirmed = false; ev.outcomeIndex = -1;
            todayEvents.add(ev);
        }
    }
    
    private void applyBdEffect(String effect, int optIndex) {
        // Fighting: an even chance to win. A win rescues the captive taken longest ago, if any,
        // and delays raids. A loss randomly injures someone, takes an item, or does nothing.
        if (effect.equals("BD_FIGHT")) {
            if (optIndex == 2) { // 不管
                todayRecords.add(textManager.bdFightIgnore());
                return;
            }
            boolean useGun = (optIndex == 0);
            if (useGun) { if (getItemCount("猎枪") > 0) removeItem("猎枪", 1); }
            else { if (getItemCount("斧头") > 0) removeItem("斧头", 1); }
            int roll = random.nextInt(100);
            if (roll < 50) {
                // 胜利
                banditFightDelay = 4;
                banditLastHomeEventDay = currentDay;
                statDefendWin++;
                if (banditCapturedCount > 0) {
                    Person c = anyCapturedPerson();
                    if (c != null) { c.alive = true; c.atHome = true; c.isOut = false; banditCapturedCount--; todayRecords.add(textManager.bdRescueByRole(c.name)); }
                    else { todayRecords.add(textManager.bdFightWin()); }
                } else {
                    todayRecords.add(textManager.bdFightWin());
                }
            } else {
                // 失败
                statDefendLose++;
                int pick = random.nextInt(3);
                if (pick == 0) { Person hurt = ixHomeRand(); if (hurt != null) { hurt.injuryDays = 1; todayRecords.add(textManager.bdFightFailHurt()); } }
                else if (pick == 1) { addRandomItemOnce(); todayRecords.add(textManager.bdFightFailLoot()); }
                else { todayRecords.add(textManager.bdFightFailNone()); }
            }
            return;
        }
        if (effect.equals("BD_HOME")) {
            boolean consumed = false;
            // 女儿守护：抵挡若干次后女儿死亡
			if (optIndex == 4) {
                // Ignoring a raid falls back on guards in this order: the mutant daughter's
                // remaining blocks, a one-time guard, then the dog, which leaves after blocking.
                // With no guard, half the time the BANDIT ending is triggered, and otherwise a
                // random member at home is captured.
                if (mutantDaughterGuard > 0) { statDefendWin++; mutantDaughterGuard--; if (mutantDaughterGuard == 0) { Person c = persons.get("女儿"); if (c != null && c.alive) { c.alive = false; c.atHome = false; deathRecordBuffer.add(textManager.getEventDeathText("女儿")); } todayRecords.add(textManager.bdMutantDaughterDie()); } else { todayRecords.add(textManager.bdMutantDaughterGuard()); } return; }
				if (mutantGuarded) { statDefendWin++; mutantGuarded = false; todayRecords.add(textManager.bdMutantGuard()); return; }
                // 狗：抵挡土匪
                if (dogGuarded) {
                    statDefendWin++;
                    dogGuarded = false;
                    // 狗挡住土匪后离开狗线
                    hadDog = false;
                    dogLineActive = false;
                    dogStage = 0;
                    dogAwaitingReturn = false;
                    if (getItemCount("狗") > 0) removeItem("狗", 1);
                    todayRecords.add(textManager.dogGuardBandit());
                    return;
                }
				statDefendLose++;
                if (random.nextInt(100) < 50) { triggerEnding("BANDIT"); }
				else { Person c = ixHomeRand(); if (c != null) { c.alive = false; c.atHome = false; c.isOut = false; deathRecordBuffer.add(textManager.getEventDeathText(c.name)); banditCapturedCount++; capturedNames.add(c.name); todayRecords.add(textManager.bdCaptureByRole(c.name)); } banditAtDoor = true; }
                return;
            }
            if (optIndex == 0) {
                // The harmonica is reusable: the first use keeps it and the second destroys it.
                // The shotgun option uses a bullet first and falls back to losing the gun.
                if (getItemCount("口琴") > 0) { consumed = true; harmonicaUsed++; if (harmonicaUsed >= 2) { removeItem("口琴", 1); todayRecords.add(textManager.bdHarmonicaNoise()); } else { todayRecords.add(textManager.bdHarmonicaNice()); } }
            } else if (optIndex == 1) { if (getItemCount("挂锁") > 0) { removeItem("挂锁", 1); consumed = true; todayRecords.add(textManager.bdLock()); } }
            else if (optIndex == 2) { if (getItemCount("斧头") > 0) { removeItem("斧头", 1); consumed = true; todayRecords.add(textManager.bdAxe()); } }
            else if (optIndex == 3) { if (getItemCount("子弹") > 0) { removeItem("子弹", 1); consumed = true; todayRecords.add(textManager.bdShotgun()); } else if (getItemCount("猎枪") > 0) { removeItem("猎枪", 1); consumed = true; todayRecords.add(textManager.bdShotgunNoAmmo()); } }
            // 没有可用道具时按“不管”处理
            if (!consumed) { applyBdEffect("BD_HOME", 4); } else { statDefendWin++; }
            return;
        }
    }
    
    private EventData buildEvent(String id, String title, String[] descs, String[][] opts) {
        // A generic single-event builder used by the dog and robber lines. Each option row is
        // label, effect, required item, and the description is picked at random.
        EventData ev = new EventData();
        ev.id = id; ev.title = title; ev.type = "single"; ev.trigger = ""; ev.descriptions = descs; ev.yesEndings = new String[0]; ev.soundFile = "";
        for (String[] o : opts) { EventOption op = new EventOption(); op.label = o[0]; op.effect = o[1]; op.requireItem = o[2]; op.consume = 0; ev.options.add(op); }
        ev.descIndex = random.nextInt(descs.length);
        ev.selectedOption = -1; ev.confirmed = false; ev.outcomeIndex = -1;
        return ev;
    }
    
    private void addToday(EventData ev) {
        // Checks by object identity. Built events are new objects each time, so this only stops
        // the same object from being added twice.
        if (ev == null) return;
        if (todayEvents.contains(ev)) return;
        todayEvents.add(ev);
    }
    
    // 狗事件：与土匪线分离
    private void triggerDogEvents() {
        // Stages 1 to 3 offer their step event at most every 3 days. While the dog is away, only
        // its return is checked. At stage 5 with the dog at home, an outing offer comes at most
        // every 2 days.
        if (!dogLineActive) return;
        if (dogStage == 0) return;
        if (dogAwaitingReturn) {
            if (currentDay >= dogReturnDay) { dogAwaitingReturn = false; dogReturnDay = -1; dogDailyLastDay = currentDay; settleDogReturn(); }
            return;
        }
        if (dogStage >= 1 && dogStage <= 3) {
            if (currentDay - dogLastEventDay < 3) return;
            if (dogStage == 1) { addToday(buildEvent("DG_FEED", "喂狗", new String[]{ textManager.dogFeed1(), textManager.dogFeed2(), textManager.dogFeed3() }, new String[][]{ {"喂食", "dog:DG_FEED:1", "罐头"}, {"不喂食", "dog:DG_FEED:0", ""} })); dogLastEventDay = currentDay; return; }
            if (dogStage == 2) { addToday(buildEvent("DG_FOLLOW", "狗跟随", new String[]{ textManager.dogFollow1(), textManager.dogFollow2(), textManager.dogFollow3() }, new String[][]{ {"带地图", "dog:DG_FOLLOW:1", "地图"}, {"带猎枪", "dog:DG_FOLLOW:2", "猎枪"}, {"带斧头", "dog:DG_FOLLOW:3", "斧头"}, {"不带装备", "dog:DG_FOLLOW:0", ""} })); dogLastEventDay = currentDay; return; }
            if (dogStage == 3) { addToday(buildEvent("DG_SAVE", "救狗", new String[]{ textManager.dogSave1(), textManager.dogSave2(), textManager.dogSave3() }, new String[][]{ {"使用医疗包", "dog:DG_SAVE:1", "医疗包"}, {"不救", "dog:DG_SAVE:0", ""} })); dogLastEventDay = currentDay; return; }
        }
        if (dogStage == 5) {
            // 外出事件：有狗且每2天1次
            if (getItemCount("狗") <= 0) return;
            if (currentDay - dogDailyLastDay < 2) return;
            addToday(buildEvent("DG_OUT", "狗出门", new String[]{ textManager.dogOut1(), textManager.dogOut2(), textManager.dogOut3(), textManager.dogOut4(), textManager.dogOut5() }, new String[][]{ {"让它出去", "dog:DG_OUT:1", ""}, {"不让它出去", "dog:DG_OUT:0", ""} }));
            dogDailyLastDay = currentDay;
            return;
        }
    }
    
    /**
     * The creature sighting fires once per game from day 10, while the dog line is still active
     * and not yet started.
     */
    private void triggerDogStart() {
        if (!dogLineActive) return;
        if (dogStage != 0) return;                 // 仅当未激活狗线时触发发现事件
        if (dogStartFired) return;                 // 已触发过，不再触发
        if (currentDay < 10) return;               // 最早从第 10 天开始
        dogStartFired = true;
        addToday(buildEvent("DG_SEE", "黑暗中生物", new String[]{ textManager.dogSee1(), textManager.dogSee2(), textManager.dogSee3() }, new String[][]{ {"使用手电筒", "dog:DG_SEE:1", "手电筒"}, {"使用猎枪", "dog:DG_SEE:2", "猎枪"}, {"使用杀虫剂", "dog:DG_SEE:3", "杀虫剂"}, {"不管", "dog:DG_SEE:0", ""} }));
        dogLastEventDay = currentDay;
    }
    
    // 狗吃罐头事件：狗入室后每2天1次
    private void maybeDogEatCanEvent() {
        // Runs before triggerDogEvents in nextDay and shares dogDailyLastDay with it. On a day
        // this event fires (50% when due), the outing offer sees a gap of 0 and skips that day.
        if (!dogLineActive) return;
        if (dogStage != 5) return;                 // 仅狗入室后生效
        if (getItemCount("狗") <= 0) return;
        if (currentDay - dogDailyLastDay < 2 || random.nextBoolean()) return; // 双日触发
        addToday(buildEvent("DG_EAT", "狗吃罐头", new String[]{ textManager.dogEatCan1(), textManager.dogEatCan2() }, new String[][]{ {"给罐头", "dog:DG_EAT:1", "罐头"}, {"不给", "dog:DG_EAT:0", ""} }));
        dogDailyLastDay = currentDay;
    }
    
    /**
     * On return, 40% of the time the dog brings something. Of those, 70% are supplies (water 60%,
     * a can 40%) and 30% are an item: bullet, gas mask, flashlight or medkit at 40/20/20/20, added
     * only when missing.
     */
    private void settleDogReturn() {
        todayRecords.add(textManager.getDogName() + "回来了。");
        int roll = random.nextInt(100);
        if (roll >= 60) { todayRecords.add(textManager.dogBack1()); return; }
        int t = random.nextInt(100);
        if (t < 70) { if (random.nextInt(100) < 60) { water += 1; todayRecords.add("（+1 水）"); todayRecords.add(textManager.dogBack7()); } else { food += 1; todayRecords.add("（+1 罐头）"); todayRecords.add(textManager.dogBack6()); } }
        else {
            t = random.nextInt(100);
            if (t < 40) { if (getItemCount("子弹") <= 0) addItem("子弹", 1); todayRecords.add(textManager.dogBack5()); }
            else if (t < 60) { if (getItemCount("防毒面具") <= 0) addItem("防毒面具", 1); todayRecords.add(textManager.dogBack4()); }
            else if (t < 80) { if (getItemCount("手电筒") <= 0) addItem("手电筒", 1); todayRecords.add(textManager.dogBack3()); }
            else { if (getItemCount("医疗包") <= 0) addItem("医疗包", 1); todayRecords.add(textManager.dogBack2()); }
        }
    }
    
    /**
     * Dog line transitions: the flashlight moves on to feeding, feeding to following, and the map
     * or the axe while following to the rescue. A medkit at the rescue brings the dog home at
     * stage 5 as a guard. Most other choices end the line for good.
     */
    private void applyDogEffect(String effect, int optIndex, int choice) {
        if (effect.equals("DG_SEE")) {
            if (optIndex == 1) { // 手电筒 -> 进入喂狗阶段
                todayRecords.add(textManager.dogSeeFlashlight());
                dogStage = 1; dogLastEventDay = currentDay;
            } else if (optIndex == 2) {
				// 猎枪
                todayRecords.add(textManager.dogSeeShotgun());
                dogLineActive = false;
                dogStage = 0;
			} else if (optIndex == 3) { todayRecords.add(textManager.dogSeeSpray()); dogLineActive = false; dogStage = 0; }
            else {
                 todayRecords.add(random.nextBoolean() ? textManager.dogSeeIgnore1() : textManager.dogSeeIgnore2());
                 if (random.nextInt(100) < 40) { for (Person p : persons.values()) { if (p.alive && p.atHome) p.crazyDays++; } todayRecords.add("（黑暗中的东西让我们发了疯）"); }
                 dogLineActive = false; dogStage = 0;
            }
            return;
        }
        if (effect.equals("DG_FEED")) {
            if (optIndex == 1) { removeItem("罐头", 1); todayRecords.add(textManager.dogFeedYes()); dogStage = 2; dogLastEventDay = currentDay; }
            else { todayRecords.add(textManager.dogFeedNo()); if (random.nextInt(100) < 30) { for (Person p : persons.values()) { if (p.alive && p.atHome) p.crazyDays++; } todayRecords.add("（失去了狗朋友，我们发了疯）"); } dogLineActive = false; dogStage = 0; }
            return;
        }
        if (effect.equals("DG_FOLLOW")) {
            if (optIndex == 1) { if (getItemCount("童子军手册") > 0) { food += 3; todayRecords.add("（+3 罐头）"); } else { todayRecords.add("（没有《童子军手册》，没能找到罐头）"); } todayRecords.add(textManager.dogFollowMap()); dogStage = 3; dogLastEventDay = currentDay; }
            else if (optIndex == 2) { removeItem("猎枪", 1); todayRecords.add(textManager.dogFollowGun1()); todayRecords.add(textManager.dogFollowGun2()); randomOneInjured(1); dogLineActive = false; dogStage = 0; }
            else if (optIndex == 3) { water += 4; todayRecords.add("（+4 水）"); todayRecords.add(textManager.dogFollowAxe()); dogStage = 3; dogLastEventDay = currentDay; }
            else { dogLineActive = false; dogStage = 0; }
            return;
        }
        if (effect.equals("DG_SAVE")) {
            if (optIndex == 1) { removeItem("医疗包", 1); todayRecords.add(textManager.dogSaveYes()); addItem("狗", 1); hadDog = true; hadDogEver = true; dogGuarded = true; dogStage = 5; dogLineActive = true; dogNoFeedStreak = 0; dogDailyLastDay = currentDay; cureAllCrazyNoText(); todayRecords.add(textManager.dogEnterHome()); }
            else { todayRecords.add(textManager.dogSaveNo()); dogLineActive = false; dogStage = 0; }
            return;
        }
        if (effect.equals("DG_OUT")) {
            if (optIndex == 1) { dogAwaitingReturn = true; dogReturnDay = currentDay + 2; dogDailyLastDay = currentDay; todayRecords.add("（" + textManager.getDogName() + "出门了）"); }
            else { dogDailyLastDay = currentDay; }
            return;
        }
        if (effect.equals("DG_EAT")) {
            if (optIndex == 1) { removeItem("罐头", 1); todayRecords.add(textManager.dogEatCanYes()); dogNoFeedStreak = 0; }
            else {
                // The first missed feeding is a warning. Later misses cost the harmonica, which
                // resets the streak to one, or the dog itself.
                dogNoFeedStreak++;
                if (dogNoFeedStreak == 1) { todayRecords.add(textManager.dogNoFeedWarn()); }
                else {
                    if (getItemCount("口琴") > 0) { removeItem("口琴", 1); todayRecords.add(textManager.dogEatHarmonica()); dogNoFeedStreak = 1; }
                    else { todayRecords.add(textManager.dogLeave()); dogLineActive = false; dogStage = 0; dogGuarded = false; hadDog = false; if (getItemCount("狗") > 0) removeItem("狗", 1); }
                }
            }
            return;
        }
    }
    
    private void cureAllCrazyNoText() {
        for (Person p : persons.values()) {
            if (p.alive && p.atHome) {
                p.crazyDays = 0; p.insaneDays = 0; removeStatus(p, "疯狂"); removeStatus(p, "精神失常");
            }
        }
    }

    // ========================================================================
    //                  强盗事件 & 被俘人员
    // ========================================================================

    private void triggerRobberEvent() {
        // Offered once per game from day 6, with a 25% chance per day until it fires.
        if (robberFired) return;
        if (currentDay < 6) return;
        if (random.nextInt(100) >= 25) return;
        String[] descs = {textManager.bandit1(), textManager.bandit2(), textManager.bandit3(), textManager.bandit4(), textManager.bandit5()};
        String[][] opts = {
            {"使用挂锁", "robber:RB_HOME:1", "挂锁"},
            {"使用杀虫剂", "robber:RB_HOME:2", "杀虫剂"},
            {"使用斧头", "robber:RB_HOME:3", "斧头"},
            {"使用猎枪", "robber:RB_HOME:4", "猎枪"},
            {"不反抗", "robber:RB_HOME:0", ""}
        };
        addToday(buildEvent("RB_HOME", "强盗", descs, opts));
        robberFired = true;
    }

    /**
     * choice is the number from the effect string: 1 padlock, 2 spray, 3 axe, 4 shotgun, 0 no
     * resistance. Without resistance the dog blocks if guarding. Otherwise a roll from 0 to 99
     * decides: below 32, one of four members is taken (8% each); 32–43 takes everything; 44–55 two
     * water; 56–67 two cans; 68–91 injures the father, daughter or son (8% each); the rest does
     * nothing.
     */
    private void applyRobberEffect(String eventId, int choice, int roll) {
        if (choice == 1) {
            removeItem("挂锁", 1); todayRecords.add(textManager.banditLock()); statDefendWin++;
            return;
        }
        if (choice == 2) {
            removeItem("杀虫剂", 1);
            if (random.nextInt(100) < 50) { todayRecords.add(textManager.banditSpray1()); statDefendWin++; }
            else { food = Math.max(0, food - 2); todayRecords.add("（-2 罐头）"); todayRecords.add(textManager.banditSpray2()); statDefendLose++; }
            return;
        }
        if (choice == 3) {
            removeItem("斧头", 1);
            if (random.nextInt(100) < 50) { todayRecords.add(textManager.banditAxe1()); statDefendWin++; }
            else { if (getItemCount("猎枪") <= 0) addItem("猎枪", 1); todayRecords.add("（+1 猎枪）"); todayRecords.add(textManager.banditAxe2()); statDefendWin++; }
            return;
        }
        if (choice == 4) {
            removeItem("猎枪", 1);
            int o = random.nextInt(3);
            if (o == 0) { todayRecords.add(textManager.banditGun1()); statDefendWin++; }
            else if (o == 1) { if (getItemCount("斧头") <= 0) addItem("斧头", 1); todayRecords.add("（+1 斧头）"); todayRecords.add(textManager.banditGun2()); statDefendWin++; }
            else { todayRecords.add(textManager.banditGun3()); statDefendWin++; }
            return;
        }
        if (dogGuarded) {
            dogGuarded = false; hadDog = false; dogLineActive = false; dogStage = 0; dogAwaitingReturn = false;
            if (getItemCount("狗") > 0) removeItem("狗", 1);
            todayRecords.add(textManager.dogGuardBandit()); statDefendWin++; return;
        }
        int r = random.nextInt(100);
        if (r < 8) {
            Person p = persons.get("爸爸");
            if (p != null && p.alive) { p.alive = false; p.atHome = false; }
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

    private Person anyCapturedPerson() {
        // Returns the earliest captured member first, removing the name from the queue.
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
        // Ignores empty keys and duplicates, keeping the order in which branches were first
        // reached.
        if (key == null || key.isEmpty()) return;
        if (!triggeredEndingsList.contains(key)) triggeredEndingsList.add(key);
    }

    private void triggerEnding(String endingName) {
        // The first ending wins and later calls do nothing. Its display name is stored in the
        // branch list and the full text is added to today's records, which the ending diary later
        // skips to avoid repeating it.
        if (triggeredEnding != null) return;
        triggeredEnding = endingName;
        if (endingName.equals("BANDIT")) banditEndingTriggered = true;
        endingDay = currentDay;
        if (!triggeredEndingsList.contains(endingName(endingName))) triggeredEndingsList.add(endingName(endingName));
        String detail = getEndingText(endingName);
        todayRecords.add(detail);
    }

    private String endingName(String key) {
        // Maps ending keys to display names. An unknown key is returned as it is.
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

    private String getEndingText(String key) {
        // Full ending texts by key. An unknown key or null gives an empty string, as do the short
        // texts below.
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

    /**
     * Runnables posted by showGameOverPrep: one speaks "结束" and the other opens the diary, which
     * then shows only the ending diary.
     */
    class SpeakEndRunnable implements Runnable {public void run() {if (mainActivity != null) mainActivity.speakNormal("结束");}}
    class ShowDiaryRunnable implements Runnable {public void run() {showDiaryScreen();}}

    /**
     * Shows a black screen with a single centred focus item. The word is
     * spoken after 600 ms, and the diary replaces the screen after 2600 ms, about 2 s later.
     */
    private void showGameOverPrep() {
        // Sets gameOverMode and a screen name that onDoubleTap does not route, so taps do nothing
        // until the diary opens.
        gameOverMode = true;
        currentScreen = "gameover_prep";
        focusItems.clear(); focusIndex = 0; inEditMode = false;
        mainLayout.removeAllViews();
        mainLayout.setBackgroundColor(Color.BLACK);
        mainLayout.setGravity(Gravity.CENTER);
        TextView t = new TextView(mainActivity);
        t.setText("结束");
        t.setTextSize(70);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        mainLayout.addView(t);
        focusItems.add(t);
        updateFocus();
        mainHandler.postDelayed(new SpeakEndRunnable(), 600);
        mainHandler.postDelayed(new ShowDiaryRunnable(), 2600);
    }

    public void showEndingScreen() {
        // Does nothing if already shown. Otherwise it plays ending music chosen by ending key,
        // then lists the summary, run settings and statistics, branches and per-member condition
        // counts. It builds the share text, reports the run to the activity, adds any rewards, and
        // ends with the share line and the menu button as focusable rows.
        if ("ending".equals(currentScreen)) return;
        gameOverMode = false;
        currentScreen = "ending";
        endingShown = true;
        focusItems.clear(); focusIndex = 0; inEditMode = false;
        mainLayout.removeAllViews();
        mainLayout.setGravity(Gravity.TOP | Gravity.LEFT);
        mainLayout.setBackgroundColor(Color.parseColor("#1a1a2e"));
        String sfxFile = "musicsfx/inbgm1.mp3";
        if ("BANDIT".equals(triggeredEnding)) sfxFile = "endsfx/end8.mp3";
        else if ("DEATH".equals(triggeredEnding)) sfxFile = "endsfx/end5.mp3";
        else if ("SIBLING".equals(triggeredEnding)) sfxFile = "endsfx/end8.mp3";
        mainActivity.playEndingMusic(sfxFile);

        // Full width, height fits the text.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView title = new TextView(mainActivity);
        title.setText(textManager.edTitle());
        title.setTextSize(26); title.setTextColor(Color.WHITE);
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
        for (String b : triggeredEndingsList) {
            if (branchStr.length() > 0) branchStr += "，";
            branchStr += b;
        }
        if (branchStr.length() > 0) lines.add(makeLine("触发结局支线：" + branchStr));
        // ★ 每个角色的详细状态数据（包含数值）
        for (Person p : persons.values()) {
            String name = textManager.roleNameOf(p.name);
            lines.add(makeLine(name + "状态数据：" +
                "口渴" + p.cThirst + "，脱水" + p.cDehydrate +
                "，饥饿" + p.cHunger + "，饥荒" + p.cStarve +
                "，不适" + p.cUnwell + "，生病" + p.cSick +
                "，受伤" + p.cInjury + "，痛苦" + p.cPain +
                "，疯狂" + p.cCrazy + "，精神错乱" + p.cInsane +
                "，疲劳" + p.cFatigue + "，乏力" + p.cWeak));
        }
        // The share text is the statistics lines, a blank line, the daily summary and the group
        // line, in that order.
        StringBuilder logSb = new StringBuilder();
        for (TextView tv : lines) logSb.append(tv.getText().toString()).append("\n");
        logSb.append("\n");
        for (String ds : daySummary) logSb.append(ds).append("\n");
        String newShare = logSb.append(textManager.edGroup()).toString();
        shareText = newShare;
        mainActivity.onGameFinished(newShare, buildRecordSummary());

        // Rewards earned this game are listed, announced after 1200 ms, and then cleared from the
        // log.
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
        // Every line becomes a focus stop, so the user can step through the statistics one line at
        // a time.
        for (TextView tv : lines) { mainLayout.addView(tv, lp); focusItems.add(tv); }
        mainLayout.addView(backBtn); focusItems.add(backBtn);
        updateFocus();
    }

    /**
     * Speaks the reward text as important speech when run.
     */
    class SpeakRewardRunnable implements Runnable {
        private final String speakText;
        SpeakRewardRunnable(String s) { this.speakText = s; }
        public void run() { mainActivity.speakImportant(speakText); }
    }
    // 家庭成员数据类
	public class Person {
        /**
         * State of one family member. alive, atHome and isOut describe where the member is. The
         * level and day counters drive status texts and deaths. The outing fields hold a trip in
         * progress. The c* counters count entries into each condition for the ending statistics,
         * and the last* flags remember the previous day's state so those counts register only
         * changes.
         */
        public boolean alive;
        public boolean atHome;
        public boolean ateNow;
        public boolean drunkNow;
        public boolean hasDrunk;
        public boolean hasEaten;
        public boolean isOut;
        public ArrayList<String> status;
        /**
         * The trip data is filled at dispatch and read at return: return day, fate, loot lines and
         * carried items. The rate snapshots keep the sickness and injury chances fixed for the
         * whole trip.
         */
        public int outingStartDay = -1;
        public int outingReturnDay = -1;
        public boolean outingFailed = false;
        public int outingSickRateSnap = 0;
        public int outingInjuryRateSnap = 0;
        public ArrayList<String> outingPendingLoot = new ArrayList<String>();
        public String outingCarryPrimary = null;
        public String outingCarrySecondary = null;
        public String primaryItem = null;
        public String secondaryItem = null;
        public boolean outingSelected = false;
        public boolean medkitSelected = false;
        public boolean medkitUsedToday = false;
        public boolean sickSoundPlayed = false;

        /**
         * Thresholds used elsewhere: hunger 5 hungry, 8 starving, 11 death; thirst 2 thirsty, 4
         * dehydrated, 6 death; sickness 1 unwell, 5 sick, 10 dying, 11 death; injury becomes pain
         * at 7; pain kills at 3; madness above 10 becomes insanity; 20 weak days block outings.
         */
        public int hungerLevel = 0;
        public int thirstLevel = 0;
        public int sickLevel = 0;
        public int injuryDays = 0;
        public int painDays = 0;
        public int crazyDays = 0;
        public int insaneDays = 0;
        public int fatigueDays = 0;
        public int fatigueEatStreak = 0;
        public int weakDays = 0;

        /**
         * Each counter increases once per entry into its condition, not once per day spent in it.
         */
        public int cThirst = 0;
        public int cDehydrate = 0;
        public int cHunger = 0;
        public int cStarve = 0;
        public int cUnwell = 0;
        public int cSick = 0;
        public int cInjury = 0;
        public int cPain = 0;
        public int cCrazy = 0;
        public int cInsane = 0;
        public int cFatigue = 0;
        public int cWeak = 0;

        public boolean lastThirst = false;
        public boolean lastDehydrate = false;
        public boolean lastHunger = false;
        public boolean lastStarve = false;
        public boolean lastUnwell = false;
        public boolean lastSick = false;
        public boolean lastInjury = false;
        public boolean lastPain = false;
        public boolean lastCrazy = false;
        public boolean lastInsane = false;
        public boolean lastFatigue = false;
        public boolean lastWeak = false;
        public String name;

        public Person(String name) {
            this.name = name;
        }
    }

    // 准备阶段播放白天音效，播放结束后检查准备是否完成
    class PrepareDaySoundTask implements Runnable {
        /**
         * Same behaviour as the day-sound callback written inline in startPreparationPhase: the
         * counter goes up, and the completion callback lowers it and checks whether preparation is
         * done.
         */
        @Override
        public void run() {
            preparingSoundCount++;
            mainActivity.playPrepareDaySound("preparesfx/day.mp3", new Runnable() {
                @Override
                public void run() {
                    preparingSoundCount--;
                    checkPreparationDone();
                }
            });
        }
    }

    // 整数直接输出，否则保留两位小数
    private String fmtNum(float v) {
        // Whole values print without decimals and others with two. Example: 3.0 gives "3" and 2.75
        // gives "2.75". Locale.US keeps the decimal point from becoming a comma.
        if (Math.abs(v - Math.round(v)) < 0.001f) {
            return String.valueOf(Math.round(v));
        }
        return String.format(Locale.US, "%.2f", v);
    }

    // 构建统计汇总字符串，各字段以 | 分隔
	public String buildRecordSummary() {
		// Thirteen run fields, then twelve condition counts for each of the father, mother, son
		// and daughter, in that order, separated by "|", for 61 fields in all. A reader must parse
		// by position, so adding or reordering fields changes the meaning of every later field.
		StringBuilder sb = new StringBuilder();
		sb.append(endingDay)
			.append("|").append(statEventYes).append("|").append(statEventNo)
			.append("|").append(fmtNum(statWaterDrunk))
			.append("|").append(fmtNum(statFoodEaten))
			.append("|").append(statOutingSuccess).append("|").append(statOutingFail).append("|").append(statOutingLoot)
			.append("|").append(statDefendWin).append("|").append(statDefendLose)
			.append("|").append(daughterMutant ? "1" : "0")
			.append("|").append(hadCat ? "1" : "0")
			.append("|").append(hadDogEver ? "1" : "0");

		String[] names = { "爸爸", "妈妈", "儿子", "女儿" };
		for (String s : names) {
			Person p = persons.get(s);
			if (p == null) {
				sb.append("|0|0|0|0|0|0|0|0|0|0|0|0");
			} else {
				sb.append("|").append(p.cThirst)
					.append("|").append(p.cDehydrate)
					.append("|").append(p.cHunger)
					.append("|").append(p.cStarve)
					.append("|").append(p.cUnwell)
					.append("|").append(p.cSick)
					.append("|").append(p.cInjury)
					.append("|").append(p.cPain)
					.append("|").append(p.cCrazy)
					.append("|").append(p.cInsane)
					.append("|").append(p.cFatigue)
					.append("|").append(p.cWeak);
			}
		}
		return sb.toString();
	}

    private TextView makeLine(String s) {
        TextView tv = new TextView(mainActivity);
        tv.setText(s);
        tv.setTextSize(18);
        tv.setTextColor(Color.WHITE);
        tv.setPadding(16, 8, 16, 8);
        return tv;
    }

    private void countStatusStats() {
        // Counts a condition when it is present today but was absent yesterday. Example: thirst
        // levels 2, 3, 3, 1, 2 over five days count two thirst episodes. Craziness is counted only
        // while the member is not insane, and dead members are skipped.
        for (Person p : persons.values()) {
            if (!p.alive) continue;

            boolean thirstNow = p.thirstLevel >= 2 && p.thirstLevel < 4;
            boolean dehydrateNow = p.thirstLevel >= 4;
            boolean hungerNow = p.hungerLevel >= 5 && p.hungerLevel < 8;
            boolean starveNow = p.hungerLevel >= 8;
            boolean unwellNow = p.sickLevel >= 1 && p.sickLevel < 5;
            boolean sickNow = p.sickLevel >= 5;
            boolean injuryNow = p.injuryDays > 0;
            boolean painNow = p.painDays > 0;
            boolean crazyNow = p.crazyDays > 0 && p.insaneDays <= 0;
            boolean insaneNow = p.insaneDays > 0;
            boolean fatigueNow = p.fatigueDays > 0;
            boolean weakNow = p.weakDays >= 20;

            if (thirstNow && !p.lastThirst) p.cThirst++;
            if (dehydrateNow && !p.lastDehydrate) p.cDehydrate++;
            if (hungerNow && !p.lastHunger) p.cHunger++;
            if (starveNow && !p.lastStarve) p.cStarve++;
            if (unwellNow && !p.lastUnwell) p.cUnwell++;
            if (sickNow && !p.lastSick) p.cSick++;
            if (injuryNow && !p.lastInjury) p.cInjury++;
            if (painNow && !p.lastPain) p.cPain++;
            if (crazyNow && !p.lastCrazy) p.cCrazy++;
            if (insaneNow && !p.lastInsane) p.cInsane++;
            if (fatigueNow && !p.lastFatigue) p.cFatigue++;
            if (weakNow && !p.lastWeak) p.cWeak++;

            p.lastThirst = thirstNow;
            p.lastDehydrate = dehydrateNow;
            p.lastHunger = hungerNow;
            p.lastStarve = starveNow;
            p.lastUnwell = unwellNow;
            p.lastSick = sickNow;
            p.lastInjury = injuryNow;
            p.lastPain = painNow;
            p.lastCrazy = crazyNow;
            p.lastInsane = insaneNow;
            p.lastFatigue = fatigueNow;
            p.lastWeak = weakNow;
        }
    }

    private void recordDaySummary() {
        // Records the ending name on the ending day, a fixed intro on day 1, and otherwise the
        // first titled event of today's list. Interactions and mutant chats were inserted at the
        // front, so their titles come first.
        String s;
        if (triggeredEnding != null) {
            s = endingName(triggeredEnding);
        } else if (currentDay == 1) {
            s = textManager.edDayIntro1();
        } else {
            String picked = null;
            for (EventData e : todayEvents) {
                if (e != null && e.title != null && !e.title.isEmpty()) {
                    picked = e.title;
                    break;
                }
            }
            s = picked != null ? shortTitle(picked) : "平静的一天";
        }
        daySummary.add("第" + currentDay + "天：" + s);
    }

    private String shortTitle(String t) {
        // Strips a trailing "事件", keeps the text after the first '-', and shortens anything over
        // six characters at the first punctuation or space, otherwise at six characters. Example:
        // "黑暗中，有人敲门" becomes "黑暗中".
        if (t == null) return "平静的一天";
        t = t.trim();
        if (t.endsWith("事件")) t = t.substring(0, t.length() - 2);
        int ix = t.indexOf('-');
        if (ix >= 0 && ix < t.length() - 1) t = t.substring(ix + 1);
        if (t.length() > 6) {
            String stops = "，、。！？；：· \u3000";
            int cut = -1;
            for (int i = 0; i < 6; i++) {
                if (stops.indexOf(t.charAt(i)) >= 0) { cut = i; break; }
            }
            if (cut > 0) t = t.substring(0, cut);
            else t = t.substring(0, 6);
        }
        return t.isEmpty() ? "平静的一天" : t;
    }

    private String pickUnownedItem() {
        // A uniform pick among pool items not held, or null when everything is held.
        String[] pool = { "防毒面具", "手电筒", "收音机", "斧头", "猎枪", "子弹", "杀虫剂", "口琴", "扑克牌", "跳棋", "挂锁", "皮包", "童子军手册", "医疗包", "地图" };
        ArrayList<String> unowned = new ArrayList<>();
        for (int i = 0; i < pool.length; i++) {
            String n = pool[i];
            if (getItemCount(n) <= 0) unowned.add(n);
        }
        return unowned.isEmpty() ? null : unowned.get(random.nextInt(unowned.size()));
    }

    private void applyOutingLoot(Person p) {
        // Turns loot lines into stock. "（+3 水）" adds 3 water and three to the loot count. "（+地图）"
        // adds one map. Unparseable counts add 0 units but still count at least one toward the
        // loot statistic.
        for (String it : p.outingPendingLoot) {
            String s = it.replace("（", "").replace("）", "").trim();
            if (!s.startsWith("+")) continue;
            s = s.substring(1).trim();
            int sp = s.indexOf(' ');
            if (sp > 0) {
                int cnt = parseIntSafe(s.substring(0, sp));
                String name = s.substring(sp + 1).trim();
                if (name.equals("水")) water += cnt;
                else if (name.equals("罐头")) food += cnt;
                else addItem(name, cnt);
                statOutingLoot += Math.max(1, cnt);
            } else {
                if (s.equals("水")) water += 1;
                else if (s.equals("罐头")) food += 1;
                else addItem(s, 1);
                statOutingLoot++;
            }
        }
    }

    private int getOutingBaseFailRate() {
		// Returns the base rate set by today's outside status, or 0 when the outing screen was not
		// opened today.
		return outingBaseFailRate;
    }

    private void pickOutingStatusForToday() {
		// Chosen once per day. Status 0 is forced while currentDay is within the difficulty limit
		// (10, 15 or 20) and it has been used fewer than twice; status 1 is forced once after that
		// limit. Otherwise the pick is random among statuses that fit the tracking state and the
		// success count. Example: with exactly three successes and no tracking, neither 2, 3 nor 5
		// qualify, so 2 is added as a fallback.
		if (outingStatusIndex >= 0) return;
		ArrayList<Integer> pool = new ArrayList<Integer>();
		int sick5Day = gameDifficulty.equals("小男孩") ? 10 : gameDifficulty.equals("胖子") ? 15 : 20;
		int cd = currentDay;
		if (cd <= sick5Day && status1Used < 2) pool.add(0);
		if (cd > sick5Day && status2Used < 1) pool.add(1);
		if (!outingTracked && outingSuccessCount < 3) pool.add(2);
		if (!outingTracked && outingSuccessCount > 3) pool.add(3);
		if (outingTracked && outingSuccessCount > 2) pool.add(4);
		if (!outingTracked && outingSuccessCount < 3) pool.add(5);
		if (pool.isEmpty()) pool.add(2);
		int fixed = -1;
		if (cd <= sick5Day && status1Used < 2) fixed = 0;
		else if (cd > sick5Day && status2Used < 1 && !pool.contains(0)) fixed = 1;
		if (fixed >= 0) outingStatusIndex = fixed;
		else outingStatusIndex = pool.get(random.nextInt(pool.size()));
		switch (outingStatusIndex) {
			case 0: // status1
				outingBaseFailRate = 40; outingReturnSickRate = 80; outingReturnInjuryRate = 0;
				status1Used++;
				break;
			case 1: // status2
				outingBaseFailRate = 30; outingReturnSickRate = 40; outingReturnInjuryRate = 0;
				status2Used++;
				break;
			case 2: // status3
				outingBaseFailRate = 30; outingReturnSickRate = 10; outingReturnInjuryRate = 10;
				break;
			case 3: // status4
				outingBaseFailRate = 50; outingReturnSickRate = 10; outingReturnInjuryRate = 10;
				break;
			case 4: // status5
				outingBaseFailRate = 70; outingReturnSickRate = 10; outingReturnInjuryRate = 20;
				break;
			case 5: // status6
				outingBaseFailRate = 35; outingReturnSickRate = 10; outingReturnInjuryRate = 10;
				break;
			default:
				outingBaseFailRate = 30;
				break;
		}
    }

    private String getTodayOutingStatusText() {
		// Text matching today's status index. Any other value shows the text of status 2.
		switch (outingStatusIndex) {
            case 0: return textManager.getOutsideStatus1();
            case 1: return textManager.getOutsideStatus2();
            case 2: return textManager.getOutsideStatus3();
            case 3: return textManager.getOutsideStatus4();
            case 4: return textManager.getOutsideStatus5();
            case 5: return textManager.getOutsideStatus6();
            default: return textManager.getOutsideStatus3();
        }
    }

    // ==================== 通用 ====================
    public void goBack() {
        // Steps back one level: carry screens to outing, person menu to status, diary tabs to the
        // diary menu with their row kept, diary or settings to the main screen. Edit mode is left
        // first. Other screens ignore back.
        if (preparingPhase) return;
        if (mainActivity != null) mainActivity.playSound("buttonsfx/in14.mp3", false);
        if (inEditMode) {
            inEditMode = false;
            speak("已退出调节");
            showSettingsScreen();
            return;
        }
        if (currentScreen.equals("carry_primary") || currentScreen.equals("carry_secondary")) {
            showOutingScreen();
            return;
        }
        if (currentScreen.equals("person_menu")) {
            showStatusScreen();
            return;
        }
        if (currentScreen.equals("status") || currentScreen.equals("outing") || currentScreen.equals("record") || currentScreen.equals("event") || currentScreen.equals("end")) {
            diaryFocusIndex = diaryTab + 1;
            showDiaryScreen();
            return;
        }
        if (currentScreen.equals("diary") || currentScreen.equals("settings")) {
            showSurvivalScreen(mainLayout);
            return;
        }
    }

    public void quitToMenu() {
        // Hands over to the activity.
        mainActivity.quitToMenu();
    }

    public String getCurrentScreen() { return currentScreen; }

    public boolean hasStatus(Person p, String status) {
        // The status list is a separate set of tags that only some paths update. The counters
        // remain what the status texts and deaths depend on.
        return p.status.contains(status);
    }

    public void addStatus(Person p, String status) {
        if (!p.status.contains(status)) p.status.add(status);
    }

    public void removeStatus(Person p, String status) {
        p.status.remove(status);
    }

    public void setInitialResources(float food, float water, HashMap<String, Integer> items, String role, String difficulty) {
        // Sets up a new run. Members are revived by role names that appear as keys of the start
        // kit, plus the player's role. The kit's other entries, except cans and water, become
        // items. Dog, robber and ending state is reset. Members at home start at hunger 1, thirst
        // 1 and weak 1, and day-1 records are built. Other fields, such as currentDay, are left
        // untouched, so on a later day this also draws events.
        this.food = food;
        this.water = water;
        this.playerRole = role;
        this.gameDifficulty = difficulty != null ? difficulty : "小男孩";

        for (Person p : persons.values()) p.alive = false;
        for (String name : items.keySet()) {
            if (isFamily(name)) {
                Person p = persons.get(name);
                if (p != null) p.alive = true;
            }
        }

        Person me = persons.get(role);
        if (me != null) me.alive = true;

        this.items.clear();
        this.itemList.clear();
        for (String name : items.keySet()) {
            if (!name.equals("罐头") && !name.equals("水") && !isFamily(name)) {
                this.items.put(name, items.get(name));
                this.itemList.add(name);
            }
        }

        // 重置所有状态
        deathRecordBuffer.clear();
        cureRecordBuffer.clear();
        dogStage = 0;
        dogLineActive = true;
        dogLastEventDay = -99;
        dogNoFeedStreak = 0;
        dogAwaitingReturn = false;
        dogReturnDay = -1;
        dogDailyLastDay = -99;
        dogStartFired = false;
        robberFired = false;
        dogGuarded = false;
        mutantGuarded = false;
        mutantDaughterGuard = 0;
        hadDog = false;
        hadDogEver = false;
        hadCat = false;
        triggeredEnding = null;
        endingDay = -1;
        gameOverMode = false;
        endingShown = false;
        endingEnterPending = false;

        // 在家的存活成员初始化饥饿、口渴和虚弱值
        for (Person p : persons.values()) {
            if (!p.alive || !p.atHome) continue;
            p.hungerLevel = 1;
            p.thirstLevel = 1;
            p.weakDays = 1;
        }

        buildTodayRecords();
        // 非第一天时触发当日事件
        if (currentDay > 1) {
            triggerDailyEvents();
        }

        // The day-1 summary is written only once, even if this method runs again on day 1.
        if (currentDay == 1 && daySummary.isEmpty()) {
            recordDaySummary();
        }
    }

    /**
     * A separate runnable form of the cough sequence: it raises preparingSoundCount on start, and
     * its completion callback lowers it and checks whether preparation can end.
     */
    private class PrepareCoughSoundRunnable implements Runnable {
        private final String sound;

        public PrepareCoughSoundRunnable(String sound) {
            this.sound = sound;
        }

        @Override
        public void run() {
            // 声音开始
            preparingSoundCount++;
            mainActivity.playPrepareCoughSound(this.sound, new CoughDoneRunnable());
        }

        // 内部类：声音结束后的回调
        private class CoughDoneRunnable implements Runnable {
            @Override
            public void run() {
                // 声音结束，计数减一
                preparingSoundCount--;
                checkPreparationDone();
            }
        }
    }
    /**
     * Plays the clip with no completion callback, so it does not hold up the end of preparation.
     */
    private class PrepareGghSoundRunnable implements Runnable {
        private final String ggh;

        public PrepareGghSoundRunnable(String ggh) {
            this.ggh = ggh;
        }

        @Override
        public void run() {
            // 不需要结束回调，故直接传 null
            mainActivity.playPrepareGghSound(this.ggh, null);
        }
    }

    /**
     * Runnable for the 8-second forced end of preparation.
     */
    private class FinishPreparationRunnable implements Runnable {
        @Override
        public void run() {
            // 强制结束准备阶段
            forceFinishPreparation();
        }
    }

    // 内部类：时间到，准备阶段“最小时长”已过
    private class MinTimeElapsedRunnable implements Runnable {
        /**
         * Runnable for the minimum display time. It marks the time as passed and then checks
         * whether preparation can end.
         */
        @Override
        public void run() {
            // 标记最小时间已过
            preparingMinTimeElapsed = true;
            checkPreparationDone();
        }
    }

    /**
     * Speaks the given text as important speech.
     */
    private class SpeakImportantRunnable implements Runnable {
        private String speakRw;
        public SpeakImportantRunnable(String speakRw) {
            this.speakRw = speakRw;
        }
        @Override
        public void run() {
            mainActivity.speakImportant(speakRw);
        }
    }

    /**
     * Runnable that opens the ending statistics screen.
     */
    private class ShowEndingRunnable implements Runnable {
        @Override
        public void run() {
            showEndingScreen();
        }
    }

    /**
     * Reads the current day title aloud using the currentDay value at the time it runs.
     */
    private class DayAnnouncer implements Runnable {
        @Override
        public void run() {
            String dayWord = "第 " + currentDay + " 天";
            mainActivity.speakNormal(dayWord); // <-- 使用 mainActivity
        }
    }

}
