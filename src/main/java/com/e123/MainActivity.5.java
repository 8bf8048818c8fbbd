package com.e123;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {

    // ===== UI / 焦点体系 =====
    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;
    private boolean explicitFocusSet;

    private String currentScreen = "menu";

    // 游戏参数选择：本局的角色、难度、背包空间与刷新密度
    private String gameRole = "";
    private String gameDifficulty = "";
    private int backpackSpaceOption = 0; // 3/4/5
    private int refreshDensity = 0;      // 3/4/5

    private LinearLayout mainLayout;

    // 兑换码页提示
    private String exchangeMsg;

    // 网络（独立模块）
    private NetManager nm;
    private boolean netBusy = false;

    // 公告：成功拉取一次后不再拉取
    private boolean announceFetched = false;
    private boolean announceFetching = false;

    // 个人信息页提示
    private String profileMsg;

    // 个人信息页：服务器刷新进行中标记
    private boolean profileRefreshOnce = false;

    // 返回时回到上次焦点位置
    private int profileKeepFocus;

    // 同步称号/币数失败时退避重试（最多 3 次）
    class _100000016 implements NetManager.Callback {
        private final int retryCount;

        _100000016(int retryCount) {
            this.retryCount = retryCount;
        }

        @Override
        public void onResult(boolean ok, JSONObject data, String error)
        {
            if (ok) return;
            if (retryCount >= 3) return;
            mainLayout.postDelayed(new _100000015(retryCount), 1500L * (retryCount + 1));
        }

        class _100000015 implements Runnable {
            private final int retryCount;

            _100000015(int retryCount) {
                this.retryCount = retryCount;
            }

            @Override
            public void run()
            {
                pushCoinsNow(retryCount + 1);
            }
        }
    }

    // 个人信息页：拉取服务器用户信息后刷新
    class _100000018 implements NetManager.Callback {
        @Override
        public void onResult(boolean ok, JSONObject data, String error) {
            // 结束本次刷新：允许下次重新进入时再刷一次
            profileRefreshOnce = false;
            if (!ok || data == null) return;
            try {
                applyServerUser(data);
                ProfileManager.refreshTitles(sm(), sm().getLevel());
            } catch (Exception ignored) { }
            if (currentScreen != null && currentScreen.equals("profile")) {
                showProfileOnly();
            }
        }
    }

    // 公告拉取结果
    class _100000019 implements NetManager.Callback {
        @Override
        public void onResult(boolean ok, JSONObject data, String error) {
            announceFetching = false;
            if (!ok || data == null) return;
            // 拉取到内容后才算“已拉取”
            announceFetched = true;
            String cont = data.optString("content", "");
            if (cont == null) cont = "";
            if (cont.equals(serverAnnounce)) return; // 无变化：不刷新、不闪
            serverAnnounce = cont;
            // 公告变化：刷新主菜单公告行
            refreshMenuAnnounceRow();
        }
    }

    public String lastScavengerName()
    {
        return sm().getLastScavenger();
    }

    public String lastDifficultyName()
    {
        return sm().getLastDifficulty();
    }

    public int lastBagSizeValue()
    {
        return sm().getLastBagSize();
    }

    public int lastRefreshDensityValue()
    {
        return sm().getLastRefreshDensity();
    }

    private void bumpLastGameParams()
    {
        try
        {
            SaveManager sm2 = sm();

            String role = gameRole;
            String diff = gameDifficulty;
            int bag = backpackSpaceOption;
            int ref = refreshDensity;

            // 按本局参数累计各选项的选择次数
            if (role != null)
            {
                if (role.contains("妈妈") || role.contains("mom") || role.contains("Mom"))
                    sm2.bumpTotalRec("mamaPick", sm2.getTotalRec("mamaPick") + 1);
                else if (role.contains("爸爸") || role.contains("dad") || role.contains("Dad"))
                    sm2.bumpTotalRec("papaPick", sm2.getTotalRec("papaPick") + 1);
            }
            if (diff != null)
            {
                if (diff.contains("小男孩"))
                    sm2.bumpTotalRec("boyHard", sm2.getTotalRec("boyHard") + 1);
                else if (diff.contains("胖子"))
                    sm2.bumpTotalRec("fatHard", sm2.getTotalRec("fatHard") + 1);
                else if (diff.contains("沙皇"))
                    sm2.bumpTotalRec("tsarHard", sm2.getTotalRec("tsarHard") + 1);
            }
            if (bag == 3)
                sm2.bumpTotalRec("bag3", sm2.getTotalRec("bag3") + 1);
            else if (bag == 4)
                sm2.bumpTotalRec("bag4", sm2.getTotalRec("bag4") + 1);
            else if (bag == 5)
                sm2.bumpTotalRec("bag5", sm2.getTotalRec("bag5") + 1);

            if (ref == 3)
                sm2.bumpTotalRec("refresh3", sm2.getTotalRec("refresh3") + 1);
            else if (ref == 4)
                sm2.bumpTotalRec("refresh4", sm2.getTotalRec("refresh4") + 1);
            else if (ref == 5)
                sm2.bumpTotalRec("refresh5", sm2.getTotalRec("refresh5") + 1);
        }
        catch (Exception ignored) { }
    }

    private NetManager nm() {
        if (nm == null) {
            nm = NetManager.get(this);
        }
        return nm;
    }

    private boolean isNetBusy() {
        return netBusy;
    }

    private void setNetBusy(boolean busy) {
        netBusy = busy;
    }

    private boolean netPrecheck() {
        if (isNetBusy()) {
            speakNormal("正在连接服务器，请稍候");
            return false;
        }
        NetManager nm = nm();
        if (nm.getServerId() <= 0) {
            speakNormal("尚未登录服务器账号，请先登录或注册");
            return false;
        }
        return true;
    }

    private NetManager.RecordData buildLocalRecord() {
        NetManager.RecordData r = new NetManager.RecordData();
        SaveManager sm2 = sm();
        r.bestDays = sm2.getTotalRec("bestDays");
        r.totalGames = sm2.getTotalRec("totalGames");
        r.totalWins = sm2.getTotalRec("totalWins");
        r.totalCoinsEarned = sm2.getTotalRec("totalCoinsEarned");
        r.mamaPick = sm2.getTotalRec("mamaPick");
        r.papaPick = sm2.getTotalRec("papaPick");
        r.boyHard = sm2.getTotalRec("boyHard");
        r.fatHard = sm2.getTotalRec("fatHard");
        r.tsarHard = sm2.getTotalRec("tsarHard");
        r.bag3 = sm2.getTotalRec("bag3");
        r.bag4 = sm2.getTotalRec("bag4");
        r.bag5 = sm2.getTotalRec("bag5");
        r.refresh3 = sm2.getTotalRec("refresh3");
        r.refresh4 = sm2.getTotalRec("refresh4");
        r.refresh5 = sm2.getTotalRec("refresh5");
        r.totalDays = sm2.getTotal("totalDays");
        r.totalEventYes = sm2.getTotal("totalEventYes");
        r.totalEventNo = sm2.getTotal("totalEventNo");
        r.totalWater = sm2.getTotal("totalWater");
        r.totalFood = sm2.getTotal("totalFood");
        r.totalOutingOk = sm2.getTotal("totalOutingOk");
        r.totalOutingFail = sm2.getTotal("totalOutingFail");
        r.totalLoot = sm2.getTotal("totalLoot");
        r.totalDefendOk = sm2.getTotal("totalDefendOk");
        r.totalDefendFail = sm2.getTotal("totalDefendFail");
        r.level = sm2.getLevel();
        r.coins = sm2.getCoins();
        r.exp = sm2.getExp();
        r.lootCups = sm2.getCups("loot");
        r.survCups = sm2.getCups("surv");
        r.bestBoy = sm2.getTotalRec("bestBoy");
        r.bestFat = sm2.getTotalRec("bestFat");
        r.bestTsar = sm2.getTotalRec("bestTsar");
        r.lootCupBoy = sm2.getTotalRec("lootCupBoy");
        r.lootCupFat = sm2.getTotalRec("lootCupFat");
        r.lootCupTsar = sm2.getTotalRec("lootCupTsar");
        r.survCupBoy = sm2.getTotalRec("survCupBoy");
        r.survCupFat = sm2.getTotalRec("survCupFat");
        r.survCupTsar = sm2.getTotalRec("survCupTsar");
        return r;
    }

    private void pushCoinsNow() {
        pushCoinsNow(0);
    }

    private void pushCoinsNow(int retryCount)
    {
        NetManager nm = nm();
        if (nm.getServerId() <= 0) return;

        // 已拥有称号按逗号拼接
        StringBuilder sb = new StringBuilder();
        List<String> owned = sm().getOwnedTitles();
        for (int i = 0; i < owned.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(owned.get(i));
        }
        nm.setTitles(
                sm().getTitle(),
                sb.toString(),
                sm().getLevel(),
                sm().getCoins(),
                sm().getExp(),
                true,
                new _100000016(retryCount)
        );
    }

    private void syncTitlesToServer() {
        NetManager nm = nm();
        if (nm.getServerId() <= 0) return;

        StringBuilder sb = new StringBuilder();
        List<String> owned = sm().getOwnedTitles();
        for (int i = 0; i < owned.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(owned.get(i));
        }

        nm.setTitles(sm().getTitle(), sb.toString(), sm().getLevel(), sm().getCoins(), sm().getExp(), null);
    }

    private void uploadRecord(boolean manual) {
        if (!netPrecheck()) return;

        // 手动上传至少间隔 5 分钟（静默上传不受限）
        if (manual) {
            long last = sm().getLong("last_manual_upload", 0L);
            long now = System.currentTimeMillis();
            long delta = now - last;
            long need = 5L * 60L * 1000L;
            long remain = need - delta;

            if (last > 0 && remain > 0) {
                long sec = remain / 1000L;
                long min = sec / 60L;
                sec = sec % 60L;
                String t;
                if (min > 0) t = min + " 分 " + sec + " 秒";
                else t = sec + " 秒";
                speakNormal("上传太频繁，请 " + t + "后再试");
                return;
            }
            sm().setLong("last_manual_upload", now);
        }

        setNetBusy(true);
        if (manual) speakNormal("正在上传战绩…");
        NetManager nm = nm();

        nm.report(buildLocalRecord(), new _100000017(manual));
    }

    private void showProfileAndRefresh() {
        NetManager nm = nm();
        if (nm.getServerId() <= 0) {
            // 未登录/本地模式：直接展示
            showProfileOnly();
            return;
        }

        // 刷新进行中：只展示本地数据
        if (profileRefreshOnce) {
            showProfileOnly();
            return;
        }

        profileRefreshOnce = true;
        showProfileOnly();
        nm.userInfo(new _100000018());
    }

    private void showProfileOnly() {
        // 进入个人信息页：无动态提示（仅提示音）
        playSound("buttonsfx/in16.mp3", false);

        clearScreen();
        currentScreen = "profile";

        mainLayout.addView(makeTitle("个人信息"));
        normalizeLevelByExp();
        String name = sm().getUserName();
        if (name == null || name.isEmpty()) name = "未登录";
        int lv = sm().getLevel();
        mainLayout.addView(makeItem("用户名：" + name));
        int curExp = sm().getExp();
        int needExp = ProfileManager.expNeedForNextLevel(lv) - curExp;
        if (needExp < 0) needExp = 0;

        mainLayout.addView(makeItem("等级：" + lv + "（距下一级还需 " + needExp + " 经验）"));

        mainLayout.addView(makeItem("称号：" + titleText()));
        mainLayout.addView(makeItem("罐头币：" + sm().getCoins()));

        mainLayout.addView(makeItem("修改昵称（500罐头币）"));
        mainLayout.addView(makeItem("切换称号"));

        mainLayout.addView(makeItem("生存记录"));
        mainLayout.addView(makeItem("战绩"));
        mainLayout.addView(makeItem("同步战绩到服务器"));
        mainLayout.addView(makeItem("成就（开发中）"));

        mainLayout.addView(makeItem("退出登录"));

        if (profileMsg != null && profileMsg.length() > 0) {
            mainLayout.addView(makeNotice(profileMsg));
        }

        mainLayout.addView(makeHint("双击执行 · 上滑返回主菜单"));

        if (profileKeepFocus >= 0 && profileKeepFocus < focusItems.size()) {
            focusIndex = profileKeepFocus;
        } else {
            focusIndex = 0;
            explicitFocusSet = true;
        }
        profileKeepFocus = -1;
        updateFocus();
    }

    private String titleText() {
        String t = sm().getTitle();
        if (t == null || t.isEmpty()) return "无";
        return t;
    }

    // 可选称号：已拥有的称号 + 当前等级已解锁的称号（去重）
    private java.util.List<String> availableTitles() {
        java.util.List<String> ls = new java.util.ArrayList<>();
        try {
            java.util.List<String> owned = sm().getOwnedTitles();
            if (owned != null) {
                for (int i = 0; i < owned.size(); i++) {
                    String t = owned.get(i);
                    if (t == null) continue;
                    if (t.trim().isEmpty()) continue;
                    if (!ls.contains(t)) ls.add(t);
                }
            }
        } catch (Exception ignored) { }

        try {
            java.util.List<String> unlock = com.e123.ProfileManager.titlesUpTo(sm().getLevel());
            if (unlock != null) {
                for (int i = 0; i < unlock.size(); i++) {
                    String t = unlock.get(i);
                    if (t == null) continue;
                    if (t.trim().isEmpty()) continue;
                    if (!ls.contains(t)) ls.add(t);
                }
            }
        } catch (Exception ignored) { }
        return ls;
    }

    private void showTitleSelect() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "title";

        mainLayout.addView(makeTitle("切换称号"));

        java.util.List<String> ls = availableTitles();

        if (ls.isEmpty()) {
            mainLayout.addView(makeItem("暂无可用称号"));
        } else {
            for (int i = 0; i < ls.size(); i++) {
                String t = ls.get(i);
                boolean cur = t.equals(sm().getTitle());
                mainLayout.addView(makeItem((cur ? "【当前】" : "") + t));
            }
        }

        mainLayout.addView(makeHint("双击选中 · 上滑返回"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    private void applyTitleSelect(int idx) {
        java.util.List<String> ls = availableTitles();

        if (idx < 0 || idx >= ls.size()) return;
        String chosen = ls.get(idx);
        sm().setTitle(chosen);
        syncTitlesToServer(); // 切换称号后同步给服务器
        speakNormal("已切换称号：" + chosen);
        playSound("buttonsfx/in7.mp3", true);

        // 选中后刷新称号列表
        showTitleSelect();
    }

    private String rankLine(int rank, int lv, String title, String userName, int bestDays) {
        if (title == null || title.isEmpty()) title = "无称号";
        return "第" + rank + "名，" + lv + "级，" + title + "，" + userName
                + "，最高存活 " + bestDays + " 天";
    }

    private void fetchAnnounce() {
        NetManager nm = nm();
        if (nm.getServerId() <= 0) return;
        if (announceFetched) return;
        if (announceFetching) return;
        announceFetching = true;
        nm.announce(new _100000019());
    }

    private void doRedeem(String code) {
        if (code == null || code.trim().isEmpty()) {
            speakNormal("请输入兑换码");
            return;
        }
        if (isNetBusy()) {
            speakNormal("正在连接服务器，请稍候");
            return;
        }
        setNetBusy(true);
        speakNormal("正在兑换，请稍候");
        nm().redeem(code.trim(), new _100000020());
    }

    private void doRedeemFromAbout(String code) {
        // 仅更新兑换页内提示，不弹窗
        if (isNetBusy()) {
            exchangeMsg = "正在兑换，请稍候";
            showExchangeScreen();
            return;
        }
        setNetBusy(true);
        exchangeMsg = "正在兑换…";
        showExchangeScreen();

        nm().redeem(code, new _100000021());
    }

    private void showRankMenu() {
        playSound("buttonsfx/in15.mp3", false);
        clearScreen();
        currentScreen = "rankmenu";

        mainLayout.addView(makeTitle("排行榜"));
        mainLayout.addView(makeItem("生存天数榜"));
        mainLayout.addView(makeItem("拾荒杯榜"));
        mainLayout.addView(makeItem("生存杯榜"));
        mainLayout.addView(makeHint("双击选择榜类型 · 上滑返回主菜单"));

        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    private void showEventMenu() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "eventmenu";

        mainLayout.addView(makeTitle("赛事"));
        mainLayout.addView(makeItem("拾荒赛"));
        mainLayout.addView(makeItem("生存赛"));
        mainLayout.addView(makeHint("双击进入 · 上滑返回主菜单"));

        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    private void showEventLoot() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "eventloot";

        mainLayout.addView(makeTitle("拾荒赛"));
        mainLayout.addView(makeItem("拾荒杯：" + sm().getCups("loot")));
        mainLayout.addView(makeItem("人机对战"));
        mainLayout.addView(makeItem("约战好友"));
        mainLayout.addView(makeHint("双击进入 · 上滑返回赛事"));

        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    private void showExchangeScreen() {
        // 进入兑换码页：提示音
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "exchange";

        mainLayout.addView(makeTitle("兑换码"));
        mainLayout.addView(makeItem("输入兑换码"));
        if (exchangeMsg != null && exchangeMsg.length() > 0) {
            mainLayout.addView(makeNotice(exchangeMsg));
        }
        mainLayout.addView(makeHint("双击输入兑换码，上滑返回关于"));

        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }
}
