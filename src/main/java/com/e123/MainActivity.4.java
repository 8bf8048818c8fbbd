package com.e123;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

public class MainActivity extends Activity {

    private LinearLayout mainLayout;
    private Handler mainHandler;

    // 子系统管理器（惰性初始化）
    private SaveManager saveManager;
    private AccountManager accountManager;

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

    // 新手教程状态（当前在章节阅读中）
    private boolean tutorialInChapter = false;
    /**
     * Used as the index into chapterTitles and the loaded chapter array.
     */
    private int tutorialChapterIndex = 0;  // 0=基础功能, 1=拾荒教学, 2=生存技巧

    // 语音参数
    private float ttsPitch = 1.0f;
    private float ttsRate = 1.0f;

    // 设置参数
    private int ttsVolume = 50;
    private boolean musicOn = true;
    private int musicVolume = 100;
    private int soundVolume = 100;
    private boolean vibrateOn = true;
    private boolean settingsFromLogin;

    private ArrayList<TextView> focusItems = new ArrayList<>();
    private int focusIndex = 0;
    private boolean explicitFocusSet;
    private String currentScreen = "menu";
    private boolean isDoubleTap = false;

    // 输入框状态
    private EditText inputBox;
    private String pendingInputType; // 标识当前正在输入什么
    private String inputReturnScreen; // 输入完成返回哪个页面

    // 登录/注册表单状态（跨重绘暂存）
    private String loginName, loginPwd;
    private boolean loginAgreed = false;
    private String regName, regPwd, regPwd2;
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
        // The input type is checked before the return page, so any type starting with "rename"
        // goes back to the rename list whatever page it was opened from.
        if (inputType != null && inputType.startsWith("rename")) {
            showRenameSelect();
        } else if ("login".equals(returnPage)) {
            showLoginScreen();
        } else if ("register".equals(returnPage)) {
            showRegisterScreen();
        } else if ("profile".equals(returnPage)) {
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
}
