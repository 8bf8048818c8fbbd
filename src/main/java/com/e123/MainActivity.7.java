package com.e123;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 主 Activity。
 *
 * 所有 UI 都是代码创建的纯文本 TextView。
 * 焦点管理：focusItems 存放当前页面的可聚焦项，由 updateFocus() 处理当前焦点。
 */
public class MainActivity extends Activity {

    private LinearLayout mainLayout;
    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;
    private String currentScreen = "menu"; // 当前页面标识
    private boolean explicitFocusSet;

    private NetManager nm;

    /* 排行榜页：缓存服务器返回的列表 */
    private List<NetManager.RankItem> netRankCache;

    /** 好友列表缓存 */
    private List<NetManager.FriendItem> friendCache;
    /** 收到的好友申请（incoming） */
    private List<NetManager.FriendItem> friendIncCache;
    /** 我发出的申请及状态（outgoing） */
    private List<NetManager.FriendItem> friendOutCache;
    private int friendMaxCache;
    private String friendMsgCache;
    /** 添加好友：搜索到的结果 */
    private NetManager.FriendItem friendSearchResult;
    /** 拾荒杯榜 / 生存杯榜共用的排行缓存 */
    private List<NetManager.CupItem> cupRankCache;
    /** 当前排行页："days" 生存天数榜、"loot" 拾荒杯榜，其余为生存杯榜 */
    private String rankPage;
    /** 当前排行页选中的难度："fat" 胖子 / "tsar" 沙皇炸弹，其余为小男孩 */
    private String rankDiff;
    /** 删除好友：待删除的好友项 */
    private NetManager.FriendItem pendingDeleteFriend;
    /** 好友申请处理：当前选中的申请 */
    private NetManager.FriendItem pendingReqItem;

    /* ===================== 焦点管理 ===================== */

    /**
     * 轻量重绘好友子菜单：刷新好友数量、申请数量与提示，不移动焦点位置。
     */
    private void redrawFriendMenuOnly() {
        clearScreen(); currentScreen = "friendmenu";
        mainLayout.addView(makeTitle("好友"));
        // A null cache means the list has not been loaded, so no count is shown. An empty list
        // shows 0.
        String hLabel = (friendCache == null)
                ? "好友列表"
                : "好友列表（" + friendCache.size() + " / " + friendMaxCache + "）";
        mainLayout.addView(makeItem(hLabel));
        mainLayout.addView(makeItem("添加好友"));
        String rLabel = (friendIncCache != null && !friendIncCache.isEmpty())
                ? "好友申请（新 " + friendIncCache.size() + "）"
                : "好友申请";
        mainLayout.addView(makeItem(rLabel));
        mainLayout.addView(makeItem("刷新"));
        if (friendMsgCache != null && !friendMsgCache.isEmpty()) {
            mainLayout.addView(makeNotice("提示：" + friendMsgCache));
        }
        mainLayout.addView(makeHint("双击进入 · 上滑返回主菜单"));
        // focusIndex is not reset here, so updateFocus keeps the row that was focused before the
        // redraw.
        explicitFocusSet = true;
        updateFocus();
    }

    /**
     * This returns "" for an index out of range or if reading the text throws. It never throws
     * itself.
     */
    private String focusTextAt(int i) {
        try {
            if (i >= 0 && i < focusItems.size()) return focusItems.get(i).getText().toString();
        } catch (Exception ignored) {}
        return "";
    }

    private void restoreFocusByText(String text) {
        // If the text is null or empty, or no row matches, focusIndex is left unchanged.
        if (text == null || text.isEmpty()) return;
        for (int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            if (cs != null && text.equals(cs.toString())) {
                focusIndex = i; explicitFocusSet = true; updateFocus(); return;
            }
        }
    }

    /* ===================== 好友页 ===================== */

    private void showFriendList() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen(); currentScreen = "friendlist";
        mainLayout.addView(makeTitle("好友列表"));
        mainLayout.addView(makeItem("刷新"));
        if (friendCache != null && !friendCache.isEmpty()) {
            for (int i = 0; i < friendCache.size(); i++) {
                NetManager.FriendItem f = friendCache.get(i);
                mainLayout.addView(makeItem((i + 1) + ". " + f.username + "，" + f.level + "级，"
                        + (f.title == null ? "" : f.title) + (f.online ? "，在线" : "，离线")));
            }
            mainLayout.addView(makeHint("双击查看战绩并删除好友 · 上滑返回"));
        } else {
            mainLayout.addView(makeItem("还没有好友，去添加好友吧"));
            mainLayout.addView(makeHint("上滑返回"));
        }
        /* 焦点越界时收回到最后一项 */
        if (focusIndex >= focusItems.size()) focusIndex = Math.max(0, focusItems.size() - 1);
        explicitFocusSet = true; updateFocus();
    }

    private void showFriendAdd() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen(); currentScreen = "friendadd";
        mainLayout.addView(makeTitle("添加好友"));
        mainLayout.addView(makeItem("搜索玩家名"));
        NetManager.FriendItem sr = friendSearchResult;
        if (sr != null) {
            // The "send request" row appears only after a search result exists. Its status is
            // shown in the notice line.
            String st = "friend".equals(sr.status) ? "，已是好友"
                    : "pending".equals(sr.status) ? "，申请已发送" : "";
            mainLayout.addView(makeItem("发送好友申请"));
            mainLayout.addView(makeNotice("搜索结果：" + sr.username + "，" + sr.level + "级，"
                    + (sr.title != null ? sr.title : "") + st));
        }
        if (friendMsgCache != null && !friendMsgCache.isEmpty()) mainLayout.addView(makeNotice("提示：" + friendMsgCache));
        mainLayout.addView(makeHint("双击搜索玩家名 · 上滑返回"));
        /* 默认聚焦第 0 项（搜索玩家名） */
        focusIndex = 0; explicitFocusSet = true; updateFocus();
    }

    private void showFriendRequests() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen(); currentScreen = "friendrequests";
        mainLayout.addView(makeTitle("好友申请"));
        mainLayout.addView(makeItem("刷新"));
        int incN = friendIncCache == null ? 0 : friendIncCache.size();
        if (incN > 0) {
            mainLayout.addView(makeNotice("收到的申请"));
            for (int i = 0; i < incN; i++) {
                NetManager.FriendItem f = friendIncCache.get(i);
                mainLayout.addView(makeItem("申请：" + f.username + "，" + f.level + "级，"
                        + (f.title == null ? "" : f.title)));
            }
        } else mainLayout.addView(makeItem("没有收到新的好友申请"));
        int outN = friendOutCache == null ? 0 : friendOutCache.size();
        mainLayout.addView(makeNotice("我发出的申请"));
        if (outN > 0) {
            for (int i = 0; i < outN; i++) {
                NetManager.FriendItem f = friendOutCache.get(i);
                mainLayout.addView(makeItem("已发送给 " + f.username + "：" + friendStatusText(f.status)));
            }
        } else mainLayout.addView(makeItem("还没有发出好友申请"));
        mainLayout.addView(makeHint("双击收到的申请可同意或拒绝 · 上滑返回"));
        /* 默认聚焦第 0 项（刷新） */
        focusIndex = 0; explicitFocusSet = true; updateFocus();
    }

    /** 好友申请状态文案 */
    private String friendStatusText(String s) {
        if ("pending".equals(s)) return "等待对方处理";
        if ("accepted".equals(s)) return "对方已同意";
        if ("rejected".equals(s)) return "对方已拒绝";
        if ("expired".equals(s)) return "已过期";
        // Unknown statuses are read out as they are. Null gives an empty string.
        return s == null ? "" : s;
    }

    /** 好友战绩页：先显示获取中，再按 id 拉取该好友档案 */
    private void showFriendDetail(final NetManager.FriendItem f) {
        clearScreen(); currentScreen = "frienddetail";
        mainLayout.addView(makeTitle(f.username + " 的战绩"));
        mainLayout.addView(makeItem("正在获取…"));
        mainLayout.addView(makeHint("上滑返回"));
        focusIndex = 0; explicitFocusSet = true; updateFocus();
        // The page is drawn before the busy check. If a request is already running, the page stays
        // on the fetching placeholder and no fetch is made.
        if (isNetBusy()) { speakNormal("正在连接服务器，请稍候"); return; }
        // Every request sets the busy flag here, and its callback must clear it, or all later
        // requests are refused.
        setNetBusy(true);
        speakNormal("正在获取 " + f.username + " 的战绩");
        nm().userInfoById(f.id, new _100000025(f));
    }

    /** 发起搜索 */
    private void doFriendSearch(String kw) {
        // A blank or whitespace-only keyword never reaches the network. The keyword is trimmed
        // before sending.
        if (kw == null || kw.trim().isEmpty()) { friendMsgCache = "请输入玩家名"; showFriendAdd(); speakNormal("请输入玩家名"); return; }
        if (isNetBusy()) { speakNormal("正在连接服务器，请稍候"); return; }
        setNetBusy(true);
        speakNormal("正在搜索");
        nm().friendSearch(kw.trim(), new _100000026());
    }

    /** 对搜索结果发送好友申请 */
    private void sendFriendRequest() {
        if (friendSearchResult == null) { speakNormal("请先搜索玩家名"); return; }
        // These two statuses are checked locally, so no request is sent for an existing friend or
        // a pending request.
        if ("friend".equals(friendSearchResult.status)) { speakNormal("这位已经是你的好友了"); return; }
        if ("pending".equals(friendSearchResult.status)) { speakNormal("已发送过申请，请等待对方处理"); return; }
        if (isNetBusy()) { speakNormal("正在连接服务器，请稍候"); return; }
        setNetBusy(true);
        speakNormal("正在发送好友申请");
        nm().friendRequest(friendSearchResult.id, new _100000027());
    }

    /** 双击好友申请页某项：按行类型处理 */
    private void handleFriendRequestClick() {
        String t = (focusIndex >= 0 && focusIndex < focusItems.size())
                ? focusItems.get(focusIndex).getText().toString() : "";
        // "刷新" is handled before the empty check, so refresh still works when no requests have
        // arrived.
        if (t.equals("刷新")) { manualFriendRefresh(); return; }
        int n = friendIncCache == null ? 0 : friendIncCache.size();
        if (n == 0) { speakNormal("没有收到新的好友申请"); return; }
        /* 该行是否「收到的申请」行（前缀 申请：），且索引在 incoming 范围内 */
        if (t.startsWith("申请：")) {
            int idx = 0;
            for (int i = 0; i < focusItems.size(); i++) {
                // The focused row is found by identity, not by text, and every "申请：" row above it
                // is counted. That count is its index into friendIncCache. For example, focus on
                // the third "申请：" row gives idx 2. Outgoing rows start with "已发送给", so they never
                // add to the count.
                if (focusItems.get(i) == focusItems.get(focusIndex)) break;
                if (focusItems.get(i).getText().toString().startsWith("申请：")) idx++;
            }
            // The count can reach or pass n if the list changed after drawing, so it is bounded
            // before use.
            if (idx >= 0 && idx < n) { showFriendRequestActionDialog(friendIncCache.get(idx)); return; }
        }
        speakNormal("请滑到某条申请上双击处理");
    }

    /** 申请操作子页：同意 / 拒绝 / 返回 */
    private void showFriendRequestActionDialog(final NetManager.FriendItem src) {
        clearScreen(); currentScreen = "friendreqact";
        pendingReqItem = src;
        mainLayout.addView(makeTitle("处理 " + src.username + " 的申请"));
        mainLayout.addView(makeItem("同意"));
        mainLayout.addView(makeItem("拒绝"));
        mainLayout.addView(makeItem("返回"));
        mainLayout.addView(makeHint("双击执行 · 上滑返回申请列表"));
        focusIndex = 0; explicitFocusSet = true; updateFocus();
        speakNormal("请选择同意或拒绝，" + src.username + " 的申请");
    }

    /** 执行申请处理（action 为 1 表示同意，否则拒绝） */
    private void doFriendHandle(final NetManager.FriendItem src, int action) {
        if (isNetBusy()) { speakNormal("正在连接服务器，请稍候"); return; }
        setNetBusy(true);
        speakNormal(action == 1 ? "正在同意" : "正在拒绝");
        // The action and the request item go to the callback, so the result can be reported for
        // that request.
        nm().friendHandle(src.id, action, new _100000028(action, src));
    }

    /** 删除好友确认 */
    private void confirmDeleteFriend() {
        NetManager.FriendItem f = pendingDeleteFriend;
        if (f == null) return;
        if (isNetBusy()) { speakNormal("正在连接服务器，请稍候"); return; }
        setNetBusy(true);
        speakNormal("正在删除好友");
        nm().friendDelete(f.id, new _100000029(f));
    }

    /* ===================== 排行榜 ===================== */

    /**
     * 排行榜难度选择子页：小男孩 / 胖子 / 沙皇炸弹。
     */
    private void showRankDiffMenu() {
        playSound("buttonsfx/in15.mp3", false);
        clearScreen();
        currentScreen = "rankdiff";
        String kind = "days".equals(rankPage) ? "生存天数榜" : "loot".equals(rankPage)
                ? "拾荒杯榜" : "生存杯榜";
        mainLayout.addView(makeTitle(kind + " · 选择难度"));
        mainLayout.addView(makeItem("小男孩"));
        mainLayout.addView(makeItem("胖子"));
        mainLayout.addView(makeItem("沙皇炸弹"));
        mainLayout.addView(makeHint("双击查看该难度榜 · 上滑返回排行榜"));
        focusIndex = 0;
        explicitFocusSet = true; updateFocus();
    }

    /** 难度中文名（朗读/标题用） */
    private static String diffNameOf(String d) {
        if ("fat".equals(d)) return "胖子";
        if ("tsar".equals(d)) return "沙皇炸弹";
        // Any other value, null included, falls back to 小男孩.
        return "小男孩";
    }

    /**
     * 按当前排行页 rankPage（days / loot / 其余为生存杯榜）与难度 rankDiff
     * 清空缓存、打开对应排行榜并重新拉取数据。
     */
    private void openRankForDiff() {
        // Each branch clears its cache before drawing, so the page is drawn while no list is held.
        // The fetch then fills it.
        if ("days".equals(rankPage)) {
            netRankCache = null;
            showLeaderboard();
            speakNormal("生存天数榜， " + diffNameOf(rankDiff));
            fetchLeaderboard(false);
        } else if ("loot".equals(rankPage)) {
            cupRankCache = null;
            showCupLeaderboard(true);
            speakNormal("拾荒杯榜， " + diffNameOf(rankDiff));
            fetchCupLeaderboard(true, false);
        } else {
            cupRankCache = null;
            showCupLeaderboard(false);
            speakNormal("生存杯榜， " + diffNameOf(rankDiff));
            fetchCupLeaderboard(false, false);
        }
    }

    /* ===================== 网络回调 ===================== */

    /** 删除好友回调：成功后回到好友列表并重新拉取 */
    class _100000029 implements NetManager.Callback {
        private final NetManager.FriendItem item;
        _100000029(NetManager.FriendItem item) { this.item = item; }
        @Override public void onResult(boolean ok, JSONObject data, String msg) {
            // The busy flag is cleared before either branch, so a failed delete does not block the
            // next request.
            setNetBusy(false);
            if (ok) {
                speakNormal("已删除好友 " + item.username);
                // The pending friend is cleared only on success. After a failure it is kept, so
                // confirmDeleteFriend can run again for the same friend.
                pendingDeleteFriend = null;
                showFriendList(); fetchFriendList(false);
            } else {
                speakNormal("删除失败：" + (msg == null ? "" : msg));
            }
        }
    }

}
