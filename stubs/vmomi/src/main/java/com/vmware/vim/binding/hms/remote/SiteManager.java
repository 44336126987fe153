// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The paired servers and sites, the HBR servers and the issues of a site.
 */
public interface SiteManager extends ManagedObject {
   ManagedObjectReference[] getHmsServers();

   ManagedObjectReference[] getSites();

   ManagedObjectReference[] getHbrServers();

   Issue[] getIssues(ManagedObjectReference site);
}
