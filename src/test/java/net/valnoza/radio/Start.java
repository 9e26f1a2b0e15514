/*
 * Runs the app against the StreamServer process and prints every distinct state the page received,
 * for watching a start by hand. It asserts nothing, and until returns quietly if play never starts
 * within 60 s of clock.
 */
package net.valnoza.radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start in its host, with the stream stand-in: opens the screen, presses play, then play again, printing each state. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        var stream = Host.stream();
        try {
            var host = new Host();
            host.bridge.toggle();
            host.until("ライブ再生中", 60_000);
            host.bridge.toggle();
            host.run(500);
            host.states.forEach(System.out::println);
        } finally {
            stream.destroy(); stream.waitFor();
        }
    }
}
