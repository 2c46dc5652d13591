// Stand-in for the runtime's QueueSession, which can't be had here: an XAResource whose branches
// hold the items put under them until they are committed onto the manager's queue.
package org.mule.runtime.core.api.util.queue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class QueueSession implements XAResource {

  private final QueueManager manager;
  private Xid current;

  QueueSession(QueueManager manager) {
    this.manager = manager;
  }

  public void put(Serializable item) {
    synchronized (manager) {
      manager.branches.get(current).add(item);
    }
  }

  @Override
  public void start(Xid xid, int flags) {
    synchronized (manager) {
      manager.branches.computeIfAbsent(xid, k -> new ArrayList<>());
      current = xid;
    }
  }

  @Override
  public void end(Xid xid, int flags) {
    synchronized (manager) {
      current = null;
    }
  }

  @Override
  public int prepare(Xid xid) throws XAException {
    synchronized (manager) {
      branch(xid);
      manager.prepared.add(xid);
      return XA_OK;
    }
  }

  @Override
  public void commit(Xid xid, boolean onePhase) throws XAException {
    synchronized (manager) {
      manager.queue.addAll(branch(xid));
      forget(xid);
    }
  }

  @Override
  public void rollback(Xid xid) throws XAException {
    synchronized (manager) {
      branch(xid);
      forget(xid);
    }
  }

  @Override
  public void forget(Xid xid) {
    synchronized (manager) {
      manager.branches.remove(xid);
      manager.prepared.remove(xid);
    }
  }

  @Override
  public Xid[] recover(int flag) {
    synchronized (manager) {
      return manager.prepared.toArray(new Xid[0]);
    }
  }

  @Override
  public boolean isSameRM(XAResource other) {
    return other == this;
  }

  @Override
  public int getTransactionTimeout() {
    return 0;
  }

  @Override
  public boolean setTransactionTimeout(int seconds) {
    return false;
  }

  private List<Serializable> branch(Xid xid) throws XAException {
    List<Serializable> items = manager.branches.get(xid);
    if (items == null) {
      throw new XAException(XAException.XAER_NOTA);
    }
    return items;
  }
}
