/*
 * Runs the shared podcast jobs for Podcast1975, which has no live stream and toasts instead.
 */
package com.SoldeDex.andapps16;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast1975Test extends PodcastJobsTest {

    public Podcast1975Test() {
        super("Podcast1975", -1, true);
    }
}
