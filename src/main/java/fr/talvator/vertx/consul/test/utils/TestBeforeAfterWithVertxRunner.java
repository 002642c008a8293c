/*
 * Reruns the per-test cluster setup of the parent under the Vert.x unit runner, checking the
 * cluster through a TestContext instead.
 */
package fr.talvator.vertx.consul.test.utils;

import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(VertxUnitRunner.class)
public class TestBeforeAfterWithVertxRunner extends TestBeforeAfter {

  @Test
  public void someTest(TestContext ctx) {
    TestUtil.TestClusterTestContext(env, ctx);
  }
}
