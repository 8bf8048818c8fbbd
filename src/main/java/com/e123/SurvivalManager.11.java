package com.e123;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

public class SurvivalManager {
    private Random random = new Random();
    private int currentDay = 1;
    private HashMap<String, Person> persons = new HashMap<String, Person>();
    private String gameDifficulty = "";
    private ArrayList<String> todayRecords = new ArrayList<String>();
    private ArrayList<String> deathRecordBuffer = new ArrayList<String>();
    private ArrayList<EventData> todayEvents = new ArrayList<EventData>();
    private int todayEventIndex = 0;
    private boolean nextOutingNoSick = false;
    private boolean nextOutingNoInjury = false;
    /**
     * -1 means no occupation is scheduled. Any positive day blocks outing returns.
     */
    private int occupyTriggerDay = -1;
    /**
     * Negative means the next chat is not scheduled yet.
     */
    private int mutantChatNextDay = -1;
    private boolean mutantChatPending = false;
    private boolean daughterMutant = false;
    private boolean fatherHasGoneOut = false;
    private boolean daughterHasGoneOut = false;
    private boolean momHasGoneOut = false;
    private boolean sonHasGoneOut = false;
    private boolean birthdayHappened = false;
    private int outingSuccessCount = 0;
    private int outingSickRate = 0;
    private int outingInjuryRate = 0;
    private int lastOutingReturnDay = -999;
    /**
     * -999 lets the first day-gap check pass.
     */
    private int interactLastDay = -999;
    private int interactUsedMask = 0;
    private boolean banditAtDoor = false;
    private int banditCapturedCount = 0;
    private int statOutingSuccess = 0;
    private int statOutingFail = 0;
    private ArrayList<String> capturedNames = new ArrayList<String>();
    private TextManager textManager;

    public class EventOption {
        public String label;
        public String requireItem;
        public int consume;
        public String effect;
        public String[] endings;
    }

    public class EventData {
        public String id;
        public String title;
        public String type;
        public String trigger;
        public String[] descriptions;
        public String[] noEndings;
        public String[] yesEndings;
        public String soundFile;
        public ArrayList<EventOption> options = new ArrayList<EventOption>();
        public int descIndex = -1;
        public int selectedOption = -1;
        public int outcomeIndex = -1;
        public boolean confirmed = false;
        public String requireItem;
        public int consume;
        public String effect;
        public String buttonLabel;
        public int minDay = 1;
        public int maxTimes = 1;
        public boolean maxTimesSet = false;
        public int timesFired = 0;
    }

    private void processOutingReturns() {
        // While an occupation is scheduled, nobody comes back: people who are out stay out and
        // untouched.
        if (occupyTriggerDay > 0) {
            return;
        }
        Collection<Person> personValues;
        Collection personValuesRaw = personValues = persons.values();
        Collection<Person> personValuesCopy = (Collection) personValues;
        for (Person person : (Collection<Person>) personValuesRaw) {
            if (person.isOut && person.alive && currentDay >= person.outingReturnDay) {
                if (person.outingFailed) {
                    // An earlier person in this same loop may have just scheduled the occupation.
                    // Later failed returns are then only counted, and the person stays out and
                    // alive.
                    if (occupyTriggerDay > 0) {
                        statOutingFail++;
                        continue;
                    }
                    // A failed return becomes an occupation instead of a death only with no 挂锁, at
                    // most one alive, and a 30% roll. The trigger lands 5 to 8 days later, e.g.
                    // day 10 gives day 15 to 18.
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
                    // The full-width brackets are stripped first. "（+斧头）" becomes "+斧头", which has
                    // no space and is reported as an item. "（+3 水）" becomes "+3 水", which has a
                    // space and is added as written.
                    String trimmed = lootLine.replace("（", "").replace("）", "").trim();
                    if (trimmed.startsWith("+") && !trimmed.contains(" ")) {
                        String itemName = trimmed.substring(1).trim();
                        todayRecords.add(textManager.getOutingLootItemText(person.name, itemName));
                        continue;
                    }
                    todayRecords.add(lootLine);
                }
                // Loot is applied before the bandit roll, so it is kept even if the person is then
                // captured.
                applyOutingLoot(person);
                int outingSickRateSnap = person.outingSickRateSnap;
                int outingInjuryRateSnap = person.outingInjuryRateSnap;
                // Each free pass is spent on the first return that reaches here, whether or not
                // the roll would have hit.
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
                // On a 60% roll with bandits at the door, the returner is captured. The carried
                // items are then dropped without the keep-or-break roll.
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

    /**
     * Each carried slot rolls on its own: 30% goes back into stock, otherwise it is reported
     * broken. Null or empty slots are skipped.
     */
    private void restoreOrBreakCarry(Person person) {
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
        // The tier is uniform over four: totals 8, 6, 4, 5 with 2, 1, 1, 0 item picks. Water takes
        // a uniform 0..total and cans get the rest, e.g. total 8 with water 3 gives cans 5. A zero
        // count adds no line.
        int[] lootCounts = {8, 6, 4, 5};
        int noBonus = 0;
        int[] itemRolls = {2, 1, 1, 0};
        int tier = random.nextInt(4);
        int lootTotal = lootCounts[tier];
        int waterCount = random.nextInt(lootTotal + 1);
        int capCount = lootTotal - waterCount;
        if (waterCount > 0) {
            person.outingPendingLoot.add(new StringBuffer()
                    .append(new StringBuffer().append("（+").append(waterCount).toString()).append(" 水）")
                    .toString());
        }
        if (capCount > 0) {
            person.outingPendingLoot.add(new StringBuffer()
                    .append(new StringBuffer().append("（+").append(capCount).toString()).append(" 罐头）")
                    .toString());
        }
        for (int r = 0; r < itemRolls[tier]; r++) {
            // A null pick just gives nothing for that roll.
            String picked = pickUnownedItem();
            if (picked != null) {
                person.outingPendingLoot.add(new StringBuffer()
                        .append(new StringBuffer().append("（+").append(picked).toString()).append("）").toString());
            }
        }
        person.outingPendingLoot.addAll(outingItemBonus(person.outingCarryPrimary));
        person.outingPendingLoot.addAll(outingItemBonus(person.outingCarrySecondary));
        String outingCarryPrimary = person.outingCarryPrimary;
        // The chained conditionals give 1 if any match holds: 爸爸 with 皮包, 妈妈 with 扑克牌, 儿子 with 跳棋,
        // or 女儿 carrying nothing first. A match earns one extra reward, with 1/3 chance each of +2
        // 水, +2 罐头 or an item.
        int flagFather = person.name.equals("爸爸") && "皮包".equals(outingCarryPrimary) ? 1 : noBonus;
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
                    person.outingPendingLoot.add(new StringBuffer()
                            .append(new StringBuffer().append("（+").append(picked).toString()).append("）")
                            .toString());
                }
            }
        }
    }

    /**
     * Each else-if rolls again only when the first roll misses. For 猎枪 that means 50% cans, else
     * 0.5 × 0.3 = 15% for 防毒面具, and 35% nothing. Null or empty gives an empty list.
     */
    private ArrayList<String> outingItemBonus(String itemName) {
        ArrayList<String> list = new ArrayList<String>();
        if (itemName != null && !itemName.isEmpty()) {
            if (itemName.equals("猎枪")) {
                if (random.nextInt(100) < 50) {
                    pendingAdd(list, "罐头", 4);
                } else if (random.nextInt(100) < 30) {
                    addPending(list, "防毒面具");
                }
            } else if (itemName.equals("防毒面具")) {
                // Besides loot, 防毒面具 and 医疗包 write the manager-wide rate fields.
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

    /**
     * Produces "（+N name）". The space after N makes the return step keep this as a count line, not
     * an item line.
     */
    private void pendingAdd(ArrayList<String> list, String text, int count) {
        list.add(new StringBuffer()
                .append(new StringBuffer()
                .append(new StringBuffer().append(new StringBuffer().append("（+").append(count).toString()).append(" ")
                .toString()).append(text).toString()).append("）").toString());
    }

    /**
     * Produces "（+name）" with no space, which the return step reports as a single item. Null or
     * empty text adds nothing.
     */
    private void addPending(ArrayList<String> list, String text) {
        if (text != null && !text.isEmpty()) {
            list.add(new StringBuffer().append(new StringBuffer().append("（+").append(text).toString())
                    .append("）").toString());
        }
    }

    private String randomOf(String first, String second) {
        return random.nextInt(2) != 0 ? second : first;
    }

    /**
     * Picks uniformly among the listed items with a count above zero, or returns null if none is
     * held. The bound 15 must match the array length.
     */
    private String pickUnownedRandomOwnedItem() {
        String[] ownableItems = {"防毒面具", "手电筒", "收音机", "斧头",
                "猎枪", "子弹", "杀虫剂", "口琴", "扑克牌",
                "跳棋", "挂锁", "皮包", "童子军手册", "医疗包",
                "地图"};
        ArrayList owned = new ArrayList<String>();
        for (int i = 0; i < 15; i++) {
            String itemName = ownableItems[i];
            if (getItemCount(itemName) > 0) {
                owned.add(itemName);
            }
        }
        if (owned.isEmpty()) {
            return null;
        }
        return (String) owned.get(random.nextInt(owned.size()));
    }

    /**
     * False for an unknown name, a dead person, or someone not at home.
     */
    private boolean hasRole(String roleName) {
        Person person = persons.get(roleName);
        return person != null && person.alive && person.atHome;
    }

    /**
     * Null or empty roles always pass. Otherwise every comma-separated, trimmed name must be alive
     * and at home.
     */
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

    /**
     * Null or empty roles never match.
     */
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

    /**
     * A mutant daughter bars rows that pair 女儿 with another non-empty role. A row naming 女儿 alone
     * is still allowed.
     */
    private boolean ixRoleBanned(String roles) {
        boolean daughterMutant = this.daughterMutant;
        boolean fallback = false;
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
        return count > 1 ? true : fallback;
    }

    /**
     * Builds one option per label. effects must be at least as long as labels.
     */
    private EventData makeIx(String id, String title, String description, String[] labels, String[] effects, String[] requireItems) {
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
        if (this.currentDay < 5) {
            return;
        }
        if (!anyHomeAlive()) {
            return;
        }
        int currentDay = this.currentDay;
        // Day 5 always fires an interaction unless one already fired on day 5. On later days it
        // needs at least a 2-day gap since the last one and then passes 60% of the time. With the
        // initial -999, the gap check passes on the first try.
        if ((currentDay == 5 && this.interactLastDay != 5 ? 1 : 0) == 0) {
            int interactLastDay = this.interactLastDay;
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
        ArrayList candidates = new ArrayList<EventData>();
        String[][] table = buildInteractTable();
        for (int i = 0; i < table.length; i++) {
            String[] row = table[i];
            String id = row[0];
            String roles = row[1];
            // Bit i of interactUsedMask stands for table row i, so a row whose bit is set is never
            // offered again. An int holds only 32 such bits; at 1 << 32 the shift wraps back to
            // bit 0.
            if ((interactUsedMask & 1 << i) == 0 && rolesOk(roles) && !ixRoleBanned(roles) && extraIxCondition(id)) {
                candidates.add(makeIxById(id, i));
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        EventData data = (EventData) candidates.get(random.nextInt(candidates.size()));
        data.timesFired++;
        // Putting the event at the front and resetting the index makes the interaction come before
        // anything else queued today.
        todayEvents.add(0, data);
        todayEventIndex = 0;
        this.interactLastDay = this.currentDay;
        // The chosen event's row is found again by id to set its bit. Ids must stay unique,
        // because only the first match is marked.
        for (int i = 0; i < table.length; i++) {
            if (table[i][0].equals(data.id)) {
                interactUsedMask = 1 << i | interactUsedMask;
                break;
            }
        }
    }

    /**
     * The first call for a mutant daughter only schedules the chat 5 to 15 days ahead. Nothing is
     * queued while mutantChatPending is set or the daughter is missing or dead.
     */
    private void triggerMutantDaughterChat() {
        if (!daughterMutant) {
            return;
        }
        Person person = persons.get("女儿");
        if (person != null && person.alive) {
            if (mutantChatPending) {
                return;
            }
            int mutantChatNextDay = this.mutantChatNextDay;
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
            // The next chat is scheduled 5 to 15 days after this one fires.
            this.mutantChatNextDay = currentDay + 5 + random.nextInt(11);
            return;
        }
    }

    /**
     * Row order fixes each event's bit in interactUsedMask, so inserting or reordering rows
     * changes which events count as used. An empty role string passes rolesOk, so those rows
     * depend only on extraIxCondition.
     */
    private String[][] buildInteractTable() {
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

    /**
     * Ids not listed here have no extra gate. IX_INFECT never fires on the 小男孩 difficulty.
     */
    private boolean extraIxCondition(String id) {
        if (id.equals("IX_WIDOW")) {
            return fatherHasGoneOut;
        }
        if (id.equals("IX_BADBOY")) {
            return daughterHasGoneOut;
        }
        boolean isRead = id.equals("IX_READ");
        boolean fallback = false;
        if (isRead) {
            return getItemCount("童子军手册") > 0 ? true : fallback;
        }
        if (id.equals("IX_FOOD")) {
            return getItemCount("罐头") < 3 ? true : fallback;
        }
        if (id.equals("IX_HARMONICA")) {
            return getItemCount("口琴") > 0 ? true : fallback;
        }
        if (id.equals("IX_SPELL")) {
            return hasAnyBrokenItem();
        }
        if (id.equals("IX_SHAME")) {
            return getItemCount("罐头") < 2 || getItemCount("水") < 2 ? true : fallback;
        }
        if (id.equals("IX_BIRTHDAY")) {
            return !birthdayHappened;
        }
        if (id.equals("IX_INFECT")) {
            if ("小男孩".equals(gameDifficulty)) {
                return false;
            }
            return momHasGoneOut || sonHasGoneOut || daughterHasGoneOut ? true : fallback;
        }
        return true;
    }
}
