package com.e123;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private LinearLayout mainLayout;
    private NetManager nm;
    private SharedPreferences prefs;

    // ========== 生存管理器 ==========
    private SurvivalManager survivalManager;
    private TextManager tm;                   // 文本模板管理器
    private int focusIndex = 0;
    private String currentScreen = "menu";
    private boolean explicitFocusSet = false;       private String[] persons = {"爸爸","妈妈"};
    private String[] difficulties = {"小男孩","胖子","沙皇炸弹"};
    private int personIndex = 0, difficultyIndex = 0;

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
    private void judgeLootDuel(int duelId){ enterDuelWaitResult(true, duelId, false); }
    private void judgeSurvDuel(int duelId, boolean mine){ enterDuelWaitResult(false, duelId, mine); }

    private int duelDuelId = 0;
    private String duelOppName;
    private static final String[] SHOP_ITEMS;

    private void pollDuelResult(int id, boolean loot, int diffIdx){
        // A non-positive id means the duel cannot be matched. The match is dropped and the event
        // screen is shown instead of polling.
        if (id<=0){ stopDuelPoll(); duelMatchActive = false;
            speakImportant("对方好像掉线了，本局约战已作废。"); showEventLootOrSurv(); return; }
        nm().getServerId();
        nm().duelPoll(new com.e123.NetManager.DuelCallback(){
            public void onRequests(int a,int c,java.util.ArrayList<com.e123.NetManager.DuelItem> p){}
            public void onInbox(com.e123.NetManager.DuelItem it){}
            public void onSettle(int a,int c,java.util.ArrayList<com.e123.NetManager.DuelItem> s){
                for (com.e123.NetManager.DuelItem d : s){
                    // Only the record for this duel is considered. A status other than 1 does not
                    // stop polling here, so the next poll checks it again.
                    if (d.id!=id) continue;
                    if (d.status==1){
                        stopDuelPoll();
                        int myScore  = d.amFrom ? d.fromScore : d.toScore;
                        int hisScore = d.amFrom ? d.toScore   : d.fromScore;
                        boolean iDied  = (d.amFrom ? d.fromDied : d.toDied) == 1;
                        boolean heDied = (d.amFrom ? d.toDied   : d.fromDied) == 1;
                        showDuelResult(d, myScore, iDied, hisScore, heDied);
                    }
                }
            }
            public void onDone(boolean o,String m,boolean aw){}
        });
    }
    private void showDuelResult(com.e123.NetManager.DuelItem d,
                                int myScore, boolean iDied, int hisScore, boolean heDied){
        // Polling is stopped before the null check, so even a null item ends the poll.
        stopDuelPoll(); if (d==null) return;
        boolean iWon = (d.winner>0) && ((d.amFrom && d.winner==d.fromUid) || (!d.amFrom && d.winner==d.toUid));
        int winSideX = d.winner==0 ? 0 : (iWon ? 1 : 2);
        if (iWon) awardCup("loot".equals(d.mode), d.diff);
        duelMatchActive = false;
        // The opponent name comes from duelOppName rather than from the item.
        openSettlement(true, "loot".equals(d.mode), d.diff, myScore, hisScore, iDied, heDied, duelOppName, winSideX, d.id);
    }

    // ---- 结算页 ----
    private boolean settleIsDuel=false, settleIsLoot=false, settleIDied=false, settleHeDied=false;
    private int settleDiff=0, settleMyScore=0, settleHisScore=0, settleWinner=0;
    private String settleOppName;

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
            boolean loot = settleIsLoot; int diff = settleDiff;
            // The AI rematch reuses the loot mode and difficulty of the finished game.
            aiDiffIndex = diff; startAiMatch(loot);
        }
    }

    private void startRematchFromSettle(){
        nm().duelPoll(new com.e123.NetManager.DuelCallback(){
            public void onRequests(int a,int c,java.util.ArrayList<com.e123.NetManager.DuelItem> p){}
            public void onInbox(com.e123.NetManager.DuelItem it){}
            public void onSettle(int a,int c,java.util.ArrayList<com.e123.NetManager.DuelItem> s){}
            public void onDone(boolean o,String m,boolean aw){}
        });
    }

    // ========== 事件模式 (赛事) ==========
    private boolean eventMode = false;
    private boolean duelMatchActive = false;

    // 赛事状态
    private int aiDiffIndex = 0;
    private String[] aiDiffs;
    private final String[] familyNames;

    private String[][] map;
    private int gridSize;
    private boolean inGame=false;
    private String gameRole="", gameDifficulty="";
    private ArrayList<String> backpack;
    private ArrayList<String> collectedRareItems;   // 珍稀事件物
    private ArrayList<String> collectedFamily;
    private float gameFood, gameWater;
    private int backpackSpaceOption=0, refreshDensity=0;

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

        survivalManager.setInitialResources(savedFood, savedWater, initialItems, role, diff);
        // 赛前物品进入背包（赛事模式不带入）
        try{
            // Throwing here skips carrying in pre-game items during events. The catch also
            // swallows any failure inside the loop, which leaves the pre-game list as it was.
            if (eventMode) throw new Exception("赛事禁止带入道具");
            java.util.List<String> pre = sm().getPreGameItems();
            if (pre!=null){
                for (int _pi=0; _pi<pre.size(); _pi++){ String pg=pre.get(_pi);
                    if (pg!=null && !pg.isEmpty()){
                        survivalManager.addItem(pg,1);
                        // Each carried-in item is added once to the game and passed with -1 to
                        // addOwnedItem. The list is then emptied so the items are not carried in
                        // again.
                        sm().addOwnedItem(pg, -1);
                    }
                }
                sm().setPreGameItems(new java.util.ArrayList<String>());
            }
        }catch(Exception ignore){}
        // The layout must be set before music and the preparation phase start, since those follow
        // on this screen.
        survivalManager.setContainerLayout(mainLayout);

        currentScreen = "survival";
        // 生存模式背景音乐开始播放
        survivalManager.startSurvivalMusic();
        // 进入准备阶段
        survivalManager.startPreparationPhase();
    }

}
