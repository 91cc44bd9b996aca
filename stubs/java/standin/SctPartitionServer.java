/*
 * Stand-in for the SCT partition's servers: the real SctApi server commands ROD and BOC hardware
 * and can't be had here. Run as its own process with the path of a data file, it starts the
 * partition "SCT" through the ipc stand-in and publishes there a SctApi that serves the BOCs of
 * the RODs the file lists, and a servant with no operations for each other service that
 * SystemInterface looks up. It runs until stopped, and then removes its partition.
 *
 * The data file: plain text, # comments, numbers decimal or 0x hex, a line each:
 *   rod P C R SLOT
 *   registers P C R and the nine BOCGlobalConfig values in their IDL order
 *   channel P C R N and the seven BOCChannelConfig values in their IDL order (N from 0 to 47)
 * A ROD's rod line comes before its other lines.
 */
package standin;

import AnalysisServiceI.AnalysisServiceInterface;
import AnalysisServiceI.AnalysisServiceInterfacePOA;
import ArchivingServiceI.ArchivingServiceInterface;
import ArchivingServiceI.ArchivingServiceInterfacePOA;
import FitterI.FitterInterface;
import FitterI.FitterInterfacePOA;
import SctTestApi.HighLevelApi;
import SctTestApi.HighLevelApiPOA;
import Sct_CalibrationController.CalibrationController;
import Sct_CalibrationController.CalibrationControllerPOA;
import Sct_SctApi.SctApiDDCServer;
import Sct_SctApi.SctApiDDCServerPOA;
import Sct_SctApi.SctApiIPC;
import Sct_SctApi.SctApiIPCPOA;
import SubscriptionManagerModule.SubscriptionManager;
import SubscriptionManagerModule.SubscriptionManagerPOA;

import ipc.Partition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import sctConf.BOCChannelConfig;
import sctConf.BOCGlobalConfig;

public class SctPartitionServer extends SctApiIPCPOA {

    /** One ROD: its slot, the configuration that the file gives its BOC, and the BOC's state. */
    static class Rod {
        int slot;
        BOCChannelConfig[] configuredChannels = zeroChannels();
        BOCGlobalConfig configuredRegisters = new BOCGlobalConfig();
        BOCChannelConfig[] channels = zeroChannels();
        BOCGlobalConfig registers = new BOCGlobalConfig();
    }

    private final Map<String, Rod> rods = new HashMap<>();

    public SctPartitionServer(List<String> lines) {
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                try {
                    read(line.split("\\s+"));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("line " + (n + 1) + ": " + line + ": " + e.getMessage(), e);
                }
            }
        }
    }

    private void read(String[] words) {
        int[] v = new int[words.length - 1];
        for (int i = 0; i < v.length; i++) {
            String word = words[i + 1].toLowerCase();
            v[i] = word.startsWith("0x") ? Integer.parseUnsignedInt(word.substring(2), 16) : Integer.parseUnsignedInt(word);
        }
        String key = key(v[0], v[1], v[2]);
        Rod rod = rods.get(key);
        if (words[0].equals("rod") && v.length == 4) {
            rod = new Rod();
            rod.slot = v[3];
            rods.put(key, rod);
        } else if (rod == null) {
            throw new IllegalArgumentException("no rod line before it for ROD " + key);
        } else if (words[0].equals("registers") && v.length == 12) {
            rod.configuredRegisters = new BOCGlobalConfig(v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]);
        } else if (words[0].equals("channel") && v.length == 11) {
            rod.configuredChannels[v[3]] = new BOCChannelConfig(v[4], v[5], v[6], v[7], v[8], v[9], v[10]);
        } else {
            throw new IllegalArgumentException("expected rod P C R SLOT, registers P C R and 9 values, or channel P C R N and 7 values");
        }
    }

    private static BOCChannelConfig[] zeroChannels() {
        BOCChannelConfig[] channels = new BOCChannelConfig[48];
        Arrays.fill(channels, new BOCChannelConfig());
        return channels;
    }

    private static String key(int partition, int crate, int rod) {
        return partition + " " + crate + " " + rod;
    }

    private Rod rod(int partition, int crate, int rod) {
        Rod found = rods.get(key(partition, crate, rod));
        if (found == null) {
            throw new BAD_PARAM("ROD " + key(partition, crate, rod) + " is not present");
        }
        return found;
    }

    public synchronized BOCChannelConfig[] currentBOCSetup(int partition, int crate, int rod) {
        return rod(partition, crate, rod).channels;
    }

    public synchronized BOCGlobalConfig currentBOCRegisters(int partition, int crate, int rod) {
        return rod(partition, crate, rod).registers;
    }

    public synchronized void configureBOC(int partition, int crate, int rod) {
        Rod found = rod(partition, crate, rod);
        found.channels = found.configuredChannels;
        found.registers = found.configuredRegisters;
    }

    public synchronized int getRodSlot(int partition, int crate, int rod) {
        return rod(partition, crate, rod).slot;
    }

    public synchronized boolean isRODPresent(int partition, int crate, int rod) {
        return rods.containsKey(key(partition, crate, rod));
    }

    /** @param args the path of the data file */
    public static void main(String[] args) throws Exception {
        SctPartitionServer api = new SctPartitionServer(Files.readAllLines(Path.of(args[0])));
        ORB orb = Partition.orb();
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        Partition partition = Partition.create("SCT");
        Runtime.getRuntime().addShutdownHook(new Thread(partition::remove));
        partition.publish(SctApiIPC.class, "SctApiImpl", poa.servant_to_reference(api));
        partition.publish(SctApiDDCServer.class, "SctApiDDCServer", poa.servant_to_reference(new SctApiDDCServerPOA() {}));
        partition.publish(sctConf.Configuration.class, "SCTConfigurationServer", poa.servant_to_reference(new sctConf.ConfigurationPOA() {}));
        partition.publish(SctTestApi.Configuration.class, "ConfigurationImpl", poa.servant_to_reference(new SctTestApi.ConfigurationPOA() {}));
        partition.publish(HighLevelApi.class, "HighLevelApiImpl", poa.servant_to_reference(new HighLevelApiPOA() {}));
        partition.publish(SubscriptionManager.class, "SubscriptionManagerName", poa.servant_to_reference(new SubscriptionManagerPOA() {}));
        partition.publish(CalibrationController.class, "CalibrationControllerImpl", poa.servant_to_reference(new CalibrationControllerPOA() {}));
        partition.publish(AnalysisServiceInterface.class, "AnalysisServiceImpl", poa.servant_to_reference(new AnalysisServiceInterfacePOA() {}));
        partition.publish(ArchivingServiceInterface.class, "ArchivingServiceImpl", poa.servant_to_reference(new ArchivingServiceInterfacePOA() {}));
        partition.publish(FitterInterface.class, "FittingServiceImpl", poa.servant_to_reference(new FitterInterfacePOA() {}));
        System.out.println("Partition SCT is running; stop with Ctrl-C");
        orb.run();
    }
}
