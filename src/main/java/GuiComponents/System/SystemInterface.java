/*
 * Hands out shared remote service references for the SCT test packages from one process-wide
 * instance. Each getter caches its reference in a field. On first use, or after refresh() has
 * cleared it, the getter calls lookup(), which makes sure the IPC partition is open and then asks
 * it for the named object, retrying while the object is missing or reports itself non-existent. A
 * failed lookup is logged and yields null, and the next call tries again.
 */
package GuiComponents.System;

import AnalysisServiceI.AnalysisServiceInterface;
import AnalysisServiceI.AnalysisServiceInterfaceHelper;

import ArchivingServiceI.ArchivingServiceInterface;
import ArchivingServiceI.ArchivingServiceInterfaceHelper;

import FitterI.FitterInterface;
import FitterI.FitterInterfaceHelper;

import SctTestApi.Configuration;
import SctTestApi.ConfigurationHelper;
import SctTestApi.HighLevelApi;
import SctTestApi.HighLevelApiHelper;

import Sct_CalibrationController.CalibrationController;
import Sct_CalibrationController.CalibrationControllerHelper;

import Sct_SctApi.SctApiDDCServer;
import Sct_SctApi.SctApiDDCServerHelper;
import Sct_SctApi.SctApiIPC;
import Sct_SctApi.SctApiIPCHelper;

import SubscriptionManagerModule.SubscriptionManager;
import SubscriptionManagerModule.SubscriptionManagerHelper;

import ipc.Partition;
import ipc.PartitionNotFoundException;

import java.util.logging.Logger;

/**
 * <b>SystemInterface</b> is used by all IDS units to interface with the various
 * different packages used in a typical SCT test.
 * It is responsible for connecting to the Registry and providing references to
 * the packages statically available, so that no package has to bother
 * performing lookups for static objects.
 * SystemInterface is implemented as a singleton: only one instance can be made,
 * offering a 'config file'-like functionality.
 */
public class SystemInterface {

    /**
     * Created eagerly when the class loads, so every caller of getInstance() shares the same
     * cached references and partition.
     */
    private static SystemInterface instance=new SystemInterface();
    /**
     * Partition for this version
     */
    private final static String partitionName="SCT";

    /**
     * Opened lazily by getPartition() and left null if the partition cannot be found; lookup()
     * dereferences it without a check.
     */
    private Partition p;
    private Logger logger= Logger.getLogger("GuiComponents.System");
    private Configuration testconfig;
    private HighLevelApi highlevel;
    private SubscriptionManager subMan;
    private CalibrationController cc;
    private SctApiIPC api;
    private SctApiDDCServer apiDDC;
    private sctConf.Configuration config;

    private AnalysisServiceInterface analysis;
    private ArchivingServiceInterface archiving;
    private FitterInterface fitter;

    /**
     * Number of loop passes in lookup(), not the number of remote lookups; see lookup() for how
     * the passes are spent.
     */
    private static int maxtries=4;


    public static SystemInterface getInstance(){
        return instance;
    }

    /**
     * Reinitialise all packages
     */
    public void refresh(){
        // Nulling every field makes each getter, and getPartition(), repeat its lookup on its next
        // call, so stale references are dropped and fetched again from the registry.
        p=null;
        testconfig=null;
        highlevel=null;
        subMan=null;
        cc=null;
        api=null;
        apiDDC=null;
        config=null;

        analysis=null;
        archiving=null;
        fitter=null;

    }

    public Partition getPartition(){
        // A failed attempt leaves p null, so a later call tries to open the partition again
        // instead of caching the failure.
        if (p==null){
            try {
                p=new Partition(partitionName);
            }catch (PartitionNotFoundException e){
                logger.info("Failed to get partition: "+partitionName+": "+e.getMessage());
            }
        }

        return p;
    }

    public Configuration getTestConfiguration(){
        if (testconfig==null){
	    try { 
       	            // lookup() returns null on failure. The catch below for NullPointerException
       	            // covers the case where the partition is null and p.lookup throws inside
       	            // lookup().
       	            testconfig=ConfigurationHelper.narrow(lookup(Configuration.class,"ConfigurationImpl"));
		    if (testconfig==null) logger.info("Failed to lookup SctTest::Configuration using: ConfigurationImpl");
	    } catch (org.omg.CORBA.SystemException e){
		    logger.info("Failed to lookup SctTest::Configuration using: ConfigurationImpl. Exception: "+e.getMessage());
            } catch (NullPointerException npe) {}
        }
        return testconfig;

    }

    public HighLevelApi getTestHighLevelApi(){
        if (highlevel==null){
	    try {
       	            // Same pattern as getTestConfiguration(): a null result is logged here, and a
       	            // missing partition surfaces as a caught NullPointerException, leaving
       	            // highlevel null.
       	            highlevel=HighLevelApiHelper.narrow(lookup(HighLevelApi.class,"HighLevelApiImpl"));
		    if (highlevel==null) logger.info("Failed to lookup SctTest::HighLevelApi using: HighLevelApiImpl");

	    } catch (org.omg.CORBA.SystemException e){
		    logger.info("Failed to lookup SctTest::HighLevelApi using: HighLevelApiImpl. Exception: "+ e.getMessage());
            } catch (NullPointerException npe) {}
        }

        return highlevel;
    }

    public SubscriptionManager getSubscriptionManager(){
       // Clearing the field first means the null check below always passes, so the subscription
       // manager is looked up again on every call rather than cached.
       subMan=null;
       if (subMan == null){
            try {
		subMan=SubscriptionManagerHelper.narrow(lookup(SubscriptionManager.class,"SubscriptionManagerName"));
	    } catch (org.omg.CORBA.SystemException e) {
		logger.info("Failed to lookup SubscriptionManager using: "+ "SubscriptionManagerName"+". Exception: "+e.getMessage());
	    } catch (NullPointerException npe) {}
	}
        return subMan;
    }

    public CalibrationController getCalibrationController(){
        if (cc==null){
	    try {
	           // Unlike the two test getters above, a null result is returned without a log
	           // message; only CORBA system exceptions are logged.
	           cc=CalibrationControllerHelper.narrow(lookup(CalibrationController.class,"CalibrationControllerImpl"));
	    } catch (org.omg.CORBA.SystemException e) {
		    logger.info("Failed to lookup CalibrationController using: "+ "CalibrationControllerImpl"+". Exception: "+e.getMessage());
	    } catch (NullPointerException npe) {}
	}
        return cc;
    }


    public SctApiIPC getSctApi(){
        if (api==null){
    	    try {
       	    	    api=SctApiIPCHelper.narrow(lookup(SctApiIPC.class,"SctApiImpl"));
	    }catch (org.omg.CORBA.SystemException e){
		    logger.info("Failed to lookup SctApi using: SctApiImpl . Exception: "+e.getMessage());
            } catch (NullPointerException npe) {}
	}
        return api;
    }

    public SctApiDDCServer getSctApiDDCServer(){
        if (apiDDC==null){
    	    try {
       	    	// The registry name here is the interface name itself, unlike the other services,
       	    	// whose names end in Impl or Server.
       	    	apiDDC=SctApiDDCServerHelper.narrow(lookup(SctApiDDCServer.class,"SctApiDDCServer"));
	    }catch (org.omg.CORBA.SystemException e){
		logger.info("Failed to lookup SctApiDDCServer using: SctApiDDCServer . Exception: "+e.getMessage());
            } catch (NullPointerException npe1) {}
        }
        return apiDDC;
    }

    public sctConf.Configuration getConfigurationService() {
	    if (config == null){
		try { 
           	   config =sctConf.ConfigurationHelper.narrow(lookup(sctConf.Configuration.class,"SCTConfigurationServer"));
    		} catch (org.omg.CORBA.SystemException e){
		    logger.info("Failed to lookup Configuration using: SCTConfigurationServer. Exception: "+e.getMessage());
		} catch (NullPointerException npe) {}

	    }
	    return config;
    }

    public AnalysisServiceInterface getAnalysisService(){
	    if (analysis == null){
		try { 
           	    analysis =AnalysisServiceInterfaceHelper.narrow(lookup(AnalysisServiceInterface.class,"AnalysisServiceImpl"));
    		} catch (org.omg.CORBA.SystemException e){
		    logger.info("Failed to lookup AnalysisService using: AnalysisServiceImpl. Exception: "+e.getMessage());
		} catch (NullPointerException npe) {}

	    }
	    return analysis;
    }

    public ArchivingServiceInterface getArchivingService(){
	    if (archiving == null){
		try { 
           	    archiving =ArchivingServiceInterfaceHelper.narrow(lookup(ArchivingServiceInterface.class,"ArchivingServiceImpl"));
    		} catch (org.omg.CORBA.SystemException e){
		    logger.info("Failed to lookup ArchivingService using: ArchivingServiceImpl. Exception: "+e.getMessage());
		} catch (NullPointerException npe) {}

	    }
	    return archiving;
    }

    public FitterInterface getFittingService(){
	    if (fitter==null){
		try {
		   fitter =FitterInterfaceHelper.narrow(lookup(FitterInterface.class,"FittingServiceImpl"));
		} catch (org.omg.CORBA.SystemException e){
		    logger.info("Failed to lookup Fitter using: FittingServiceImpl. Exception: "+e.getMessage());
		} catch (NullPointerException npe) {}
	    }
	    return fitter;
    }

    /**
     * Private, so getInstance() is the only way to reach the instance. The refresh() call only
     * sets fields that are already null.
     */
    private SystemInterface(){
        refresh();
    }

    /**
     * Returns a live object reference or null. It does not narrow the result; each getter narrows
     * it to its own interface through the matching Helper.
     */
    public org.omg.CORBA.Object lookup(Class objectClass,String objectName){
	    org.omg.CORBA.Object obj=null;
	    boolean success=false;
	    // Opens the partition if needed. If that fails, p stays null and the p.lookup call below
	    // throws NullPointerException, which the getters catch.
	    getPartition();

	    // retry until a live object is found or the attempts run out
	    for (int counter=0;((success==false)&&(counter<maxtries));counter++){
	        // Each pass either fetches a reference or, if the one held is live, marks success.
	        // With maxtries at 4, pass 0 fetches, and passes 1 to 3 each test the last result and
	        // fetch again if it is missing or dead. A reference fetched in the last pass is never
	        // tested, so it counts as a failure.
	        if ((obj==null) || obj._non_existent()) {
		     obj=p.lookup(objectClass,objectName);
		}
		else {
		    // Success is set only on the pass after a fetch, once _non_existent() has confirmed
		    // the object is reachable.
		    success=true;
		}
	    }
	    // Any attempt that ends without a confirmed live object returns null, even if obj holds a
	    // reference that was never tested.
	    if (success==false){
		logger.info("SystemInterface failed to look up "+objectName+" after "+maxtries+" attempts");
		return null;
	    }
	    else return obj;
    }

}
