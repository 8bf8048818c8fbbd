package com.e123;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private LinearLayout mainLayout;
    private NetManager nm;
    private SharedPreferences prefs;
    private int focusIndex = 0;
    private String currentScreen = "menu";
    private String[] persons = {"爸爸", "妈妈"};
    private int personIndex = 0;
    private int difficultyIndex = 0;
    private boolean inGame = false;
    private String gameRole = "";
    private String gameDifficulty = "";
    private int gridSize;
    private ArrayList<String> backpack;
    private float gameFood;
    private float gameWater;
    private boolean explicitFocusSet;
    private NetManager.DuelItem duelCache;
    private int duelDuelId;
    private String duelMode;
    private int duelDiff;
    private Timer duelTimer;
    private String duelPhase;
    private String duelOppName;
    private NetManager.DuelItem pendingInvite;
    private int aiDiffIndex;
    private boolean eventMode;
    private boolean eventIsLoot;
    private Object[] duelCfg;
    private boolean duelMatchActive;
    private Timer duelResultTimer;
    private boolean duelResultShown;
    private int duelPeerScore;
    private boolean duelPeerDone;
    private boolean duelPeerReportedAloud;
    private Timer duelPeerWatchTimer;
    private NetManager.DuelItem pendingDuelResult;

    private void showDuelInviteIncoming(NetManager.DuelItem d) {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen(); currentScreen = "duelincoming";
        pendingInvite = d;
        duelDuelId = d.id;
        duelMode = d.mode;
        duelDiff = d.diff;
        duelOppName = d.amFrom ? d.toName : d.fromName;
        String m = "loot".equals(d.mode) ? "拾荒赛" : "生存赛";
        mainLayout.addView(makeTitle("约战邀请"));
        mainLayout.addView(makeHint(duelOppName + " 邀请你进行" + m + "（" + duelDiffName(d.diff) + "）"));
        mainLayout.addView(makeItem("接受"));
        mainLayout.addView(makeItem("拒绝"));
        mainLayout.addView(makeHint("双击选择 · 上滑返回"));
        focusIndex = 0; explicitFocusSet = true; updateFocus();
        speakImportant(duelOppName + " 邀请你进行" + m + "，" + duelDiffName(d.diff) + "难度。双击选择接受或拒绝。");
        startDuelPoll();
    }
    private void startDuelPoll() {
        // Stops any running timer first so only one poll runs. The first run is immediate, then
        // every 3000 ms.
        stopDuelPoll();
        duelTimer = new Timer();
        duelTimer.schedule(new DuelPollTask(), 0, 3000);
    }
    private void stopDuelPoll() {
        if (duelTimer != null) { try { duelTimer.cancel(); } catch (Exception e) {} duelTimer = null; }
    }
    private void handleDuelPoll(final NetManager.DuelItem d) {
        // While waiting on our own invite, only the final statuses act. Anything else is ignored
        // by the return.
        if ("waitPeer".equals(duelPhase) && d.id == duelDuelId) {
            if ("accepted".equals(d.status)) {
                duelPhase = "";
                stopDuelPoll();
                speakImportant(duelOppName + " 接受了约战，开始比赛！");
                startDuelMatch(d);
            } else if ("rejected".equals(d.status)) {
                duelPhase = "";
                stopDuelPoll();
                speakImportant("对方拒绝了约战。");
                showEventLootOrSurv();
            } else if ("cancelled".equals(d.status)) {
                duelPhase = "";
                stopDuelPoll();
                speakImportant("约战已取消。");
                showEventLootOrSurv();
            }
            return;
        }
        // A "waiting" status on an invite this device received closes it. The cancel result is
        // ignored.
        if ("waiting".equals(d.status) && !d.amFrom && d.id == duelDuelId) {
            duelCache = null; duelPhase = ""; stopDuelPoll();
            nm().duelCancel(d.id, new NetManager.Callback() {
                public void onResult(boolean success, JSONObject r, String error) {}
            });
            speakImportant("对方：等我一会。");
            showEventLootOrSurv();
            return;
        }
        // A new invite is shown only when idle, with no phase and no cached duel. duelCache is set
        // first so the next 3 s poll does not show the same invite again. duelPhase must be
        // non-null here.
        if (duelPhase.isEmpty() && duelCache == null && "pending".equals(d.status) && !d.amFrom) {
            duelCache = d;
            showDuelInviteIncoming(d);
            return;
        }
        // An accepted duel that is already cached needs no action.
        if (duelCache != null && "accepted".equals(d.status) && d.id == duelDuelId) return;
        // Only the first "done" seen while the match is active opens the result. duelMatchActive
        // is cleared before the poll stops, so later polls skip this branch.
        if ("done".equals(d.status) && d.id == duelDuelId) {
            duelCache = d;
            if (duelMatchActive) {
                duelMatchActive = false;
                stopDuelPoll();
                runOnUiThread(new Runnable() { public void run() {
                    // amFrom means this device sent the invite, so the from-side fields are its
                    // own. Example: amFrom true, fromScore 12, toScore 9 gives myScore 12 and
                    // oppScore 9.
                    int myScore = d.amFrom ? d.fromScore : d.toScore;
                    int oppScore = d.amFrom ? d.toScore : d.fromScore;
                    boolean myDied = (d.amFrom ? d.fromDied : d.toDied)==1;
                    boolean oppDied = (d.amFrom ? d.toDied : d.fromDied)==1;
                    showDuelResult(d, myScore, myDied, oppScore, oppDied);
                }});
            }
        }
    }
    private void respondInvite(boolean accept) {
        // A second tap while a request is in flight only speaks a hint.
        if (isNetBusy()) { speakNormal("正在连接服务器，请稍候"); return; }
        setNetBusy(true);
        nm().duelRespond(duelDuelId, accept, new RespondInviteCallback(accept));
    }
    private void doDuelWait() {
        if (isNetBusy()) { speakNormal("正在连接服务器，请稍候"); return; }
        setNetBusy(true);
        nm().duelWait(duelDuelId, new NetManager.Callback() {
            public void onResult(boolean success, JSONObject r, String error) {
                setNetBusy(false);
                // Returns to the event screen whether or not the request succeeded.
                duelPhase = ""; stopDuelPoll();
                speakImportant("已通知对方：等我一会。");
                showEventLootOrSurv();
            }
        });
    }
    private void doDuelCancel() {
        if (isNetBusy()) { speakNormal("正在连接服务器，请稍候"); return; }
        setNetBusy(true);
        nm().duelCancel(duelDuelId, new NetManager.Callback() {
            public void onResult(boolean success, JSONObject r, String error) {
                setNetBusy(false);
                duelPhase = ""; stopDuelPoll();
                speakImportant("已取消约战。");
                showEventLootOrSurv();
            }
        });
    }
    private void showEventLootOrSurv() {
        if ("loot".equals(duelMode)) showEventLoot(); else showEventSurv();
    }
    private void startDuelMatch(NetManager.DuelItem d) {
        duelDuelId = d.id;
        duelMode = d.mode;
        duelDiff = d.diff;
        duelOppName = d.amFrom ? d.toName : d.fromName;
        boolean isLootMode = "loot".equals(d.mode);
        eventMode = true;
        eventIsLoot = isLootMode;
        aiDiffIndex = d.diff;
        // Set before the poll starts so a "done" status during the match opens the result.
        duelMatchActive = true;
        startDuelPoll();
        // Reads aiDiffIndex, so that must be assigned first.
        int gi = aiDiffToGameIndex();
        difficultyIndex = gi;
        if (isLootMode) {
            speakImportant("约战开始，拾荒赛，" + duelDiffName(d.diff) + "难度。开始你的拾荒！");
            startGame();
        } else {
            // 生存赛：用约战双方同一份配置，约战项里没有配置时用本地缓存的配置
            int fo = d.cfgFood, wa = d.cfgWater; String it = d.cfgItems;
            if (fo <= 0 && wa <= 0 && (it == null || it.isEmpty()) && duelCfg != null) {
                fo = (Integer) duelCfg[0]; wa = (Integer) duelCfg[1]; it = (String) duelCfg[2];
            }
            speakImportant("约战开始，生存赛，" + duelDiffName(d.diff) + "难度。初始配置双方相同。");
            startPeerWatch();
            prepareSurvivalDuelStart(fo, wa, it);
        }
    }

    // 生存赛接受后：用双方同一份配置，进开局缓冲再开始
    private void prepareSurvivalDuelStart(final int fo, final int wa, final String it) {
        try {
            // Cleared first. The saved_* values below are written before the buffered start.
            inGame = false;
            // 配置为空时按难度生成
            int f = fo, w = wa; String items = it;
            if (f <= 0 && w <= 0 && (items == null || items.isEmpty())) {
                Object[] c = buildSurvivalEventConfig(duelDiff);
                f = (Integer) c[0]; w = (Integer) c[1]; items = (String) c[2];
            }
            gameRole = persons[personIndex];
            gameDifficulty = aiDiffGameName();
            gridSize = gridSizeForDifficulty(gameDifficulty);
            gameFood = f; gameWater = w;
            backpack.clear();
            SharedPreferences.Editor ed = prefs.edit();
            ed.putFloat("saved_food", gameFood); ed.putFloat("saved_water", gameWater);
            ed.putString("saved_items", items == null ? "" : items);
            ed.putString("saved_player_role", gameRole); ed.putString("saved_difficulty", gameDifficulty);
            ed.apply();
            startWithBuffer(new Runnable() { public void run() { MainActivity.this.startSurvivalMode(); } });
        } catch (Exception e) {
            speakNormal("约战启动失败");
            eventMode = false; duelMatchActive = false; stopDuelPoll(); showMenu();
        }
    }

    // 上报本方成绩（仅在约战进行中上报一次）
    private void reportDuelResult(int score, boolean died) {
        if (!duelMatchActive || duelDuelId <= 0) return;
        // Cleared before reporting so the score is sent at most once.
        duelMatchActive = false;
        nm().duelReport(duelDuelId, score, died, null);
    }
    // 约战结束：报上成绩 → 显示等待结果 → 轮询结果
    private void enterDuelWaitResult(final boolean isLoot, final int score, final boolean died) {
        eventMode = false;
        // Cleared so handleDuelPoll no longer opens the result. The result poll delivers it
        // instead.
        duelMatchActive = false;
        stopPeerWatch();
        final int did = duelDuelId;
        // With no duel id there is nothing to report or poll.
        if (did <= 0) { showEventLootOrSurv(); return; }
        showDuelWaitResult(isLoot, score, died);
        nm().duelReport(did, score, died, new NetManager.Callback() {
            public void onResult(boolean success, JSONObject r, String error) {}
        });
        startDuelResultPoll();
    }

    private void showDuelWaitResult(final boolean isLoot, int score, boolean died) {
        clearScreen();
        currentScreen = "duelwaitresult";
        String m = isLoot ? "拾荒赛" : "生存赛";
        mainLayout.addView(makeTitle(m + " · 等待结果"));
        String unit = isLoot ? "件" : "天";
        mainLayout.addView(makeItem("你的成绩：" + score + " " + unit + (died ? "（已死亡）" : "")));
        mainLayout.addView(makeItem("正在等待对方成绩…"));
        // 这页有返回项：进入即选中第一项
        mainLayout.addView(makeItem("返回"));
        mainLayout.addView(makeHint("结果出来后会自动播报 · 双击返回 · 上滑返回赛事"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
        speakImportant(m + "结束，你的成绩 " + score + unit + (died ? "，已死亡" : "") + "。正在等待对方成绩，结果会弹窗通知。");
    }

    // 结果轮询：3 秒后开始，每 5 秒一次
    private void startDuelResultPoll() {
        if (duelResultTimer != null) return;
        // Does nothing if a poll already runs or there is no server or duel id.
        if (nm().getServerId() <= 0 || duelDuelId <= 0) return;
        // Reset so this duel's result can be delivered once.
        duelResultShown = false;
        duelResultTimer = new Timer();
        duelResultTimer.schedule(new DuelResultPollTask(), 3000, 5000);
    }
    private void stopDuelResultPoll() {
        if (duelResultTimer != null) { try { duelResultTimer.cancel(); } catch (Exception e) {} duelResultTimer = null; }
    }
    // 解析对方进度：对方刚结束时播报一次（防重复）
    private void recordPeerProgress(final NetManager.DuelItem d) {
        boolean oppDone = d.amFrom ? (d.toDone == 1) : (d.fromDone == 1);
        int oppScore = d.amFrom ? d.toScore : d.fromScore;
        boolean oppDied = (d.amFrom ? d.toDied : d.fromDied) == 1;
        // Speaks only on the transition to done. duelPeerReportedAloud also blocks a repeat if
        // duelPeerDone later flips back.
        final boolean firstTime = oppDone && !duelPeerDone;
        duelPeerDone = oppDone;
        if (oppDone) duelPeerScore = oppScore;
        if (!firstTime || duelPeerReportedAloud) return;
        duelPeerReportedAloud = true;
        String on = d.amFrom ? d.toName : d.fromName;
        if (on == null || on.isEmpty()) on = "对方";
        String unit = "loot".equals(d.mode) ? "件" : "天";
        // Example: opponent died after 7 days, so the player must reach day 8. This text always
        // uses days, whatever the mode.
        final String txt = oppDied
            ? on + " 已死亡，存活 " + oppScore + " 天。你必须活到第 " + (oppScore + 1) + " 天才能赢。"
            : on + " 已结束，成绩 " + oppScore + " " + unit + "。正等服务器判定。";
        runOnUiThread(new Runnable() {
            public void run() { speakImportant(txt); }
        });
    }
    private void startPeerWatch() {
        if (duelPeerWatchTimer != null) return;
        if (nm().getServerId() <= 0 || duelDuelId <= 0) return;
        duelPeerWatchTimer = new Timer();
        // First check after 4000 ms, then every 5000 ms.
        duelPeerWatchTimer.schedule(new PeerWatchTask(), 4000, 5000);
    }
    private void stopPeerWatch() {
        if (duelPeerWatchTimer != null) { try { duelPeerWatchTimer.cancel(); } catch (Exception e) {} duelPeerWatchTimer = null; }
    }
    // 生存赛：向服务器上报本方当前天数进度
    public void checkDuelSurviveAhead(int day) {
        // Survival duels only. Stops once the result has been delivered.
        if (duelResultShown || duelDuelId <= 0 || "loot".equals(duelMode) || nm().getServerId() <= 0) return;
        nm().duelProgress(duelDuelId, day, new NetManager.Callback() {
            public void onResult(boolean success, JSONObject resp, String error) {}
        });
    }
    // 约战结果只交付一次：先挂起，由定时检查决定何时弹窗
    private void deliverDuelResult(NetManager.DuelItem d) {
        // A result is delivered at most once per result poll.
        if (duelResultShown) return;
        duelResultShown = true;
        pendingDuelResult = d;
        schedulePendingDuelResultCheck();
    }
    // 每秒检查一次：离开游戏和约战结果相关页面后再弹出，最多检查 600 次
    private void schedulePendingDuelResultCheck() { schedulePendingDuelResultCheck(600); }
    private void schedulePendingDuelResultCheck(final int remaining) {
        if (pendingDuelResult == null) return;
        // After 600 one-second checks, about 10 minutes, the result is dropped without a popup.
        if (remaining <= 0) { pendingDuelResult = null; return; }
        // canShow is true while a game or a duel-result screen is up. The popup waits until it
        // turns false.
        boolean canShow = inGame || "game".equals(currentScreen) || "survival".equals(currentScreen) ||
                          "duelwaitresult".equals(currentScreen) || "duelresult".equals(currentScreen) || "duelsettle".equals(currentScreen);
        if (!canShow) {
            // Cleared before the popup so a re-entered check cannot show the same result twice.
            NetManager.DuelItem d = pendingDuelResult; pendingDuelResult = null;
            showDuelResultPopup(d);
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() { schedulePendingDuelResultCheck(remaining - 1); }
        }, 1000);
    }
    /**
     * Restarts the 600-check countdown.
     */
    private void maybeShowPendingDuelResult() { schedulePendingDuelResultCheck(); }
}
