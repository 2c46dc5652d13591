// Stand-in for the runtime's QueueManager, which can't be had here: one in-memory queue, written
// from this library's callers only.
package org.mule.runtime.core.api.util.queue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.Xid;

public class QueueManager {

  final List<Serializable> queue = new ArrayList<>();
  final Map<Xid, List<Serializable>> branches = new HashMap<>();
  final Set<Xid> prepared = new HashSet<>();

  public QueueSession getQueueSession() {
    return new QueueSession(this);
  }

  public synchronized List<Serializable> getQueue() {
    return new ArrayList<>(queue);
  }
}
