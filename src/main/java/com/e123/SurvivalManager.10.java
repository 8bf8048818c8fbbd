package com.e123;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Runs the survival loop. nextDay advances one day, settles each person at home, checks deaths,
 * then rolls the day's events. The order of these steps decides which state each later step sees.
 */
public class SurvivalManager {
    private TextManager textManager;
    private Random random = new Random();

    // ---- 游戏状态 ----
    private int currentDay = 1;
    private float food = 0;
    private float water = 0;

    private int delayedRewardDays = 0;

    private HashMap<String, Person> persons = new HashMap<>();
    private ArrayList<String> todayRecords = new ArrayList<>();
    private ArrayList<String> deathRecordBuffer = new ArrayList<>();
    private ArrayList<String> cureRecordBuffer = new ArrayList<>();
    private ArrayList<EventData> todayEvents = new ArrayList<>();
    private ArrayList<EventData> yesterdayEvents = new ArrayList<>();

    private boolean todayNoSick = false;
    private boolean nextOutingMustReturn = false;
    private boolean radiationMapReturn = false;

    private int occupyTriggerDay = -1;

    private boolean mutantChatPending = false;
    private boolean daughterMutant = false;

    private boolean stoneBought = false;
    private int stoneRewardDays = 0;

    // 出征系统
    private boolean outingUnlocked = false;
    private boolean pendingUnlockOuting = false;
    private int outingSuccessCount = 0;
    private boolean outingTracked = false;
    private int outingSickRate = 0;
    private int outingInjuryRate = 0;
    private int outingStatusIndex = -1;
    private int outingBaseFailRate = 0;
    private int outingReturnSickRate = 0;
    private int outingReturnInjuryRate = 0;

    private int banditTrackProb = 40;
    private int banditSpawnDay = -1;
    private boolean banditAtDoor = false;
    private int banditLastHomeEventDay = -99;
    private boolean banditPhase2 = false;
    private boolean banditEndingTriggered = false;

    private String triggeredEnding = null;
    private boolean endingShown = false;

    private MainActivity mainActivity = null;

    /**
     * This is a non-static inner class, so every instance is bound to one SurvivalManager.
     */
    public class EventData {
        public String id, title, type;
        public int minDay = 1;
        public int maxTimes = 1;
        public boolean maxTimesSet = false;
        public int timesFired = 0;
        public String[] descriptions;
        public int descIndex = -1;
        public ArrayList<EventOption> options;
        public int selectedOption = -1;
        public int outcomeIndex = -1;
        public boolean confirmed = false;
        public String trigger;
        public String soundFile;
        public String[] yesEndings;
        public String[] noEndings;
        public String buttonLabel;
        public String effect;
        public String requireItem;
        public int consume;
        public EventData() { this.options = new ArrayList<EventOption>(); }
    }

    private void nextDay() {
        // If an ending is set but not yet shown, the game-over screen is shown and the day does
        // not advance.
        if (triggeredEnding != null && !endingShown) {
            showGameOverPrep();
            return;
        }
        currentDay++;

        if (occupyTriggerDay > 0 && currentDay >= occupyTriggerDay && triggeredEnding == null) {
            // The trigger day is reset first so this ending fires only once. Anyone still out when
            // it fires dies.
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

        // The buffers are cleared before dispatch and returns, so their records go into today's
        // fresh lists.
        deathRecordBuffer.clear();
        cureRecordBuffer.clear();
        todayRecords.clear();
        mutantChatPending = false;

        // Dispatch runs before returns. The return day is at least 5 days ahead, so a person sent
        // out today cannot come back today.
        resolveOutingDispatch();
        processOutingReturns();

        // Today's list becomes yesterday's before it is processed, and a new list is made so the
        // two never share entries.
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

        todayNoSick = false;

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
            // Below level 5 the sound flag is cleared, so the sound can play again the next time
            // the person reaches level 5.
            if (p.sickLevel < 5) p.sickSoundPlayed = false;

            // 妖化女儿：口渴与各类伤病状态全部清零，只结算饥饿
            if (p.name.equals("女儿") && daughterMutant) {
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
                    // Eating lowers hunger by 5, with a floor of 1. For example, 8 becomes 3 and
                    // the cure text is added because hunger crossed below 5. 3 becomes 1 with no
                    // text.
                    p.hungerLevel = Math.max(1, p.hungerLevel - 5);
                    if (hungerBefore >= 5 && p.hungerLevel < 5)
                        cureRecordBuffer.add(textManager.getHungryCuredText(p.name));
                    p.ateNow = false;
                } else {
                    // Hunger still rises, but checkDeaths skips her, so she cannot starve.
                    p.hungerLevel += 1;
                }
                continue; // 女儿不参与其他结算
            }

            // 饮食结算：吃了则病情-1、饥饿-5（最低1），未吃+1
            if (p.hasEaten) {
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
                int thirstBefore = p.thirstLevel;
                // Drinking sets thirst to 1 instead of lowering it, so any level is fully cleared.
                p.thirstLevel = 1;
                if (thirstBefore >= 2)
                    cureRecordBuffer.add(textManager.getThirstyCuredText(p.name));
                p.drunkNow = false;
            } else {
                p.thirstLevel += 1;
            }

            // 受伤流程：受伤满7天转为痛苦
            if (p.injuryDays > 0) {
                p.injuryDays++;
                // Injury turns into pain on its 7th day. checkDeaths kills at painDays 3, so pain
                // kills two nights later unless a medkit is used.
                if (p.injuryDays >= 7) { p.painDays = 1; p.injuryDays = 0; }
            } else if (p.painDays > 0) {
                p.painDays++;
            }

            // 疯狂流程：疯狂超过10天变发疯，insaneDays 为发疯天数
            if (p.crazyDays > 0) {
                p.crazyDays++;
                // The 11th day of crazyDays turns into insaneDays 1. The item-destroy loop below
                // runs in the same night.
                if (p.crazyDays > 10) { p.insaneDays = 1; p.crazyDays = 0; }
            } else if (p.insaneDays > 0) {
                p.insaneDays++;
            }

            // 疲惫：连续3天进食后消除
            if (p.fatigueDays > 0) {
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
                p.weakDays++;
                if (p.weakDays >= 20) addStatus(p, "乏力");
            } else {
                p.weakDays = 0;
            }
        }

        // 发疯→销毁物品
        for (Person p : persons.values()) {
            if (!p.alive || !p.atHome) continue;
            if (p.name.equals("女儿") && daughterMutant) continue; // 妖化女儿免疫发疯
            // This only happens at insaneDays 1, so each bout of insanity destroys items once.
            if (p.insaneDays == 1) destroyItemByInsane(p);
        }

        countStatusStats();
        checkDeaths();

        // An ending that is already set wins over DEATH.
        if (allDead() && triggeredEnding == null) triggerEnding("DEATH");

        // ── 疯狂首发 ──
        // 在家的清醒者中随机一人开始疯狂，概率随在家人数与天数而定；妖化女儿除外
        {
            // homeAlive is counted after checkDeaths, so people who died tonight do not count.
            // Fewer people at home give a higher chance, for example one person on day 10 or
            // earlier gives 30%.
            int homeAlive = 0;
            for (Person hp : persons.values()) if (hp.alive && hp.atHome) homeAlive++;

            java.util.ArrayList<Person> calmCandidates = new java.util.ArrayList<Person>();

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
                // At most one person starts going crazy per day.
                if (random.nextDouble() < kindleRate) {
                    Person victim = calmCandidates.get(random.nextInt(calmCandidates.size()));
                    victim.crazyDays = 1;
                }
            }
        }

        // Only people at home have their daily choices reset. Those who are out keep their fields.
        for (Person p : persons.values()) {
            if (!p.alive || !p.atHome) continue;
            p.hasEaten = false; p.hasDrunk = false; p.outingSelected = false; p.medkitSelected = false;
            p.primaryItem = null; p.secondaryItem = null;
        }

        buildTodayRecords();

        // Unlocking takes effect from the next day and lasts only that day. Without a new pending
        // unlock, outings lock again.
        outingUnlocked = pendingUnlockOuting;
        pendingUnlockOuting = false;
        outingStatusIndex = -1;
        outingBaseFailRate = 0;
        outingReturnSickRate = 0;
        outingReturnInjuryRate = 0;

        triggerDailyEvents();
        triggerInteractEvents();
        triggerMutantDaughterChat();

        processSeedStage();

        // ── 土匪系统 ──
        if (banditSpawnDay > 0 && currentDay >= banditSpawnDay && !banditAtDoor && !banditEndingTriggered) {
            banditAtDoor = true;
            // 首次登场：偏移上次事件日，使到门口的事件可以立刻触发
            banditLastHomeEventDay = currentDay - 4;
        }
        // 土匪到达满8天后进入第2阶段
        if (banditAtDoor && !banditPhase2 && banditSpawnDay > 0 && currentDay - banditSpawnDay >= 8) {
            banditPhase2 = true;
        }
        triggerBanditEvents();
        banditHomeEvent();

        triggerDogStart();
        triggerDogEvents();
        triggerRobberEvent();

        recordDaySummary();
        startPreparationPhase();
    }

    private void handleBanditTracking() {
        if (banditEndingTriggered) return;
        // 已在门口：尚未到达的抵达日提前10天（不早于今天）
        if (banditAtDoor) {
            if (banditSpawnDay > currentDay) {
                // A pending arrival is pulled 10 days earlier, but never earlier than today. For
                // example, arrival on day 20 seen on day 15 becomes day 15.
                banditSpawnDay = Math.max(currentDay, banditSpawnDay - 10);
            }
            return;
        }
        // 至少出征2次后才有追踪概率
        if (outingSuccessCount < 2) return;

        int roll = random.nextInt(100);
        // The chance starts at 40 and rises by 10 after each miss. After 6 misses it reaches 100,
        // which always succeeds because nextInt(100) is below 100. Success resets it to 40.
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
        for (Person p : persons.values()) if (p.alive) return false;
        // This is also true when there are no persons.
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
        StringBuilder sb = new StringBuilder();
        int total = todayEvents.size();
        if (total <= 0) {
            sb.append("今天没有事件");
        } else {
            sb.append("今天有 ").append(total).append(" 个事件");
        }
        int pending = 0;
        for (EventData e : todayEvents) {
            // An event with no option selected yet counts as pending.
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
        for (Person p : persons.values()) {
            if (!p.alive || !p.atHome) continue;
            if (p.name.equals("女儿") && daughterMutant) continue; // 妖化女儿永生
            // Checks run in this order and each death skips the rest, so a person gets only one
            // death record.
            if (p.hungerLevel >= 11) { p.alive = false; deathRecordBuffer.add(textManager.getStarvedDeathText(p.name)); continue; }
            if (p.thirstLevel >= 6)  { p.alive = false; deathRecordBuffer.add(textManager.getDehydratedDeathText(p.name)); continue; }
            if (p.sickLevel >= 11)   { p.alive = false; deathRecordBuffer.add(textManager.getSickDeathText(p.name)); continue; }
            // 痛苦第3天死亡
            if (p.painDays >= 3)     { p.alive = false; deathRecordBuffer.add(textManager.getInjuredDeathText(p.name)); continue; }
            // 发疯离开：insaneDays=1 不判定；之后逐天加剧（第2天25%, 第3天50%, 以此类推）
            if (p.insaneDays > 1) {
                // The stay chance is 0.75 on day 2 and 0.5 on day 3. From day 5 it is 0, so
                // leaving is certain.
                double stayRate = Math.max(0, 1.0 - (p.insaneDays - 1) * 0.25);
                if (random.nextDouble() > stayRate) {
                    p.alive = false;
                    deathRecordBuffer.add(textManager.getCrazyLeaveText(p.name));
                }
            }
        }
    }

    private void resolveOutingDispatch() {
        Person selected = null;
        for (Person p : persons.values()) {
            // Only one person leaves per day. If several are selected, HashMap iteration order
            // decides which one.
            if (p.outingSelected && p.alive && !p.isOut) { selected = p; break; }
        }
        if (selected == null) return;
        selected.outingCarryPrimary = selected.primaryItem;
        selected.outingCarrySecondary = selected.secondaryItem;
        // The carried items leave the inventory at departure, one of each. Null or empty names are
        // skipped.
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
        // The cap keeps at least a 1% chance of success. For example, base 10, sick 3 (+3), hunger
        // 9 (+5) and thirst 2 (+3) give 21, so success is 79%.
        if (failRate > 99) failRate = 99;

        boolean success;
        // Only one guaranteed-return flag is used per outing, nextOutingMustReturn before
        // radiationMapReturn. The mutant daughter uses none.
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
        selected.outingReturnDay = currentDay + 5 + random.nextInt(5); // 5-9天后回家
        selected.outingPendingLoot = new ArrayList<String>();

        clearWeakAll();
        outingSickRate = 0; outingInjuryRate = 0; // reset
        selected.outingSickRateSnap = outingReturnSickRate;
        // The snapshots are taken here, before nextDay resets the return rates later on.
        selected.outingInjuryRateSnap = outingInjuryRate > 0 ? outingInjuryRate : outingReturnInjuryRate;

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
        todayRecords.add(textManager.getOutingDepartText(selected.name));
    }

}
