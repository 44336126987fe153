// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that a caller can wait on until its call has finished.
 */
public class BlockingFuture<V> implements Future<V> {
   private final CountDownLatch _done = new CountDownLatch(1);
   private volatile V _result;
   private volatile Exception _fault;

   public BlockingFuture() {
   }

   @Override
   public void set(V result) {
      _result = result;
      _done.countDown();
   }

   @Override
   public void setException(Exception fault) {
      _fault = fault;
      _done.countDown();
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
   }

   @Override
   public boolean isCancelled() {
      return false;
   }

   @Override
   public boolean isDone() {
      return _done.getCount() == 0;
   }

   @Override
   public V get() throws InterruptedException, ExecutionException {
      _done.await();
      return outcome();
   }

   @Override
   public V get(long timeout, TimeUnit unit)
         throws InterruptedException, ExecutionException, TimeoutException {
      if (!_done.await(timeout, unit)) {
         throw new TimeoutException();
      }
      return outcome();
   }

   private V outcome() throws ExecutionException {
      if (_fault != null) {
         throw new ExecutionException(_fault);
      }
      return _result;
   }
}
