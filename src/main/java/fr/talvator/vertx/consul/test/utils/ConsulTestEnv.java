package fr.talvator.vertx.consul.test.utils;

import fr.talvator.vertx.consul.test.utils.impl.ConsulTestEnvImpl;

import io.vertx.codegen.annotations.Nullable;
import io.vertx.codegen.annotations.VertxGen;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.ext.consul.ConsulClientOptions;

import java.util.Set;

/**
 * Registry of local Consul agents for tests, keyed by node name. Every node gets the same ACL
 * master token and a deny-by-default ACL policy, so clients need a token from
 * clientOptionsForNode.
 */
@VertxGen
public interface ConsulTestEnv {

    /**
     * Consul release that ConsulStarter runs for every node this environment starts.
     */
    String CONSUL_VERSION = "0.7.5";

    /**
     * Host used by every client option built here, because all agents run on this machine.
     */
    String LOCALHOST = "localhost";

    /**
     * Datacenter used when none is given, and the ACL datacenter of every node.
     */
    String TEST_DC = "test-dc";

    /**
     * ACL master token set on every node; the master client uses it to create per-test tokens.
     */
    String MASTER_TOKEN = "a-very-secret-token";

    /**
     * An empty prefix matches every key, event and service, so these rules give write access to
     * all of them.
     */
    String DEFAULT_RULES = "key \"\" {\n" +
            "  policy = \"write\"\n" +
            "}\n" +
            "event \"\" {\n" +
            "  policy = \"write\"\n" +
            "}\n" +
            "service \"\" {\n" +
            "  policy = \"write\"\n" +
            "}";

    /**
     * Create a new ConsulTestEnv object
     *
     * @param vertx the vert.x
     * @return the ConsulTestEnv
     */
    static ConsulTestEnv create(Vertx vertx) {
        // Each call gives an independent registry with its own counters and node map.
        return new ConsulTestEnvImpl(vertx);
    }

    /**
     * Get the node that match the name
     *
     * @param nodeName the node name
     * @return the node
     */
    @Nullable
    ConsulTestNode getNode(String nodeName);

    /**
     * Get a server node that is running
     *
     * @return a future notified once the server node has been found
     */
    Future<ConsulTestNode> getServerNode();

    /**
     * Get a client node that is running
     *
     * @return a future notified once the client node has been found
     */
    Future<ConsulTestNode> getClientNode();

    /**
     * Start a new Consul node.
     * <p/>
     * To start a Consul cluster-like you need to set {@code server} to {@code true} for indicating that he must run in
     * server, since the used node name was already used you must set {@code nodeName} with a not duplicate name.
     *
     * @param vertx    the optional vertx we want to use
     * @param server   {@code true} indicate if we want to start a server as node
     * @param nodeName the name of the node
     * @param dc       the datacenter
     * @return a future that will be notified once the node has been created
     */
    Future<ConsulTestNode> startOne(@Nullable Vertx vertx, boolean server, @Nullable String nodeName, @Nullable String dc);

    /**
     * Start several Consul node.
     *
     * @param vertx       the vertx
     * @param serverCount size of the server
     * @param clientCount the client count
     * @param dc          the datacenter
     * @return the count of nodes that started
     */
    Future<Integer> startMany(@Nullable Vertx vertx, int serverCount, int clientCount, @Nullable String dc);

    /**
     * Stop the Consul agent that were started using {@link #startOne(Vertx, boolean, String, String)} or
     * {@link #startMany(io.vertx.core.Vertx, int, int, String)}
     *
     * @param nodeName the nodeName to stop
     * @return a future that will be notified once the node has been stopped
     */
    Future<Void> stopOne(String nodeName);

    /**
     * Stop all Consul agent that were started using {@link #startOne(Vertx, boolean, String, String)} or
     * {@link #startMany(io.vertx.core.Vertx, int, int, String)}
     *
     * @return a future that will be notified once all the node has been stopped
     */
    Future<Integer> stopAll();

    /**
     * Stop all Consul agent that were started using {@link #startOne(Vertx, boolean, String, String)} or
     * {@link #startMany(io.vertx.core.Vertx, int, int, String)} and for a given data center
     *
     * @return a future that will be notified once all the node of the datacenter has been stopped
     */
    Future<Integer> stopAll(String dataCenter);

    /**
     * Stop Consul agent and close vert.x instance
     *
     * @param closeHandler the close handler callback
     */
    void close(Handler<AsyncResult<Void>> closeHandler);

    /**
     * Creates a Consul client options that will permit to access to Consul with a new token with the
     * most permissions.
     * <p/>
     * Use this method to quickly access to node without verifying the node you use for getting HTTP port
     *
     * @param node  the node to use
     * @param rules default are {@link ConsulTestEnv#DEFAULT_RULES}
     * @return a future notified once the consul client options is created
     */
    Future<ConsulClientOptions> clientOptionsForNode(@Nullable ConsulTestNode node, @Nullable String rules);

    /**
     * Get the set of node names
     *
     * @return the set of node names
     */
    Set<String> nodes();

    /**
     * Indicate how many agent are available.
     *
     * @return number of agent
     */
    int nodeCount();

    /**
     * Get the vert.x instance used by {@link ConsulTestEnv}.
     * <p>
     * <em>Note that if you provide a new vertx instance to {@link #startOne(Vertx, boolean, String, String)} or
     * {@link #startMany(Vertx, int, int, String)}, it will not be included here</em>
     *
     * @return the vert.x
     */
    Vertx vertx();

}
