/*
 * Starts one Vert.x and Consul cluster before the class's tests run, checks it, and closes it once
 * they have all finished.
 */
package fr.talvator.vertx.consul.test.utils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestBeforeClassAfterClass {

  protected static ConsulTestEnv env;

  @BeforeClass
  public static void before() {
    env = TestUtil.startVertxAndCluster();
  }

  @AfterClass
  public static void after() {
    TestUtil.stopVertxAndCluster(env);
  }

  @Test
  public void testEnv() {
    TestUtil.TestClusterAssertAwait(env);
  }
}
