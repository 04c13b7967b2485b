/*
 * Runs the shared podcast jobs for Podcast2105, which has no live stream and toasts instead.
 */
package com.SoldeDex.andapps16;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast2105Test extends PodcastJobsTest {

    public Podcast2105Test() {
        super("Podcast2105", -1, true);
    }
}
