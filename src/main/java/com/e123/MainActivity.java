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
import java.io.File;
import android.graphics.Typeface;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import org.json.JSONObject;
import java.util.Random;
import java.io.FileOutputStream;
import java.io.InputStream;
import android.os.Looper;
import java.util.Collections;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.TimerTask;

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
        soundVolumeMap.put("musicsfx/inbgm1.mp3", 0.6f);
        soundVolumeMap.put("musicsfx/inbgm2.mp3", 1.0f);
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
    private boolean customBgmUnlocked = false;
    private String customBgmCurrent = "";
    private String customBgmList = "";
    /**
     * Minimum gap of 4000 ms between automatic friend-list fetches.
     */
    private static final long FRIEND_FETCH_MIN_MS = 4000L;
    private static final long FRIEND_REFRESH_MIN_MS = 800L;
    /**
     * Manual friend refresh has a 10000 ms cooldown, separate from the 800 ms minimum between
     * automatic refreshes.
     */
    private static final long FRIEND_MANUAL_CD_MS = 10000L;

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

    // 定时器
    private CountDownTimer viewTimer;
    private CountDownTimer gameTimer;
    private NetManager nm;
    private SaveManager saveManager;
    private SurvivalManager survivalManager;
    private TextManager tm;
    private AccountManager accountManager;

    // 手势
    private GestureDetector gestureDetector;
    /**
     * A custom long press fires after 550 ms unless the finger moves more than LONG_PRESS_SLOP.
     * The system long press is disabled in onCreate so the two do not both fire.
     */
    private static final long LONG_PRESS_MS = 550L;
    private static final int LONG_PRESS_SLOP = 40;

    // 双指上滑最小位移（px）
    private static final int TWO_FINGER_MIN_DY = 90;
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

    // 朗读参数：语音音量（0-100）换算成 0-1
    private Bundle ttsParams() {
        Bundle b = new Bundle();
        b.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, ttsVolume / 100f);
        return b;
    }

    // ===== ☆ 普通语音播放 =====
    public void speakNormal(String text) {
        // QUEUE_FLUSH cuts off whatever this engine is saying, so each new focus announcement
        // replaces the last one.
        if (!ttsNormalReady || text == null || text.isEmpty() || !isEntrySoundDone) return;
        try {
            ttsNormal.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams(), null);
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
            ttsNormal.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams(), null);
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
            ttsImportant.speak(text, TextToSpeech.QUEUE_ADD, ttsParams(), null);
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

    /*
     * Holds menu music, in-game and ending music, and several one-shot sound players. A MediaPlayer
     * field is released and set to null before it is replaced, so each field holds at most one live
     * player.
     */

    /**
     * Used for fire-and-forget fallback players, so they free themselves when they finish.
     */
    class ReleaseOnCompletion implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mp) {
            try { mp.release(); } catch (Exception e) {}
        }
    }

    /**
     * Volume is soundVolume / 100 times the per-file factor, capped at 1.0. For example, 80 with a
     * factor of 1.5 gives 1.2, which plays at 1.0.
     */
    private void playSoundFallback(String fileName, boolean loop) {
        try {
            if (fallbackSoundPlayer != null) {
                try { fallbackSoundPlayer.release(); } catch (Exception e) {}
                fallbackSoundPlayer = null;
            }
            float vol = soundVolume / 100f;
            float svFallback = 1.0f;
            Float scale = soundVolumeMap.get(fileName);
            if (scale != null) svFallback = scale;
            vol *= svFallback;
            if (vol > 1.0f) vol = 1.0f;
            MediaPlayer fp = new MediaPlayer();
            AssetFileDescriptor afd = getAssets().openFd(fileName);
            fp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            fp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            fp.setVolume(vol, vol);
            fp.setOnCompletionListener(new ReleaseOnCompletion());
            fp.prepare();
            fp.start();
            fallbackSoundPlayer = fp;
        } catch (Exception e) {}
    }
    public void playSoundImportant(String assetPath) {
        // This drops the sound silently while muted, while the pool is not loaded, or before the
        // entry sound has finished. Unlike playImportantSound, it does not check isTransitioning.
        if (soundVolume == 0 || !soundLoaded) return;
        if (!isEntrySoundDone) return;
        try {
            Integer id = soundMap.get(assetPath);
            if (id == null || id == 0) {
                playSoundFallback(assetPath, true);
                return;
            }
            float svImp = 1.0f;
            Float scale = soundVolumeMap.get(assetPath);
            if (scale != null) svImp = scale;
            float vol = soundVolume / 100f * svImp;
            if (vol > 1.0f) vol = 1f;
            // Priority 2, loop count 0 (play once), normal rate. SoundPool lets calls overlap,
            // unlike the single-player MediaPlayer paths.
            soundPool.play(id, vol, vol, 2, 0, 1.0f);
        } catch (Exception e) {}
    }

    // =================================================================
    // 音效 —— 按需加载，播放完毕自动释放
    // =================================================================

    private void releaseSoundPool() {
        if (soundPool != null) {
            try { soundPool.release(); } catch (Exception e) {}
            soundPool = null;
        }
    }

    private void playImportantSound(String relPath) {
        if (soundVolume == 0) return;
        if (!isEntrySoundDone) return;
        if (isTransitioning) return;
        try {
            // Only one important sound plays at a time, so a new call cuts off the one that is
            // still playing.
            if (importantSoundPlayer != null) {
                importantSoundPlayer.release();
                importantSoundPlayer = null;
            }
            AssetFileDescriptor afd = getAssets().openFd(relPath);
            importantSoundPlayer = new MediaPlayer();
            importantSoundPlayer.setDataSource(afd.getFileDescriptor(),
                                               afd.getStartOffset(), afd.getLength());
            importantSoundPlayer.prepare();
            float vol = soundVolume / 100f;
            float svImp = 1.0f;
            Float scale = soundVolumeMap.get(relPath);
            if (scale != null) svImp = scale;
            vol *= svImp;
            if (vol > 1.0f) vol = 1.0f;
            importantSoundPlayer.setVolume(vol, vol);
            importantSoundPlayer.start();
            importantSoundPlayer.setOnCompletionListener(
                new ImportantSoundCompletion());
        } catch (Exception e) {}
    }
    class ImportantSoundCompletion implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mp) {
            mp.release();
            importantSoundPlayer = null;
        }
    }

    private void playTickSound() {
        if (soundVolume == 0) return;
        if (!isEntrySoundDone) return;
        if (isTransitioning) return;
        try {
            if (tickSoundPlayer != null) {
                tickSoundPlayer.release();
                tickSoundPlayer = null;
            }
            // Fixed asset. The per-file soundVolumeMap factor is not applied here.
            AssetFileDescriptor afd = getAssets().openFd("buttonsfx/in2.mp3");
            tickSoundPlayer = new MediaPlayer();
            tickSoundPlayer.setDataSource(afd.getFileDescriptor(),
                                          afd.getStartOffset(), afd.getLength());
            tickSoundPlayer.prepare();
            float vol = soundVolume / 100f;
            if (vol > 1.0f) vol = 1.0f;
            tickSoundPlayer.setVolume(vol, vol);
            tickSoundPlayer.start();
            tickSoundPlayer.setOnCompletionListener(
                new TickSoundCompletion());
        } catch (Exception e) {}
    }
    class TickSoundCompletion implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mp) {
            mp.release();
            tickSoundPlayer = null;
        }
    }
    private void releaseTickSound() {
        if (tickSoundPlayer != null) {
            try { tickSoundPlayer.release(); } catch (Exception e) {}
            tickSoundPlayer = null;
        }
    }

    private void releaseImportantSound() {
        if (importantSoundPlayer != null) {
            try { importantSoundPlayer.release(); } catch (Exception e) {}
            importantSoundPlayer = null;
        }
    }

    /**
     * Keys and defaults must match saveSettings. The custom BGM keys are read here but only
     * written by saveCustomBgmPrefs.
     */
    private void loadSettings() {
        ttsVolume    = prefs.getInt("tts_vol", 50);
        ttsPitch     = prefs.getFloat("tts_pitch", 1.0f);
        ttsRate      = prefs.getFloat("tts_rate", 1.0f);
        musicOn      = prefs.getBoolean("music_on", true);
        musicVolume  = prefs.getInt("music_vol", 100);
        soundVolume  = prefs.getInt("sound_vol", 100);
        vibrateOn    = prefs.getBoolean("vibrate_on", true);
        loadCustomBgmPrefs();
    }

    public void saveSettings() {
        try {
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("tts_vol", ttsVolume);
            e.putFloat("tts_pitch", ttsPitch);
            e.putFloat("tts_rate", ttsRate);
            e.putBoolean("music_on", musicOn);
            e.putInt("music_vol", musicVolume);
            e.putInt("sound_vol", soundVolume);
            e.putBoolean("vibrate_on", vibrateOn);
            // apply() writes in the background, so the values may not be on disk yet when this
            // returns.
            e.apply();
        } catch (Exception e) {}
    }

    // =====================================================================
    //   Music
    // =====================================================================

    private void initMusic() {
        try {
            musicPlayer = new MediaPlayer();

            // Returns null unless custom BGM is unlocked, a file is selected, and that file
            // exists. Otherwise the built-in asset is used.
            String customPath = getCurrentCustomBgmPath();
            if (customPath != null) {
                musicPlayer.setDataSource(customPath);
            } else {
                AssetFileDescriptor afd = getAssets().openFd("musicsfx/inbgm1.mp3");
                musicPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            }
            // Prepares and loops the player but does not start it. Callers start it only if
            // musicOn is true.
            musicPlayer.prepare(); musicPlayer.setLooping(true); applyMusicVolume();
        } catch (Exception e) { musicOn = false; }
    }


    // =====================================================================
    //   自定义音乐
    // =====================================================================

    private File customBgmDir() {
        File dir = new File(getFilesDir(), "custombgm");
        // Created on first use. The mkdirs result is not checked, so later exists() checks simply
        // fail if creation failed.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private String getCurrentCustomBgmPath() {
        if (!customBgmUnlocked) return null;
        if (customBgmCurrent == null || customBgmCurrent.isEmpty()) return null;
        File f = new File(customBgmDir(), customBgmCurrent);
        if (!f.exists()) return null;
        return f.getAbsolutePath();
    }

    private List<String> customBgmFiles() {
        List<String> list = new ArrayList<String>();
        if (customBgmList == null || customBgmList.isEmpty()) return list;
        // For example, "a.mp3, ,b.mp3" gives [a.mp3, b.mp3]. Blank entries are dropped, while
        // duplicates and order are kept.
        String[] parts = customBgmList.split(",");
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i].trim();
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    private void saveCustomBgmPrefs() {
        try {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("custom_bgm_unlocked", customBgmUnlocked);
            // Null is stored as "", which matches the defaults that loadCustomBgmPrefs reads back.
            e.putString("custom_bgm_current", customBgmCurrent != null ? customBgmCurrent : "");
            e.putString("custom_bgm_list", customBgmList != null ? customBgmList : "");
            e.putString("custom_ingame_list", customInGameList != null ? customInGameList : "");
            e.apply();
        } catch (Exception ex) {}
    }

    private void loadCustomBgmPrefs() {
        try {
            customBgmUnlocked = prefs.getBoolean("custom_bgm_unlocked", false);
            customBgmCurrent = prefs.getString("custom_bgm_current", "");
            customBgmList = prefs.getString("custom_bgm_list", "");
            customInGameList = prefs.getString("custom_ingame_list", "");
        } catch (Exception e) {}
    }

    public List<String> customInGameFiles() {
        List<String> list = new ArrayList<String>();
        if (customInGameList == null || customInGameList.isEmpty()) return list;
        String[] parts = customInGameList.split(",");
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i].trim();
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    /**
     * The name is resolved inside custombgm. Unlike getCurrentCustomBgmPath, this does not check
     * customBgmUnlocked.
     */
    public String getCustomInGameBgmPath(String assetName) {
        if (assetName == null || assetName.isEmpty()) return null;
        File f = new File(customBgmDir(), assetName);
        if (!f.exists()) return null;
        return f.getAbsolutePath();
    }

    private boolean isInGameSelected(String file) {
        List<String> list = customInGameFiles();
        for (int i = 0; i < list.size(); i++) {
            // Exact, case-sensitive match. The list is re-parsed on every call.
            if (list.get(i).equals(file)) return true;
        }
        return false;
    }

    private void restartMenuMusic() {
        try {
            if (musicPlayer != null) {
                try { musicPlayer.stop(); musicPlayer.release(); } catch (Exception ignored) {}
                musicPlayer = null;
            }
            initMusic();
            // The musicOn check also covers initMusic failing, since that clears musicOn while
            // leaving a player object in place.
            if (musicPlayer != null && musicOn) {
                applyMusicVolume();
                musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    private void initTimeMusic() {
        try {
            if (timeMusicPlayer != null) {
                timeMusicPlayer.stop();
                timeMusicPlayer.release();
                timeMusicPlayer = null;
            }
            AssetFileDescriptor afd = getAssets().openFd("musicsfx/inbgm2.mp3");
            timeMusicPlayer = new MediaPlayer();
            timeMusicPlayer.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
            timeMusicPlayer.prepare();
            timeMusicPlayer.setLooping(true);
            // When music is off, the player still runs at volume 0, so turning music back on
            // through applyMusicVolume makes it audible without a restart.
            float vol = musicOn ? musicVolume / 100f : 0f;
            if (vol > 1f) vol = 1f;
            timeMusicPlayer.setVolume(vol, vol);
            timeMusicPlayer.start();
        } catch (Exception e) {}
    }

    /** 播放游戏内音乐，播完后由 survivalManager 取下一首继续播放 */
    public void playSurvivalMusic(String bgmPath) {
        try {
            if (timeMusicPlayer != null) {
                timeMusicPlayer.stop();
                timeMusicPlayer.release();
                timeMusicPlayer = null;
            }
            timeMusicPlayer = new MediaPlayer();
            // 优先尝试自定义音乐，回退到预设 assets
            String customPath = getCustomInGameBgmPath(bgmPath);
            // The path is first tried as a file name in custombgm, then as an assets path.
            if (customPath != null) {
                timeMusicPlayer.setDataSource(customPath);
            } else {
                AssetFileDescriptor afd = getAssets().openFd(bgmPath);
                timeMusicPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            }
            timeMusicPlayer.prepare();
            float vol = musicOn ? musicVolume / 100f : 0f;
            timeMusicPlayer.setVolume(vol, vol);
            timeMusicPlayer.start();
            // Not looping. Each finished track chains to the next one through
            // SurvivalMusicCompletion.
            timeMusicPlayer.setOnCompletionListener(
                new SurvivalMusicCompletion());
        } catch (Exception e) {}
    }

    class SurvivalMusicCompletion implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mp) {
            // With no survivalManager, the chain ends and the finished player stays in
            // timeMusicPlayer until it is stopped or replaced. playSurvivalMusic releases that
            // player before creating the next one, so it is not released here.
            if (survivalManager != null) {
                String nextBgm = survivalManager.getNextBgm();
                playSurvivalMusic(nextBgm);
            }
        }
    }

    /** 播放指定 assets 路径的音乐，不循环 */
    public void playEndingMusic(String file) {
        try {
            if (timeMusicPlayer != null) {
                timeMusicPlayer.stop();
                timeMusicPlayer.release();
                timeMusicPlayer = null;
            }
            // Replacing timeMusicPlayer also ends any survival chain. This player has no
            // completion listener, so it stays held after it finishes until stopTimeMusic or
            // another play call.
            AssetFileDescriptor afd = getAssets().openFd(file);
            timeMusicPlayer = new MediaPlayer();
            timeMusicPlayer.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
            timeMusicPlayer.prepare();
            timeMusicPlayer.setLooping(false);
            float vol = musicOn ? musicVolume / 100f : 0f;
            if (vol > 1f) vol = 1f;
            timeMusicPlayer.setVolume(vol, vol);
            timeMusicPlayer.start();
        } catch (Exception e) {}
    }

    public void stopTimeMusic() {
        if (timeMusicPlayer != null) {
            try {
                timeMusicPlayer.stop();
                timeMusicPlayer.release();
                timeMusicPlayer = null;
            } catch (Exception e) {}
        }
    }

    private void applyMusicVolume() {
        if (musicPlayer != null) {
            try {
                // Music off mutes both players instead of pausing them.
                float vol = musicOn ? musicVolume / 100f : 0f;
                if (vol > 1f) vol = 1f;
                musicPlayer.setVolume(vol, vol);
            } catch (Exception e) {}
        }
        if (timeMusicPlayer != null) {
            try {
                float vol = musicOn ? musicVolume / 100f : 0f;
                timeMusicPlayer.setVolume(vol, vol);
            } catch (Exception e) {}
        }
    }

    // ===== sfxlo1：每轮播完后重新打乱顺序 =====
    private void resetSfxlo1Order() {
        sfxlo1PlayOrder.clear();
        for (int i = 0; i < sfxlo1List.length; i++) {
            sfxlo1PlayOrder.add(sfxlo1List[i]);
        }
        // 随机顺序（Fisher-Yates）
        for (int i = sfxlo1PlayOrder.size() - 1; i > 0; i--) {
            // j is in 0..i inclusive, which gives an unbiased shuffle. Each round plays every file
            // once, but the last file of one round can also open the next.
            int j = (int)(Math.random() * (i + 1));
            String tmp = sfxlo1PlayOrder.get(i);
            sfxlo1PlayOrder.set(i, sfxlo1PlayOrder.get(j));
            sfxlo1PlayOrder.set(j, tmp);
        }
        sfxlo1Index = 0;
    }

    private void playNextSfxlo1() {
        try {
            if (sfxlo1Player != null) {
                sfxlo1Player.stop();
                sfxlo1Player.release();
                sfxlo1Player = null;
            }
            // For example, with 3 files and index 3, the list is reshuffled and playback starts
            // again at index 0.
            if (sfxlo1PlayOrder.isEmpty() || sfxlo1Index >= sfxlo1PlayOrder.size()) {
                resetSfxlo1Order();
            }
            String name = sfxlo1PlayOrder.get(sfxlo1Index);
            sfxlo1Index++;
            AssetFileDescriptor afd = getAssets().openFd(name);
            sfxlo1Player = new MediaPlayer();
            sfxlo1Player.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
            sfxlo1Player.prepare();
            float vol = soundVolume / 100f;
            if (vol > 1f) vol = 1f;
            sfxlo1Player.setVolume(vol, vol);
            sfxlo1Player.start();
            sfxlo1Player.setOnCompletionListener(
                new SfxCompletion());
        } catch (Exception e) {}
    }
    class SfxCompletion implements MediaPlayer.OnCompletionListener {
        /**
         * The loop continues only while currentScreen is "menu". Otherwise the chain stops and the
         * finished player stays held until stopSfxlo1.
         */
        public void onCompletion(MediaPlayer mp) { if ("menu".equals(currentScreen)) playNextSfxlo1(); }
    }

    private void stopSfxlo1() {
        if (sfxlo1Player != null) {
            try { sfxlo1Player.stop(); sfxlo1Player.release(); } catch (Exception ignored) {}
            sfxlo1Player = null;
        }
    }

    // =====================================================================
    //   准备音效 — 播放完毕再回调（加载失败时立即回调）
    // =====================================================================
    public void playPrepareDaySound(final String asset, final Runnable onComplete) {
        try {
            // Releasing a previous player that has not finished means its onComplete never runs.
            if (prepareDayPlayer != null) {
                try { prepareDayPlayer.stop(); prepareDayPlayer.release(); } catch (Exception ignored) {}
                prepareDayPlayer = null;
            }
        } catch (Exception ignored) {}
        try {
            AssetFileDescriptor afd = getAssets().openFd(asset);
            prepareDayPlayer = new MediaPlayer();
            prepareDayPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            prepareDayPlayer.prepare();
            float vol = soundVolume / 100f;
            if (vol > 1f) vol = 1f;
            prepareDayPlayer.setVolume(vol, vol);
            // The listener is set before start(). onComplete runs exactly once, either here on
            // completion or in the catch when loading fails, so callers can rely on it to
            // continue.
            prepareDayPlayer.setOnCompletionListener(new PrepareDayCompletion(onComplete));
            prepareDayPlayer.start();
        } catch (Exception e) {
            if (onComplete != null) onComplete.run();
        }
    }
    class PrepareDayCompletion implements MediaPlayer.OnCompletionListener {
        private final Runnable onComplete;
        PrepareDayCompletion(Runnable r) { this.onComplete = r; }
        public void onCompletion(MediaPlayer mp) {
            // The field is cleared before running the callback, so onComplete can safely start
            // another prepare sound.
            mp.release();
            prepareDayPlayer = null;
            if (onComplete != null) onComplete.run();
        }
    }

    private void toggleMusic() {
        musicOn = !musicOn;
        // Turning music on restarts the menu track from the beginning, while timeMusicPlayer
        // resumes where it paused.
        if(musicOn && musicPlayer != null) {
            try {
                musicPlayer.seekTo(0);
                musicPlayer.start();
            } catch(Exception ignored) {}
        } else if(musicPlayer != null) {
            try { musicPlayer.pause(); } catch(Exception ignored) {}
        }
        if(timeMusicPlayer != null) {
            if(musicOn) {
                try { timeMusicPlayer.start(); } catch(Exception ignored) {}
            } else {
                try { timeMusicPlayer.pause(); } catch(Exception ignored) {}
            }
        }
        applyMusicVolume();
        saveSettings();
        playSound("buttonsfx/in6.mp3", false);
    }

    private void vibrate(long ms) {
        // Vibration is off during transitions and before the entry sound ends, matching when focus
        // sounds are muted.
        if(vibrateOn && vibrator != null && !isTransitioning && isEntrySoundDone) {
            try { vibrator.vibrate(ms); } catch(Exception ignored) {}
        }
    }

    private void clearScreen() {
        try {
            // The outgoing screen name and focused text are recorded before the views are cleared.
            // autoFocusKeep and applyFocusKeep use them to put focus back on the same text when
            // the same screen is rebuilt.
            prevScreenForFocus = currentScreen;
            prevFocusText = "";
            if(focusIndex >= 0 && focusIndex < focusItems.size()) {
                CharSequence cs = focusItems.get(focusIndex).getText();
                if(cs != null) prevFocusText = cs.toString();
            }

            mainLayout.removeAllViews();
            mainLayout.setGravity(Gravity.CENTER);
            focusItems.clear();
            focusIndex = 0;
            inEditMode = false;
            isDoubleTap = false;
            autoFocusKeepDone = false;
            explicitFocusSet = false;
        } catch (Exception ignored) {}
    }

    private void applyFocusKeep(int defaultIndex) {
        // 默认焦点
        focusIndex = defaultIndex;
        if(prevFocusText.isEmpty()) return;
        if(!prevScreenForFocus.equals(currentScreen)) return;

        for(int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            if(cs != null && prevFocusText.equals(cs.toString())) {
                focusIndex = i;
                break;
            }
        }
    }

    private TextView makeTitle(String text) {
        TextView title = new TextView(this);
        title.setText(text);
        title.setTextSize(32);
        title.setTextColor(Color.parseColor("#f5c842"));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        title.setPadding(0, 0, 0, 40);
        return title;
    }

    private TextView makeItem(String text) {
        TextView item = new TextView(this);
        item.setText(text);
        item.setTextSize(20);
        item.setTextColor(Color.parseColor("#dddddd"));
        item.setGravity(Gravity.CENTER);
        item.setBackgroundColor(Color.parseColor("#2a2a4a"));
        item.setPadding(40, 25, 40, 25);
        item.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, 0, 0, 12);
        item.setLayoutParams(p);
        // Only items and notices are added to focusItems. Titles and hints cannot take focus.
        focusItems.add(item);
        return item;
    }

    private TextView makeNotice(String text) {
        TextView notice = new TextView(this);
        notice.setText(text);
        notice.setTextSize(17);
        notice.setTextColor(Color.parseColor("#ffcc66"));
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(20, 20, 20, 20);
        notice.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        // Only notices containing this word get the tag that refreshMenuAnnounceRow searches for.
        // Other notices are never found or replaced by it.
        if(text != null && text.indexOf("公告") >= 0) notice.setTag(TAG_ANNOUNCE);
        focusItems.add(notice);
        return notice;
    }

    private TextView makeHint(String text) {
        TextView hint = new TextView(this);
        hint.setText(text);
        hint.setTextSize(16);
        hint.setTextColor(Color.parseColor("#666677"));
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 30, 0, 0);
        hint.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        return hint;
    }

    private void updateFocus() {
        try {
            autoFocusKeep();
            for(int i = 0; i < focusItems.size(); i++) {
                TextView t = focusItems.get(i);
                if(i == focusIndex) {
                    t.setBackgroundColor(Color.parseColor("#3a3a6a"));
                    t.setTextColor(Color.WHITE);

                    // Outside the game screen, focus changes also speak the item after 120 ms. In
                    // the game only the click and vibration happen. During edit mode, transitions
                    // or before the entry sound finishes, nothing plays.
                    if(!inEditMode && !currentScreen.equals("game") && !isTransitioning && isEntrySoundDone) {
                        isDoubleTap = false;
                        playSound("buttonsfx/inin2_audio.mp3", false);
                        vibrate(20);
                        String speakText = t.getText().toString();
                        t.postDelayed(new FocusSpeak(speakText), 120);
                    } else if(!inEditMode && currentScreen.equals("game") && !isTransitioning && isEntrySoundDone) {
                        playSound("buttonsfx/inin2_audio.mp3", false);
                        vibrate(20);
                    }
                } else {
                    t.setBackgroundColor(Color.parseColor("#2a2a4a"));
                    t.setTextColor(Color.parseColor("#dddddd"));
                }
            }
        } catch(Exception ignored) {}
    }

    /**
     * Runs at most once per screen build, because clearScreen resets the flag. It is skipped when
     * the screen set its own focus, as showNewGame does.
     */
    private void autoFocusKeep() {
        if(autoFocusKeepDone) return;
        autoFocusKeepDone = true;
        if(explicitFocusSet) return;
        if(prevFocusText.isEmpty()) return;
        if(!prevScreenForFocus.equals(currentScreen)) return;
        for(int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            if(cs != null && prevFocusText.equals(cs.toString())) {
                focusIndex = i;
                break;
            }
        }
    }

    private void updateSettingItem(int index, String value) {
        try {
            // Only the upper bound is checked. A negative index throws, and the exception is
            // swallowed.
            if(index < focusItems.size()) focusItems.get(index).setText(value);
        } catch(Exception ignored) {}
    }

    // ========== 主菜单 ==========
    private void showMenu() {
        // The menu is not built until the entry sound has finished.
        if(!isEntrySoundDone) return;

        if(musicPlayer != null && musicOn) {
            try {
                if(!musicPlayer.isPlaying()) {
                    applyMusicVolume();
                    musicPlayer.start();
                }
            } catch(Exception e) {
                // If starting throws, the player is discarded, rebuilt once through initMusic and
                // started again.
                try { musicPlayer.release(); } catch(Exception ignored) {}
                musicPlayer = null;
                initMusic();
                if(musicPlayer != null && musicOn) {
                    try { applyMusicVolume(); musicPlayer.start(); } catch(Exception ignored) {}
                }
            }
        }

        resetSfxlo1Order();
        playNextSfxlo1();

        clearScreen();
        currentScreen = "menu";
        mainLayout.addView(makeTitle("60秒避难所"));

        // 全局公告：有内容就显示一行，没有就不占行
        if(serverAnnounce != null && !serverAnnounce.isEmpty()) {
            mainLayout.addView(makeNotice("📢 公告：" + serverAnnounce));
        }

        mainLayout.addView(makeItem("个人信息"));
        mainLayout.addView(makeItem("继续游戏"));
        mainLayout.addView(makeItem("新游戏"));
        mainLayout.addView(makeItem("商贩"));
        mainLayout.addView(makeItem("排行榜"));
        mainLayout.addView(makeItem("好友"));
        mainLayout.addView(makeItem("赛事"));
        mainLayout.addView(makeItem("关于"));
        mainLayout.addView(makeItem("手势说明"));
        mainLayout.addView(makeItem("设置"));
        mainLayout.addView(makeHint("左右切换 · 双击确定 · 上滑返回"));

        // 返回菜单：优先按保存的焦点文字重新定位（焦点项数量会随公告增删而变，索引会错位）
        int restored = menuIndexOfText(savedMenuFocusText);
        if(restored < 0) restored = savedFocusIndex;
        if(restored < 0) restored = 0;
        if(restored >= focusItems.size()) restored = focusItems.size() - 1;
        focusIndex = restored;
        updateFocus();

        // 进入菜单：拉一次公告
        fetchAnnounce();
    }

    /** 在焦点项里按文字找索引；没有返回 -1 */
    private int menuIndexOfText(String txt) {
        // Null or empty text never matches and gives -1, so showMenu falls back to
        // savedFocusIndex.
        if(txt == null || txt.isEmpty()) return -1;
        for(int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            if(cs != null && txt.equals(cs.toString())) return i;
        }
        // 回退：按包含关系再找一次
        for(int i = 0; i < focusItems.size(); i++) {
            CharSequence cs = focusItems.get(i).getText();
            if(cs != null && cs.toString().indexOf(txt) >= 0) return i;
        }
        return -1;
    }

    /** 刷新公告行：拉到就更新/插入在最前，拉不到就移除。不重建整页，避免焦点错乱。 */
    private void refreshMenuAnnounceRow() {
        try {
            if(!"menu".equals(currentScreen)) return;

            // 找到旧公告行
            int oldIdx = -1;
            TextView oldView = null;
            for(int i = 0; i < focusItems.size(); i++) {
                Object tag = focusItems.get(i).getTag();
                if(TAG_ANNOUNCE.equals(tag)) { oldIdx = i; oldView = focusItems.get(i); break; }
            }

            boolean haveNew = (serverAnnounce != null && !serverAnnounce.isEmpty());
            if(haveNew) {
                String newText = "📢 公告：" + serverAnnounce;
                if(oldView != null) {
                    // 内容没变就不动，减少不必要重绘
                    if(!newText.equals(oldView.getText().toString())) oldView.setText(newText);
                } else {
                    // 没有旧行，新建插到标题下第一个位置
                    TextView notice = new TextView(this);
                    notice.setText(newText);
                    notice.setTextSize(17);
                    notice.setTextColor(Color.parseColor("#ffcc66"));
                    notice.setGravity(Gravity.CENTER);
                    notice.setPadding(20, 20, 20, 20);
                    notice.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
                    notice.setTag(TAG_ANNOUNCE);
                    // mainLayout holds the title at child 0 but focusItems does not hold it, so
                    // the view goes at 1 while the list entry goes at 0.
                    int pos = focusItems.size() > 0 ? 1 : 0;
                    // 插到 focusItems 最前面（标题不在 focusItems 里，所以插 index=0）
                    focusItems.add(0, notice);
                    // 实际 View 也要插到正确位置（标题之后）
                    mainLayout.addView(notice, pos);
                    // 当前焦点索引整体后移
                    if(focusIndex >= 0) focusIndex++;
                    restoreFocusSilently();
                }
            } else {
                // 没有新公告，移除旧行
                if(oldView != null && oldIdx >= 0) {
                    focusItems.remove(oldIdx);
                    mainLayout.removeView(oldView);
                    // Only items after the removed row shift up. If the row itself had focus, the
                    // index stays and lands on the item that followed it.
                    if(focusIndex > oldIdx) focusIndex--;
                    if(focusIndex >= focusItems.size()) focusIndex = focusItems.size() - 1;
                    if(focusIndex < 0) focusIndex = 0;
                    restoreFocusSilently();
                }
            }
        } catch(Exception ignored) {}
    }

    /** 公告插入/移除后重画焦点高亮，不重新读当前项 */
    private void restoreFocusSilently() {
        // Only the focused item gets its highlight drawn, and nothing is played or spoken. The
        // saved index and text are updated so a later showMenu returns to this item.
        try {
            if(focusItems.isEmpty()) { focusIndex = 0; return; }
            if(focusIndex < 0) focusIndex = 0;
            if(focusIndex >= focusItems.size()) focusIndex = focusItems.size() - 1;
            for(int i = 0; i < focusItems.size(); i++) {
                TextView t = focusItems.get(i);
                if(i == focusIndex) {
                    t.setBackgroundColor(Color.parseColor("#3a3a6a"));
                    t.setTextColor(Color.WHITE);
                }
            }
            // 同步更新保存的焦点位置和文字
            savedFocusIndex = focusIndex;
            if(focusIndex >= 0 && focusIndex < focusItems.size()) {
                CharSequence cs = focusItems.get(focusIndex).getText();
                savedMenuFocusText = cs == null ? "" : cs.toString();
            }
        } catch(Exception ignored) {}
    }

    // ========== 新游戏 ==========
    private void showNewGame() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "newgame";
        mainLayout.addView(makeTitle("新游戏"));
        mainLayout.addView(makeItem("人物：" + displayNameOf(persons[personIndex])));
        mainLayout.addView(makeItem("难度：" + difficulties[difficultyIndex]));
        mainLayout.addView(makeItem("背包空间：" + backpackSpaceOption));
        mainLayout.addView(makeItem("刷新密度：" + refreshDensity));
        int preItemCount = preGameSelectedCount();
        mainLayout.addView(makeItem("带入道具（已选 " + preItemCount + " 件）"));
        mainLayout.addView(makeItem("开始游戏"));
        mainLayout.addView(makeHint("上滑返回 · 双击切换选项"));
        playSound("buttonsfx/in1.mp3", true);
        // The screen sets its focus itself and marks it, so autoFocusKeep leaves it on the first
        // item.
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    // ========== 手势说明 ==========
    private void showGestures() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "gestures";
        mainLayout.addView(makeTitle("手势说明"));
        mainLayout.addView(makeItem("左滑 · 上一个选项"));
        mainLayout.addView(makeItem("右滑 · 下一个选项"));
        mainLayout.addView(makeItem("上滑 · 返回上级菜单"));
        mainLayout.addView(makeItem("下滑 · 重复朗读当前"));
        mainLayout.addView(makeItem("双击 · 确认执行"));
        mainLayout.addView(makeItem("长按 · 复制焦点文本"));
        mainLayout.addView(makeHint("上滑返回主菜单"));
        playSound("buttonsfx/in5.mp3", true);
        // The first focus draw is delayed 200 ms, after the intro sound has started. autoFocusKeep
        // may still move focus to the previously focused text.
        mainHandler.postDelayed(new FocusRefresh(), 200);
    }

    // ========== 准备阶段专用音效（播放完毕回调）==========

    /** 播放指定音效，播放完毕后执行 onComplete */
    public void playPrepareGghSound(String fileName, Runnable onComplete) {
        try {
            // A player already running is stopped and released here, not through
            // PrepareGghCompletion, so its onComplete is dropped.
            if(prepareGghPlayer != null) {
                try { prepareGghPlayer.stop(); prepareGghPlayer.release(); } catch(Exception ignored) {}
                prepareGghPlayer = null;
            }
        } catch(Exception ignored) {}
        try {
            android.content.res.AssetFileDescriptor afd = getAssets().openFd(fileName);
            prepareGghPlayer = new MediaPlayer();
            prepareGghPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            prepareGghPlayer.prepare();
            // soundVolume 100 maps to 1.0 and 50 to 0.5. Values above 100 are capped at 1.
            float vol = soundVolume / 100f;
            if(vol > 1f) vol = 1f;
            prepareGghPlayer.setVolume(vol, vol);
            prepareGghPlayer.setOnCompletionListener(new PrepareGghCompletion(onComplete));
            prepareGghPlayer.start();
        } catch(Exception e) {
            // Any failure still runs onComplete, so the caller's chain of steps goes on without
            // the sound.
            if(onComplete != null) onComplete.run();
        }
    }

    class PrepareGghCompletion implements MediaPlayer.OnCompletionListener {
        private final Runnable onComplete;
        PrepareGghCompletion(Runnable r) { onComplete = r; }
        @Override public void onCompletion(MediaPlayer mp) {
            // The field is cleared before the callback runs, so the callback can start the next
            // sound without this player being released twice.
            mp.release();
            prepareGghPlayer = null;
            if(onComplete != null) onComplete.run();
        }
    }

    /** 播放指定音效，播放完毕后执行 onComplete */
    public void playPrepareCoughSound(String fileName, Runnable onComplete) {
        try {
            // A player already running is stopped and released here, not through
            // PrepareCoughCompletion, so its onComplete is dropped.
            if(prepareCoughPlayer != null) {
                try { prepareCoughPlayer.stop(); prepareCoughPlayer.release(); } catch(Exception ignored) {}
                prepareCoughPlayer = null;
            }
        } catch(Exception ignored) {}
        try {
            android.content.res.AssetFileDescriptor afd = getAssets().openFd(fileName);
            prepareCoughPlayer = new MediaPlayer();
            prepareCoughPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            prepareCoughPlayer.prepare();
            float vol = soundVolume / 100f;
            if(vol > 1f) vol = 1f;
            prepareCoughPlayer.setVolume(vol, vol);
            prepareCoughPlayer.setOnCompletionListener(new PrepareCoughCompletion(onComplete));
            prepareCoughPlayer.start();
        } catch(Exception e) {
            // Any failure still runs onComplete, so the caller's chain of steps goes on without
            // the sound.
            if(onComplete != null) onComplete.run();
        }
    }

    class PrepareCoughCompletion implements MediaPlayer.OnCompletionListener {
        private final Runnable onComplete;
        PrepareCoughCompletion(Runnable r) { onComplete = r; }
        @Override public void onCompletion(MediaPlayer mp) {
            // The field is cleared before the callback runs, so the callback can start the next
            // sound without this player being released twice.
            mp.release();
            prepareCoughPlayer = null;
            if(onComplete != null) onComplete.run();
        }
    }

    /** 渐弱淡出音乐，传入 null 时直接返回 */
    private void fadeOutMusic(MediaPlayer player, int fadeMs) {
        if(player == null) return;
        // This blocks vibration and focus sounds and speech for the length of the fade. This
        // method clears it only if posting throws.
        isTransitioning = true;
        try {
            final int steps = 20;
            final long stepMs = fadeMs / steps;
            final float stepVol = 1.0f / steps;
            // Every step starts from full volume and drops by stepVol: with fadeMs 1000 there are
            // 20 steps 50 ms apart, each 0.05 lower, and the last one pauses. The integer division
            // makes any fadeMs under 20 post all steps with no delay.
            for(int i = 0; i < steps; i++) {
                mainHandler.postDelayed(new FadeStep(1.0f, stepVol, i, player, steps), stepMs * (i + 1));
            }
        } catch(Exception e) { isTransitioning = false; }
    }

    class FadeStep implements Runnable {
        private final float startVol;
        private final float stepVol;
        private final int step;
        private final MediaPlayer player;
        private final int steps;
        FadeStep(float startVol, float stepVol, int step, MediaPlayer player, int steps) {
            this.startVol = startVol; this.stepVol = stepVol; this.step = step; this.player = player; this.steps = steps;
        }
        @Override public void run() {
            try {
                // Step 19 gives 1 - 20 * 0.05, which float rounding can push just below 0, hence
                // the clamp.
                float vol = 1.0f - (step + 1) * stepVol;
                if(vol < 0) vol = 0;
                player.setVolume(vol, vol);
                if(step == steps - 1) player.pause();
            } catch(Exception ignored) {}
        }
    }

    /** 聚焦切换时延迟朗读（在 updateFocus 的 postDelayed 里定时） */
    class FocusSpeak implements Runnable {
        private final String text;
        FocusSpeak(String t) { text = t; }
        @Override public void run() {
            // 双击、过场中、入场音未完或公告锁定时不朗读
            if(!isDoubleTap && !isTransitioning && isEntrySoundDone && !isNoticeLocked()) {
                speakNormal(text);
            }
        }
    }

    /** 焦点延迟刷新（在 showGestures 里使用） */
    class FocusRefresh implements Runnable {
        @Override public void run() { updateFocus(); }
    }

    /**
     * Created on first use and reused for the rest of the activity.
     */
    private SaveManager sm() {
        if (saveManager == null) saveManager = SaveManager.get(this);
        return saveManager;
    }
    /**
     * Created on first use and reused for the rest of the activity.
     */
    private AccountManager am() {
        if (accountManager == null) accountManager = AccountManager.get(this);
        return accountManager;
    }
    private boolean loginAgreed = false;
    private boolean regAgreed = false;
    private boolean inputKeyboardActive = false;

    // ---------- 设置页（语音、背景音乐、振动反馈） ----------
    private void showSettings() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen(); currentScreen = "settings";
        mainLayout.addView(makeTitle("设置"));
        // 语音音量
        mainLayout.addView(makeItem("语音音量: " + ttsVolume + "%"));
        // 语音语调
        mainLayout.addView(makeItem("语音语调: " + String.format("%.1f", ttsPitch)));
        // 语音语速
        mainLayout.addView(makeItem("语音语速: " + String.format("%.1f", ttsRate)));
        // 背景音乐开关
        mainLayout.addView(makeItem("背景音乐: " + (musicOn?"开":"关")));
        // 背景音乐音量
        mainLayout.addView(makeItem("音乐音量: " + musicVolume + "%"));
        // 音效总音量
        mainLayout.addView(makeItem("音效音量: " + soundVolume + "%"));
        // 振动反馈
        mainLayout.addView(makeItem("振动反馈: " + (vibrateOn?"开":"关")));
        // 退出游戏/返回
        mainLayout.addView(makeItem(settingsFromLogin ? "返回" : "退出游戏"));
        mainLayout.addView(makeHint("双击进入调节 · 左右调值 · 双击确认"));
        // Resets double-tap state so a tap left over from the previous screen is not applied to
        // the first setting.
        isDoubleTap = false;
        playSound("buttonsfx/in4.mp3", true);
        // Focus is set 200 ms later. Unlike the other screens, focusIndex and explicitFocusSet are
        // left as they were.
        mainHandler.postDelayed(() -> updateFocus(), 200);
    }

    // ================= 进入游戏 =================

    // 进入游戏时根据登录状态决定跳转
    private void entryAfterLaunch() {
        try {
            // Being logged in is not enough; a non-null, non-empty user name is also required. Any
            // exception while checking falls back to the login entry.
            if (sm().isLoggedIn() && sm().getUserName() != null && !sm().getUserName().isEmpty()) {
                showMenu();
            } else {
                showLoginScreen();
            }
        } catch (Exception e) {
            showLoginScreen();
        }
    }

    private void openInputDialog(String type, String title, String initialValue) {
        try {
            // Saved before currentScreen is overwritten with "input" below, so this still holds
            // the page the dialog was opened from.
            inputReturnScreen = currentScreen;
            pendingInputType = type;
            clearScreen(); currentScreen = "input";
            mainLayout.setGravity(Gravity.CENTER);
            mainLayout.addView(makeTitle(title));
            inputBox = new EditText(this);
            inputBox.setTextSize(20); inputBox.setTextColor(Color.parseColor("#dddddd"));
            inputBox.setHintTextColor(Color.parseColor("#666677"));
            inputBox.setBackgroundColor(Color.parseColor("#2a2a4a"));
            inputBox.setPadding(30, 25, 30, 25);
            // 普通文本输入
            inputBox.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
            if (initialValue != null) inputBox.setText(initialValue);
            inputBox.setContentDescription(title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 20); inputBox.setLayoutParams(lp);
            // 使输入框可获得焦点以响应方向滑动
            inputBox.setFocusable(true);
            inputBox.setFocusableInTouchMode(true);
            mainLayout.addView(inputBox);
            // 确定按钮
            mainLayout.addView(makeItem("确定"));
            // 取消按钮
            mainLayout.addView(makeItem("取消"));
            // The hint names three focus items: the input box, 确定 and 取消.
            mainLayout.addView(makeHint("输入框、确定、取消三个焦点，双击确定提交，上滑取消"));
            // 注入输入框到焦点列表第一个位置
            focusItems.add(0, inputBox);
            focusIndex = 0;
            explicitFocusSet = true;
            // The keyboard stays down until the user double-taps the box; this flag tracks that
            // state.
            inputKeyboardActive = false;
            updateFocus();
            String current = currentInputText();
            // currentInputText trims, so an initial value of only spaces is announced as empty.
            speakNormal(title + "，输入框当前内容：" + (current.isEmpty() ? "为空" : current) + "。双击输入框开始打字，右滑到确定提交，上滑取消");
        } catch(Exception e) { speakNormal("打开输入失败"); }
    }

    private void closeInputDialog() {
        inputKeyboardActive = false;
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && inputBox != null) imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
        } catch (Exception e) {}
        // Cleared only after hiding the keyboard, which needs the box's window token; from here on
        // currentInputText returns "".
        inputBox = null;
    }

    // 输入完成后根据输入来源返回对应页面
    private void returnToInputSource() {
        String inputType = pendingInputType;
        String returnPage = inputReturnScreen;
        // The input type is checked before the return page, so a role rename ("rename:<i>")
        // goes back to the rename list; the nickname password step goes back to the profile.
        if (inputType != null && inputType.startsWith("rename:")) {
            showRenameSelect();
        } else if ("login".equals(returnPage)) {
            showLoginScreen();
        } else if ("register".equals(returnPage)) {
            showRegisterScreen();
        } else if ("profile".equals(returnPage) || "rename_account_pwd".equals(inputType)) {
            showProfileAndRefresh();
        } else if ("exchange".equals(returnPage)) {
            showExchangeScreen();
        } else if ("menu".equals(returnPage)) {
            showMenu();
        } else if ("trader".equals(returnPage)) {
            showTrader();
        } else if ("friendadd".equals(returnPage)) {
            showFriendAdd();
        } else {
            // A null or unlisted return page falls back to the main menu.
            showMenu();
        }
    }

    private void openSoftKeyboard() {
        try {
            if (inputBox == null) return;
            // 确保输入框可获得焦点
            inputBox.setFocusable(true);
            inputBox.setFocusableInTouchMode(true);
            inputBox.requestFocus();
            // Moves the cursor to the end so typing appends to the existing text.
            inputBox.setSelection(inputBox.getText().length());
            // 使用 InputMethodManager 唤起软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(inputBox, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {}
    }

    private void hideSoftKeyboard() {
        try {
            if (inputBox == null) return;
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
            // Focus is cleared after the keyboard is hidden.
            inputBox.clearFocus();
        } catch (Exception e) {}
    }

    private String currentInputText() {
        if (inputBox == null) return "";
        return inputBox.getText().toString().trim();
    }

    // ---------- 登录/注册屏幕 ----------

    // 登录入口：双击进入登录界面
    private void showLoginScreen() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen(); currentScreen = "loginentry";
        mainLayout.addView(makeTitle("60秒避难所"));
        mainLayout.addView(makeItem("登录"));
        mainLayout.addView(makeItem("注册"));
        mainLayout.addView(makeItem("查看隐私政策"));
        mainLayout.addView(makeItem("设置"));
        // Shows the number of registered accounts against a fixed limit of 2, for example "1 / 2".
        mainLayout.addView(makeHint("双击进入 · 已注册账号 " + sm().getAccountNames().size() + " / " + 2));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    private void showLoginForm() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen(); currentScreen = "login";
        mainLayout.addView(makeTitle("登录"));
        // loginName and loginPwd must be non-null before this runs; the fields start as null.
        mainLayout.addView(makeItem("输入用户名：" + (loginName.isEmpty() ? "未填写" : loginName)));
        mainLayout.addView(makeItem("输入密码：" + (loginPwd.isEmpty() ? "未填写" : "已填写")));
        mainLayout.addView(makeItem("是否同意隐私政策？" + (loginAgreed ? "已同意" : "未同意")));
        mainLayout.addView(makeItem("查看隐私政策"));
        mainLayout.addView(makeItem("登录"));
        mainLayout.addView(makeHint("双击填写或切换 · 上滑返回"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    // ---------- 注册屏 ----------

    private void showRegisterScreen() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen(); currentScreen = "register";
        mainLayout.addView(makeTitle("注册"));
        // regName, regPwd and regPwd2 must be non-null before this runs; the fields start as null.
        mainLayout.addView(makeItem("输入用户名：" + (regName.isEmpty() ? "未填写" : regName)));
        mainLayout.addView(makeItem("输入密码：" + (regPwd.isEmpty() ? "未填写" : "已填写")));
        mainLayout.addView(makeItem("确认密码：" + (regPwd2.isEmpty() ? "未填写" : "已填写")));
        mainLayout.addView(makeItem("是否同意隐私政策？" + (regAgreed ? "已同意" : "未同意")));
        mainLayout.addView(makeItem("查看隐私政策"));
        mainLayout.addView(makeItem("注册"));
        mainLayout.addView(makeHint("双击填写或切换 · 上滑返回"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    // ---------- 隐私政策屏 ----------

    private void showPrivacyScreen() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen(); currentScreen = "privacy";
        mainLayout.addView(makeTitle("隐私政策"));
        try {
            String[] lines = am().getPrivacyLines();
            for (int i = 0; i < lines.length; i++) {
                TextView tv = new TextView(this);
                tv.setText(lines[i]);
                tv.setTextSize(16);
                tv.setTextColor(Color.parseColor("#cccccc"));
                tv.setPadding(10, 12, 10, 12);
                tv.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
                // Each line is its own focus item, so swiping reads the policy one line at a time.
                focusItems.add(tv);
                mainLayout.addView(tv);
            }
        } catch (Exception e) {
            // If reading fails partway through, the lines already added stay on screen above this
            // message.
            mainLayout.addView(makeItem("隐私政策读取失败"));
        }
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
        speakNormal("隐私政策，上滑返回");
    }

    // ---------- 新手教程屏（三章节） ----------

    private void showTutorialScreen() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen(); currentScreen = "tutorial"; tutorialInChapter = false;
        mainLayout.addView(makeTitle("新手教程"));
        mainLayout.addView(makeItem("第一章：基础功能认识"));
        mainLayout.addView(makeItem("第二章：拾荒教学"));
        mainLayout.addView(makeItem("第三章：生存技巧"));
        mainLayout.addView(makeHint("双击进入章节 · 上滑返回"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
        speakNormal("新手教程，共三章，双击进入章节，上滑返回");
    }

    private void showTutorialChapter(int chapterIdx) {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen(); currentScreen = "tutorial"; tutorialInChapter = true;
        tutorialChapterIndex = chapterIdx;
        String[] chapterTitles = {"第一章：基础功能认识", "第二章：拾荒教学", "第三章：生存技巧"};
        // chapterIdx must be 0 to 2. Any other value throws here, outside the try block.
        mainLayout.addView(makeTitle(chapterTitles[chapterIdx]));
        try {
            String[] chapters = am().getTutorialChapters();
            // If fewer chapters are loaded than chapterIdx needs, the page shows only its title.
            String[] lines = chapterIdx < chapters.length ? chapters[chapterIdx].split("\n") : new String[]{};
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                // Blank lines are skipped so focus never stops on an empty item.
                if (line.isEmpty()) continue;
                TextView tv = new TextView(this);
                tv.setText(line);
                tv.setTextSize(16);
                tv.setTextColor(Color.parseColor("#cccccc"));
                tv.setPadding(10, 12, 10, 12);
                tv.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
                focusItems.add(tv);
                mainLayout.addView(tv);
            }
        } catch (Exception e) {
            mainLayout.addView(makeItem("新手教程读取失败"));
        }
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
        speakNormal(chapterTitles[chapterIdx] + "，上滑返回章节列表");
    }

    // ---------- 关于屏 ----------

    private void showAboutScreen() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen(); currentScreen = "about";
        mainLayout.addView(makeTitle("关于"));
        mainLayout.addView(makeItem("版本 1.8.1（内测）"));
        mainLayout.addView(makeItem("开发者：示例开发者"));
        mainLayout.addView(makeItem("Q群 123456789"));
        mainLayout.addView(makeItem("新手教程"));
        mainLayout.addView(makeItem("下载最新版本"));
        mainLayout.addView(makeItem("输入兑换码"));
        mainLayout.addView(makeHint("双击执行 · 上滑返回主菜单"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    // 打开下载页面，依次尝试多种方式，最后把地址复制到剪贴板
    private void openDownloadPage() {
        vibrate(30);
        Uri uri = Uri.parse("http://203.0.113.61/");
        // 优先使用 VIEW Intent
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets the browser start as its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity throws when no app can handle the intent; each attempt returns on
            // success and falls through to the next on failure.
            startActivity(intent);
            speakNormal("已打开下载页面，版本一点八点一");
            return;
        } catch (Exception e1) {}
        // 尝试使用 chooser
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Sets an explicit MIME type. A browser that matches only on the URI may accept this
            // or the next attempt even if the first failed.
            intent.setDataAndType(uri, "text/html");
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, "选择浏览器打开下载页"));
            speakNormal("请选择浏览器打开下载页面");
            return;
        } catch (Exception e2) {}
        // 再次尝试 chooser，不指定 MIME 类型
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Same as the first attempt but wrapped in a chooser.
            startActivity(Intent.createChooser(intent, "选择浏览器打开下载页"));
            speakNormal("请选择浏览器打开下载页面");
            return;
        } catch (Exception e3) {}
        // 最后手段：复制到剪贴板
        try {
            // If the clipboard service is unavailable, the failure is caught and the address is
            // spoken and shown instead.
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("下载地址", "http://203.0.113.61/"));
            speakNormal("没有可用浏览器，下载地址已复制，请粘贴到浏览器打开");
            Toast.makeText(this, "下载地址已复制：http://203.0.113.61/", Toast.LENGTH_LONG).show();
        } catch (Exception e4) {
            speakNormal("没有可用浏览器，请手动访问 203点0点113点61");
            Toast.makeText(this, "http://203.0.113.61/", Toast.LENGTH_LONG).show();
        }
    }
    private boolean netBusy = false;

    // 公告：成功拉取一次后不再拉取
    private boolean announceFetched = false;
    private boolean announceFetching = false;

    // 个人信息页：服务器刷新进行中标记
    private boolean profileRefreshOnce = false;

    // 同步称号/币数失败时退避重试（最多 3 次）
    class PushCoinsRetry implements NetManager.Callback {
        private final int retryCount;

        PushCoinsRetry(int retryCount) {
            this.retryCount = retryCount;
        }

        @Override
        public void onResult(boolean ok, JSONObject data, String error)
        {
            if (ok) return;
            if (retryCount >= 3) return;
            mainLayout.postDelayed(new DelayedPush(retryCount), 1500L * (retryCount + 1));
        }

        class DelayedPush implements Runnable {
            private final int retryCount;

            DelayedPush(int retryCount) {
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
    class UserInfoCallback implements NetManager.Callback {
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
    class AnnounceCallback implements NetManager.Callback {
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
                new PushCoinsRetry(retryCount)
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
            long remain = MANUAL_UPLOAD_COOLDOWN_MS - delta;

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

        nm.report(buildLocalRecord(), new RecordUploadResult(manual));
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
        nm.userInfo(new UserInfoCallback());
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
        nm.announce(new AnnounceCallback());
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
        nm().redeem(code.trim(), new ExchangeResult());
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

        nm().redeem(code, new ExchangeCallback());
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

    private boolean explicitFocusSet = false;

    private void showEventSurv() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "eventsurv";
        mainLayout.addView(makeTitle("生存赛"));
        mainLayout.addView(makeItem("生存杯：" + sm().getCups("surv")));
        mainLayout.addView(makeItem("人机对战"));
        mainLayout.addView(makeItem("约战好友"));
        mainLayout.addView(makeHint("双击进入 · 上滑返回赛事"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    private void showEventLootCfg() {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "eventcfg";
        mainLayout.addView(makeTitle("拾荒赛 · 人机配置"));
        mainLayout.addView(makeItem("背包空间：" + eventBagOption));
        mainLayout.addView(makeItem("刷新密度：" + eventDensityOption));
        mainLayout.addView(makeItem("开始对战"));
        mainLayout.addView(makeHint("双击修改配置 · 选开始对战开打 · 上滑返回"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    /** 按名称查找游戏难度索引，找不到时返回 0 */
    private int aiDifficultyToGameIndex(String name) {
        for (int i = 0; i < difficulties.length; i++) {
            if (difficulties[i].equals(name)) return i;
        }
        return 0;
    }

    private int aiDiffToGameIndex() {
        if (aiDiffIndex == 1) return aiDifficultyToGameIndex("胖子");
        if (aiDiffIndex == 2) return aiDifficultyToGameIndex("沙皇炸弹");
        return aiDifficultyToGameIndex("小男孩");
    }

    private String aiDiffGameName() {
        if (aiDiffIndex == 1) return "胖子";
        if (aiDiffIndex == 2) return "沙皇炸弹";
        return "小男孩";
    }

    private void showEventDifficulty(boolean isLoot) {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "eventdiff";
        mainLayout.addView(makeTitle(isLoot ? "拾荒赛 · 选择难度" : "生存赛 · 选择难度"));
        mainLayout.addView(makeItem(aiDiffLabel(0)));
        mainLayout.addView(makeItem(aiDiffLabel(1)));
        mainLayout.addView(makeItem(aiDiffLabel(2)));
        mainLayout.addView(makeHint("双击选择难度并开始 · 上滑返回赛事"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    /**
     * idx must be 0..2 and must be a valid index into aiDiffs.
     */
    private String aiDiffLabel(int idx) {
        String desc = idx == 0 ? "对手较弱，偶尔爆发"
                : idx == 1 ? "对手较强" : "对手极强，也可能翻车";
        return aiDiffs[idx] + "（" + desc + "）";
    }

    private String duelDiffName(int idx) {
        if (idx == 1) return "胖子";
        if (idx == 2) return "沙皇炸弹";
        return "小男孩";
    }

    private String duelDiffLabel(int idx) {
        String desc = idx == 0 ? "地图最小，最简单"
                : idx == 1 ? "地图中档，中等" : "地图最大，最难";
        return duelDiffName(idx) + "（" + desc + "）";
    }

    /** 模拟人机生存天数：正态分布，小概率爆发，结果限制在 1..80 */
    private int simulateAiDays(int diffIdx) {
        double mean;
        double sd;
        double burstChance;
        if (diffIdx == 0) {
            mean = 6;
            sd = 5;
            burstChance = 0.06;
        } else if (diffIdx == 1) {
            mean = 14;
            sd = 9;
            burstChance = 0.1;
        } else {
            mean = 28;
            sd = 14;
            burstChance = 0.18;
        }
        Random random = new Random();
        int days;
        // A burst ignores mean and sd and gives 40..79 days.
        if (random.nextDouble() < burstChance) {
            days = random.nextInt(40) + 40;
        } else {
            days = (int) Math.round(mean + random.nextGaussian() * sd);
        }
        // Low Gaussian draws are clamped to 1. For example, difficulty 0 with a draw of -2 gives 6
        // - 10 = -4, which becomes 1.
        if (days < 1) days = 1;
        return days > 80 ? 80 : days;
    }

    /** 模拟人机拾荒数量：按背包空间和刷新密度缩放，结果不超过对应上限 */
    private int simulateAiLoot(int diffIdx) {
        double mean;
        double sd;
        if (diffIdx == 0) {
            mean = 10;
            sd = 5;
        } else if (diffIdx == 1) {
            mean = 18;
            sd = 8;
        } else {
            mean = 26;
            sd = 10;
        }
        // Each bag or density step away from 3 scales loot by 12% or 15%. For example, bag 5 and
        // density 4 give 1 + 0.24 + 0.15 = 1.39.
        double scale = (eventBagOption - 3) * 0.12 + 1.0 + (eventDensityOption - 3) * 0.15;
        Random random = new Random();
        int loot = (int) Math.round(mean * scale + random.nextGaussian() * (sd * scale));
        // In 8% of runs the Gaussian result is replaced by a burst of 30..49 times the scale.
        if (random.nextDouble() < 0.08) {
            loot = (int) Math.round((random.nextInt(20) + 30) * scale);
        }
        if (loot < 0) loot = 0;
        // The cap grows by 10 per step from 3. For example, bag 5 and density 4 give 20 + 60 + 10
        // = 90.
        int cap = (eventBagOption - 3) * 10 + 60 + (eventDensityOption - 3) * 10;
        return loot > cap ? cap : loot;
    }

    private void startAiMatch(boolean eventIsLoot) {
        eventMode = true;
        // The parameter shadows the field, so this.eventIsLoot is needed to store it.
        this.eventIsLoot = eventIsLoot;
        // Set before the game starts so the match uses the difficulty chosen for the AI.
        difficultyIndex = aiDiffToGameIndex();
        if (eventIsLoot) {
            // Loot matches copy the event bag size into both the limit and the option.
            maxBackpackSize = backpackSpaceOption = eventBagOption;
            refreshDensity = eventDensityOption;
            speakImportant("人机对战，" + aiDiffs[aiDiffIndex] + "难度。背包空间" + eventBagOption
                    + "，刷新密度" + eventDensityOption + "。开始你的拾荒！");
            startGame();
        } else {
            speakImportant("人机对战，" + aiDiffs[aiDiffIndex] + "难度。看你能否超越对手。");
            prepareSurvivalEventStart();
        }
    }

    private String difficultyKey() {
        int di = diffIdxFromGameDifficulty();
        return difficultyKey(di);
    }

    private String difficultyKey(int diffIdx) {
        if (diffIdx == 0) return "bestBoy";
        if (diffIdx == 1) return "bestFat";
        if (diffIdx == 2) return "bestTsar";
        return null;
    }

    private String cupKeyFor(boolean isLoot) {
        int diffIdx = diffIdxFromGameDifficulty();
        return cupKeyFor(isLoot, diffIdx);
    }

    private String cupKeyFor(boolean isLoot, int diffIdx) {
        String d = null;
        if (diffIdx == 0) d = "Boy";
        else if (diffIdx == 1) d = "Fat";
        else if (diffIdx == 2) d = "Tsar";
        if (d == null) return null;
        return (isLoot ? "lootCup" : "survCup") + d;
    }

    private int diffIdxFromGameDifficulty() {
        String name = null;
        // Any failure reading the stored difficulty is ignored, so the check falls back to
        // gameDifficulty. The result is -1 when neither name matches.
        try { name = sm().getLastDifficulty(); } catch (Exception ignored) {}
        int idx = diffIdxOfName(name);
        if (idx >= 0) return idx;
        idx = diffIdxOfName(gameDifficulty);
        return idx;
    }

    private int diffIdxOfName(String d) {
        if (d == null) return -1;
        // Matching uses contains rather than equals, so longer labels that hold the name still
        // map. For example, "沙皇" also matches "沙皇炸弹".
        if (d.contains("小男孩")) return 0;
        if (d.contains("胖子")) return 1;
        if (d.contains("沙皇")) return 2;
        return -1;
    }

    private void pushCups() {
        // Cups are only reported once a positive server id exists. Before that they stay in local
        // storage.
        if (nm().getServerId() <= 0) return;
        NetManager.RecordData rd = buildLocalRecord();
        nm().report(rd, null);
    }

    private void awardCup(boolean isLoot) {
        // AI matches: the cup counts on the board of the match's difficulty (aiDiffIndex 0..2).
        awardCup(isLoot, aiDiffIndex);
    }

    private void awardCup(boolean isLoot, int difficultyIdx) {
        String type = isLoot ? "loot" : "surv";
        sm().addCups(type, 1);
        String dk = cupKeyFor(isLoot, difficultyIdx);
        if (dk != null) {
            // The per-difficulty record is written as its previous value plus one.
            int prev = sm().getTotalRec(dk);
            sm().bumpTotalRec(dk, prev + 1);
        }
        pushCups();
    }

    // ==================== 杯榜 ====================

    /** 显示杯榜 */
    private void showCupLeaderboard(boolean isLoot) {
        playSound("buttonsfx/in15.mp3", false);
        rankPage = isLoot ? "loot" : "surv";
        clearScreen();
        currentScreen = "leaderboard";
        mainLayout.addView(makeTitle((isLoot ? "拾荒杯榜" : "生存杯榜") + " · " + diffNameOf(rankDiff)));

        int myRank = 0;
        int myCups = 0;
        String me = sm().getUserName();
        // If the user name is null or empty, "我" is used, so the row lookup below matches an entry
        // with that literal name.
        if (me == null || me.isEmpty()) me = "我";
        if (cupRankCache != null) {
            for (int i = 0; i < cupRankCache.size(); i++) {
                NetManager.CupItem it = cupRankCache.get(i);
                if (me.equals(it.username)) {
                    myRank = it.rank;
                    myCups = it.cups;
                    break;
                }
            }
        }
        // A rank of 0 means the user was not found in the cached list. The line then shows "--"
        // and 0 cups.
        if (myRank > 0) {
            mainLayout.addView(makeItem("【我的排名】第 " + myRank + " 名，" + sm().getLevel()
                    + "级，" + titleText() + "，" + me + "，" + myCups + " 个杯"));
        } else {
            mainLayout.addView(makeItem("【我的排名】第 -- 名，" + sm().getLevel()
                    + "级，" + titleText() + "，" + me + "，" + myCups + " 个杯"));
        }

        // An empty list is shown the same as one not yet fetched.
        if (cupRankCache == null || cupRankCache.isEmpty()) {
            mainLayout.addView(makeItem("正在获取排行榜…"));
            mainLayout.addView(makeHint("双击刷新 · 上滑返回选择难度"));
        } else {
            for (int i = 0; i < cupRankCache.size(); i++) {
                NetManager.CupItem it = cupRankCache.get(i);
                mainLayout.addView(makeItem(cupRankLine(it.rank, it.level, it.title, it.username, it.cups)));
            }
            mainLayout.addView(makeHint("双击刷新排行榜 · 上滑返回选择难度"));
        }
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
    }

    private String cupRankLine(int rank, int level, String title, String username, int cups) {
        String t = title;
        if (t == null || t.isEmpty()) t = "无称号";
        return "第" + rank + "名，" + level + "级，" + t + "，" + username + "，" + cups + " 个杯";
    }

    private void fetchCupLeaderboard(boolean isLoot, boolean userInitiated) {
        // Only one network request runs at a time. A background refresh quietly drops out while
        // another is in progress.
        if (isNetBusy()) {
            if (userInitiated) speakNormal("正在连接服务器，请稍候");
            return;
        }
        setNetBusy(true);

        if (userInitiated) speakNormal("正在获取排行榜");

        // isLoot true selects the loot board, and false selects the survival board. At most 20
        // rows are requested.
        String type = isLoot ? "loot" : "surv";
        nm().cupLeaderboard(type, 20, rankDiff, new CupRankCallback(userInitiated, isLoot));
    }

    // ==================== 好友系统 ====================

    private void showFriendMenu() {
        showFriendMenu(false);
    }

    private void showFriendMenu(boolean forceFetch) {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "friendmenu";

        mainLayout.addView(makeTitle("好友"));

        // No count is shown until the list has been fetched once.
        String listLabel = friendCache == null
                ? "好友列表"
                : "好友列表（" + friendCache.size() + " / " + friendMaxCache + "）";
        mainLayout.addView(makeItem(listLabel));
        mainLayout.addView(makeItem("添加好友"));
        String reqLabel = (friendIncCache != null && !friendIncCache.isEmpty())
                ? "好友申请（新 " + friendIncCache.size() + "）"
                : "好友申请";
        mainLayout.addView(makeItem(reqLabel));
        mainLayout.addView(makeItem("刷新"));

        if (friendMsgCache != null && !friendMsgCache.isEmpty()) {
            mainLayout.addView(makeNotice("提示：" + friendMsgCache));
        }

        mainLayout.addView(makeHint("双击进入 · 上滑返回主菜单"));

        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();

        // 首次进入或强制刷新时拉取数据
        if (forceFetch || (friendCache == null && friendIncCache == null)) {
            fetchFriendList(false);
            fetchFriendRequests(false);
        }
    }

    private long friendFetchAt = 0L;
    private boolean friendFetchInflight = false;
    /** 进行中时被挡下的拉取，待前一个应答后发出 */
    private boolean friendListQueued = false;
    private boolean friendRequestsQueued = false;

    private void fetchFriendList(boolean show) {
        long now = System.currentTimeMillis();
        if (friendFetchInflight) {
            if (show) speakNormal("正在连接服务器，请稍候");
            friendListQueued = true;
            return;
        }
        // The 4-second window applies even when show is true. Only the busy check below is skipped
        // for a user-visible request.
        if (now - friendFetchAt < FRIEND_FETCH_MIN_MS) return;
        if (isNetBusy() && !show) return;
        friendFetchAt = now;
        friendFetchInflight = true;
        setNetBusy(true);
        nm().friendList(new FriendListCallback(show));
    }

    private void fetchFriendRequests(boolean show) {
        long now = System.currentTimeMillis();
        if (friendFetchInflight) {
            if (show) speakNormal("正在连接服务器，请稍候");
            friendRequestsQueued = true;
            return;
        }
        if (now - friendFetchAt < FRIEND_FETCH_MIN_MS) return;
        if (isNetBusy() && !show) return;
        friendFetchAt = now;
        friendFetchInflight = true;
        setNetBusy(true);
        // Both fetches share friendFetchAt and friendFetchInflight. When the two are called back
        // to back, the second is queued and goes out once the first has answered.
        nm().friendRequests(new FriendRequestsCallback(show));
    }

    /** 前一个拉取应答后，发出被挡下的那个；它的应答不受 800 毫秒重绘限制 */
    private void fetchQueuedFriendData() {
        if (!friendListQueued && !friendRequestsQueued) return;
        friendFetchAt = 0L;
        friendLastRefreshAt = 0L;
        if (friendListQueued) {
            friendListQueued = false;
            fetchFriendList(false);
        } else {
            friendRequestsQueued = false;
            fetchFriendRequests(false);
        }
    }

    private long friendLastRefreshAt = 0L;

    /**
     * 就地刷新当前好友页面并恢复焦点，800 毫秒内最多一次。
     */
    private void refreshFriendScreen() {
        long now = System.currentTimeMillis();
        // Rebuilding is skipped if the last rebuild was less than 800 ms ago.
        if (now - friendLastRefreshAt < FRIEND_REFRESH_MIN_MS) return;
        friendLastRefreshAt = now;

        String prevItem;
        if ("friendmenu".equals(currentScreen)) {
            // The focused text is read before the redraw so that focus can return to the same
            // entry, even if list counts shift its position.
            prevItem = focusTextAt(focusIndex);
            redrawFriendMenuOnly();
            restoreFocusByText(prevItem);
        } else if ("friendlist".equals(currentScreen)) {
            prevItem = focusTextAt(focusIndex);
            showFriendList();
            restoreFocusByText(prevItem);
        } else if ("friendrequests".equals(currentScreen)) {
            prevItem = focusTextAt(focusIndex);
            showFriendRequests();
            restoreFocusByText(prevItem);
        }
    }

    /** 手动刷新防抖：记录最近一次手动刷新时间 */
    private long friendManualRefreshAt = 0L;

    /**
     * 手动刷新好友数据。
     * <p>每 10 秒内最多触发一次；按当前页面决定先请求好友列表还是好友申请。
     */
    private void manualFriendRefresh() {
        long now = System.currentTimeMillis();
        if (now - friendManualRefreshAt < FRIEND_MANUAL_CD_MS) {
            // Rounds the remaining wait up to whole seconds. For example, 3200 ms after the last
            // refresh, (6800 + 999) / 1000 gives 7.
            long left = (FRIEND_MANUAL_CD_MS - (now - friendManualRefreshAt) + 999) / 1000;
            speakNormal("刷新太频繁，请 " + left + " 秒后再试");
            return;
        }
        friendManualRefreshAt = now;

        // 重置拉取节流
        friendFetchAt = 0L;
        String screen = currentScreen;

        speakNormal("正在刷新");
        boolean onFriendScreen = screen.equals("friendmenu")
                || screen.equals("friendlist")
                || screen.equals("frienddetail");

        // Both fetches go out, one after the other; this order decides which comes first. Only
        // the list screens and the detail screen get the friend list first.
        if (onFriendScreen) {
            // 好友列表相关页面：先列表，再申请
            fetchFriendList(false);
            fetchFriendRequests(false);
        } else {
            // 其他页面：先申请，再列表
            fetchFriendRequests(false);
            fetchFriendList(false);
        }
    }

    /*
     * 主 Activity。
     *
     * 所有 UI 都是代码创建的纯文本 TextView。
     * 焦点管理：focusItems 存放当前页面的可聚焦项，由 updateFocus() 处理当前焦点。
     */

    /* ===================== 焦点管理 ===================== */

    /**
     * 轻量重绘好友子菜单：刷新好友数量、申请数量与提示，不移动焦点位置。
     */
    private void redrawFriendMenuOnly() {
        clearScreen(); currentScreen = "friendmenu";
        mainLayout.addView(makeTitle("好友"));
        // A null cache means the list has not been loaded, so no count is shown. An empty list
        // shows 0.
        String listLabel = (friendCache == null)
                ? "好友列表"
                : "好友列表（" + friendCache.size() + " / " + friendMaxCache + "）";
        mainLayout.addView(makeItem(listLabel));
        mainLayout.addView(makeItem("添加好友"));
        String reqLabel = (friendIncCache != null && !friendIncCache.isEmpty())
                ? "好友申请（新 " + friendIncCache.size() + "）"
                : "好友申请";
        mainLayout.addView(makeItem(reqLabel));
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
        nm().userInfoById(f.id, new FriendDetailCallback(f));
    }

    /** 发起搜索 */
    private void doFriendSearch(String kw) {
        // A blank or whitespace-only keyword never reaches the network. The keyword is trimmed
        // before sending.
        if (kw == null || kw.trim().isEmpty()) { friendMsgCache = "请输入玩家名"; showFriendAdd(); speakNormal("请输入玩家名"); return; }
        if (isNetBusy()) { speakNormal("正在连接服务器，请稍候"); return; }
        setNetBusy(true);
        speakNormal("正在搜索");
        nm().friendSearch(kw.trim(), new FriendSearchCallback());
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
        nm().friendRequest(friendSearchResult.id, new SendRequestCallback());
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
        nm().friendHandle(src.id, action, new RespondRequestCallback(action, src));
    }

    /** 删除好友确认 */
    private void confirmDeleteFriend() {
        NetManager.FriendItem f = pendingDeleteFriend;
        if (f == null) return;
        if (isNetBusy()) { speakNormal("正在连接服务器，请稍候"); return; }
        setNetBusy(true);
        speakNormal("正在删除好友");
        nm().friendDelete(f.id, new FriendDeleteCallback(f));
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
    class FriendDeleteCallback implements NetManager.Callback {
        private final NetManager.FriendItem item;
        FriendDeleteCallback(NetManager.FriendItem item) { this.item = item; }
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
        nm().leaderboard(20, rankDiff, new RankCallback(userTriggered));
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

    /**
     * Returns 0 when no selection has been stored (null list).
     */
    private int preGameSelectedCount() {
        List<String> sel = sm().getPreGameItems();
        return sel == null ? 0 : sel.size();
    }

    /**
     * Toggles f in the in-game list. Rebuilding without f removes every copy of it, and found
     * records whether it was there. The cap of 5 applies only when adding, and is checked against
     * the size before the add.
     */
    private void toggleInGameBgm(String f, int backFocus) {
        List<String> lst = customInGameFiles();
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        for (int k = 0; k < lst.size(); k++) {
            String e = lst.get(k);
            if (e.equals(f)) {
                found = true;
            } else {
                if (sb.length() > 0) sb.append(",");
                sb.append(e);
            }
        }
        String msg;
        if (!found) {
            if (lst.size() >= 5) {
                speakNotice("最多只能选5首");
                return;
            }
            if (sb.length() > 0) sb.append(",");
            sb.append(f);
            customInGameList = sb.toString();
            msg = "已选上：" + f + "，当前 " + customInGameFiles().size() + " 首";
        } else {
            customInGameList = sb.toString();
            msg = "已取消：" + f + "，当前 " + customInGameFiles().size() + " 首";
        }
        // Prefs are saved before the screen is rebuilt, so the screen and the spoken count read
        // the new list.
        saveCustomBgmPrefs();
        showCustomInGameBgm(backFocus);
        speakNormal(msg);
    }

    private void showBgmActionMenu(String f) {
        clearScreen();
        currentScreen = "bgmact";
        pendingBgmFile = f;
        mainLayout.addView(makeTitle(f));
        mainLayout.addView(makeItem("播放这首"));
        mainLayout.addView(makeItem("删除这首"));
        mainLayout.addView(makeItem("返回"));
        mainLayout.addView(makeHint("双击执行 · 上滑返回"));
        focusIndex = 0;
        explicitFocusSet = true;
        updateFocus();
        speakNormal("请选择播放或删除，" + f);
    }

    private void deleteBgmFile(String f) {
        // Errors while deleting the file are swallowed. The name is still dropped from the list,
        // so a file that cannot be removed no longer shows up.
        try { File g = new File(customBgmDir(), f); if (g.exists()) g.delete(); } catch (Exception ex) {}
        List<String> lst = customBgmFiles();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lst.size(); i++) {
            String e = lst.get(i);
            if (!e.equals(f)) {
                if (sb.length() > 0) sb.append(",");
                sb.append(e);
            }
        }
        customBgmList = sb.toString();
        // If the deleted track was the current one, the current track is cleared before saving and
        // restarting the menu music.
        if (f.equals(customBgmCurrent)) customBgmCurrent = "";
        saveCustomBgmPrefs();
        restartMenuMusic();
        speakNormal("已删除 " + f);
        showCustomBgm();
    }


    private static final int RC_PICK_BGM = 6601;

    private void openBgmPicker() {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("audio/*");
            startActivityForResult(i, RC_PICK_BGM);
            speakNormal("请选择一首音乐");
        } catch (Exception e) {
            speakNormal("无法打开文件选择器");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only results for the music picker are handled here; any other request code is ignored
        // after the superclass call.
        if (req != RC_PICK_BGM) return;
        if (res == RESULT_OK && data != null && data.getData() != null) {
            InputStream in = null; FileOutputStream out = null;
            try {
                List<String> lst = customBgmFiles();
                // The cap of 5 is checked before anything is copied, so a full list never creates
                // a new file.
                if (lst.size() >= 5) { showCustomBgm(); speakNormal("最多只能存5首"); return; }
                // Numbering starts at size+1 and skips names already in the list. With 自定义1.mp3
                // and 自定义3.mp3 stored, num starts at 3, which is taken, so the new file is
                // 自定义4.mp3.
                int num = lst.size() + 1;
                // 跳过列表里已有的文件名，避免覆盖已存在的音乐
                while (lst.contains("自定义" + num + ".mp3")) num++;
                String f = "自定义" + num + ".mp3";
                File dst = new File(customBgmDir(), f);
                in = getContentResolver().openInputStream(data.getData());
                out = new FileOutputStream(dst);
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.flush();
                // The list, prefs and current track change only after the copy finishes. A failed
                // read or write jumps to the catch with the stored list unchanged.
                lst.add(f);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < lst.size(); i++) { if (i > 0) sb.append(","); sb.append(lst.get(i)); }
                customBgmList = sb.toString();
                customBgmCurrent = f;
                saveCustomBgmPrefs();
                restartMenuMusic();
                showCustomBgm();
                speakNormal("已添加并切换到自定义背景音乐");
            } catch (Exception e) {
                showCustomBgm();
                speakNormal("添加失败");
            } finally {
                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output close.
                try { if (in != null) in.close(); } catch (Exception ex) {}
                try { if (out != null) out.close(); } catch (Exception ex) {}
            }
        } else {
            // A cancelled pick, or a result without a URI, just returns to the music list.
            showCustomBgm();
            speakNormal("已取消");
        }
    }

    private void showRenameSelect() {
        showRenameSelect(-1);
    }

    private void showRenameSelect(int backFocus) {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "rename";
        mainLayout.addView(makeTitle("角色改名"));
        mainLayout.addView(makeItem("当前罐头币：" + sm().getCoins()));
        mainLayout.addView(makeItem("价格：每次 100 罐头币"));
        for (int i = 0; i < renameTargets.length; i++) {
            mainLayout.addView(makeItem(renameTargets[i] + "：" + currentRoleName(i)));
        }
        mainLayout.addView(makeItem("自定义背景音乐"));
        mainLayout.addView(makeItem("局内背景音乐"));
        mainLayout.addView(makeHint("双击选择要改的角色（100罐头币/次）· 上滑返回"));
        // The role rows follow the coin and price rows, so target i sits at focus 2 + i. Any other
        // backFocus, including -1, focuses the first row.
        if (backFocus >= 0 && backFocus < renameTargets.length) {
            focusIndex = backFocus + 2;
        } else {
            focusIndex = 0;
        }
        explicitFocusSet = true;
        updateFocus();
    }

    /**
     * A saved name wins over the default. Index 4 is the cat and any higher index is the dog,
     * matching renameKey.
     */
    private String currentRoleName(int index) {
        String key = renameKey(index);
        String saved = sm().getRoleName(key);
        if (saved != null && !saved.isEmpty()) return saved;
        // 默认名字：家人用称呼，猫和狗用固定名字
        if (index < 4) {
            return defaultRoleName(index);
        } else if (index == 4) { return "沙里科夫"; // cat
        } else { return "煎饼"; // dog
        }
    }

    private String defaultRoleName(int index) {
        if (index == 0) return "爸爸";
        if (index == 1) return "妈妈";
        if (index == 2) return "儿子";
        if (index == 3) return "女儿";
        return "";
    }

    /**
     * These keys are where names are stored. Index 5 and above all map to "dog".
     */
    private String renameKey(int index) {
        if (index == 0) return "dad";
        if (index == 1) return "mom";
        if (index == 2) return "son";
        if (index == 3) return "daughter";
        if (index == 4) return "cat";
        return "dog";
    }

    private void doRename(int index) {
        if (index < 0 || index >= renameTargets.length) { speakNormal("无效的角色"); showRenameSelect(); return; }
        openInputDialog("rename:" + index,
            "修改 " + renameTargets[index] + " 的名字",
            currentRoleName(index));
    }

    // 名字重复判断：家人之间不能重名
    private void commitRename(int index, String name) {
        if (name == null || name.trim().isEmpty()) { showRenameSelect(index); speakNotice("改名失败：名字不能为空"); return; }
        // Length is counted on the trimmed name in Java chars, so up to 8 ideographs or letters
        // are allowed.
        name = name.trim();
        // 长度检查：汉字和字母都算1个字符，最多8个
        if (name.length() > 8) { showRenameSelect(index); speakNotice("改名失败：名字太长，最多8个字"); return; }
        // 名字不能包含家人称呼，也不能使用保留的名字
        if (name.contains("爸爸") || name.contains("妈妈") || name.contains("女儿") || name.contains("儿子")) { showRenameSelect(index); speakNotice("改名失败：名字不能包含家人称呼"); return; }
        if (name.contains("Ted") || name.contains("Dolores") || name.contains("Mary Jane") || name.contains("Timmy")) { showRenameSelect(index); speakNotice("改名失败：这个名字不可用"); return; }
        // Only the four family members are checked against each other. The cat and dog may share a
        // name with anyone.
        if (index < 4) {
            for (int i = 0; i < 4; i++) {
                if (i == index) continue;
                if (name.equals(currentRoleName(i))) { speakNotice("改名失败：家人不能重名"); showRenameSelect(index); return; }
            }
        }
        // 扣罐头币100
        int coins = sm().getCoins();
        if (coins < 100) { showRenameSelect(index); speakNotice("改名失败：罐头币不足，需要100，当前" + coins); return; }
        // Coins and name are written before pushCoinsNow, so the pushed and spoken balance is the
        // one after the deduction.
        sm().setCoins(coins - 100);
        sm().setRoleName(renameKey(index), name);
        pushCoinsNow();
        speakNormal("改名成功：" + name + "，扣除100罐头币，剩余" + sm().getCoins());
        showRenameSelect(index);
    }

    // 获取当前可带入的道具列表（库存>0的道具）
    private List<String> getAvailablePreGameItems() {
        List<String> availableItems = new ArrayList<String>();
        for (int i = 0; i < SHOP_ITEMS.length; i++) {
            if (sm().getOwnedItem(SHOP_ITEMS[i]) > 0) {
                availableItems.add(SHOP_ITEMS[i]);
            }
        }
        return availableItems;
    }

    private void showPreGameItems() {
        showPreGameItems(-1);
    }

    private void showPreGameItems(int backFocus) {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "pregame";
        mainLayout.addView(makeTitle("带入道具"));
        mainLayout.addView(makeItem("当前罐头币：" + sm().getCoins()));
        
        // 获取可带入道具列表
        List<String> availableItems = getAvailablePreGameItems();
        List<String> selectedItems = sm().getPreGameItems();
        
        // 显示所有可带入道具
        if (!availableItems.isEmpty()) {
            for (int i = 0; i < availableItems.size(); i++) {
                String item = availableItems.get(i);
                boolean isSelected = selectedItems != null && selectedItems.contains(item);
                mainLayout.addView(makeItem(item + "，库存" + sm().getOwnedItem(item) + "，已选：" + (isSelected ? "是" : "否")));
            }
        } else {
            mainLayout.addView(makeHint("没有可带入的道具，请先到商贩购买"));
        }
        
        mainLayout.addView(makeItem("开始游戏"));
        mainLayout.addView(makeHint("双击切换是否带入（每件最多1个）· 返回上一级"));
        // 焦点恢复：越界时回到第一项
        if (backFocus >= 0 && backFocus < focusItems.size()) {
            focusIndex = backFocus;
            explicitFocusSet = true;
        } else {
            focusIndex = 0;
            explicitFocusSet = true;
        }
        updateFocus();
    }

    private void togglePreGameItem(int index) {
        List<String> availableItems = getAvailablePreGameItems();
        if (index < 0 || index >= availableItems.size()) return;
        String item = availableItems.get(index);
        List<String> selected = sm().getPreGameItems();
        if (selected == null) selected = new ArrayList<String>();
        if (selected.contains(item)) {
            selected.remove(item);
            speakNormal(item + "，已取消带入");
        } else {
            selected.add(item);
            speakNormal(item + "，已选择带入");
        }
        sm().setPreGameItems(selected);
        showPreGameItems(index + 1);
    }

    private void showBuyItem() {
        showBuyItem(-1);
    }

    private void showBuyItem(int backFocus) {
        playSound("buttonsfx/in16.mp3", false);
        clearScreen();
        currentScreen = "buyitem";
        mainLayout.addView(makeTitle("增加类商品区"));
        mainLayout.addView(makeItem("当前罐头币：" + sm().getCoins()));
        mainLayout.addView(makeItem("价格：每件 " + SHOP_PRICE + " 罐头币"));
        for (int i = 0; i < SHOP_ITEMS.length; i++) {
            mainLayout.addView(makeItem(SHOP_ITEMS[i] + "，当前数量" + sm().getOwnedItem(SHOP_ITEMS[i])));
        }
        mainLayout.addView(makeHint("双击购买 · 上滑返回"));
        // backFocus is a shop item index, shifted by 2 past the coin and price rows.
        if (backFocus >= 0 && backFocus < SHOP_ITEMS.length) {
            focusIndex = backFocus + 2;
            explicitFocusSet = true;
        } else {
            focusIndex = 0;
            applyFocusKeep(focusIndex);
        }
        updateFocus();
    }

    /**
     * The focusIndex parameter shadows the field. It is the shop item index passed back to
     * showBuyItem.
     */
    private void buyItem(String item, int focusIndex) {
        int coins = sm().getCoins();
        // This price must match the 20 shown in showBuyItem.
        final int price = SHOP_PRICE;
        if (coins < price) {
            showBuyItem(focusIndex);
            speakNotice("购买失败：罐头币不足，需要" + price + "，当前" + coins);
            return;
        }
        sm().setCoins(coins - price);
        sm().addOwnedItem(item, 1);
        pushCoinsNow();
        speakNormal
            ("购买成功：" + item + "，扣除" + price + "罐头币，剩余" + sm().getCoins()
                + "，当前数量" + sm().getOwnedItem(item));
        showBuyItem(focusIndex);
    }

    // 初始化局内可拾取的道具池：基础道具 + 除自己以外的家人，再去掉已带入的道具
    private void initItemPool() {
        try {
            allItems.clear();
            allItems.add("罐头");
            allItems.add("水");
            allItems.add("童子军手册");
            allItems.add("医疗包");
            allItems.add("防毒面具");
            allItems.add("收音机");
            allItems.add("手电筒");
            allItems.add("地图");
            allItems.add("斧头");
            allItems.add("猎枪");
            allItems.add("子弹");
            allItems.add("杀虫剂");
            allItems.add("口琴");
            allItems.add("扑克牌");
            allItems.add("跳棋");
            allItems.add("挂锁");
            allItems.add("皮包");
            if (!gameRole.equals("爸爸")) allItems.add("爸爸");
            if (!gameRole.equals("妈妈")) allItems.add("妈妈");
            if (!gameRole.equals("儿子")) allItems.add("儿子");
            if (!gameRole.equals("女儿")) allItems.add("女儿");
            List<String> selected = sm().getPreGameItems();
            if (selected != null) {
                for (int i = 0; i < selected.size(); i++) {
                    String item = selected.get(i);
                    if (item != null && !item.isEmpty()) allItems.remove(item);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Every base item except 罐头 and 水 counts as rare.
     */
    private boolean isRare(String item) {
        String[] rare = {"童子军手册", "医疗包", "防毒面具", "收音机", "手电筒", "地图", "斧头", "猎枪",
                "子弹", "杀虫剂", "口琴", "扑克牌", "跳棋", "挂锁", "皮包"};
        for (int i = 0; i < rare.length; i++) {
            if (rare[i].equals(item)) return true;
        }
        return false;
    }

    private boolean isFamily(String item) {
        return item.equals("爸爸") || item.equals("妈妈") || item.equals("儿子") || item.equals("女儿");
    }
    private int round = 0;
    private int viewTime = 0;
    private boolean isTimeUp = false;
    private boolean hasSubmitted = false;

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
        viewTimer = new ViewCountdown(viewTime * 1000, 1000).start();
    }

    private void startGameTimer() {
        // The old timer is cancelled before a new one starts, so only one 60 s countdown runs at a
        // time.
        if (gameTimer != null) {
            gameTimer.cancel();
            gameTimer = null;
        }
        gameTimer = new GameCountdown(60000, 1000).start();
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

    private boolean duelFriendsFetching = false;
    private int duelOppId = 0;
    private int duelDiff = 0;
    private boolean duelMatchActive = false;

    private void startGlobalInvitePoll() {
        // Starting is idempotent, and it needs a server id above zero. The first run comes after 5
        // s, then every 5 s on java.util.Timer's own background thread, not the UI thread.
        if (globalInviteTimer != null) return;
        if (nm().getServerId() <= 0) return;
        globalInviteTimer = new Timer();
        globalInviteTimer.schedule(new InvitePollTask(), 5000, 5000);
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
        nm().friendList(new DuelFriendsCallback());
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
        // Loot duels send no survival config: cfgFood and cfgWater are 0 and cfgItems is empty.
        // Otherwise the config's first three elements must be Integer, Integer and String, or the
        // casts throw.
        duelCfg = "loot".equals(duelMode) ? null
                : buildSurvivalEventConfig(duelDiff);
        int cfgFood = duelCfg == null ? 0 : (Integer) duelCfg[0];
        int cfgWater = duelCfg == null ? 0 : (Integer) duelCfg[1];
        String cfgItems = duelCfg == null ? "" : (String) duelCfg[2];
        nm().duelInvite(duelOppId, duelMode, duelDiff, cfgFood, cfgWater, cfgItems, new DuelInviteCallback());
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
        nm().duelRespond(duelDuelId, accept, new DuelReplyCallback(accept));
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
        duelPeerScore = -1; duelPeerDone = false; duelPeerReportedAloud = false;   // this duel's peer has not finished yet
        startDuelPoll();
        // Reads aiDiffIndex, so that must be assigned first.
        difficultyIndex = aiDiffToGameIndex();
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
        stopPeerWatch(); stopDuelPoll();   // its polls would cache the finished duel again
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
        duelCache = null;   // the duel is over: the next invite can show
        schedulePendingDuelResultCheck();
    }
    // 每秒检查一次：离开游戏和约战结果相关页面后再弹出，最多检查 600 次
    private void schedulePendingDuelResultCheck() { schedulePendingDuelResultCheck(600); }
    private void schedulePendingDuelResultCheck(final int remaining) {
        if (pendingDuelResult == null) return;
        // After 600 one-second checks, about 10 minutes, the result is dropped without a popup.
        if (remaining <= 0) { pendingDuelResult = null; return; }
        // The player waiting on the result screen gets the duel's settlement at once.
        if ("duelwaitresult".equals(currentScreen)) { NetManager.DuelItem w = pendingDuelResult; pendingDuelResult = null; new ShowDuelResultRunnable(w).run(); return; }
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

    private void showDuelResultPopup(com.e123.NetManager.DuelItem d) {
        clearScreen(); currentScreen = "duelresult";
        boolean loot = "loot".equals(d.mode);
        int myS  = d.amFrom ? d.fromScore : d.toScore;
        int hisS = d.amFrom ? d.toScore   : d.fromScore;
        // Death flags are ints, and only the value 1 counts as died.
        boolean myDied  = (d.amFrom ? d.fromDied : d.toDied) == 1;
        boolean hisDied = (d.amFrom ? d.toDied   : d.fromDied) == 1;
        String oppName = d.amFrom ? d.toName : d.fromName;
        if (oppName == null || oppName.isEmpty()) oppName = "对手";
        // winner holds a uid and 0 means a draw. A win needs the winner to match the uid of this
        // player's side, which amFrom selects.
        boolean iWon = (d.winner>0) && ((d.amFrom && d.winner==d.fromUid) || (!d.amFrom && d.winner==d.toUid));
        // 0 is a draw, 1 is this player and 2 is the opponent, the same encoding that settleWinner
        // uses.
        int winSide = d.winner==0 ? 0 : (iWon ? 1 : 2);
        if (iWon) awardCup(loot, d.diff);
        String mode = loot ? "拾荒赛" : "生存赛";
        String unit = loot ? "件" : "天";
        String diff = duelDiffName(d.diff);
        String result = winSide==1 ? "你赢了！" : winSide==2 ? "你输了。" : "平局。";
        mainLayout.addView(makeTitle(mode + " · " + diff + " · 结果"));
        mainLayout.addView(makeItem("你：" + myS + " " + unit + (myDied ? "（已死亡）" : "")));
        mainLayout.addView(makeItem(oppName + "：" + hisS + " " + unit + (hisDied ? "（已死亡）" : "")));
        mainLayout.addView(makeItem("结果：" + result));
        mainLayout.addView(makeItem("返回"));
        mainLayout.addView(makeHint("双击返回 · 上滑返回赛事"));
        focusIndex = 0; explicitFocusSet = true; updateFocus();
        speakImportant(mode + diff + "结果。" + result + "你的成绩 " + myS + unit + "，" + oppName + " " + hisS + unit + "。");
    }
    private void judgeLootDuel(int score){ enterDuelWaitResult(true, score, false); }
    private void judgeSurvDuel(int days, boolean died){ enterDuelWaitResult(false, days, died); }

    private int duelDuelId = 0;

    private void pollDuelResult(int id, boolean loot, int diffIdx){
        // A non-positive id means the duel cannot be matched. The match is dropped and the event
        // screen is shown instead of polling.
        if (id<=0){ stopDuelPoll(); duelMatchActive = false;
            speakImportant("对方好像掉线了，本局约战已作废。"); showEventLootOrSurv(); return; }
        nm().getServerId();
        nm().duelPoll(new com.e123.NetManager.DuelCallback(){
            public void onResult(boolean ok, com.e123.NetManager.DuelItem d, String m, int duelId){
                {
                    // Only the record for this duel is considered. A status other than "done" does
                    // not stop polling here, so the next poll checks it again.
                    if (d==null || d.id!=id) return;
                    if ("done".equals(d.status)){
                        stopDuelPoll();
                        int myScore  = d.amFrom ? d.fromScore : d.toScore;
                        int hisScore = d.amFrom ? d.toScore   : d.fromScore;
                        boolean iDied  = (d.amFrom ? d.fromDied : d.toDied) == 1;
                        boolean heDied = (d.amFrom ? d.toDied   : d.fromDied) == 1;
                        showDuelResult(d, myScore, iDied, hisScore, heDied);
                    }
                }
            }
        });
    }
    private void showDuelResult(com.e123.NetManager.DuelItem d,
                                int myScore, boolean iDied, int hisScore, boolean heDied){
        // Polling is stopped before the null check, so even a null item ends the poll.
        stopDuelPoll(); if (d==null) return;
        boolean iWon = (d.winner>0) && ((d.amFrom && d.winner==d.fromUid) || (!d.amFrom && d.winner==d.toUid));
        int winSide = d.winner==0 ? 0 : (iWon ? 1 : 2);
        if (iWon) awardCup("loot".equals(d.mode), d.diff);
        duelMatchActive = false;
        // The opponent name comes from duelOppName rather than from the item.
        openSettlement(true, "loot".equals(d.mode), d.diff, myScore, hisScore, iDied, heDied, duelOppName, winSide, d.id);
    }

    // ---- 结算页 ----
    private boolean settleIsDuel=false, settleIsLoot=false, settleIDied=false, settleHeDied=false;
    private int settleDiff=0, settleMyScore=0, settleHisScore=0, settleWinner=0;

    private void openSettlement(boolean isDuel,boolean isLoot,int diff,
                                int myScore,int hisScore,boolean idied,boolean himDied,
                                String oppName,int winner,int duelId){
        // Difficulties outside 0..2 fall back to 0, so the later aiDiffs[settleDiff] lookup stays
        // in range.
        settleIsDuel=isDuel; settleIsLoot=isLoot; settleDiff=(diff<0||diff>2)?0:diff;
        settleMyScore=myScore; settleHisScore=hisScore; settleIDied=idied; settleHeDied=himDied;
        settleOppName=(oppName==null||oppName.isEmpty())?"对手":oppName; settleWinner=winner;
        // Only a positive id replaces the stored one, so a call without an id keeps the previous
        // duel for a rematch.
        if (duelId>0) duelDuelId=duelId;
        renderSettlement();
    }

    private void renderSettlement(){
        clearScreen(); currentScreen="duelsettle";
        String mode = settleIsLoot ? "拾荒赛" : "生存赛";
        String diff = settleIsDuel ? duelDiffName(settleDiff) : aiDiffs[settleDiff];
        mainLayout.addView(makeTitle(mode + " · " + diff + " · 结算"));
        String unit = settleIsLoot ? "件" : "天";
        mainLayout.addView(makeItem("你：" + settleMyScore + " " + unit + (settleIDied?"（已死亡）":"")));
        mainLayout.addView(makeItem(settleOppName + "：" + settleHisScore + " " + unit + (settleHeDied?"（已死亡）":"")));
        String res = settleWinner==1 ? "你赢了！" : (settleWinner==2 ? "你输了。" : "平局。");
        mainLayout.addView(makeItem("结果：" + res));
        mainLayout.addView(makeItem("再来一局"));
        mainLayout.addView(makeItem("返回赛事"));
        mainLayout.addView(makeHint("双击执行 · 上滑返回赛事"));
        focusIndex=0; explicitFocusSet=true; updateFocus();
        speakImportant(mode+diff+"结算。"+res+"你的成绩 "+settleMyScore+unit+"，"+settleOppName+" "+settleHisScore+unit+"。");
    }

    private void doSettleRestart(){
        if (settleIsDuel){
            // A rematch needs a positive stored duel id, which openSettlement only keeps when one
            // was passed in.
            if (duelDuelId<=0){ speakNormal("约战信息已失效"); return; }
            speakNotice("正在重开约战…");
            nm().duelRestart(duelDuelId, new NetManager.Callback(){
                public void onResult(boolean ok, JSONObject d, String m){
                    if (!ok){ speakImportant(m==null?"重开失败，请稍后再试":m); return; }
                    // The rematch touches views, so it is posted to the UI thread.
                    runOnUiThread(new Runnable(){
                        public void run(){ startRematchFromSettle(); }
                    });
                }
            });
        } else {
            // AI 对战：用相同参数立即重开
            // The AI rematch reuses the loot mode and difficulty of the finished game.
            aiDiffIndex = settleDiff; startAiMatch(settleIsLoot);
        }
    }

    private void startRematchFromSettle(){
        nm().duelPoll(new com.e123.NetManager.DuelCallback(){
            public void onResult(boolean ok, com.e123.NetManager.DuelItem d, String m, int duelId){
                if (!ok || d == null || d.id != duelDuelId){
                    speakImportant(m == null || m.isEmpty() ? "重开失败，请稍后再试" : m); return; }
                duelCache = d;
                // The rematch takes the path of a new invite: start once accepted, else wait for the peer.
                if ("accepted".equals(d.status)){ startDuelMatch(d); return; }
                duelPhase = "waitPeer";
                showDuelWaiting();
                startDuelPoll();
            }
        });
    }

    // 赛事状态
    private int aiDiffIndex = 0;

    private class SurvivalStartRunnable implements Runnable {
        public void run() { startSurvivalMode(); }
    }

    /** 按难度随机家人数 */
    private int randomFamilyCount(int diff){
        double r = Math.random();
        // Difficulty 0 gives 4/3/2/1 family members at 30/40/20/10%, and difficulty 1 at
        // 15/25/35/25%. Any other value uses the last table: 5/15/35/45%.
        if (diff==0){ if (r<0.3) return 4; if (r<0.7) return 3; if (r<0.9) return 2; return 1; }
        if (diff==1){ if (r<0.15) return 4; if (r<0.4) return 3; if (r<0.75) return 2; return 1; }
        if (r<0.05) return 4; if (r<0.2) return 3; if (r<0.55) return 2; return 1;
    }

    /** 按难度随机初始食物/水 */
    private int randomFoodWater(int diff){
        double r = Math.random();
        // Difficulty 0 gives 4/3/2 at 40/40/20%, and difficulty 1 gives 4/3/2 at 20/40/40%. Any
        // other value gives 3/2/1 at 10/30/60%.
        if (diff==0){ if (r<0.4) return 4; if (r<0.8) return 3; return 2; }
        if (diff==1){ if (r<0.2) return 4; if (r<0.6) return 3; return 2; }
        if (r<0.1) return 3; if (r<0.4) return 2; return 1;
    }

    /** 按难度随机道具数 */
    private int randomItemCount(int diff){
        double r = Math.random();
        // Difficulty 0 gives 4/3/2/1 items at 10/30/40/10%, and difficulty 1 at 5/20/40/35%. Any
        // other value gives 1/2/3 at 60/30/10%.
        if (diff==0){ if (r<0.1) return 4; if (r<0.4) return 3; if (r<0.8) return 2; return 1; }
        if (diff==1){ if (r<0.05) return 4; if (r<0.25) return 3; if (r<0.65) return 2; return 1; }
        if (r<0.6) return 1; if (r<0.9) return 2; return 3;
    }

    /** 根据难度生成赛事参数：{food, water, itemsStr}，itemsStr 含家人和道具 */
    private Object[] buildSurvivalEventConfig(int diff){
        int famCount = randomFamilyCount(diff);
        List<String> fam = new ArrayList<>();
        for (String f : familyNames) fam.add(f);
        Collections.shuffle(fam);
        StringBuilder sb = new StringBuilder();
        // Counts are capped by the list size, so no name repeats. Family names come first, then
        // shop items, joined by commas.
        for (int k=0; k<famCount && k<fam.size(); k++){
            if (sb.length() > 0) sb.append(",");
            sb.append(fam.get(k));
        }
        List<String> shop = new ArrayList<>();
        for (String s : SHOP_ITEMS) shop.add(s);
        Collections.shuffle(shop);
        int itemCount = randomItemCount(diff);
        for (int k=0; k<itemCount && k<shop.size(); k++){
            if (sb.length() > 0) sb.append(",");
            sb.append(shop.get(k));
        }
        // Food and water are drawn separately, so they can differ.
        int food = randomFoodWater(diff);
        int water = randomFoodWater(diff);
        return new Object[]{food, water, sb.toString()};
    }

    private void applySurvivalEventConfigAndStart(Object[] cfg){
        // The casts rely on the {Integer food, Integer water, String items} layout built by
        // buildSurvivalEventConfig.
        int food = (Integer) cfg[0];
        int water = (Integer) cfg[1];
        String items = (String) cfg[2];
        gameRole = persons[personIndex];
        gameDifficulty = aiDiffGameName();
        gridSize = gridSizeForDifficulty(gameDifficulty);
        gameFood = food;
        gameWater = water;
        backpack.clear();
        // These are the keys that startSurvivalMode reads. Writing them first makes the event
        // start from the generated supplies rather than an earlier save.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat("saved_food", gameFood);
        edit.putFloat("saved_water", gameWater);
        edit.putString("saved_items", items == null ? "" : items);
        edit.putString("saved_player_role", gameRole);
        edit.putString("saved_difficulty", gameDifficulty);
        edit.apply();
        startWithBuffer(new SurvivalStartRunnable());
    }

    private void prepareSurvivalEventStart(){
        try{
            inGame = false;
            Object[] cfg = buildSurvivalEventConfig(aiDiffIndex);
            // The family count is taken back from the item string, since the config does not keep
            // it separately.
            int famCount = countFamiliesInStr((String) cfg[2]);
            speakImportant("生存赛开始，" + aiDiffs[aiDiffIndex] + "难度。家中 " + famCount + " 人，初始物资已随机。");
            applySurvivalEventConfigAndStart(cfg);
        }catch(Exception e){
            speakNormal("赛事启动失败");
            eventMode = false;
            showMenu();
        }
    }

    private int countFamiliesInStr(String s){
        if (s == null || s.isEmpty()) return 0;
        int n = 0;
        for (String f : familyNames){
            // Each family name adds at most one, however often it appears in the string.
            if (s.contains(f)) n++;
        }
        return n;
    }

    private void saveBackpackData() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat("saved_food", gameFood);
        edit.putFloat("saved_water", gameWater);

        // Backpack items, rare items, family members and the role are counted together. Only the
        // keys are written below, so each name is saved once.
        HashMap<String, Integer> itemCount = new HashMap<>();
        for (String item : backpack) {
            int cur = itemCount.getOrDefault(item, 0);
            itemCount.put(item, cur + 1);
        }
        for (String item : collectedRareItems) {
            int cur = itemCount.getOrDefault(item, 0);
            itemCount.put(item, cur + 1);
        }
        for (String f : collectedFamily) {
            int cur = itemCount.getOrDefault(f, 0);
            itemCount.put(f, cur + 1);
        }
        if (gameRole!=null && !gameRole.isEmpty()) {
            int cur = itemCount.getOrDefault(gameRole, 0);
            itemCount.put(gameRole, cur + 1);
        }

        StringBuilder sb = new StringBuilder();
        for (String item : itemCount.keySet()) {
            // Canned food and water are stored as the float amounts above, and the role has its
            // own key, so none of them go into the item list.
            if (item.equals("罐头") || item.equals("水") || item.equals(gameRole)) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(item);
        }

        edit.putString("saved_items", sb.toString());
        edit.putString("saved_player_role", gameRole);
        edit.putString("saved_difficulty", gameDifficulty);
        edit.apply();
    }

    // =====================================================================
    private void startSurvivalMode() {
        stopSfxlo1();
        tm = new TextManager(this);
        survivalManager = new SurvivalManager(this, tm);

        float savedFood = prefs.getFloat("saved_food", 0);
        float savedWater = prefs.getFloat("saved_water", 0);
        String itemsStr = prefs.getString("saved_items", "");

        String role = prefs.getString("saved_player_role", persons[personIndex]);
        String diff = prefs.getString("saved_difficulty", difficulties[difficultyIndex]);

        HashMap<String, Integer> initialItems = new HashMap<>();
        if (!itemsStr.isEmpty()) {
            String[] items = itemsStr.split(",");
            for (String item : items) {
                // Empty pieces, such as those left by ",," or a trailing comma, are skipped. A
                // repeated name raises that item's count.
                if (item.isEmpty()) continue;
                Integer c = initialItems.getOrDefault(item, 0);
                initialItems.put(item, c + 1);
            }
        }
        // 记下本局参数
        sm().setLastGameParams(role, diff, backpackSpaceOption, refreshDensity);

        // 赛前物品进入背包（赛事模式不带入）；先于初始资源，难度加成便不会重复抽到它们
        try{
            // Throwing here skips carrying in pre-game items during events. The catch also
            // swallows any failure inside the loop, which leaves the pre-game list as it was.
            if (eventMode) throw new Exception("赛事禁止带入道具");
            java.util.List<String> pre = sm().getPreGameItems();
            if (pre!=null){
                for (int i=0; i<pre.size(); i++){ String pg=pre.get(i);
                    if (pg!=null && !pg.isEmpty()){
                        initialItems.put(pg, 1);
                        // Each carried-in item is added once to the game and passed with -1 to
                        // addOwnedItem. The list is then emptied so the items are not carried in
                        // again.
                        sm().addOwnedItem(pg, -1);
                    }
                }
                sm().setPreGameItems(new java.util.ArrayList<String>());
            }
        }catch(Exception ignore){}
        survivalManager.setInitialResources(savedFood, savedWater, initialItems, role, diff);
        // The layout must be set before music and the preparation phase start, since those follow
        // on this screen.
        survivalManager.setContainerLayout(mainLayout);

        currentScreen = "survival";
        // 生存模式背景音乐开始播放
        survivalManager.startSurvivalMusic();
        // 进入准备阶段
        survivalManager.startPreparationPhase();
    }

    private static final String PRIVACY_RETURN_REGISTER = "register";
    private static final String PRIVACY_RETURN_LOGIN = "login";

    // ==================== 退出到主菜单 ====================
    public void quitToMenu() {
        stopTimeMusic();
        // Cleared so that goBack stops routing to the survival screen.
        survivalManager = null;
        // A match left here is over: the next game is an ordinary one.
        eventMode = false; duelMatchActive = false; stopDuelPoll(); stopPeerWatch();
        // Restarts the background music from the beginning, only when music is on. Playback errors
        // are ignored so the menu still opens.
        if (musicPlayer != null && musicOn) {
            try {
                musicPlayer.seekTo(0);
                applyMusicVolume();
                musicPlayer.start();
            } catch (Exception e) {}
        }
        showMenu();
    }

    // ==================== 随机物品刷新 ====================
    private void startRound() {
        try {
            round++;
            for (int r = 0; r < gridSize; r++) {
                for (int c = 0; c < gridSize; c++) {
                    // Rows are created on first use, so a map with only its outer array allocated
                    // still works.
                    if (map[r] == null) map[r] = new String[gridSize];
                    map[r][c] = "";
                }
            }
            map[submitRow][submitCol] = "上交区";

            ArrayList<String> placedItemNames = new ArrayList<String>();
            // Caps how many distinct non-food items a round gets and leaves the other slots for
            // food and water. For example, a refreshDensity of 5 allows up to 3 distinct items
            // plus 2 cans or water; any density of 3 or less still allows 1.
            int maxDistinctItems = refreshDensity - 2;
            if (maxDistinctItems < 1) maxDistinctItems = 1;
            int placedDistinct = 0;

            for (int i = 0; i < refreshDensity; i++) {
                String item;
                if (placedDistinct >= maxDistinctItems) {
                    item = getFoodOrWater();
                } else {
                    item = getRandomItem();
                    boolean isNonFood = item != null && 
                        !item.equals("罐头") && !item.equals("水");
                    int rerolls = 0;
                    // Rerolls a non-food item already placed this round, giving up after 15
                    // rerolls. A duplicate that survives the rerolls is skipped below, so that
                    // slot stays empty and the round ends up with fewer items.
                    while (isNonFood && placedItemNames.contains(item)) {
                        rerolls++;
                        if (rerolls > 15) break;
                        item = getRandomItem();
                        isNonFood = item != null && 
                            !item.equals("罐头") && !item.equals("水");
                    }
                    // A null roll becomes food or water, so that slot is still filled.
                    if (item == null) item = getFoodOrWater();
                }
                if (item == null) break;
                boolean isFoodWater = item.equals("罐头") || item.equals("水");
                // Food and water bypass the uniqueness check and may appear several times in one
                // round.
                if (isFoodWater) {
                    placeItem(item);
                    continue;
                }
                if (!placedItemNames.contains(item)) {
                    placeItem(item);
                    placedItemNames.add(item);
                    placedDistinct++;
                }
            }
            // The redraw is posted to the handler and only happens when the game screen is
            // showing, so a refresh never pulls the user onto the grid from another screen.
            if (currentScreen.equals("game")) {
                mainHandler.post(new ShowGameRunnable());
            }
        } catch (Exception e) {
            speakNormal("刷新道具失败");
        }
    }

    /**
     * 简单内部Runnable，调用外部showGameScreen()
     */
    private class ShowGameRunnable implements Runnable {
        public void run() {
            showGameScreen();
        }
    }

    private String getFoodOrWater() {
        String[] fw = {"罐头", "水"};
        // Math.random() * 2 lies in [0, 2), so the cast gives index 0 or 1 with equal chance.
        return fw[(int)(Math.random() * 2)];
    }

    /**
     * 移动
     */
    private void movePlayer(int dr, int dc) {
        // The guards run in this order: a transition drops input silently, ongoing speech asks the
        // user to wait, and after time is up movement is locked. Position only changes once all
        // three pass.
        if (isTransitioning) return;
        if (isSpeaking) { speakNormal("请等待语音播报完成"); return; }
        try {
        if (isTimeUp) { speakNormal("时间已结束，操作已锁定"); return; }

        int newR = playerRow + dr;
        int newC = playerCol + dc;

        // An off-grid move plays a bump sound and leaves the player where they were.
        if (newR < 0 || newR >= gridSize || newC < 0 || newC >= gridSize) {
            playSound("Scavengesfx/wn12.mp3", false);
            return;
        }

        playerRow = newR;
        playerCol = newC;

        // Play move sound cue
        playSound("Scavengesfx/wn10.mp3", false);
        String cell = map[playerRow][playerCol];
        if (!cell.isEmpty() && !cell.equals("上交区")) {
            speakNormal(displayNameOf(cell));
        } else if (cell.equals("上交区")) {
            speakNormal("上交区");
            playSoundImportant("buttonsfx/in9.mp3");
            // Stepping on the submit cell hands in the backpack automatically after 250 ms, except
            // in view mode or with an empty backpack. submitItems checks the transition and speech
            // flags again and returns silently if either is set.
            if (!isViewMode) {
                if (!backpack.isEmpty()) {
                    mainHandler.postDelayed(new SubmitRunnable(), 250);
                }
            }
        }

        updateGameScreen();
        } catch (Exception e) {}
    }

    /**
     * 拾取道具
     */
    private void pickupItem() {
        if (isTransitioning) return;
        if (isSpeaking) { speakNormal("请等待语音播报完成"); return; }
        try {
        if (isTimeUp) { speakNormal("时间已结束，操作已锁定"); return; }
        if (isViewMode) {
            speakNormal("查看模式中，不能拾取");
            return;
        }

        String cell = map[playerRow][playerCol];
        if (cell.isEmpty() || cell.equals("上交区")) return;

        // A full backpack is reported before the slot count is worked out. The slot check below
        // then rejects items that would overflow, e.g. 3 of 5 used plus a 3-slot item gives 6 > 5.
        if (backpack.size() >= maxBackpackSize) {
            speakNormal("背包已满，请上交");
            playSound("buttonsfx/in6.mp3", false);
            return;
        }

        int slots = getItemSlots(cell);
        if (backpack.size() + slots > maxBackpackSize) {
            speakNotice("空间不足，" + cell + " 需要 " + slots + " 格");
            playSound("buttonsfx/in6.mp3", false);
            return;
        }

        // The food and water counters go up by 1 per pickup, no matter how many slots the item
        // takes.
        if (cell.equals("罐头")) gameFood += 1;
        else if (cell.equals("水")) gameWater += 1;
        // A multi-slot item takes up as many backpack entries, each holding the same id.
        for (int i = 0; i < slots; i++) {
            backpack.add(cell);
        }
        // Counts pickups, not slots used.
        lootCollectedTotal++;
        map[playerRow][playerCol] = "";

        if (isRare(cell)) {
            collectedRareItems.add(cell);
        }
        if (isFamily(cell)) {
            collectedFamily.add(cell);
        }

        // Play specific pickup sound for each item
        String soundFile = getPickupSound(cell);
        playSound(soundFile, false);

        speakNormal(displayNameOf(cell));

        updateGameScreen();
        } catch (Exception e) {}
    }

    private class SubmitRunnable implements Runnable {
        public void run() {
            submitItems();
        }
    }

    private void submitItems() {
        if (isTransitioning) return;
        if (isSpeaking) return;
        try {
        if (backpack.isEmpty()) {
            speakNormal("背包为空");
            return;
        }

        // Backpack data is saved before the backpack is cleared. Reversing the order would save an
        // empty backpack.
        saveBackpackData();
        backpack.clear();

        // 上交到达音：随机三选一
        String[] dropSounds = {
            "collisionsfx/Collision1.mp3",
            "collisionsfx/Collision2.mp3",
            "collisionsfx/Collision3.mp3"
        };
        // The index is 0 to 2, one of the three drop sounds at random.
        String dropPick = dropSounds[(int)(Math.random() * 3)];
        playSound(dropPick, true);

        speakNormal("上交成功");

        hasSubmitted = true;
        // Starts the next round straight away, which resets the map and redraws the game screen.
        startRound();
        } catch (Exception e) {}
    }



    // ==================== 工具方法：根据ID获取中文显示名 ====================
    private String displayNameOf(String id) {
        try {
            // The text manager is created on first use. If the lookup throws, the raw id is shown,
            // so callers always get a string back.
            if (tm == null) tm = new TextManager(this);
            return tm.roleNameOf(id);
        } catch (Exception e) {
            return id;
        }
    }

    // ==================== 游戏屏幕 ====================
    private void showGameScreen() {
        try {
        mainLayout.removeAllViews();
        focusItems.clear();
        // Every redraw rebuilds the views and resets focus to the first entry.
        focusIndex = 0;
        explicitFocusSet = true;
        inEditMode = false;
        isDoubleTap = false;
        currentScreen = "game";

        mainLayout.addView(makeTitle("第 " + round + " 轮"));

        for (int r = 0; r < gridSize; r++) {
            StringBuilder row = new StringBuilder();
            for (int c = 0; c < gridSize; c++) {
                // The player marker is checked first, so it hides the star while the player stands
                // on the submit cell.
                if (r == playerRow && c == playerCol) {
                    row.append(" ●  ");
                } else if (r == submitRow && c == submitCol) {
                    row.append(" ★  ");
                } else if (map[r][c].isEmpty()) {
                    row.append(" ·  ");
                } else {
                    String name = displayNameOf(map[r][c]);
                    // Names are cut to two characters to keep the grid columns lined up.
                    if (name.length() > 2) name = name.substring(0, 2);
                    row.append(" ").append(name).append("  ");
                }
            }
            mainLayout.addView(makeItem(row.toString()));
        }

        mainLayout.addView(makeItem("背包: " + backpack.size() + "/" + maxBackpackSize));

        if (isViewMode) {
            mainLayout.addView(makeHint("查看模式: 只能移动查看"));
        } else {
            mainLayout.addView(makeHint("上下左右移动 · 双击拾取 · 走到★自动交"));
        }

        for (int i = 0; i < focusItems.size(); i++) {
            TextView v = focusItems.get(i);
            if (i == focusIndex) {
                v.setBackgroundColor(Color.parseColor("#3a3a6a"));
                v.setTextColor(Color.WHITE);
            } else {
                v.setBackgroundColor(Color.parseColor("#2a2a4a"));
                v.setTextColor(Color.parseColor("#dddddd"));
            }
        }
        } catch (Exception e) { speakNormal("显示游戏界面失败"); }
    }

    private void updateGameScreen() {
        // Only redraws when the game screen is showing.
        if (currentScreen.equals("game")) {
            showGameScreen();
        }
    }

    // ==================== 返回导航 ====================
    private void goBack() {
        // Back is ignored until the entry sound has finished and while a transition runs.
        if (!isEntrySoundDone || isTransitioning) return;
        playSound("buttonsfx/in14.mp3", false);
        // Stops current speech and clears the flag, so the announcement below is not blocked by
        // guards that refuse input while speech is playing.
        if (isSpeaking) {
            try { if (ttsNormal != null) ttsNormal.stop(); } catch (Exception e) {}
            isSpeaking = false;
        }
        // Edit mode is checked before the screen name, so Back first leaves value adjustment and
        // stays in settings.
        if (inEditMode) {
            inEditMode = false;
            speakNormal("已退出调节");
            showSettings();
            return;
        }
        if (currentScreen.equals("settings")) {
            if (settingsFromLogin) {
                settingsFromLogin = false;
                showLoginScreen();
                speakNormal("返回登录注册");
            } else {
                showMenu();
                speakNormal("返回主菜单");
            }
            return;
        }
        // Survival screens go to the survival manager's own back handling. With no manager, this
        // falls through to the shared menu return at the end.
        if (survivalManager != null && currentScreen.equals("survival")) {
            survivalManager.goBack();
            return;
        }
        if (currentScreen.equals("input")) {
            closeInputDialog();
            returnToInputSource();
            return;
        }
        if (currentScreen.equals("loginentry")) {
            speakNormal("已在登录注册页");
            return;
        }
        if (currentScreen.equals("login")) {
            showLoginScreen();
            speakNormal("返回登录注册");
            return;
        }
        if (currentScreen.equals("register")) {
            showLoginScreen();
            speakNormal("返回登录注册");
            return;
        }
        if (currentScreen.equals("privacy")) {
            // The constant is compared first, so a null return target falls through to the
            // login/register screen.
            if (PRIVACY_RETURN_REGISTER.equals(privacyReturnScreen)) {
                showRegisterScreen();
                speakNormal("返回注册");
            } else if (PRIVACY_RETURN_LOGIN.equals(privacyReturnScreen)) {
                showLoginForm();
                speakNormal("返回登录");
            } else {
                showLoginScreen();
                speakNormal("返回登录注册");
            }
            return;
        }
        if (currentScreen.equals("about")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("tutorial")) {
            if (tutorialInChapter) {
                showTutorialScreen();
                speakNormal("返回章节列表");
            } else {
                showAboutScreen();
                speakNormal("返回关于");
            }
            return;
        }
        if (currentScreen.equals("exchange")) {
            showAboutScreen();
            speakNormal("返回关于");
            return;
        }
        if (currentScreen.equals("title")) {
            showProfileAndRefresh();
            speakNormal("返回个人信息");
            return;
        }
        if (currentScreen.equals("survivalrecord")) {
            showProfileAndRefresh();
            speakNormal("返回个人信息");
            return;
        }
        if (currentScreen.equals("record")) {
            showProfileAndRefresh();
            speakNormal("返回个人信息");
            return;
        }
        if (currentScreen.equals("recorddetail")) {
            showRecordList();
            speakNormal("返回战绩");
            return;
        }
        if (currentScreen.equals("rename")) {
            showTrader();
            speakNormal("返回商贩");
            return;
        }
        if (currentScreen.equals("bgmact")) {
            showCustomBgm();
            speakNormal("返回自定义背景音乐");
            return;
        }
        if (currentScreen.equals("customingame")) {
            showRenameSelect();
            speakNormal("返回角色改名");
            return;
        }
        if (currentScreen.equals("custombgm")) {
            showRenameSelect();
            speakNormal("返回角色改名");
            return;
        }
        if (currentScreen.equals("buyitem")) {
            showTrader();
            speakNormal("返回商贩");
            return;
        }
        if (currentScreen.equals("pregame")) {
            showNewGame();
            speakNormal("返回新游戏");
            return;
        }
        if (currentScreen.equals("newgame")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("trader")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("leaderboard")) {
            showRankDiffMenu();
            speakNormal("返回选择难度");
            return;
        }
        if (currentScreen.equals("rankdiff")) {
            showRankMenu();
            speakNormal("返回排行榜");
            return;
        }
        if (currentScreen.equals("friendmenu")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("eventmenu")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("eventcfg")) {
            showEventLoot();
            speakNormal("返回拾荒赛");
            return;
        }
        if (currentScreen.equals("eventdiff")) {
            showEventMenu();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("duelfriends")) {
            duelFriendsFetching = false;
            showEventLootOrSurv();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("dueldiff")) {
            showDuelFriends(duelMode);
            speakNormal("返回选择对手");
            return;
        }
        // The duel waiting and incoming screens keep the user in place and say how to leave.
        if (currentScreen.equals("duelwait")) {
            speakNormal("请双击取消约战，或等待对方回应");
            return;
        }
        if (currentScreen.equals("duelincoming")) {
            speakNormal("请双击选择接受或拒绝");
            return;
        }
        if (currentScreen.equals("eventloot")) {
            showEventMenu();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("eventsurv")) {
            showEventMenu();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("duelsettle")) {
            showEventMenu();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("duelwaitresult")) {
            showEventMenu();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("duelresult")) {
            showEventMenu();
            speakNormal("返回赛事");
            return;
        }
        if (currentScreen.equals("rankmenu")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("friendadd")) {
            showFriendMenu();
            speakNormal("返回好友");
            return;
        }
        if (currentScreen.equals("friendreqact")) {
            showFriendRequests();
            speakNormal("返回申请列表");
            return;
        }
        if (currentScreen.equals("friendrequests")) {
            showFriendMenu();
            speakNormal("返回好友");
            return;
        }
        if (currentScreen.equals("friendlist")) {
            showFriendMenu();
            speakNormal("返回好友");
            return;
        }
        if (currentScreen.equals("frienddetail")) {
            showFriendList();
            speakNormal("返回好友列表");
            return;
        }
        if (currentScreen.equals("profile")) {
            showMenu();
            speakNormal("返回主菜单");
            return;
        }
        if (currentScreen.equals("menu")) {
            speakNormal("已在主菜单");
            return;
        }
        // The game screen falls through to the shared menu return, after stopping timers, the
        // clock music and the tick sound so nothing fires once the game is gone. Any screen not
        // listed above also ends up there.
        if (currentScreen.equals("game")) {
            inGame = false;
            isTimeUp = false;
            stopTimeMusic();
            releaseTickSound();
            if (gameTimer != null) {
                try { gameTimer.cancel(); } catch (Exception e) {}
                gameTimer = null;
            }
            if (viewTimer != null) {
                try { viewTimer.cancel(); } catch (Exception e) {}
                viewTimer = null;
            }
        }
        // Stores the focused text and index before the menu is rebuilt. The index is saved even
        // when it is out of range.
        if (focusIndex >= 0 && focusIndex < focusItems.size()) {
            CharSequence fc = focusItems.get(focusIndex).getText();
            savedMenuFocusText = fc != null ? fc.toString() : "";
        }
        savedFocusIndex = focusIndex;
        speakNormal("返回主菜单");
        showMenu();
    }

    class ExitRunnable implements Runnable { public void run() { finish(); } }
    class DuelJudgeRunnable implements Runnable {
        private final int days;
        DuelJudgeRunnable(int d) { days = d; }
        public void run() { judgeSurvDuel(days, true); }
    }
    class SettlementRunnable implements Runnable {
        private final int diff, days, ai, win;
        SettlementRunnable(int diff, int days, int ai, int win) { this.diff=diff; this.days=days; this.ai=ai; this.win=win; }
        public void run() { openSettlement(false, false, diff, days, ai, false, false, "对手", win, 0); }
    }

    // ============ [核心调度] ============
    private void executeAction() {
        // Taps are ignored until the entry sound finishes, during a screen transition, and while
        // speech is playing, so one double tap cannot fire twice.
        if (!isEntrySoundDone || isTransitioning) return;
        if (isSpeaking) return; 

        // In edit mode a double tap only confirms the value, saves it and redraws settings; it
        // never falls through to the focused item's action.
        if (inEditMode) {
            inEditMode = false;
            speakNormal("已确认");
            saveSettings(); 
            showSettings(); 
            return;
        }

        // The announcement row is only read, whatever it says. The other menu items are matched by
        // substring in this order, so a label containing two keywords takes the first branch.
        // Every menu tap vibrates, even if nothing matches.
        if (currentScreen.equals("menu")) {
            String selectedText = (focusIndex >= 0 && focusIndex < focusItems.size()) ? focusItems.get(focusIndex).getText().toString() : "";
            if (selectedText.startsWith("📢 公告：")) { speakNormal(selectedText);
            } else if (selectedText.indexOf("个人信息") >= 0) { 
                playSound("buttonsfx/in16.mp3", false);
                showProfileAndRefresh(); speakNormal("个人信息");            
            } else if (selectedText.indexOf("继续游戏") >= 0) { speakNormal("继续游戏，功能开发中");
            } else if (selectedText.indexOf("新游戏") >= 0) { showNewGame(); speakNormal("新游戏");
            } else if (selectedText.indexOf("商贩") >= 0) { playSound("buttonsfx/in16.mp3", false);
                showTrader(); speakNormal("商贩");
            } else if (selectedText.indexOf("排行榜") >= 0) { playSound("buttonsfx/in15.mp3", false);
                showRankMenu(); speakNormal("排行榜");
            } else if (selectedText.indexOf("好友") >= 0) { playSound("buttonsfx/in16.mp3", false);
                showFriendMenu(); speakNormal("好友");
            } else if (selectedText.indexOf("赛事") >= 0) { playSound("buttonsfx/in16.mp3", false);
                showEventMenu(); speakNormal("赛事");
            } else if (selectedText.indexOf("关于") >= 0) { playSound("buttonsfx/in16.mp3", false);
                showAboutScreen(); speakNormal("关于");
            } else if (selectedText.indexOf("手势说明") >= 0) { showGestures(); speakNormal("手势说明");
            } else if (selectedText.indexOf("设置") >= 0) { showSettings(); speakNormal("设置"); }
            vibrate(50);
            return;
            
        } else if (currentScreen.equals("newgame")) {
            switch (focusIndex) {
                case 0: personIndex = (personIndex + 1) % persons.length; speakNormal("人物：" + displayNameOf(persons[personIndex])); playSound("buttonsfx/in7.mp3", true);
                    if (focusItems.size() >= 3) focusItems.get(0).setText("人物：" + displayNameOf(persons[personIndex])); updateFocus(); break;
                case 1: difficultyIndex = (difficultyIndex + 1) % difficulties.length; speakNormal("难度：" + difficulties[difficultyIndex]); playSound("buttonsfx/in7.mp3", true);
                    if (focusItems.size() >= 5) focusItems.get(1).setText("难度：" + difficulties[difficultyIndex]); updateFocus(); break;
                // The value cycles 3, 4, 5, 3. Anything below 3 is raised to 3 first, so a first
                // tap from 0 gives 4.
                case 2: if (backpackSpaceOption < 3) backpackSpaceOption = 3; int nextSpace = (backpackSpaceOption == 3 ? 4 : (backpackSpaceOption == 4 ? 5 : 3)); backpackSpaceOption = nextSpace; maxBackpackSize = nextSpace; speakNormal("背包空间：" + backpackSpaceOption); playSound("buttonsfx/in7.mp3", true);
                    if (focusItems.size() >= 5) focusItems.get(2).setText("背包空间：" + backpackSpaceOption); updateFocus(); break;
                case 3: if (refreshDensity < 3) refreshDensity = 3; int nextDensity = (refreshDensity == 3 ? 4 : (refreshDensity == 4 ? 5 : 3)); refreshDensity = nextDensity; speakNormal("刷新密度：" + refreshDensity); playSound("buttonsfx/in7.mp3", true);
                    if (focusItems.size() >= 5) focusItems.get(3).setText("刷新密度：" + refreshDensity); updateFocus(); break;
                case 4: showPreGameItems(); speakNormal("带入道具，双击切换是否带入"); break;
                case 5: speakNormal("游戏开始，加油！"); startGame(); break;
            }
            return;
        } else if (currentScreen.equals("pregame")) {
            // On the pregame screen the last item starts the game, item 0 only re-reads itself,
            // and item n toggles pre-game item n-1.
            if (focusIndex == focusItems.size() - 1) { speakNormal("游戏开始，加油！"); startGame(); return; }
            if (focusIndex == 0) { if (focusIndex >= 0 && focusIndex < focusItems.size()) speakNormal(focusItems.get(focusIndex).getText().toString()); return; }
            int itemIdx = focusIndex - 1; togglePreGameItem(itemIdx);
            return;
        } else if (currentScreen.equals("gestures")) {
            String[] ginstr = {"左滑，上一个选项","右滑，下一个选项","上滑，返回上级菜单","下滑，重复朗读当前","双击，确认执行"};
            // Indexes past the five gesture lines stay silent.
            if (focusIndex < ginstr.length) { speakNormal(ginstr[focusIndex]); vibrate(30); }
            return;
        } else if (currentScreen.equals("settings")) {
            if (focusIndex == 0) { inEditMode = true; editTarget = "语音音量"; speakNormal("进入调节 语音音量，左右滑动调值，双击确认"); updateFocus(); return; }
            if (focusIndex == 1) { inEditMode = true; editTarget = "语音语调"; speakNormal("进入调节 语音语调，左右滑动调值，双击确认"); updateFocus(); return; }
            if (focusIndex == 2) { inEditMode = true; editTarget = "语音语速"; speakNormal("进入调节 语音语速，左右滑动调值，双击确认"); updateFocus(); return; }
            // finish() runs 400 ms after the exit speech and sound are started, not immediately.
            // When settings were opened from login, this item goes back to login instead.
            if (focusIndex == 7) { if (settingsFromLogin) { settingsFromLogin = false; showLoginScreen(); speakNormal("返回登录注册"); return; } speakNormal("退出游戏"); playSound("buttonsfx/in10.mp3", true); mainHandler.postDelayed(new ExitRunnable(), 400); return; }
            if (focusIndex == 6) { vibrateOn = !vibrateOn; speakNormal("振动反馈" + (vibrateOn ? "已开" : "已关")); saveSettings(); updateSettingItem(6, "振动反馈: " + (vibrateOn?"开":"关")); updateFocus(); return; }
            if (focusIndex == 5) { inEditMode = true; editTarget = "音效音量"; speakNormal("进入调节 音效音量，左右滑动调值，双击确认"); updateFocus(); return; }
            if (focusIndex == 4) { inEditMode = true; editTarget = "音乐音量"; speakNormal("进入调节 音乐音量，左右滑动调值，双击确认"); updateFocus(); return; }
            if (focusIndex == 3) { toggleMusic(); speakNormal("音乐" + (musicOn?"已开":"已关")); updateSettingItem(3, "背景音乐: " + (musicOn?"开":"关")); updateFocus(); return; }
        }
        // Other screens, and settings indexes not handled above, go to the screen-specific
        // handler.
        handleScreenAction();
    }

    // 游戏结束结算回调
    public void onGameFinished(String result, String markers) {
        try {
            // The record is stored before markers are checked, so it is kept even when markers are
            // null or too short.
            sm().addRecord(result);
            if (markers == null) return;
            String[] m = markers.split("\\|");
            // Fields 0-12 are needed: days, nine counters in 1-9, and flags "1" in 10-12 for
            // mutant, cat and dog.
            if (m.length < 13) return;
            int days = parseIntSafe(m[0]);
            if (duelMatchActive) {
                // The flag is cleared before posting, so only one duel judgement is queued per
                // match.
                duelMatchActive = false;
                new Handler(Looper.getMainLooper()).postDelayed(new DuelJudgeRunnable(days), 700);
            } else if (eventMode && !eventIsLoot) {
                aiScoreDays = simulateAiDays(aiDiffIndex);
                boolean iWin = days > aiScoreDays;
                if (iWin) awardCup(false);
                eventMode = false;
                // 1 means a win, 2 a loss and 0 equal days. The values are copied into the
                // runnable before the delayed post.
                final int winSnap = iWin ? 1 : (days < aiScoreDays ? 2 : 0);
                new Handler(Looper.getMainLooper()).postDelayed(new SettlementRunnable(aiDiffIndex, days, aiScoreDays, winSnap), 700);
            }
            sm().setBestDays(sm().getUserName(), days);
            sm().addPlayerName(sm().getUserName());
            sm().addTotal("totalDays", days);
            sm().addTotal("totalEventYes", parseIntSafe(m[1]));
            sm().addTotal("totalEventNo", parseIntSafe(m[2]));
            sm().addTotal("totalWater", parseIntSafe(m[3]));
            sm().addTotal("totalFood", parseIntSafe(m[4]));
            sm().addTotal("totalOutingOk", parseIntSafe(m[5]));
            sm().addTotal("totalOutingFail", parseIntSafe(m[6]));
            sm().addTotal("totalLoot", parseIntSafe(m[7]));
            sm().addTotal("totalDefendOk", parseIntSafe(m[8]));
            sm().addTotal("totalDefendFail", parseIntSafe(m[9]));
            if ("1".equals(m[10])) { sm().markMutant(); sm().addTotal("totalMutant", 1); }
            if ("1".equals(m[11])) { sm().markCat(); sm().addTotal("totalCat", 1); }
            if ("1".equals(m[12])) { sm().markDog(); sm().addTotal("totalDog", 1); }
            String[] members = {"爸爸", "妈妈", "儿子", "女儿"};
            String[] stats = {"thirst", "dehydrate", "hunger", "starve", "unwell", "sick", "injury", "pain", "crazy", "insane", "fatigue", "weak"};
            // Fields 13-60 hold 12 stats for each of 4 members at 13 + member*12 + stat. For
            // daughter/weak this gives 13+36+11 = 60, which is why 61 fields are required.
            if (m.length >= 61) {
                for (int mIdx = 0; mIdx < 4; mIdx++)
                    for (int sIdx = 0; sIdx < 12; sIdx++) {
                        int v = parseIntSafe(m[13 + mIdx * 12 + sIdx]);
                        if (v > 0) sm().addTotal(members[mIdx] + "_" + stats[sIdx], v);
                    }
            }
            // 经验与硬币结算
            {
                SaveManager sm3 = sm();
                // 1) 已有累加项记录
                sm3.bumpTotalRec("bestDays", Math.max(sm3.getTotalRec("bestDays"), days));
                String diffKey = difficultyKey();
                if (diffKey != null) {
                    sm3.bumpTotalRec(diffKey, Math.max(sm3.getTotalRec(diffKey), days));
                }
                sm3.bumpTotalRec("totalGames", sm3.getTotalRec("totalGames") + 1);
                // Any game with at least one day survived counts as a win.
                if (days > 0) sm3.bumpTotalRec("totalWins", sm3.getTotalRec("totalWins") + 1);
                int earnedThis = Math.max(0, 0);
                sm3.bumpTotalRec("totalCoinsEarned", sm3.getTotalRec("totalCoinsEarned") + earnedThis);
                // 2) 末战参数
                bumpLastGameParams();
                // 3) 经验
                int expGain = days * 2
                        + parseIntSafe(m[1]) + parseIntSafe(m[2])
                        + parseIntSafe(m[5]) * 3
                        + parseIntSafe(m[7])
                        + parseIntSafe(m[8]) * 5
                        + ("1".equals(m[10]) ? 15 : 0)
                        + ("1".equals(m[11]) ? 15 : 0)
                        + ("1".equals(m[12]) ? 15 : 0);
                int oldLv = 0;
                if (expGain > 0) {
                    int newLv = ProfileManager.addExp(sm(), expGain);
                    if (newLv > oldLv) playLevelUpSfx();
                }
                // 4) 硬币
                int coinGain = Math.min(50, expGain / 4);
                if (coinGain > 0) { sm().addCoins(coinGain); playCoinSfx(); }
                ProfileManager.refreshTitles(sm(), sm().getLevel());
            }
            // 排行榜上传：已注册则推送到服务端
            if (nm().getServerId() > 0) uploadRecord(false);
        } catch (Exception ignored) { }
    }

    /**
     * Parses as a float and truncates, so "3.7" gives 3. Null or non-numeric text gives 0.
     */
    private int parseIntSafe(String s) { try { return (int) Float.parseFloat(s.trim()); } catch (Exception e) { return 0; } }

    /**
     * Runs the action for the focused item on the current screen. Each screen branch returns, so
     * only one branch ever runs, and an unknown screen name does nothing.
     */
    private void handleScreenAction() {
        // Input dialog layout is fixed: 0 is the text field, 1 submits, and any other index
        // cancels. Both submit and cancel clear inputKeyboardActive and hide the keyboard first.
        if (currentScreen.equals("input")) {
            if (focusIndex == 0) {
                inputKeyboardActive = true;
                openSoftKeyboard();
                String cur = currentInputText();
                speakNormal("输入框当前内容：" + (cur.isEmpty() ? "为空" : cur) + "。现在可以打字，右滑到确定提交");
            } else if (focusIndex == 1) {
                inputKeyboardActive = false;
                hideSoftKeyboard();
                String finalText = currentInputText();
                inputSubmit(pendingInputType, finalText);
            } else {
                inputKeyboardActive = false;
                hideSoftKeyboard();
                speakNormal("已取消");
                closeInputDialog();
                returnToInputSource();
            }
            return;
        }
        if (currentScreen.equals("loginentry")) {
            switch (focusIndex) {
            case 0: showLoginForm(); speakNormal("登录"); break;
            case 1: showRegisterScreen(); speakNormal("注册"); break;
            // The screen to return to is recorded before the privacy page opens, so that page can
            // go back to whichever screen opened it.
            case 2: privacyReturnScreen = "loginentry"; showPrivacyScreen(); break;
            case 3: settingsFromLogin = true; showSettings(); speakNormal("设置"); break;
            }
            return;
        }
        if (currentScreen.equals("login")) {
            switch (focusIndex) {
            case 0: openInputDialog("login_name", "输入用户名", loginName); break;
            case 1: openInputDialog("login_pwd", "输入密码", loginPwd); break;
            case 2:
                loginAgreed = !loginAgreed;
                speakNormal("隐私政策" + (loginAgreed ? "已同意" : "未同意"));
                // The form is redrawn so the checkbox label shows the new state.
                showLoginForm();
                break;
            case 3: privacyReturnScreen = PRIVACY_RETURN_LOGIN; showPrivacyScreen(); break;
            case 4: doLogin(); break;
            }
            return;
        }
        if (currentScreen.equals("register")) {
            switch (focusIndex) {
            case 0: openInputDialog("reg_name", "输入用户名", regName); break;
            case 1: openInputDialog("reg_pwd", "输入密码", regPwd); break;
            case 2: openInputDialog("reg_pwd2", "确认密码", regPwd2); break;
            case 3:
                regAgreed = !regAgreed;
                speakNormal("隐私政策" + (regAgreed ? "已同意" : "未同意"));
                showRegisterScreen();
                break;
            case 4: privacyReturnScreen = PRIVACY_RETURN_REGISTER; showPrivacyScreen(); break;
            case 5: doRegister(); break;
            }
            return;
        }
        if (currentScreen.equals("privacy")) {
            if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                speakNormal(focusItems.get(focusIndex).getText().toString());
                vibrate(30);
            }
            return;
        }
        if (currentScreen.equals("about")) {
            // About screen: 3, 4 and 5 are actions. Every other item is read aloud with a short
            // vibration.
            if (focusIndex == 3) { showTutorialScreen(); speakNormal("新手教程"); return; }
            if (focusIndex == 4) { openDownloadPage(); return; }
            if (focusIndex == 5) { showExchangeScreen(); speakNormal("输入兑换码"); return; }
            if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                speakNormal(focusItems.get(focusIndex).getText().toString());
                vibrate(30);
            }
            return;
        }
        if (currentScreen.equals("tutorial")) {
            // Inside a chapter a press only repeats the hint to swipe up. The chapter list offers
            // chapters 0 to 2.
            if (tutorialInChapter) {
                speakNormal("上滑返回章节列表");
                return;
            }
            if (focusIndex >= 0 && focusIndex <= 2) showTutorialChapter(focusIndex);
            return;
        }
        if (currentScreen.equals("exchange")) {
            openInputDialog("exchange", "输入兑换码", "");
            return;
        }
        if (currentScreen.equals("profile")) {
            switch (focusIndex) {
            case 4: openInputDialog("new_name", "修改昵称（500罐头币）", sm().getUserName()); break;
            case 5: showTitleSelect(); speakNormal("切换称号"); break;
            case 6: showSurvivalRecord(); speakNormal("生存记录"); break;
            case 7: showRecordList(); speakNormal("战绩"); break;
            case 8: uploadRecord(true); break;
            case 9: speakNormal("成就开发中"); break;
            case 10: doLogout(); break;
            default:
                // Profile items 0 to 3 and any index without a case are only read aloud.
                if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                    speakNormal(focusItems.get(focusIndex).getText().toString());
                }
                break;
            }
            return;
        }
        if (currentScreen.equals("title")) {
            applyTitleSelect(focusIndex);
            return;
        }
        if (currentScreen.equals("friendmenu")) {
            String txt = "";
            if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                txt = focusItems.get(focusIndex).getText().toString();
            }
            // Friend-menu entries are matched by label text rather than by position, so their
            // order may change. "刷新" must match the whole label.
            if (txt.indexOf("好友列表") >= 0) {
                showFriendList();
                speakNormal("好友列表");
            } else if (txt.indexOf("添加好友") >= 0) {
                showFriendAdd();
                speakNormal("添加好友");
            } else if (txt.indexOf("好友申请") >= 0) {
                showFriendRequests();
                speakNormal("好友申请");
                fetchFriendRequests(true);
            } else if (txt.equals("刷新")) {
                manualFriendRefresh();
            }
            return;
        }
        if (currentScreen.equals("friendlist")) {
            String txt = "";
            if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                txt = focusItems.get(focusIndex).getText().toString();
            }
            if (txt.equals("刷新")) {
                manualFriendRefresh();
                return;
            }
            // Friend rows are labelled "N. name" with N starting at 1. The number is parsed back
            // into a friendCache index, so the example "3. x" selects friendCache.get(2). Labels
            // without a number before ". ", numbers out of range and parse failures are ignored.
            if (friendCache == null || txt.length() == 0 || txt.indexOf("还没有好友") >= 0) return;
            int dot = txt.indexOf(". ");
            if (dot > 0) {
                try {
                    int idx = Integer.parseInt(txt.substring(0, dot).trim());
                    if (idx >= 1 && idx <= friendCache.size()) {
                        showFriendDetail(friendCache.get(idx - 1));
                    }
                } catch (Exception ex) { }
            }
            return;
        }
        if (currentScreen.equals("friendadd")) {
            String txt = (focusIndex >= 0 && focusIndex < focusItems.size())
                    ? focusItems.get(focusIndex).getText().toString() : "";
            if (txt.indexOf("搜索玩家名") >= 0) {
                openInputDialog("friend_search", "搜索玩家名（需完全一致）", "");
            } else if (txt.indexOf("发送好友申请") >= 0) {
                sendFriendRequest();
            }
            return;
        }
        if (currentScreen.equals("friendreqact")) {
            if (focusIndex == 0) {
                // Focus 0 passes 1 and focus 1 passes 0 to doFriendHandle. Both need a pending
                // request. Any other index goes back to the request list.
                if (pendingReqItem != null) doFriendHandle(pendingReqItem, 1);
            } else if (focusIndex == 1) {
                if (pendingReqItem != null) doFriendHandle(pendingReqItem, 0);
            } else {
                showFriendRequests();
                speakNormal("返回申请列表");
            }
            return;
        }
        if (currentScreen.equals("friendrequests")) {
            handleFriendRequestClick();
            return;
        }
        if (currentScreen.equals("frienddetail")) {
            String act = focusIndex >= 0 && focusIndex < focusItems.size()
                    ? focusItems.get(focusIndex).getText().toString() : "";
            if (act.startsWith("删除好友") && pendingDeleteFriend != null) {
                confirmDeleteFriend();
            }
            return;
        }
        if (currentScreen.equals("rankmenu")) {
            String txt = "";
            if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                txt = focusItems.get(focusIndex).getText().toString();
            }
            if (txt.indexOf("生存天数榜") >= 0) {
                rankPage = "days";
                showRankDiffMenu();
                speakNormal("生存天数榜，请选择难度");
            } else if (txt.indexOf("拾荒杯榜") >= 0) {
                rankPage = "loot";
                showRankDiffMenu();
                speakNormal("拾荒杯榜，请选择难度");
            } else if (txt.indexOf("生存杯榜") >= 0) {
                rankPage = "surv";
                showRankDiffMenu();
                speakNormal("生存杯榜，请选择难度");
            }
            return;
        }
        if (currentScreen.equals("rankdiff")) {
            // Focus 0, 1 and 2 map to the difficulty keys "boy", "fat" and "tsar". Other indexes
            // are ignored.
            if (focusIndex == 0) { rankDiff = "boy"; openRankForDiff(); }
            else if (focusIndex == 1) { rankDiff = "fat"; openRankForDiff(); }
            else if (focusIndex == 2) { rankDiff = "tsar"; openRankForDiff(); }
            return;
        }
        if (currentScreen.equals("eventmenu")) {
            String txt = "";
            if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                txt = focusItems.get(focusIndex).getText().toString();
            }
            if (txt.indexOf("拾荒赛") >= 0) {
                showEventLoot();
                speakNormal("拾荒赛");
            } else if (txt.indexOf("生存赛") >= 0) {
                showEventSurv();
                speakNormal("生存赛");
            }
            return;
        }
        if (currentScreen.equals("eventloot")) {
            if (focusIndex == 1) {
                prevScreenForDiff = "eventloot"; showEventLootCfg(); speakNormal("人机对战");
            } else if (focusIndex == 2) {
                // The cached list is cleared before the screen opens, so presses on "duelfriends"
                // are ignored until a fresh list is filled in.
                duelFriendCache = null; showDuelFriends("loot"); speakNormal("约战好友");
            }
            return;
        }
        if (currentScreen.equals("eventcfg")) {
            if (focusIndex == 0) {
                // cycles 3 -> 4 -> 5 -> 3
                eventBagOption = eventBagOption == 3 ? 4 : (eventBagOption == 4 ? 5 : 3);
                if (focusItems.size() > 0) focusItems.get(0).setText("背包空间：" + eventBagOption);
                speakNormal("背包空间：" + eventBagOption);
                updateFocus();
            } else if (focusIndex == 1) {
                // Same 3 -> 4 -> 5 -> 3 cycle as the bag option. Any other value starts again at
                // 3.
                eventDensityOption = eventDensityOption == 3 ? 4 : (eventDensityOption == 4 ? 5 : 3);
                if (focusItems.size() > 1) focusItems.get(1).setText("刷新密度：" + eventDensityOption);
                speakNormal("刷新密度：" + eventDensityOption);
                updateFocus();
            } else if (focusIndex == 2) {
                prevScreenForDiff = "eventloot"; showEventDifficulty(true); speakNormal("选择难度");
            }
            return;
        }
        if (currentScreen.equals("eventsurv")) {
            if (focusIndex == 1) {
                prevScreenForDiff = "eventsurv"; showEventDifficulty(false); speakNormal("人机对战");
            } else if (focusIndex == 2) {
                duelFriendCache = null; showDuelFriends("surv"); speakNormal("约战好友");
            }
            return;
        }
        if (currentScreen.equals("duelfriends")) {
            if (duelFriendCache == null) return;
            // Friend rows start at index 0 with no header, so focusIndex maps straight onto
            // duelFriendCache.
            if (focusIndex < 0 || focusIndex >= duelFriendCache.size()) return;
            NetManager.FriendItem f = duelFriendCache.get(focusIndex);
            if (!f.online) {
                speakNormal(f.username + " 当前离线，不能约战");
                return;
            }
            showDuelDifficulty(f, duelMode);
            speakNormal("已选择 " + f.username);
            return;
        }
        if (currentScreen.equals("dueldiff")) {
            if (focusIndex >= 0 && focusIndex <= 2) {
                // Difficulty is stored as the focus position 0 to 2. Other indexes do nothing.
                duelDiff = focusIndex;
                doDuelInvite();
            }
            return;
        }
        if (currentScreen.equals("duelwait")) {
            if (focusIndex == 3) doDuelWait();
            else if (focusIndex == 4) doDuelCancel();
            return;
        }
        if (currentScreen.equals("duelincoming")) {
            if (focusIndex == 0) respondInvite(true);
            else if (focusIndex == 1) respondInvite(false);
            return;
        }
        if (currentScreen.equals("eventdiff")) {
            if (focusIndex >= 0 && focusIndex <= 2) {
                aiDiffIndex = focusIndex;
                // True only when the difficulty screen was reached from the loot event. Any other
                // or null origin starts the survival variant.
                startAiMatch("eventloot".equals(prevScreenForDiff));
            }
            return;
        }
        if (currentScreen.equals("duelsettle")) {
            if (focusIndex == 3) doSettleRestart();
            else if (focusIndex == 4) { showEventMenu(); speakNormal("返回赛事"); }
            return;
        }
        if (currentScreen.equals("duelwaitresult")) {
            if (focusIndex == 2) { showEventMenu(); speakNormal("返回赛事"); }
            return;
        }
        if (currentScreen.equals("duelresult")) {
            if (focusIndex == 3) { showEventMenu(); speakNormal("返回赛事"); }
            return;
        }
        if (currentScreen.equals("leaderboard")) {
            // On the leaderboard, any press refetches the page chosen earlier. The matching cache
            // is cleared first. An unset rankPage does nothing.
            if ("days".equals(rankPage)) { netRankCache = null; fetchLeaderboard(true); }
            else if ("loot".equals(rankPage)) { cupRankCache = null; fetchCupLeaderboard(true, true); }
            else if ("surv".equals(rankPage)) { cupRankCache = null; fetchCupLeaderboard(false, true); }
            return;
        }
        if (currentScreen.equals("record")) {
            showRecordDetail(focusIndex);
            return;
        }
        if (currentScreen.equals("recorddetail")) {
            if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                String itemText = focusItems.get(focusIndex).getText().toString();
                // "复制全部内容" copies the page. Any other row is read aloud. Both give the same short
                // vibration.
                if (itemText != null && itemText.equals("复制全部内容")) {
                    copyAllPageText();
                    vibrate(30);
                } else {
                    speakNormal(itemText);
                    vibrate(30);
                }
            }
            return;
        }
        if (currentScreen.equals("survivalrecord")) {
            if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                String itemText = focusItems.get(focusIndex).getText().toString();
                if (itemText != null && itemText.equals("复制全部内容")) {
                    copyAllPageText();
                    vibrate(30);
                } else {
                    speakNormal(itemText);
                    vibrate(30);
                }
            }
            return;
        }
        if (currentScreen.equals("trader")) {
            switch (focusIndex) {
            case 1:
                showRenameSelect(); speakNormal("修改类商品区"); break;
            case 2:
                showBuyItem(); speakNormal("增加类商品区"); break;
            case 3:
                speakNormal("装饰类商品区，开发中"); break;
            case 4:
                speakNormal("特殊商品区，开发中"); break;
            default:
                // Index 0 and the unmatched indexes are read aloud. Cases 3 and 4 only announce
                // that the section is in development.
                if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                    speakNormal(focusItems.get(focusIndex).getText().toString());
                }
                break;
            }
            return;
        }
        if (currentScreen.equals("rename")) {
            if (focusIndex == 0 || focusIndex == 1) {
                if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                    speakNormal(focusItems.get(focusIndex).getText().toString());
                }
                return;
            }
            // Rename screen layout: two read-only lines, then one item per renameTargets entry,
            // then the custom BGM entry, then the in-game BGM entry. With 3 targets, focus 2 to 4
            // rename, 5 opens custom BGM and 6 opens in-game BGM.
            int idx = focusIndex - 2;
            if (idx >= 0 && idx < renameTargets.length) {
                doRename(idx);
            } else if (idx == renameTargets.length) {
                showCustomBgm();
                speakNormal("自定义背景音乐");
            } else if (idx == renameTargets.length + 1) {
                showCustomInGameBgm();
                speakNormal("局内背景音乐");
            }
            return;
        }
        if (currentScreen.equals("customingame")) {
            List<String> files = customBgmFiles();
            // Index 0 is a header, files occupy 1 to files.size(), and the next item clears the
            // whole in-game selection.
            if (focusIndex >= 1 && focusIndex <= files.size()) {
                toggleInGameBgm(files.get(focusIndex - 1), focusIndex - 1);
            } else if (focusIndex == files.size() + 1) {
                customInGameList = "";
                saveCustomBgmPrefs();
                showCustomInGameBgm();
                speakNormal("已清空局内背景音乐选择");
            } else if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                speakNormal(focusItems.get(focusIndex).getText().toString());
            }
            return;
        }
        if (currentScreen.equals("bgmact")) {
            if (focusIndex == 0 && pendingBgmFile != null) {
                customBgmCurrent = pendingBgmFile;
                saveCustomBgmPrefs();
                restartMenuMusic();
                // The name is read into a local before the screen is redrawn, so the announcement
                // does not depend on pendingBgmFile afterwards.
                String n = pendingBgmFile;
                showCustomBgm();
                speakNormal("已播放 " + n);
            } else if (focusIndex == 1 && pendingBgmFile != null) {
                deleteBgmFile(pendingBgmFile);
            } else {
                showCustomBgm();
                speakNormal("返回自定义背景音乐");
            }
            return;
        }
        if (currentScreen.equals("custombgm")) {
            int total = focusItems.size();
            // While locked, index 1 is the unlock item. The balance is checked before deducting,
            // so coins never go below zero. For example, 130 coins leaves 30. The unlock is saved
            // and the new balance pushed before the screen is redrawn.
            if (!customBgmUnlocked) {
                if (focusIndex == 1) {
                    int coins = sm().getCoins();
                    if (coins < 100) {
                        speakNormal("罐头币不足，需要100，当前" + coins);
                        return;
                    }
                    sm().setCoins(coins - 100);
                    customBgmUnlocked = true;
                    saveCustomBgmPrefs();
                    pushCoinsNow();
                    speakNormal("已解锁，扣除100罐头币");
                    showCustomBgm();
                } else if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                    speakNormal(focusItems.get(focusIndex).getText().toString());
                }
                return;
            }
            List<String> files = customBgmFiles();
            // the picker entry exists only while fewer than 5 files are stored; the last item restores the default
            if (focusIndex >= 1 && focusIndex < files.size() + 1) {
                showBgmActionMenu(files.get(focusIndex - 1));
            } else if (files.size() < 5 && focusIndex == files.size() + 1) {
                openBgmPicker();
            } else if (focusIndex == total - 1
                    && (files.size() < 5 || files.size() + 1 == total - 1)) {
                customBgmCurrent = "";
                saveCustomBgmPrefs();
                restartMenuMusic();
                showCustomBgm();
                speakNormal("已恢复默认音乐");
            } else if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                speakNormal(focusItems.get(focusIndex).getText().toString());
            }
            return;
        }
        if (currentScreen.equals("buyitem")) {
            // The first two items are read-only text. Shop entries start at focus 2, so focus 2
            // buys SHOP_ITEMS[0].
            if (focusIndex == 0 || focusIndex == 1) {
                if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                    speakNormal(focusItems.get(focusIndex).getText().toString());
                }
                return;
            }
            int idx = focusIndex - 2;
            if (idx >= 0 && idx < SHOP_ITEMS.length) {
                buyItem(SHOP_ITEMS[idx], idx);
            }
            return;
        }
    }
    private List<NetManager.RankItem> netRankCache = null;

    // ════════════════════════════════════════════════════════════════
    // ── 表单提交分发 ─────────────────────────────────────────────
    private boolean inputSubmit(String k, String txt) {
        // A null key is treated as empty, so it falls through to the unknown-key branch and
        // returns to the menu.
        if (k == null) k = "";
        // 服务器登录：昵称
        if (k.equals("login_name")) {
            loginName = txt;
            closeInputDialog();
            showLoginForm();
            return true;
        }
        // 服务器登录：密码
        if (k.equals("login_pwd")) {
            loginPwd = txt;
            closeInputDialog();
            showLoginForm();
            return true;
        }
        // 服务器注册：昵称
        if (k.equals("reg_name")) {
            regName = txt;
            closeInputDialog();
            showRegisterScreen();
            return true;
        }
        // 服务器注册：密码
        if (k.equals("reg_pwd")) {
            regPwd = txt;
            closeInputDialog();
            showRegisterScreen();
            return true;
        }
        // 服务器注册：确认密码
        if (k.equals("reg_pwd2")) {
            regPwd2 = txt;
            closeInputDialog();
            showRegisterScreen();
            return true;
        }
        // 好友搜索
        if (k.equals("friend_search")) {
            closeInputDialog();
            doFriendSearch(txt);
            return true;
        }

        // 重命名 "rename:<编号>"
        if (k.startsWith("rename:")) {
            int uid = 0;
            // Skips the 7 characters of "rename:". A non-numeric suffix leaves uid at 0, and
            // commitRename is still called with 0.
            try { uid = Integer.parseInt(k.substring(7)); } catch (Exception ignored) {}
            closeInputDialog();
            commitRename(uid, txt);
            return true;
        }
        // 修改昵称流程：第一步「输入新昵称」
        if (k.equals("new_name")) {
            closeInputDialog();
            // The new nickname is kept here because the password step arrives as a separate submit
            // under another key.
            pendingNewNick = txt;
            // A server id above 0 means a server account, which needs a password before renaming.
            // Otherwise, or with too few coins, doChangeNick renames locally or refuses.
            if (nm().getServerId() > 0 && sm().getCoins() >= 500) {
                // 服务器账号：改名需要验证密码
                openInputDialog("rename_account_pwd", "输入密码以修改昵称", "");
            } else {
                doChangeNick(txt);
            }
            return true;
        }

        // 修改昵称流程：第二步「输入密码以修改昵称」（服务器账号）
        if (k.equals("rename_account_pwd")) {
            closeInputDialog();
            String nick = pendingNewNick;
            // The pending nickname is cleared before use, so a repeated submit cannot reuse it. If
            // it is empty, the flow goes back to the profile screen.
            pendingNewNick = "";
            if (nick == null || nick.isEmpty()) { showProfileAndRefresh(); return true; }
            doChangeNickWithPwd(nick, txt);
            return true;
        }
        // ── 兑换码 ──
        if (k.equals("exchange")) {
            closeInputDialog();
            // The code is trimmed, so a whitespace-only entry is rejected. exchangeMsg is set
            // before showExchangeScreen so the screen can display it.
            if (txt == null || txt.trim().isEmpty()) {
                exchangeMsg = "兑换失败：兑换码不能为空";
                speakNormal("兑换失败：兑换码不能为空");
                showExchangeScreen();
                return true;
            }
            if (nm().getServerId() <= 0) {
                exchangeMsg = "兑换失败：请先登录服务器账号";
                speakNormal("兑换失败：请先登录服务器账号");
                showExchangeScreen();
                return true;
            }
            doRedeemFromAbout(txt.trim());
            return true;
        }
        // 未知 key：关闭并回到菜单
        closeInputDialog();
        showMenu();
        return true;
    }

    // ── 服务器·登录 ──
    private void doLogin() {
        if (loginName == null || loginName.isEmpty()) { speakNormal("请先填写昵称"); return; }
        if (loginPwd  == null || loginPwd.isEmpty())  { speakNormal("请先填写密码"); return; }
        if (!loginAgreed) { speakNormal("请先同意隐私政策"); return; }
        if (netBusy)     { speakNormal("正在连接服务器，请稍候"); return; }
        final String nick = loginName.trim();
        // The password is used exactly as typed, with no trim, while the nickname is trimmed.
        final String pwd  = loginPwd;
        // Marked busy before the request, so a second press is refused by the netBusy check above.
        setNetBusy(true);
        speakNormal("正在登录，请稍候");
        saveForLoginFallback(new String[2], nick, pwd);
        nm().login(nick, pwd, new LoginCallback(nick, pwd));
    }

    // ── 等级修正：根据 exp 校正 level ──
    private void normalizeLevelByExp() {
        // Any exception skips both setters, so the stored level and exp stay as they were.
        try {
            int lv = sm().getLevel();
            int exp = sm().getExp();
            if (exp < 0) exp = 0;
            // Repeatedly spends exp on level-ups while it covers the next level's need. Example:
            // at level 3 with exp 250, if levels 3 and 4 each needed 100, this ends at level 5
            // with exp 50.
            while (lv < 100 && exp >= ProfileManager.expNeedForNextLevel(lv)) {
                exp -= ProfileManager.expNeedForNextLevel(lv);
                lv++;
            }
            // Level is capped at 100 and any leftover exp is dropped. A level above 100 coming in
            // is also clamped here.
            if (lv >= 100) { lv = 100; exp = 0; }
            sm().setLevel(lv);
            sm().setExp(exp);
        } catch (Exception ignored) {}
    }

    /**
     * 从服务器返回的 user 对象写回本地进度。
     */
    private void applyServerUser(JSONObject j) {
        if (j == null) return;
        // Keys missing from the user object leave local values untouched. An exception partway
        // through keeps the writes already made and skips the rest.
        try {
            if (j.has("level")) {
                sm().setLevel(j.optInt("level", 1));
            }
            if (j.has("coins")) {
                sm().setCoins(j.optInt("coins", 0));
            }
            if (j.has("exp")) {
                sm().setExp(j.optInt("exp", 0));
            }
            if (j.has("lootCups"))
                sm().setCupsAtLeast("loot", j.optInt("lootCups", 0));
            if (j.has("survCups"))
                sm().setCupsAtLeast("surv", j.optInt("survCups", 0));

            // This must run after level and exp are both written, so that server values which
            // overshoot a level get rolled into level-ups.
            normalizeLevelByExp();
            // 称号
            String ct = j.optString("currentTitle", "");
            if (!ct.isEmpty()) sm().setTitle(ct);
            // ownedTitles is a comma-separated list with blank entries dropped. An empty string or
            // an all-blank list leaves the local titles unchanged.
            String ot = j.optString("ownedTitles", "");
            if (!ot.isEmpty()) {
                List<String> lst = new ArrayList<String>();
                for (String s : ot.split(",")) {
                    s = s.trim();
                    if (!s.isEmpty()) lst.add(s);
                }
                if (!lst.isEmpty()) sm().setOwnedTitles(lst);
            }
            // 总计记录写回本地
            JSONObject tj = j.optJSONObject("record");
            if (tj != null) {
                // Keys in TOTAL_KEYS go through bumpTotalRec, while the fixed list below goes
                // through bumpTotal.
                for (String k : SaveManager.TOTAL_KEYS) {
                    if (tj.has(k)) sm().bumpTotalRec(k, tj.optInt(k, 0));
                }
                String[] sk = {"totalDays","totalEventYes","totalEventNo","totalWater",
                        "totalFood","totalOutingOk","totalOutingFail","totalLoot",
                        "totalDefendOk","totalDefendFail"};
                for (String k : sk) {
                    if (tj.has(k)) sm().bumpTotal(k, tj.optInt(k, 0));
                }
            }
        } catch (Exception ignored) {}
    }

    // 登录回退：把账号和密码放进给定数组
    private void saveForLoginFallback(String[] out, String nick, String pwd) {
        out[0] = nick;
        out[1] = pwd;
    }

    // ── 服务器·注册 ──
    private void doRegister() {
        if (regName == null || regName.isEmpty()) { speakNormal("请先填写昵称"); return; }
        if (regPwd  == null || regPwd.isEmpty())  { speakNormal("请先填写密码"); return; }
        // regPwd is non-null at this point. A null regPwd2 counts as a mismatch.
        if (!regPwd.equals(regPwd2))               { speakNormal("两次密码不一致"); return; }
        if (!regAgreed)                            { speakNormal("请先同意隐私政策"); return; }
        if (netBusy)                               { speakNormal("正在连接服务器，请稍候"); return; }
        final String nick = regName.trim();
        final String pwd  = regPwd;
        // Length limits apply to the trimmed nickname and are checked only after all the earlier
        // guards pass.
        if (nick.length() < 2)  { speakNormal("昵称至少2个字"); return; }
        if (pwd.length() < 4)   { speakNormal("密码至少4位"); return; }
        setNetBusy(true);
        speakNormal("正在注册，请稍候");
        nm().register(nick, pwd, new RegisterCallback(nick, pwd));
    }

    // ── 退出登录 ──
    private void doLogout() {
        sm().logout();
        nm().clearServerId();
        // The cached ranking is dropped so the next account does not see the old list. Privacy
        // agreement must be given again.
        netRankCache = null;
        loginName = ""; loginPwd = "";
        loginAgreed = false;
        speakNormal("已退出登录");
        showLoginScreen();
    }

    private void doChangeNick(String nick) {
        if (nick == null || nick.isEmpty()) {
            speakNormal("昵称不能为空");
            showProfileAndRefresh();
            return;
        }
        final int CHANGE_COST = 500;
        // The coin check runs before the offline/server split, so a shortfall stops both modes.
        if (sm().getCoins() < CHANGE_COST) {
            profileMsg = "罐头币不足，需要" + CHANGE_COST;
            showProfileAndRefresh();
            speakNotice("罐头币不足，需要" + CHANGE_COST);
            return;
        }
        sm().getUserName();
        // ── 离线模式：本地扣费改名 ──
        if (nm().getServerId() <= 0) {
            // Offline mode deducts the cost locally, for example 800 coins becomes 300.
            sm().setCoins(sm().getCoins() - CHANGE_COST);
            sm().setUserName(nick);
            pushCoinsNow();
            profileMsg = "昵称已改为：" + nick;
            speakNormal("昵称已改为 " + nick + "，扣除" + CHANGE_COST + "罐头币");
            showProfileAndRefresh();
            return;
        }
        // ── 服务器模式：改名在 inputSubmit 的 "rename_account_pwd" 分支经 doChangeNickWithPwd() 完成 ──
        speakNormal("改名需要验证密码，请稍候");
    }

    private void doChangeNickWithPwd(String newName, String pwd) {
        // The busy check comes before the password check, so an empty password during a request
        // only gets the busy notice.
        if (netBusy) { speakNormal("正在连接服务器，请稍候"); return; }
        if (pwd == null || pwd.isEmpty()) {
            speakNormal("密码不能为空");
            showProfileAndRefresh(); return;
        }
        setNetBusy(true);
        speakNormal("正在改名，请稍候");
        nm().rename(newName, pwd, new RenameCallback(newName));
    }

    private void adjustValue(int dir) {
        if (!inEditMode) return;
        try {
            if (editTarget.equals("语音音量")) {
                // Steps of 5 are clamped to 0 to 100, so 98 plus one step gives 100.
                ttsVolume = Math.max(0, Math.min(100, ttsVolume + dir * 5));
                speakNormal(ttsVolume + "%");
                playSound("buttonsfx/in8.mp3", false);
                updateSettingItem(0, "语音音量: " + ttsVolume + "%");
                updateFocus();
            } else if (editTarget.equals("语音语调")) {
                // Pitch moves by 0.1 within 0.3 to 2.0. Float sums can drift slightly, and %.1f
                // hides this in speech and display. Both engines get the setting so they keep the
                // same voice.
                ttsPitch = Math.max(0.3f, Math.min(2f, ttsPitch + dir * 0.1f));
                applyTTSSettings(ttsNormal);
                applyTTSSettings(ttsImportant);
                speakNormal(String.format("%.1f", ttsPitch));
                playSound("buttonsfx/in8.mp3", false);
                updateSettingItem(1, "语音语调: " + String.format("%.1f", ttsPitch));
                updateFocus();
            } else if (editTarget.equals("语音语速")) {
                // Rate shares the 0.1 step but allows up to 10.
                ttsRate = Math.max(0.3f, Math.min(10f, ttsRate + dir * 0.1f));
                applyTTSSettings(ttsNormal);
                applyTTSSettings(ttsImportant);
                speakNormal(String.format("%.1f", ttsRate));
                playSound("buttonsfx/in8.mp3", false);
                updateSettingItem(2, "语音语速: " + String.format("%.1f", ttsRate));
                updateFocus();
            } else if (editTarget.equals("音乐音量")) {
                musicVolume = Math.max(0, Math.min(100, musicVolume + dir * 5));
                applyMusicVolume();
                speakNormal(musicVolume + "%");
                playSound("buttonsfx/in6.mp3", false);
                updateSettingItem(4, "音乐音量: " + musicVolume + "%");
                updateFocus();
            } else if (editTarget.equals("音效音量")) {
                soundVolume = Math.max(0, Math.min(100, soundVolume + dir * 5));
                speakNormal(soundVolume + "%");
                playSound("buttonsfx/in6.mp3", false);
                updateSettingItem(5, "音效音量: " + soundVolume + "%");
                updateFocus();
            }
            // ── 调节后立即保存设置 ──
            saveSettings();
        } catch (Exception e) {}
    }

    public int getMusicVolume() { return musicVolume; }
    public int getSoundVolume() { return soundVolume; }
    public void adjustMusicVolume(int dir) {
        // Each call moves by dir itself, while adjustValue moves by 5 per step.
        musicVolume = Math.max(0, Math.min(100, musicVolume + dir));
        applyMusicVolume();
        saveSettings();
        // ── 调节时语音播报 ──
        if (survivalManager != null && survivalManager.isInEditMode()) {
            speakNormal("音乐音量 " + musicVolume + "%");
            playSound("buttonsfx/in8.mp3", false);
            survivalManager.updateSettingsDisplay();
        }
    }
    public void adjustSoundVolume(int dir) {
        soundVolume = Math.max(0, Math.min(100, soundVolume + dir));
        saveSettings();
        // ── 音效音量调节立即应用到播放中的音效 ──
        if (sfxlo1Player != null) {
            try {
                // Maps 0 to 100 onto MediaPlayer's 0 to 1 range, so 50 becomes 0.5.
                float vol = Math.min(1f, soundVolume / 100f);
                sfxlo1Player.setVolume(vol, vol);
            } catch (Exception ignored) {}
        }
        if (survivalManager != null && survivalManager.isInEditMode()) {
            speakNormal("音效音量 " + soundVolume + "%");
            playSound("buttonsfx/in8.mp3", false);
            survivalManager.updateSettingsDisplay();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            int keyCode = event.getKeyCode();

            // 输入界面的键盘显示时，除返回键外的按键交给系统处理
            if (inputKeyboardActive && currentScreen != null &&
                currentScreen.equals("input") && keyCode != KeyEvent.KEYCODE_BACK) {
                return super.dispatchKeyEvent(event);
            }

            // Volume and headset keys always reach the system so hardware volume keeps working.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||
                    keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                return super.dispatchKeyEvent(event);
            }
            // 按下事件交给 handleKeyDown 处理
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (handleKeyDown(event.getKeyCode())) return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // 确认类按键的释放事件直接消化掉
                int kc = event.getKeyCode();
                if (kc == KeyEvent.KEYCODE_ENTER
                    || kc == KeyEvent.KEYCODE_DPAD_CENTER
                    || kc == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || kc == KeyEvent.KEYCODE_SPACE
                    || kc == KeyEvent.KEYCODE_BUTTON_A
                    || kc == KeyEvent.KEYCODE_BUTTON_1) {
                    return true;
                }
            }
        } catch (Exception e) {}
        return super.dispatchKeyEvent(event);
    }

    private boolean handleKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return false;
        }
        // Until the entry sound finishes, or during a screen transition, all keys except volume
        // are swallowed.
        if (!isEntrySoundDone || isTransitioning) return true;

        if (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_BUTTON_1) {
            onDoubleTapAction(); return true;
        }
        if (survivalManager != null && currentScreen.equals("survival")) {
            // During the preparing phase, every key on the survival screen is ignored.
            if (survivalManager.isPreparingPhase()) return true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET
                    || keyCode == KeyEvent.KEYCODE_TAB) {
                if (survivalManager.isInEditMode()) survivalManager.adjustSettingValue(1);
                else survivalManager.moveFocusNext(); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_LEFT_BRACKET) {
                if (survivalManager.isInEditMode()) survivalManager.adjustSettingValue(-1);
                else survivalManager.moveFocusPrev(); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_ESCAPE
                    || keyCode == KeyEvent.KEYCODE_BACK) {
                survivalManager.goBack(); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { survivalManager.repeatCurrentFocus(); return true; }
            // Unhandled keys on the survival screen are consumed rather than passed on.
            return true;
        }
        // 游戏中：方向键移动玩家
        if (currentScreen.equals("game") && inGame) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { movePlayer(0, 1); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { movePlayer(0, -1); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { movePlayer(1, 0); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { movePlayer(-1, 0); return true; }
            return true;
        }
        // 主系统按键
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_TAB) {
            if (inEditMode) { adjustValue(1); }
            else if (!focusItems.isEmpty()) {
                // Wraps around: with 4 items, index 3 goes to 0, and left from 0 goes to 3.
                focusIndex = (focusIndex + 1) % focusItems.size();
                updateFocus();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (inEditMode) { adjustValue(-1); }
            else if (!focusItems.isEmpty()) {
                focusIndex = (focusIndex - 1 + focusItems.size()) % focusItems.size();
                updateFocus();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_ESCAPE
                || keyCode == KeyEvent.KEYCODE_BACK) {
            goBack(); return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Bounds check, because focusIndex can exceed a list that has since shrunk.
            if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                String text = focusItems.get(focusIndex).getText().toString();
                speakNormal(text);
                vibrate(10);
            }
            return true;
        }
        // Any other key is consumed on the main screens.
        return true;
    }

	private void onDoubleTapAction() {
        // Ordinary speech is cut off first so the action's feedback does not overlap it. The ready
        // flag guards against an engine that has not finished initialising, and the important
        // engine is not stopped.
        if(ttsNormalReady){try{ttsNormal.stop();}catch(Exception e){}}// 双击时先停止当前普通播报
        vibrate(50);
        if(currentScreen.equals("game")){pickupItem();return;}
        // Double taps do nothing during the survival preparing phase.
        if(survivalManager!=null&&currentScreen.equals("survival")){if(survivalManager.isPreparingPhase())return;survivalManager.onDoubleTap();return;}
        executeAction();
    }

    /*
     * 全局状态字段、初始化、Activity 生命周期、触控手势
     */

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
    /**
     * Bound to the main looper, so long-press runnables run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private float gameFood = 0f;
    private float gameWater = 0f;
    private long noticeLockUntil = 0;
    private String prevScreenForFocus = "";
    private String prevFocusText      = "";
    private boolean autoFocusKeepDone = false;

    // ============================
    // 输入框与登录/注册
    // ============================
    private EditText inputBox = null;
    private String pendingInputType = "";    // 登录页输入类型
    private String inputReturnScreen = "";   // 输入完成后返回的界面
    private String privacyReturnScreen = ""; // 隐私菜单/协议查看完返回的界面
    private boolean settingsFromLogin = false; // 设置是否从登录页进入
    private String loginName = "", loginPwd = "";
    private String regName = "", regPwd = "", regPwd2 = "";
    private String exchangeMsg = "";

    // ============================
    // 联网数据
    // ============================
    private String pendingNewNick = "";           // 待提交的新昵称
    private String serverAnnounce = "";           // 服务器下发的公告原文
    private String netMsg = "";                   // 各列表/操作页的联网提示与错误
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
    private String duelMode = "surv";              // 本次发起的对战模式
    /**
     * java.util.Timer runs its tasks on its own background thread, not the UI thread.
     */
    private Timer duelTimer = null;                 // 倒计时/轮询定时器
    private String duelPhase = "";                 // 对战流程阶段
    private String duelOppName = "";                // 对手昵称
    private NetManager.DuelItem pendingInvite = null;  // 待显示的邀请
    /**
     * Stopped in onPause and onDestroy, and started in onResume.
     */
    private Timer globalInviteTimer = null;            // 全局邀请轮询
    private String profileMsg = "";                    // 个人资料页提示(错误码等)

    // ============================
    // 个人资料
    // ============================
    private int profileKeepFocus = -1;                   // 个人资料页保持的焦点索引
    // ============================
    // 事件模式 / AI 对手
    // ============================
    private int eventBagOption = 3;             // 特殊模式背包格
    private int eventDensityOption = 3;          // 特殊模式密度
    /**
     * Indexed by aiDiffIndex, which must stay within 0..2.
     */
    private String[] aiDiffs = {"简单", "困难", "极端"};
    private int aiScoreDays = 0;                       // AI对手生存天数分
    private String settleOppName = "对手";    // 对手姓名

    private String prevScreenForDiff = "eventloot"; // 难度页返回目标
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
                    if (Math.abs(dy) >= TWO_FINGER_MIN_DY && Math.abs(dy) > Math.abs(dx)) {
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
                    if (dx > LONG_PRESS_SLOP || dy > LONG_PRESS_SLOP) {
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
        // The scavenge timers keep running in the background, so the round still ends; onDestroy
        // cancels them.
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

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private Runnable pendingSingleTap = null;

        public GestureListener() {}

        @Override public boolean onDown(MotionEvent e) { return true; }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!isEntrySoundDone || isTransitioning) return true;
            isDoubleTap = false;

            /* 生存界面：调用 SurvivalManager 的单击处理逻辑 */
            if (survivalManager != null && currentScreen.equals("survival")) {
                if (survivalManager.isPreparingPhase()) return true;  /* 准备阶段屏蔽操作 */
                survivalManager.onSingleTap();
                return true;
            }

            if (inEditMode || focusIndex >= focusItems.size()) return true;
            String text = focusItems.get(focusIndex).getText().toString();
            // Only one pending announcement is kept, so rapid taps speak the last focused text and
            // not a queue of them.
            if (pendingSingleTap != null) mainLayout.removeCallbacks(pendingSingleTap);
            pendingSingleTap = new DelayedSpeak(text);
            // Posting, even with no delay, defers the speech to a later pass of the message loop,
            // and DelayedSpeak checks isDoubleTap again when it finally runs.
            mainLayout.postDelayed(pendingSingleTap, 0);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!isEntrySoundDone || isTransitioning) return true;
            // Set before cancelling so a DelayedSpeak that is already queued sees it and stays
            // silent.
            isDoubleTap = true;
            if (pendingSingleTap != null) {
                mainLayout.removeCallbacks(pendingSingleTap);
                pendingSingleTap = null;
            }
            if (ttsNormalReady) { try { ttsNormal.stop(); } catch (Exception ignored) {} }
            vibrate(50);

            if (currentScreen.equals("game")) { pickupItem(); return true; }

            /* 生存界面双击：准备阶段屏蔽 */
            if (survivalManager != null && currentScreen.equals("survival")) {
                if (survivalManager.isPreparingPhase()) return true;
                survivalManager.onDoubleTap();
                return true;
            }

            executeAction();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            doLongPressCopy();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            if (!isEntrySoundDone || isTransitioning) return true;
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();

            /* 生存界面：方向手势交给 SurvivalManager 处理 */
            if (survivalManager != null && currentScreen.equals("survival")) {
                if (survivalManager.isPreparingPhase()) return true;
                // The larger axis decides the gesture: horizontal changes focus or a setting,
                // vertical goes back (up) or repeats the focus (down).
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (survivalManager.isInEditMode()) {
                        survivalManager.adjustSettingValue(dx > 0 ? 1 : -1);
                    } else {
                        if (dx > 0) survivalManager.moveFocusNext();
                        else survivalManager.moveFocusPrev();
                    }
                } else {
                    if (dy < 0) survivalManager.goBack();
                    else survivalManager.repeatCurrentFocus();
                }
                return true;
            }

            if (currentScreen.equals("game")) {
                if (inGame) {
                    // The first argument is the row step and the second the column step; a
                    // downward fling moves one row down.
                    if (Math.abs(dx) > Math.abs(dy)) movePlayer(0, dx > 0 ? 1 : -1);
                    else movePlayer(dy > 0 ? 1 : -1, 0);
                }
                return true;
            }

            if (Math.abs(dx) > Math.abs(dy)) {
                if (inEditMode) adjustValue(dx > 0 ? 1 : -1);
                else if (!focusItems.isEmpty()) {
                    if (dx > 0) focusIndex = (focusIndex + 1) % focusItems.size();
                    else focusIndex = (focusIndex - 1 + focusItems.size()) % focusItems.size();

                    // 用户主动切换焦点：立即解除通知锁
                    noticeLockUntil = 0L;

                    updateFocus();
                }
            } else {
                if (dy < 0) goBack();
                else {
                    if (focusIndex >= 0 && focusIndex < focusItems.size()) {
                        speakNormal(focusItems.get(focusIndex).getText().toString());
                        vibrate(10);
                    }
                }
            }
            return true;
        }

        private class DelayedSpeak implements Runnable {
            private final String text;
            DelayedSpeak(String t) { text = t; }
            @Override public void run() {
                // All three flags are read at run time, not at posting time, so a double tap, a
                // screen transition or an unfinished entry sound that happens in between
                // suppresses the speech.
                if (!isDoubleTap && !isTransitioning && isEntrySoundDone) {
                    speakNormal(text);
                    vibrate(10);
                }
            }
        }
    }

    /* ---------- 开屏音播完 ---------- */
    private class EntrySoundListener implements MediaPlayer.OnCompletionListener {
        @Override public void onCompletion(MediaPlayer mp) {
            // This flag gates every gesture handler, so input is ignored until the entry sound has
            // finished.
            isEntrySoundDone = true;
            try { entrySoundPlayer.release(); } catch (Exception ignored) {}
            entrySoundPlayer = null;

            // Any earlier music player is released before initMusic so that two background players
            // never run at once.
            if (musicPlayer != null) {
                try { musicPlayer.release(); } catch (Exception ignored) {}
                musicPlayer = null;
            }
            initMusic();
            if (musicPlayer != null && musicOn) {
                try {
                    applyMusicVolume();
                    musicPlayer.start();
                } catch (Exception ignored) {}
            }
            entryAfterLaunch();
        }
    }

    /* ---------- TTS 初始化监听 ---------- */
    private class NormalTtsInitListener implements TextToSpeech.OnInitListener {
        @Override public void onInit(int status) {
            // The ready flag is set only on SUCCESS; after a failed init it stays false. Both
            // listeners call checkTTSReady, so whichever engine finishes second sees both flags.
            if (status == TextToSpeech.SUCCESS) {
                ttsNormal.setLanguage(Locale.CHINESE);
                ttsNormalReady = true;
                applyTTSSettings(ttsNormal);
                checkTTSReady();
            }
        }
    }
    private class ImportantTtsInitListener implements TextToSpeech.OnInitListener {
        @Override public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                ttsImportant.setLanguage(Locale.CHINESE);
                ttsImportantReady = true;
                applyTTSSettings(ttsImportant);
                checkTTSReady();
            }
        }
    }

    /* ---------- 生存背景音循环切换监听器 ---------- */
    private class SurvivalBgmCompletion implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (survivalManager != null) {
                // Each finished track starts the next one, so the loop runs for as long as
                // survivalManager is set.
                String next = survivalManager.getNextBgm();
                playSurvivalMusic(next);
            }
        }
    }

    private class MenuSfxCompletion implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The effect chain continues only while the menu is showing; leaving the menu ends it
            // at the next completion.
            if ("menu".equals(currentScreen)) playNextSfxlo1();
        }
    }

    // ===== 准备提示音播完：释放并回调 =====
    private class DayPrepareCompletion implements MediaPlayer.OnCompletionListener {
        private final Runnable onComplete;
        DayPrepareCompletion(Runnable r) { this.onComplete = r; }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Release and the field reset happen before the callback, so the callback can assign a
            // new player to prepareDayPlayer.
            mp.release();
            prepareDayPlayer = null;
            if (onComplete != null) onComplete.run();
        }
    }

    // ===== 准备提示音播完：释放并回调 =====
    private class GghPrepareCompletion implements MediaPlayer.OnCompletionListener {
        private final Runnable onComplete;
        GghPrepareCompletion(Runnable r) { this.onComplete = r; }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Release and the field reset happen before the callback, so the callback can assign a
            // new player to prepareGghPlayer.
            mp.release();
            prepareGghPlayer = null;
            if (onComplete != null) onComplete.run();
        }
    }

    // ===== 准备提示：咳嗽音播完，释放并回调 =====
    private class CoughPrepareCompletion implements MediaPlayer.OnCompletionListener {
        private final Runnable onComplete;
        CoughPrepareCompletion(Runnable r) { this.onComplete = r; }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Release and the field reset happen before the callback, so the callback can assign a
            // new player to prepareCoughPlayer.
            mp.release();
            prepareCoughPlayer = null;
            if (onComplete != null) onComplete.run();
        }
    }

    // ===== 渐弱停止：每步降低音量，最后一步暂停 =====
    private class FadeOutStep implements Runnable {
        private final float startVol;
        private final float stepVol;
        private final int step;
        private final int steps;
        private final MediaPlayer player;

        FadeOutStep(float startVol, float stepVol, int step, MediaPlayer p, int steps) {
            this.startVol = startVol;
            this.stepVol = stepVol;
            this.step = step;
            this.player = p;
            this.steps = steps;
        }

        @Override public void run() {
            try {
                // Volume falls by 0.05 per step from full: step 0 gives 0.95, step 9 gives 0.5 and
                // step 19 gives 0.0, where playback is paused; the clamp keeps any later step at
                // zero.
                float v = 1.0F - ((step + 1) * 0.05F);
                if (v < 0) v = 0;
                player.setVolume(v, v);
                if (step == 19) { player.pause(); }
            } catch (Exception ignored) {}
        }
    }

    private class SpeakIfIdle implements Runnable {
        private final String text;
        SpeakIfIdle(String t) { text = t; }
        @Override public void run() {
            // Automatic speech is also held back while the notice lock is active.
            if (!isDoubleTap && !isTransitioning && isEntrySoundDone && !isNoticeLocked()) {
                speakNormal(text);
            }
        }
    }

    private class FocusRefreshFirst implements Runnable {
        @Override public void run() { updateFocus(); }
    }
    private class FocusRefreshSecond implements Runnable {
        @Override public void run() { updateFocus(); }
    }

    private class RetryCoinPush implements NetManager.Callback {
        private final int retry;
        RetryCoinPush(int retry) { this.retry = retry; }

        @Override
        public void onResult(boolean success, JSONObject data, String msg) {
            if (!success && retry < 3) {
                // Backoff grows linearly: retry 0 waits 1500 ms, retry 1 waits 3000 ms and retry 2
                // waits 4500 ms; once retry reaches 3 a failure is not retried again.
                mainLayout.postDelayed(new RetryDelay(retry), (retry + 1) * 1500L);
            }
        }

        private class RetryDelay implements Runnable {
            private final int retry;
            RetryDelay(int retry) { this.retry = retry; }
            @Override public void run() { pushCoinsNow(retry + 1); }
        }
    }

    /** 登录结果：服务器账号在本机建好本地账号后进入主菜单。 */
    private class LoginCallback implements NetManager.Callback {
        private final String nick, pwd;
        LoginCallback(String nick, String pwd) { this.nick = nick; this.pwd = pwd; }

        @Override
        public void onResult(boolean ok, JSONObject data, String msg) {
            setNetBusy(false);
            if (!ok) { speakNormal("登录失败：" + msg); return; }
            // The server checked the password, so its hash replaces the one stored on this device.
            String err = sm().hasAccount(nick) ? null : sm().registerAccount(nick);
            if (err == null) {
                sm().setCurrentAccount(nick);
                sm().setPasswordHash(AccountManager.hash(pwd));
                err = am().checkLogin(nick, pwd, true);
            }
            if (err != null) { nm().clearServerId(); speakNormal("登录失败：" + err); return; }
            applyServerUser(data);
            ProfileManager.refreshTitles(sm(), sm().getLevel());
            loginPwd = "";
            startGlobalInvitePoll();
            speakNormal("登录成功");
            showMenu();
        }
    }

    /** 注册结果：同时建本地账号（本机最多 2 个）并登录。 */
    private class RegisterCallback implements NetManager.Callback {
        private final String nick, pwd;
        RegisterCallback(String nick, String pwd) { this.nick = nick; this.pwd = pwd; }

        @Override
        public void onResult(boolean ok, JSONObject data, String msg) {
            setNetBusy(false);
            if (!ok) { speakNormal("注册失败：" + msg); return; }
            String err = am().checkRegisterOnly(nick, pwd, pwd, true);
            if (err == null) err = am().checkLogin(nick, pwd, true);
            if (err != null) { nm().clearServerId(); speakNormal("注册失败：" + err); return; }
            regPwd = ""; regPwd2 = "";
            startGlobalInvitePoll();
            speakNormal("注册成功");
            showMenu();
        }
    }

    /** 服务器改名结果：成功后本地改名并扣 500 罐头币。 */
    private class RenameCallback implements NetManager.Callback {
        private final String newName;
        RenameCallback(String newName) { this.newName = newName; }

        @Override
        public void onResult(boolean ok, JSONObject data, String msg) {
            setNetBusy(false);
            if (!ok) {
                profileMsg = "改名失败：" + msg;
                showProfileAndRefresh();
                speakNotice(profileMsg);
                return;
            }
            sm().setUserName(newName);
            sm().setCoins(sm().getCoins() - 500);
            pushCoinsNow();
            profileMsg = "昵称已改为：" + newName;
            speakNormal("昵称已改为 " + newName + "，扣除500罐头币");
            // Shown from local data: a refresh now could overtake the coin push.
            showProfileOnly();
        }
    }

    private class RecordUploadResult implements NetManager.Callback {
        private final boolean speak;
        RecordUploadResult(boolean speak) { this.speak = speak; }

        @Override
        public void onResult(boolean success, JSONObject data, String msg) {
            // Cleared before the outcome is checked, so a failed upload also ends the busy state.
            setNetBusy(false);

            if (success) {
                try {
                    if (data != null) {
                        // The current local value is the default, so a field that is present but
                        // not numeric leaves the stored value unchanged.
                        if (data.has("level")) sm().setLevel(data.optInt("level", sm().getLevel()));
                        if (data.has("coins")) sm().setCoins(data.optInt("coins", sm().getCoins()));
                        if (data.has("exp")) sm().setExp(data.optInt("exp", sm().getExp()));
                    }
                } catch (Exception ignored) {}

                netMsg = "战绩已同步到服务器";
                if (speak) speakNormal("战绩上传成功");
            } else {
                netMsg = "战绩上传失败：" + msg;
                if (speak) speakNormal("战绩上传失败：" + msg);
            }
        }
    }

    private class ProfileRefreshResult implements NetManager.Callback {
        @Override
        public void onResult(boolean success, JSONObject data, String msg) {
            // Reset before the failure check so a failed refresh does not block the next one.
            profileRefreshOnce = false;

            if (!success || data == null) return;

            try {
                applyServerUser(data);
                ProfileManager.refreshTitles(sm(), sm().getLevel());
            } catch (Exception ignored) {}

            // The profile is redrawn only if the user is still on that screen when the reply
            // arrives.
            if (currentScreen != null && currentScreen.equals("profile")) {
                showProfileOnly();
            }
        }
    }

    private class AnnounceResult implements NetManager.Callback {
        @Override
        public void onResult(boolean success, JSONObject data, String msg) {
            // The in-flight flag is always cleared, but announceFetched is set only on success, so
            // a failure leaves it false.
            announceFetching = false;

            if (!success || data == null) return;

            announceFetched = true;

            String content = data.optString("content", "");
            if (content == null) content = "";

            // The menu row is rebuilt only when the text differs from the stored announcement.
            if (!content.equals(serverAnnounce)) {
                serverAnnounce = content;
                refreshMenuAnnounceRow();
            }
        }
    }

    private class ExchangeResult implements NetManager.Callback {
        @Override
        public void onResult(boolean success, JSONObject data, String msg) {
            setNetBusy(false);

            if (success && data != null) {
                String reward = data.optString("reward", "");

                try {
                    // The old values are captured before the server values are applied, so the
                    // sounds play only when coins or level actually rose.
                    int oldLevel = sm().getLevel();
                    int oldCoins = sm().getCoins();

                    if (data.has("level")) sm().setLevel(data.optInt("level", sm().getLevel()));
                    if (data.has("coins")) sm().setCoins(data.optInt("coins", sm().getCoins()));

                    if (sm().getCoins() > oldCoins) playCoinSfx();
                    if (sm().getLevel() > oldLevel) playLevelUpSfx();

                    String owned = data.optString("ownedTitles", "");
                    if (owned != null && !owned.isEmpty()) {
                        List<String> list = new ArrayList<String>();
                        // The titles arrive as one comma-separated string; blank entries are
                        // dropped, and a list that ends up empty leaves the existing titles
                        // unchanged.
                        String[] arr = owned.split(",");
                        for (int i = 0; i < arr.length; i++) {
                            String s = arr[i].trim();
                            if (!s.isEmpty()) list.add(s);
                        }
                        if (!list.isEmpty()) sm().setOwnedTitles(list);
                    }

                    if (data.has("exp")) sm().setExp(data.optInt("exp", sm().getExp()));
                } catch (Exception ignored) {}

                profileMsg = "兑换成功！获得：" + reward;
                speakNormal("兑换成功，获得 " + reward);
                showProfileAndRefresh();
            } else {
                showProfileAndRefresh();
                // The profile is shown before the notice is spoken; an empty or null message falls
                // back to a generic failure phrase.
                speakNotice(msg == null || msg.isEmpty() ? "兑换失败" : msg);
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
            fetchQueuedFriendData();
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
            fetchQueuedFriendData();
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

    private class StartViewTimerRunnable implements Runnable {
        public void run() {
            startViewTimer();
        }
    }

    private class ShowMenuRunnable implements Runnable {
        public void run() {
            showMenu();
        }
    }

    // ====== 查看倒计时 ======
    private class ViewCountdown extends CountDownTimer {
        public ViewCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {
            // Truncated to whole seconds, so each of 5, 3 and 1 is spoken at most once per tick.
            int sec = (int) (millisUntilFinished / 1000);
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
        public GameCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 4999 ms counts as second 4.
            int sec = (int) (millisUntilFinished / 1000);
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
