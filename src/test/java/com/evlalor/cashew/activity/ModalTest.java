package com.evlalor.cashew.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;

/** A beacon trigger of the park guide opens its page full screen; its rows open without failing. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "host.modal") // a sandbox of its own: the app starts as a new process
public class ModalTest {

    @Test
    public void beaconTriggerOpensItsPage() throws Exception {
        Host host = new Host(true);
        try {
            host.start();
            host.tap("No");
            host.beacon("B9407F30-F5F8-466E-AFF9-25556B57FE6D", 100, 2, "immediate");
            if (host.find("OK") != null) {
                host.tap("OK"); // the park's welcome message
            }
            assertTrue(host.screen(), host.front() instanceof CashewModalActivity);
            assertTrue(host.screen().contains("#0 Welcome to the park!"));
            host.tap("Today at the park");
            assertTrue(host.front() instanceof CashewModalActivity);
            host.back();
            assertTrue(host.front() instanceof CashewActivity);
        } finally {
            host.stop();
        }
    }
}
