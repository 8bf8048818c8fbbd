package com.e123;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class SurvivalManager
{
    // 家庭成员数据类
	public class Person {
        public boolean alive;
        public boolean atHome;
        public boolean ateNow;
        public boolean drunkNow;
        public boolean hasDrunk;
        public boolean hasEaten;
        public boolean isOut;
        public ArrayList<String> status;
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

    // 事件数据类
    public class EventData {
        public String id;
        public String buttonLabel;
        public String title;
        public String trigger;
        public String type;
        public String soundFile;
        public String[] descriptions;
        public ArrayList<EventOption> options = new ArrayList<EventOption>();
        /**
         * The value -1 means no description, option or outcome has been chosen yet.
         */
        public int descIndex = -1;
        public int selectedOption = -1;
        public int outcomeIndex = -1;
        public boolean confirmed = false;
        public String effect;
        public int consume;
        public String requireItem;
        public String[] yesEndings;
        public String[] noEndings;
        public int minDay = 1;
        public int maxTimes = 1;
        /**
         * This tells an explicit maxTimes of 1 apart from the default of 1.
         */
        public boolean maxTimesSet = false;
        public int timesFired = 0;
    }

    public class EventOption {
        public String label;
        public String effect;
        public int consume;
        public String requireItem;
        public String[] endings;
    }

    // 准备阶段播放白天音效，播放结束后检查准备是否完成
    class PrepareDaySoundTask implements Runnable {
        @Override
        public void run() {
            // The count goes up before playback starts and down only in the callback.
            // checkPreparationDone therefore sees this sound as still running until it ends.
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
        // Values within 0.001 of a whole number print without decimals, so 3.0004 gives "3" while
        // 2.5 gives "2.50". Locale.US keeps the decimal point as '.' whatever the device language,
        // so the '|'-separated record always parses the same way.
        if (Math.abs(v - Math.round(v)) < 0.001f) {
            return String.valueOf(Math.round(v));
        }
        return String.format(Locale.US, "%.2f", v);
    }

    // 构建统计汇总字符串，各字段以 | 分隔
	public String buildRecordSummary() {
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
				// An absent member still writes twelve zeros, so the positions of the later
				// members do not shift.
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

    private MainActivity mainActivity;
    private TextManager textManager;
    private LinearLayout mainLayout;
    private Random random = new Random();

    // 资源
    private float food = 0, water = 0;
    
    private HashMap<String, Integer> items = new HashMap<>();
    private ArrayList<String> itemList = new ArrayList<>();

    // 家庭成员（四人：爸爸、妈妈、儿子、女儿）
    private HashMap<String, Person> persons = new HashMap<>();
    private String playerRole = "";
    private String gameDifficulty = ""; // 游戏难度
    private int currentDay = 1;
    private String currentScreen = "survival";
    private int diaryTab = 0;
    private int diaryFocusIndex = 0;
    private boolean inEditMode = false;
    private boolean preparingPhase = false;
    private boolean preparingMinTimeElapsed = false;
    private int preparingSoundCount = 0; // 正在播放的准备音效数量

    private ArrayList<String> deathRecordBuffer = new ArrayList<String>();
    private ArrayList<String> cureRecordBuffer = new ArrayList<String>();
    
    private ArrayList<EventData> todayEvents = new ArrayList<EventData>();
	private boolean daughterMutant = false; // 女儿是否变异

    // 出门相关
    private int outingSuccessCount = 0;
    private boolean outingTracked = false;
    private int outingStatusIndex = -1;
    private int outingBaseFailRate = 0;
    private int outingReturnSickRate = 0;
    private int outingReturnInjuryRate = 0;
    private int status1Used = 0;
    private int status2Used = 0;
    private boolean dogGuarded = false;
    private boolean mutantGuarded = false;
    private int mutantDaughterGuard = 0;
    private String triggeredEnding = null;
    private int endingDay = -1;
    private boolean gameOverMode = false;
    private boolean endingShown = false;
    private boolean endingEnterPending = false;

    // 统计用计数器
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
	private boolean hadDogEver = false; // 本局是否有过狗

    // 流浪狗相关
    private int dogStage = 0;
    private boolean dogLineActive = true;
    /**
     * Starting at -99 puts the last event day far below any real day.
     */
    private int dogLastEventDay = -99;
    private int dogNoFeedStreak = 0;
    private boolean dogAwaitingReturn = false;
    private int dogReturnDay = -1;
    private int dogDailyLastDay = -99;
    
    private boolean robberFired = false;
    private boolean dogStartFired = false;

    // 每天发生什么（每日一句）
    private ArrayList<String> daySummary = new ArrayList<>();

    private TextView makeLine(String s) {
        TextView tv = new TextView(mainActivity);
        tv.setText(s);
        tv.setTextSize(18);
        tv.setTextColor(0xFFFFFFFF);
        tv.setPadding(16, 8, 16, 8);
        return tv;
    }

    /**
     * Counts only onsets. A counter rises on the first day a condition holds, not on every day it
     * lasts. The last* flags carry the previous state. Dead members are skipped, so their flags
     * stay frozen.
     */
    private void countStatusStats() {
        for (Person p : persons.values()) {
            if (!p.alive) continue;

            // The bands do not overlap. Thirst is level 2–3 and dehydration is 4 or more. Hunger
            // is 5–7 and starving is 8 or more. Unwell is 1–4 and sick is 5 or more.
            boolean thirstNow = p.thirstLevel >= 2 && p.thirstLevel < 4;
            boolean dehydrateNow = p.thirstLevel >= 4;
            boolean hungerNow = p.hungerLevel >= 5 && p.hungerLevel < 8;
            boolean starveNow = p.hungerLevel >= 8;
            boolean unwellNow = p.sickLevel >= 1 && p.sickLevel < 5;
            boolean sickNow = p.sickLevel >= 5;
            boolean injuryNow = p.injuryDays > 0;
            boolean painNow = p.painDays > 0;
            // Crazy is not counted while insane is active, so one spell is never counted as both.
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
        String s;
        // The priority is a triggered ending, then the day-1 intro, then the first event with a
        // non-empty title, then a default line.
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
        if (t == null) return "平静的一天";
        t = t.trim();
        // A trailing "事件" is dropped, then anything up to the first '-', unless the '-' is the
        // last character.
        if (t.endsWith("事件")) t = t.substring(0, t.length() - 2);
        int ix = t.indexOf('-');
        if (ix >= 0 && ix < t.length() - 1) t = t.substring(ix + 1);
        // Titles are cut to at most 6 characters. The cut ends at the first stop character among
        // the first six. A stop character at index 0 is ignored, and the plain 6-character cut is
        // used instead.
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
        String[] pool = { "防毒面具", "手电筒", "收音机", "斧头", "猎枪", "子弹", "杀虫剂", "口琴", "扑克牌", "跳棋", "挂锁", "皮包", "童子军手册", "医疗包", "地图" };
        java.util.ArrayList<String> unowned = new java.util.ArrayList<>();
        for (int i = 0; i < pool.length; i++) {
            String n = pool[i];
            if (getItemCount(n) <= 0) unowned.add(n);
        }
        // Returns null when every pool item is already owned, so callers must handle null.
        return unowned.isEmpty() ? null : unowned.get(random.nextInt(unowned.size()));
    }

    private void applyOutingLoot(Person p) {
        // Only entries that begin with '+' after full-width brackets are stripped are applied. The
        // form is "+N name" or "+name", and a bare name means one.
        for (String it : p.outingPendingLoot) {
            String s = it.replace("（", "").replace("）", "").trim();
            if (!s.startsWith("+")) continue;
            s = s.substring(1).trim();
            int sp = s.indexOf(' ');
            if (sp > 0) {
                int cnt = parseIntSafe(s.substring(0, sp));
                String name = s.substring(sp + 1).trim();
                // Water and canned food go into the float resources, not the item map.
                if (name.equals("水")) water += cnt;
                else if (name.equals("罐头")) food += cnt;
                else addItem(name, cnt);
                // Each "+N" entry adds at least one to the loot stat, even when the parsed count
                // is 0 or less.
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
		return outingBaseFailRate;
    }

    private void pickOutingStatusForToday() {
		// Once a status is picked, repeat calls return early. The day's status and its three rates
		// stay fixed.
		if (outingStatusIndex >= 0) return;
		java.util.ArrayList<Integer> pool = new java.util.ArrayList<Integer>();
		// The threshold day is 10 on 小男孩, 15 on 胖子 and 20 on any other difficulty.
		int sick5Day = gameDifficulty.equals("小男孩") ? 10 : gameDifficulty.equals("胖子") ? 15 : 20;
		int cd = currentDay;
		if (cd <= sick5Day && status1Used < 2) pool.add(new Integer(0));
		if (cd > sick5Day && status2Used < 1) pool.add(new Integer(1));
		if (!outingTracked && outingSuccessCount < 3) pool.add(new Integer(2));
		if (!outingTracked && outingSuccessCount > 3) pool.add(new Integer(3));
		if (outingTracked && outingSuccessCount > 2) pool.add(new Integer(4));
		if (!outingTracked && outingSuccessCount < 3) pool.add(new Integer(5));
		// The pool can be empty here, for example when not tracked and outingSuccessCount is
		// exactly 3. Status 2 is the fallback.
		if (pool.isEmpty()) pool.add(new Integer(2));
		int fixed = -1;
		// Status 0 is forced while the day is at or before the threshold and it has been used
		// fewer than two times. After the threshold, status 1 is forced once. Only when neither
		// applies is the status drawn at random from the pool.
		if (cd <= sick5Day && status1Used < 2) fixed = 0;
		else if (cd > sick5Day && status2Used < 1 && !pool.contains(new Integer(0))) fixed = 1;
		if (fixed >= 0) outingStatusIndex = fixed;
		else outingStatusIndex = pool.get(random.nextInt(pool.size())).intValue();
		// The rates are percentages. Statuses 0 and 1 also count their uses, which caps them at
		// two and one.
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
        // Back is ignored during preparation. Edit mode is checked before the screen, so leaving
        // it always returns to settings.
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
            // The diary focus is set to the tab index plus one before the diary is shown.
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
        mainActivity.quitToMenu();
    }

    public String getCurrentScreen() { return currentScreen; }

    public boolean hasStatus(Person p, String status) {
        return p.status.contains(status);
    }

    public void addStatus(Person p, String status) {
        // Duplicates are never added, so the single remove in removeStatus clears a status fully.
        if (!p.status.contains(status)) p.status.add(status);
    }

    public void removeStatus(Person p, String status) {
        p.status.remove(status);
    }

    public void setInitialResources(float food, float water, HashMap<String, Integer> items, String role, String difficulty) {
        this.food = food;
        this.water = water;
        this.playerRole = role;
        // A null difficulty falls back to 小男孩.
        this.gameDifficulty = difficulty != null ? difficulty : "小男孩";

        // Family members are alive only if their name is a key in the items map. The player's role
        // is then forced alive even if it is absent.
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
            // Canned food, water and family names are kept out of the item copy. They are held in
            // food, water and persons instead.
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

        // The resets above must come first, so today's records and events are built from a clean
        // state.
        buildTodayRecords();
        // 非第一天时触发当日事件
        if (currentDay > 1) {
            triggerDailyEvents();
        }

        // The day-1 summary is added only when no summary exists yet, which keeps repeat setup
        // calls from duplicating it.
        if (currentDay == 1 && daySummary.isEmpty()) {
            recordDaySummary();
        }
    }
}
