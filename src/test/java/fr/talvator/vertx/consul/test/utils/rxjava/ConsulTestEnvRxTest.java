package fr.talvator.vertx.consul.test.utils.rxjava;

import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;
import io.vertx.rxjava.core.Vertx;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The RxJava 1 API, from an Rx Vertx to rxClose.
 */
@RunWith(VertxUnitRunner.class)
public class ConsulTestEnvRxTest {

  @Test
  public void rxEnvStartsGivesOptionsAndCloses(TestContext ctx) {
    Async async = ctx.async();
    Vertx vertx = Vertx.vertx();
    ConsulTestEnv env = ConsulTestEnv.create(vertx);
    env.startMany(vertx, 1, 0, null).rxSetHandler()
        .flatMap(started -> {
          ctx.assertEquals(1, started);
          return env.getServerNode().rxSetHandler();
        })
        .flatMap(node -> env.clientOptionsForNode(node, null).rxSetHandler()
            .map(options -> options.getPort() == node.httpPort()))
        .flatMap(onServerPort -> {
          ctx.assertTrue(onServerPort);
          return env.rxClose();
        })
        .subscribe(closed -> {
          ctx.assertEquals(0, env.nodeCount());
          async.complete();
        }, ctx::fail);
  }
}
