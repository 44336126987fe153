/*
 * Unit tests for ReplicationResource, built on Mockito mocks of VrContextData and of one
 * replication entry and run under PowerMockRunner. Each test stubs the entry's replication
 * reference to return "value" before it constructs the resource. The tests then check the resource
 * kind, the size of the metric list, the empty child list, or how recovery solution identifiers
 * are translated. Unstubbed mock calls return Mockito defaults (null, zero, false, empty
 * collections). The metric tests therefore stub the chain from the HMS factory through group,
 * extended info, settings and instance.
 */
package com.vmware.vr.vrops;

import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupInstance;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vr.vcops.connections.vmodl.connection.HmsFactory;

import java.util.Calendar;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * Stubbing uses PowerMockito.when on mocks created with Mockito.mock, under the PowerMock JUnit
 * runner.
 */
@RunWith(PowerMockRunner.class)
public class ReplicationResourceTest {

    @Test
    public void testConstructor(){
        VrContextData vrContextData = Mockito.mock(VrContextData.class);
        ReplicationTabularInfo replicationTabularInfo = Mockito.mock(ReplicationTabularInfo.class);
        ManagedObjectReference managedObjectReference = Mockito.mock(ManagedObjectReference.class);
        // The replication reference and its value are stubbed before construction; the resource is
        // built from this entry.
        PowerMockito.when(replicationTabularInfo.getReplication()).thenReturn(managedObjectReference);
        PowerMockito.when(managedObjectReference.getValue()).thenReturn("value");

        ReplicationResource replicationResource = new ReplicationResource(replicationTabularInfo, "adapterKind", vrContextData, "incoming");
        // Checks only that construction with the stubbed entry finishes without throwing.
        Assert.assertNotNull(replicationResource);
    }

    @Test
    public void testGetResourceKey(){
        VrContextData vrContextData = Mockito.mock(VrContextData.class);
        ReplicationTabularInfo replicationTabularInfo = Mockito.mock(ReplicationTabularInfo.class);
        ManagedObjectReference managedObjectReference = Mockito.mock(ManagedObjectReference.class);
        PowerMockito.when(replicationTabularInfo.getReplication()).thenReturn(managedObjectReference);
        PowerMockito.when(managedObjectReference.getValue()).thenReturn("value");

        ReplicationResource replicationResource = new ReplicationResource(replicationTabularInfo, "adapterKind", vrContextData, "incoming");
        Assert.assertNotNull(replicationResource);
        // The key's kind is expected to be the fixed text "Replications", not the adapter kind
        // passed in.
        Assert.assertEquals("Replications", replicationResource.getResourceKey().getResourceKind());
    }

    @Test
    public void testGetMetricData(){
        VrContextData vrContextData = Mockito.mock(VrContextData.class);
        ReplicationTabularInfo replicationTabularInfo = Mockito.mock(ReplicationTabularInfo.class);
        ManagedObjectReference managedObjectReference = Mockito.mock(ManagedObjectReference.class);
        PowerMockito.when(replicationTabularInfo.getReplication()).thenReturn(managedObjectReference);
        PowerMockito.when(managedObjectReference.getValue()).thenReturn("value");

        // The target site is a bare mock, so each of its getters returns a Mockito default.
        ReplicationTabularInfo.VcSite vcSite = Mockito.mock(ReplicationTabularInfo.VcSite.class);
        PowerMockito.when(replicationTabularInfo.getTargetSite()).thenReturn(vcSite);

        HmsFactory hmsFactory = Mockito.mock(HmsFactory.class);
        PowerMockito.when(vrContextData.getHmsFactory()).thenReturn(hmsFactory);

        Group group = Mockito.mock(Group.class);
        // The factory turns the same replication reference into a group stub, which links the
        // entry to its group details.
        PowerMockito.when(hmsFactory.createStub(managedObjectReference)).thenReturn(group);

        Group.ExtendedInfo extendedInfo = Mockito.mock(Group.ExtendedInfo.class);
        PowerMockito.when(group.getExtendedInfo()).thenReturn(extendedInfo);
        // The recovery solution is stubbed as "SRM" here; translateRecoverySolution is tested
        // separately with raw identifiers.
        PowerMockito.when(extendedInfo.getRecoverySolution()).thenReturn("SRM");

        Group.Settings groupSettings = Mockito.mock(Group.Settings.class);

        PowerMockito.when(extendedInfo.getSettings()).thenReturn(groupSettings);

        GroupInstance groupInstance = Mockito.mock(GroupInstance.class);

        PowerMockito.when(extendedInfo.getInstance()).thenReturn(groupInstance);

        // The Calendar is a mock, so its getters return defaults rather than a real time.
        Calendar calendar = Mockito.mock(Calendar.class);

        PowerMockito.when(groupInstance.getTransferStartTime()).thenReturn(calendar);

        // An RPO of 56 is the only numeric setting stubbed here; the other settings keep defaults
        // such as false and null.
        PowerMockito.when(groupSettings.getRpo()).thenReturn(56L);

        ReplicationResource replicationResource = new ReplicationResource(replicationTabularInfo, "adapterKind", vrContextData, "incoming");
        Assert.assertNotNull(replicationResource);
        // Exactly 17 metric entries are expected with this set of stubs.
        Assert.assertEquals(17, replicationResource.getMetricData().size());
    }

    @Test
    public void testGetMetricHbrServerNameQuiesceGuestEnabledNetworkCompressionData(){
        VrContextData vrContextData = Mockito.mock(VrContextData.class);
        ReplicationTabularInfo replicationTabularInfo = Mockito.mock(ReplicationTabularInfo.class);
        ManagedObjectReference managedObjectReference = Mockito.mock(ManagedObjectReference.class);
        PowerMockito.when(replicationTabularInfo.getReplication()).thenReturn(managedObjectReference);
        PowerMockito.when(managedObjectReference.getValue()).thenReturn("value");

        ReplicationTabularInfo.VcSite vcSite = Mockito.mock(ReplicationTabularInfo.VcSite.class);
        PowerMockito.when(replicationTabularInfo.getTargetSite()).thenReturn(vcSite);

        // The HBR server name "HBR" is stubbed on the entry itself, unlike the group details that
        // are reached through the factory.
        PowerMockito.when(replicationTabularInfo.getHbrServerName()).thenReturn("HBR");

        HmsFactory hmsFactory = Mockito.mock(HmsFactory.class);
        PowerMockito.when(vrContextData.getHmsFactory()).thenReturn(hmsFactory);

        Group group = Mockito.mock(Group.class);
        PowerMockito.when(hmsFactory.createStub(managedObjectReference)).thenReturn(group);

        Group.ExtendedInfo extendedInfo = Mockito.mock(Group.ExtendedInfo.class);
        PowerMockito.when(group.getExtendedInfo()).thenReturn(extendedInfo);
        PowerMockito.when(extendedInfo.getRecoverySolution()).thenReturn("SRM");

        Group.Settings groupSettings = Mockito.mock(Group.Settings.class);

        PowerMockito.when(extendedInfo.getSettings()).thenReturn(groupSettings);

        // The quiesce, network compression and encryption flags return true here instead of the
        // false default.
        PowerMockito.when(groupSettings.isQuiesceGuestEnabled()).thenReturn(true);
        PowerMockito.when(groupSettings.isNetworkCompressionEnabled()).thenReturn(true);
        PowerMockito.when(groupSettings.getLwdEncryptionEnabled()).thenReturn(true);

        // A retention policy with one tier of 1-minute granularity and 3 slots.
        Group.RetentionPolicy retentionPolicy = Mockito.mock(Group.RetentionPolicy.class);
        PowerMockito.when(groupSettings.getRetentionPolicy()).thenReturn(retentionPolicy);

        Group.RetentionPolicy.Tier tier = Mockito.mock(Group.RetentionPolicy.Tier.class);
        PowerMockito.when(retentionPolicy.getTiers()).thenReturn(new Group.RetentionPolicy.Tier[]{tier});
        PowerMockito.when(tier.getGranularityMinutes()).thenReturn(1);
        PowerMockito.when(tier.getNumSlots()).thenReturn(3);

        PowerMockito.when(groupSettings.getRpo()).thenReturn(56L);

        ReplicationResource replicationResource = new ReplicationResource(replicationTabularInfo, "adapterKind", vrContextData, "incoming");
        Assert.assertNotNull(replicationResource);
        // The expected count matches the previous test: turning these settings on and adding a
        // retention tier is expected to change metric values, not how many metrics are reported.
        Assert.assertEquals(17, replicationResource.getMetricData().size());
    }

    @Test
    public void testGetChildren(){
        VrContextData vrContextData = Mockito.mock(VrContextData.class);
        ReplicationTabularInfo replicationTabularInfo = Mockito.mock(ReplicationTabularInfo.class);
        ManagedObjectReference managedObjectReference = Mockito.mock(ManagedObjectReference.class);
        PowerMockito.when(replicationTabularInfo.getReplication()).thenReturn(managedObjectReference);
        PowerMockito.when(managedObjectReference.getValue()).thenReturn("value");

        ReplicationResource replicationResource = new ReplicationResource(replicationTabularInfo, "adapterKind", vrContextData, "incoming");
        Assert.assertNotNull(replicationResource);
        // With only the replication reference stubbed, the resource is expected to have no
        // children.
        Assert.assertEquals(0, replicationResource.getChildResources().size());
    }

    @Test
    public void translateRecoverySolutionVRTest(){
        VrContextData vrContextData = Mockito.mock(VrContextData.class);
        ReplicationTabularInfo replicationTabularInfo = Mockito.mock(ReplicationTabularInfo.class);
        ManagedObjectReference managedObjectReference = Mockito.mock(ManagedObjectReference.class);
        PowerMockito.when(replicationTabularInfo.getReplication()).thenReturn(managedObjectReference);
        PowerMockito.when(managedObjectReference.getValue()).thenReturn("value");

        ReplicationResource replicationResource = new ReplicationResource(replicationTabularInfo, "adapterKind", vrContextData, "incoming");
        Assert.assertNotNull(replicationResource);
        // A null recovery solution is expected to translate to "VR".
        Assert.assertEquals("VR", replicationResource.translateRecoverySolution(null));
    }

    @Test
    public void translateRecoverySolutionSRMTest(){
        VrContextData vrContextData = Mockito.mock(VrContextData.class);
        ReplicationTabularInfo replicationTabularInfo = Mockito.mock(ReplicationTabularInfo.class);
        ManagedObjectReference managedObjectReference = Mockito.mock(ManagedObjectReference.class);
        PowerMockito.when(replicationTabularInfo.getReplication()).thenReturn(managedObjectReference);
        PowerMockito.when(managedObjectReference.getValue()).thenReturn("value");

        ReplicationResource replicationResource = new ReplicationResource(replicationTabularInfo, "adapterKind", vrContextData, "incoming");
        Assert.assertNotNull(replicationResource);
        // The identifier "com.vmware.vcDr" is expected to translate to "SRM".
        Assert.assertEquals("SRM", replicationResource.translateRecoverySolution("com.vmware.vcDr"));
    }
}
