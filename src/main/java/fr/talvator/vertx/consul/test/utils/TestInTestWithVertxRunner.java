/*
 * Starts a cluster inside one asynchronous test under the Vert.x unit runner, checks it through a
 * TestContext, then closes it, chaining callbacks instead of blocking on each step.
 */
package fr.talvator.vertx.consul.test.utils;

import io.vertx.core.Vertx;
import io.vertx.ext.unit.Async;
import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(VertxUnitRunner.class)
public class TestInTestWithVertxRunner extends TestInTest {

  @Test
  public void testMultiple(TestContext ctx) {
    // The test stays open until this Async completes, which happens only after the env has closed.
    Async async = ctx.async();

    ConsulTestEnv env = ConsulTestEnv.create(Vertx.vertx());
    env.startMany(null, 3, 2, null)
            .setHandler(ctx.asyncAssertSuccess(node -> {
              // The environment is closed once the cluster check is done.
              TestUtil.TestClusterTestContext(env, ctx).handler(checked ->
                  env.close(ctx.asyncAssertSuccess(stop -> async.complete())));
            }));
  }
}
