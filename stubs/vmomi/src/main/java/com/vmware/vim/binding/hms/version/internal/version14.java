// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms.version.internal;

import com.vmware.vim.binding.pbm.version.version1;
import com.vmware.vim.binding.vim.version.internal.version10;
import com.vmware.vim.binding.vmodl.compatible;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The replication server (HMS) API version, built on the storage policy and vCenter versions.
 */
@Retention(RetentionPolicy.RUNTIME)
@compatible({ version1.class, version10.class })
public @interface version14 {
}
