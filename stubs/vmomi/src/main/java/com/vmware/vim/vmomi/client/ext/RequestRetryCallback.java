// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.client.ext;

/**
 * Decides whether a failed request is retried. The stand-in accepts one in the configuration and
 * never retries.
 */
public interface RequestRetryCallback {
}
