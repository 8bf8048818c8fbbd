/*
 * Tests of the scavenge phase, driven through AppTest's helpers: menu choices, reflected calls and
 * field reads on the activity, and idle to advance the clock. walkTo and fetchFoodOrWater move the
 * player one cell per movePlayer call, reading playerRow and playerCol after each step, so a test
 * can pick up an item and carry it to the hand-in cell. Every test depends on the timed phases
 * after 开始游戏: a start delay, the preview's speech buffer, a preview whose length depends on the
 * difficulty, a start buffer and a 60 s round. Time-up then either starts survival or fails back
 * to the menu.
 */
package com.e123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScavengeTest extends AppTest {
    /** Walks the player step by step to the cell (r, c). */
    private void walkTo(int r, int c) {
        // Rows are walked first, then columns. Integer.signum gives -1, 0 or 1, so each call moves
        // a single cell toward the target; going from row 0 to row 3 takes three calls with +1.
        // The idle lets each move settle before the position is read again.
        while ((int) field("playerRow") != r) { call("movePlayer", Integer.signum(r - (int) field("playerRow")), 0); idle(100); }
        while ((int) field("playerCol") != c) { call("movePlayer", 0, Integer.signum(c - (int) field("playerCol"))); idle(100); }
    }

    /** Walks to the first can or water on the map and picks it up. */
    private void fetchFoodOrWater() {
        String[][] map = field("map");
        for (int r = 0; r < map.length; r++)
            for (int c = 0; c < map.length; c++)
                if (map[r][c].equals("罐头") || map[r][c].equals("水")) { walkTo(r, c); call("pickupItem"); idle(100); return; }
        throw new AssertionError("no can or water on the map");
    }

    @Test public void newGameSetupAppliesRoleDifficultyBagDensityAndCarriedItem() {
        toMenu();
        SaveManager.get(activity).setCoins(20);
        choose("商贩"); choose("增加类商品区"); choose("斧头");
        call("goBack"); call("goBack");        // shop → trader → menu
        choose("新游戏");
        // Each choose moves one of these options one step, and the next assertion shows the values
        // that one press of each gives.
        choose("人物："); choose("难度："); choose("背包空间："); choose("刷新密度：");
        assertTrue(screen(), screen().contains("人物：妈妈\n难度：胖子\n背包空间：4\n刷新密度：4"));
        choose("带入道具"); choose("斧头");
        assertTrue(spoken(), spoken().contains("斧头，已选择带入"));
        choose("开始游戏");
        idle(3000);
        assertTrue(spoken(), spoken().contains("人物：妈妈，难度：胖子"));
        String[][] map = field("map");
        assertEquals(4, map.length);
        assertTrue(screen(), screen().contains("背包: 0/4"));
        int items = 0;
        // Every non-empty cell except the hand-in area counts as an item; with 刷新密度 at 4 the count
        // is 4.
        for (String[] row : map) for (String cell : row) if (!cell.isEmpty() && !cell.equals("上交区")) items++;
        assertEquals(4, items);
        idle(2800 + 5000 + 2800);               // preview's speech buffer, 胖子's 5 s preview, then the start buffer
        fetchFoodOrWater();
        // The bottom row's middle cell, (3, 2) on this 4-row map; standing there at time-up hands
        // in the carried can or water.
        walkTo(map.length - 1, map.length / 2);
        // Long enough for the rest of the 60 s round and the switch into survival.
        idle(70000);
        assertEquals("survival", currentScreen());
        // The carried axe has left the saved stock and is now one item in the survival inventory.
        assertEquals(0, SaveManager.get(activity).getOwnedItem("斧头"));
        assertEquals(1, ((SurvivalManager) field("survivalManager")).getItemCount("斧头"));
    }

    @Test public void scavengePreviewPickUpHandInThenTimeUpStartsSurvival() {
        toMenu();
        choose("新游戏"); choose("开始游戏");
        idle(2600 + 2800);                      // start delay, then the preview's speech buffer
        // Still inside the 10 s preview, so the pickup is refused.
        call("pickupItem");
        assertTrue(spoken(), spoken().contains("查看模式中，不能拾取"));
        idle(10000);                            // 小男孩: 10 s preview
        assertTrue(spoken(), spoken().contains("查看结束，开始游戏"));
        idle(2800);
        clearSpoken();
        fetchFoodOrWater();
        assertTrue(screen(), screen().contains("背包: 1/3"));
        walkTo(2, 1);
        idle(300);
        assertTrue(spoken(), spoken().contains("上交成功"));
        // A successful hand-in moves the round counter on to 2.
        assertTrue(screen(), screen().contains("第 2 轮"));
        // Waits out the rest of the round so that time-up arrives while the hand-in stands.
        idle(64000);
        assertTrue(spoken(), spoken().contains("时间到，物资已上交，成功进入生存阶段"));
        idle(2800);
        assertEquals("survival", currentScreen());
        idle(8000);
        assertTrue(screen(), screen().contains("第 1 天"));
    }

    @Test public void timeUpWithNothingHandedInFails() {
        toMenu();
        choose("新游戏"); choose("开始游戏");
        // The phases add up to 2600 + 2800 + 10000 + 2800 + 64000 ms, which reaches time-up with
        // nothing handed in.
        idle(2600 + 2800 + 10000 + 2800 + 64000);
        assertTrue(spoken(), spoken().contains("时间到，未上交物资，游戏失败"));
        idle(2800);
        assertEquals("menu", currentScreen());
        // A failed round leaves no survival manager behind.
        assertNull(field("survivalManager"));
    }

    @Test public void aRoundSentToTheBackgroundStillEndsAtTimeUp() {
        toMenu();
        choose("新游戏"); choose("开始游戏");
        idle(2600 + 2800 + 10000 + 2800 + 10000);   // 10 s into the 60 s round
        controller.pause().resume();                 // e.g. a call comes in
        // The 10 s before the pause plus these 54 s make 64 s from round start, the same wait the
        // other tests use, so time-up still fires after a pause and resume.
        idle(54000);
        assertTrue(spoken(), spoken().contains("时间到，未上交物资，游戏失败"));
    }
}
