/*
 * Runs the shared podcast jobs for Podcast2107, which has no live stream and toasts instead.
 */
package com.SoldeDex.andapps16;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast2107Test extends PodcastJobsTest {

    public Podcast2107Test() {
        super("Podcast2107", -1, true);
    }
}
