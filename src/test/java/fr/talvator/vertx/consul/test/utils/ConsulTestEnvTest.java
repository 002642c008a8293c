package fr.talvator.vertx.consul.test.utils;

import io.vertx.core.Vertx;
import io.vertx.ext.consul.ConsulClient;
import io.vertx.ext.consul.ConsulClientOptions;
import io.vertx.ext.consul.Node;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Each job of ConsulTestEnv, against the agents that embedded-consul starts, on the smallest
 * cluster that shows it.
 */
@RunWith(VertxUnitRunner.class)
public class ConsulTestEnvTest {

  private ConsulTestEnv env;

  @Before
  public void setUp() {
    env = ConsulTestEnv.create(Vertx.vertx());
  }

  @After
  public void tearDown(TestContext ctx) {
    env.close(ctx.asyncAssertSuccess());
  }

  @Test
  public void startOneStartsServersThenClientsAndFindsThem(TestContext ctx) {
    try {
      env.startOne(null, false, null, null);
      ctx.fail("a client needs a server to join");
    } catch (RuntimeException expected) {
      ctx.assertEquals(0, env.nodeCount());
    }
    ctx.assertTrue(env.getServerNode().failed());

    env.startOne(null, true, "alpha", "dc2").compose(server -> {
      ctx.assertTrue(server.isRunning() && server.isServer());
      ctx.assertEquals("dc2", server.dataCenter());
      ctx.assertEquals(server, env.getServerNode().result());
      ctx.assertTrue(env.getClientNode().failed());
      return env.startOne(null, false, null, null);
    }).setHandler(ctx.asyncAssertSuccess(client -> {
      ctx.assertTrue(client.isRunning());
      ctx.assertFalse(client.isServer());
      ctx.assertEquals(ConsulTestEnv.TEST_DC, client.dataCenter());
      ctx.assertEquals(client, env.getClientNode().result());
      ctx.assertEquals(client, env.getNode(client.getNodeName()));
      ctx.assertEquals("alpha", env.getServerNode().result().getNodeName());
      ctx.assertEquals(new HashSet<>(Arrays.asList("alpha", client.getNodeName())), env.nodes());
      ctx.assertEquals(2, env.nodeCount());
    }));
  }

  @Test
  public void clientOptionsForNodeGiveATokenThatReadsTheCatalog(TestContext ctx) {
    env.startMany(null, 1, 1, null)
        .compose(started -> env.clientOptionsForNode(null, null))
        .setHandler(ctx.asyncAssertSuccess(options -> {
          ConsulTestNode server = env.getServerNode().result();
          ctx.assertEquals(server.httpPort(), options.getPort());
          ctx.assertNotNull(options.getAclToken());
          ctx.assertNotEquals(ConsulTestEnv.MASTER_TOKEN, options.getAclToken());
          assertCatalog(ctx, options, env.nodes().toArray(new String[0]));
        }));
  }

  @Test
  public void stopOneRemovesTheNodeFromTheEnvAndTheCluster(TestContext ctx) {
    env.startMany(null, 1, 1, null)
        .compose(started -> env.stopOne("node2"))
        .compose(stopped -> env.clientOptionsForNode(env.getNode("node1"), null))
        .setHandler(ctx.asyncAssertSuccess(options -> {
          ctx.assertNull(env.getNode("node2"));
          ctx.assertEquals(new HashSet<>(Arrays.asList("node1")), env.nodes());
          assertCatalog(ctx, options, "node1");
        }));
  }

  @Test
  public void stopAllStopsADatacenterThenTheRest(TestContext ctx) {
    env.startOne(null, true, null, null)
        .compose(server -> env.startOne(null, true, null, "dc2"))
        // A node stopped already is still stopped and counted.
        .compose(ConsulTestNode::stop)
        .compose(other -> env.stopAll("dc2"))
        .compose(stoppedInDc2 -> {
          ctx.assertEquals(1, stoppedInDc2);
          ctx.assertEquals(new HashSet<>(Arrays.asList("node1")), env.nodes());
          ctx.assertTrue(env.getNode("node1").isRunning());
          return env.stopAll();
        })
        .setHandler(ctx.asyncAssertSuccess(stoppedRest -> {
          ctx.assertEquals(1, stoppedRest);
          ctx.assertTrue(env.nodes().isEmpty());
        }));
  }

  @Test
  public void aStoppedNodeStartsAgain(TestContext ctx) {
    env.startOne(null, true, null, null)
        .compose(ConsulTestNode::stop)
        .compose(node -> {
          ctx.assertFalse(node.isRunning());
          ctx.assertEquals(-1, node.httpPort());
          ctx.assertEquals(-1, node.serfLanPort());
          return node.start();
        })
        .setHandler(ctx.asyncAssertSuccess(node -> {
          ctx.assertTrue(node.isRunning());
          ctx.assertTrue(node.httpPort() > 0);
        }));
  }

  /**
   * Reads the catalog with a client made from the given options, and checks that it lists exactly
   * the given node names.
   */
  private void assertCatalog(TestContext ctx, ConsulClientOptions options, String... names) {
    ConsulClient client = ConsulClient.create(env.vertx(), options);
    client.catalogNodes(ctx.asyncAssertSuccess(list -> {
      client.close();
      ctx.assertEquals(new HashSet<>(Arrays.asList(names)),
          list.getList().stream().map(Node::getName).collect(Collectors.toSet()));
    }));
  }
}
