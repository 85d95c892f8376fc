package com.ralrivia.nightstorejj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (README): launches inicio on Robolectric and prints each screen that comes up. */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void start() throws Exception {
        Host.device();
        // true prints each screen's name and visible texts.
        Host.start(true);
    }
}
