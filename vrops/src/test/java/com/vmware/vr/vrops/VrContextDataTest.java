/*
 * Unit tests for VrContextData that build it from mocked HmsFactory and VcFactory connections and
 * check what its getters report for the stubbed data. Most tests first call prepareNecessaryMocks,
 * which stubs the service content and one vCenter extension. Some then layer a statistics manager
 * or replica manager stub on top through the two wrapper helpers, reusing the same content mock.
 * Each test then stubs only the remote call it checks, constructs VrContextData with a collection
 * interval of 5, and asserts on one result. The outgoing-replication tests repeat the base setup
 * inline because they also need a replication manager stub.
 */
package com.vmware.vr.vrops;

import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.HistoricalData;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.ReplicationTabularInfo.Page;
import com.vmware.vim.binding.hms.ReplicationTabularInfo.VcSite;
import com.vmware.vim.binding.hms.ReplicationTabularInfo.Vm;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SortingSpec;
import com.vmware.vim.binding.hms.StatisticsManager;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vr.vcops.connections.vmodl.connection.HmsFactory;
import com.vmware.vr.vcops.connections.vmodl.connection.VcFactory;

import java.util.Calendar;

import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.modules.junit4.PowerMockRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.Mockito.mock;

@RunWith(PowerMockRunner.class)
@Ignore
public class VrContextDataTest {

   @Test
   public void testConstructorPositive() {
      VcFactory vcFactory = mock(VcFactory.class);
      HmsFactory hmsFactory = mock(HmsFactory.class);
      prepareNecessaryMocks(vcFactory, hmsFactory);
      
      // The constructor reads everything stubbed above, so all stubbing must be in place before
      // this line. Stubs added later would not be seen by constructor-time reads.
      VrContextData data = new VrContextData(hmsFactory, vcFactory, 5);
      assertNotNull(data);
      // The HealthInfo mock has no URL stubbed, so its String getters return null. The expected
      // "null?ui=1" therefore shows that the URL is formed by appending "?ui=1" to that null
      // value.
      assertEquals("null?ui=1", data.getHealthInfoUrl());
      assertEquals(new Integer(5), data.getCollectionInterval());
      assertEquals("name", data.getSiteName());
      assertEquals("vc name", data.getLocalVcName());
      assertEquals("uuid", data.getSiteUuid());
      assertEquals(hmsFactory, data.getHmsFactory());
      // No replica or replication manager is stubbed here, so the incoming, outgoing and robo
      // counts are all expected to be 0.
      assertEquals(0, data.getIncomingCount());
      assertEquals(0, data.getOutgoingCount());
      assertEquals(0, data.getRoboCount());
   }
   
   @Test
   public void testConstructorNegative() {
      VcFactory vcFactory = mock(VcFactory.class);
      HmsFactory hmsFactory = mock(HmsFactory.class);
      ServiceInstance serviceInstance = prepareNecessaryMocks(vcFactory, hmsFactory);
      
      ExtensionManager extManager = mock(ExtensionManager.class);
      // This re-stubs the extension chain that prepareNecessaryMocks already set. In Mockito the
      // latest stubbing for the same call wins, so the constructor sees only the "alabala"
      // extension.
      PowerMockito.when(vcFactory.getExtensionManager(serviceInstance)).thenReturn(extManager);
      Extension ext = mock(Extension.class);
      PowerMockito.when(extManager.getExtensionList()).thenReturn(new Extension[]{ext});
      // This key lacks the "com.vmware.vcHms" prefix used by the helper's extension. The test
      // expects no health-info URL to be derived from it, so the getter should return null.
      PowerMockito.when(ext.getKey()).thenReturn("alabala");
      Extension.HealthInfo info = mock(Extension.HealthInfo.class);
      PowerMockito.when(ext.getHealthInfo()).thenReturn(info);
      
      VrContextData data = new VrContextData(hmsFactory, vcFactory, 5);
      assertNotNull(data);
      assertNull(data.getHealthInfoUrl());
   }
   
   @Test
   public void testGetTransferredMegaBytes() {
      VcFactory vcFactory = mock(VcFactory.class);
      HmsFactory hmsFactory = mock(HmsFactory.class);
      StatisticsManager statManager = prepareNecessaryMockWithStatManager(vcFactory, hmsFactory);
      
      HistoricalData hData = mock(HistoricalData.class);
      // isA(Calendar.class) accepts any start and end time, so the test does not depend on the
      // time window the code computes.
      PowerMockito.when(statManager.getTransferredBytes(isA(Calendar.class), isA(Calendar.class)))
      .thenReturn(new HistoricalData[] {hData});
      // 5242880 bytes is 5 × 1024 × 1024, so the test expects the single sample to be reported as
      // 5 megabytes. That implies division by 1048576 rather than by 1000000.
      PowerMockito.when(hData.getValue()).thenReturn(5242880L);
      
      VrContextData data = new VrContextData(hmsFactory, vcFactory, 5);
      assertEquals(5, data.getTransferredMegaBytes());
   }
   
   @Test
   public void testGetRPOViolationsCount() {
      VcFactory vcFactory = mock(VcFactory.class);
      HmsFactory hmsFactory = mock(HmsFactory.class);
      StatisticsManager statManager = prepareNecessaryMockWithStatManager(vcFactory, hmsFactory);
      
      HistoricalData hData = mock(HistoricalData.class);
      PowerMockito.when(statManager.getRpoViolationsCount(isA(Calendar.class), isA(Calendar.class)))
      .thenReturn(new HistoricalData[] {hData});
      // With one HistoricalData sample of value 5, the reported RPO violation count is expected to
      // be exactly that value.
      PowerMockito.when(hData.getValue()).thenReturn(5L);
      
      VrContextData data = new VrContextData(hmsFactory, vcFactory, 5);
      assertEquals(5, data.getRPOViolationsCount());
   }
   
   @Test
   public void testIncomingReplicationsWhenRobo() throws HmsMethodFault {
      VcFactory vcFactory = mock(VcFactory.class);
      HmsFactory hmsFactory = mock(HmsFactory.class);
      ReplicaManager replicaManager = prepareNecessaryMocksWithReplicaManager(vcFactory, hmsFactory);
      
      Page page = mock(Page.class);
      // The eq matchers pin the exact call shape: offset 0, page size 10000, and null sorting,
      // filtering and reference arguments. A call with any other arguments would get Mockito's
      // default null Page instead of this one.
      PowerMockito.when(replicaManager.getIncomingReplications(eq(0), eq(10000), eq((SortingSpec[])null), eq((FilteringSpec)null),
            eq((ManagedObjectReference)null))).thenReturn(page);
      ReplicationTabularInfo tabularInfo = mock(ReplicationTabularInfo.class);
      PowerMockito.when(page.getInfo()).thenReturn(new ReplicationTabularInfo[] {tabularInfo});
      VcSite sourceSite = mock(VcSite.class);
      PowerMockito.when(tabularInfo.getSourceSite()).thenReturn(sourceSite);
      // Source and target return the same VcSite mock, so both sides resolve to the same vc
      // reference. The test expects such a row to be left out, giving an empty incoming array.
      PowerMockito.when(tabularInfo.getTargetSite()).thenReturn(sourceSite);
      ManagedObjectReference vcMoRef = mock(ManagedObjectReference.class);
      PowerMockito.when(sourceSite.getVc()).thenReturn(vcMoRef);
      Vm vm = mock(Vm.class);
      PowerMockito.when(tabularInfo.getVm()).thenReturn(vm);
      ManagedObjectReference vmMoRef = mock(ManagedObjectReference.class);
      PowerMockito.when(vm.getVm()).thenReturn(vmMoRef);
      PowerMockito.when(vmMoRef.getValue()).thenReturn("value");
      
      VrContextData data = new VrContextData(hmsFactory, vcFactory, 5);
      // The single stubbed row is expected to be filtered out, so the length is 0 rather than 1.
      assertEquals(0, data.getIncomingReplications().length);
   }
   
   @Test
   public void testIncomingReplications() throws HmsMethodFault {
      VcFactory vcFactory = mock(VcFactory.class);
      HmsFactory hmsFactory = mock(HmsFactory.class);
      ReplicaManager replicaManager = prepareNecessaryMocksWithReplicaManager(vcFactory, hmsFactory);
      
      Page page = mock(Page.class);
      PowerMockito.when(replicaManager.getIncomingReplications(eq(0), eq(10000), eq((SortingSpec[])null), eq((FilteringSpec)null),
            eq((ManagedObjectReference)null))).thenReturn(page);
      ReplicationTabularInfo tabularInfo = mock(ReplicationTabularInfo.class);
      PowerMockito.when(page.getInfo()).thenReturn(new ReplicationTabularInfo[] {tabularInfo});
      VcSite sourceSite = mock(VcSite.class);
      PowerMockito.when(tabularInfo.getSourceSite()).thenReturn(sourceSite);
      VcSite targetSite = mock(VcSite.class);
      PowerMockito.when(tabularInfo.getTargetSite()).thenReturn(targetSite);
      ManagedObjectReference vcMoRef = mock(ManagedObjectReference.class);
      // Two distinct reference mocks make the source and target vc differ. With this stubbing the
      // single row is expected to be kept.
      ManagedObjectReference vcMoRef2 = mock(ManagedObjectReference.class);
      PowerMockito.when(sourceSite.getVc()).thenReturn(vcMoRef);
      PowerMockito.when(targetSite.getVc()).thenReturn(vcMoRef2);
      Vm vm = mock(Vm.class);
      PowerMockito.when(tabularInfo.getVm()).thenReturn(vm);
      ManagedObjectReference vmMoRef = mock(ManagedObjectReference.class);
      PowerMockito.when(vm.getVm()).thenReturn(vmMoRef);
      PowerMockito.when(vmMoRef.getValue()).thenReturn("value");
      
      VrContextData data = new VrContextData(hmsFactory, vcFactory, 5);
      // One row with different source and target vc is expected to yield exactly one incoming
      // replication.
      assertEquals(1, data.getIncomingReplications().length);
   }
   
   /**
    * The expected attribute passes if a RuntimeException or any subclass escapes
    * getIncomingReplications. It fails if the HmsMethodFault is swallowed and a value is returned.
    */
   @Test(expected=RuntimeException.class)
   public void testIncomingReplicationsNegative() throws HmsMethodFault {
      VcFactory vcFactory = mock(VcFactory.class);
      HmsFactory hmsFactory = mock(HmsFactory.class);
      ReplicaManager replicaManager = prepareNecessaryMocksWithReplicaManager(vcFactory, hmsFactory);
      
      PowerMockito.when(replicaManager.getIncomingReplications(eq(0), eq(10000), eq((SortingSpec[])null), eq((FilteringSpec)null),
            eq((ManagedObjectReference)null))).thenThrow(new HmsMethodFault());
      
      VrContextData data = new VrContextData(hmsFactory, vcFactory, 5);
      // The constructor must complete despite the stub. The throw is expected only when this
      // getter calls the replica manager.
      data.getIncomingReplications();
   }
   
   @Test
   public void testOutgoingReplications() throws HmsMethodFault {
      VcFactory vcFactory = mock(VcFactory.class);
      HmsFactory hmsFactory = mock(HmsFactory.class);
      // This setup repeats prepareNecessaryMocks inline and adds the replication manager. Its
      // reference is read from the same content mock, and createStub resolves it to the
      // ReplicationManager mock.
      ServiceInstanceContent content = mock(ServiceInstanceContent.class);
      PowerMockito.when(hmsFactory.getContent(false)).thenReturn(content);
      PowerMockito.when(content.getInstanceUuid()).thenReturn("uuid");
      PowerMockito.when(content.getSiteName()).thenReturn("name");
      ManagedObjectReference replicationManagerMoRef = mock(ManagedObjectReference.class);
      PowerMockito.when(content.getReplicationManager()).thenReturn(replicationManagerMoRef);
      ReplicationManager replicationManager = mock(ReplicationManager.class);
      // createStub is stubbed per reference instance. The replication manager and any other
      // manager stubs need distinct reference mocks, or they would overwrite each other.
      PowerMockito.when(hmsFactory.createStub(replicationManagerMoRef)).thenReturn(replicationManager);
      PowerMockito.when(content.getVcSiteName()).thenReturn("vc name");
      
      ServiceInstance serviceInstance = mock(ServiceInstance.class);
      PowerMockito.when(vcFactory.getServiceInstance()).thenReturn(serviceInstance);
      ExtensionManager extManager = mock(ExtensionManager.class);
      PowerMockito.when(vcFactory.getExtensionManager(serviceInstance)).thenReturn(extManager);
      Extension ext = mock(Extension.class);
      PowerMockito.when(extManager.getExtensionList()).thenReturn(new Extension[]{ext});
      PowerMockito.when(ext.getKey()).thenReturn("com.vmware.vcHms.alabala");
      Extension.HealthInfo info = mock(Extension.HealthInfo.class);
      PowerMockito.when(ext.getHealthInfo()).thenReturn(info);
      
      Page page = mock(Page.class);
      // These are the same paging arguments as the incoming call: offset 0, size 10000 and null
      // specs. Only an exactly matching call returns this Page.
      PowerMockito.when(replicationManager.getOutgoingReplications(eq(0), eq(10000), 
            eq((SortingSpec[])null), eq((FilteringSpec)null),
            eq((ManagedObjectReference)null))).thenReturn(page);
      ReplicationTabularInfo tabularInfo = mock(ReplicationTabularInfo.class);
      // The single row carries no site or VM stubbing, and the test still expects it in the
      // result. No same-vc filtering is assumed for outgoing rows.
      PowerMockito.when(page.getInfo()).thenReturn(new ReplicationTabularInfo[] {tabularInfo});
      
      VrContextData data = new VrContextData(hmsFactory, vcFactory, 5);
      // Exactly one outgoing replication is expected from the one-row page.
      assertEquals(1, data.getOutgoingReplications().length);
   }
   
   @Test(expected=RuntimeException.class)
   public void testOutgoingReplicationsNegative() throws HmsMethodFault {
      VcFactory vcFactory = mock(VcFactory.class);
      HmsFactory hmsFactory = mock(HmsFactory.class);
      ServiceInstanceContent content = mock(ServiceInstanceContent.class);
      PowerMockito.when(hmsFactory.getContent(false)).thenReturn(content);
      PowerMockito.when(content.getInstanceUuid()).thenReturn("uuid");
      PowerMockito.when(content.getSiteName()).thenReturn("name");
      ManagedObjectReference replicationManagerMoRef = mock(ManagedObjectReference.class);
      PowerMockito.when(content.getReplicationManager()).thenReturn(replicationManagerMoRef);
      ReplicationManager replicationManager = mock(ReplicationManager.class);
      PowerMockito.when(hmsFactory.createStub(replicationManagerMoRef)).thenReturn(replicationManager);
      PowerMockito.when(content.getVcSiteName()).thenReturn("vc name");
      
      ServiceInstance serviceInstance = mock(ServiceInstance.class);
      PowerMockito.when(vcFactory.getServiceInstance()).thenReturn(serviceInstance);
      ExtensionManager extManager = mock(ExtensionManager.class);
      PowerMockito.when(vcFactory.getExtensionManager(serviceInstance)).thenReturn(extManager);
      Extension ext = mock(Extension.class);
      PowerMockito.when(extManager.getExtensionList()).thenReturn(new Extension[]{ext});
      PowerMockito.when(ext.getKey()).thenReturn("com.vmware.vcHms.alabala");
      Extension.HealthInfo info = mock(Extension.HealthInfo.class);
      PowerMockito.when(ext.getHealthInfo()).thenReturn(info);
      
      Page page = mock(Page.class);
      // The outgoing query throws HmsMethodFault here. The test expects a RuntimeException to
      // escape getOutgoingReplications, and the constructor must still succeed.
      PowerMockito.when(replicationManager.getOutgoingReplications(eq(0), eq(10000), 
            eq((SortingSpec[])null), eq((FilteringSpec)null),
            eq((ManagedObjectReference)null))).thenThrow(new HmsMethodFault());
      ReplicationTabularInfo tabularInfo = mock(ReplicationTabularInfo.class);
      PowerMockito.when(page.getInfo()).thenReturn(new ReplicationTabularInfo[] {tabularInfo});
      
      VrContextData data = new VrContextData(hmsFactory, vcFactory, 5);
      data.getOutgoingReplications();
   }
   
   @Test
   public void calcMpitGranularityPositiveTest() {
      // calcMpitGranularity is static and needs no mocks. An interval of 5 is expected to give
      // 288.
      assertEquals(288, VrContextData.calcMpitGranularity(5));
   }
   
   @Test(expected=IllegalArgumentException.class)
   public void calcMpitGranularityNegativeTest() {
      // A zero interval must be rejected with IllegalArgumentException instead of returning a
      // value.
      VrContextData.calcMpitGranularity(0);
   }
   
   @Test
   public void testGetRoboReplicationsPositive() {
      VcFactory vcFactory = mock(VcFactory.class);
      HmsFactory hmsFactory = mock(HmsFactory.class);
      prepareNecessaryMocks(vcFactory, hmsFactory);
      VrContextData data = new VrContextData(hmsFactory, vcFactory, 5);
      assertNotNull(data);
      // With no replica manager stubbed, the robo replication collection is expected to be empty,
      // not null, so size() is safe to call.
      assertEquals(0, data.getRoboReplications().size());
   }
   
   @Test
   public void testGetHMSThumbprintNegative() {
      VcFactory vcFactory = mock(VcFactory.class);
      HmsFactory hmsFactory = mock(HmsFactory.class);
      prepareNecessaryMocks(vcFactory, hmsFactory);
      VrContextData data = new VrContextData(hmsFactory, vcFactory, 5);
      assertNotNull(data);
      // No thumbprint is stubbed anywhere in this setup, so the getter is expected to return null
      // rather than throw.
      assertEquals(null, data.getHmsThumbprint());
   }
   
   @Test
   public void testGetStatisticsManagerPositive() {
      VcFactory vcFactory = mock(VcFactory.class);
      HmsFactory hmsFactory = mock(HmsFactory.class);
      prepareNecessaryMocks(vcFactory, hmsFactory);
      VrContextData data = new VrContextData(hmsFactory, vcFactory, 5);
      assertNotNull(data);
      // There is no assertion here. The test passes as long as getStatisticsManager does not throw
      // when the statistics manager reference was never stubbed.
      data.getStatisticsManager();
   }
   
   /**
    * Builds the shared baseline: service content with uuid "uuid", site "name" and vc site "vc
    * name", plus a single extension whose key starts with "com.vmware.vcHms". It returns the
    * ServiceInstance mock so callers can re-stub the extension manager for it.
    */
   private ServiceInstance prepareNecessaryMocks(VcFactory vcFactory, HmsFactory hmsFactory){
      ServiceInstanceContent content = mock(ServiceInstanceContent.class);
      // getContent is stubbed only for the argument false. If the code under test calls
      // getContent(true), it gets null.
      PowerMockito.when(hmsFactory.getContent(false)).thenReturn(content);
      PowerMockito.when(content.getInstanceUuid()).thenReturn("uuid");
      PowerMockito.when(content.getSiteName()).thenReturn("name");
      PowerMockito.when(content.getVcSiteName()).thenReturn("vc name");
      
      ServiceInstance serviceInstance = mock(ServiceInstance.class);
      PowerMockito.when(vcFactory.getServiceInstance()).thenReturn(serviceInstance);
      ExtensionManager extManager = mock(ExtensionManager.class);
      PowerMockito.when(vcFactory.getExtensionManager(serviceInstance)).thenReturn(extManager);
      Extension ext = mock(Extension.class);
      PowerMockito.when(extManager.getExtensionList()).thenReturn(new Extension[]{ext});
      // The key prefix appears to be what ties this extension to the health-info URL checked in
      // testConstructorPositive. testConstructorNegative replaces it to get the opposite result.
      PowerMockito.when(ext.getKey()).thenReturn("com.vmware.vcHms.alabala");
      Extension.HealthInfo info = mock(Extension.HealthInfo.class);
      PowerMockito.when(ext.getHealthInfo()).thenReturn(info);
      
      return serviceInstance;
   }
   
   /**
    * Adds a StatisticsManager on top of the baseline by giving the content a statistics manager
    * reference. createStub maps that reference to the returned mock, which callers then stub.
    */
   private StatisticsManager prepareNecessaryMockWithStatManager(VcFactory vcFactory, HmsFactory hmsFactory) {
      // This must run first. The next getContent(false) call on the factory mock returns the
      // stubbed content, whereas without it the call returns null and the following stub would
      // throw a NullPointerException.
      prepareNecessaryMocks(vcFactory, hmsFactory);
      
      ManagedObjectReference statManagerMoRef = mock(ManagedObjectReference.class);
      // Calling the mocked getContent here retrieves the content mock created inside
      // prepareNecessaryMocks, which that helper does not return.
      ServiceInstanceContent content = hmsFactory.getContent(false);
      PowerMockito.when(content.getStatisticsManager()).thenReturn(statManagerMoRef);
      StatisticsManager statManager = mock(StatisticsManager.class);
      PowerMockito.when(hmsFactory.createStub(statManagerMoRef)).thenReturn(statManager);
      return statManager;
   }
   
   /**
    * Same pattern as the statistics helper, but it wires a ReplicaManager through the content's
    * replica manager reference. It returns the mock so each test can stub getIncomingReplications.
    */
   private ReplicaManager prepareNecessaryMocksWithReplicaManager(VcFactory vcFactory, HmsFactory hmsFactory) {
      prepareNecessaryMocks(vcFactory, hmsFactory);
      
      ServiceInstanceContent content = hmsFactory.getContent(false);
      ManagedObjectReference replicaManagerMoRef = mock(ManagedObjectReference.class);
      PowerMockito.when(content.getReplicaManager()).thenReturn(replicaManagerMoRef);
      ReplicaManager replicaManager = mock(ReplicaManager.class);
      // Each reference mock equals only itself, so this createStub stub does not clash with other
      // managers' stubs on the same factory.
      PowerMockito.when(hmsFactory.createStub(replicaManagerMoRef)).thenReturn(replicaManager);
      return replicaManager;
   }
}
