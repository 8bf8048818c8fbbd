package com.e123;

import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * 求生管理器，管理游戏核心数据状态。
 */
public class SurvivalManager {
    private MainActivity mainActivity;
    private TextManager textManager;
    private LinearLayout mainLayout;
    private Handler mainHandler;
    private Random random = new Random();

    // 基础数据
    private int currentDay = 1;
    private float food = 0;
    private float water = 0;

    // 统计数据（整局游戏累计）
    private float statWaterDrunk = 0f;
    private float statFoodEaten = 0f;

    /**
     * 物品存储（罐头和水不在其中，分别记在 food 和 water）：格式 { "防毒面具":数量, ... }
     */
    private HashMap<String, Integer> items = new HashMap<>();
    private ArrayList<String> itemList = new ArrayList<>();

    /** 家人状态 */
    private HashMap<String, Person> persons = new HashMap<>();

    /** 难度 */
    private String gameDifficulty = "";

    /** 当前屏幕状态 */
    private String currentScreen = "survival";

    /** 焦点相关 */
    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;
    private int diaryFocusIndex = 0;  // 日记焦点位置

    /** 当前天记录列表 */
    private ArrayList<String> todayRecords = new ArrayList<>();
    /** 上一日死亡记录暂存 */
    private ArrayList<String> deathRecordBuffer = new ArrayList<>();
    /** 治疗记录缓冲（追加到 buildTodayRecords 末尾） */
    private ArrayList<String> cureRecordBuffer = new ArrayList<>();

    /** 求生界面音乐是否正在播放 */
    private boolean isMusicPlaying = false;

    /** 准备阶段状态 */
    private boolean preparingPhase = false;
    private boolean preparingMinTimeElapsed = false;
    private int preparingSoundCount = 0;
    private boolean preparingFinished = false;

    /** 防止显示界面时焦点触发语音 */
    private boolean suppressFocusSpeak = false;

    /** 编辑模式 */
    private boolean inEditMode = false;

    // ==================== 初始化 ====================

    /**
     * 初始化四个家人的状态。
     */
    private void initPersons() {
        // 重置日记选中位置
        diaryFocusIndex = 0;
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
        // Other items are capped at 1: owning one and adding 2 still leaves 1, yet the record
        // always reads "+1".
        items.put(name, Math.min(1, currentCount + count));
        // itemList keeps first-added order for listing and must hold exactly the keys of items;
        // every removal below drops the name from both.
        if (!itemList.contains(name)) {
            itemList.add(name);
        }
        todayRecords.add("（+1 " + name + "）");
    }

    /**
     * 从储物柜删除指定数量的物品。
     */
    public void removeItem(String name, int count) {
        if (name.equals("罐头")) {
            // Food and water floor at 0, but the eaten/drunk statistics grow by the full requested
            // count, so with 1 can left, removing 2 leaves 0 cans and adds 2 to statFoodEaten.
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
        // An unknown name changes nothing and writes no record.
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
        // The float stock is truncated, so 2.5 cans reports as 2.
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
        ArrayList<String> names = new ArrayList<>();
        // Cans and water are always listed first, even at zero.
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

        // The fallback runs only when the person owns none of their own pool items, and it never
        // picks the cat.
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
                // Other items are capped at 1 by addItem, so this decrement normally removes the
                // item from both items and itemList.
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
            todayRecords.add(getArrivalText());

            // 难度加成物品/罐头/水
            if (!gameDifficulty.equals("沙皇炸弹")) {
                todayRecords.add(textManager.getDifficultySuppliesText());
                applyDifficultyBonus();
            }

            // 物资统计（难度加成之后，不计家人）
            int canCount = (int) food;
            int waterCount = (int) water;
            int familyItemCount = 0;
            for (String key : items.keySet()) {
                // Family names stored as item keys are left out of the other-items total.
                if (!isFamily(key)) {
                    familyItemCount += items.get(key);
                }
            }
            // The whole summary is skipped only when cans, water and other items are all zero;
            // once shown, the can and water lines both appear even if one of them is zero.
            if (canCount > 0 || waterCount > 0 || familyItemCount > 0) {
                todayRecords.add(textManager.getCanCountText(canCount));
                todayRecords.add(textManager.getWaterCountText(waterCount));
                if (familyItemCount > 0) {
                    String itemCountText = textManager.getOtherItemsCountText(familyItemCount);
                    if (itemCountText != null && !itemCountText.isEmpty()) {
                        todayRecords.add(itemCountText);
                    }
                }
            }
        }

        // 今日状态汇总（存活且在家的人才记录状态）
        for (Person p : persons.values()) {
            // Members who are dead or away produce no status lines.
            if (p.alive && p.atHome) {
                ArrayList<String> statusTexts = getPersonStatusTexts(p);
                todayRecords.addAll(statusTexts);
            }
        }

        // 插入上一日死亡记录（置于最前）
        if (!deathRecordBuffer.isEmpty()) {
            // Inserting at index 0 after the status lines are in place puts the previous day's
            // deaths ahead of everything, including the day 1 arrival text. The buffer is not
            // cleared here.
            todayRecords.addAll(0, deathRecordBuffer);
        }
        // 治疗记录
        if (!cureRecordBuffer.isEmpty()) {
            // Cure records are appended after all status lines.
            todayRecords.addAll(cureRecordBuffer);
        }
    }

    /**
     * 应用难度加成物品、罐头和水（追加到本日记录）。
     * 沙皇炸弹不加成。
     */
    private void applyDifficultyBonus() {
        // The 沙皇炸弹 check is repeated so this method can also be called without the caller's check.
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
            // Already owned items are excluded, so the bonus never adds a duplicate.
            if (!items.containsKey(item)) {
                available.add(item);
            }
        }

        int addedItemCount = 0;
        // 先随机选出物品
        for (int i = 0; i < maxItems && !available.isEmpty(); i++) {
            // Removing the picked item from available prevents the same item from being drawn
            // twice. addItem writes one record line per item.
            String item = available.remove(random.nextInt(available.size()));
            addItem(item, 1);
            addedItemCount++;
        }
        // 物品不够补罐头水
        int supplyCount = maxFood + (addedItemCount < maxItems ? (maxItems - addedItemCount) : 0);

        int waterBonus = 0;
        int canBonus = 0;
        for (int i = 0; i < supplyCount; i++) {
            // Each unit is randomly assigned to either water or cans, so 5 units could come out as
            // 5 water and 0 cans.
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
        boolean father = persons.get("爸爸").alive;
        boolean mother = persons.get("妈妈").alive;
        boolean son = persons.get("儿子").alive;
        boolean daughter = persons.get("女儿").alive;

        int aliveCount = (father ? 1 : 0) + (mother ? 1 : 0) + (son ? 1 : 0) + (daughter ? 1 : 0);

        // Only combinations with a matching text are handled. One survivor who is only the son or
        // only the daughter, or no survivors at all, falls through to "".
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
        ArrayList<String> texts = new ArrayList<>();
        String name = p.name;

        // 疼痛/受伤（疼痛 > 受伤，只显示疼痛）
        if (p.painDays > 0) {
            texts.add(textManager.getPainText(name));
        } else if (p.injuryDays > 0) {
            // An injuryDays value of 1 shows the first-day text, and 2 or more shows the
            // persisting text.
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

        // Checking the flag first keeps the music from restarting every time the screen is
        // rebuilt.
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
        // Without a container there is nothing to draw on, so the phase ends at once and no timers
        // are posted.
        if (mainLayout == null) {
            preparingPhase = false;
            return;
        }
        // The reward log is cleared only when the phase starts on day 1 or earlier.
        if (currentDay <= 1) {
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
                // The counter is raised inside the delayed task, not when the task is posted.
                // Because the day sound (500 ms) and coughs (2500 ms) are counted before the 3700
                // ms minimum fires, the screen cannot finish before they start.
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
                    // A null callback means this sound is not counted in preparingSoundCount, so
                    // finishing the phase never waits for it.
                    mainActivity.playPrepareGghSound(nextGgh, null);
                }
            }, 1500);
        }

        // 生病的家人咳嗽音效（每人只播放一次）
        for (Person p : persons.values()) {
            // sickSoundPlayed is set before scheduling, so each sick member coughs at most once.
            // Only initPersons sets it back to false.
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
        // preparingFinished guards against a second finish, whether from a late sound callback,
        // the minimum timer or the force timer, so showSurvivalScreen runs only once per phase.
        if (preparingFinished) return;
        if (preparingMinTimeElapsed && preparingSoundCount == 0) {
            preparingFinished = true;
            mainLayout.setBackgroundColor(Color.parseColor("#1a1a2e"));
            // The flag is set before showSurvivalScreen so that the focus update the screen
            // triggers does not speak.
            suppressFocusSpeak = true;
            showSurvivalScreen(mainLayout);
            preparingPhase = false;
        }
    }

    /**
     * 强制结束准备阶段。
     */
    private void forceFinishPreparation() {
        if (preparingFinished) return;
        preparingFinished = true;
        // The counter is zeroed because callbacks still pending will decrement it later, and
        // checkPreparationDone returns early once preparingFinished is set.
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
            // The bound passed to nextInt must equal the array length: 3 here and 2 below.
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

}
