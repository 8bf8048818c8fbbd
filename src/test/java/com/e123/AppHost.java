package com.e123;

import org.junit.Test;

/**
 * The start: runs the app in its host (Robolectric) against the game-server stand-in on this machine,
 * and prints what the first screen shows and what is spoken. Run it as the README says.
 */
public class AppHost extends AppTest {
    @Test public void start() {
        launch();
        System.out.println("server: " + System.getProperty("shelter60.server"));
        System.out.println("screen [" + currentScreen() + "]:\n" + screen());
        System.out.println("spoken:\n" + spoken());
    }
}
