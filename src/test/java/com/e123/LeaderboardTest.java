package com.e123;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LeaderboardTest extends AppTest {
    /** Another player: registers and reports key/value pairs as NetManager sends them. */
    private void other(String name, Object... kv) throws Exception {
        int id = post("/register", new JSONObject().put("username", name).put("password", "1234")).getInt("id");
        JSONObject rec = new JSONObject().put("id", id);
        for (int i = 0; i < kv.length; i += 2) rec.put((String) kv[i], kv[i + 1]);
        post("/report", rec);
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private String loginAppPlayer() {
        String me = uniqueName();
        launch();
        choose("注册");
        choose("输入用户名"); input(me);
        choose("输入密码"); input("1234");
        choose("确认密码"); input("1234");
        choose("是否同意");
        choose("注册");
        waitFor(() -> "menu".equals(currentScreen()));
        return me;
    }

    /** The app's player holds this record and syncs it from the profile. */
    private void reportMine(String key, int value) {
        ((SaveManager) call("sm")).bumpTotalRec(key, value);
        choose("个人信息");
        waitFor(() -> !(Boolean) field("profileRefreshOnce"));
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
        other(a, "bestFat", 90003);
        other(b, "bestFat", 90001);
        String me = loginAppPlayer();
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
        other(a, "lootCupTsar", 80002, "survCupFat", 70001);
        loginAppPlayer();
        reportMine("lootCupTsar", 80001);
        choose("排行榜");
        openBoard("拾荒杯榜", "沙皇炸弹");
        waitFor(() -> screen().contains(a));
        assertTrue(screen(), screen().contains("【我的排名】第 2 名，") && screen().contains("第1名，1级，无称号，" + a + "，80002 个杯"));
        call("goBack");
        call("goBack");
        openBoard("生存杯榜", "胖子");
        waitFor(() -> screen().contains(a));
        assertTrue(screen(), screen().contains("【我的排名】第 -- 名，") && screen().contains("第1名，1级，无称号，" + a + "，70001 个杯"));
    }
}
