package com.e123;

import android.app.Activity;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Goods on the buy screen, listed in order from focus index 2.
     */
    private static final String[] SHOP_ITEMS;
    
    private boolean customBgmUnlocked = false;
    
    /**
     * An empty string means no custom track is chosen. Setting it back to "" is how the default
     * music is restored.
     */
    private String customBgmCurrent = "";

    /**
     * Items of the current screen in focus order. focusIndex indexes this list, so most branches
     * bounds-check it before reading a label.
     */
    private ArrayList<TextView> focusItems = new ArrayList<TextView>();
    private int focusIndex = 0;
    /**
     * Screen name that handleScreenAction dispatches on. It must match one of the literal strings
     * tested there exactly.
     */
    private String currentScreen = "menu";
    private boolean tutorialInChapter = false;

    private String pendingInputType;
    private String privacyReturnScreen;
    private boolean settingsFromLogin;

    private String loginName;
    private String loginPwd;
    private boolean loginAgreed = false;

    private String regName;
    private String regPwd;
    private String regPwd2;
    private boolean regAgreed = false;

    private boolean inputKeyboardActive = false;


    private List<NetManager.RankItem> netRankCache;
    private List<NetManager.FriendItem> friendCache;
    private List<NetManager.CupItem> cupRankCache;
    private String rankPage;
    private String rankDiff;
    private NetManager.FriendItem pendingDeleteFriend;
    private NetManager.FriendItem pendingReqItem;

    private String duelMode;
    private int duelDiff;
    private List<NetManager.FriendItem> duelFriendCache;

    private int eventBagOption;
    private int eventDensityOption;
    private int aiDiffIndex;
    private String prevScreenForDiff;

    private String pendingBgmFile;
    private String customInGameList;

    /**
     * Entries shown on the rename screen from focus 2 onward, one item each.
     */
    private String[] renameTargets;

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
            case 3: privacyReturnScreen = "login"; showPrivacyScreen(); break;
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
            case 4: privacyReturnScreen = "register"; showPrivacyScreen(); break;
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

}
