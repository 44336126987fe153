/*
 * Unit tests for VirtualMachineResource that use Mockito mocks under the PowerMock runner in place
 * of the replication row, the context data and the statistics manager. Each test rebuilds the same
 * chain of mocks from row to VM to managed-object reference, because the constructor dereferences
 * that whole chain. The tests check only coarse results: that construction succeeds, the resource
 * kind, the number of metrics and the number of children.
 */
package com.vmware.vr.vrops;

import static org.mockito.Mockito.isA;
import static org.mockito.Mockito.mock;
import static org.powermock.api.mockito.PowerMockito.when;

import com.vmware.vim.binding.hms.HistoricalData;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.ReplicationTabularInfo.Vm;
import com.vmware.vim.binding.hms.StatisticsManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * With this annotation JUnit skips every test in the class.
 */
@Ignore
@RunWith(PowerMockRunner.class)
public class VirtualMachineResourceTest {

    @Test
    public void testConstructor() {
        VrContextData vrContextData = mock(VrContextData.class);
        ReplicationTabularInfo info = mock(ReplicationTabularInfo.class);
        Vm vm = mock(Vm.class);
        // Without these three stubs the constructor would dereference null and throw.
        when(info.getVm()).thenReturn(vm);
        when(vm.getName()).thenReturn("name");
        ManagedObjectReference moRef = mock(ManagedObjectReference.class);
        when(vm.getVm()).thenReturn(moRef);
        when(moRef.getValue()).thenReturn("value");
        VirtualMachineResource resource = new VirtualMachineResource(info, "adapterKind", vrContextData, "incoming");
        Assert.assertNotNull(resource);
    }

    @Test
    public void testGetResourceKey() {
        VrContextData vrContextData = mock(VrContextData.class);
        ReplicationTabularInfo info = mock(ReplicationTabularInfo.class);
        Vm vm = mock(Vm.class);
        when(info.getVm()).thenReturn(vm);
        when(vm.getName()).thenReturn("name");
        ManagedObjectReference moRef = mock(ManagedObjectReference.class);
        when(vm.getVm()).thenReturn(moRef);
        when(moRef.getValue()).thenReturn("value");
        // getResourceKey reads the replication reference's value, so it must be stubbed here; the
        // site UUID is left unstubbed, so the mock returns null and the concatenation contains the
        // text "null".
        ManagedObjectReference replicationMoRef = mock(ManagedObjectReference.class);
        when(info.getReplication()).thenReturn(replicationMoRef);
        when(replicationMoRef.getValue()).thenReturn("replicationValue");
        VirtualMachineResource resource = new VirtualMachineResource(info, "adapterKind", vrContextData, "incoming");
        Assert.assertNotNull(resource);
        // Only the resource kind is asserted; the name and the identifier string are not checked.
        Assert.assertEquals("Virtual Machines", resource.getResourceKey().getResourceKind());
    }

    @Test
    public void testGetMetricData() {
        VrContextData vrContextData = mock(VrContextData.class);
        ReplicationTabularInfo info = mock(ReplicationTabularInfo.class);
        Vm vm = mock(Vm.class);
        when(info.getVm()).thenReturn(vm);
        when(vm.getName()).thenReturn("name");
        ManagedObjectReference moRef = mock(ManagedObjectReference.class);
        when(vm.getVm()).thenReturn(moRef);
        when(moRef.getValue()).thenReturn("value");

        StatisticsManager manager = mock(StatisticsManager.class);
        // getMetricData reaches the statistics manager through the context, so it must return a
        // mock rather than null.
        when(vrContextData.getStatisticsManager()).thenReturn(manager);

        HistoricalData data = mock(HistoricalData.class);
        // The isA matchers accept any non-null reference and calendars, so the exact time window
        // does not matter; the collection interval is unstubbed and is 0, which makes the window
        // zero-width.
        when(manager.getTransferredBytesPerVm(isA(ManagedObjectReference.class), isA(Calendar.class),
            isA(Calendar.class))).thenReturn(new HistoricalData[] { data });

        // Gives a single sample of 5 bytes, which exercises the summing loop; the MB result itself
        // is not asserted.
        when(data.getValue()).thenReturn(5L);

        VirtualMachineResource resource = new VirtualMachineResource(info, "adapterKind", vrContextData, "incoming");
        Assert.assertNotNull(resource);
        // Asserts only the count of the fixed set of nine metrics, not their values.
        Assert.assertEquals(9, resource.getMetricData().size());
    }

    @Test
    public void testGetChildren() {
        VrContextData vrContextData = mock(VrContextData.class);
        ReplicationTabularInfo info = mock(ReplicationTabularInfo.class);
        Vm vm = mock(Vm.class);
        when(info.getVm()).thenReturn(vm);
        when(vm.getName()).thenReturn("name");
        ManagedObjectReference moRef = mock(ManagedObjectReference.class);
        when(vm.getVm()).thenReturn(moRef);
        when(moRef.getValue()).thenReturn("value");
        VirtualMachineResource resource = new VirtualMachineResource(info, "adapterKind", vrContextData, "incoming");
        Assert.assertNotNull(resource);
        // A VM resource never reports children, so the list is empty.
        Assert.assertEquals(0, resource.getChildResources().size());
    }
}
