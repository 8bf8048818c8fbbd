package com.e123;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class MainActivity extends Activity {
    private LinearLayout mainLayout;
    private NetManager nm;

    private Handler mainHandler;

    // 全局邀约轮询（每 5 秒一次）
    private Timer globalInviteTimer;

    private int focusIndex = 0;
    private String currentScreen = "menu";

    private MediaPlayer musicPlayer;

    private String[] persons = {"爸爸", "妈妈"};
    private String[] difficulties = {"小男孩", "胖子", "沙皇炸弹"};
    private int personIndex = 0;
    private int difficultyIndex = 0;

    private boolean inGame = false;
    private boolean isViewMode = false;
    private boolean startingGame = false;
    private boolean explicitFocusSet = false;

    private String gameRole = "";
    private String gameDifficulty = "";
    private int gridSize;
    private String[][] map;
    private int playerRow, playerCol;
    private int submitRow, submitCol;
    private float gameFood, gameWater;
    private int round = 0;
    private int viewTime = 0;
    private boolean isTimeUp = false;
    private boolean hasSubmitted = false;

    private ArrayList<String> backpack;
    private ArrayList<String> allItems;
    private ArrayList<String> collectedRareItems;
    private ArrayList<String> collectedFamily;
    private CountDownTimer viewTimer;
    private CountDownTimer gameTimer;

    // ======================== 物品工具 ========================

    private int getItemSlots(String name) {
        if (name.equals("罐头") || name.equals("水") ||
                name.equals("童子军手册") || name.equals("防毒面具") ||
                name.equals("手电筒") || name.equals("地图") ||
                name.equals("子弹") || name.equals("杀虫剂") ||
                name.equals("口琴") || name.equals("扑克牌") ||
                name.equals("跳棋") || name.equals("挂锁")) {
            return 1;
        } else if (name.equals("医疗包") || name.equals("收音机") ||
                name.equals("斧头") || name.equals("猎枪") ||
                name.equals("妈妈") || name.equals("儿子")) {
            return 2;
        } else if (name.equals("皮包") || name.equals("女儿")) {
            return 3;
        } else if (name.equals("爸爸")) {
            return 1;
        }
        return 1;
    }

    private String getPickupSound(String name) {
        if (name.equals("罐头") || name.equals("爸爸") || name.equals("妈妈") ||
                name.equals("儿子") || name.equals("女儿") || name.equals("猎枪") || name.equals("斧头")) {
            return "Scavengesfx/wn1.mp3";
        } else if (name.equals("水")) {
            return "Scavengesfx/wn2.mp3";
        } else if (name.equals("子弹") || name.equals("收音机")) {
            return "Scavengesfx/wn3.mp3";
        } else if (name.equals("童子军手册") || name.equals("地图") || name.equals("扑克牌")) {
            return "Scavengesfx/wn4.mp3";
        } else if (name.equals("挂锁")) {
            return "Scavengesfx/wn5.mp3";
        } else if (name.equals("皮包")) {
            return "Scavengesfx/wn6.mp3";
        } else if (name.equals("手电筒") || name.equals("口琴")) {
            return "Scavengesfx/wn7.mp3";
        } else if (name.equals("防毒面具")) {
            return "Scavengesfx/wn8.mp3";
        } else if (name.equals("杀虫剂") || name.equals("跳棋")) {
            return "Scavengesfx/wn9.mp3";
        }
        return "buttonsfx/in7.mp3";
    }

    /**
     * Picks one item at random from allItems, skipping rare and family items already collected
     * this game. Returns null when nothing can be picked or anything throws.
     */
    private String getRandomItem() {
        try {
            ArrayList<String> pool = new ArrayList<String>();
            for (String item : allItems) {
                if (isRare(item) && collectedRareItems.contains(item)) continue;
                if (isFamily(item) && collectedFamily.contains(item)) continue;
                pool.add(item);
            }
            if (pool.isEmpty()) {
                if (!allItems.contains("罐头")) pool.add("罐头");
                if (!allItems.contains("水")) pool.add("水");
                if (pool.isEmpty()) return null;
            }
            // 家庭成员权重为 3，其余为 1
            int totalWeight = 0;
            for (String item : pool) {
                totalWeight += isFamily(item) ? 3 : 1;
            }
            int rand = (int)(Math.random() * totalWeight);
            for (String item : pool) {
                rand -= isFamily(item) ? 3 : 1;
                if (rand < 0) return item;
            }
            // Fallback return in case the subtraction loop ends without rand going negative.
            return pool.get(pool.size() - 1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries random cells until it finds an empty one. The submit cell is never used.
     */
    private void placeItem(String name) {
        int attempts = 0;
        while (attempts < 60) {
            try {
                int r = (int)(Math.random() * gridSize);
                int c = (int)(Math.random() * gridSize);
                // Hitting the submit cell retries without counting toward the 60 attempts.
                if (r == submitRow && c == submitCol) continue;
                if (map[r][c].isEmpty()) {
                    map[r][c] = name;
                    return;
                }
                // Only occupied cells use up an attempt. After 60 of them the item is not placed
                // at all.
                attempts++;
            } catch (Exception e) {
                break;
            }
        }
    }

    // ======================== 停顿缓冲 ========================

    private boolean isSpeaking = false;
    private boolean isTransitioning = false;

    /**
     * Holds isSpeaking true for 2800 ms while the preceding announcement plays, then clears it
     * before running the action.
     */
    private void startWithBuffer(final Runnable action) {
        isSpeaking = true;
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                isSpeaking = false;
                if (action != null) action.run();
            }
        }, 2800);
    }

    // ======================== 游戏流程 ========================

    private void startGame() {
        // Guards against a second start during the 2500 ms wait, which would otherwise schedule
        // reallyStartGame twice.
        if (startingGame) return;
        startingGame = true;
        stopSfxlo1();

        speakNormal("准备进入游戏...");
        speakNormal("人物：" + displayNameOf(persons[personIndex]) + "，难度：" + difficulties[difficultyIndex]);

        if (musicPlayer != null && musicPlayer.isPlaying()) {
            fadeOutMusic(musicPlayer, 1500);
        }

        // The 2500 ms delay covers the 1500 ms music fade and the two announcements above.
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                reallyStartGame();
            }
        }, 2500);
    }

    /**
     * Runs after the 2500 ms delay from startGame. startingGame is cleared first so a later
     * startGame call is accepted again even if setup fails below.
     */
    private void reallyStartGame() {
        try {
            startingGame = false;

            isTransitioning = false;
            inGame = true;
            isTimeUp = false;
            isSpeaking = false;
            round = 0;
            hasSubmitted = false;
            backpack.clear();
            collectedRareItems.clear();
            collectedFamily.clear();
            lootCollectedTotal = 0;

            gameRole = persons[personIndex];
            gameDifficulty = difficulties[difficultyIndex];
            // gridSize must be set before allocMap so the map matches the difficulty.
            gridSize = gridSizeForDifficulty(gameDifficulty);
            allocMap();

            gameFood = 0;
            gameWater = 0;

            initItemPool();

            // The spawn loop compares against submitRow/submitCol, so those must already hold
            // values for this grid. After 100 tries the player may still start on the submit cell.
            int retry = 0;
            do {
                playerRow = (int)(Math.random() * gridSize);
                playerCol = (int)(Math.random() * gridSize);
                retry++;
            } while (playerRow == submitRow && playerCol == submitCol && retry < 100);
            startRound();

            if (musicPlayer != null && musicPlayer.isPlaying()) {
                musicPlayer.pause();
            }

            mainHandler.post(new Runnable() {
                public void run() {
                    showGameScreen();
                    String mapstr = map[playerRow][playerCol];
                    if (!mapstr.isEmpty() && !mapstr.equals("上交区")) {
                        speakNormal(displayNameOf(mapstr));
                    } else if (mapstr.equals("上交区")) {
                        speakNormal("上交区");
                    }
                }
            });

            // Preview time depends on difficulty: 小男孩 gets 10 s, 胖子 gets 5 s. Any other difficulty
            // skips preview and goes straight to the 60 s round.
            if (gameDifficulty.equals("小男孩")) viewTime = 10;
            else if (gameDifficulty.equals("胖子")) viewTime = 5;
            else viewTime = 0;

            if (viewTime > 0) {
                isViewMode = true;
                speakImportant("开局查看时间 " + viewTime + " 秒，上下左右移动查看物资位置，不能拾取");
                startWithBuffer(new Runnable() {
                    public void run() { startViewTimer(); }
                });
            } else {
                isViewMode = false;
                speakImportant("游戏开始，你有60秒时间收集物资并上交到右下角");
                startWithBuffer(new Runnable() {
                    public void run() { initTimeMusic(); startGameTimer(); }
                });
            }
        } catch (Exception e) {
            speakNormal("游戏启动失败");
            inGame = false;
            mainHandler.post(new Runnable() {
                public void run() { showMenu(); }
            });
        }
    }

    private void startViewTimer() {
        if (viewTimer != null) viewTimer.cancel();
        // Counts viewTime seconds, ticking once per second. For example, 5 gives 5000 ms with 1000
        // ms ticks.
        viewTimer = new _100000039(viewTime * 1000, 1000).start();
    }

    private void startGameTimer() {
        // The old timer is cancelled before a new one starts, so only one 60 s countdown runs at a
        // time.
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
        }
        gameTimer = new _100000041(60000, 1000).start();
    }

    private void checkGameResult() {
        // Both timers and the tick sounds are stopped first, so no late tick fires after the
        // result is decided.
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
        }
        if (viewTimer != null) {
            viewTimer.cancel();
            viewTimer = null;
        }
        stopTimeMusic();
        releaseTickSound();

        boolean onSubmit = (playerRow == submitRow && playerCol == submitCol);
        // A round counts as having treasures if the backpack still holds items or something was
        // submitted earlier.
        boolean hasTreasures = !backpack.isEmpty() || hasSubmitted;

        if (onSubmit && hasTreasures) {
            if (!backpack.isEmpty()) {
                saveBackpackData();
                backpack.clear();
            } else {
                saveBackpackData();
            }
            // Loot events are judged right away, with no speech buffer and no survival stage.
            if (eventMode && eventIsLoot) {
                inGame = false;
                isViewMode = false;
                judgeLootMatch();
                return;
            }
            speakImportant("时间到，物资已上交，成功进入生存阶段");
            startWithBuffer(new Runnable() {
                public void run() {
                    inGame = false;
                    isViewMode = false;
                    startSurvivalMode();
                }
            });
        } else {
            if (eventMode && eventIsLoot) {

                inGame = false;
                isViewMode = false;
                judgeLootMatch();
                return;
            }
            speakImportant("时间到，未上交物资，游戏失败");
            startWithBuffer(new Runnable() {
                public void run() {
                    inGame = false;
                    isViewMode = false;
                    if (musicPlayer != null && musicOn) {
                        try {
                            musicPlayer.seekTo(0);
                            applyMusicVolume();
                            musicPlayer.start();
                        } catch (Exception ignored) {}
                    }
                    showMenu();
                }
            });
        }
    }


    private int aiDiffIndex;
    private int aiScoreLoot = 0;
    private int lootCollectedTotal = 0;
    private boolean eventMode = false;
    private boolean eventIsLoot = false;

    private void judgeLootMatch() {
        int myScore = lootCollectedTotal;
        if (duelMatchActive) {
            judgeLootDuel(myScore);
            return;
        }
        // The AI score is simulated only outside duels. Duels return before eventMode is reset
        // here.
        aiScoreLoot = simulateAiLoot(aiDiffIndex);
        if (myScore > aiScoreLoot) {
            awardCup(true);
        }
        eventMode = false;
        // Result codes: 1 means win, 2 means loss, 0 means tie. A cup is awarded only on a strict
        // win.
        int result = myScore > aiScoreLoot ? 1 : (myScore < aiScoreLoot ? 2 : 0);
        openSettlement(false, true, aiDiffIndex, myScore, aiScoreLoot, false, false, "对手", result, 0);
    }
    private Object[] duelCfg = null;
    private List<NetManager.FriendItem> duelFriendCache = null;
    private String duelMode;

    private boolean duelFriendsFetching = false;
    private int duelOppId = 0;
    private int duelDiff = 0;
    private String duelOppName;
    private boolean duelMatchActive = false;

    private void startGlobalInvitePoll() {
        // Starting is idempotent, and it needs a server id above zero. The first run comes after 5
        // s, then every 5 s on java.util.Timer's own background thread, not the UI thread.
        if (globalInviteTimer != null) return;
        if (nm().getServerId() <= 0) return;
        globalInviteTimer = new Timer();
        globalInviteTimer.schedule(new _100000047(), 5000, 5000);
    }
    private void stopGlobalInvitePoll() {
        if (globalInviteTimer != null) {
            try { globalInviteTimer.cancel(); } catch (Exception e) {}
            // A cancelled Timer cannot be rescheduled, so the field is cleared to let
            // startGlobalInvitePoll create a new one.
            globalInviteTimer = null;
        }
    }

    private void showDuelFriends(String mode) {
        playSound("buttonsfx/in16.mp3", false);
        this.duelMode = mode;
        // The list is drawn from the cache first. A fetch is sent only when the cache is empty and
        // no fetch is in progress.
        redrawDuelFriends();
        if (duelFriendCache != null && !duelFriendCache.isEmpty()) {
            return;
        }
        if (duelFriendsFetching) return;
        duelFriendsFetching = true;
        setNetBusy(true);
        nm().friendList(new _100000048());
    }

    private void redrawDuelFriends() {
        clearScreen();
        currentScreen = "duelfriends";
        mainLayout.addView(makeTitle("约战好友 · 选择对手"));
        if (duelFriendCache == null || duelFriendCache.isEmpty()) {
            mainLayout.addView(makeItem("还没有好友，先去添加好友吧"));
            mainLayout.addView(makeHint("上滑返回"));
        } else {
            for (int i = 0; i < duelFriendCache.size(); i++) {
                NetManager.FriendItem f = duelFriendCache.get(i);
                mainLayout.addView(makeItem((i + 1) + ". " + f.username + "，" + f.level
                        + "级，" + (f.title == null ? "" : f.title)
                        + (f.online ? "，在线" : "，离线，不可约战")));
            }
            mainLayout.addView(makeHint("双击选择在线好友约战 · 上滑返回"));
        }
        // Focus is reset to the first row after each redraw.
        focusIndex = 0; explicitFocusSet = true; updateFocus();
    }

    private void showDuelDifficulty(NetManager.FriendItem f, String mode) {
        clearScreen();
        currentScreen = "dueldiff";
        this.duelMode = mode;
        this.duelFriendCache = duelFriendCache;
        this.duelOppName = f.username;
        this.duelOppId = f.id;
        mainLayout.addView(makeTitle("约战 " + f.username + " · 选择难度"));
        mainLayout.addView(makeItem(duelDiffLabel(0)));
        mainLayout.addView(makeItem(duelDiffLabel(1)));
        mainLayout.addView(makeItem(duelDiffLabel(2)));
        mainLayout.addView(makeHint("双击选择难度并发出邀请 · 上滑返回"));
        focusIndex = 0; explicitFocusSet = true; updateFocus();
    }

    private void doDuelInvite() {
        if (isNetBusy()) { speakNormal("正在连接服务器，请稍候"); return; }
        setNetBusy(true);
        speakNormal("正在向 " + duelOppName + " 发出约战邀请");
        // Loot duels send no survival config: wl and wr are 0 and wi is empty. Otherwise the
        // config's first three elements must be Integer, Integer and String, or the casts throw.
        duelCfg = "loot".equals(duelMode) ? null
                : buildSurvivalEventConfig(duelDiff);
        int wl = duelCfg == null ? 0 : (Integer) duelCfg[0];
        int wr = duelCfg == null ? 0 : (Integer) duelCfg[1];
        String wi = duelCfg == null ? "" : (String) duelCfg[2];
        nm().duelInvite(duelOppId, duelMode, duelDiff, wl, wr, wi, new _100000049());
    }

    private void showDuelWaiting() {
        clearScreen();
        currentScreen = "duelwait";
        mainLayout.addView(makeTitle("约战中"));
        String modeName = "loot".equals(duelMode) ? "拾荒赛" : "生存赛";
        mainLayout.addView(makeItem("已向 " + duelOppName + " 发出邀战"));
        mainLayout.addView(makeItem("模式：" + modeName + " · 难度：" + duelDiffName(duelDiff)));
        mainLayout.addView(makeItem("等待对方选择…"));
        mainLayout.addView(makeItem("等我一会"));
        mainLayout.addView(makeItem("取消约战"));
        mainLayout.addView(makeHint("双击执行 · 上滑返回赛事"));
        focusIndex = 3; explicitFocusSet = true; updateFocus();
    }

}
