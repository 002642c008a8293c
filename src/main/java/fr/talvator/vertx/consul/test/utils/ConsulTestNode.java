package fr.talvator.vertx.consul.test.utils;

import io.vertx.codegen.annotations.VertxGen;
import io.vertx.core.Future;

/**
 * Handle to one Consul agent process. Ports only make sense while isRunning() is true.
 */
@VertxGen
public interface ConsulTestNode {

    /**
     * Tells if we are running or not
     *
     * @return {@code true} if the node is running
     */
    boolean isRunning();

    /**
     * Indicate if the node is a server or a client
     *
     * @return {@code true} if it is a server, {@code false} if it is a client
     */
    boolean isServer();

    /**
     * Returns the name of the node
     *
     * @return the nodename
     */
    String getNodeName();

    /**
     * Get the data center name where this node belongs to
     *
     * @return the datacenter name
     */
    String dataCenter();

    /**
     * Start the node if not started
     *
     * @return a future that will be notified once the node has been started
     */
    Future<ConsulTestNode> start();

    /**
     * Stops the node
     *
     * @return a future that will be notified once the node has been stopped
     */
    Future<ConsulTestNode> stop();

    /**
     * Destroy this node and vert.x instance if it exists
     */
    void destroy();

    /**
     * Returns the Serf Lan port number.
     *
     * @return Serf LAN port
     */
    int serfLanPort();

    /**
     * Returns the HTTP port number.
     *
     * @return HTTP port
     */
    int httpPort();

}
