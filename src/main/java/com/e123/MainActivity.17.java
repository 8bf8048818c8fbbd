package com.e123;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Timer;

/**
 * 全局状态字段、初始化、Activity 生命周期、触控手势
 */
public class MainActivity extends Activity {

    // ============================
    // 语音与音频
    // ============================
    private TextToSpeech ttsNormal;
    private TextToSpeech ttsImportant;
    private MediaPlayer musicPlayer;
    /**
     * When false, onResume leaves every music player stopped.
     */
    private boolean musicOn = true;

    private MediaPlayer timeMusicPlayer;
    private MediaPlayer sfxlo1Player;
    private MediaPlayer prepareDayPlayer;
    private MediaPlayer prepareGghPlayer;
    private MediaPlayer prepareCoughPlayer;
    /**
     * While false, long-press copy and two-finger focus jumps are ignored.
     */
    private boolean isEntrySoundDone = false;

    // ============================
    // 焦点与界面状态
    // ============================
    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;
    private String currentScreen = "menu";
    private boolean inEditMode = false;
    /**
     * While true, long-press copy and two-finger jumps are ignored.
     */
    private boolean isTransitioning = false;

    // ============================
    // 单局游戏状态
    // ============================
    private String[][] map = new String[3][3];
    /**
     * Must agree with the 3x3 size of map.
     */
    private int gridSize = 3;
    private int playerRow = 0;
    private int playerCol = 0;
    /**
     * The submit cell (row 2, col 1) lies inside the 3x3 grid.
     */
    private int submitRow = 2;
    private int submitCol = 1;

    // ============================
    // 背包管理
    // ============================
    private ArrayList<String> backpack = new ArrayList<>();
    private int  maxBackpackSize = 3;   // 实际计算后的背包最大格数
    private int backpackSpaceOption = 3;
    private int refreshDensity = 3;

    private ArrayList<String> allItems = new ArrayList<>();
    private ArrayList<String> collectedRareItems = new ArrayList<>();
    private ArrayList<String> collectedFamily = new ArrayList<>();
    private int round = 0;
    private boolean hasSubmitted = false;

    // ============================
    // 生存模式
    // ============================
    private SurvivalManager survivalManager;
    /**
     * Bound to the main looper, so long-press runnables run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private int viewTime = 0;
    private boolean isTimeUp = false;

    // ============================
    // 饥饿/口渴
    // ============================

    private CountDownTimer gameTimer;
    private CountDownTimer viewTimer;
    private float gameFood = 0f;
    private float gameWater = 0f;

    private GestureDetector gestureDetector;
    private long noticeLockUntil = 0;
    private String prevScreenForFocus = "";
    private String prevFocusText      = "";
    private boolean autoFocusKeepDone = false;
    private boolean explicitFocusSet  = false;

    // ============================
    // 输入框与登录/注册
    // ============================
    private EditText inputBox = null;
    private String pendingInputType = "";    // 登录页输入类型
    private String inputReturnScreen = "";   // 输入完成后返回的界面
    private String privacyReturnScreen = ""; // 隐私菜单/协议查看完返回的界面
    private boolean settingsFromLogin = false; // 设置是否从登录页进入
    private String loginName = "", loginPwd = "";
    private boolean loginAgreed = false;
    private String regName = "", regPwd = "", regPwd2 = "";
    private boolean regAgreed = false;
    private boolean inputKeyboardActive = false; // 键盘输入模式
    private String exchangeMsg = "";

    // ============================
    // 联网数据
    // ============================
    private String pendingNewNick = "";           // 待提交的新昵称
    private boolean netBusy = false;              // 联网请求锁
    private String serverAnnounce = "";           // 服务器下发的公告原文
    private boolean announceFetched = false;      // 公告是否已拉取过
    private boolean announceFetching = false;     // 公告加载中旗标
    private String netMsg = "";                   // 各列表/操作页的联网提示与错误
    private java.util.List<NetManager.RankItem> netRankCache = null;   // 服务器排行缓存
    private java.util.List<NetManager.FriendItem> friendCache = null;   // 好友列表
    private java.util.List<NetManager.FriendItem> friendIncCache = null; // 收到的好友申请
    private java.util.List<NetManager.FriendItem> friendOutCache = null; // 已发出的申请
    private int friendMaxCache = 30;                                    // 好友上限
    private String friendMsgCache = "";                                 // 好友页提示(错误码等)
    private NetManager.FriendItem friendSearchResult = null;            // 查找好友结果
    private java.util.List<NetManager.CupItem> cupRankCache = null; // 奖杯排行
    private String rankPage = "days";   // 排行页类别
    private String rankDiff = "boy";    // 排行难度
    private NetManager.FriendItem pendingDeleteFriend = null;   // 待删除好友
    private int friendReqChoice = 0;        // 好友申请选项焦点
    private NetManager.FriendItem pendingReqItem = null;

    // ============================
    // 对战功能
    // ============================
    private NetManager.DuelItem duelCache = null;   // 当前对战/邀请数据
    private int duelDuelId = 0;                     // 当前对战id
    private String duelMode = "surv";              // 本次发起的对战模式
    private int duelDiff = 0;                      // 本次发起的难度
    /**
     * java.util.Timer runs its tasks on its own background thread, not the UI thread.
     */
    private Timer duelTimer = null;                 // 倒计时/轮询定时器
    private String duelPhase = "";                 // 对战流程阶段
    private String duelOppName = "";                // 对手昵称
    private NetManager.DuelItem pendingInvite = null;  // 待显示的邀请
    private java.util.List<NetManager.FriendItem> duelFriendCache = null; // 对战用好友列表
    /**
     * Stopped in onPause and onDestroy, and started in onResume.
     */
    private Timer globalInviteTimer = null;            // 全局邀请轮询
    private String profileMsg = "";                    // 个人资料页提示(错误码等)

    // ============================
    // 个人资料
    // ============================
    private int profileKeepFocus = -1;                   // 个人资料页保持的焦点索引
    private boolean profileRefreshOnce = false;                  // 个人资料页是否已刷新
    // ============================
    // 事件模式 / AI 对手
    // ============================
    private int eventBagOption = 3;             // 特殊模式背包格
    private int eventDensityOption = 3;          // 特殊模式密度
    private int aiDiffIndex = 0;                 // 0简单 1困难 2极端
    /**
     * Indexed by aiDiffIndex, which must stay within 0..2.
     */
    private String[] aiDiffs = {"简单", "困难", "极端"};
    private boolean eventMode = false;                   // 当前是否事件模式
    private boolean eventIsLoot = false;                 // 事件子模式（false生存 true搜刮）
    private int aiScoreDays = 0;                       // AI对手生存天数分
    private int aiScoreLoot = 0;                       // AI对手搜刮数量分
    // ============================
    // 对战结算页面
    // ============================
    private boolean settleIsDuel = false;     // 当前结算是否来自对战
    private boolean settleIsLoot = false;     // 结算是否来自搜刮模式
    private int settleDiff = 0;         // 结算难度
    private int settleMyScore = 0;            // 我的分数（生存天数/搜刮数量）
    private int settleHisScore = 0;           // 对手分数
    private boolean settleIDied = false;      // 我是否死了
    private boolean settleHeDied = false;     // 对手是否死了
    private String settleOppName = "对手";    // 对手姓名
    private int settleWinner = 0;       // 结算胜负结果

    private String prevScreenForDiff = "eventloot"; // 难度页返回目标

    // ============================
    // 搜刮竞技
    // ============================
    private int lootCollectedTotal = 0;              // 局内累计已记录数量
    private long friendFetchAt = 0;                  // 好友/申请列表上次拉取时间
    private boolean friendFetchInflight = false;     // 好友拉取中(防并发)
    private long friendLastRefreshAt = 0;            // 上次触发好友刷新
    private long friendManualRefreshAt = 0;          // 最近一次手动刷新
    // ============================
    // 背景音乐切换
    // ============================
    private String pendingBgmFile = null;          // 待切换的背景音乐文件
    // ============================
    // 状态记录
    // ============================
    private String customInGameList = "";
    // 本地记录缓存
    private java.util.List<String> recordsCache = new java.util.ArrayList<String>();
    // 改名菜单目标
    private String[] renameTargets = {"爸爸", "妈妈", "儿子", "女儿", "猫（沙里科夫）", "狗（煎饼）"};

    // ============================
    // 对战匹配与结果
    // ============================
    private boolean duelFriendsFetching = false;
    private int duelOppId = 0;
    private Object[] duelCfg = null;
    private boolean duelMatchActive = false;
    private Timer duelResultTimer = null;

    /**
     * The fields assigned here are declared elsewhere in the class. familyNames starts with the
     * four family members and leaves out the two pets listed in renameTargets.
     */
    public MainActivity() {
        // 对战结果与家庭成员相关字段的初始值
        duelResultShown = false;
        duelPeerScore = -1;
        duelPeerDone = false;
        duelIAmAlive = false;
        duelPeerReportedAloud = false;
        duelPeerWatchTimer = null;
        pendingDuelResult = null;
        familyNames = new String[]{"爸爸", "妈妈", "儿子", "女儿"};
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        // getActionMasked strips the pointer index, so the POINTER_DOWN and POINTER_UP checks
        // below match whichever finger changed.
        int action = event.getActionMasked();
        int count = event.getPointerCount();
        // Each new touch resets all two-finger state and arms the long-press timer.
        if (action == android.view.MotionEvent.ACTION_DOWN) {
            twoFingerStartY = -1;
            twoFingerStartX = -1;
            twoFingerHandled = false;
            multiTouchActive = false;
            startLongPressTimer(event.getX(), event.getY());
        } else if (action == android.view.MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger turns the touch into multi-touch, so it can no longer become a long
            // press.
            cancelLongPressTimer();
            multiTouchActive = true;
            if (count >= 2) {
                // The start point is the midpoint of the first two pointers. Later moves are
                // compared against it.
                twoFingerStartY = (int) ((event.getY(0) + event.getY(1)) / 2);
                twoFingerStartX = (int) ((event.getX(0) + event.getX(1)) / 2);
                twoFingerHandled = false;
            }
            return true;
        } else if (action == android.view.MotionEvent.ACTION_MOVE) {
            if (multiTouchActive) {
                // This fires only with exactly two fingers down, and at most once per touch,
                // because twoFingerHandled latches until the next ACTION_DOWN or POINTER_DOWN.
                if (twoFingerStartY >= 0 && count == 2 && !twoFingerHandled) {
                    int curY = (int) ((event.getY(0) + event.getY(1)) / 2);
                    int curX = (int) ((event.getX(0) + event.getX(1)) / 2);
                    int dy = curY - twoFingerStartY;
                    int dx = curX - twoFingerStartX;
                    // The midpoint must travel at least 90 px and more vertically than
                    // horizontally. For example, dy = -120 and dx = 30 counts as a swipe up to the
                    // first item, while dy = 80 does nothing.
                    if (Math.abs(dy) >= 90 && Math.abs(dy) > Math.abs(dx)) {
                        twoFingerHandled = true;
                        if (dy < 0) jumpToFirstFocus();
                        else jumpToLastFocus();
                        return true;
                    }
                }
            } else {
                if (longPressRunnable != null) {
                    float dx = Math.abs(event.getX() - longPressDownX);
                    float dy = Math.abs(event.getY() - longPressDownY);
                    // A single finger drifting more than 40 px on either axis is a drag, so the
                    // pending long press is dropped.
                    if (dx > 40 || dy > 40) {
                        cancelLongPressTimer();
                    }
                }
            }
        } else if (action == android.view.MotionEvent.ACTION_POINTER_UP) {
            cancelLongPressTimer();
            // Clearing the start point stops the lone remaining finger from finishing a swipe.
            // Another POINTER_DOWN records a fresh midpoint.
            twoFingerStartY = -1;
            twoFingerStartX = -1;
            // This stays true after one of two fingers lifts. The remaining finger's moves and its
            // final ACTION_UP are then swallowed instead of reaching the gesture detector as a tap
            // or fling.
            multiTouchActive = true;
            return true;
        } else if (action == android.view.MotionEvent.ACTION_UP ||
                action == android.view.MotionEvent.ACTION_CANCEL) {
            // longPressFired is captured before the teardown.
            boolean firedLong = longPressFired;
            cancelLongPressTimer();
            twoFingerStartY = -1;
            twoFingerStartX = -1;
            boolean hadMulti = multiTouchActive;
            multiTouchActive = false;
            // An UP that ends a multi-touch or a fired long press is consumed, so the gesture
            // detector never also sees it as a tap.
            if (hadMulti) return true;
            if (firedLong) return true;
        }
        // Only single-pointer events reach the gesture detector. That includes the plain ACTION_UP
        // that falls through from above.
        if (count == 1 && !multiTouchActive) {
            if (gestureDetector.onTouchEvent(event)) return true;
            if (super.onTouchEvent(event)) return true;
        } else {
            return true;  // 多点触控完全吞掉,不交给系统拖动控件
        }
        return false;
    }

    private int twoFingerStartY = -1;
    private int twoFingerStartX = -1;
    private boolean twoFingerHandled = false;
    private boolean multiTouchActive = false;
    private Runnable longPressRunnable = null;
    private float longPressDownX = 0, longPressDownY = 0;
    private boolean longPressFired = false;
    /**
     * The finger must stay within 40 px for this long before the copy fires.
     */
    private static final int LONG_PRESS_MS = 550;  // 长按触发时长(毫秒)

    class LongPressRunnable implements Runnable {
        @Override
        public void run() {
            // These checks run when the delay expires, not at ACTION_DOWN, because state can
            // change during the 550 ms wait.
            if (multiTouchActive) return;  // 多点触控进行中不触发
            if (!isEntrySoundDone || isTransitioning) return;
            if (inEditMode) return;
            // Setting this flag makes the ACTION_UP of the same touch get consumed.
            longPressFired = true;
            doLongPressCopy();
        }
    }

    // 启动长按计时器(在ACTION_DOWN调用)
    private void startLongPressTimer(float x, float y) {
        // Cancelling first keeps at most one long-press runnable pending.
        cancelLongPressTimer();
        longPressDownX = x;
        longPressDownY = y;
        longPressFired = false;
        longPressRunnable = new LongPressRunnable();
        mainHandler.postDelayed(longPressRunnable, LONG_PRESS_MS);
    }

    private void cancelLongPressTimer() {
        if (longPressRunnable != null) {
            try { mainHandler.removeCallbacks(longPressRunnable); } catch (Exception e) {}
            // A null value means nothing is pending. ACTION_MOVE relies on this to skip the drift
            // check. longPressFired is not reset here; only the next startLongPressTimer clears
            // it.
            longPressRunnable = null;
        }
    }

    // 长按触发的复制逻辑
    private void doLongPressCopy() {
        // Same guards as the runnable, so a direct call is also blocked during entry sound,
        // transitions or edit mode.
        if (!isEntrySoundDone || isTransitioning) return;
        if (inEditMode) return;
        try {
            // 记录详情/生存记录页 = 复制整页内容
            if (currentScreen.equals("recorddetail") || currentScreen.equals("survivalrecord")) {
                copyAllPageText();
                return;
            }
            String copyText = getFocusedText();
            // Empty focused text copies nothing and gives no vibration or speech.
            if (copyText == null || copyText.isEmpty()) return;
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData clip = ClipData.newPlainText("60秒避难所", copyText);
                cm.setPrimaryClip(clip);
                // Feedback is given only when the clipboard service was obtained.
                vibrate(40);
                speakNormal("已复制：" + copyText);
            }
        } catch (Exception e) {}
    }

    // 两指上滑:焦点跳到菜单第一项
    private void jumpToFirstFocus() {
        if (!isEntrySoundDone || isTransitioning) return;
        try {
            // On the survival screen, focus belongs to survivalManager. The jump is ignored during
            // its preparing phase or edit mode.
            if (survivalManager != null && currentScreen.equals("survival")) {
                if (survivalManager.isPreparingPhase()) return;
                if (survivalManager.isInEditMode()) return;
                survivalManager.moveFocusFirst();
                return;
            }
            if (focusItems.isEmpty()) return;
            focusIndex = 0;
            // Clearing noticeLockUntil keeps an earlier lock time from carrying over into this
            // jump.
            noticeLockUntil = 0;
            updateFocus();
        } catch (Exception e) {}
    }

    // 两指下滑:焦点跳到菜单最后一项
    private void jumpToLastFocus() {
        if (!isEntrySoundDone || isTransitioning) return;
        try {
            if (survivalManager != null && currentScreen.equals("survival")) {
                if (survivalManager.isPreparingPhase()) return;
                if (survivalManager.isInEditMode()) return;
                survivalManager.moveFocusLast();
                return;
            }
            if (focusItems.isEmpty()) return;
            // The isEmpty check above keeps this index from becoming -1.
            focusIndex = focusItems.size() - 1;
            noticeLockUntil = 0;
            updateFocus();
        } catch (Exception e) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (musicPlayer != null) {
            try { if (musicPlayer.isPlaying()) musicPlayer.pause(); }
            catch (Exception e) {}
        }

        if (timeMusicPlayer != null) {
            try { if (timeMusicPlayer.isPlaying()) timeMusicPlayer.pause(); }
            catch (Exception e) {}
        }
        if (sfxlo1Player != null) {
            try { if (sfxlo1Player.isPlaying()) sfxlo1Player.pause(); }
            catch (Exception e) {}
        }
        // Timers are cancelled and nulled rather than paused. onResume does not recreate them.
        if (gameTimer != null) {
            try { gameTimer.cancel(); } catch (Exception e) {}
            gameTimer = null;
        }
        if (viewTimer != null) {
            try { viewTimer.cancel(); } catch (Exception e) {}
            viewTimer = null;
        }
        // 切到后台停止全局邀请轮询
        stopGlobalInvitePoll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Players resume only if musicOn is set and the current screen is one that uses them. Menu
        // music and sfxlo1 go with "menu"; time music goes with "survival" or "game".
        if (musicPlayer != null && musicOn
                && currentScreen.equals("menu")) {
            try { musicPlayer.start(); } catch (Exception e) {}
        }
        if (timeMusicPlayer != null && musicOn
                && (currentScreen.equals("survival") || currentScreen.equals("game"))) {
            try { timeMusicPlayer.start(); } catch (Exception e) {}
        }
        if (sfxlo1Player != null && musicOn
                && currentScreen.equals("menu")) {
            try { sfxlo1Player.start(); } catch (Exception e) {}
        }
        // 回前台恢复全局邀请轮询
        startGlobalInvitePoll();
    }

    @Override
    protected void onDestroy() {
        // Cancelling first stops a pending long press from firing after teardown begins.
        cancelLongPressTimer();
        try {
            // Each release sits in its own try block, so one failure does not skip the rest.
            if (ttsNormal != null) {
                ttsNormal.stop();
                ttsNormal.shutdown();
            }
        } catch (Exception e) {}
        try {
            if (ttsImportant != null) {
                ttsImportant.stop();
                ttsImportant.shutdown();
            }
        } catch (Exception e) {}
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.release();
            }
        } catch (Exception e) {}
        stopTimeMusic();

        stopSfxlo1();
        if (prepareDayPlayer != null) {
            try { prepareDayPlayer.stop(); prepareDayPlayer.release(); } catch (Exception e) {}
            prepareDayPlayer = null;
        }
        if (prepareGghPlayer != null) {
            try { prepareGghPlayer.stop(); prepareGghPlayer.release(); } catch (Exception e) {}
            prepareGghPlayer = null;
        }
        if (prepareCoughPlayer != null) {
            try { prepareCoughPlayer.stop(); prepareCoughPlayer.release(); } catch (Exception e) {}
            prepareCoughPlayer = null;
        }
        releaseSoundPool();
        releaseImportantSound();
        releaseTickSound();
        if (gameTimer != null) {
            try { gameTimer.cancel(); } catch (Exception e) {}
            gameTimer = null;
        }
        if (viewTimer != null) {
            try { viewTimer.cancel(); } catch (Exception e) {}
            viewTimer = null;
        }
        stopGlobalInvitePoll();
        stopDuelPoll();
        // super.onDestroy runs last, after every player, timer and poll is stopped.
        super.onDestroy();
    }
}
