/*
 * Exposes a Mule queue manager to the Bitronix transaction manager as a named XA resource
 * producer. When Bitronix asks for the holder of a queue session, it gets a
 * QueueSessionResourceHolder that is cached per session and dropped once that holder reports
 * itself closed. Recovery wraps a fresh queue session from the manager. One lock guards both the
 * session set and the holder map, because lookups, registrations and close callbacks can run on
 * different threads.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.internal.XAResourceHolderState;
import bitronix.tm.recovery.RecoveryException;
import bitronix.tm.resource.ResourceObjectFactory;
import bitronix.tm.resource.ResourceRegistrar;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.StateChangeListener;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.resource.common.XAResourceProducer;
import bitronix.tm.resource.common.XAStatefulHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.xa.XAResource;

import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.api.util.queue.QueueSession;

public class QueueManagerXaResourceProducer extends ResourceBean implements XAResourceProducer {

  private QueueManager queueManager;
  private final String uniqueName;
  /**
   * Holds the sessions registered through addXaResource. A session is removed together with its
   * holder when that holder closes.
   */
  private final Set<XAResource> xaResources = new HashSet<>();
  /**
   * Keeps one holder per resource, so repeated lookups for the same session return the same holder
   * object.
   */
  private final Map<XAResource, QueueSessionResourceHolder> queueSessionResourceHolders = new HashMap<>();
  private final ReentrantLock xaResourcesLock = new ReentrantLock();
  private volatile boolean failed = false;

  public QueueManagerXaResourceProducer(QueueManager queueManager, String uniqueName) {
    this.queueManager = queueManager;
    this.uniqueName = uniqueName;
  }

  @Override
  public String getUniqueName() {
    return this.uniqueName;
  }


  @Override
  public XAResourceHolderState startRecovery() throws RecoveryException {
    // Each recovery pass opens a new queue session from the manager instead of reusing a cached
    // holder. endRecovery has nothing to release.
    return new XAResourceHolderState(new QueueSessionResourceHolder(queueManager.getQueueSession(), this), this);
  }

  @Override
  public void endRecovery() throws RecoveryException {
    // No-op
  }

  @Override
  public void setFailed(boolean failed) {
    this.failed = failed;
  }

  public boolean isFailed() {
    return failed;
  }

  @Override
  public XAResourceHolder findXAResourceHolder(XAResource xaResource) {
    // Any other resource type gets no holder here, and null tells the caller that this producer
    // does not own it.
    if (!(xaResource instanceof QueueSession)) {
      return null;
    }

    xaResourcesLock.lock();
    try {
      QueueSessionResourceHolder resourceHolder = queueSessionResourceHolders.get(xaResource);
      if (resourceHolder != null) {
        return resourceHolder;
      }

      QueueSessionResourceHolder queueSessionResourceHolder = new QueueSessionResourceHolder(xaResource, this);
      // When the holder moves to STATE_CLOSED, its entries are removed. A later lookup with the
      // same session then builds a new holder instead of returning the closed one.
      queueSessionResourceHolder.addStateChangeEventListener(new StateChangeListener() {

        @Override
        public void stateChanged(XAStatefulHolder source, int oldState, int newState) {
          if (newState == XAStatefulHolder.STATE_CLOSED) {
            removeXaResource(((QueueSessionResourceHolder) source).getXAResource());
          }
        }

        @Override
        public void stateChanging(XAStatefulHolder source, int currentState, int futureState) {
          // No-op
        }
      });
      queueSessionResourceHolders.put(xaResource, queueSessionResourceHolder);
      return queueSessionResourceHolder;
    } finally {
      xaResourcesLock.unlock();
    }

  }

  @Override
  public void init() {
    // No-op
  }

  @Override
  public void close() {
    // Removes this producer from the Bitronix resource registrar, then drops the queue manager
    // reference that startRecovery relies on.
    ResourceRegistrar.unregister(this);
    queueManager = null;
  }

  @Override
  public XAStatefulHolder createPooledConnection(Object xaFactory, ResourceBean bean) throws Exception {
    return null;
  }

  @Override
  public Reference getReference() throws NamingException {
    // The JNDI reference carries only the unique name and names ResourceObjectFactory as the
    // factory to rebuild the object. The factory location is null.
    return new Reference(QueueManagerXaResourceProducer.class.getName(),
                         new StringRefAddr("uniqueName", getUniqueName()),
                         ResourceObjectFactory.class.getName(), null);
  }

  public void addXaResource(XAResource session) {
    xaResourcesLock.lock();
    try {
      xaResources.add(session);
    } finally {
      xaResourcesLock.unlock();
    }
  }

  public void removeXaResource(XAResource xaResource) {
    // Takes the same lock as findXAResourceHolder, so a close callback cannot interleave with a
    // lookup of the holder being removed.
    xaResourcesLock.lock();
    try {
      xaResources.remove(xaResource);
      queueSessionResourceHolders.remove(xaResource);
    } finally {
      xaResourcesLock.unlock();
    }
  }

}
