/*
 * Loads a VMODL model version and the model packages it depends on into a VmodlContext, in
 * dependency order, on one shared background thread. The constructor follows the version class's
 * compatible annotations to build a graph of package names, with each edge running from a required
 * package to the package that needs it. load starts a task for each package with no parents, and
 * each successful task starts those children whose parents are all done. A one-count latch and a
 * first-error slot let waitToComplete block until the target package is done or the first failure
 * is recorded.
 */
package com.vmware.vr.vcops.connections.vmodl.loader;

import com.vmware.vim.binding.pbm.version.version1;
import com.vmware.vim.binding.vim.version.internal.version10;
import com.vmware.vim.binding.vmodl.compatible;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.codehaus.plexus.util.dag.CycleDetectedException;
import org.codehaus.plexus.util.dag.DAG;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for initializing a VmodlContext instance for a specific model version.
 */
public class VmodlContextInitializer {
   /**
    * Exception thrown when the API client encounters a problem with initializing its VMODL context.
    */
   public static class VmodlContextInitException extends RuntimeException {
      /**
       * The cause's localized message becomes this exception's message, so callers see the
       * underlying failure text without unwrapping it.
       */
      VmodlContextInitException(final Throwable cause) {
         super(cause.getLocalizedMessage(), cause);
      }
   }

   /**
    * Loader task executed by the EXEC thread-pool, responsible for loading an individual VMODL package.
    */
   private class LoaderTask implements Callable<Void> {
      private final String _package;

      public LoaderTask(String pkg) {
         _package = pkg;
      }

      @Override
      public Void call() throws Exception {
         LOGGER.debug("Loading vmodl package '{}'.", _package);
         try {
            // Loads only this one package; packages it depends on must already be loaded, which
            // the graph ordering in startLoadTask and packageLoaded arranges.
            _vmodlContext.loadVmodlPackages(new String[] { _package }, false);
            LOGGER.debug("Vmodl package '{}' loaded.", _package);
         } catch (final VmodlAlreadyLoadedException alExc) {
            LOGGER.debug("Vmodl package '{}' already loaded.", _package);
         } catch (final Exception exc) {
             LOGGER.error("Vmodl package '{}' failed to load.", _package, exc);
         // Rethrowing makes the FutureTask record the exception, which runs its setException
         // override and stores the first error.
         throw exc;
         }

         return null;
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(VmodlContextInitializer.class);

   private static final String CORE_VMODL_PACKAGE = "com.vmware.vim.binding.vmodl";
   private static final String QUERY_VMODL_PACKAGE = CORE_VMODL_PACKAGE + ".query";

   /**
    * Creates the executor's threads, named with the prefix and a counter starting at 1 (for
    * example "srm-vmodl-context-thread-1"), always non-daemon and at normal priority.
    */
   private static class ThreadFactoryImpl implements ThreadFactory {
      final AtomicInteger nextThread = new AtomicInteger(1);
      final String threadPrefix;

      public ThreadFactoryImpl(final String prefix) {
         this.threadPrefix = prefix + "-%s";
      }

      @Override
      public Thread newThread(final Runnable r) {
         final String name = String.format(threadPrefix, nextThread.getAndIncrement());
         final Thread t = new Thread(r, name);
         if (t.isDaemon()) {
            t.setDaemon(false);
         }
         if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
         }

         return t;
      }
   }

   /**
    * Core and query VMODL packages get no vertex or edge in the graph, so this initializer never
    * starts a load task for them.
    */
   private static boolean isInCoreVmodlPackage(final Class<?> version) {
      final String pkg = getPackageFor(version);
      return pkg.equals(CORE_VMODL_PACKAGE) || pkg.equals(QUERY_VMODL_PACKAGE);
   }

   /**
    * Strips ".internal" and ".version" from the version class's package name; for version10,
    * com.vmware.vim.binding.vim.version.internal becomes com.vmware.vim.binding.vim.
    */
   private static String getPackageFor(final Class<?> version) {
      final String packageName = version.getPackage().getName();
      return packageName.replace(".internal", "").replace(".version", "");
   }

   private static void addVersion(final Class<?> version, final DAG graph, final Set<Class<?>> processedVersions)
           throws CycleDetectedException {
      // Each version class is visited once, which ends the recursion and handles a parent shared
      // by several versions.
      if (!processedVersions.add(version)) {
         return;
      }

      final String pkg = getPackageFor(version);
      graph.addVertex(pkg);

      // A version without the compatible annotation stays a vertex with no parents, so load starts
      // it as a root.
      final compatible compat = version.getAnnotation(compatible.class);
      if (compat == null) {
         return;
      }

      Class<?>[] parentVersions = compat.value();
      // The pbm version1 class always gets version10 added as a parent, so the vim package loads
      // before it; the set drops a duplicate if it is already listed.
      if (version == version1.class) {
         final Set<Class<?>> parentSet = new HashSet<Class<?>>();
         parentSet.addAll(Arrays.asList(parentVersions));
         parentSet.add(version10.class);

         parentVersions = new Class<?>[parentSet.size()];
         parentSet.toArray(parentVersions);
      }

      for (final Class<?> parent : parentVersions) {
         if (!isInCoreVmodlPackage(parent)) {
            addVersion(parent, graph, processedVersions);
            final String parentPkg = getPackageFor(parent);
            // Versions in the same package would otherwise make a package its own parent, and the
            // hasEdge check keeps each parent listed once.
            if (!pkg.equals(parentPkg) && !graph.hasEdge(parentPkg, pkg)) {
               graph.addEdge(parentPkg, pkg);
            }
         }
      }
   }

   private static DAG buildVersionsGraph(final Class<?> version) throws CycleDetectedException {
      final DAG dag = new DAG();
      addVersion(version, dag, new HashSet<Class<?>>());
      return dag;
   }

   /**
    * Guards load so the root tasks are started at most once per instance.
    */
   private final AtomicBoolean _initialized = new AtomicBoolean(false);

   /**
    * One FutureTask per package; putIfAbsent makes sure a package reached through several parents
    * is loaded only once.
    */
   private final ConcurrentMap<String, FutureTask<Void>> _taskByPackage = new ConcurrentHashMap<String, FutureTask<Void>>();

   private final DAG _packageGraph;
   private final VmodlContext _vmodlContext;
   private final String _targetPackage;

   /**
    * Counted down once, either when the target package is done or when the first failure is
    * recorded; waitToComplete blocks on it.
    */
   private final CountDownLatch _completed = new CountDownLatch(1);
   private final AtomicReference<Throwable> _firstError = new AtomicReference<Throwable>(null);

   private static final Executor EXEC;
   static {
      // Core and maximum size of 1 run all loading, across every instance, one package at a time,
      // in queue order.
      final ThreadPoolExecutor exec = new ThreadPoolExecutor(
              1,                                                     /* core */
              1,                                                     /* max */
              60,                                                    /* keep alive */
              TimeUnit.SECONDS,
              new LinkedBlockingQueue<Runnable>(),
              new ThreadFactoryImpl("srm-vmodl-context-thread"));
      // The idle thread ends after 60 seconds, which matters because the factory makes non-daemon
      // threads that would otherwise keep the JVM alive.
      exec.allowCoreThreadTimeOut(true);

      Runtime.getRuntime().addShutdownHook(new Thread() {
         @Override
         public void run() {
            exec.shutdown();
         }
      });

      EXEC = exec;
   }

   /**
    * Builds the package dependency graph for the given VMODL version.
    *
    * @param vmodlContext The context to initialize.
    * @param versionToLoad The VMODL version to load.
    */
   public VmodlContextInitializer(final VmodlContext vmodlContext, final Class<? extends Annotation> versionToLoad)
           throws VmodlContextInitException {
      // Rejected before the graph is built, which would otherwise fail on the null class.
      if (versionToLoad == null) {
         throw new IllegalArgumentException("versionToLoad");
      }

      try {
         _packageGraph = buildVersionsGraph(versionToLoad);
      } catch (final CycleDetectedException e) {
         throw new VmodlContextInitException(e);
      }

      _targetPackage = getPackageFor(versionToLoad);
      _vmodlContext = vmodlContext;
   }

   /**
    * Loads the VMODL package for the targeting version and all of its dependent VMODL packages.
    *
    * This operation does not wait for the load operations to complete. {@see #waitToComplete}.
    */
   public void load() {
      // Roots are packages that need no other package in the graph; their completions start
      // everything else.
      if (_initialized.compareAndSet(false, true)) {
         final Iterator<String> iter = _packageGraph.getLabels().iterator();
         for (; iter.hasNext();) {
            final String pkg = iter.next();
            final List<String> parents = _packageGraph.getParentLabels(pkg);
            if (parents.isEmpty()) {
               startLoadTask(pkg);
            }
         }
      }
   }

   /**
    * Synchronously waits for the vmodl package loading.
    *
    * @throws VmodlContextInitException if loading of a package failed
    * @throws InterruptedException if interrupted while waiting
    */
   public void waitToComplete() throws VmodlContextInitException, InterruptedException {
      // Calling load here means callers need not call it first; repeated calls start nothing new.
      load();
      _completed.await();

      // After the latch opens, a recorded error takes precedence and is rethrown wrapped, even if
      // other packages loaded.
      final Throwable t = _firstError.get();
      if (t != null) {
         throw new VmodlContextInitException(t);
      }
   }

   /**
    * Returns the VMODL context initialized with the targeting model version.
    */
   public VmodlContext getVmodlContext() {
      return _vmodlContext;
   }

   /**
    * Starts loading of a VMODL package, if not already loading or complete, in an asynchronous fashion.
    *
    * @param pkg The VMODL package to load.
    * @return True if a load operation was started.
    */
   private boolean startLoadTask(final String pkg) {
      // Once the latch is open or the target package is done, no further packages are started.
      if (isComplete()) {
         return false;
      }

      final FutureTask<Void> task = new FutureTask<Void>(new LoaderTask(pkg)) {
         @Override
         protected void set(final Void v) {
            // super.set runs first so this task counts as done when packageLoaded checks whether
            // its children's parents are all done.
            super.set(v);
            packageLoaded(pkg);
         }

         @Override
         protected void setException(final Throwable t) {
            super.setException(t);
            packageLoadFailed(t);
         }

         // Only a cancellation that succeeds is recorded as a failure.
         @Override
         public boolean cancel(final boolean interrupt) {
            if (super.cancel(interrupt)) {
               packageLoadFailed(new CancellationException());
               return true;
            }

            return false;
         }
      };

      if (_taskByPackage.putIfAbsent(pkg, task) == null) {
         try {
            EXEC.execute(task);
            return true;
         } catch (final RejectedExecutionException ree) {
            // If the executor has been shut down, the failure is recorded so waiters are released
            // before the exception propagates.
            packageLoadFailed(ree);
            throw ree;
         }
      }
      return false;
   }

   /**
    * Starts each child whose parents are all done; with version10 as a parent of pbm version1,
    * finishing the vim package starts the pbm package once its other parents are done too.
    */
   private void packageLoaded(final String pkg) {
      final List<String> dependentPackages = _packageGraph.getChildLabels(pkg);
      boolean startedTask = false;

      for (final String dp : dependentPackages) {
         if (areAllParentPackagesReady(dp)) {
            startedTask |= startLoadTask(dp);
         }
      }

      // Only when nothing new was started and the target package is done does the latch open;
      // otherwise a later completion reaches this check.
      if (!startedTask) {
         if (isComplete()) {
            _completed.countDown();
         }
      }
   }

   /**
    * Only the first failure is kept and releases the latch; later failures are dropped.
    */
   private void packageLoadFailed(final Throwable t) {
      if (_firstError.compareAndSet(null, t)) {
         _completed.countDown();
      }
   }

   private boolean isComplete() {
      if (_completed.getCount() == 0) {
         return true;
      }

      // Being done is judged by the target package's task having finished.
      return isPackageLoaded(_targetPackage);
   }

   private boolean areAllParentPackagesReady(final String pkg) {
      final List<String> parentPackages = _packageGraph.getParentLabels(pkg);
      for (final String parent : parentPackages) {
         if (!isPackageLoaded(parent)) {
            return false;
         }
      }

      return true;
   }

   private boolean isPackageLoaded(final String pkg) {
      final Future<Void> task = _taskByPackage.get(pkg);
      // A package with no task yet counts as not loaded; a finished task counts as loaded.
      return (task != null && task.isDone());
   }
}
