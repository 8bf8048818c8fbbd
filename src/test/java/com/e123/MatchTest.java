package com.e123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Matches against the AI (jobs 27-29, 34): settlement, cups on their difficulty's board, rematch, leaving a match. */
public class MatchTest extends AppTest {

    /** 赛事 → 拾荒赛 → 人机对战 → 开始对战 → difficulty: the round runs out with score loot handed in. */
    private void playAiLoot(String diff, int score) {
        choose("赛事"); choose("拾荒赛"); choose("人机对战"); choose("开始对战"); choose(diff);
        idle(3000);
        setField("lootCollectedTotal", score);   // the cap of the AI's loot is 60 at bag 3, density 3
        idle(80000);
    }

    @Test public void aiLootWinShowsOnItsDifficultysCupBoard() {
        String me = uniqueName();
        serverPlayer(me);
        playAiLoot("困难", 61);
        assertEquals("duelsettle", currentScreen());
        assertTrue(screen(), screen().contains("结果：你赢了！"));
        choose("返回赛事"); call("goBack");
        choose("排行榜"); choose("拾荒杯榜"); choose("胖子");
        waitFor(() -> screen().contains(me + "，1 个杯"));
    }

    /** 赛事 → 生存赛 → 人机对战 → difficulty: the family's survival starts. */
    private SurvivalManager startAiSurvival(String diff) {
        choose("赛事"); choose("生存赛"); choose("人机对战"); choose(diff);
        idle(20000);
        return field("survivalManager");
    }

    /** The survival run ends on the given day (its ending screen calls onGameFinished). */
    private void endSurvival(SurvivalManager sm, int day) {
        ReflectionHelpers.setField(sm, "triggeredEnding", "DEATH");
        ReflectionHelpers.setField(sm, "endingDay", day);
        sm.showEndingScreen();
        idle(1000);
    }

    /** SurvivalManager's double tap on row i of its screen. */
    private void survivalTap(SurvivalManager sm, int i) {
        ReflectionHelpers.setField(sm, "focusIndex", i);
        sm.onDoubleTap();
        idle(300);
    }

    @Test public void aiSurvivalMatchEndsInItsSettlement() {
        serverPlayer(uniqueName());
        endSurvival(startAiSurvival("困难"), 81);   // the AI survives at most 80 days
        assertEquals("duelsettle", currentScreen());
        assertTrue(screen(), screen().contains("生存赛 · 困难 · 结算"));
        assertTrue(screen(), screen().contains("你：81 天"));
        assertTrue(screen(), screen().contains("结果：你赢了！"));
    }

    @Test public void aiRematchPlaysTheSameMatchAgain() {
        serverPlayer(uniqueName());
        endSurvival(startAiSurvival("极端"), 1);
        choose("再来一局");
        idle(20000);
        assertTrue(spoken(), spoken().contains("人机对战，极端难度。看你能否超越对手。"));
        endSurvival(field("survivalManager"), 81);
        assertTrue(screen(), screen().contains("生存赛 · 极端 · 结算"));
        assertTrue(screen(), screen().contains("结果：你赢了！"));
    }

    @Test public void leftMatchLeavesTheNextGameOrdinary() {
        serverPlayer(uniqueName());
        SurvivalManager sm = startAiSurvival("困难");
        survivalTap(sm, 1);   // 设置
        survivalTap(sm, 3);   // 退出至主菜单
        assertEquals("menu", currentScreen());
        choose("新游戏"); choose("开始游戏");
        idle(3000);
        setField("hasSubmitted", true);   // handed in, standing on the hand-in cell
        setField("playerRow", field("submitRow")); setField("playerCol", field("submitCol"));
        idle(80000);
        endSurvival(field("survivalManager"), 3);
        assertEquals("survival", currentScreen());
        assertFalse(screen(), screen().contains("再来一局"));
    }
}
