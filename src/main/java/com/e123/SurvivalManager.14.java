package com.e123;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class SurvivalManager{
    private Random random = new Random();
    private int currentDay = 1;
    private float food = 0;
    private float water = 0;
    private HashMap<String, Person> persons = new HashMap<>();
    private ArrayList<String> todayRecords = new ArrayList<>();
    private ArrayList<String> deathRecordBuffer = new ArrayList<>();
    private ArrayList<EventData> todayEvents = new ArrayList<>();
    private boolean banditAtDoor = false;
    /**
     * -99 keeps the first day-gap check from blocking.
     */
    private int banditLastHomeEventDay = -99;
    private int banditCapturedCount = 0;
    private int banditFightDelay = 0;
    private int harmonicaUsed = 0;
    private boolean banditEndingTriggered = false;
    private boolean dogGuarded = false;
    private boolean mutantGuarded = false;
    private int mutantDaughterGuard = 0;
    private int statDefendWin = 0;
    private int statDefendLose = 0;
    private boolean hadDog = false;
    private boolean hadDogEver = false;
    private int dogStage = 0;
    private boolean dogLineActive = true;
    private int dogLastEventDay = -99;
    private int dogNoFeedStreak = 0;
    private boolean dogAwaitingReturn = false;
    private int dogReturnDay = -1;
    private int dogDailyLastDay = -99;
    private boolean dogStartFired = false;
    private ArrayList<String> capturedNames = new ArrayList<>();
    private TextManager textManager;

    /** 每日可触发事件数据 */
    public class EventData {
        public String id;        // 事件ID
        public String title;     // 事件标题
        public String type;      // 类型：single / yesno
        public String trigger;   // 触发条件表达式
        public String effect;    // 效果字符串
        public String[] descriptions; // 描述库
        public String[] yesEndings;   // YESNO时的是结局文本
        public String[] noEndings;    // YESNO时的否结局文本
        public ArrayList<SurvivalManager.EventOption> options = new ArrayList<SurvivalManager.EventOption>(); // 单选选项
        public int descIndex = -1; // 选中的描述索引
        public String buttonLabel;    // YESNO按钮文本
        public String requireItem;    // YESNO所需道具名
        public int consume;           // YESNO消耗道具数量
        public String soundFile;      // 音效
        
        // 用于控制事件频率
        public int minDay = 1;        // 最少要在第几天之后才能触发(包含)
        public int maxTimes = 1;      // 可触发次数（仅当maxTimesSet=true生效）
        public boolean maxTimesSet = false; // 是否设置过maxTimes
        public int timesFired = 0;    // 已触发次数
        
        // 事件触发后的选择记录（单选/双选）
        public int selectedOption = -1;      // 选择的选项索引（-1=未选）
        public int outcomeIndex = -1;        // YESNO选择结果（0=否, 1=是, -1=未选）
        public boolean confirmed = false;    // 该事件是否已确认（决定后不可再改）

    }

    /** 事件选项 */
    public class EventOption {
        public String label;          // 按钮文本
        public String requireItem;    // 需要的道具
        public int consume;           // 消耗道具数量
        public String effect;         // 效果字符串
        public String[] endings;      // 对应结局
    }
    
    private void banditHomeEvent() {
        if (banditAtDoor && !banditEndingTriggered) {
            // While a post-win delay is pending, each call only counts it down.
            if (banditFightDelay > 0) { banditFightDelay--; return; }
            // A home event happens at most once every 4 days. The -99 start value lets the first
            // one fire at once.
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
            // The number in each effect string and the row order must match the optIndex branches
            // in applyBdEffect: 0 harmonica, 1 lock, 2 axe, 3 shotgun, 4 none.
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
        if (effect.equals("BD_FIGHT")) {
            // BD_FIGHT uses its own index mapping: 2 is "不管", 0 is the shotgun, and any other
            // value is the axe.
            if (optIndex == 2) { // 不管
                todayRecords.add(textManager.bdFightIgnore());
                return;
            }
            boolean useGun = (optIndex == 0);
            // The weapon is removed only if held, but the fight roll happens whether or not it
            // was.
            if (useGun) { if (getItemCount("猎枪") > 0) removeItem("猎枪", 1); }
            else { if (getItemCount("斧头") > 0) removeItem("斧头", 1); }
            int roll = random.nextInt(100);
            if (roll < 50) {
                // 胜利
                banditFightDelay = 4;
                banditLastHomeEventDay = currentDay;
                statDefendWin++;
                if (banditCapturedCount > 0) {
                    com.e123.SurvivalManager.Person c = anyCapturedPerson();
                    // The capture counter drops only when a captured person is actually found.
                    // That person is brought back alive and at home.
                    if (c != null) { c.alive = true; c.atHome = true; c.isOut = false; banditCapturedCount--; todayRecords.add(textManager.bdRescueByRole(c.name)); }
                    else { todayRecords.add(textManager.bdFightWin()); }
                } else {
                    todayRecords.add(textManager.bdFightWin());
                }
            } else {
                // 失败
                statDefendLose++;
                int pick = random.nextInt(3);
                // Each loss outcome has a 1-in-3 chance. A hurt result adds no record when
                // ixHomeRand returns null.
                if (pick == 0) { com.e123.SurvivalManager.Person hurt = ixHomeRand(); if (hurt != null) { hurt.injuryDays = 1; todayRecords.add(textManager.bdFightFailHurt()); } }
                else if (pick == 1) { addRandomItemOnce(); todayRecords.add(textManager.bdFightFailLoot()); }
                else { todayRecords.add(textManager.bdFightFailNone()); }
            }
            return;
        }
        if (effect.equals("BD_HOME")) {
            boolean consumed = false;
            // 女儿守护：抵挡若干次后女儿死亡
			if (optIndex == 4) {
                // When "不管" is chosen, guards are tried in a fixed order: the daughter counter,
                // then the one-shot mutant guard, then the dog. Each guard absorbs one visit and
                // counts as a defence win. When the daughter counter reaches 0, she dies on that
                // same visit.
                if (mutantDaughterGuard > 0) { statDefendWin++; mutantDaughterGuard--; if (mutantDaughterGuard == 0) { com.e123.SurvivalManager.Person c = persons.get("女儿"); if (c != null && c.alive) { c.alive = false; c.atHome = false; deathRecordBuffer.add(textManager.getEventDeathText("女儿")); } todayRecords.add(textManager.bdMutantDaughterDie()); } else { todayRecords.add(textManager.bdMutantDaughterGuard()); } return; }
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
                // On an unguarded visit, there is a 50% chance of the bandit ending. Otherwise one
                // person at home is taken, recorded as a death, and counted as captured.
                // banditAtDoor stays true, so the visits go on.
                if (random.nextInt(100) < 50) { triggerEnding("BANDIT"); }
				else { com.e123.SurvivalManager.Person c = ixHomeRand(); if (c != null) { c.alive = false; c.atHome = false; c.isOut = false; deathRecordBuffer.add(textManager.getEventDeathText(c.name)); banditCapturedCount++; capturedNames.add(c.name); todayRecords.add(textManager.bdCaptureByRole(c.name)); } banditAtDoor = true; }
                return;
            }
            if (optIndex == 0) {
                // The first harmonica use keeps the item. Every use from the second on removes
                // one, because harmonicaUsed is never reset in this class, so a harmonica picked
                // up later is lost on its first use.
                if (getItemCount("口琴") > 0) { consumed = true; harmonicaUsed++; if (harmonicaUsed >= 2) { removeItem("口琴", 1); todayRecords.add(textManager.bdHarmonicaNoise()); } else { todayRecords.add(textManager.bdHarmonicaNice()); } }
            } else if (optIndex == 1) { if (getItemCount("挂锁") > 0) { removeItem("挂锁", 1); consumed = true; todayRecords.add(textManager.bdLock()); } }
            else if (optIndex == 2) { if (getItemCount("斧头") > 0) { removeItem("斧头", 1); consumed = true; todayRecords.add(textManager.bdAxe()); } }
            else if (optIndex == 3) { if (getItemCount("子弹") > 0) { removeItem("子弹", 1); consumed = true; todayRecords.add(textManager.bdShotgun()); } else if (getItemCount("猎枪") > 0) { removeItem("猎枪", 1); consumed = true; todayRecords.add(textManager.bdShotgunNoAmmo()); } }
            // 没有可用道具时按“不管”处理
            if (!consumed) { applyBdEffect("BD_HOME", 4); } else { statDefendWin++; }
            return;
        }
    }
    
    /**
     * Each opts row is {label, effect, requireItem}. descs must not be empty, because
     * Random.nextInt(0) throws IllegalArgumentException.
     */
    private EventData buildEvent(String id, String title, String[] descs, String[][] opts) {
        EventData ev = new EventData();
        ev.id = id; ev.title = title; ev.type = "single"; ev.trigger = ""; ev.descriptions = descs; ev.yesEndings = new String[0]; ev.soundFile = "";
        for (String[] o : opts) { EventOption op = new EventOption(); op.label = o[0]; op.effect = o[1]; op.requireItem = o[2]; op.consume = 0; ev.options.add(op); }
        ev.descIndex = random.nextInt(descs.length);
        ev.selectedOption = -1; ev.confirmed = false; ev.outcomeIndex = -1;
        return ev;
    }
    
    private void addToday(EventData ev) {
        if (ev == null) return;
        // EventData does not override equals, so this only blocks adding the same instance twice.
        // Two separately built events with the same id are both kept.
        if (todayEvents.contains(ev)) return;
        todayEvents.add(ev);
    }
    
    // 狗事件：与土匪线分离
    private void triggerDogEvents() {
        if (!dogLineActive) return;
        if (dogStage == 0) return;
        if (dogAwaitingReturn) {
            // On the return day, the result is settled once. dogDailyLastDay is set so the next
            // DG_OUT or DG_EAT waits 2 more days.
            if (currentDay >= dogReturnDay) { dogAwaitingReturn = false; dogReturnDay = -1; dogDailyLastDay = currentDay; settleDogReturn(); }
            return;
        }
        if (dogStage >= 1 && dogStage <= 3) {
            // Stages 1 to 3 each offer one event, with at least 3 days between them.
            if (currentDay - dogLastEventDay < 3) return;
            if (dogStage == 1) { addToday(buildEvent("DG_FEED", "喂狗", new String[]{ textManager.dogFeed1(), textManager.dogFeed2(), textManager.dogFeed3() }, new String[][]{ {"喂食", "dog:DG_FEED:1", "罐头"}, {"不喂食", "dog:DG_FEED:0", ""} })); dogLastEventDay = currentDay; return; }
            if (dogStage == 2) { addToday(buildEvent("DG_FOLLOW", "狗跟随", new String[]{ textManager.dogFollow1(), textManager.dogFollow2(), textManager.dogFollow3() }, new String[][]{ {"带地图", "dog:DG_FOLLOW:1", "地图"}, {"带猎枪", "dog:DG_FOLLOW:2", "猎枪"}, {"带斧头", "dog:DG_FOLLOW:3", "斧头"}, {"不带装备", "dog:DG_FOLLOW:0", ""} })); dogLastEventDay = currentDay; return; }
            if (dogStage == 3) { addToday(buildEvent("DG_SAVE", "救狗", new String[]{ textManager.dogSave1(), textManager.dogSave2(), textManager.dogSave3() }, new String[][]{ {"使用医疗包", "dog:DG_SAVE:1", "医疗包"}, {"不救", "dog:DG_SAVE:0", ""} })); dogLastEventDay = currentDay; return; }
        }
        if (dogStage == 5) {
            // 外出事件：有狗且每2天1次
            if (getItemCount("狗") <= 0) return;
            // DG_OUT and maybeDogEatCanEvent share dogDailyLastDay. Whichever runs first on a
            // given day pushes the other back at least 2 days.
            if (currentDay - dogDailyLastDay < 2) return;
            addToday(buildEvent("DG_OUT", "狗出门", new String[]{ textManager.dogOut1(), textManager.dogOut2(), textManager.dogOut3(), textManager.dogOut4(), textManager.dogOut5() }, new String[][]{ {"让它出去", "dog:DG_OUT:1", ""}, {"不让它出去", "dog:DG_OUT:0", ""} }));
            dogDailyLastDay = currentDay;
            return;
        }
    }
    
    private void triggerDogStart() {
        if (!dogLineActive) return;
        if (dogStage != 0) return;                 // 仅当未激活狗线时触发发现事件
        if (dogStartFired) return;                 // 已触发过，不再触发
        // DG_SEE fires only once per game, no earlier than day 10, and only while the dog line is
        // still open and unstarted.
        if (currentDay < 10) return;               // 最早从第 10 天开始
        dogStartFired = true;
        addToday(buildEvent("DG_SEE", "黑暗中生物", new String[]{ textManager.dogSee1(), textManager.dogSee2(), textManager.dogSee3() }, new String[][]{ {"使用手电筒", "dog:DG_SEE:1", "手电筒"}, {"使用猎枪", "dog:DG_SEE:2", "猎枪"}, {"使用杀虫剂", "dog:DG_SEE:3", "杀虫剂"}, {"不管", "dog:DG_SEE:0", ""} }));
        dogLastEventDay = currentDay;
    }
    
    // 狗吃罐头事件：狗入室后每2天1次
    private void maybeDogEatCanEvent() {
        if (!dogLineActive) return;
        if (dogStage != 5) return;                 // 仅狗入室后生效
        if (getItemCount("狗") <= 0) return;
        if (currentDay - dogDailyLastDay < 2) return; // 双日触发
        addToday(buildEvent("DG_EAT", "狗吃罐头", new String[]{ textManager.dogEatCan1(), textManager.dogEatCan2() }, new String[][]{ {"给罐头", "dog:DG_EAT:1", "罐头"}, {"不给", "dog:DG_EAT:0", ""} }));
        dogDailyLastDay = currentDay;
    }
    
    private void settleDogReturn() {
        todayRecords.add(textManager.getDogName() + "回来了。");
        int roll = random.nextInt(100);
        // Chance per return: 60% nothing. Otherwise 70% supplies, split 60/40 water/food (16.8%
        // water, 11.2% food overall), or 30% an item, split 40/20/20/20 (4.8% bullets, 2.4% each
        // of the others).
        if (roll >= 60) { todayRecords.add(textManager.dogBack1()); return; }
        int t = random.nextInt(100);
        if (t < 70) { if (random.nextInt(100) < 60) { water += 1; todayRecords.add("（+1 水）"); todayRecords.add(textManager.dogBack7()); } else { food += 1; todayRecords.add("（+1 罐头）"); todayRecords.add(textManager.dogBack6()); } }
        else {
            t = random.nextInt(100);
            // An item is added only when none is held, but the found text is recorded either way.
            if (t < 40) { if (getItemCount("子弹") <= 0) addItem("子弹", 1); todayRecords.add(textManager.dogBack5()); }
            else if (t < 60) { if (getItemCount("防毒面具") <= 0) addItem("防毒面具", 1); todayRecords.add(textManager.dogBack4()); }
            else if (t < 80) { if (getItemCount("手电筒") <= 0) addItem("手电筒", 1); todayRecords.add(textManager.dogBack3()); }
            else { if (getItemCount("医疗包") <= 0) addItem("医疗包", 1); todayRecords.add(textManager.dogBack2()); }
        }
    }
    
    private void applyDogEffect(String effect, int optIndex, int eventIdIndex) {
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
                 // 40% chance: everyone alive and at home gains one crazy day.
                 if (random.nextInt(100) < 40) { for (com.e123.SurvivalManager.Person p : persons.values()) { if (p.alive && p.atHome) p.crazyDays++; } todayRecords.add("（黑暗中的东西让我们发了疯）"); }
                 dogLineActive = false; dogStage = 0;
            }
            return;
        }
        if (effect.equals("DG_FEED")) {
            if (optIndex == 1) { removeItem("罐头", 1); todayRecords.add(textManager.dogFeedYes()); dogStage = 2; dogLastEventDay = currentDay; }
            else { todayRecords.add(textManager.dogFeedNo()); if (random.nextInt(100) < 30) { for (com.e123.SurvivalManager.Person p : persons.values()) { if (p.alive && p.atHome) p.crazyDays++; } todayRecords.add("（失去了狗朋友，我们发了疯）"); } dogLineActive = false; dogStage = 0; }
            return;
        }
        if (effect.equals("DG_FOLLOW")) {
            // The map route yields cans only with the scout handbook, but it moves to the rescue
            // stage either way.
            if (optIndex == 1) { if (getItemCount("童子军手册") > 0) { food += 3; todayRecords.add("（+3 罐头）"); } else { todayRecords.add("（没有《童子军手册》，没能找到罐头）"); } todayRecords.add(textManager.dogFollowMap()); dogStage = 3; dogLastEventDay = currentDay; }
            else if (optIndex == 2) { removeItem("猎枪", 1); todayRecords.add(textManager.dogFollowGun1()); todayRecords.add(textManager.dogFollowGun2()); randomOneInjured(1); dogLineActive = false; dogStage = 0; }
            else if (optIndex == 3) { water += 4; todayRecords.add("（+4 水）"); todayRecords.add(textManager.dogFollowAxe()); dogStage = 3; dogLastEventDay = currentDay; }
            else { dogLineActive = false; dogStage = 0; }
            return;
        }
        if (effect.equals("DG_SAVE")) {
            // Saving the dog puts it in the house (stage 5), arms its one-time bandit guard,
            // clears the no-feed streak, and cures everyone at home. Setting dogDailyLastDay
            // delays the first out/eat event by 2 days.
            if (optIndex == 1) { removeItem("医疗包", 1); todayRecords.add(textManager.dogSaveYes()); addItem("狗", 1); hadDog = true; hadDogEver = true; dogGuarded = true; dogStage = 5; dogLineActive = true; dogNoFeedStreak = 0; dogDailyLastDay = currentDay; cureAllCrazyNoText(); todayRecords.add(textManager.dogEnterHome()); }
            else { todayRecords.add(textManager.dogSaveNo()); dogLineActive = false; dogStage = 0; }
            return;
        }
        if (effect.equals("DG_OUT")) {
            // The dog returns 2 days later. Declining also sets dogDailyLastDay, so the offer
            // waits 2 more days.
            if (optIndex == 1) { dogAwaitingReturn = true; dogReturnDay = currentDay + 2; dogDailyLastDay = currentDay; todayRecords.add("（" + textManager.getDogName() + "出门了）"); }
            else { dogDailyLastDay = currentDay; }
            return;
        }
        if (effect.equals("DG_EAT")) {
            if (optIndex == 1) { removeItem("罐头", 1); todayRecords.add(textManager.dogEatCanYes()); dogNoFeedStreak = 0; }
            else {
                dogNoFeedStreak++;
                if (dogNoFeedStreak == 1) { todayRecords.add(textManager.dogNoFeedWarn()); }
                else {
                    // The harmonica stands in for one missed meal. Setting the streak back to 1
                    // means the very next refusal repeats this check. With no harmonica, the dog
                    // leaves and the dog line ends.
                    if (getItemCount("口琴") > 0) { removeItem("口琴", 1); todayRecords.add(textManager.dogEatHarmonica()); dogNoFeedStreak = 1; }
                    else { todayRecords.add(textManager.dogLeave()); dogLineActive = false; dogStage = 0; dogGuarded = false; hadDog = false; if (getItemCount("狗") > 0) removeItem("狗", 1); }
                }
            }
            return;
        }
    }
    
    private void cureAllCrazyNoText() {
        for (com.e123.SurvivalManager.Person p : persons.values()) {
            if (p.alive && p.atHome) {
                p.crazyDays = 0; p.insaneDays = 0; removeStatus(p, "疯狂"); removeStatus(p, "精神失常");
            }
        }
    }
}
