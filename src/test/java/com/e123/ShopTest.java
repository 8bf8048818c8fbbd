/*
 * Tests of the trader's shop, run as a local player given a coin balance: buying items to carry
 * into a new game, renaming family members, the custom menu music list, and picking in-game music.
 * Each test checks the result in what is spoken and shown, in SaveManager or TextManager, and in
 * the "shelter60" preferences that appPref reads.
 */
package com.e123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

public class ShopTest extends AppTest {

    private String appPref(String key) {
        // Returns null when the key was never written.
        return activity.getSharedPreferences("shelter60", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test public void boughtItemsCanBeCarriedIntoANewGame() {
        localPlayer("老王", 30);
        choose("商贩");
        choose("增加类商品区");
        choose("斧头");
        // The axe costs 20: 30 - 20 = 10. The second buy is then refused because 10 < 20.
        assertTrue(spoken(), spoken().contains("购买成功：斧头，扣除20罐头币，剩余10"));
        assertTrue(screen(), screen().contains("当前罐头币：10") && screen().contains("斧头，当前数量1"));
        choose("斧头");
        assertTrue(spoken(), spoken().contains("购买失败：罐头币不足，需要20，当前10"));
        // Two backs lead from the shop to the trader, then to the menu.
        call("goBack"); call("goBack");
        choose("新游戏");
        choose("带入道具");
        // Choosing the row toggles it to selected and stores the item in the pre-game list.
        choose("斧头，库存1，已选：否");
        assertEquals("斧头，库存1，已选：是", focused());
        assertEquals("[斧头]", SaveManager.get(activity).getPreGameItems().toString());
    }

    @Test public void renamedFamilyMemberShowsInTheGameTexts() {
        localPlayer("老王", 150);
        choose("商贩");
        choose("修改类商品区");
        choose("爸爸：爸爸");
        input("老李");
        // A rename costs 100: 150 - 100 = 50.
        assertTrue(spoken(), spoken().contains("改名成功：老李，扣除100罐头币，剩余50"));
        assertTrue(screen(), screen().contains("爸爸：老李"));
        // A fresh TextManager reads the saved name, so the rename is persisted.
        assertEquals("老李", new TextManager(activity).roleNameOf("爸爸"));
        call("goBack"); call("goBack");
        choose("新游戏");
        assertTrue(screen(), screen().contains("人物：老李"));
    }

    @Test public void renameRefusals() {
        localPlayer("老王", 100);
        choose("商贩");
        choose("修改类商品区");
        choose("爸爸：");
        // This first rename spends the whole 100, leaving 0 coins for the cases below.
        input("老李");
        // With 0 coins, the first five cases still fail on their name rule, so the name checks run
        // before the coin check; only a valid name reaches the coin refusal.
        String[][] cases = {{"老李", "家人不能重名"}, {" ", "名字不能为空"}, {"一二三四五六七八九", "名字太长"},
                {"好妈妈", "名字不能包含家人称呼"}, {"Ted", "这个名字不可用"}, {"小红", "罐头币不足，需要100，当前0"}};
        for (String[] c : cases) {
            choose("妈妈：");
            input(c[0]);
            assertTrue(c[1] + "\n" + spoken(), spoken().contains("改名失败：" + c[1]));
            // A refused rename leaves the name unchanged.
            assertTrue(screen(), screen().contains("妈妈：妈妈"));
        }
        assertEquals("妈妈", new TextManager(activity).roleNameOf("妈妈"));
    }

    @Test public void customMenuMusicUnlockAddPlayDeleteRestore() throws Exception {
        localPlayer("老王", 100);
        choose("商贩");
        choose("修改类商品区");
        choose("自定义背景音乐");
        choose("解锁");
        assertTrue(spoken(), spoken().contains("已解锁，扣除100罐头币"));
        choose("添加新音乐");
        // 添加新音乐 opens an ACTION_OPEN_DOCUMENT picker. The test answers it by calling
        // onActivityResult with the same request code, RESULT_OK and a 3-byte temporary file.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File song = File.createTempFile("song", ".mp3");
        song.deleteOnExit();
        Files.write(song.toPath(), new byte[]{1, 2, 3});
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, pick.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().setData(Uri.fromFile(song))));
        idle(100);
        // The picked file is copied under a generated name and becomes the current track.
        assertTrue(screen(), screen().contains("第1首：自定义1.mp3（当前）"));
        File copy = new File(activity.getFilesDir(), "custombgm/自定义1.mp3");
        assertEquals(3, copy.length());
        choose("恢复默认音乐");
        // Restoring the default music removes the current marker, so the row ends right after the
        // file name.
        assertTrue(screen(), screen().contains("第1首：自定义1.mp3\n"));
        choose("第1首");
        choose("播放这首");
        assertTrue(spoken(), spoken().contains("已播放 自定义1.mp3"));
        // Playing a track records it as custom_bgm_current.
        assertEquals("自定义1.mp3", appPref("custom_bgm_current"));
        choose("第1首");
        choose("删除这首");
        assertTrue(spoken(), spoken().contains("已删除 自定义1.mp3"));
        assertFalse(screen(), screen().contains("第1首"));
        // Deleting a track also removes its copied file.
        assertFalse(copy.exists());
    }

    @Test public void inGameMusicSelectionHoldsAtMostFive() {
        RuntimeEnvironment.getApplication().getSharedPreferences("shelter60", Context.MODE_PRIVATE).edit()
                .putBoolean("custom_bgm_unlocked", true).putString("custom_bgm_list", "a.mp3,b.mp3,c.mp3,d.mp3,e.mp3,f.mp3").commit();
        localPlayer("老王", 0);
        choose("商贩");
        choose("修改类商品区");
        choose("局内背景音乐");
        // Six unselected tracks are chosen one by one; the sixth is refused at the limit of five.
        for (String f : new String[]{"a", "b", "c", "d", "e", "f"}) choose("未选：" + f + ".mp3");
        assertTrue(spoken(), spoken().contains("最多只能选5首"));
        assertTrue(screen(), screen().contains("已选 5 / 5 首") && screen().contains("未选：f.mp3"));
        choose("已选：b.mp3");
        // Deselecting b keeps the other selections in their order, joined by commas.
        assertEquals("a.mp3,c.mp3,d.mp3,e.mp3", appPref("custom_ingame_list"));
    }
}
