/*
 * Checks a first launch with no account: the app opens on the login entry, offers 注册 and speaks
 * its welcome.
 */
package com.e123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends AppTest {
    @Test public void startsOnTheLoginEntryAndGreets() {
        launch();
        assertEquals("loginentry", currentScreen());
        assertTrue(screen(), screen().contains("注册"));
        assertTrue(spoken(), spoken().contains("欢迎来到60秒避难所"));
    }
}
