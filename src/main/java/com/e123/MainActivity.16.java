package com.e123;

import android.app.Activity;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {

    // ═══════════════════════════════════════════════════════════════
    //  TTS（双引擎：重要/普通）
    // ═══════════════════════════════════════════════════════════════
    private TextToSpeech ttsNormal;
    private TextToSpeech ttsImportant;
    private boolean ttsNormalReady = false;

    // ═══════════════════════════════════════════════════════════════
    //  音量
    // ═══════════════════════════════════════════════════════════════
    private float ttsPitch = 1.0f;
    private float ttsRate = 1.0f;
    private int ttsVolume = 50;
    private int musicVolume = 100;
    private boolean isEntrySoundDone = false;
    private MediaPlayer sfxlo1Player;
    private int soundVolume = 100;

    // ═══════════════════════════════════════════════════════════════
    //  全局状态
    // ═══════════════════════════════════════════════════════════════
    private int focusIndex = 0;
    private String currentScreen = "menu"; // 当前屏幕名
    private boolean inEditMode = false;
    private String editTarget = "";

    // ═══════════════════════════════════════════════════════════════
    //  登录/注册状态
    // ═══════════════════════════════════════════════════════════════
    private boolean inputKeyboardActive = false; // 输入键盘是否正在显示
    private ArrayList<TextView> focusItems = new ArrayList<>();
    private boolean inGame = false;
    private boolean isTransitioning = false; // 屏幕跳转期间屏蔽按键
    private String regName;
    private String regPwd;
    private String regPwd2;
    private boolean regAgreed = false;

    private String loginName;
    private String loginPwd;
    private boolean loginAgreed = false;

    private SurvivalManager survivalManager;

    // ═══════════════════════════════════════════════════════════════
    //  网络
    // ═══════════════════════════════════════════════════════════════
    private NetManager nm;
    private boolean netBusy;

    private String profileMsg;
    private String exchangeMsg;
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
            // Otherwise the rename is done locally.
            if (nm().getServerId() > 0) {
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
        nm().login(nick, pwd, new _100000083(nick, pwd));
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
        nm().register(nick, pwd, new _100000084(nick, pwd));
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

    // ── 修改昵称流程中转：保留新昵称，等待密码验证 ──
    private String pendingNewNick;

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
        nm().rename(newName, pwd, new _100000085(newName));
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
}
