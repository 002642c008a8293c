/*
 * Starts a fresh Vert.x and Consul cluster before each test, checks it, and closes it after each
 * test.
 */
package fr.talvator.vertx.consul.test.utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestBeforeAfter {

  protected ConsulTestEnv env;

  @Before
  public void setUp() {
    env = TestUtil.startVertxAndCluster();
  }

  @After
  public void tearDown() {
    TestUtil.stopVertxAndCluster(env);
  }

  @Test
  public void someTest() {
    TestUtil.TestClusterAssertAwait(env);
  }
}
