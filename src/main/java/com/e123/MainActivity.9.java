package com.e123;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    // ===== UI =====
    private LinearLayout mainLayout;

    // ===== 自定义背景音乐 =====
    private String customBgmCurrent = "";
    private String customBgmList = "";
    private ArrayList<TextView> focusItems = new ArrayList<TextView>();
    private int focusIndex = 0;
    private boolean explicitFocusSet = false;
    // 当前所在的页面标识
    private String currentScreen = "menu";
    private String gameRole = "";

    // ===== 所有可拾取道具 =====
    private ArrayList<String> allItems;

    // 正在操作的背景音乐文件
    private String pendingBgmFile;
    // 局内背景音乐列表（逗号分隔）
    private String customInGameList;

    // 改名目标（4家人 + 猫 + 狗）
    private String[] renameTargets;

    // ===== 商店道具 =====
    private static final String[] SHOP_ITEMS;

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
        showPreGameItems(index + 2);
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
        mainLayout.addView(makeItem("价格：每件 " + 20 + " 罐头币"));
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
        final int price = 20;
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
}
