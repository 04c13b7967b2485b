/*
 * Runs the shared podcast jobs for Podcast1974, which has no live stream and toasts instead.
 */
package com.SoldeDex.andapps16;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast1974Test extends PodcastJobsTest {

    public Podcast1974Test() {
        super("Podcast1974", -1, true);
    }
}
