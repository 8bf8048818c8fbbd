/*
 * Tests how SurvivalManager reads events.txt and the text rules TextManager gives its callers. ids
 * sums up each event as its id and option count, or its type for non-single events, so whole lists
 * compare as one string. reload writes the given text into a temporary apk under
 * assets/events.txt, opens it with a fresh AssetManager, points the activity's resources at it
 * just while loadEvents runs, then puts the old resources back. The text test checks infection
 * slot roles, the stability of the edEnd texts and custom role names saved through SaveManager.
 */
package com.e123;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TextAndEventsTest extends AppTest {
    /** Each event as id(number of options), or id(toggle). */
    private static List<String> ids(List<SurvivalManager.EventData> events) {
        List<String> out = new ArrayList<>();
        // A single event with two options gives E002(2); a toggle event gives E012(toggle).
        for (SurvivalManager.EventData e : events) out.add(e.id + "(" + (e.type.equals("single") ? "" + e.options.size() : e.type) + ")");
        return out;
    }

    /** Has the game's SurvivalManager load events.txt again, read from an apk holding the given text. */
    private List<SurvivalManager.EventData> reload(SurvivalManager sm, String eventsTxt) throws Exception {
        File apk = File.createTempFile("events", ".apk");
        apk.deleteOnExit();
        // Closing the zip in the try block finishes the entry before the AssetManager opens the
        // file.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            z.putNextEntry(new ZipEntry("assets/events.txt"));
            z.write(eventsTxt.getBytes(StandardCharsets.UTF_8));
        }
        // AssetManager's constructor and addAssetPath are not public, so both go through
        // reflection.
        AssetManager am = ReflectionHelpers.callConstructor(AssetManager.class);
        ReflectionHelpers.callInstanceMethod(am, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        Resources res = activity.getResources();
        // Replacing mResources makes the activity's getResources return resources over the
        // temporary apk, with the same display metrics and configuration as before.
        ReflectionHelpers.setField(ContextThemeWrapper.class, activity, "mResources", new Resources(am, res.getDisplayMetrics(), res.getConfiguration()));
        List<SurvivalManager.EventData> all = ReflectionHelpers.getField(sm, "allEvents");
        // Cleared first; the test relies on loadEvents adding into this same list, which is then
        // returned.
        all.clear();
        ReflectionHelpers.callInstanceMethod(sm, "loadEvents");
        // The original resources are restored so later code reads the real assets again.
        ReflectionHelpers.setField(ContextThemeWrapper.class, activity, "mResources", res);
        return all;
    }

    @Test public void loadEventsReadsSingleAndToggleLinesAndDropsStrayOrShortOnes() throws Exception {
        launch();
        call("startSurvivalMode");
        SurvivalManager sm = field("survivalManager");
        List<SurvivalManager.EventData> real = ReflectionHelpers.getField(sm, "allEvents");
        assertEquals("[E002(2), E007(2), E012(toggle), E013(toggle), E066(2), E015(5), E016(5), E032(3), E035(6), E036(5), E053(2), "
                + "E065(2), E069(2), E070(2), E071(2), E073(2), E074(2), E080(5), E081(2), E082(2), E083(3), E086(2), E089(2), E092(2)]", ids(real).toString());
        SurvivalManager.EventData e012 = real.get(2);
        // E012 is a toggle event that needs 手电筒, has effect add_random_item_or_water, minDay 3 and
        // maxTimes 2.
        assertEquals("使用手电筒|手电筒|add_random_item_or_water|3|2", e012.buttonLabel + "|" + e012.requireItem + "|" + e012.effect + "|" + e012.minDay + "|" + e012.maxTimes);
        assertEquals("去翻一翻", real.get(0).options.get(0).label);
        List<SurvivalManager.EventData> crafted = reload(sm,
                "O|E1|早到的选项|||none|x\nS|E1|标题|day_after:3|描述一@@@描述二||\nO|E1|选项|||remove_item:斧头|y\nS|E2|短行\nE3|开关|描述|是|否|按钮||none|\n");
        // Only E1 and E3 are kept, and E1 has one option, so both the early O line and the short
        // E2 line are dropped.
        assertEquals("[E1(1), E3(toggle)]", ids(crafted).toString());
        SurvivalManager.EventData e1 = crafted.get(0);
        // The empty maxTimes field comes out as 99.
        assertEquals(99, e1.maxTimes);
        assertArrayEquals(new String[]{"描述一", "描述二"}, e1.descriptions);
        // The option's requireItem is 斧头, the item named in its remove_item:斧头 field.
        assertEquals("选项|斧头", e1.options.get(0).label + "|" + e1.options.get(0).requireItem);
    }

    @Test public void textRulesCallersRestOn() throws Exception {
        launch();
        TextManager tm = new TextManager(activity);
        // Slots 0 to 5 pair up as son, son, daughter, daughter, mom, mom, and each infection
        // description starts with its slot's role name.
        String[] slots = {"儿子", "儿子", "女儿", "女儿", "妈妈", "妈妈"};
        for (int i = 0; i < slots.length; i++) {
            assertEquals(slots[i], tm.ixInfectRoleOf(i));
            assertEquals(0, tm.ixInfectDescs()[i].indexOf(slots[i]));
        }
        // Indexes outside 0 to 5, here -1 and 6, give null.
        assertNull(tm.ixInfectRoleOf(-1));
        assertNull(tm.ixInfectRoleOf(6));
        // Each public edEnd method is called with no arguments, and two calls in a row must give
        // equal results five times over.
        for (Method m : TextManager.class.getMethods())
            if (m.getName().startsWith("edEnd"))
                for (int i = 0; i < 5; i++) assertEquals(m.getName(), m.invoke(tm), m.invoke(tm));
        // Names that are not roles come back unchanged.
        assertEquals("罐头", tm.roleNameOf("罐头"));
        assertEquals("上交区", tm.roleNameOf("上交区"));
        SaveManager.get(activity).setRoleName("son", "小明");
        assertEquals("小明", tm.roleNameOf("儿子"));
        // The saved name 小明 takes the place of 儿子 at the start of slot 0's description; both names
        // are two characters, so substring(0, 2) is exactly the name.
        assertEquals("小明", tm.ixInfectDescs()[0].substring(0, 2));
    }
}
