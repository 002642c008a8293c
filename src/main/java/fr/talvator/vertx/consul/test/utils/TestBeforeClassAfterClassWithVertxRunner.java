/*
 * Runs the class-wide cluster setup of the parent under the Vert.x unit runner, checking the
 * shared cluster through a TestContext.
 */
package fr.talvator.vertx.consul.test.utils;

import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(VertxUnitRunner.class)
public class TestBeforeClassAfterClassWithVertxRunner extends TestBeforeClassAfterClass {

  @Test
  public void testEnv(TestContext ctx) {
    TestUtil.TestClusterTestContext(env, ctx);
  }
}
