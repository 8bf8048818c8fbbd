package com.e123;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private LinearLayout mainLayout;
    private int focusIndex = 0;
    private String currentScreen = "menu";
    private boolean isSpeaking = false;
    private int playerRow, playerCol;
    private String[][] map;
    private boolean explicitFocusSet = false;
    private String exchangeMsg;
    private java.util.List<NetManager.RankItem> netRankCache = null;
    private java.util.List<NetManager.FriendItem> friendCache = null;
    private java.util.List<NetManager.FriendItem> friendIncCache = null;
    private java.util.List<NetManager.FriendItem> friendOutCache = null;
    private int friendMaxCache = 0;
    private String friendMsgCache;
    private NetManager.FriendItem friendSearchResult = null;
    private java.util.List<NetManager.CupItem> cupRankCache = null;
    private String rankPage;
    private NetManager.FriendItem pendingDeleteFriend = null;
    private long friendFetchAt = 0;
    private boolean friendFetchInflight = false;

    class ShowGameRunnable implements Runnable {
        public void run() {
            showGameScreen();
            // map must be loaded and playerRow/playerCol in range here, or this throws; an empty
            // tile says nothing.
            String here = map[playerRow][playerCol];
            // Any non-empty tile except 上交区 is read through displayNameOf; 上交区 is read out as it
            // is.
            if (!here.isEmpty() && !here.equals("上交区")) {
                speakNormal(displayNameOf(here));
            } else if (here.equals("上交区")) {
                speakNormal("上交区");
            }
        }
    }

    class StartGameRunnable implements Runnable {
        public void run() { reallyStartGame(); }
    }

    class SpeakDoneRunnable implements Runnable {
        private final Runnable afterSpeak; SpeakDoneRunnable(Runnable afterSpeak) { this.afterSpeak = afterSpeak; }
        /**
         * isSpeaking is cleared before afterSpeak runs, so afterSpeak can start the next speech
         * without seeing it still set.
         */
        public void run() { isSpeaking = false; if (afterSpeak != null) afterSpeak.run(); }
    }

    class RankCallback implements NetManager.RankCallback {
        private final boolean speak; RankCallback(boolean speak) { this.speak = speak; }
        /**
         * Failure keeps the old netRankCache, so the last list stays on screen.
         */
        public void onResult(boolean ok, java.util.List<NetManager.RankItem> items, String err) {
            setNetBusy(false);
            if (ok && items != null) {
                netRankCache = items;
                if (speak) speakNormal("排行榜已更新，共 " + items.size() + " 名玩家");
                // Redraw only if the player is still on the leaderboard; rebuilding drops the
                // focus, so it is put back on the item with the same text.
                if ("leaderboard".equals(currentScreen)) {
                    String keep = focusTextAt(focusIndex);
                    showLeaderboard();
                    restoreFocusByText(keep);
                }
            } else {
                if (speak) speakNormal("获取排行榜失败：" + (err == null ? "" : err));
            }
        }
    }

    class CupRankCallback implements NetManager.CupRankCallback {
        private final boolean speak;
        private final boolean loot;
        CupRankCallback(boolean speak, boolean loot) { this.speak = speak; this.loot = loot; }
        public void onResult(boolean ok, java.util.List<NetManager.CupItem> items, String err) {
            setNetBusy(false);
            if (ok && items != null) {
                // The cache is replaced whichever cup page is shown, but the view is redrawn only
                // if rankPage matches this reply.
                cupRankCache = items;
                if (speak) speakNormal("排行榜已更新，共 " + items.size() + " 名玩家");
                // rankPage must not be null whenever currentScreen is "leaderboard", or this
                // comparison throws.
                if ("leaderboard".equals(currentScreen) && rankPage.equals(loot ? "loot" : "surv")) {
                    String keep = focusTextAt(focusIndex);
                    showCupLeaderboard(loot);
                    restoreFocusByText(keep);
                }
            } else {
                if (speak) speakNormal("获取排行榜失败：" + (err == null ? "" : err));
            }
        }
    }

    class FriendListCallback implements NetManager.FriendListCallback {
        private final boolean speak;
        FriendListCallback(boolean speak) { this.speak = speak; }
        public void onResult(boolean ok, java.util.List<NetManager.FriendItem> items, int maxFriends, String err) {
            // The in-flight flag is cleared on both success and failure, so a failed request does
            // not block later fetches.
            friendFetchInflight = false;
            setNetBusy(false);
            if (ok && items != null) {
                friendCache = items;
                friendMaxCache = maxFriends;
                if (speak) speakNormal("好友列表已更新，共 " + items.size() + " 位好友");
                refreshFriendScreen();
            } else {
                if (speak) speakNormal("获取好友列表失败：" + (err == null ? "" : err));
            }
        }
    }

    class FriendRequestsCallback implements NetManager.FriendRequestsCallback {
        private final boolean speak;
        FriendRequestsCallback(boolean speak) { this.speak = speak; }
        public void onResult(boolean ok, java.util.List<NetManager.FriendItem> incoming, java.util.List<NetManager.FriendItem> outgoing, String err) {
            friendFetchInflight = false;
            setNetBusy(false);
            // A successful reply may carry null lists; the count then reads as 0.
            if (ok) {
                friendIncCache = incoming;
                friendOutCache = outgoing;
                if (speak) {
                    int inCount = incoming == null ? 0 : incoming.size();
                    speakNormal(inCount > 0 ? "收到 " + inCount + " 条好友申请" : "没有新的好友申请");
                }
                refreshFriendScreen();
            } else {
                if (speak) speakNormal("获取好友申请失败：" + (err == null ? "" : err));
            }
        }
    }

    class SendRequestCallback implements NetManager.Callback {
        public void onResult(boolean ok, JSONObject json, String err) {
            setNetBusy(false);
            if (ok) {
                // The search result is marked pending at once, so the add screen reflects the sent
                // request without a new search.
                if (friendSearchResult != null) friendSearchResult.status = "pending";
                friendMsgCache = "好友申请已发送";
                showFriendAdd();
                speakNormal("好友申请已发送");
            } else {
                friendMsgCache = err == null ? "发送失败" : err;
                showFriendAdd();
                speakNormal("发送失败：" + friendMsgCache);
            }
        }
    }

    class RespondRequestCallback implements NetManager.Callback {
        private final int accept;
        private final NetManager.FriendItem friend;
        RespondRequestCallback(int accept, NetManager.FriendItem friend) { this.accept = accept; this.friend = friend; }
        public void onResult(boolean ok, JSONObject json, String err) {
            setNetBusy(false);
            if (ok) speakNormal(accept == 1 ? "已同意好友申请" : "已拒绝好友申请");
            else speakNormal((accept == 1 ? "同意失败：" : "拒绝失败：") + (err == null ? "" : err));
            // Friend state is refreshed whether or not the server accepted the reply.
            pendingDeleteFriend = null;
            friendMsgCache = "";
            // friendFetchAt is zeroed before each fetch so neither fetch sees a recent fetch time.
            friendFetchAt = 0;
            fetchFriendRequests(false);
            friendFetchAt = 0;
            fetchFriendList(false);
            if (accept == 1) {
                showFriendList();
                // friend must be non-null when accept is 1.
                speakNormal("已同意，" + friend.username + " 已加入好友列表");
            } else {
                showFriendRequests();
            }
        }
    }

    class DeleteFriendCallback implements NetManager.Callback {
        private final NetManager.FriendItem friend;
        DeleteFriendCallback(NetManager.FriendItem friend) { this.friend = friend; }
        public void onResult(boolean ok, JSONObject json, String err) {
            setNetBusy(false);
            if (ok) {
                speakNormal("已删除好友 " + friend.username);
                // On failure pendingDeleteFriend is kept, so the delete can be tried again.
                pendingDeleteFriend = null;
                showFriendList();
                fetchFriendList(false);
            } else {
                speakNormal("删除失败：" + (err == null ? "" : err));
            }
        }
    }

    class FriendSearchCallback implements NetManager.FriendSearchCallback {
        public void onResult(boolean ok, NetManager.FriendItem item, String err) {
            setNetBusy(false);
            if (ok && item != null) {
                friendSearchResult = item;
                // status "friend" and "pending" get their own messages; any other value counts as
                // addable.
                if ("friend".equals(item.status)) friendMsgCache = "这位已经是你的好友了";
                else if ("pending".equals(item.status)) friendMsgCache = "已发送过申请，请等待对方处理";
                else friendMsgCache = "找到玩家，可发送好友申请";
                showFriendAdd();
                speakNormal(item.username + "，" + item.level + "级。" + friendMsgCache);
            } else {
                friendSearchResult = null;
                friendMsgCache = err == null ? "未找到该玩家" : err;
                showFriendAdd();
                speakNormal(friendMsgCache);
            }
        }
    }

    class FriendDetailCallback implements NetManager.Callback {
        private final NetManager.FriendItem friend;
        FriendDetailCallback(NetManager.FriendItem friend) { this.friend = friend; }
        public void onResult(boolean ok, JSONObject json, String err) {
            setNetBusy(false);
            if (!ok || json == null) {
                speakNormal("获取战绩失败：" + (err == null ? "" : err));
                return;
            }
            int lv = json.optInt("level", 1);
            String title = json.optString("currentTitle", "");
            // record is itself a JSON string; if it is missing or fails to parse, every stat stays
            // 0.
            String rec = json.optString("record", "");
            int bestDays = 0, totalGames = 0, totalWins = 0, totalLoot = 0;
            int outingOk = 0, outingFail = 0, eventYes = 0, eventNo = 0, totalWater = 0, totalFood = 0, defOk = 0, defFail = 0;
            try {
                JSONObject r = new JSONObject(rec);
                bestDays = r.optInt("bestDays", 0);
                totalGames = r.optInt("totalGames", 0);
                totalWins = r.optInt("totalWins", 0);
                totalLoot = r.optInt("totalLoot", 0);
                outingOk = r.optInt("totalOutingOk", 0);
                outingFail = r.optInt("totalOutingFail", 0);
                eventYes = r.optInt("totalEventYes", 0);
                eventNo = r.optInt("totalEventNo", 0);
                totalWater = r.optInt("totalWater", 0);
                totalFood = r.optInt("totalFood", 0);
                defOk = r.optInt("totalDefendOk", 0);
                defFail = r.optInt("totalDefendFail", 0);
            } catch (Exception e) { }
            clearScreen();
            currentScreen = "frienddetail";
            mainLayout.addView(makeTitle(friend.username + " 的生存总战绩"));
            mainLayout.addView(makeItem("等级：" + lv + "，称号：" + (title == null || title.isEmpty() ? "无" : title)));
            mainLayout.addView(makeItem("最高存活天数：" + bestDays + " 天"));
            mainLayout.addView(makeItem("总游戏局数：" + totalGames + "，胜利：" + totalWins));
            mainLayout.addView(makeItem("累计拾荒次数：" + totalLoot));
            mainLayout.addView(makeItem("外出成功：" + outingOk + "，失败：" + outingFail));
            mainLayout.addView(makeItem("事件选择：是 " + eventYes + "，否 " + eventNo));
            mainLayout.addView(makeItem("消耗水：" + totalWater + "，食物：" + totalFood));
            mainLayout.addView(makeItem("保卫避难所成功：" + defOk + "，失败：" + defFail));
            // The "删除好友" item below acts on this friend, so pendingDeleteFriend must point to it
            // while this screen is shown.
            pendingDeleteFriend = friend;
            mainLayout.addView(makeItem("删除好友"));
            mainLayout.addView(makeHint("双击删除好友 · 上滑返回好友列表"));
            // Focus starts on the first item, and explicitFocusSet records that it was set here.
            focusIndex = 0; explicitFocusSet = true; updateFocus();
            speakNormal(friend.username + " 的最高存活天数是 " + bestDays + " 天");
        }
    }

    class ExchangeCallback implements NetManager.Callback {
        public void onResult(boolean ok, JSONObject json, String err) {
            setNetBusy(false);
            if (ok && json != null) {
                String reward = json.optString("reward", "");
                try {
                    // Old values are read before the server values are applied, so a sound plays
                    // only when a value goes up.
                    int oldLv = sm().getLevel();
                    int oldCoin = sm().getCoins();
                    if (json.has("level")) sm().setLevel(json.optInt("level", sm().getLevel()));
                    if (json.has("coins")) sm().setCoins(json.optInt("coins", sm().getCoins()));
                    if (sm().getCoins() > oldCoin) playCoinSfx();
                    if (sm().getLevel() > oldLv) playLevelUpSfx();
                    String owned = json.optString("ownedTitles", "");
                    if (owned != null && !owned.isEmpty()) {
                        java.util.List<String> list = new java.util.ArrayList<>();
                        // Titles come as a comma list; blanks are dropped, so "a, ,b" gives [a,
                        // b]. If nothing is left, the owned titles stay unchanged.
                        String[] parts = owned.split(",");
                        for (int i = 0; i < parts.length; i++) {
                            String t = parts[i].trim();
                            if (!t.isEmpty()) list.add(t);
                        }
                        if (!list.isEmpty()) sm().setOwnedTitles(list);
                    }
                    com.e123.ProfileManager.clearRewardLog();
                    if (json.has("addExp")) {
                        int exp = json.optInt("addExp", 0);
                        if (exp > 0) {
                            // addExp may raise the level again after the server level was applied;
                            // a positive return plays the level-up sound.
                            int lvSfx = com.e123.ProfileManager.addExp(sm(), exp);
                            if (lvSfx > 0) playLevelUpSfx();
                        }
                    }
                    com.e123.ProfileManager.clearRewardLog();
                } catch (Exception e) { /* ignore */ }
                exchangeMsg = "兑换成功，获得：" + reward;
            } else {
                exchangeMsg = "兑换失败：" + (err == null || err.isEmpty() ? "未知错误" : err);
            }
            // Success speaks before redrawing; failure redraws first and then uses speakNotice.
            if (ok) {
                speakNormal(exchangeMsg);
                showExchangeScreen();
            } else {
                showExchangeScreen();
                speakNotice(exchangeMsg);
            }
        }
    }
}
