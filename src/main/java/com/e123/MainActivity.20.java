package com.e123;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private MediaPlayer musicPlayer;
    // 网络管理
    private NetManager nm;
    private boolean musicOn = true;

    private ArrayList<TextView> focusItems = new ArrayList<TextView>();
    private int focusIndex = 0;
    private String currentScreen = "menu";

    private boolean inGame = false; // 跟踪是否进入游戏页面
    private boolean isViewMode = false;

    private String map[][];
    private int playerRow;
    private int playerCol;

    private boolean isTimeUp;
    private Handler mainHandler;

    private boolean explicitFocusSet;

    // ====== 决斗状态 ======
    private NetManager.DuelItem duelCache;        // 当前决斗的详情缓存
    /**
     * Values of zero or less are treated as no duel by the poll tasks.
     */
    private int duelDuelId; // 当前双人赛id
    private String duelPhase;            // "waitPeer"(等待对方应战) / ""(无)
    private String duelOppName;          // 对战对手昵称
    private List<NetManager.FriendItem> duelFriendCache; // 决斗子页"选择对战对手"的好友列表
    private boolean duelFriendsFetching;
    private boolean duelMatchActive;

    private class StartViewTimerRunnable implements Runnable {
        public void run() {
            startViewTimer();
        }
    }

    // 安全区启动
    private class StartGameRunnable implements Runnable {
        public void run() {
            initTimeMusic();
            startGameTimer();
        }
    }

    private class ShowMenuRunnable implements Runnable {
        public void run() {
            showMenu();
        }
    }

    // ====== 查看倒计时 ======
    private class ViewCountdown extends CountDownTimer {
        public ViewCountdown(long millísInFuture, long countDownInterval) {
            super(millísInFuture, countDownInterval);
        }

        public void onTick(long millísUntilFinished) {
            // Truncated to whole seconds, so each of 5, 3 and 1 is spoken at most once per tick.
            int sec = (int) (millísUntilFinished / 1000);
            // 查看倒计时每秒一滴
            playTickSound();
            if (sec == 5 || sec == 3 || sec == 1) {
                speakImportant(sec + "秒");
            }
        }

        public void onFinish() {
            isViewMode = false;
            speakImportant("查看结束，开始游戏！你有60秒时间收集物资");

            startWithBuffer(new Runnable() {
                public void run() {
                    initTimeMusic();
                    // Posted to mainHandler so the screen update, the tile speech and the timer
                    // start run on its looper.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            updateGameScreen();
                            String tile = map[playerRow][playerCol];
                            // An empty tile says nothing; the hand-in zone is spoken by its own
                            // name instead of through displayNameOf.
                            if (!tile.isEmpty() && !tile.equals("上交区")) {
                                speakNormal(displayNameOf(tile));
                            } else if (tile.equals("上交区")) {
                                speakNormal("上交区");
                            }
                            startGameTimer();
                        }
                    });
                }
            });
        }
    }

    // ====== 游戏倒计时 ======
    private class GameCountdown extends CountDownTimer {
        public GameCountdown(long millísInFuture, long countDownInterval) {
            super(millísInFuture, countDownInterval);
        }

        public void onTick(long millísUntilFinished) {
            // Integer division truncates, so 4999 ms counts as second 4.
            int sec = (int) (millísUntilFinished / 1000);
            // 游戏倒计时滴答声
            playTickSound();

            // With 60 seconds this speaks 50, 40, 30, 20 and 10; the next check adds 5 to 1. The
            // two never overlap because no second from 1 to 5 is a multiple of 10.
            if (sec % 10 == 0 && sec > 0) {
                speakImportant(sec + "秒");
            }
            if (sec <= 5 && sec > 0) {
                speakImportant(sec + "秒");
            }
        }

        public void onFinish() {

            // 结束时关闭滴答声
            isTimeUp = true;
            releaseTickSound();
            stopTimeMusic();
            playSound("buttonsfx/tn2.mp3", false);

            // 延迟进入结果检查
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    checkGameResult();
                }
            }, 3000);
        }
    }

    private class ResetToSurvivalRunnable implements Runnable {
        public void run() {
            inGame = false;
            isViewMode = false;
            startSurvivalMode();
        }
    }

    private class ReturnToMenuRunnable implements Runnable {
        public void run() {
            inGame = false;
            isViewMode = false;

            if (musicPlayer != null) {
                if (musicOn) {
                    try {

                        // Menu music restarts from the beginning only when music is on; any player
                        // error is swallowed so the menu is still shown.
                        musicPlayer.seekTo(0);
                        applyMusicVolume();
                        musicPlayer.start();
                    } catch (Exception e) {

                    }
                }
            }
            showMenu();
        }
    }

    // 全局邀请轮询：游戏中、生存模式或决斗相关页面时不处理
    private class InvitePollTask extends TimerTask {
        public void run() {
            // Nothing is polled until a server id above zero is known.
            if (nm().getServerId() <= 0) return;
            if (inGame) return;
            String screen = currentScreen;
            if (screen == null) return;
            // Invite polling runs only outside duel screens and outside the game and survival
            // screens.
            if (!screen.startsWith("duel") && !"game".equals(screen) && !"survival".equals(screen)) {
                nm().duelPoll(new NetManager.DuelCallback() {
                    public void onResult(boolean ok, final NetManager.DuelItem item, String err, int id) {
                        if (!ok || item == null) return;
                        // Only reacts when the other side sent it; this is spoken on every poll
                        // that still returns "waiting".
                        if ("waiting".equals(item.status) && !item.amFrom) {
                            runOnUiThread(new Runnable() { public void run() {
                                speakImportant("对方：等我一会。");
                            } });
                            return;
                        }
                        if ("pending".equals(item.status) && !item.amFrom) {
                            runOnUiThread(new Runnable() { public void run() {
                                String current = currentScreen;
                                // Checked again on the UI thread because the screen or inGame can
                                // change between the poll and this runnable.
                                if (current != null && (current.startsWith("duel") || inGame)) return;
                                // 已有邀请在处理中时不再弹出
                                if (duelCache != null) return;
                                duelCache = item;
                                duelDuelId = item.id;
                                showDuelInviteIncoming(item);
                            } });
                        }
                    }
                });
            }
        }
    }

    private class DuelFriendsCallback implements NetManager.FriendListCallback {
        public void onResult(boolean ok, List<NetManager.FriendItem> list, int count, String err) {
            // Busy state is cleared on failure too; a failed fetch keeps the previous friend list.
            duelFriendsFetching = false;
            setNetBusy(false);
            if (ok && list != null) {
                duelFriendCache = list;
            }
            // Redraws only if the user is still on the friend picker.
            if ("duelfriends".equals(currentScreen)) {
                int prevIndex = focusIndex;
                redrawDuelFriends();
                // Keeps the old focus position after the redraw but clamps it to the new list,
                // e.g. index 7 with 3 items becomes 2; an empty list gives 0.
                focusIndex = Math.min(prevIndex, Math.max(0, focusItems.size() - 1));
                explicitFocusSet = true;
                updateFocus();
            }
        }
    }

    private class DuelInviteCallback implements NetManager.DuelCallback {
        public void onResult(boolean ok, NetManager.DuelItem item, String err, int id) {
            setNetBusy(false);
            if (!ok) {
                // Falls back to a fixed message when the error is null or empty.
                speakImportant(err == null || err.isEmpty() ? "邀请失败" : err);
                return;
            }
            duelDuelId = id;
            duelPhase = "waitPeer";
            duelOppName = duelOppName;
            speakImportant("邀请已发出，等待对方回应。");
            showDuelWaiting();
            startDuelPoll();
        }
    }

    private class DuelPollTask extends TimerTask {
        public void run() {
            if (nm().getServerId() <= 0) return;
            nm().duelPoll(new NetManager.DuelCallback() {
                public void onResult(boolean ok, final NetManager.DuelItem item, String err, int id) {
                    if (!ok || item == null) return;
                    runOnUiThread(new Runnable() { public void run() {
                        handleDuelPoll(item);
                    } });
                }
            });
        }
    }

    private class IgnoreResultCallback implements NetManager.Callback {
        public void onResult(boolean ok, JSONObject data, String err) {}
    }

    private class ShowDuelResultRunnable implements Runnable {
        private final NetManager.DuelItem it;

        public ShowDuelResultRunnable(NetManager.DuelItem it) {
            this.it = it;
        }

        public void run() {
            // amFrom means this device sent the challenge, so the from fields are mine and the to
            // fields are the peer's.
            int mySc = it.amFrom ? it.fromScore : it.toScore;
            int peerSc = it.amFrom ? it.toScore : it.fromScore;
            // Only a value of exactly 1 counts as died.
            boolean iDied = (it.amFrom ? it.fromDied : it.toDied) == 1;
            boolean peerDied = (it.amFrom ? it.toDied : it.fromDied) == 1;
            showDuelResult(it, mySc, iDied, peerSc, peerDied);
        }
    }

    // 应战/拒绝的结果
    private class DuelReplyCallback implements NetManager.Callback {
        private final boolean accept;

        public DuelReplyCallback(boolean accept) {
            this.accept = accept;
        }

        public void onResult(boolean ok, JSONObject data, String err) {
            setNetBusy(false);
            if (!ok) {
                speakImportant(err == null || err.isEmpty() ? "操作失败" : err);
                return;
            }
            if (accept) {
                duelPhase = "";
                speakImportant("已接受约战，开始比赛！");
                // Accepting without a cached invite returns to the event screen instead of
                // starting a match.
                NetManager.DuelItem item = duelCache;
                if (item != null) {
                    startDuelMatch(item);
                } else {
                    showEventLootOrSurv();
                }
            } else {
                speakImportant("已拒绝约战。");
                duelCache = null;
                showEventLootOrSurv();
            }
        }
    }

    private class NotifyPeerCallback implements NetManager.Callback {
        public void onResult(boolean ok, JSONObject data, String err) {

            setNetBusy(false);

            // This runs the same whether or not the request succeeded.
            duelPhase = ""; // 去掉"等待对方应战"状态

            stopDuelPoll();

            speakImportant("已通知对方：等我一会。");
            showEventLootOrSurv();
        }

    }

    private class CancelDuelCallback implements NetManager.Callback {
        /**
         * State is cleared and the poll stopped even if the cancel request failed.
         */
        public void onResult(boolean ok, JSONObject data, String err) {
            setNetBusy(false);
            duelPhase = "";
            stopDuelPoll();
            speakImportant("已取消约战。");
            showEventLootOrSurv();
        }
    }

    private class StartSurvivalRunnable implements Runnable {
        public void run() {
            startSurvivalMode();
        }
    }

    private class IgnoreResultCallbackB implements NetManager.Callback {
        public void onResult(boolean ok, JSONObject data, String err) {}
    }

    private class DuelResultPollTask extends TimerTask {
        public void run() {
            // The task keeps polling only while both a server id and a duel id above zero exist;
            // otherwise it stops itself.
            if (nm().getServerId() > 0 && duelDuelId > 0) {
                nm().duelPoll(new NetManager.DuelCallback() {
                    public void onResult(boolean ok, final NetManager.DuelItem item, String err, int id) {
                        if (!ok || item == null) return;
                        // Results for any other duel id are ignored.
                        if (item.id != duelDuelId) return;
                        duelCache = item;
                        recordPeerProgress(item);
                        if ("done".equals(item.status)) {
                            // Polling stops before the result is posted so later ticks do not
                            // deliver it again.
                            stopDuelResultPoll();
                            runOnUiThread(new Runnable() { public void run() {
                                deliverDuelResult(item);
                            } });
                        }
                    }
                });
                return;
            }
            stopDuelResultPoll();
        }
    }

    private class SpeakRunnable implements Runnable {

        public SpeakRunnable(String message) {
            this.message = message;
        }

        private final String message;

        public void run() {
            speakImportant(message);
        }
    }

    // 比赛中观察对方进度，结束时交付结果
    private class PeerWatchTask extends TimerTask {
        public void run() {
            // A duel id of zero or less stops the watch without a request.
            if (duelDuelId <= 0) {
                stopPeerWatch();
                return;
            }
            nm().duelPoll(new NetManager.DuelCallback() {
                public void onResult(boolean ok, final NetManager.DuelItem item, String err, int id) {
                    if (ok && item != null && item.id == duelDuelId) {
                        duelCache = item;
                        recordPeerProgress(item);
                        if ("done".equals(item.status)) {
                            stopPeerWatch();
                            runOnUiThread(new Runnable() { public void run() {
                                deliverDuelResult(item);
                            } });
                        }
                    }
                }
            });
        }
    }

    private class IgnoreResultCallbackC implements NetManager.Callback {
        public void onResult(boolean ok, JSONObject data, String err) {}
    }

    private class PendingDuelResultCheckRunnable implements Runnable {
        private final int remain;

        public PendingDuelResultCheckRunnable(int remain) {
            this.remain = remain;
        }

        public void run() {
            // Each round passes one less remaining attempt.
            schedulePendingDuelResultCheck(remain - 1);
        }
    }

    // 等待双方战果：完成则显示结果，否则2秒后再查
    private class DuelResultCallback implements NetManager.DuelCallback {
        private final int remain;
        private final boolean lootMode;
        private final int myScore;

        public DuelResultCallback(int remain, boolean lootMode, int myScore) {
            this.remain = remain;
            this.lootMode = lootMode;
            this.myScore = myScore;
        }

        public void onResult(boolean ok, final NetManager.DuelItem item, String err, int id) {
            // The result is shown only for the current duel id once the status is "done".
            if (ok && item != null && item.id == duelDuelId && "done".equals(item.status)) {
                duelCache = item;
                runOnUiThread(new Runnable() { public void run() {
                    duelMatchActive = false;
                    int mySc = item.amFrom ? item.fromScore : item.toScore;
                    int peerSc = item.amFrom ? item.toScore : item.fromScore;
                    boolean iDied = (item.amFrom ? item.fromDied : item.toDied) == 1;
                    boolean peerDied = (item.amFrom ? item.toDied : item.fromDied) == 1;
                    showDuelResult(item, mySc, iDied, peerSc, peerDied);
                }});
                return;
            }
            // An unfinished snapshot of the current duel still replaces the cache so the latest
            // scores are kept.
            if (item != null && item.id == duelDuelId && !"done".equals(item.status)) {
                // 缓存最新快照
                duelCache = item;
            }

            // A handler on the main looper runs the retry on the main thread, whatever thread
            // delivered this callback; each retry waits 2 seconds and passes one less attempt.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() { pollDuelResult(remain - 1, lootMode, myScore); }
            }, 2000);
        }
    }
}
