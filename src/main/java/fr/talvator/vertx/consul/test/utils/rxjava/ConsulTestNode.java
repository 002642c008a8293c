package fr.talvator.vertx.consul.test.utils.rxjava;

import io.vertx.lang.rxjava.RxGen;
import io.vertx.rxjava.core.Future;

/**
 * Represents a Consul Node managed by a test environment.
 */
@RxGen(fr.talvator.vertx.consul.test.utils.ConsulTestNode.class)
public class ConsulTestNode {

  /**
   * Maps a core node to this wrapper and back. The environment's futures and this node's start and
   * stop use it to wrap their results.
   */
  public static final io.vertx.lang.rxjava.TypeArg<ConsulTestNode> __TYPE_ARG = new io.vertx.lang.rxjava.TypeArg<>(    obj -> new ConsulTestNode((fr.talvator.vertx.consul.test.utils.ConsulTestNode)obj),
    ConsulTestNode::getDelegate
  );

  private final fr.talvator.vertx.consul.test.utils.ConsulTestNode delegate;
  
  /**
   * The delegate is not null-checked, so every later call on a null delegate throws. Use
   * newInstance when null is possible.
   */
  public ConsulTestNode(fr.talvator.vertx.consul.test.utils.ConsulTestNode delegate) {
    this.delegate = delegate;
  }

  public fr.talvator.vertx.consul.test.utils.ConsulTestNode getDelegate() {
    return delegate;
  }

  /**
   * @return true if the node is running
   */
  public boolean isRunning() { 
    boolean ret = delegate.isRunning();
    return ret;
  }

  /**
   * @return true if running in server mode
   */
  public boolean isServer() { 
    boolean ret = delegate.isServer();
    return ret;
  }

  /**
   * @return the node's name
   */
  public String getNodeName() { 
    String ret = delegate.getNodeName();
    return ret;
  }

  /**
   * @return the node's datacenter
   */
  public String dataCenter() { 
    String ret = delegate.dataCenter();
    return ret;
  }

  /**
   * Starts the node
   * @return A future notified when the node has started.
   */
  public Future<ConsulTestNode> start() { 
    // Its own __TYPE_ARG wraps the completed value, so the future yields the Rx node.
    Future<ConsulTestNode> ret = Future.<ConsulTestNode>newInstance((io.vertx.core.Future)delegate.start(), __TYPE_ARG);
    return ret;
  }

  /**
   * Stops a node.
   * @return a future, when complete the node is stopped
   */
  public Future<ConsulTestNode> stop() { 
    Future<ConsulTestNode> ret = Future.<ConsulTestNode>newInstance((io.vertx.core.Future)delegate.stop(), __TYPE_ARG);
    return ret;
  }

  /**
   * Destroys the node's resources.
   */
  public void destroy() { 
    // Runs synchronously and returns no future, unlike start and stop.
    delegate.destroy();
  }

  public int serfLanPort() { 
    int ret = delegate.serfLanPort();
    return ret;
  }

  public int httpPort() { 
    int ret = delegate.httpPort();
    return ret;
  }


  public static ConsulTestNode newInstance(fr.talvator.vertx.consul.test.utils.ConsulTestNode arg) {
    // A null core node maps to null rather than to a wrapper around null.
    return arg != null ? new ConsulTestNode(arg) : null;
  }
}
