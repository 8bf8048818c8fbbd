/*
 * Tests the friends screens end to end. Other players are registered by posting straight to the
 * local game server, and the app's own player registers through the register screen with toMenu.
 * Friendships and requests are then set up with request and answer before openFriends runs,
 * because the screen's first visit is when the list and the requests are fetched. Each test then
 * checks what the app shows and speaks, and often checks the server's own state afterwards with
 * further posts.
 */
package com.e123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class FriendsTest extends AppTest {
    /** The app's player's server id, found by the other player's exact-name search. */
    private int idOf(String name, int searcher) throws Exception {
        // toMenu returns only a name, so the other player's search turns it into the id that
        // request and answer need.
        return post("/friend/search", new JSONObject().put("id", searcher).put("name", name)).getInt("id");
    }

    /** from asks to, to answers (accept 1/0), both as the players' clients send it. */
    private void request(int from, int to) throws Exception {
        // The tests always pair this with answer, passing the two ids in swapped order, because
        // answer names the receiver first.
        post("/friend/request", new JSONObject().put("id", from).put("target", to));
    }

    private void answer(int to, int from, int accept) throws Exception {
        // An accept of 1 makes the pair friends, as the list tests show, and 0 marks the request
        // "rejected" on the server.
        post("/friend/handle", new JSONObject().put("id", to).put("from", from).put("accept", accept));
    }

    /** Menu 好友; the first visit fetches the friend list, then the requests. */
    private void openFriends() {
        idle(10000);   // the test clock starts near 0, a device's far past the fetch/refresh stamps (0)
        choose("好友");
        // Both conditions must hold, so later choose calls act on the page as it stands after both
        // fetches have come back.
        waitFor(() -> screen().contains("好友列表（") && !(boolean) call("isNetBusy"));
    }

    @Test public void friendListShowsOnlineFriendAndTheirRecord() throws Exception {
        String o = uniqueName();
        // The reported values 12, 3 and 1 reappear below in the spoken best days and the record
        // line.
        int oid = otherPlayer(o, "bestDays", 12, "totalGames", 3, "totalWins", 1);
        int me = idOf(toMenu(), oid);
        request(oid, me);
        answer(me, oid, 1);
        openFriends();
        // The heading's count must already show the single friend accepted on the server before
        // the screen opened.
        choose("好友列表（1 / 30）");
        assertTrue(screen(), screen().contains("1. " + o + "，1级，，在线"));
        choose("1. " + o);
        // The record comes from the server, so the test waits for it to be spoken rather than
        // reading the screen at once.
        waitForSpoken(o + " 的最高存活天数是 12 天");
        assertTrue(screen(), screen().contains(o + " 的生存总战绩") && screen().contains("总游戏局数：3，胜利：1"));
    }

    @Test public void searchPlayerByNameAndSendRequest() throws Exception {
        String o = uniqueName();
        // With no key/value pairs, otherPlayer registers only and posts no report.
        int oid = otherPlayer(o);
        String me = toMenu();
        openFriends();
        choose("添加好友");
        choose("搜索玩家名");
        input(o);
        waitForSpoken("找到玩家，可发送好友申请");
        choose("发送好友申请");
        waitForSpoken("好友申请已发送");
        assertTrue(screen(), screen().contains("搜索结果：" + o + "，1级，，申请已发送"));
        // The app player's request is the only one sent to o, so it sits at index 0 of o's
        // incoming list.
        JSONObject in = post("/friend/requests", new JSONObject().put("id", oid)).getJSONArray("incoming").getJSONObject(0);
        assertEquals(me, in.getString("username"));
    }

    @Test public void searchNeedsTheExactNameAndKnowsFriends() throws Exception {
        String o = uniqueName();
        int oid = otherPlayer(o);
        int me = idOf(toMenu(), oid);
        request(oid, me);
        answer(me, oid, 1);
        openFriends();
        choose("添加好友");
        choose("搜索玩家名");
        // Dropping the last character leaves a prefix, which must not match, so no send item
        // appears.
        input(o.substring(0, o.length() - 1));
        waitForSpoken("未找到该玩家（需完全一致）");
        assertFalse(screen(), screen().contains("发送好友申请"));
        choose("搜索玩家名");
        input(o);
        // An exact match on an existing friend is announced as such, and choosing send afterwards
        // starts no request.
        waitForSpoken("这位已经是你的好友了");
        choose("发送好友申请");
        assertFalse(spoken(), spoken().contains("正在发送好友申请"));
    }

    @Test public void incomingAndOutgoingRequestsAndReject() throws Exception {
        String a = uniqueName(), c = uniqueName();
        int aid = otherPlayer(a), cid = otherPlayer(c);
        int me = idOf(toMenu(), aid);
        // a asks the app player, giving an incoming request, and c rejects the app player's
        // request, giving an outgoing one with a status.
        request(aid, me);
        request(me, cid);
        answer(cid, me, 0);
        openFriends();
        idle(4000);   // a player's pace: the menu's fetch is over
        choose("好友申请");
        // Only a's request counts as received; the rejected outgoing one is listed separately with
        // its status.
        waitForSpoken("收到 1 条好友申请");
        assertTrue(screen(), screen().contains("申请：" + a + "，1级，") && screen().contains("已发送给 " + c + "：对方已拒绝"));
        idle(1000);   // a player's pace: friend screens redraw at most once per 800 ms
        choose("申请：" + a);
        choose("拒绝");
        waitForSpoken("已拒绝好友申请");
        waitFor(() -> screen().contains("没有收到新的好友申请"));
        JSONObject out = post("/friend/requests", new JSONObject().put("id", aid)).getJSONArray("outgoing").getJSONObject(0);
        // Rejecting in the app is visible from a's side as the status of a's outgoing request.
        assertEquals("rejected", out.getString("status"));
    }

    /** Issue 13: the menu's two fetches both go out; after 同意 the list and the request count follow. */
    @Test public void requestsCountedOnEntryAndAcceptedFriendShowsInTheList() throws Exception {
        String a = uniqueName(), b = uniqueName();
        int aid = otherPlayer(a), bid = otherPlayer(b);
        int me = idOf(toMenu(), aid);
        request(aid, me);
        request(bid, me);
        openFriends();
        // Two requests are pending, so the heading counts 2 new once both fetches are in.
        waitFor(() -> screen().contains("好友申请（新 2）"));
        choose("好友申请");
        assertTrue(screen(), screen().contains("申请：" + a + "，") && screen().contains("申请：" + b + "，"));
        idle(1000);   // a player's pace: friend screens redraw at most once per 800 ms
        choose("申请：" + a);
        choose("同意");
        waitForSpoken("已同意，" + a + " 已加入好友列表");
        // Accepting moves the app to the friend list, where the new friend appears after the list
        // is fetched again.
        assertEquals("friendlist", currentScreen());
        waitFor(() -> screen().contains("1. " + a + "，1级，"));
        call("goBack");
        // b's request is still pending, so the count drops from 2 to 1.
        waitFor(() -> screen().contains("好友申请（新 1）"));
    }

    @Test public void deleteFriend() throws Exception {
        String o = uniqueName();
        int oid = otherPlayer(o);
        int me = idOf(toMenu(), oid);
        request(oid, me);
        answer(me, oid, 1);
        openFriends();
        choose("好友列表（1 / 30）");
        choose("1. " + o);
        // o never reported a record, so the best day count is 0.
        waitForSpoken(o + " 的最高存活天数是 0 天");
        idle(4000);   // a player's pace: reads the record first
        choose("删除好友");
        waitForSpoken("已删除好友 " + o);
        waitFor(() -> screen().contains("还没有好友，去添加好友吧"));
        // The deletion is seen from o's side too: o's list on the server is empty.
        assertEquals(0, post("/friend/list", new JSONObject().put("id", oid)).getJSONArray("friends").length());
    }

    @Test public void refreshFriendsWithCooldown() throws Exception {
        String a = uniqueName();
        int aid = otherPlayer(a);
        int me = idOf(toMenu(), aid);
        request(me, aid);
        openFriends();
        // o accepts only after the screen has fetched, so the list still shows no friend until the
        // refresh.
        answer(aid, me, 1);
        idle(1000);
        choose("刷新");
        waitFor(() -> screen().contains("好友列表（1 / 30）"));
        choose("刷新");
        // The second refresh comes right after the first and is refused with the cooldown message.
        assertTrue(spoken(), spoken().contains("刷新太频繁，请 10 秒后再试"));
        // 10 s of test clock is enough to clear the cooldown.
        idle(10000);
        choose("刷新");
        // spoken ends each line with a newline, so endsWith checks that the last announcement is
        // the refresh starting.
        assertTrue(spoken(), spoken().endsWith("正在刷新\n"));
    }
}
