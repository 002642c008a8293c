/*
 * Starts, checks and stops a Consul test cluster for the test classes; start and stop block with
 * Awaitility for up to four minutes. Both check methods first assert the node counts and states
 * held by ConsulTestEnv, then ask a server node's HTTP API for the catalog and compare it with the
 * env's node names. One blocks the test thread and uses JUnit asserts; the other reports through a
 * TestContext and hands back an Async.
 */
package fr.talvator.vertx.consul.test.utils;

import com.jayway.awaitility.Awaitility;

import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.ext.consul.ConsulClient;
import io.vertx.ext.consul.Node;
import io.vertx.ext.consul.NodeList;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hamcrest.core.Is;
import org.junit.Assert;

public class TestUtil {
  /**
   * Blocks the calling thread until a server node's catalog matches the env's nodes, or for at
   * most one minute.
   */
  public static void TestClusterAssertAwait(ConsulTestEnv env) {
    Assert.assertTrue(env.nodeCount() == 5);
    Assert.assertTrue(env.nodes().stream().map(env::getNode).allMatch(ConsulTestNode::isRunning));
    Assert.assertTrue(env.nodes().stream().map(env::getNode).filter(ConsulTestNode::isServer).count() == 3);
    Assert.assertTrue(env.nodes().stream().map(env::getNode).filter((a) -> !a.isServer()).count() == 2);

    // Everything below runs later on a Vert.x thread; this method waits until the catalog check
    // has passed, and fails the test when it doesn't.
    AtomicBoolean checked = new AtomicBoolean();
    // An assertion that fails in these callbacks throws on a Vert.x thread, not the test thread,
    // so checked stays false and the await below ends in a timeout.
    env.getServerNode().setHandler((AsyncResult<ConsulTestNode> node) -> {
      Assert.assertTrue(node.succeeded());
      // map runs the lambda only when the options future succeeds, and the returned client becomes
      // the result checked in the handler below.
      env.clientOptionsForNode(node.result(), null).map((opt) -> {
        ConsulClient client = ConsulClient.create(env.vertx(), opt);
        client.catalogNodes((AsyncResult<NodeList> nodes) -> {
          // Close the client once the answer is in, before the assertions below can throw.
          client.close();
          Assert.assertTrue(nodes.succeeded());
          // Equal sizes plus every catalog name being in env.nodes() means the catalog lists no
          // node the env lacks and, barring duplicate names, misses none.
          Assert.assertEquals("ConsulTestEnv node map and HTTP API result are inconsistent", env.nodeCount(), nodes.result().getList().size());
          nodes.result().getList().stream().map(Node::getName).forEach((name) -> Assert.assertTrue(env.nodes().contains(name)));
          checked.set(true);
        });
        return client;
      }).setHandler((client) -> {
        Assert.assertTrue(client.succeeded());
      });
    });
    Awaitility.await().atMost(1, TimeUnit.MINUTES).untilAtomic(checked, Is.is(true));
  }

  /**
   * Same checks as TestClusterAssertAwait, reported through the TestContext instead of JUnit
   * Assert; the test completes once the catalog check is done, which the returned Async tells.
   */
  public static Async TestClusterTestContext(ConsulTestEnv env, TestContext ctx) {
    // Taken before any check so the test is held open until async.complete() runs after the
    // catalog answer.
    Async async = ctx.async();
    ctx.assertTrue(env.nodeCount() == 5);
    ctx.assertTrue(env.nodes().stream().map(env::getNode).allMatch(ConsulTestNode::isRunning));
    ctx.assertTrue(env.nodes().stream().map(env::getNode).filter(ConsulTestNode::isServer).count() == 3);
    ctx.assertTrue(env.nodes().stream().map(env::getNode).filter((a) -> !a.isServer()).count() == 2);

    // asyncAssertSuccess fails the test through ctx when no server node is obtained, and runs the
    // lambda only on success.
    env.getServerNode().setHandler(ctx.asyncAssertSuccess((node) -> {
      env.clientOptionsForNode(node, null).map((opt) -> {
        ConsulClient client = ConsulClient.create(env.vertx(), opt);
        client.catalogNodes((AsyncResult<NodeList> nodes) -> {
          client.close();
          ctx.assertTrue(nodes.succeeded());
          ctx.assertEquals(env.nodeCount(), nodes.result().getList().size(), "ConsulTestEnv node map and HTTP API result are inconsistent");
          nodes.result().getList().stream().map(Node::getName).forEach((name) -> ctx.assertTrue(env.nodes().contains(name)));
          async.complete();
        });
        return client;
      }).setHandler((client) -> {
        ctx.assertTrue(client.succeeded());
      });
    }));
    // Callers can attach a handler that runs once the check completes, as
    // TestInTestWithVertxRunner does to close the env.
    return async;
  }

  /**
   * Creates a Vert.x instance, starts the cluster on it and blocks until startMany reports back.
   */
  public static ConsulTestEnv startVertxAndCluster() {
    // 240 seconds, expressed in nanoseconds
    ConsulTestEnv env = ConsulTestEnv.create(Vertx.vertx(new VertxOptions().setMaxWorkerExecuteTime(240000000000L)));
    AtomicBoolean done = new AtomicBoolean();
    env.startMany(null, 3, 2, null)
            .setHandler(ar -> done.set(true));
    // If four minutes pass without the callback, Awaitility throws and the caller's setup fails.
    Awaitility.await().atMost(4, TimeUnit.MINUTES).untilAtomic(done, Is.is(true));

    return env;
  }

  /**
   * Closes the env, Vert.x instance included, and blocks for up to four minutes until its close
   * callback runs.
   */
  public static void stopVertxAndCluster(ConsulTestEnv env) {
    AtomicBoolean done = new AtomicBoolean();
    env.close(ar -> done.set(true));
    Awaitility.await().atMost(4, TimeUnit.MINUTES).untilAtomic(done, Is.is(true));
  }
}
