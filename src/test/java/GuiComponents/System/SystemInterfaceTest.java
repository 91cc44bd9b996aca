/*
 * Checks how the single SystemInterface instance looks up the SCT partition's services. A failed
 * lookup is not remembered, and every service the partition server publishes is found. References
 * stay cached until refresh, except the subscription manager's. Each test starts with refresh, so
 * lookups cached by earlier tests, possibly from a server already stopped, are forgotten.
 */
package GuiComponents.System;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Sct_SctApi.SctApiIPC;

import org.junit.Before;
import org.junit.Test;

import standin.StandIn;

public class SystemInterfaceTest {

    private static final String DATA = "rod 0 0 0 5\n";
    private final SystemInterface system = SystemInterface.getInstance();

    @Before
    public void forgetEarlierLookups() {
        system.refresh();
    }

    @Test
    public void aPartitionNotRunningIsLookedForAgainOnTheNextCall() throws Exception {
        // No server runs yet, so both lookups give null rather than throwing.
        assertNull(system.getPartition());
        assertNull(system.getSctApi());
        try (StandIn server = new StandIn(DATA)) {
            // The same instance now succeeds without a refresh, which holds only if the null
            // results above were not cached.
            assertNotNull(system.getPartition());
            assertTrue(system.getSctApi().isRODPresent(0, 0, 0));
        }
    }

    @Test
    public void everyServiceIsFoundAndAnUnpublishedNameIsNot() throws Exception {
        try (StandIn server = new StandIn(DATA)) {
            assertNotNull(system.getTestConfiguration());
            assertNotNull(system.getTestHighLevelApi());
            assertNotNull(system.getSubscriptionManager());
            assertNotNull(system.getCalibrationController());
            assertNotNull(system.getSctApi());
            assertNotNull(system.getSctApiDDCServer());
            assertNotNull(system.getConfigurationService());
            assertNotNull(system.getAnalysisService());
            assertNotNull(system.getArchivingService());
            assertNotNull(system.getFittingService());
            // A name with no published entry for that type gives null.
            assertNull(system.lookup(SctApiIPC.class, "NoSuchApi"));
        }
    }

    @Test
    public void refreshHandsOutTheRestartedServices() throws Exception {
        SctApiIPC api;
        org.omg.CORBA.Object subscriptions;
        try (StandIn server = new StandIn(DATA)) {
            api = system.getSctApi();
            subscriptions = system.getSubscriptionManager();
        }
        // A second server publishes new references under the same names after the first one has
        // stopped.
        try (StandIn server = new StandIn(DATA)) {
            // The subscription manager is looked up afresh on every call; the rest stay cached.
            assertFalse(system.getSubscriptionManager()._is_equivalent(subscriptions));
            assertSame(api, system.getSctApi());
            // Only after refresh is the SctApi looked up again, giving the restarted server's
            // reference, which answers calls.
            system.refresh();
            assertFalse(system.getSctApi()._is_equivalent(api));
            assertTrue(system.getSctApi().isRODPresent(0, 0, 0));
        }
    }
}
