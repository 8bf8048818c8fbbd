package com.e123;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the day's survival state and rebuilds each screen into mainLayout. Every show method
 * clears focusItems and adds rows in on-screen order, so focus indices depend on that order.
 */
public class SurvivalManager {
    private MainActivity mainActivity;

    private LinearLayout mainLayout;
    private TextManager textManager;

    private int currentDay = 1; // 第一天

    private float food = 0; // 罐头数量（份）
    private float water = 0; // 水数量（瓶）
    private HashMap<String, Integer> items = new HashMap<>(); // 物品库存
    private ArrayList<String> itemList = new ArrayList<>(); // 物品列表

    private HashMap<String, Person> persons = new HashMap<>();

    private String currentScreen = "survival"; // 初始界面
    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;

    // 人物操作菜单的焦点记忆
    private int personMenuFocusIndex = 0;
    private String personMenuRole = null;

    // 当前选中的人物角色
    private String selectedPerson = null;

    private int lastStatusFocus = 0;

    private boolean isInPersonMenu = false;

    private String primaryItem = null;
    private boolean inEditMode = false;

    /**
     * The outing choice starts as yes.
     */
    private boolean isOutingGo = true;

    private ArrayList<String> todayRecords = new ArrayList<>(); // 今日记录

    private boolean hasCockroach = false; // 是否有蟑螂
    private boolean daughterMutant = false; // 女儿是否已变异（影响吃喝/需求）
    private boolean outingUnlocked = false; // 是否已解锁外出

    /**
     * These totals are adjusted on both eating or drinking and undoing it.
     */
    private float statWaterDrunk = 0.0f; // 累计喝水瓶数
    private float statFoodEaten = 0.0f; // 累计吃掉的罐数

    private boolean dogAwaitingReturn = false; // 狗是否外出未归

    public void showStatusScreen() {
        currentScreen = "status";
        focusItems.clear(); // 焦点序列
        // Focus resumes at the index remembered for the status screen and is applied to the
        // rebuilt list.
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

        // makeNavButtons is expected to put prev at child 0 and next at child 1. The tags are how
        // navigation tells them apart.
        TextView prevButton = (TextView) navLayout.getChildAt(0);
        TextView nextButton = (TextView) navLayout.getChildAt(1);
        prevButton.setTag("prev");
        nextButton.setTag("next");
        focusItems.add(prevButton);
        focusItems.add(nextButton);

        // 显示人物
        String[] roles = {"爸爸", "妈妈", "儿子", "女儿"};
        // Every role in this array must be present in persons, since its fields are read without a
        // null check.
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
            // The role key tag lets a selected row be mapped back to its Person.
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
        LinkedHashMap countMap = new LinkedHashMap();

        // itemList may hold the same name several times. Counts are merged in first-seen order,
        // e.g. [电池, 电池, 斧头] shows "电池×2，斧头".
        for (String name : itemList) {
            // 跳过已经单独显示的特殊道具（罐头 / 水）
            // 另外跳过家人（爸爸/妈妈/儿子/女儿），它们不应该显示在“拥有道具”里
            if (name.equals("罐头") || name.equals("水") || isFamily(name)) {
                continue;
            }

            // 统计每一件物品的数量（同名累加）
            Integer countObj = (Integer) countMap.get(name);
            int cnt;
            if (countObj == null) {
                cnt = 1;
            } else {
                cnt = countObj.intValue() + 1;
            }
            countMap.put(name, new Integer(cnt));
        }

        // 按 Map 的遍历顺序生成文字：名称×数量
        Set entries = countMap.entrySet();
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();

            if (itemListText.length() > 0) {
                itemListText.append("，");
            }

            Integer countInt = (Integer) entry.getValue();
            int count = countInt.intValue();

            if (count > 1) {
                // 重复道具：显示“名称×数量”
                itemListText.append((String) entry.getKey())
                        .append("×")
                        .append(count);
            } else {
                // 普通道具：只显示名称
                itemListText.append((String) entry.getKey());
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
        TextView foodText = makeItem("水：" + String.format("%.2f", new Float(water)) + "瓶");
        mainLayout.addView(foodText);
        focusItems.add(foodText);
        TextView waterText = makeItem("罐头：" + String.format("%.2f", new Float(food)) + "份");
        mainLayout.addView(waterText);
        focusItems.add(waterText);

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

        // Pain takes precedence over injury, and insanity over craziness, so only the stronger of
        // each pair is shown.
        if (person.painDays > 0) sb.append("痛苦 ");
        else if (person.injuryDays > 0) sb.append("受伤 ");

        if (person.insaneDays > 0) sb.append("精神错乱 ");
        else if (person.crazyDays > 0) sb.append("疯狂 ");

        if (person.fatigueDays > 0) sb.append("疲劳 ");
        if (person.weakDays >= 20) sb.append("乏力 ");

        // If no condition applies, the person is reported as 状态正常.
        if (sb.length() == 0) sb.append("状态正常");
        return sb.toString().trim();
    }


    public void showOutingScreen() {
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
        TextView outingGoItem1 = makeItem("这次应该选择谁当家里的英雄呢？");
        mainLayout.addView(outingGoItem1);
        focusItems.add(outingGoItem1);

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
        TextView foodText = makeItem("当前食物：" + String.format("%.2f", new Float(food)) + " 罐");
        mainLayout.addView(foodText);
        focusItems.add(foodText);

        TextView waterText = makeItem("当前水：" + String.format("%.2f", new Float(water)) + " 瓶");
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

        // Focus order here is title 0, food 1, water 2, eat and drink 3, eat 4, drink 5, medkit 6.
        // Handlers that map a focus index to an action depend on this order.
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
        // Stores the possibly clamped index so the next visit starts from a valid row.
        personMenuFocusIndex = focusIndex;

        updateFocus();
    }

    private void showCarryItemScreen(String roleKey, boolean isPrimary) {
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
        List itemNames = getAllItemNames();
        for (int i = 0; i < itemNames.size(); i++) {
            String name = (String) itemNames.get(i);
            // 排除：罐头、水、猫、狗、家人
            if (name.equals("罐头") || name.equals("水") || name.equals("猫") || name.equals("狗") || isFamily(name)) continue;
            // When choosing the secondary item, the name held in this manager's primaryItem field
            // is left out of the list.
            if (!isPrimary && primaryItem != null && name.equals(primaryItem)) continue;

            TextView itemView = makeItem(name);
            itemView.setTag(name);
            mainLayout.addView(itemView);
            focusItems.add(itemView);
        }

        updateFocus();
    }

    // 处理吃喝
    private void handleEatDrink(String roleKey, boolean eat, boolean drink) {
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
        boolean hasEaten = false;
        boolean drinkOk = false;

        // 吃：食物足够则扣 0.25，次日生效
        if (eat) {
            // Each meal costs exactly 0.25 of a can. For example, food 0.5 allows two meals and
            // then 0.0. Since 0.25 is exact in binary floats, these steps alone add no rounding
            // drift.
            if (food >= 0.25f) {
                food -= 0.25f;
                statFoodEaten += 0.25f;
                todayRecords.add("（-0.25 罐头）");
                hasEaten = true;
                eatOk = true;
                person.hasEaten = true;
                // The meal is recorded now but its effect counts from the next day, so the "now"
                // flag stays false.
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
                // Adds a separating space only when an eating message already precedes it.
                record.append((record.length() > 0) ? " 水不足。" : "水不足。");
            }
        }

        // 全部失败时给出明确提示，否则播报记录
        if (eat && drink && !hasEaten && !drinkOk) speakNotice("食物不足，水不足");
        else if (eat && !hasEaten && !drink) speakNotice("食物不足");
        else if (drink && !drinkOk && !eat) speakNotice("水不足");
        else speak(record.toString());

        // Rebuilding the menu for the same role restores the remembered focus instead of jumping
        // to the top.
        showPersonMenu(roleKey);
    }

}
