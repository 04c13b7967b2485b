/*
 * Runs the shared podcast jobs for Podcast39158, which has no live stream and toasts instead.
 */
package com.SoldeDex.andapps16;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast39158Test extends PodcastJobsTest {

    public Podcast39158Test() {
        super("Podcast39158", -1, true);
    }
}
