// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.client.ext;

/**
 * Sees every call of a client. The stand-in accepts one in the configuration and calls none.
 */
public interface InvocationInterceptor {
}
