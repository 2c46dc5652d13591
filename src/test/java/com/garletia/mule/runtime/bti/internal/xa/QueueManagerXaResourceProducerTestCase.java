/*
 * Checks QueueManagerXaResourceProducer against a real Bitronix transaction manager, with two
 * producers over two separate QueueManagers so that one transaction can span two resources. setUp
 * sets the journal files and registers both producers before any test fetches the manager, and
 * each test's first getTransactionManager call is what starts it. tearDown unregisters both
 * producers and shuts the manager down.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.BitronixXid;
import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.ResourceObjectFactory;
import bitronix.tm.resource.ResourceRegistrar;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.resource.jdbc.lrc.LrcXAResource;
import bitronix.tm.utils.UidGenerator;

import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.api.util.queue.QueueSession;

public class QueueManagerXaResourceProducerTestCase {

  private final QueueManager queueManager = new QueueManager();
  private final QueueManager otherQueueManager = new QueueManager();
  private final QueueManagerXaResourceProducer producer = new QueueManagerXaResourceProducer(queueManager, "queueManager");
  private final QueueManagerXaResourceProducer otherProducer =
      new QueueManagerXaResourceProducer(otherQueueManager, "otherQueueManager");

  @Before
  public void setUp() throws Exception {
    TransactionManagerServices.getConfiguration().setServerId("test")
        .setLogPart1Filename("target/test1.tlog").setLogPart2Filename("target/test2.tlog");
    // Registering before the manager starts lets its startup recovery reach both producers, which
    // the recovery test relies on.
    ResourceRegistrar.register(producer);
    ResourceRegistrar.register(otherProducer);
  }

  @After
  public void tearDown() {
    ResourceRegistrar.unregister(producer);
    ResourceRegistrar.unregister(otherProducer);
    TransactionManagerServices.getTransactionManager().shutdown();
  }

  @Test
  public void commitsBothQueuesAndRollsBackNeither() throws Exception {
    BitronixTransactionManager tm = TransactionManagerServices.getTransactionManager();
    // putInBoth enlists a session of each queue manager in one transaction, so this single commit
    // has to land the item on both queues.
    putInBoth(tm, "committed");
    tm.commit();
    // The second transaction is rolled back, so neither queue may gain its item and each must hold
    // only the committed one.
    putInBoth(tm, "rolled back");
    tm.rollback();
    assertEquals(asList("committed"), queueManager.getQueue());
    assertEquals(asList("committed"), otherQueueManager.getQueue());
  }

  @Test
  public void givesOneHolderPerOpenSessionAndNoneForOtherResources() throws Exception {
    BitronixTransactionManager tm = TransactionManagerServices.getTransactionManager();
    QueueSession session = queueManager.getQueueSession();
    XAResourceHolder holder = producer.findXAResourceHolder(session);
    // While the session is open, repeated lookups must return the very same holder.
    assertSame(holder, producer.findXAResourceHolder(session));
    holder.close();
    // Once the holder is closed, the next lookup must build a new one.
    assertNotSame(holder, producer.findXAResourceHolder(session));

    // A Bitronix resource that is not a QueueSession gets no holder, and with no producer claiming
    // it the test expects enlisting to fail with SystemException.
    XAResource notASession = new LrcXAResource(null);
    assertNull(producer.findXAResourceHolder(notASession));
    tm.begin();
    assertThrows(SystemException.class, () -> tm.getTransaction().enlistResource(notASession));
    tm.rollback();
  }

  @Test
  public void recoveryRollsBackBranchPreparedBeforeStart() throws Exception {
    QueueSession session = queueManager.getQueueSession();
    // The branch is started, filled, ended and prepared by hand, with no transaction ever
    // committing it, which leaves a prepared branch in doubt.
    Xid xid = new BitronixXid(UidGenerator.generateUid(), UidGenerator.generateUid());
    session.start(xid, XAResource.TMNOFLAGS);
    session.put("in doubt");
    session.end(xid, XAResource.TMSUCCESS);
    session.prepare(xid);
    // Fetching the manager starts it and its startup recovery; the test expects recovery to roll
    // the branch back, so recover then reports nothing, the item never reaches the queue and the
    // producer is not marked failed.
    TransactionManagerServices.getTransactionManager();
    assertEquals(0, session.recover(XAResource.TMSTARTRSCAN).length);
    assertTrue(queueManager.getQueue().isEmpty());
    assertFalse(producer.isFailed());
  }

  @Test
  public void referenceLooksUpRegisteredProducer() throws Exception {
    TransactionManagerServices.getTransactionManager();
    // The producer's reference must lead ResourceObjectFactory back to this same registered
    // instance.
    assertSame(producer, new ResourceObjectFactory().getObjectInstance(producer.getReference(), null, null, null));
  }

  @Test
  public void closeUnregistersAndDropsQueueManager() {
    TransactionManagerServices.getTransactionManager();
    producer.close();
    assertNull(ResourceRegistrar.get("queueManager"));
    // Once the producer is closed, the test expects startRecovery to throw NullPointerException.
    assertThrows(NullPointerException.class, producer::startRecovery);
  }

  /**
   * The transaction is left open; the caller must commit or roll it back.
   */
  private void putInBoth(BitronixTransactionManager tm, String item) throws Exception {
    tm.begin();
    QueueManagerXaExample.put(tm, queueManager, item);
    QueueManagerXaExample.put(tm, otherQueueManager, item);
  }
}
