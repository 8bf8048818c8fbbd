package com.e123;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

// 【核心】大脑类：负责处理所有的游戏规则、事件逻辑和数值计算
public class SurvivalManager {
    private Random random = new Random();
    private int currentDay = 1;                 // 当前天数
    private boolean hasRobbed = false;          // 是否已经触发过抢劫
    private int lastRobDay = -999;              // 上次抢劫的天数
    private int lastRadioListenDay = -999;      // 上次听广播的天数（用于间隔计算）
    private int radioTimesFired = 0;            // 收音机事件累计触发次数
    private boolean doctorRefused = false;      // 玩家是否拒绝了军医医疗帮助
    private int currentOptionIndex = -1;        // 当前选择的选项索引
    private int currentOutcomeIndex = -1;       // 当前选择的结局索引
    // 家庭成员状态（HashMap，key为名字）
    private HashMap<String, Person> persons = new HashMap<>();
    private String gameDifficulty = "";         // 游戏难度（小男孩/胖子/沙皇炸弹）
    private ArrayList<EventData> allEvents = new ArrayList<>();     // 所有事件
    private ArrayList<EventData> todayEvents = new ArrayList<>();   // 今日触发的事件列表
    private int todayEventIndex = 0;            // 当前显示的事件索引
    // ---------- 隐藏事件相关字段（蟑螂、商队） ----------
    private boolean hasCockroach = false;       // 蟑螂事件：是否拥有一只蟑螂
    private int cockroachReplicateCount = 0;     // 蟑螂繁殖次数
    private boolean caravanVisited = false;      // 买卖商队是否曾经来过
    private boolean caravanRefused = false;      // 是否拒绝了食物交易
    private int caravanReturnDay = -1;           // 商队说会回来的天数
    // ---------- 蟑螂繁殖间隔与事件间隔 ----------
    private int lastCockroachRepDay = -99;
    private int cockroachRepGapRand = 0;         // 蟑螂繁殖间隔的随机附加天数
    private int lastTraderDay = -99;             // 记录上一次任意商人事件的天数
    private int lastDisasterDay = -99;           // 记录上一次灾难事件（E049/E050/E051）的天数
    private int prepOutingLastDay = -999;        // 上次外出求生触发的天数
    private int lastOutingReturnDay = -999;      // 上次外出求生回家的天数
    private boolean nukeFound = false;           // 是否找到过核弹
    // ---------- 侦察机接线员递进字段 ----------
    private boolean siblingStarted = false;        // 是否已开始侦察机事件
    private int siblingStage = 0;                  // 当前阶段：0未开始，1=T1序列，2=T2序列，3=T3序列，4=E092过渡
    private int siblingNextDay = -1;               // 下次触发间隔事件的天数
    private int siblingT1Round = 0;                // 当前T1轮次
    private int siblingT2Round = 0;                // 当前T2轮次
    private int siblingT3Round = 0;                // 当前T3轮次
    private boolean siblingCancelled = false;      // 是否已取消侦察线
    private int siblingStartNextDay = 0;            // 侦察事件开始的目标天数
    private boolean siblingStartScheduled = false;   // 是否已安排过侦察事件开始日
    private String triggeredEnding = null;          // 已触发的结局（null表示尚未触发）
    // ---------- 游戏局统计 ----------
    private int statEventYes = 0;                   // 本次游戏接受事件次数
    private int statEventNo = 0;                    // 本次游戏拒绝事件次数
    private MainActivity mainActivity;               // 主界面引用，用于播放音效等

    // 事件数据：描述、选项、结局与触发状态
    public class EventData {
        public String buttonLabel;
        public int consume;
        public String[] descriptions;
        public String effect;
        public String id;
        public String[] noEndings;
        public String requireItem;
        public String soundFile;
        public String title;
        public String trigger;
        public String type;
        public String[] yesEndings;
        public ArrayList<EventOption> options = new ArrayList<>();
        public int descIndex = -1;
        public int selectedOption = -1;
        public int outcomeIndex = -1;
        public boolean confirmed = false;
        public int minDay = 1;
        public int maxTimes = 1;
        public boolean maxTimesSet = false;
        public int timesFired = 0;
    }

    // 事件选项：标签、效果、结局与所需道具
    public class EventOption {
        public int consume;
        public String effect;
        public String[] endings;
        public String label;
        public String requireItem;
    }

    /**
     * Ends the scout line for good. siblingStartScheduled is set true and the start day pushed to
     * 999999 so the scheduling branch in triggerSiblingChannel can never pick a fresh start day.
     * siblingCancelled already makes that method return at once.
     */
    private void cancelSiblingLine() {
        siblingCancelled = true;
        siblingStarted = false;
        siblingStage = 0;
        siblingStartScheduled = true;
        siblingStartNextDay = 999999;
        siblingNextDay = -1;
        siblingT1Round = 0;
        siblingT2Round = 0;
        siblingT3Round = 0;
        // Walks backwards so removing an entry does not shift the next one to be checked.
        for (int i = todayEvents.size()-1; i >= 0; i--) {
            String tid = todayEvents.get(i).id;
            // The prefix test is only a quick filter. Just the exact ids E082 to E092 are removed,
            // so other E08x or E09x events stay in today's list.
            if (!(tid.startsWith("E08") || tid.startsWith("E09"))) continue;
            String normalized = tid;
            if (normalized.equals("E082") || normalized.equals("E083") || normalized.equals("E084")
                    || normalized.equals("E085") || normalized.equals("E086") || normalized.equals("E087")
                    || normalized.equals("E088") || normalized.equals("E089") || normalized.equals("E090")
                    || normalized.equals("E091") || normalized.equals("E092")) {
                todayEvents.remove(i);
            }
        }
    }

    /**
     * Adds at most one scout-line event to today's list. It does nothing once an ending is set,
     * after cancellation, or after a robbery. Until siblingStarted is true, it only offers E082.
     * This method never sets siblingStarted itself.
     */
    private void triggerSiblingChannel() {
        if (triggeredEnding != null) return;
        if (siblingCancelled || hasRobbed) return;
        if (!siblingStarted) {
            if (!siblingStartScheduled) {
                // The start day falls between 18 and 28, because nextInt(11) returns 0 to 10. It
                // is drawn once per game.
                int base = 18 + random.nextInt(11);
                siblingStartNextDay = base;
                siblingStartScheduled = true;
            }
            // From the start day on, E082 is offered again every day while siblingStarted stays
            // false.
            if (currentDay < siblingStartNextDay) return;
            EventData dayData = findEventById("E082");
            if (dayData != null && !todayEvents.contains(dayData)) {
                // Clears any earlier choice so the re-offered event opens with no selection and
                // the first description.
                dayData.timesFired = 0;
                dayData.selectedOption = -1;
                dayData.confirmed = false;
                dayData.outcomeIndex = -1;
                dayData.descIndex = 0;
                todayEvents.add(dayData);
            }
            return;
        }
        // The first call after the line starts only schedules a day and shows nothing. For
        // example, at stage 1 on day 30 the next event comes on day 37.
        if (siblingNextDay < 0) { siblingNextDay = currentDay + siblingInterval(); return; }
        if (currentDay < siblingNextDay) return;
        String[] targetIds;
        // Stages 1 to 3 each pick one of three events. Any other stage, including 0, falls through
        // to E092.
        if (siblingStage == 1) targetIds = new String[]{"E083", "E084", "E085"};
        else if (siblingStage == 2) targetIds = new String[]{"E086", "E087", "E088"};
        else if (siblingStage == 3) targetIds = new String[]{"E089", "E090", "E091"};
        else targetIds = new String[]{"E092"};
        ArrayList<EventData> valid = new ArrayList<>();
        for (int i = 0; i < targetIds.length; i++) {
            EventData e = findEventById(targetIds[i]);
            if (e != null) valid.add(e);
        }
        // Returns without moving siblingNextDay, so the same stage is tried again the next day.
        if (valid.isEmpty()) return;
        EventData chosen = valid.get(random.nextInt(valid.size()));
        // Also returns without rescheduling, so the line retries on the following day.
        if (todayEvents.contains(chosen)) return;
        chosen.timesFired = 0; chosen.selectedOption = -1; chosen.confirmed = false;
        chosen.outcomeIndex = -1; chosen.descIndex = 0;
        todayEvents.add(chosen);
        siblingNextDay = currentDay + siblingInterval();
    }

    /**
     * Days between scout events: 7 at stage 1, 10 at stage 4, and 8 otherwise.
     */
    private int siblingInterval() {
        if (siblingStage == 1) return 7;
        if (siblingStage == 4) return 10;
        return 8;
    }

    // 【生成今日事件】随机决定今日触发的事件
    private void triggerDailyEvents() {
        todayEvents.clear();
        todayEventIndex = 0;

        // 基础概率随机事件 — 事件数量：20%概率0，50%概率1，30%概率2
        int r = random.nextInt(10);
        // r is 0 to 9. Values 0 and 1 give 0 events (20%), 2 to 6 give 1 (50%), and 7 to 9 give 2
        // (30%). This count limits only the random pool below. Directed events added before it do
        // not use it up.
        int count = r < 2 ? 0 : (r < 7 ? 1 : 2);
        // Days 2 to 4 always draw at least one random event.
        if (currentDay >= 2 && currentDay <= 4) {
            if (count < 1) count = 1;
        }
        // E066外出求生：距上次触发至少3天 + 距上次回家至少2天 + 有人在家 + 无外出未归
        boolean notOutside = (currentDay - lastOutingReturnDay) >= 2;
        boolean intervalOk = (currentDay - prepOutingLastDay) >= 3 && notOutside;
        if (currentDay >= 2 && intervalOk && anyHomeAlive() && !anyOutingPending()) {
            for (EventData pe : allEvents) {
                // E066 is added here without checking maxTimes. It is skipped in the random pool,
                // so this is its only way in.
                if (pe.id.equals("E066")) { pe.timesFired++; pe.selectedOption = -1; pe.confirmed = false; pe.outcomeIndex = -1; pe.descIndex = 0; todayEvents.add(pe); prepOutingLastDay = currentDay; break; }
            }
        }
        // E070：找到核弹后触发
        if (nukeFound) {
            for (EventData ne : allEvents) {
                // E070 is still limited by maxTimes. contains keeps it from being listed twice.
                if (ne.id.equals("E070") && ne.timesFired < ne.maxTimes) {
                    ne.timesFired++; ne.selectedOption = -1; ne.confirmed = false; ne.outcomeIndex = -1; ne.descIndex = 0;
                    if (!todayEvents.contains(ne)) todayEvents.add(ne);
                    break;
                }
            }
        }
        // The army and scout channels run before the random pool. Their ids are skipped in the
        // pool below, so those events appear only through the channels.
        triggerArmyChannel();
        triggerSiblingChannel();

        // 筛选所有满足触发条件的事件
        ArrayList<EventData> canTrigger = new ArrayList<>();
        for (EventData event : allEvents) {
            if (event.timesFired >= event.maxTimes) {  // 次数用完就跳过
                continue;
            }
            if (event.id.equals("E066")) continue;  // E066已在上面定向处理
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

            // A prob: trigger rolls again on every check, so the same event can pass one day and
            // fail the next.
            if (checkTriggerCondition(event)) {
                canTrigger.add(event);
            }
        }

        // 洗牌：让事件随机出现
        Collections.shuffle(canTrigger);

        // E053：第20-30天内未触发过则强制加入
        EventData forcedEvent = null;
        // Forces E053 only if it has never fired and today is day 20 to 30. It is added after the
        // random picks and does not count toward the daily count.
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
                // A 20% chance until the radio has fired 3 times, then 10%. The boost only moves
                // one radio event to the front of the pool. With count 0 it still does not appear.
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
        // A skipped second radio event still uses up a slot, so fewer than count events can be
        // added.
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
        String trigger = event.trigger;
        // A null, empty or "normal" trigger always passes.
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
        if (trigger == null || trigger.isEmpty() || trigger.equals("normal")) return true;
        if (trigger.equals("father_ok")) {
            Person dad = persons.get("爸爸");
            return dad != null && dad.alive && dad.atHome;
        }
        else if (trigger.equals("rob_after_20d")) {
            if (currentDay < 20) return false;
            // -999 means never robbed, so only the day-20 floor applies. A robbery on day 25 next
            // allows this trigger on day 45.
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
            // The gap grows with cockroachRepGapRand. With a value of 2, the event needs 8 days
            // since the last replication.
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
            // The roll is 0 to 99, so prob:30 passes 30% of the time, prob:0 never passes, and
            // prob:100 always passes.
            int probVal = parseIntSafe(trigger.substring("prob:".length()));
            int roll = random.nextInt(100);
            return roll < probVal;
        }
        // 天数后触发：day_after:天数 — 第N天及之后触发
        if (trigger.startsWith("day_after:")) {
            int dayReq = parseIntSafe(trigger.substring("day_after:".length()));
            return currentDay >= dayReq;
        }
        // An unrecognised trigger, including a misspelt one, makes the event unconditional.
        return true;  // 未知条件默认为可以触发
    }

    // 【检查是否是军医事件】用于拒绝军医后退出事件链
    private boolean isDoctorEvent(EventData event) {
        return "E046".equals(event.id);
    }

    // 【根据勾选和选项阶段获取结局文本】toggle走yes/no，single走option.endings
    private String getEventEnding(EventData event) {
        if (event.type.equals("toggle")) {
            // Only a confirmed option 1 takes the yes branch. Every other state, including no
            // selection, gets a no ending.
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
            if (event.selectedOption >= 0 && event.selectedOption < event.options.size()) {
                EventOption opt = event.options.get(event.selectedOption);
                if (opt.endings != null && opt.endings.length != 0) {
                    // A valid outcomeIndex takes priority over the description match.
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
    private void executeEffect(com.e123.SurvivalManager.EventData event) {
        currentOptionIndex = event.selectedOption;
        // Option 0, or a confirmed toggle at option 1, counts as accepted. Any other positive
        // option counts as refused. -1 counts as neither.
        if (event.selectedOption == 0 || (event.type.equals("toggle") && event.confirmed && event.selectedOption == 1)) {
            statEventYes++;
        } else if (event.selectedOption > 0) {
            statEventNo++;
        }
        currentOutcomeIndex = (event.outcomeIndex >= 0) ? event.outcomeIndex : -1;
        // Sound plays only for confirmed events, so mainActivity must be set before any event is
        // confirmed.
        if (event.confirmed && event.soundFile != null && !event.soundFile.isEmpty()) {
            mainActivity.playSoundImportant(event.soundFile);
        }
        if (event.type.equals("toggle")) {
            if (event.confirmed && event.selectedOption == 1) {
                // A toggle event that was not confirmed applies no effect.
                applyEffectCode(event.effect, event.descIndex);
            }
        } else if (event.type.equals("single")) {
            if (event.selectedOption >= 0 && event.selectedOption < event.options.size()) {
                EventOption opt = event.options.get(event.selectedOption);
                // One unit of the required item is removed only when consume is 1 and an item is
                // named.
                if (opt.consume == 1 && opt.requireItem != null && !opt.requireItem.isEmpty()) {
                    removeItem(opt.requireItem, 1);
                }
                // The effect gets the chosen outcome if there is one, otherwise the description
                // index.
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

    /**
     * -1 passes no outcome or description index.
     */
    private void applyEffectCode(String code) {
        applyEffectCode(code, -1);
    }

}
