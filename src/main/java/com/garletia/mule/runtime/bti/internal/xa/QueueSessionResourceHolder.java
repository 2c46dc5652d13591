/*
 * Wraps one XAResource and the producer bean that owns it as a Bitronix resource holder, with no
 * pooling, connection handle, release date or nested holders. Closing only changes state, which
 * lets listeners such as the producer's cache react.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.resource.common.AbstractXAResourceHolder;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.XAResourceHolder;

import java.util.Date;
import java.util.List;

import javax.transaction.xa.XAResource;

public class QueueSessionResourceHolder extends AbstractXAResourceHolder {

  // When the system property is set, the creation stack and thread name are recorded for debugging
  private static final boolean ALLOC_RECORD = Boolean.getBoolean(QueueSessionResourceHolder.class.getName() + ".ALLOC_RECORD");
  private final XAResource xaResource;
  private final ResourceBean resourceBean;
  private final StackTraceElement[] creationStack;
  private final String threadName;

  public QueueSessionResourceHolder(XAResource xaResource, ResourceBean resourceBean) {
    this.xaResource = xaResource;
    this.resourceBean = resourceBean;

    // Both fields stay null unless the ALLOC_RECORD system property is "true". Boolean.getBoolean
    // reads it once, when the class loads.
    if (ALLOC_RECORD) {
      this.creationStack = Thread.currentThread().getStackTrace();
      this.threadName = Thread.currentThread().getName();
    } else {
      this.creationStack = null;
      this.threadName = null;
    }
  }

  @Override
  public XAResource getXAResource() {
    return xaResource;
  }

  @Override
  public ResourceBean getResourceBean() {
    return resourceBean;
  }

  @Override
  public List<XAResourceHolder> getXAResourceHolders() {
    return null;
  }

  @Override
  public Object getConnectionHandle() throws Exception {
    return null;
  }

  @Override
  public void close() throws Exception {
    // Moving to STATE_CLOSED notifies the registered state change listeners. Nothing is released
    // on the underlying resource here.
    setState(STATE_CLOSED);
  }

  @Override
  public Date getLastReleaseDate() {
    return null;
  }

}
