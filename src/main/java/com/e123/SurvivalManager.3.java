package com.e123;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * 末日生存游戏的核心逻辑管理类
 */
public class SurvivalManager {
    // ========== 随机数生成器 ==========
    private Random random = new Random();
    
    // ========== 游戏状态变量 ==========
    private int currentDay = 1;
    private boolean hasRobbed = false;

    // 收音机收听记录
    private int lastRadioListenDay = -999;
    private int radioTimesFired = 0;

    // 是否拒绝过医生
    private boolean doctorRefused = false;

    // 当前选项上下文（用于解析依赖人物/选择的效果码）
    private int currentOptionIndex = -1;
    /**
     * A value of -1 means no outcome has been fixed for the current paragraph. Most handlers then
     * roll their own outcome. radiation_give_map is different: it treats -1 like any non-zero
     * index, so the map is lost. nuke_check and army_rescue_open fall back to outcome 0 instead.
     */
    private int currentOutcomeIndex = -1; // 段落内多分支时使用
    /**
     * These are floats, and several handlers floor them at 0 after a loss.
     */
    private float food = 0, water = 0;
    
    // ========== 物品系统 ==========
    private HashMap<String, Integer> items = new HashMap<>();
    /**
     * itemList is cleared together with items when a fake rescue robs everything, so the two have
     * to be kept in step.
     */
    private ArrayList<String> itemList = new ArrayList<>();
    private int delayedRewardDays = 0;
    
    // ========== 人物系统 ==========
    private HashMap<String, Person> persons = new HashMap<>();
    
    // ========== 当日记录和死亡缓冲 ==========
    private ArrayList<String> todayRecords = new ArrayList<>();
    private ArrayList<String> deathRecordBuffer = new ArrayList<>();

    // ========== 蟑螂 ==========
    private boolean hasCockroach = false;
    private int cockroachStartDay = -1;
    private int cockroachReplicateCount = 0;

    // ========== 商队 ==========
    private boolean caravanVisited = false;
    private boolean caravanRefused = false;
    private int caravanReturnDay = -1;

    private int lastCockroachRepDay = -99;
    private int cockroachRepGapRand = 0;

    // ========== 外出修正 ==========
    private boolean nextOutingNoSick = false;
    private boolean todayNoSick = false;
    private boolean nextOutingMustReturn = false;
    private boolean radiationMapReturn = false;
    private boolean nextOutingNoInjury = false;

    private boolean daughterMutant = false;
    private boolean stoneBought = false;
    private boolean pendingUnlockOuting = false;
    private boolean nukeFound = false;

    // ========== 军方线 ==========
    private boolean armyStarted = false;
    private int armyStartNextDay = 8;
    private int armyStage = 0;
    private int armyTaskNextDay = -1;
    private int armyMeetNextDay = -1;
    private int armyRescueDay = -1;
    private boolean armyRescueTried = false;
    private int armyFakeWindowEnd = -1;
    private boolean armyRescueFake = false;

    // ========== 猫/狗线 ==========
    private boolean dogGuarded = false;
    private boolean hadCat = false;
    private boolean hadDog = false;
    private int dogStage = 0;
    private boolean dogLineActive = true;

    /**
     * This field must be set before any handler that writes text runs. Most branches call it
     * directly.
     */
    private TextManager textManager;
    
    // ========== 基础方法 ==========
    private void applyEffectCode(String effect, int choice) {
        // 中文注释：自动应用遭遇的 effectCode
        if (effect == null || effect.isEmpty() || effect.equals("none")) return;
        String[] parts = effect.split(":");
        String type = parts[0];
        // ===== Effect Handlers =====
        if (type.equals("ix")) {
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

        if (type.equals("photo_cure")) {
            int chance = 30; // 默认30%
            // 中文注释：结局序号小于3时才有机会治愈疯狂
            int outcome = (currentOutcomeIndex >= 0) ? currentOutcomeIndex : (random.nextInt(100) < 70 ? 0 : 3);
            if (outcome < 3 && random.nextInt(100) < chance) cureAllCrazy();
        }
        else if (type.equals("cure_crazy")) {
            // 默认：按概率清空“疯狂/精神失常”
            int cureChance = (parts.length > 1) ? parseIntSafe(parts[1]) : 30;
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
            ArrayList<String> cand = new ArrayList<>();
            // Any key present in items counts as owned. When all 14 pool items are owned, the
            // reward becomes one water instead.
            for (String x : pool) if (!items.containsKey(x)) cand.add(x);
            if (cand.isEmpty()) { water += 1; todayRecords.add("（+1 水）"); }
            else { addItem(cand.get(random.nextInt(cand.size())), 1); }
        }
        else if (type.equals("remove_cockroach")) {
            // lastCockroachRepDay is left as is. The next add_cockroach overwrites it anyway,
            // because hasCockroach is now false.
            hasCockroach = false; cockroachReplicateCount = 0; cockroachStartDay = -1; }
        else if (type.equals("add_cockroach")) { if (!hasCockroach) { cockroachStartDay = currentDay; lastCockroachRepDay = currentDay; cockroachRepGapRand = random.nextInt(5);} hasCockroach = true; }
        else if (type.equals("cat_eat_cockroach")) {
            if (hasCockroach) { hasCockroach = false; cockroachReplicateCount = 0; cockroachStartDay = -1; todayRecords.add("（" + textManager.getCatName() + "把蟑螂吃了个精光）"); }
        }
        else if (type.equals("sick_level_all")) {
            int add = (parts.length > 1) ? parseIntSafe(parts[1]) : 1;
            for (Person p : persons.values()) if (p.alive && p.atHome) p.sickLevel += add;
        }
        else if (type.equals("crazy_or_daughter_mutant")) {
            // 概率“全员疯狂 / 女儿突变”
            int crazyChance = (parts.length > 1) ? parseIntSafe(parts[1]) : 30;
            int mutantChance = (parts.length > 2) ? parseIntSafe(parts[2]) : 70;

            // Choice 0 forces everyone crazy and choice 1 forces the mutation. Any other value
            // rolls both independently, so both, either or neither can happen.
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
            String out = r[random.nextInt(r.length)];
            // Without a medkit the "med" result is rerolled among the other three. Hit then ends
            // up at 1/4 + 1/4 × 1/3 = 1/3.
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
                // The daughter is taken out through her flags only. Her text goes to
                // deathRecordBuffer rather than todayRecords, so it is reported with deaths.
                Person d = persons.get("女儿");
                if (d != null) { d.alive = false; d.atHome = false; d.isOut = false; }
                deathRecordBuffer.add(textManager.ixMutChatLeave());
            }
        }
        else if (type.equals("mut_chat_no")) {
            // 拒绝聊天：随机触发 3选1
            int rr = random.nextInt(100);
            if (rr < 40) {
                Person d = persons.get("女儿");
                if (d != null) { d.alive = false; d.atHome = false; d.isOut = false; }
                deathRecordBuffer.add(textManager.ixMutChatLeave());
            } else if (rr < 58) {
                // 随机挑一名非女儿的家人，变疯狂
                ArrayList<Person> cand = new ArrayList<>();
                for (Person p : persons.values()) if (p.alive && p.atHome && !p.name.equals("女儿")) cand.add(p);
                if (!cand.isEmpty()) cand.get(random.nextInt(cand.size())).crazyDays = 1;
                // The crazy text is recorded even when no other member is at home to receive it.
                todayRecords.add(textManager.ixMutChatCrazy());
            } else {
                todayRecords.add(textManager.ixMutChatFine());
            }
        }
        else if (type.equals("daughter_mutant")) {
            daughterMutant = true;
        }
        else if (type.equals("add_item")) {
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
            // This pool also contains the map. When everything is owned nothing is given, with no
            // water fallback.
            String[] pool = new String[]{"防毒面具","手电筒","收音机","斧头","猎枪","子弹","杀虫剂","口琴","扑克牌","跳棋","挂锁","皮包","童子军手册","医疗包", "地图"};
            ArrayList<String> cand = new ArrayList<>();
            for (String x : pool) if (!items.containsKey(x)) cand.add(x);
            if (!cand.isEmpty()) addItem(cand.get(random.nextInt(cand.size())), 1);
        }
        else if (type.equals("add_random_item_2")) {
            String[] pool = new String[]{"防毒面具","手电筒","收音机","斧头","猎枪","子弹","杀虫剂","口琴","扑克牌","跳棋","挂锁","皮包","童子军手册","医疗包", "地图"};
            ArrayList<String> cand = new ArrayList<>();
            for (String x : pool) if (!items.containsKey(x)) cand.add(x);
            // Both units are of the same randomly chosen item.
            if (!cand.isEmpty()) addItem(cand.get(random.nextInt(cand.size())), 2);
        }
        else if (type.equals("hunger_all")) {
            int add = (parts.length > 1) ? parseIntSafe(parts[1]) : 1;
            for (Person p : persons.values()) if (p.alive && p.atHome) p.hungerLevel += add;
        }
        else if (type.equals("sick_random_one")) {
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
            String item = (o == 0) ? "收音机" : (o == 1) ? "地图" : (o == 2) ? "猎枪" : null;
            if (item != null) {
                if (!items.containsKey(item)) addItem(item, 1);
                else { food += 2; todayRecords.add("（+2 罐头）"); }
            }
        }
        else if (type.equals("safe_with_map_open")) {
            // 70% success, split evenly three ways. On failure the can count is floored at 0 so it
            // never goes negative.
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
                int r = random.nextInt(100);
                if (r < 50) { food += 1; todayRecords.add("（+1 罐头）"); }
                else { if (items.containsKey("收音机")) removeItem("收音机", 1); }
            }
        }
        else if (type.equals("crocodile_axe")) {
            // 鳄鱼：拿到物资，但随机1人生病
            addRandomItemOnce();
            randomOneSick(1);
        }
        else if (type.equals("crocodile_flashlight")) {
            // 鳄鱼：拿到地图或医疗包，但随机1人受伤
            int out = (choice == 0 || choice == 1) ? choice : (random.nextInt(2));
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
            sickAll(4);
            // Choice 1 targets the bag, and every other value the radio. Everyone at home gets
            // sickness +4 first.
            String item = (choice == 1) ? "皮包" : "收音机";
            if (!items.containsKey(item)) addItem(item, 1);
            else { food += 2; todayRecords.add("（+2 罐头）"); }
        }
else if (type.equals("hunt")) {
            // 中文注释：狩猎4选1
            clearWeakAll();
            int o = (choice>=0 && choice<=3) ? choice : random.nextInt(4);
            // The victim is the role tied to the current option index. If that role resolves but
            // the person is dead or away, nobody dies; there is no fallback to a random member.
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
            // The unset index falls back to 50/50. A loss floors the resource at 0.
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
            // The unset index gives 60% no harm and 40% injury to 爸爸. Only alive is checked here,
            // not atHome.
            int outc = (currentOutcomeIndex >= 0) ? currentOutcomeIndex : (random.nextInt(100) < 60 ? 0 : 1);
            if (outc==1) {
                Person b = persons.get("爸爸");
                if (b != null && b.alive) { b.injuryDays += 1; addStatus(b, "受伤"); todayRecords.add("（爸爸被斧头划伤，受伤了）"); }
            }
        }
        else if (type.equals("sleep_medkit")) {
            // Fatigue and weakness counters are both zeroed, but only the "乏力" status tag is
            // removed.
            for (Person p : persons.values()) if (p.alive && p.atHome) { p.fatigueDays=0; p.weakDays=0; removeStatus(p,"乏力"); }
            todayRecords.add("（全家的疲劳和乏力都好了）");
        }
        else if (type.equals("sleep_none")) {
            if (random.nextInt(100) < 60) {
                for (Person p : persons.values()) if (p.alive && p.atHome) p.fatigueDays+=2;
                todayRecords.add("（全家感到疲劳）");
            }
            // This roll is independent of the fatigue roll above, so both, either or neither can
            // happen.
            if (random.nextInt(100) < 40) for (Person p : persons.values()) if (p.alive && p.atHome) p.crazyDays+=1;
        }
        else if (type.equals("robinhood_open")) {
            int outc = (currentOutcomeIndex >= 0) ? currentOutcomeIndex : random.nextInt(4);
            if (outc==0) {
                ArrayList<String> cand = new ArrayList<String>();
                // Every unit of every item except cans, water and the cat becomes its own entry. A
                // stack is therefore more likely to be hit: 3 bullets and 1 axe give 4 entries, 3
                // of them bullets.
                for (String k : items.keySet()) {
                    if (k.equals("罐头") || k.equals("水") || k.equals("猫")) continue;
                    for (int i=0;i<items.get(k);i++) cand.add(k);
                }
                // At most two units are taken. Removing each pick from the candidates prevents
                // drawing the same unit twice.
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
            if (o==0) { food += 1; todayRecords.add("（+1 罐头）"); }
            else if (o==1) { if (!items.containsKey("子弹")) addItem("子弹", 1); else { food += 1; todayRecords.add("（+1 罐头）"); } }
            else if (o==2) { if (!items.containsKey("皮包")) addItem("皮包", 1); else { food += 1; todayRecords.add("（+1 罐头）"); } }
            else if (o==3) { randomOneSick(5); }
            else { randomOneInjured(1); }
        }
        else if (type.equals("map_search:1") || type.equals("map_search:2") || type.equals("map_search:3") || type.equals("map_search:4")) {
            mapSearchReward();
        }
        else if (type.equals("tank_check")) {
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
            clearWeakAll();
            food += 2; todayRecords.add("（+2 罐头）");
            water += 2; todayRecords.add("（+2 水）");
            // The mask can only be lost when one is owned, and then with 50% chance.
            if (items.containsKey("防毒面具") && random.nextInt(100) < 50) removeItem("防毒面具", 1);
        }
        else if (type.equals("harmonica_music")) {
            food += 1; todayRecords.add("（+1 罐头）");
            water += 1; todayRecords.add("（+1 水）");
        }
        else if (type.equals("wolverine_open")) {
            // This handler ignores both choice and the outcome index; it always rolls one of
            // three.
            int outc = random.nextInt(3);
            if (outc==0) addItem("猎枪", 1);
            else if (outc==1) addItem("斧头", 1);
            else { water += 2; todayRecords.add("（+2 水）"); }
        }
        else if (type.equals("ammo_merchant_give")) {
            if (random.nextInt(100) < 50) { if (!items.containsKey("收音机")) addItem("收音机",1); else { food+=2; todayRecords.add("（+2 罐头）"); } }
            else { food+=1; todayRecords.add("（+1 罐头）"); water+=1; todayRecords.add("（+1 水）"); }
        }
        else if (type.equals("rat_axe")) {
            todayRecords.add("（成功消灭了突变老鼠）");
        }
        else if (type.equals("rat_shotgun")) {
            if (random.nextInt(100) < 50) todayRecords.add("（成功消灭了突变老鼠）");
            else { if (items.containsKey("猎枪")) removeItem("猎枪",1); todayRecords.add("（猎枪炸膛，损失1猎枪）"); }
        }
        else if (type.equals("rat_fail")) { removeItem("罐头",1); todayRecords.add("（-1 罐头）"); }
        else if (type.equals("stone_buy")) { addItem("挂锁",1); stoneBought = true; }
        else if (type.equals("stone_refuse")) { }
        else if (type.equals("mushroom_eat")) {
            // Success lowers hunger by one for everyone at home, floored at 0.
            if (random.nextInt(100) < 50) { for (Person p : persons.values()) if (p.alive && p.atHome) p.hungerLevel = Math.max(0, p.hungerLevel-1); todayRecords.add("（全员缓解一轮饥饿）"); }
            else { randomOneSick(5); todayRecords.add("（随机一人 +5 挂病）"); }
        }
        else if (type.equals("mushroom_refuse")) { }
        else if (type.equals("refugee_water")) { cureAllCrazy(); todayRecords.add("（全员恢复理智）"); }
        else if (type.equals("refugee_food")) { cureAllCrazy(); todayRecords.add("（全员恢复理智）");
            // 中文注释：老人的礼物（没有收音机/地图时才给）
            if (choice==1) { if (getItemCount("收音机") <= 0) { addItem("收音机", 1); todayRecords.add("（+1 收音机）"); } }
            else if (choice==2) { if (getItemCount("地图") <= 0) { addItem("地图", 1); todayRecords.add("（+1 地图）"); } }
        }
        else if (type.equals("refugee_medkit")) { removeItem("医疗包",1); todayRecords.add("（-1 医疗包）"); cureAllCrazy(); todayRecords.add("（全员恢复理智）"); }
        else if (type.equals("refugee_refuse")) { if (choice==1) robByRefugees(); }
        else if (type.equals("bug_spray_medkit")) {
            // Any choice outside 0–3 is treated as 0, so the medkit is the default reward.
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
                // Each resource is only reduced when above zero. A family with none left still
                // receives the singer's rewards.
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
            // Every listening code sets lastRadioListenDay and increments radioTimesFired.
            // radio_not_listen and tune_radio update only the day, and radio_skip updates neither.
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
            // 中文注释：先不听
            todayRecords.add(textManager.radioSkip());
        }
        else if (type.equals("radio_not_listen")) { lastRadioListenDay = currentDay; }
        else if (type.equals("radiation_give_map")) {
            // 中文注释：结局序号非0时失去地图
            boolean loseMap = (currentOutcomeIndex != 0);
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
            addItem("猫", 1); hadCat = true; cureAllCrazy();
            todayRecords.add("（有了猫的陪伴，全家恢复理智）");
            // Buying the cat always ends the dog line. At stage 5 the dog itself is driven off and
            // its flags cleared. Earlier stages only deactivate the line and keep hadDog.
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
            // r 0–29 (30%) scratches, 30–54 (25%) spills water, 55–79 (25%) eats a can, and 80–99
            // (20%) does nothing.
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
        else if (type.equals("bath_bullet")) { if (!todayNoSick) for (Person p : persons.values()) if (p.alive && p.atHome) p.sickLevel = 2; todayRecords.add("（全家清洁，生病降为2层）"); }
        else if (type.equals("bath_spray")) { if (!todayNoSick) for (Person p : persons.values()) if (p.alive && p.atHome) p.sickLevel = 2; todayRecords.add("（全家清洁，生病降为2层）"); }
        else if (type.equals("bath_gasmask")) { if (!todayNoSick) for (Person p : persons.values()) if (p.alive && p.atHome) p.sickLevel = 2; todayRecords.add("（全家清洁，生病降为2层）"); }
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
        else if (type.equals("hurt_repel")) { todayRecords.add("（下次土匪来袭将自动击退）"); }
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
        else if (type.equals("caravan_give")) { String all = pickUnownedRandomOwnedItem(); if (all != null) { removeItem(all, 1); todayRecords.add("（-" + all + "）"); } caravanVisited = true; caravanRefused = false; caravanReturnDay = currentDay + 20 + random.nextInt(11); }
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

}
