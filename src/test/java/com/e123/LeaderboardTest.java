/*
 * Tests leaderboards. Other players report their records directly to the local game server, while
 * the app's player uploads its record through the profile. The board for a mode and difficulty is
 * then opened, and its rows and the player's own rank are read.
 */
package com.e123;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeaderboardTest extends AppTest {
    /** The app's player holds this record and syncs it from the profile. */
    private void reportMine(String key, int value) {
        ((SaveManager) call("sm")).bumpTotalRec(key, value);
        openProfile();
        choose("同步战绩到服务器");
        waitForSpoken("战绩上传成功");
        call("goBack");
    }

    private void openBoard(String board, String diff) {
        choose(board);
        choose(diff);
    }

    @Test public void daysBoardListsPlayersInOrderWithMyRank() throws Exception {
        String a = uniqueName(), b = uniqueName();
        otherPlayer(a, "bestFat", 90003);
        otherPlayer(b, "bestFat", 90001);
        String me = toMenu();
        // 90003, 90002 and 90001 put the app's player between the other two, so the row order
        // proves the board is sorted highest first.
        reportMine("bestFat", 90002);
        choose("排行榜");
        openBoard("生存天数榜", "胖子");
        waitFor(() -> screen().contains(b));
        String s = screen();
        assertTrue(s, s.contains("第1名，1级，无称号，" + a + "，最高存活 90003 天\n第2名，1级，无称号，" + me
                + "，最高存活 90002 天\n第3名，1级，无称号，" + b + "，最高存活 90001 天"));
        assertTrue(s, s.contains("【我的排名】第2名，1级，"));
    }

    @Test public void cupBoardsFollowModeAndDifficulty() throws Exception {
        String a = uniqueName();
        otherPlayer(a, "lootCupTsar", 80002, "survCupFat", 70001);
        toMenu();
        reportMine("lootCupTsar", 80001);
        choose("排行榜");
        openBoard("拾荒杯榜", "沙皇炸弹");
        waitFor(() -> screen().contains(a));
        assertTrue(screen(), screen().contains("【我的排名】第 2 名，") && screen().contains("第1名，1级，无称号，" + a + "，80002 个杯"));
        call("goBack");
        call("goBack");
        openBoard("生存杯榜", "胖子");
        waitFor(() -> screen().contains(a));
        // The app's player has no survival cup on this board, so its rank reads 第 -- 名.
        assertTrue(screen(), screen().contains("【我的排名】第 -- 名，") && screen().contains("第1名，1级，无称号，" + a + "，70001 个杯"));
    }
}
