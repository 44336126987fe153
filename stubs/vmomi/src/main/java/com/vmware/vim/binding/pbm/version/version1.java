// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.pbm.version;

import com.vmware.vim.binding.vim.version.internal.version10;
import com.vmware.vim.binding.vmodl.compatible;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The storage policy API version, built on the vCenter version.
 */
@Retention(RetentionPolicy.RUNTIME)
@compatible({ version10.class })
public @interface version1 {
}
