/*
 * Runs the shared podcast jobs for Podcast1972, whose live stream is row 2, expecting no toast.
 */
package com.SoldeDex.andapps16;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast1972Test extends PodcastJobsTest {

    public Podcast1972Test() {
        super("Podcast1972", 2, false);
    }
}
