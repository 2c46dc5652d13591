/*
 * Commits each command-line argument onto one QueueManager's queue in its own Bitronix
 * transaction, rolls back one more item, then prints the queue, so running with a b prints queue:
 * [a, b]. The producer is registered before the transaction manager is first fetched, and put is
 * reused by the tests.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.ResourceRegistrar;

import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.api.util.queue.QueueSession;

/**
 * Puts each argument onto a queue in its own Bitronix transaction, rolls one more back, and prints
 * the queue.
 */
public class QueueManagerXaExample {

  public static void main(String[] args) throws Exception {
    TransactionManagerServices.getConfiguration().setServerId("example")
        .setLogPart1Filename("target/btm1.tlog").setLogPart2Filename("target/btm2.tlog");
    QueueManager queueManager = new QueueManager();
    QueueManagerXaResourceProducer producer = new QueueManagerXaResourceProducer(queueManager, "queueManager");
    ResourceRegistrar.register(producer);
    BitronixTransactionManager tm = TransactionManagerServices.getTransactionManager();
    for (String arg : args) {
      tm.begin();
      QueueSession session = put(tm, queueManager, arg);
      tm.commit();
      // With the transaction committed, the session's holder is closed; the test case shows that a
      // later lookup for the same session then gets a new holder.
      producer.findXAResourceHolder(session).close();
    }
    tm.begin();
    put(tm, queueManager, "rolled back");
    tm.rollback();
    System.out.println("queue: " + queueManager.getQueue());
    producer.close();
    tm.shutdown();
  }

  static QueueSession put(BitronixTransactionManager tm, QueueManager queueManager, String item) throws Exception {
    QueueSession session = queueManager.getQueueSession();
    // Enlisting makes the transaction call start on the session, which opens the branch that put
    // writes into, so put has to come after it.
    tm.getTransaction().enlistResource(session);
    session.put(item);
    return session;
  }
}
