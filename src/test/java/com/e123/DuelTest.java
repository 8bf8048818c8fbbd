package com.e123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Duels between the app and a second player, whose side the test sends to the stand-in as NetManager would (jobs 29-32). */
public class DuelTest extends AppTest {
    private int me, peer;
    private String peerName;

    /** The app's player registers; a second player registers and becomes its friend. */
    private void friends() throws Exception {
        me = serverPlayer(uniqueName());
        peerName = uniqueName();
        peer = otherPlayer(peerName);
        post("/friend/request", new JSONObject().put("id", peer).put("target", me));
        post("/friend/handle", new JSONObject().put("id", me).put("from", peer).put("accept", 1));
    }

    /** Wall-clock wait: the app's poll timers run meanwhile. */
    private void pause(long ms) {
        long until = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    private JSONObject peerPoll() throws Exception { return post("/duel/poll", new JSONObject().put("id", peer)).getJSONObject("duel"); }

    private void peerAct(String path, int duelId, JSONObject extra) throws Exception {
        JSONObject b = extra.put("id", peer).put("duelId", duelId);
        assertTrue(path, post(path, b).getBoolean("ok"));
    }

    private int peerInvites() throws Exception {
        return post("/duel/invite", new JSONObject().put("id", peer).put("fid", me).put("mode", "loot").put("diff", 2)
                .put("cfgFood", 0).put("cfgWater", 0).put("cfgItems", "")).getInt("duelId");
    }

    /** The app's loot round runs out with score items handed in; it reports and waits for the result. */
    private void playLoot(int score) {
        idle(3000);
        setField("lootCollectedTotal", score);
        idle(70000);
    }

    private void waitForMatchStart(int before) { waitFor(() -> timesSpoken("约战开始，拾荒赛，沙皇炸弹难度") > before); }

    /** The second player invites; the app shows it and accepts: the loot round starts. */
    private int acceptInvite() throws Exception {
        int started = timesSpoken("约战开始，拾荒赛，沙皇炸弹难度");
        int duel = peerInvites();
        waitFor(() -> "duelincoming".equals(currentScreen()));
        choose("接受");
        waitForMatchStart(started);
        return duel;
    }

    private void peerReports(int duel, int score) throws Exception {
        peerAct("/duel/report", duel, new JSONObject().put("score", score).put("done", 1).put("died", 0));
    }

    @Test public void appInvitesAFriendAndWinsTheDuel() throws Exception {
        friends();
        choose("赛事"); choose("拾荒赛"); choose("约战好友");
        waitFor(() -> screen().contains(peerName + "，1级，，在线"));
        choose(peerName); choose("沙皇炸弹");
        waitFor(() -> screen().contains("等待对方选择…"));
        int duel = peerPoll().getInt("id");
        peerAct("/duel/respond", duel, new JSONObject().put("act", "accept"));
        waitForSpoken(peerName + " 接受了约战，开始比赛！");
        playLoot(5);
        assertEquals("duelwaitresult", currentScreen());
        peerReports(duel, 3);
        waitFor(() -> screen().contains("结果：你赢了！"));
        assertTrue(spoken(), spoken().contains("你的成绩 5件，" + peerName + " 3件"));
        choose("返回赛事"); choose("拾荒赛");
        assertTrue(screen(), screen().contains("拾荒杯：1"));
    }

    @Test public void appRejectsThenAcceptsAnInviteAndLoses() throws Exception {
        friends();
        peerInvites();
        waitFor(() -> "duelincoming".equals(currentScreen()));
        assertTrue(spoken(), spoken().contains(peerName + " 邀请你进行拾荒赛，沙皇炸弹难度"));
        pause(1000);   // a player's pause: the screen's first duel poll has come back
        choose("拒绝");
        waitForSpoken("已拒绝约战。");
        assertEquals("rejected", peerPoll().getString("status"));
        int duel = acceptInvite();
        peerReports(duel, 4);
        playLoot(0);
        waitFor(() -> screen().contains("结果：你输了。"));
        choose("返回赛事"); choose("拾荒赛");
        assertTrue(screen(), screen().contains("拾荒杯：0"));
    }

    @Test public void secondDuelInTheSameSession() throws Exception {
        friends();
        int first = acceptInvite();
        playLoot(2);
        choose("返回");   // leaves the waiting screen: the result pops up where the player is
        peerReports(first, 1);
        waitFor(() -> screen().contains("结果：你赢了！"));
        choose("返回");
        pause(3500);   // the player stays a while before the next invite
        int second = acceptInvite();
        peerReports(second, 6);
        playLoot(2);
        waitFor(() -> screen().contains("结果：你输了。"));
        assertTrue(spoken(), spoken().contains(peerName + " 已结束，成绩 6 件"));
    }

    @Test public void duelRematchFromTheSettlement() throws Exception {
        friends();
        int duel = acceptInvite();
        peerReports(duel, 1);
        playLoot(2);
        waitFor(() -> screen().contains("结果：你赢了！"));
        choose("再来一局");
        waitFor(() -> screen().contains("已向 " + peerName + " 发出邀战"));
        peerAct("/duel/restart", duel, new JSONObject());   // the other side's 再来一局 accepts it
        waitForSpoken(peerName + " 接受了约战，开始比赛！");
        waitForMatchStart(1);
        peerReports(duel, 1);
        playLoot(2);
        waitFor(() -> screen().contains("结果：你赢了！"));
        peerAct("/duel/restart", duel, new JSONObject());   // this time the other side asks first
        choose("再来一局");
        waitForMatchStart(2);
    }

    @Test public void appInvitesThenSaysWaitOrCancels() throws Exception {
        friends();
        choose("赛事"); choose("生存赛"); choose("约战好友");
        waitFor(() -> screen().contains(peerName + "，1级，，在线"));
        choose(peerName); choose("小男孩");
        waitFor(() -> screen().contains("等待对方选择…"));
        choose("等我一会");
        waitForSpoken("已通知对方：等我一会。");
        assertEquals("waiting", peerPoll().getString("status"));
        choose("约战好友");
        waitFor(() -> screen().contains(peerName + "，1级，，在线"));
        choose(peerName); choose("小男孩");
        waitFor(() -> screen().contains("等待对方选择…"));
        int duel = peerPoll().getInt("id");
        choose("取消约战");
        waitForSpoken("已取消约战。");
        JSONObject r = post("/duel/respond", new JSONObject().put("id", peer).put("duelId", duel).put("act", "accept"));
        assertEquals("约战已取消", r.getString("msg"));
    }
}
