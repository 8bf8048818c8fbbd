package com.e123;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class MainActivity extends Activity {

    private static final String DOWNLOAD_URL = "http://203.0.113.1/";
    /**
     * Each of the 13 SHOP_ITEMS shares this single price.
     */
    private static final int SHOP_PRICE = 20;
    private static final String TAG_ANNOUNCE = "menu_announce";
    private static final String[] SHOP_ITEMS = {"童子军手册", "斧头", "猎枪", "口琴",
            "医疗包", "皮包", "跳棋", "扑克牌", "杀虫剂",
            "防毒面具", "子弹", "收音机", "地图"};

    private SharedPreferences prefs;
    private LinearLayout mainLayout;

    // ===== 音效变量 =====
    private SoundPool soundPool;
    private MediaPlayer entrySoundPlayer;
    private MediaPlayer fallbackSoundPlayer;
    private MediaPlayer importantSoundPlayer;
    private MediaPlayer prepareCoughPlayer;
    private MediaPlayer prepareDayPlayer;
    private MediaPlayer prepareGghPlayer;
    private MediaPlayer sfxlo1Player;
    private MediaPlayer tickSoundPlayer;
    private MediaPlayer timeMusicPlayer;
    private String[] sfxlo1List = {"sfxlo1/sfx1.mp3", "sfxlo1/sfx2.mp3", "sfxlo1/sfx3.mp3"};
    private ArrayList<String> sfxlo1PlayOrder = new ArrayList<String>();
    private int sfxlo1Index = 0;
    private boolean isEntrySoundDone = false;
    /**
     * Maps an asset path to its SoundPool id. It holds only paths that loaded with a non-zero id.
     */
    private HashMap<String, Integer> soundMap = new HashMap<String, Integer>();
    /**
     * The 0–100 percentage applied to sound effects. A value of 0 makes playSound return before
     * any work.
     */
    private int soundVolume = 100;

    // 音乐音效文件列表
    private String[] soundFiles = {
        "buttonsfx/in1.mp3",
        "buttonsfx/in2.mp3",
        "buttonsfx/inin2_audio.mp3",
        "buttonsfx/in4.mp3",
        "buttonsfx/in5.mp3",
        "buttonsfx/in6.mp3",
        "buttonsfx/in7.mp3",
        "buttonsfx/in8.mp3",
        "buttonsfx/in9.mp3",
        "buttonsfx/in10.mp3",
        "buttonsfx/in11.mp3",
        "buttonsfx/in12.mp3",
        "buttonsfx/in13.mp3",
        "buttonsfx/tn2.mp3",
        "Scavengesfx/wn1.mp3",
        "Scavengesfx/wn2.mp3",
        "Scavengesfx/wn3.mp3",
        "Scavengesfx/wn4.mp3",
        "Scavengesfx/wn5.mp3",
        "Scavengesfx/wn6.mp3",
        "Scavengesfx/wn7.mp3",
        "Scavengesfx/wn8.mp3",
        "Scavengesfx/wn9.mp3",
        "Scavengesfx/wn10.mp3",
        "Scavengesfx/wn12.mp3",
        "collisionsfx/Collision1.mp3",
        "collisionsfx/Collision2.mp3",
        "collisionsfx/Collision3.mp3",
        "preparesfx/day.mp3",
        "preparesfx/BunkerDoorClose.mp3",
        "preparesfx/BunkerDoorOpen.mp3",
        "charactersfx/Cough1.mp3",
        "charactersfx/Cough2.mp3",
        "charactersfx/Cough3.mp3",
        "charactersfx/FemaleCough1.mp3",
        "charactersfx/FemaleCough2.mp3",
        "charactersfx/SneezeFemale.mp3",
        "charactersfx/Snoring.mp3",
        "sfxlo3/DiaryWriting1.mp3",
        "sfxlo3/DiaryWriting2.mp3",
        "sfxlo3/DiaryWriting3.mp3",
        "sfxlo3/twt1.mp3",
        "sfxlo3/twt2.mp3"
    };

    // 单个音效的音量系数
    private HashMap<String, Float> soundVolumeMap = new HashMap<String, Float>();

    /**
     * These factors multiply soundVolume in playSound. Paths without an entry play at factor 1.
     */
    private void initSoundVolumeMap() {
        soundVolumeMap.put("musicsfx/inbgm1.mp3", new Float(0.6f));
        soundVolumeMap.put("musicsfx/inbgm2.mp3", new Float(1.0f));
    }

    private boolean soundLoaded = false;

    // ===== ☆ 当前播放的流ID =====
    private int currentStreamId = 0;

    // ===== ☆ TTS =====
    private TextToSpeech ttsNormal;
    private TextToSpeech ttsImportant;
    private boolean ttsNormalReady = false;
    private boolean ttsImportantReady = false;
    private float ttsPitch = 1.0f;
    private float ttsRate = 1.0f;
    private int ttsVolume = 50;

    // 背景音乐
    private MediaPlayer musicPlayer;
    private boolean musicOn = true;
    private int musicVolume = 100;

    // ===== 自选背景曲 =====
    private static final int REQ_PICK_BGM = 6601;
    private boolean customBgmUnlocked = false;
    private String customBgmCurrent = "";
    private String customBgmList = "";
    private String customInGameList;
    private String pendingBgmFile;

    private String[] renameTargets;

    private long friendFetchAt;
    /**
     * Minimum gap of 4000 ms between automatic friend-list fetches.
     */
    private static final long FRIEND_FETCH_MIN_MS = 4000L;
    private boolean friendFetchInflight;

    private long friendLastRefreshAt;
    private static final long FRIEND_REFRESH_MIN_MS = 800L;

    private long friendManualRefreshAt;
    /**
     * Manual friend refresh has a 10000 ms cooldown, separate from the 800 ms minimum between
     * automatic refreshes.
     */
    private static final long FRIEND_MANUAL_CD_MS = 10000L;

    private int eventBagOption;
    private int eventDensityOption;
    private int aiDiffIndex;
    private String[] aiDiffs;
    private boolean eventMode;

    // 决算页数据
    private boolean eventIsLoot;
    private int aiScoreDays, aiScoreLoot;
    private boolean settleIsDuel, settleIsLoot;
    private int settleDiff;
    private int settleMyScore, settleHisScore;
    private boolean settleIDied, settleHeDied;
    private String settleOppName;
    private int settleWinner;
    private String prevScreenForDiff;

    private int lootCollectedTotal;

    /**
     * 5 × 60 × 1000 = 300000 ms, which is five minutes.
     */
    private static final long MANUAL_UPLOAD_COOLDOWN_MS = 5 * 60 * 1000L;

    // ===== ☆ 震动控制 =====
    private boolean vibrateOn = true;
    private Vibrator vibrator;

    // ===== ☆ 页面所有可聚焦文字 =====
    private ArrayList<TextView> focusItems = new ArrayList<TextView>();
    // 当前焦点索引（从0开始）
    private int focusIndex = 0;
    private int savedFocusIndex = 0;
    private String savedMenuFocusText = "";
    private String prevScreenForFocus;
    private String prevFocusText;
    private boolean autoFocusKeepDone;
    private boolean explicitFocusSet;

    // 当前所在页面
    private String currentScreen = "menu";

    // ===== ☆ 游戏设置 =====
    private String[] persons = {"爸爸", "妈妈"};
    private String[] difficulties = {"小男孩", "胖子", "沙皇炸弹"};
    private int personIndex = 0;
    private int difficultyIndex = 0;

    // ===== ☆ 输入框功能 =====
    private boolean inEditMode = false;
    private String editTarget = "";
    private boolean isDoubleTap = false;

    // ===== ☆ 游戏界面 =====
    private boolean inGame = false;
    private boolean isViewMode = false;
    private boolean isSpeaking = false;
    private boolean isTransitioning = false;
    private boolean startingGame = false;
    private String gameRole = "";
    private String gameDifficulty = "";
    private boolean tutorialInChapter = false;
    private int tutorialChapterIndex = 0;

    // 地图
    private String[][] map;
    private int gridSize;
    private int playerRow, playerCol;
    private int submitRow, submitCol;

    // 背包系统
    private ArrayList<String> backpack;
    private int maxBackpackSize;
    private int backpackSpaceOption;
    private int refreshDensity;
    private ArrayList<String> allItems;
    private ArrayList<String> collectedRareItems;
    private ArrayList<String> collectedFamily;

    // 回合制系统
    private int round;
    private boolean hasSubmitted;

    // 观看系统
    private int viewTime;
    private boolean isTimeUp;

    // 食物水
    private float gameFood;
    private float gameWater;

    // 定时器
    private CountDownTimer viewTimer;
    private CountDownTimer gameTimer;

    // 网络
    private Handler mainHandler;
    private NetManager nm;
    private SaveManager saveManager;
    private SurvivalManager survivalManager;
    private TextManager tm;
    private AccountManager accountManager;
    private long noticeLockUntil;

    // 手势
    private GestureDetector gestureDetector;
    private int twoFingerStartY, twoFingerStartX;
    private boolean twoFingerHandled, multiTouchActive;
    /**
     * A custom long press fires after 550 ms unless the finger moves more than LONG_PRESS_SLOP.
     * The system long press is disabled in onCreate so the two do not both fire.
     */
    private static final long LONG_PRESS_MS = 550L;
    private static final int LONG_PRESS_SLOP = 40;
    private Runnable longPressRunnable;
    private float longPressDownX, longPressDownY;
    private boolean longPressFired;

    // 双指上滑最小位移（px）
    private static final int TWO_FINGER_MIN_DY = 90;

    // 输入页
    private EditText inputBox;
    private String pendingInputType;
    private String inputReturnScreen;
    private String privacyReturnScreen;
    private boolean settingsFromLogin;
    // 登录页
    private String loginName;
    private String loginPwd;
    private boolean loginAgreed;

    // 注册页
    private String regName;
    private String regPwd;
    private String regPwd2;
    private boolean regAgreed;

    private boolean inputKeyboardActive;

    private String exchangeMsg;

    private String pendingNewNick;

    private boolean netBusy;

    // 公告
    private String serverAnnounce;
    private boolean announceFetched;
    private boolean announceFetching;

    private String netMsg;

    // 排行/好友/比赛缓存
    private java.util.List<NetManager.RankItem> netRankCache;
    private java.util.List<NetManager.FriendItem> friendCache;
    private java.util.List<NetManager.FriendItem> friendIncCache;    // 收到
    private java.util.List<NetManager.FriendItem> friendOutCache;    // 已发
    private int friendMaxCache;
    private String friendMsgCache;
    private NetManager.FriendItem friendSearchResult;
    private java.util.List<NetManager.CupItem> cupRankCache;
    private String rankPage;
    private String rankDiff;
    private NetManager.FriendItem pendingDeleteFriend;

    private int friendReqChoice;
    private NetManager.FriendItem pendingReqItem;

    // 比赛
    private NetManager.DuelItem duelCache;
    private int duelDuelId;
    private String duelMode;
    private int duelDiff;
    private java.util.Timer duelTimer;
    private String duelPhase;
    private String duelOppName;
    private NetManager.DuelItem pendingInvite;
    private java.util.List<NetManager.FriendItem> duelFriendCache;
    private java.util.Timer globalInviteTimer;
    private String profileMsg;

    private int profileKeepFocus;

    private boolean profileRefreshOnce;

    private List<String> recordsCache;

    private boolean duelFriendsFetching;
    private int duelOppId;
    private Object[] duelCfg;
    private boolean duelMatchActive;
    private Timer duelResultTimer;
    private boolean duelResultShown;
    private int duelPeerScore;
    private boolean duelPeerDone;
    private boolean duelIAmAlive;
    private boolean duelPeerReportedAloud;

    private Timer duelPeerWatchTimer;
    private NetManager.DuelItem pendingDuelResult;

    /**
     * Being final with no initializer, this must be assigned exactly once in every constructor or
     * instance initializer.
     */
    private final String[] familyNames;

    // 按难度给地图边长：胖子4、沙皇炸弹5，其余3
    private int gridSizeForDifficulty(String d) {
        if ("胖子".equals(d)) return 4;
        if ("沙皇炸弹".equals(d)) return 5;
        return 3;
    }
    // 按当前 gridSize 分配地图并设出口；gridSize 须在调用前按难度设好（gridSizeForDifficulty）
    private void allocMap() {
        map = new String[gridSize][gridSize];
        // The exit sits in the bottom row, at the middle column. gridSize 5 puts it at (4,2);
        // gridSize 4 puts it at (3,2), just right of centre; gridSize 3 puts it at (2,1).
        submitRow = gridSize - 1;
        submitCol = gridSize / 2;
    }

    // ===== ☆ 生命周期函数 =====
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Any setup exception only shows a toast. setContentView may then never run, leaving the
        // activity without this layout.
        try {
            prefs = getSharedPreferences("shelter60", Context.MODE_PRIVATE);
            loadSettings();
            loadCustomBgmPrefs();
            initTTS();
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            initSoundPool();
            initMusic();
            mainLayout = new LinearLayout(this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setBackgroundColor(Color.parseColor("#1a1a2e"));
            mainLayout.setPadding(40, 40, 40, 40);
            mainLayout.setGravity(Gravity.CENTER);
            gestureDetector = new GestureDetector(this, new GestureListener());
            // 关闭系统长按回调
            gestureDetector.setIsLongpressEnabled(false);
            playEntrySound();
            setContentView(mainLayout);
        } catch (Exception e) {
            Toast.makeText(this, "启动失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    // ===== ☆ 入场音(ruchang)：播放期间主音乐静音，播完(或播放失败)重建主音乐并进入后续流程 =====
    private void playEntrySound() {
        // Music is muted, not stopped, while the entry sound plays. The completion or failure path
        // below releases this player and builds a new one.
        if (musicPlayer != null) { try { musicPlayer.setVolume(0f, 0f); } catch (Exception ignored) {} }
        try {
            entrySoundPlayer = new MediaPlayer();
            android.content.res.AssetFileDescriptor afd = getAssets().openFd("musicsfx/ruchang.mp3");
            entrySoundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            entrySoundPlayer.prepare();
            entrySoundPlayer.start();
            // Completion and failure take the same path: mark the entry sound done, rebuild the
            // music player, restart it at the saved volume if music is on, then continue with
            // entryAfterLaunch. Speech and sound effects stay silent until isEntrySoundDone is
            // set.
            entrySoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    isEntrySoundDone = true;
                    try { entrySoundPlayer.release(); } catch (Exception ignore) {}
                    entrySoundPlayer = null;
                    if (musicPlayer != null) {
                        try { musicPlayer.release(); } catch (Exception ignore) {}
                        musicPlayer = null;
                    }
                    initMusic();
                    if (musicPlayer != null && musicOn) {
                        try {
                            applyMusicVolume();
                            musicPlayer.start();
                        } catch (Exception ignore) {}
                    }
                    entryAfterLaunch();
                }
            });
        } catch (Exception e) {
            isEntrySoundDone = true;
            if (musicPlayer != null) {
                try { musicPlayer.release(); } catch (Exception ignore) {}
                musicPlayer = null;
            }
            initMusic();
            if (musicPlayer != null && musicOn) {
                try {
                    applyMusicVolume();
                    musicPlayer.start();
                } catch (Exception ignore) {}
            }
            entryAfterLaunch();
        }
    }

    // ===== ☆ TTS 初始化 =====
    private void initTTS() {
        ttsNormal = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    ttsNormal.setLanguage(Locale.CHINESE);
                    ttsNormalReady = true;
                    applyTTSSettings(ttsNormal);
                    checkTTSReady();
                }
            }
        });
        ttsImportant = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    ttsImportant.setLanguage(Locale.CHINESE);
                    ttsImportantReady = true;
                    applyTTSSettings(ttsImportant);
                    checkTTSReady();
                }
            }
        });
    }

    /**
     * This is called from each engine's onInit. The greeting plays only if both engines are ready
     * and the entry sound is already done at that moment.
     */
    private void checkTTSReady() {
        // 只有两个 TTS 都 ready 且入场音播完才播欢迎语
        if (ttsNormalReady && ttsImportantReady && isEntrySoundDone) {
            speakNormal("欢迎来到60秒避难所");
        }
    }

    private void applyTTSSettings(TextToSpeech t) {
        if (t == null) return;
        try {
            t.setPitch(ttsPitch);
            t.setSpeechRate(ttsRate);
        } catch (Exception e) {
        }
    }

    // ===== ☆ 复制与朗读 =====
    // 收集当前页面所有焦点项的文字
    public String getPageAllText() {
        // Blank items and the hint items containing the copy-all or swipe-up labels are skipped,
        // and the rest are joined with newlines. For example, items "A", " ", "B" give "A\nB".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < focusItems.size(); i++) {
            try {
                TextView tv = focusItems.get(i);
                String t = tv.getText().toString();
                if (t == null || t.trim().isEmpty()) {
                    continue;
                }
                if (t.contains("复制全部") || t.contains("上滑返回")) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(t);
            } catch (Exception e) {
            }
        }
        return sb.toString();
    }

    // 复制全部页面文字
    public void copyAllPageText() {
        String allText = getPageAllText();
        // If the clipboard service is null, nothing is copied and nothing is spoken.
        if (allText == null || allText.isEmpty()) {
            speakNormal("没有可复制的内容");
            return;
        }
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData cd = ClipData.newPlainText("60秒避难所", allText);
                cm.setPrimaryClip(cd);
                vibrate(40);
                speakNormal("已复制全部内容");
            }
        } catch (Exception e) {
            speakNormal("复制失败");
        }
    }

    // 获取当前焦点项的完整文字
    public String getFocusedText() {
        // This returns null when no item carries the focus colour, and "" only when an exception
        // is thrown, so callers must handle both.
        try {
            // 从mainLayout递归找焦点色项
            return findFocusedText(mainLayout);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The focused item is found by its background. It must be a ColorDrawable of exactly #3a3a6a,
     * so this must match the highlight colour used when focus is drawn. The search is depth-first
     * and returns the first match, or null if there is none.
     */
    private String findFocusedText(View v) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            Drawable bg = tv.getBackground();
            if (bg instanceof ColorDrawable) {
                ColorDrawable cd = (ColorDrawable) bg;
                if (cd.getColor() == Color.parseColor("#3a3a6a")) {
                    String t = tv.getText().toString();
                    if (t != null && !t.isEmpty()) return t;
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                String r = findFocusedText(vg.getChildAt(i));
                if (r != null && !r.isEmpty()) return r;
            }
        }
        return null;
    }

    // 复制一段文字并朗读提示
    public void copyTextToClipboard(String text, String speakText) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData cd = ClipData.newPlainText("60秒避难所", text);
                cm.setPrimaryClip(cd);
                vibrate(40);
                speakNormal(speakText);
            }
        } catch (Exception e) {
        }
    }

    // ===== ☆ 普通语音播放 =====
    public void speakNormal(String text) {
        // QUEUE_FLUSH cuts off whatever this engine is saying, so each new focus announcement
        // replaces the last one.
        if (!ttsNormalReady || text == null || text.isEmpty() || !isEntrySoundDone) return;
        try {
            ttsNormal.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } catch (Exception e) {
        }
    }

    // 操作提示：先播错误提示音，再语音念提示
    public void speakNotice(String text) {
        // The error sound is requested before the readiness checks, so it is attempted even when
        // speech is skipped. It is still subject to playSound's own gates.
        playErrorSfx();
        if (!ttsNormalReady || text == null || text.isEmpty() || !isEntrySoundDone) return;
        // 提示语音期间加锁 1.8 秒
        noticeLockUntil = System.currentTimeMillis() + 1800L;
        try {
            ttsNormal.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } catch (Exception e) {
        }
    }
    // 错误提示音
    public void playErrorSfx() { playSound("buttonsfx/in11.mp3", true); }
    // 金币到账音
    public void playCoinSfx() { playSound("buttonsfx/in12.mp3", true); }
    // 升级音
    public void playLevelUpSfx() { playSound("buttonsfx/in13.mp3", true); }
    // 提示语音锁是否仍生效
    public boolean isNoticeLocked() { return System.currentTimeMillis() < noticeLockUntil; }

    public void speakImportant(String text) {
        if (!ttsImportantReady || text == null || text.isEmpty() || !isEntrySoundDone) return;
        try {
            // This is a separate engine with QUEUE_ADD, so important messages queue behind each
            // other and are not flushed by speakNormal.
            ttsImportant.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        } catch (Exception e) {
        }
    }

    // ===== ☆ 音效池：预加载 soundFiles 中的全部音效 =====
    private void initSoundPool() {
        // The Builder path is tried first, and the legacy constructor is used if it throws. Either
        // way the pool allows 10 simultaneous streams.
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(10).setAudioAttributes(attrs).build();
        } catch (Exception e) {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }
        for (int i = 0; i < soundFiles.length; i++) {
            String path = soundFiles[i];
            AssetFileDescriptor afd = null;
            try {
                afd = getAssets().openFd(path);
                // A load id of 0 is not stored. A Throwable on one file only skips that path,
                // which later goes to the fallback player.
                int soundId = soundPool.load(afd, 1);
                if (soundId != 0) {
                    soundMap.put(path, soundId);
                }
            } catch (Throwable t) {
            }
            // The descriptor is closed whether or not loading succeeded.
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception e) {
                }
            }
        }
        // This is set after the loop whatever the individual results. Per-path success is tracked
        // only by presence in soundMap.
        soundLoaded = true;
        initSoundVolumeMap();
    }

    // 播放音效：parallel=true 与其他音效叠加播放；否则先停掉上一条独占音效
    public void playSound(String path, boolean parallel) {
        // Every sound is dropped until the entry sound has finished, and during screen
        // transitions. A path with no preloaded id goes to playSoundFallback instead.
        if (soundVolume == 0 || !soundLoaded || !isEntrySoundDone) return;
        if (isTransitioning) return;
        try {
            Integer soundId = soundMap.get(path);
            if (soundId == null || soundId == 0) {
                // 未预加载的音效走备用播放
                playSoundFallback(path, parallel);
                return;
            }
            // soundVolume is a 0–100 percentage, scaled by the per-path factor. For example, 80
            // with a factor of 0.6 gives 0.48. The result is capped at 1.0 in case a factor above
            // 1 is used.
            float vol = soundVolume / 100.0f;
            Float scale = soundVolumeMap.get(path);
            if (scale != null) {
                vol *= scale;
            }
            if (vol > 1.0f) {
                vol = 1.0f;
            }
            if (parallel) {
                // Parallel sounds use priority 2 and exclusive ones priority 1, so when all 10
                // streams are busy SoundPool keeps the parallel ones first.
                soundPool.play(soundId, vol, vol, 2, 0, 1.0f);
                return;
            }
            // Only non-parallel sounds are tracked in currentStreamId, so each one cuts off the
            // previous one. Parallel streams are never stopped here.
            if (currentStreamId != 0) {
                soundPool.stop(currentStreamId);
                currentStreamId = 0;
            }
            int streamId = soundPool.play(soundId, vol, vol, 1, 0, 1.0f);
            // A stream id of 0 means play failed. currentStreamId then stays 0, so the next
            // exclusive sound has nothing to stop.
            if (streamId != 0) {
                currentStreamId = streamId;
            }
        } catch (Exception e) {
        }
    }
}
