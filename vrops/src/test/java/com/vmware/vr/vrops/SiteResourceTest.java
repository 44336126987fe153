/*
 * Unit tests for SiteResource that build it on a Mockito mock of VrContextData and check
 * construction, the resource kind, the metric count and the number of children. The class carries
 * @Ignore, so JUnit skips all of its tests. Getters left unstubbed return Mockito defaults: null
 * for objects, zero for numbers and empty collections for lists.
 */
package com.vmware.vr.vrops;

import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.modules.junit4.PowerMockRunner;

@Ignore
@RunWith(PowerMockRunner.class)
public class SiteResourceTest {
    @Test
    public void testConstructor(){
        VrContextData vrContextData = Mockito.mock(VrContextData.class);
        SiteResource siteResource = new SiteResource("adapterKind", vrContextData, "vcURL");

        // Checks only that construction on a bare mock completes.
        Assert.assertNotNull(siteResource);
    }

    @Test
    public void testGetResourceKey(){
        VrContextData vrContextData = Mockito.mock(VrContextData.class);
        SiteResource siteResource = new SiteResource("adapterKind", vrContextData, "vcURL");

        Assert.assertNotNull(siteResource);
        // The kind must equal the RK_HMS_SITE text in SiteResource, independent of the adapter
        // kind and vCenter URL passed in.
        Assert.assertEquals("VRMS Site", siteResource.getResourceKey().getResourceKind());
    }

    @Test
    public void testGetMetricData(){
        VrContextData vrContextData = Mockito.mock(VrContextData.class);
        SiteResource siteResource = new SiteResource("adapterKind", vrContextData, "vcURL");

        // A non-null health URL sends getMetricData through its health branch.
        PowerMockito.when(vrContextData.getHealthInfoUrl()).thenReturn("https://hms.com/health");

        Assert.assertNotNull(siteResource);
        Assert.assertEquals(8, siteResource.getMetricData().size());
    }

    @Test
    public void testGetChildren(){
        VrContextData vrContextData = Mockito.mock(VrContextData.class);
        ReplicationTabularInfo replicationTabularInfo = Mockito.mock(ReplicationTabularInfo.class);
        // The same entry serves as the single incoming, outgoing and same-vCenter replication, so
        // getChildResources sees three entries.
        PowerMockito.when(vrContextData.getIncomingReplications()).thenReturn(new ReplicationTabularInfo[] {replicationTabularInfo});
        // The VM name and VM reference value are stubbed for the VM child; the replication
        // reference gets its own value, "replicationValue".
        ReplicationTabularInfo.Vm vm = Mockito.mock(ReplicationTabularInfo.Vm.class);
        PowerMockito.when(replicationTabularInfo.getVm()).thenReturn(vm);
        PowerMockito.when(vm.getName()).thenReturn("name");
        ManagedObjectReference managedObjectReference = Mockito.mock(ManagedObjectReference.class);
        PowerMockito.when(vm.getVm()).thenReturn(managedObjectReference);
        PowerMockito.when(managedObjectReference.getValue()).thenReturn("value");
        ManagedObjectReference replicationManagedObjectReference = Mockito.mock(ManagedObjectReference.class);
        PowerMockito.when(replicationTabularInfo.getReplication()).thenReturn(replicationManagedObjectReference);
        PowerMockito.when(replicationManagedObjectReference.getValue()).thenReturn("replicationValue");

        PowerMockito.when(vrContextData.getOutgoingReplications()).thenReturn(new ReplicationTabularInfo[] {replicationTabularInfo});
        Collection<ReplicationTabularInfo> robos = new ArrayList<>();
        robos.add(replicationTabularInfo);
        PowerMockito.when(vrContextData.getRoboReplications()).thenReturn(robos);

        SiteResource siteResource = new SiteResource("adapterKind", vrContextData, "vcURL");

        Assert.assertNotNull(siteResource);
        // Three entries at two children each, plus no HBR servers because the unstubbed
        // getHbrServers returns Mockito's empty list, give 6.
        Assert.assertEquals(6, siteResource.getChildResources().size());
    }
}
