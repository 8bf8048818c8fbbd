/*
 * Tests the profile page: the values it shows, nickname changes, switching titles, survival
 * statistics, game records and record upload. Server-backed tests set coins or level with
 * /settitles and then wait for the page to redraw with the server's numbers. Local-only tests seed
 * SaveManager through localPlayer and never reach the server. Checks cover the screen, the spoken
 * text, the clipboard and the server's /userinfo.
 */
package com.e123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ProfileTest extends AppTest {
    /**
     * Reads the server's view of a player, so tests can confirm that a rename, a title or an
     * upload reached it.
     */
    private static JSONObject userInfo(int id) throws Exception { return post("/userinfo", new JSONObject().put("id", id)); }

    /** Focuses the item and activates it without letting server answers in yet. */
    private void chooseNow(String part) {
        java.util.List<android.widget.TextView> items = field("focusItems");
        for (int i = 0; i < items.size(); i++) {
            // Unlike choose, this does not idle between focusing and executeAction, which is what
            // lets the first assertion see local values before the refresh lands.
            if (items.get(i).getText().toString().contains(part)) { setField("focusIndex", i); call("executeAction"); return; }
        }
        throw new AssertionError("no item '" + part + "': " + screen());
    }

    @Test public void profileShowsLocalValuesThenServerValues() throws Exception {
        String name = uniqueName();
        int id = serverPlayer(name);
        // The server holds 777 coins while the local save holds 5, so the two sources can be told
        // apart on the page.
        post("/settitles", new JSONObject().put("id", id).put("coins", 777).put("forceCoins", 1));
        SaveManager.get(activity).setCoins(5);
        chooseNow("个人信息");
        assertTrue(screen(), screen().contains("用户名：" + name) && screen().contains("罐头币：5"));
        waitFor(() -> screen().contains("罐头币：777"));
    }

    @Test public void nicknameChangeOfflineKeepsTheProfile() {
        localPlayer("老王", 800);
        SaveManager sm = SaveManager.get(activity);
        sm.setLevel(3); sm.addOwnedItem("斧头", 1); sm.addRecord("存活了5天");
        choose("个人信息");
        choose("修改昵称");
        input("小王");
        // The rename costs 500, so 800 − 500 = 300 coins remain, while the level and the owned
        // items are kept.
        assertTrue(screen(), screen().contains("用户名：小王") && screen().contains("罐头币：300") && screen().contains("等级：3"));
        assertEquals(1, sm.getOwnedItem("斧头"));
        choose("战绩");
        // The game record saved under the old name is still listed after the rename.
        assertTrue(screen(), screen().contains("第1局：存活了5天"));
    }

    @Test public void nicknameChangeWithServerAccountByPassword() throws Exception {
        int id = serverPlayer(uniqueName());
        post("/settitles", new JSONObject().put("id", id).put("coins", 600).put("forceCoins", 1));
        choose("个人信息");
        waitFor(() -> screen().contains("罐头币：600"));
        String newName = uniqueName();
        choose("修改昵称");
        input(newName);
        // For a server account, the new name is followed by a password dialog instead of an
        // immediate rename.
        assertEquals("rename_account_pwd", field("pendingInputType"));
        input(PWD);
        waitForSpoken("昵称已改为 " + newName);
        // 600 − 500 = 100 coins, and the server is then polled until it shows both the new name
        // and 100 coins.
        assertTrue(screen(), screen().contains("用户名：" + newName) && screen().contains("罐头币：100"));
        waitFor(() -> { try { JSONObject u = userInfo(id); return u.optString("username").equals(newName) && u.optInt("coins") == 100; } catch (Exception e) { return false; } });
    }

    @Test public void nicknameChangeRefusedWithTooFewCoins() {
        localPlayer("老张", 499);
        choose("个人信息");
        choose("修改昵称");
        input("小张");
        // 499 is one coin short of 500, so the name and the coins stay unchanged.
        assertTrue(spoken(), spoken().contains("罐头币不足，需要500"));
        assertTrue(screen(), screen().contains("用户名：老张") && screen().contains("罐头币：499"));
        // a server account with too few coins is refused before the password is asked
        serverPlayer(uniqueName());
        openProfile();
        choose("修改昵称");
        input(uniqueName());
        // Two refusals have been spoken, the local player's and the server player's, and the app
        // stays on the profile.
        assertEquals(spoken(), 2, timesSpoken("罐头币不足，需要500"));
        assertEquals("profile", currentScreen());
    }

    @Test public void cancellingTheNicknamePasswordReturnsToTheProfile() throws Exception {
        int id = serverPlayer(uniqueName());
        post("/settitles", new JSONObject().put("id", id).put("coins", 500).put("forceCoins", 1));
        choose("个人信息");
        waitFor(() -> screen().contains("罐头币：500"));
        choose("修改昵称");
        input(uniqueName());
        // Cancelling the password dialog charges nothing, so the coins still read 500.
        choose("取消");
        assertEquals("profile", currentScreen());
        assertTrue(screen(), screen().contains("罐头币：500"));
    }

    @Test public void switchTitleIsSyncedToTheServer() throws Exception {
        int id = serverPlayer(uniqueName());
        post("/settitles", new JSONObject().put("id", id).put("level", 5));
        choose("个人信息");
        waitFor(() -> screen().contains("等级：5"));
        choose("切换称号");
        choose("怕黑的新人");
        assertTrue(spoken(), spoken().contains("已切换称号：怕黑的新人"));
        assertTrue(screen(), screen().contains("【当前】怕黑的新人"));
        // A failed request counts as not yet synced, so the loop keeps polling until the server's
        // currentTitle matches.
        waitFor(() -> { try { return userInfo(id).optString("currentTitle").equals("怕黑的新人"); } catch (Exception e) { return false; } });
    }

    @Test public void survivalStatisticsShowPerRoleRowsAndCopyThePage() {
        localPlayer("老刘", 0);
        // days|yes|no|water|food|outOk|outFail|loot|defOk|defFail|mutant|cat|dog, then 12 counters each for 爸爸 妈妈 儿子 女儿
        StringBuilder markers = new StringBuilder("5|1|0|2|3|1|0|2|0|0|0|0|0");
        // With i = 0 the first counter of 爸爸 is 3; i = 13 is 12 + 1, the second counter of 妈妈,
        // which is 2. The two assertions below read exactly these values.
        for (int i = 0; i < 48; i++) markers.append(i == 0 ? "|3" : i == 13 ? "|2" : "|0");
        activity.onGameFinished("存活了5天", markers.toString());
        choose("个人信息");
        choose("生存记录");
        assertTrue(screen(), screen().contains("总存活天数：5"));
        assertTrue(screen(), screen().contains("爸爸：口渴3，"));
        assertTrue(screen(), screen().contains("妈妈：口渴0，脱水2，"));
        choose("复制全部内容");
        assertTrue(spoken(), spoken().contains("已复制全部内容"));
        // The copied text starts with the page's first line, followed by a newline.
        assertTrue(clipboard(), clipboard().startsWith("总存活天数：5\n") && clipboard().contains("爸爸：口渴3，"));
    }

    @Test public void gameRecordsListDetailAndCopy() {
        localPlayer("老陈", 0);
        // With null markers only the text is recorded: its first line titles the list entry, and
        // the detail shows the whole text.
        activity.onGameFinished("第1天到第7天\n全家获救", null);
        choose("个人信息");
        choose("战绩");
        assertTrue(screen(), screen().contains("第1局：第1天到第7天"));
        choose("第1局");
        assertEquals("recorddetail", currentScreen());
        assertTrue(screen(), screen().contains("全家获救"));
        choose("复制全部内容");
        // The copy holds the full record text, newline included.
        assertEquals("第1天到第7天\n全家获救", clipboard());
    }

    @Test public void uploadRecordThenCooldownRefusesASecondUpload() throws Exception {
        int id = serverPlayer(uniqueName());
        SaveManager.get(activity).bumpTotalRec("totalGames", 4);
        openProfile();
        choose("同步战绩");
        waitForSpoken("战绩上传成功");
        // The value of 4 set locally reaches the server's record only through the upload.
        assertEquals(4, userInfo(id).getJSONObject("record").optInt("totalGames"));
        choose("同步战绩");
        assertTrue(spoken(), spoken().contains("上传太频繁"));
        // 正在上传战绩 is spoken only once, which shows the refused second upload never started.
        assertEquals(spoken(), 1, timesSpoken("正在上传战绩"));
    }
}
