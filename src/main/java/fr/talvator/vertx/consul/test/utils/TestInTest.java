/*
 * Starts, checks and closes a Vert.x and Consul cluster entirely inside one test method.
 */
package fr.talvator.vertx.consul.test.utils;

import org.junit.Test;

public class TestInTest {

  @Test
  public void testMultiple() {
    ConsulTestEnv env = TestUtil.startVertxAndCluster();
    TestUtil.TestClusterAssertAwait(env);
    TestUtil.stopVertxAndCluster(env);
  }
}
