/*
 * Tests of the survival phase that skip scavenging. startSurvival writes the saved_* preferences
 * that a scavenge's time-up would leave and calls startSurvivalMode. The tests then drive
 * SurvivalManager directly. tapOn steps its focus to a row and double-taps it, endDay closes the
 * day through the notebook, and person and queue reach its private state with ReflectionHelpers.
 * Each day opens with a preparation of several seconds in which taps are ignored. That is why
 * tests idle 8000 ms before their first tapOn, and why endDay waits the same after each day.
 */
package com.e123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Map;

public class SurvivalGameTest extends AppTest {
    /**
     * The manager under test, taken from the activity by startSurvival.
     */
    private SurvivalManager sm;

    /** Starts survival as the scavenge's time-up does, with what startSurvivalMode reads from the saved scavenge. */
    private void startSurvival(String role, float food, float water, String items) {
        startSurvival(role, food, water, items, "沙皇炸弹");
    }

    private void startSurvival(String role, float food, float water, String items, String difficulty) {
        // Launches only if the test has not already done so, so a test can first set up the shop
        // or owned items.
        if (activity == null) toMenu();
        ((SharedPreferences) field("prefs")).edit().putFloat("saved_food", food).putFloat("saved_water", water)
                .putString("saved_items", items).putString("saved_player_role", role).putString("saved_difficulty", difficulty).commit();
        call("startSurvivalMode");
        sm = field("survivalManager");
    }

    /** Moves SurvivalManager's focus to the first row containing part and double-taps it. */
    private void tapOn(String part) {
        // Starts from the first row and checks at most items.size() rows; the loop increment
        // advances focus only after the current row fails to match.
        sm.moveFocusFirst();
        List<TextView> items = ReflectionHelpers.getField(sm, "focusItems");
        for (int i = 0; i < items.size(); i++, sm.moveFocusNext()) {
            if (items.get((int) ReflectionHelpers.getField(sm, "focusIndex")).getText().toString().contains(part)) {
                sm.onDoubleTap(); idle(100); return;
            }
        }
        throw new AssertionError("no '" + part + "' on " + sm.getCurrentScreen() + ": " + screen());
    }

    /** Backs out to the survival screen, then 笔记 → 结束 → 是, and waits out the next morning's preparation. */
    private void endDay() {
        // Up to three backs lead from any nested page to the survival screen.
        for (int i = 0; i < 3 && !sm.getCurrentScreen().equals("survival"); i++) sm.goBack();
        tapOn("笔记"); tapOn("结束"); tapOn("是 - 进入下一天"); idle(8000);
    }

    /**
     * Family members keyed by role name.
     */
    private SurvivalManager.Person person(String role) { return ((Map<String, SurvivalManager.Person>) ReflectionHelpers.getField(sm, "persons")).get(role); }

    /** Puts the events.txt event with this id among today's events, as triggerDailyEvents does. */
    private void queue(String id) {
        SurvivalManager.EventData ev = ReflectionHelpers.callInstanceMethod(sm, "findEventById", ClassParameter.from(String.class, id));
        ev.descIndex = 0;
        ((List<SurvivalManager.EventData>) ReflectionHelpers.getField(sm, "todayEvents")).add(ev);
    }

    private TextManager tm() { return field("tm"); }

    @Test public void preparationThenSurvivalScreenDiaryTabsAndNextDay() {
        startSurvival("爸爸", 2, 2, "儿子");
        idle(1000);
        assertEquals("第 1 天", screen());
        // A double tap during the preparation is ignored; after the 7 s wait the screen shows 设置
        // and 笔记.
        sm.onDoubleTap();                       // ignored while preparing
        idle(7000);
        assertTrue(spoken(), spoken().contains("第 1 天"));
        assertEquals("第 1 天\n设置\n笔记", screen());
        // Two right swipes move focus from 第 1 天 to 笔记.
        swipe(200, 0); swipe(200, 0); doubleTap();   // the gestures reach SurvivalManager: focus 笔记, open it
        assertTrue(screen(), screen().contains("笔记\n记录\n状态\n事件\n外出\n结束"));
        tapOn("记录");
        // Playing as 爸爸 with only 儿子 carried in, the arrival text is the father-and-son one and 妈妈
        // is listed as dead.
        assertTrue(screen(), screen().contains(tm().getArriveOnlyFatherAndSonText()));
        tapOn("下一页");
        assertTrue(screen(), screen().contains("爸爸 状态正常\n妈妈 已死亡\n儿子 状态正常"));
        assertTrue(screen(), screen().contains("水：2.00瓶\n罐头：2.00份"));
        tapOn("下一页");
        assertTrue(screen(), screen().contains("今天没有事件。"));
        tapOn("下一页");
        assertTrue(screen(), screen().contains("当前未准备外出，不可外出"));
        tapOn("下一页");
        assertTrue(screen(), screen().contains("结束这一天"));
        sm.goBack();
        assertEquals("diary", sm.getCurrentScreen());
        sm.goBack();
        assertEquals("survival", sm.getCurrentScreen());
        endDay();
        assertEquals("第 2 天\n设置\n笔记", screen());
    }

    /** Issue 14: carried-in items are in the game before the day-1 bonus, which skips them and counts them. */
    @Test public void carriedItemsEnterOnceBeforeTheDayOneBonus() {
        toMenu();
        SaveManager save = SaveManager.get(activity);
        // SHOP_ITEMS is a private static array on MainActivity; each item is owned once and chosen
        // to be carried in.
        List<String> shop = java.util.Arrays.asList((String[]) ReflectionHelpers.getStaticField(MainActivity.class, "SHOP_ITEMS"));
        for (String item : shop) save.addOwnedItem(item, 1);
        save.setPreGameItems(new java.util.ArrayList<>(shop));
        startSurvival("爸爸", 0, 0, "", "小男孩");
        List<String> day1 = ReflectionHelpers.getField(sm, "todayRecords");
        for (String item : shop) {
            assertEquals(item, 1, sm.getItemCount(item));
            assertFalse(day1.toString(), day1.contains("（+1 " + item + "）"));
        }
        assertTrue(day1.toString(), day1.contains("另外还有 15 件道具。"));   // 13 carried + 手电筒, 挂锁 from the bonus
        // Carrying an item in uses up the saved stock and clears the pre-game list.
        assertEquals(0, save.getOwnedItem("斧头"));
        assertTrue(save.getPreGameItems().isEmpty());
    }

    @Test public void rationingEatDrinkRefundAndMedkitTakeEffectNextMorning() {
        startSurvival("爸爸", 1, 1, "儿子,医疗包");
        idle(8000);
        // A sickLevel of 2 shows as 不适 on the status row.
        person("爸爸").sickLevel = 2;
        tapOn("笔记"); tapOn("状态"); tapOn("爸爸 不适");
        assertTrue(screen(), screen().contains("爸爸 - 操作\n当前食物：1.00 罐\n当前水：1.00 瓶"));
        tapOn("吃饭喝水");
        assertTrue(spoken(), spoken().contains("已吃饭，状态次日生效。已喝水，状态次日生效。"));
        // Eating and drinking each take 0.25 at once: 1.00 becomes 0.75.
        assertTrue(screen(), screen().contains("当前食物：0.75 罐\n当前水：0.75 瓶\n吃饭喝水\n已吃饭\n已喝水"));
        // Cancelling the meal refunds the food, so the next morning shows food at 1.00 and water
        // at 0.75.
        tapOn("已吃饭");
        assertTrue(spoken(), spoken().contains("已取消吃饭"));
        tapOn("使用医疗包：否");
        assertTrue(spoken(), spoken().contains("已使用医疗包，明日将清除伤病"));
        // The medkit is used up at once, while the cure shows the next morning.
        assertEquals(0, sm.getItemCount("医疗包"));
        endDay();
        tapOn("笔记"); tapOn("记录");
        assertTrue(screen(), screen().contains(tm().getSickCuredText("爸爸")));
        tapOn("下一页");
        assertTrue(screen(), screen().contains("水：0.75瓶\n罐头：1.00份"));
        assertFalse(screen(), screen().contains("爸爸 不适"));
        // The son was given no water, so he is thirsty the next morning.
        assertTrue(screen(), screen().matches("(?s).*儿子 [^\n]*口渴.*"));
    }

    @Test public void eventOptionsAndYesNoToggleSettleNextMorning() {
        startSurvival("爸爸", 0, 0, "");
        idle(8000);
        queue("E002"); queue("E013");
        tapOn("笔记"); tapOn("事件");
        assertTrue(screen(), screen().contains("第 1 / 2 个事件\n储藏室的角落里好像有几个罐头。\n未选中○ 去翻一翻\n未选中○ 不去管它"));
        tapOn("去翻一翻");
        assertTrue(screen(), screen().contains("已选中● 去翻一翻"));
        tapOn("下一个事件");
        assertTrue(screen(), screen().contains("第 2 / 2 个事件\n孩子们想在墙上画画。\n一起画画：未使用"));
        // The yes/no row toggles on each tap, so three taps leave it 已使用.
        tapOn("一起画画"); tapOn("一起画画"); tapOn("一起画画");
        assertTrue(screen(), screen().contains("一起画画：已使用"));
        endDay();
        tapOn("笔记"); tapOn("记录");
        assertTrue(screen(), screen().contains("我们在角落里翻出了两个罐头。"));
        // The chosen option pays out the next morning: two cans.
        assertTrue(screen(), screen().contains("（+2 罐头）"));
        assertTrue(screen(), screen().contains("我们画了一张全家福，大家都笑了。"));
    }

    @Test public void outingUnlockedByE066GoesWithACanAndReturnsWithLoot() {
        startSurvival("爸爸", 2, 0, "儿子");
        idle(8000);
        endDay();
        tapOn("笔记"); tapOn("事件");
        assertTrue(screen(), screen().contains("外面的风声小了一些。是不是该派人出去找物资了？"));
        // Answering the E066 prompt unlocks an outing for the next day.
        tapOn("明天派人出去");
        endDay();
        tapOn("笔记"); tapOn("外出");
        tapOn("爸爸 未选择");
        assertTrue(screen(), screen().contains("爸爸，主要携带道具"));
        tapOn("罐头"); tapOn("确认选择");
        assertTrue(screen(), screen().contains("爸爸 已选择，携带：罐头"));
        ReflectionHelpers.setField(sm, "nextOutingMustReturn", true);   // the success roll
        ReflectionHelpers.setField(sm, "robberFired", true);            // a robber may kidnap him while out
        endDay();
        tapOn("笔记"); tapOn("记录");
        assertTrue(screen(), screen().contains(tm().getOutingDepartText("爸爸")));
        // Ends up to nine more days until the father is back from the outing.
        for (int day = 0; day < 9 && person("爸爸").isOut; day++) endDay();
        tapOn("笔记"); tapOn("记录");
        assertTrue(screen(), screen().contains(tm().getOutingReturnText("爸爸")));
        // The return line credits some number of water or cans.
        assertTrue(screen(), screen().matches("(?s).*（\\+\\d+ (水|罐头)）.*"));
    }

    @Test public void nobodyDrinksEndsInDeathOnDay6ThenEndingScreenSavesAndSharesAndGoesBackToMenu() {
        startSurvival("爸爸", 0, 0, "");
        SaveManager save = SaveManager.get(activity);
        int coins = save.getCoins();
        idle(8000);
        // Ending days 1 to 5 reaches the death on day 6.
        for (int day = 1; day < 6; day++) endDay();
        tapOn("笔记");
        // After the death the notebook offers only 记录.
        assertEquals("笔记\n记录", screen());
        tapOn("记录");
        assertTrue(screen(), screen().contains(tm().edEndDeath() + "\n我们坚持了 6 天"));
        // The death text appears exactly once on the page.
        assertEquals(screen(), 1, screen().split(tm().edEndDeath(), -1).length - 1);
        tapOn("进入结算");
        idle(2000);
        assertEquals("ending", sm.getCurrentScreen());
        assertTrue(screen(), screen().contains("死亡结局"));
        assertTrue(screen(), screen().contains("存活天数：6"));
        String share = ReflectionHelpers.getField(sm, "shareText");
        // The share text is saved as the newest record, at index 0.
        assertEquals(share, save.getRecords().get(0));
        // exp 2 × 6 days (no event answered) = 12: level 2 with 2 left, +50 coins for the level, +3 (12 / 4)
        assertEquals(2, save.getLevel());
        assertEquals(2, save.getExp());
        assertEquals(coins + 53, save.getCoins());
        assertTrue(screen(), screen().contains("得到：经验 +12，罐头币 +50，升级到 2 级（新人）"));
        tapOn("分享结算");
        assertEquals(share, clipboard());
        tapOn("返回主菜单");
        assertEquals("menu", currentScreen());
    }

    @Test public void quittingFromTheSurvivalSettingsReturnsToTheMenuRecordingNothing() {
        startSurvival("爸爸", 1, 1, "");
        idle(8000);
        tapOn("设置");
        assertTrue(screen(), screen().contains("设置\n音乐音量: "));
        tapOn("退出至主菜单");
        assertEquals("menu", currentScreen());
        assertNull(field("survivalManager"));
        // Quitting from the settings keeps no game record.
        assertTrue(SaveManager.get(activity).getRecords().isEmpty());
    }

    @Test public void aNameGivenInTheShopShowsInTheSurvivalRecordsAndStatus() {
        toMenu();
        SaveManager.get(activity).setCoins(100);
        choose("商贩"); choose("修改类商品区"); choose("妈妈："); input("多萝西");
        assertTrue(spoken(), spoken().contains("改名成功：多萝西"));
        startSurvival("妈妈", 0, 0, "");
        idle(8000);
        tapOn("笔记"); tapOn("记录");
        assertTrue(screen(), screen().contains(tm().getArriveOnlyMotherText()));
        // The given name replaces 妈妈 in every text.
        assertTrue(screen(), screen().contains("多萝西") && !screen().contains("妈妈"));
        endDay();
        tapOn("笔记"); tapOn("记录");
        // The next morning's line that starts with the new name mentions thirst, since nobody had
        // water.
        assertTrue(screen(), screen().matches("(?s).*\\n多萝西[^\\n]*渴.*") && !screen().contains("妈妈"));
        tapOn("下一页");
        assertTrue(screen(), screen().contains("多萝西 口渴"));
    }
}
