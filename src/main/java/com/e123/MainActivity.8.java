package com.e123;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    private LinearLayout mainLayout;
    private NetManager nm;

    private boolean customBgmUnlocked = false;
    private String customBgmCurrent = "";

    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;
    private String currentScreen = "menu";
    private boolean explicitFocusSet = false;
    private List<NetManager.RankItem> netRankCache;

    private String rankDiff;
    private List<String> recordsCache;

    private void showLeaderboard() {
        playSound("buttonsfx/in15.mp3", false);
        clearScreen();
        currentScreen = "leaderboard";
        mainLayout.addView(makeTitle("生存天数榜 · " + diffNameOf(rankDiff)));
        // 我的排名置顶：在网络榜单中找到自己时使用榜单中的名次与天数
        String myName = sm().getUserName();
        if (myName == null || myName.isEmpty()) myName = "我";
        int myBest = sm().getBestDays(myName);
        int myRank = 0;
        // Only the first entry whose username matches exactly is used. When found, its rank and
        // days replace the local best. The fallback name "我" takes part in the match too.
        if (netRankCache != null) {
            for (int i = 0; i < netRankCache.size(); i++) {
                NetManager.RankItem it = netRankCache.get(i);
                if (myName.equals(it.username)) { myRank = it.rank; myBest = it.bestDays; break; }
            }
        }
        // A rank of 0 means the user was not found in the network list. An entry whose rank is 0
        // or less is treated the same way and shows "--".
        if (myRank > 0) {
            mainLayout.addView(makeItem("【我的排名】" + rankLine(myRank, sm().getLevel(), titleText(), myName, myBest)));
        } else {
            mainLayout.addView(makeItem("【我的排名】第 -- 名，" + sm().getLevel() + "级，" + titleText() + "，" + myName + "，最高存活 " + myBest + " 天"));
        }
        // A null or empty cache shows a loading line instead. The list itself is refreshed by
        // fetchLeaderboard.
        if (netRankCache != null && !netRankCache.isEmpty()) {
            for (int i = 0; i < netRankCache.size(); i++) {
                NetManager.RankItem it = netRankCache.get(i);
                mainLayout.addView(makeItem(rankLine(it.rank, it.level, it.title, it.username, it.bestDays)));
            }
            mainLayout.addView(makeHint("双击刷新排行榜 · 上滑返回选择难度"));
        } else {
            mainLayout.addView(makeItem("正在获取排行榜…"));
            mainLayout.addView(makeHint("双击刷新 · 上滑返回选择难度"));
        }
        focusIndex = 0; explicitFocusSet = true; updateFocus();
    }

    private void fetchLeaderboard(final boolean userTriggered) {
        // The busy flag is raised before the request, so repeated calls return early until it is
        // cleared. Background calls (userTriggered false) return without speaking.
        if (isNetBusy()) {
            if (userTriggered) speakNormal("正在连接服务器，请稍候");
            return;
        }
        setNetBusy(true);
        if (userTriggered) speakNormal("正在获取排行榜");
        nm().leaderboard(20, rankDiff, new _100000030(userTriggered));
    }

    private void showRecordList() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "record";
        mainLayout.addView(makeTitle("战绩"));
        // The cache is reloaded on every visit. showRecordDetail indexes into this same list, so
        // the detail view matches what was listed.
        recordsCache = sm().getRecords();
        if (recordsCache == null || recordsCache.isEmpty()) {
            mainLayout.addView(makeItem("暂无战绩（完整完成一局后生成）"));
        } else {
            for (int i = 0; i < recordsCache.size(); i++) {
                String preview = recordsCache.get(i);
                int firstNewLine = preview.indexOf("\n");
                // The preview keeps only the first line when it does not start with a newline. A
                // record that begins with "\n" keeps its full text.
                if (firstNewLine > 0) preview = preview.substring(0, firstNewLine);
                // A preview longer than 30 chars is cut. For example, a 45-char line becomes its
                // first 30 chars plus "...".
                if (preview.length() > 30) preview = preview.substring(0, 30) + "...";
                mainLayout.addView(makeItem("第" + (i + 1) + "局：" + preview));
            }
        }
        mainLayout.addView(makeHint("双击查看详情 · 详情内长按复制 · 上滑返回"));
        focusIndex = 0; explicitFocusSet = true; updateFocus();
    }

    private void showRecordDetail(int index) {
        // An out-of-range index or a missing cache returns silently and leaves the current screen
        // in place.
        if (recordsCache == null || index < 0 || index >= recordsCache.size()) return;
        clearScreen();
        currentScreen = "recorddetail";
        mainLayout.addView(makeTitle("战绩详情"));
        // split drops trailing empty strings, so blank lines at the end of a record get no row.
        String[] lines = recordsCache.get(index).split("\n");
        for (int i = 0; i < lines.length; i++) {
            TextView tv = new TextView(this);
            tv.setText(lines[i]);
            tv.setTextSize(16);
            tv.setTextColor(Color.parseColor("#cccccc"));
            tv.setPadding(10, 8, 10, 8);
            tv.setBackgroundColor(Color.parseColor("#2a2a4a"));
            tv.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
            // Each line is added to focusItems directly, so every line can take focus and be
            // long-pressed to copy.
            focusItems.add(tv);
            mainLayout.addView(tv);
        }
        mainLayout.addView(makeItem("复制全部内容"));
        mainLayout.addView(makeHint("长按复制该行 · 上滑返回"));
        focusIndex = 0; explicitFocusSet = true; updateFocus();
    }

    private void showSurvivalRecord() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "survivalrecord";
        mainLayout.addView(makeTitle("生存记录"));
        mainLayout.addView(makeItem("总存活天数：" + sm().getTotal("totalDays")));
        mainLayout.addView(makeItem("总事件是：" + sm().getTotal("totalEventYes")));
        mainLayout.addView(makeItem("总事件否：" + sm().getTotal("totalEventNo")));
        mainLayout.addView(makeItem("总消耗水：" + sm().getTotal("totalWater")));
        mainLayout.addView(makeItem("总消耗罐头：" + sm().getTotal("totalFood")));
        mainLayout.addView(makeItem("总成功外出：" + sm().getTotal("totalOutingOk")));
        mainLayout.addView(makeItem("总失败外出：" + sm().getTotal("totalOutingFail")));
        mainLayout.addView(makeItem("总带回道具：" + sm().getTotal("totalLoot")));
        mainLayout.addView(makeItem("总成功保卫：" + sm().getTotal("totalDefendOk")));
        mainLayout.addView(makeItem("总失败保卫：" + sm().getTotal("totalDefendFail")));
        mainLayout.addView(makeItem("累计场次：" + sm().getTotalRec("totalGames")));
        mainLayout.addView(makeItem("难度-小男孩：" + sm().getTotalRec("boyHard") + "，胖子：" + sm().getTotalRec("fatHard") + "，沙皇炸弹：" + sm().getTotalRec("tsarHard")));
        mainLayout.addView(makeItem("拾荒-妈妈：" + sm().getTotalRec("mamaPick") + "，爸爸：" + sm().getTotalRec("papaPick")));
        mainLayout.addView(makeItem("背包空间-3：" + sm().getTotalRec("bag3") + "，4：" + sm().getTotalRec("bag4") + "，5：" + sm().getTotalRec("bag5")));
        mainLayout.addView(makeItem("刷新密度-3：" + sm().getTotalRec("refresh3") + "，4：" + sm().getTotalRec("refresh4") + "，5：" + sm().getTotalRec("refresh5")));
        String daughterName = sm().getRoleName("daughter");
        if (daughterName == null || daughterName.length() == 0) daughterName = "女儿";
        mainLayout.addView(makeItem(daughterName + "变异：" + sm().getTotal("totalMutant") + " 次"));
        mainLayout.addView(makeItem("获得猫：" + sm().getTotal("totalCat") + " 次"));
        mainLayout.addView(makeItem("获得狗：" + sm().getTotal("totalDog") + " 次"));
        // Stat keys are built from the fixed label, not from the role key or custom name. For
        // example, dad's thirst is read from "爸爸_thirst". A renamed role changes only the
        // displayed name.
        String[] roleKeys = new String[]{"dad", "mom", "son", "daughter"};
        String[] roleLabels = new String[]{"爸爸", "妈妈", "儿子", "女儿"};
        for (int r = 0; r < 4; r++) {
            String key = roleKeys[r];
            String label = roleLabels[r];
            String name = sm().getRoleName(key);
            if (name == null || name.length() == 0) name = label;
            mainLayout.addView(makeItem(name + "：口渴" + sm().getTotal(label + "_thirst") + "，脱水" + sm().getTotal(label + "_dehydrate")
                    + "，饥饿" + sm().getTotal(label + "_hunger") + "，饥荒" + sm().getTotal(label + "_starve")
                    + "，不适" + sm().getTotal(label + "_unwell") + "，生病" + sm().getTotal(label + "_sick")
                    + "，受伤" + sm().getTotal(label + "_injury") + "，痛苦" + sm().getTotal(label + "_pain")
                    + "，疯狂" + sm().getTotal(label + "_crazy") + "，精神错乱" + sm().getTotal(label + "_insane")
                    + "，疲劳" + sm().getTotal(label + "_fatigue") + "，乏力" + sm().getTotal(label + "_weak")));
        }
        mainLayout.addView(makeItem("复制全部内容"));
        mainLayout.addView(makeHint("上滑返回"));
        focusIndex = 0; explicitFocusSet = true; updateFocus();
    }

    private void showTrader() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "trader";
        mainLayout.addView(makeTitle("商贩"));
        mainLayout.addView(makeItem("当前罐头币：" + sm().getCoins()));
        mainLayout.addView(makeItem("修改类商品区"));
        mainLayout.addView(makeItem("增加类商品区"));
        mainLayout.addView(makeItem("装饰类商品区"));
        mainLayout.addView(makeItem("特殊商品区"));
        mainLayout.addView(makeHint("双击进入 · 上滑返回"));
        focusIndex = 0; explicitFocusSet = true; updateFocus();
    }

    private void showCustomBgm() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "custombgm";
        mainLayout.addView(makeTitle("自定义背景音乐"));
        mainLayout.addView(makeItem("当前罐头币：" + sm().getCoins()));
        if (customBgmUnlocked) {
            List<String> files = customBgmFiles();
            // A file is marked current only when its name equals customBgmCurrent exactly.
            for (int i = 0; i < files.size(); i++) {
                String f = files.get(i);
                boolean isCur = f.equals(customBgmCurrent);
                mainLayout.addView(makeItem("第" + (i + 1) + "首：" + f + (isCur ? "（当前）" : "")));
            }
            // The add entry appears only while fewer than 5 files exist, so the items that follow
            // move up by one once the limit is reached.
            if (files.size() < 5) mainLayout.addView(makeItem("添加新音乐（最多5首）"));
            mainLayout.addView(makeItem("恢复默认音乐"));
            mainLayout.addView(makeHint("双击音乐可播放或删除 · 上滑返回"));
        } else {
            mainLayout.addView(makeItem("解锁自定义背景音乐：100 罐头币"));
            mainLayout.addView(makeHint("双击解锁 · 上滑返回"));
        }
        focusIndex = 0; explicitFocusSet = true; updateFocus();
    }

    private void showCustomInGameBgm() {
        showCustomInGameBgm(-1);
    }

    private void showCustomInGameBgm(int preferFileIndex) {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "customingame";
        mainLayout.addView(makeTitle("局内背景音乐"));
        // Both early exits still reset focus, so a list left over from the last screen is never
        // kept in focus.
        if (!customBgmUnlocked) {
            mainLayout.addView(makeItem("请先在「自定义背景音乐」里解锁"));
            mainLayout.addView(makeHint("上滑返回"));
            focusIndex = 0; explicitFocusSet = true; updateFocus();
            return;
        }
        List<String> all = customBgmFiles();
        if (all.isEmpty()) {
            mainLayout.addView(makeItem("还没有音乐，请先在「自定义背景音乐」里添加"));
            mainLayout.addView(makeHint("上滑返回"));
            focusIndex = 0; explicitFocusSet = true; updateFocus();
            return;
        }
        // This counts the in-game selection separately from the full list. The notice line reports
        // that count against a limit of 5.
        int used = customInGameFiles().size();
        mainLayout.addView(makeNotice("已选 " + used + " / 5 首 · 局内按顺序循环播放"));
        for (int i = 0; i < all.size(); i++) {
            String f = all.get(i);
            boolean sel = isInGameSelected(f);
            mainLayout.addView(makeItem((sel ? "已选：" : "未选：") + f));
        }
        mainLayout.addView(makeItem("清空选择"));
        mainLayout.addView(makeHint("双击勾选/取消 · 上滑返回"));
        // 标题后的提示占第 0 项，音乐条目从第 1 项开始
        int restoreIndex = 0;
        // The notice above holds focus item 0, so the music entries start at 1. For example,
        // preferFileIndex 2 puts focus on item 3. An index of -1 or one past the list falls back
        // to 0.
        if (preferFileIndex >= 0 && preferFileIndex < all.size()) restoreIndex = preferFileIndex + 1;
        focusIndex = restoreIndex; explicitFocusSet = true; updateFocus();
    }
}
