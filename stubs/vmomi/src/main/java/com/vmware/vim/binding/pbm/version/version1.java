// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.pbm.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The storage policy API version. It names no parent version.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface version1 {
}
