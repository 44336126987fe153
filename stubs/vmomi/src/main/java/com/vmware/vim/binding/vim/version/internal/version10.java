// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.vim.version.internal;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The vCenter API version.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface version10 {
}
