/*
 * Tests SurvivalManager by reaching into it through Robolectric reflection. Each test first calls
 * startGame, which saves a scavenging result in the shelter60 preferences, starts survival mode
 * and keeps the activity's survivalManager in sm, so every helper below acts on that one instance.
 * Tests then either set private fields and call private methods by name, or drive the menus by
 * picking a row in focusItems and calling onDoubleTap. Where the result depends on chance, a test
 * replaces the manager's random field with a Random subclass whose nextInt or nextBoolean returns
 * a fixed value, so only one branch can run.
 */
package com.e123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Issue 7: survival parts that were written but not joined (survival.md §3). */
public class SurvivalMendsTest extends AppTest {
    /**
     * Null until startGame runs, so get, set, run, tap and dad need startGame first.
     */
    private SurvivalManager sm;

    /** Starts a survival game as the app does after scavenging: 爸爸 plus the family, with the given items. */
    private void startGame(String items) {
        launch();
        // The item list always starts with the three family members; the items named by the test
        // follow the trailing comma, and an empty string leaves only the family.
        activity.getSharedPreferences("shelter60", Context.MODE_PRIVATE).edit()
                .putFloat("saved_food", 5).putFloat("saved_water", 5)
                .putString("saved_items", "妈妈,儿子,女儿," + items)
                .putString("saved_player_role", "爸爸").putString("saved_difficulty", "胖子").commit();
        call("startSurvivalMode");
        idle(9000);
        sm = field("survivalManager");
    }

    private <T> T get(String f) { return ReflectionHelpers.getField(sm, f); }

    private void set(String f, Object v) { ReflectionHelpers.setField(sm, f, v); }

    /**
     * Calls a SurvivalManager method by name with the given arguments, for example
     * run("applyEffectCode", "map_search:2", -1) looks up applyEffectCode(String, int).
     */
    @SuppressWarnings("unchecked")
    private void run(String method, Object... args) {
        ClassParameter<?>[] ps = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++)
            ps[i] = ClassParameter.from((Class<Object>) (args[i] instanceof Integer ? int.class : args[i].getClass()), args[i]);
        ReflectionHelpers.callInstanceMethod(sm, method, ps);
    }

    /**
     * Reads a field of 爸爸's entry in the persons map, which is keyed by role name.
     */
    private <T> T dad(String f) { return ReflectionHelpers.getField(((Map<String, ?>) get("persons")).get("爸爸"), f); }

    /** Focuses the row tagged key (else the first whose text contains key) and double-taps it. */
    private void tap(String key) {
        List<TextView> rows = get("focusItems");
        // The first pass looks for a tag match over all rows before the second pass tries text, so
        // a tagged row wins even when an earlier row's text contains the key.
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < rows.size(); i++)
                if (pass == 0 ? key.equals(rows.get(i).getTag()) : rows.get(i).getText().toString().contains(key)) {
                    set("focusIndex", i);
                    // The double tap acts on the row at focusIndex, which is why the index is set
                    // first.
                    sm.onDoubleTap();
                    return;
                }
        throw new AssertionError("no row " + key + ": " + screen());
    }

    private List<String> todayEventIds() {
        List<String> ids = new ArrayList<>();
        // Collects each event's id field, in the order of todayEvents.
        for (Object e : (List<?>) get("todayEvents")) ids.add(ReflectionHelpers.getField(e, "id"));
        return ids;
    }

    @Test public void mapSearchOptionRunsTheSearch() {
        startGame("");
        set("currentOutcomeIndex", 1);
        run("applyEffectCode", "map_search:2", -1);
        assertTrue(get("todayRecords").toString(), ((List<?>) get("todayRecords")).contains("（什么都没找到）"));
    }

    @Test public void bathingLowersSicknessToTwoAndRaisesNobody() {
        startGame("");
        Object mom = ((Map<String, ?>) get("persons")).get("妈妈");
        ReflectionHelpers.setField(mom, "sickLevel", 4);
        run("applyEffectCode", "bath_spray", -1);
        assertEquals(2, (int) ReflectionHelpers.getField(mom, "sickLevel"));
        assertEquals(0, (int) dad("sickLevel"));
    }

    @Test public void outingSetToNoKeepsThePersonHome() {
        startGame("");
        set("outingUnlocked", true);
        sm.showOutingScreen();
        tap("go_toggle");
        tap("爸爸");
        tap("confirm");
        sm.showEndScreen();
        tap("是 - 进入下一天");
        // The sequence toggles go_toggle before choosing 爸爸, confirms, then ends the day; 爸爸 must
        // still be home afterwards.
        assertFalse(dad("isOut"));
    }

    @Test public void carriedMaskAndMedkitSetTheOutingRisks() {
        startGame("防毒面具,医疗包");
        set("outingUnlocked", true);
        sm.showOutingScreen();
        tap("爸爸");
        tap("防毒面具");
        tap("confirm");
        // 防毒面具 is chosen as the primary carry and 医疗包 as the secondary one, each followed by its
        // own confirm.
        tap("医疗包");
        tap("confirm");
        set("random", new Random(1) { @Override public int nextInt(int n) { return n - 1; } }); // the outing succeeds
        // With nextInt(n) always returning n - 1, every roll takes the top of its range.
        run("resolveOutingDispatch");
        assertEquals(20, (int) dad("outingSickRateSnap"));
        assertEquals(1, (int) dad("outingInjuryRateSnap"));
    }

    @Test public void secondaryCarryListLeavesOutThePrimaryItem() {
        startGame("防毒面具,医疗包");
        set("outingUnlocked", true);
        sm.showOutingScreen();
        tap("爸爸");
        tap("防毒面具");
        tap("confirm");
        assertEquals("carry_secondary", get("currentScreen"));
        assertTrue(screen(), screenTexts().contains("医疗包"));
        // The secondary list must offer the other carried item but not the one already picked as
        // primary.
        assertFalse(screen(), screenTexts().contains("防毒面具"));
    }

    @Test public void repelGuardAndBanditEndingTakeEffect() {
        startGame("");
        set("banditAtDoor", true);
        run("applyEffectCode", "hurt_repel", -1);
        run("applyBdEffect", "BD_HOME", 4); // 不管: the guard repels them
        TextManager text = get("textManager");
        assertTrue(((List<?>) get("todayRecords")).contains(text.bdMutantGuard()));
        set("random", new Random(1) { @Override public int nextInt(int n) { return 0; } });
        // With nextInt always 0 and no guard set up this time, the same BD_HOME option must end
        // the game with BANDIT.
        run("applyBdEffect", "BD_HOME", 4); // unguarded: the bandit ending
        assertEquals("BANDIT", get("triggeredEnding"));
        set("currentDay", 30);
        run("banditHomeEvent");
        assertFalse(todayEventIds().contains("BD_HOME"));
    }

    @Test public void dogAtHomeAsksForCansOrToGoOut() {
        startGame("狗");
        set("dogStage", 5);
        set("random", new Random(1) { @Override public boolean nextBoolean() { return false; } });
        sm.showEndScreen();
        tap("是 - 进入下一天");
        assertTrue(todayEventIds().toString(), todayEventIds().contains("DG_EAT") && !todayEventIds().contains("DG_OUT"));
        idle(9000);
        set("dogDailyLastDay", -99);
        set("random", new Random(1) { @Override public boolean nextBoolean() { return true; } });
        // The second day runs with dogDailyLastDay pushed to -99 and nextBoolean fixed to true,
        // and must now give DG_OUT without DG_EAT.
        sm.showEndScreen();
        tap("是 - 进入下一天");
        assertTrue(todayEventIds().toString(), todayEventIds().contains("DG_OUT") && !todayEventIds().contains("DG_EAT"));
    }
}
