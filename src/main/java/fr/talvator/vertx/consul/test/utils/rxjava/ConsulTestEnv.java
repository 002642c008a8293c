package fr.talvator.vertx.consul.test.utils.rxjava;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.consul.ConsulClientOptions;
import io.vertx.lang.rxjava.RxGen;
import io.vertx.rx.java.SingleOnSubscribeAdapter;
import io.vertx.rxjava.core.Future;
import io.vertx.rxjava.core.Vertx;

import rx.Single;

/**
 * Used in unit testing of consul client.
 */
@RxGen(fr.talvator.vertx.consul.test.utils.ConsulTestEnv.class)
public class ConsulTestEnv {

  /**
   * Converts a core environment into this wrapper and back again, so futures and streams that
   * carry an environment can be exposed in either API.
   */
  public static final io.vertx.lang.rxjava.TypeArg<ConsulTestEnv> __TYPE_ARG = new io.vertx.lang.rxjava.TypeArg<>(    obj -> new ConsulTestEnv((fr.talvator.vertx.consul.test.utils.ConsulTestEnv)obj),
    ConsulTestEnv::getDelegate
  );

  private final fr.talvator.vertx.consul.test.utils.ConsulTestEnv delegate;
  
  public ConsulTestEnv(fr.talvator.vertx.consul.test.utils.ConsulTestEnv delegate) {
    this.delegate = delegate;
  }

  public fr.talvator.vertx.consul.test.utils.ConsulTestEnv getDelegate() {
    return delegate;
  }

  public static ConsulTestEnv create(Vertx vertx) { 
    // The Rx Vertx is unwrapped to its core instance before the core call. The result goes through
    // newInstance, so a null from the core comes back as null and not as an empty wrapper.
    ConsulTestEnv ret = ConsulTestEnv.newInstance((fr.talvator.vertx.consul.test.utils.ConsulTestEnv)fr.talvator.vertx.consul.test.utils.ConsulTestEnv.create((io.vertx.core.Vertx)vertx.getDelegate()));
    return ret;
  }

  /**
   * Returns a node managed by the test environment.
   * @param nodeName the node's name
   * @return the node
   */
  public ConsulTestNode getNode(String nodeName) { 
    ConsulTestNode ret = ConsulTestNode.newInstance((fr.talvator.vertx.consul.test.utils.ConsulTestNode)delegate.getNode(nodeName));
    return ret;
  }

  /**
   * Returns a managed server node.
   * @return a managed server node
   */
  public Future<ConsulTestNode> getServerNode() { 
    // The raw cast drops the core generic type. ConsulTestNode.__TYPE_ARG then wraps the completed
    // value, so callers receive the Rx node and not the core one.
    Future<ConsulTestNode> ret = Future.<ConsulTestNode>newInstance((io.vertx.core.Future)delegate.getServerNode(), ConsulTestNode.__TYPE_ARG);
    return ret;
  }

  /**
   * Returns a managed client node.
   * @return a managed client node
   */
  public Future<ConsulTestNode> getClientNode() { 
    Future<ConsulTestNode> ret = Future.<ConsulTestNode>newInstance((io.vertx.core.Future)delegate.getClientNode(), ConsulTestNode.__TYPE_ARG);
    return ret;
  }

  /**
   * Starts one node.
   * @param vertx vertx instance
   * @param server true to start a server node, otherwise false
   * @param nodeName node's name
   * @param dataCenter node's data centre
   * @return a future, when complete the node is started
   */
  public Future<ConsulTestNode> startOne(Vertx vertx, boolean server, String nodeName, String dataCenter) { 
    Future<ConsulTestNode> ret = Future.<ConsulTestNode>newInstance((io.vertx.core.Future)delegate.startOne((io.vertx.core.Vertx)vertx.getDelegate(), server, nodeName, dataCenter), ConsulTestNode.__TYPE_ARG);
    return ret;
  }

  /**
   * Start many nodes.
   * @param vertx vertx instance
   * @param serverCount number of server nodes to start
   * @param clientCount number of client nodes to start
   * @param dataCenter nodes' data centre
   * @return a future, when complete all nodes are started
   */
  public Future<Integer> startMany(Vertx vertx, int serverCount, int clientCount, String dataCenter) { 
    // TypeArg.unknown() passes the result through unconverted. That fits here because Integer has
    // no wrapper type.
    Future<Integer> ret = Future.<Integer>newInstance((io.vertx.core.Future)delegate.startMany((io.vertx.core.Vertx)vertx.getDelegate(), serverCount, clientCount, dataCenter), io.vertx.lang.rxjava.TypeArg.unknown());
    return ret;
  }

  /**
   * Stops a node.
   * @param nodeName node's name
   * @return a future, when complete the node is stopped
   */
  public Future<Void> stopOne(String nodeName) { 
    Future<Void> ret = Future.<Void>newInstance((io.vertx.core.Future)delegate.stopOne(nodeName), io.vertx.lang.rxjava.TypeArg.unknown());
    return ret;
  }

  /**
   * Stops all nodes managed by the test environment.
   * @return a future, when complete all nodes are stopped
   */
  public Future<Integer> stopAll() { 
    Future<Integer> ret = Future.<Integer>newInstance((io.vertx.core.Future)delegate.stopAll(), io.vertx.lang.rxjava.TypeArg.unknown());
    return ret;
  }

  /**
   * Stops all nodes of a data centre managed by the test environment.
   * @param dataCenter nodes' data centre
   * @return a future, when complete all nodes are stopped
   */
  public Future<Integer> stopAll(String dataCenter) { 
    Future<Integer> ret = Future.<Integer>newInstance((io.vertx.core.Future)delegate.stopAll(dataCenter), io.vertx.lang.rxjava.TypeArg.unknown());
    return ret;
  }

  /**
   * Closes the test environment.
   * @param closeHandler when complete the resources associated with the test environment are cleaned up
   */
  public void close(Handler<AsyncResult<Void>> closeHandler) { 
    // The handler goes straight to the core close. A Void result needs no conversion.
    delegate.close(closeHandler);
  }

  /**
   * Closes the test environment.
   * @return when complete the resources associated with the test environment are cleaned up
   */
  public rx.Single<Void> rxClose() { 
    // Single.create is lazy, so close runs once for each subscription and not when rxClose is
    // called. Subscribing twice closes the environment twice.
    return Single.create(new SingleOnSubscribeAdapter<>(fut -> close(fut)));
  }

  /**
   * Build the {@link ConsulClientOptions} to connect to the some node in the cluster with ACL enabled.
   * @param node the node instance
   * @param rules ACL rules
   * @return a future notified when the client options are created
   */
  public Future<ConsulClientOptions> clientOptionsForNode(ConsulTestNode node, String rules) { 
    // The node is unwrapped to its core type first, so a null node throws NullPointerException
    // here, before the core is reached.
    Future<ConsulClientOptions> ret = Future.<ConsulClientOptions>newInstance((io.vertx.core.Future)delegate.clientOptionsForNode((fr.talvator.vertx.consul.test.utils.ConsulTestNode)node.getDelegate(), rules), io.vertx.lang.rxjava.TypeArg.unknown());
    return ret;
  }

  /**
   * @return the managed nodes
   */
  public java.util.Set<String> nodes() { 
    // The set is returned as the core provides it, with no copy made in this wrapper.
    java.util.Set<String> ret = delegate.nodes();
    return ret;
  }

  /**
   * @return number of consul node(s) managed by the test env
   */
  public int nodeCount() { 
    int ret = delegate.nodeCount();
    return ret;
  }

  public Vertx vertx() { 
    // Converts the core Vertx back to the Rx type used throughout this API.
    Vertx ret = Vertx.newInstance((io.vertx.core.Vertx)delegate.vertx());
    return ret;
  }


  /**
   * Null stays null. Call this instead of the constructor whenever the core value may be null.
   */
  public static ConsulTestEnv newInstance(fr.talvator.vertx.consul.test.utils.ConsulTestEnv arg) {
    return arg != null ? new ConsulTestEnv(arg) : null;
  }
}
