/*
 * Keeps a registry of local Consul agents for tests, keyed by node name, and hands out client
 * options with fresh ACL tokens. startOne builds an agent config from a shared base, points later
 * agents at a running server's Serf LAN port so they join it, registers the node and starts it.
 * startMany and stopAllInternal chain these calls one node after another with compose. stopOne and
 * stopAll remove and destroy a node only after its stop succeeds. A master client holding the
 * master token is built lazily to create ACL tokens, and a timer closes it once its node stops
 * running.
 */
package fr.talvator.vertx.consul.test.utils.impl;

import fr.talvator.vertx.consul.test.utils.ConsulTestEnv;
import fr.talvator.vertx.consul.test.utils.ConsulTestNode;
import fr.talvator.vertx.consul.test.utils.PartiallyProcessedException;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.consul.AclToken;
import io.vertx.ext.consul.AclTokenType;
import io.vertx.ext.consul.ConsulClient;
import io.vertx.ext.consul.ConsulClientOptions;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class ConsulTestEnvImpl implements ConsulTestEnv {

    private static final Random random = new Random();

    /**
     * Base agent config that every node copies; startOne adds a node ID of its own and overrides
     * the name, the server flag and the datacenter.
     */
    private static final JsonObject defaultConfig = new JsonObject()
            .put("server", true)
            .put("datacenter", TEST_DC)
            .put("acl_default_policy", "deny")
            .put("acl_master_token", MASTER_TOKEN)
            .put("acl_datacenter", TEST_DC);

    private final Vertx vertx;
    /**
     * Holds every registered node by name, including ones still starting; a second node with the
     * same name replaces the first.
     */
    private final Map<String, ConsulTestNode> nodeMap;
    /**
     * Starts at 1, so tokens are named token1, token2 and so on.
     */
    private final AtomicInteger aclTokenCount;
    /**
     * Supplies default node names, so on a fresh instance the first unnamed node is node1; it only
     * grows, even when nodes are removed.
     */
    private final AtomicInteger nodeCount;
    /**
     * Built on the first token request and reset to null by the timer in createMasterClient.
     */
    private ConsulClient masterClient;

    public ConsulTestEnvImpl(Vertx vertx) {
        this.nodeMap = new ConcurrentHashMap<>();
        this.aclTokenCount = new AtomicInteger(1);
        this.nodeCount = new AtomicInteger(1);
        this.vertx = vertx;
    }

    /**
     * Builds a UUID-shaped ID from groups of 8, 4, 4, 4 and 12 random hex digits joined by dashes,
     * 36 characters in all.
     */
    private static String randomNodeId() {
        return randomHex(8) + "-" + randomHex(4) + "-" + randomHex(4) + "-" + randomHex(4) + "-" + randomHex(12);
    }

    private static String randomHex(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // nextInt(16) gives 0 to 15, which toHexString turns into one lowercase digit, for
            // example 11 becomes b.
            sb.append(Long.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    @Override
    public ConsulTestNode getNode(String nodeName) {
        return nodeMap.get(nodeName);
    }

    @Override
    public Future<ConsulTestNode> getServerNode() {
        // Picks any running server in no set order; with none it fails with a NullPointerException
        // rather than returning null.
        Optional<ConsulTestNode> node = nodeMap.values().stream().filter(ConsulTestNode::isServer).filter(ConsulTestNode::isRunning).findAny();
        if (node.isPresent()) {
            return Future.succeededFuture(node.get());
        }
        return Future.failedFuture(new NullPointerException("Can't get a running server node"));
    }

    @Override
    public Future<ConsulTestNode> getClientNode() {
        Optional<ConsulTestNode> node = nodeMap.values().stream().filter(n -> !n.isServer()).filter(ConsulTestNode::isRunning).findAny();
        if (node.isPresent()) {
            return Future.succeededFuture(node.get());
        }
        return Future.failedFuture(new NullPointerException("Can't get a running client node"));
    }

    @Override
    public Future<ConsulTestNode> startOne(Vertx vertx, boolean server, String nodeName, String dataCenter) {
        if (vertx == null) {
            vertx = this.vertx;
        }

        // Both null and empty names fall back to a generated name, and only this step consumes the
        // counter.
        if (nodeName == null || nodeName.isEmpty()) {
            nodeName = "node" + nodeCount.getAndIncrement();
        }

        // Any registered node satisfies this check, running or not and server or not, so only the
        // first node has to be a server.
        if (!server && nodeMap.isEmpty()) {
            throw new RuntimeException("Can't create agent in client mode without at least one server");
        }

        // Only null falls back to the test datacenter; an empty string is kept as given.
        if (dataCenter == null) {
            dataCenter = TEST_DC;
        }

        // Copies the base so a node never changes the shared static config.
        JsonObject config = ConsulTestEnvImpl.defaultConfig.copy()
                .put("node_id", randomNodeId())
                .put("node_name", nodeName)
                .put("server", server)
                .put("datacenter", dataCenter);

        if (!nodeMap.isEmpty()) {
            // getServerNode returns an already completed future, so this handler runs at once and
            // the join settings reach config before the node constructor below encodes it into a
            // string.
            getServerNode().setHandler(ar -> {
                if (ar.succeeded()) {
                    config.put("leave_on_terminate", true)
                            .put("start_join", new JsonArray().add("127.0.0.1:" + ar.result().serfLanPort()));
                } else {
                    throw new RuntimeException("Can't get a server agent with available serfLanPort");
                }
            });
        }

        ConsulTestNode node = new ConsulTestNodeImpl(vertx, this, config, server, nodeName);
        // The node is registered before its start completes, so nodeCount and getNode include it
        // while it starts, and a failed start leaves it registered.
        nodeMap.put(node.getNodeName(), node);
        return node.start();
    }

    @Override
    public Future<Integer> startMany(Vertx vertx, int serverCount, int clientCount, String dc) {
        AtomicInteger startedNodes = new AtomicInteger(0);
        Future<ConsulTestNode> previousNode = null;
        for (int i = 0; i < serverCount; i++) {
            if (previousNode == null) {
                previousNode = startOne(vertx, true, null, dc).recover(t -> {
                    // A failed start drops the node with the most recently generated default name
                    // from the registry.
                    nodeMap.remove("node" + (nodeCount.get() - 1));
                    return Future.failedFuture(t);
                }).map(n -> {
                    startedNodes.incrementAndGet();
                    return n;
                });
            } else {
                previousNode = previousNode.compose(n -> startOne(vertx, true, null, dc)).recover(t -> {
                    nodeMap.remove("node" + (nodeCount.get() - 1));
                    return Future.failedFuture(t);
                }).map(n -> {
                    startedNodes.incrementAndGet();
                    return n;
                });
            }
        }
        for (int j = 0; j < clientCount; j++) {
            if (previousNode == null) {
                previousNode = startOne(vertx, false, null, dc).recover(t -> {
                    nodeMap.remove("node" + (nodeCount.get() - 1));
                    return Future.failedFuture(t);
                }).map(n -> {
                    startedNodes.incrementAndGet();
                    return n;
                });
            } else {
                previousNode = previousNode.compose(n -> startOne(vertx, false, null, dc)).recover(t -> {
                    nodeMap.remove("node" + (nodeCount.get() - 1));
                    return Future.failedFuture(t);
                }).map(n -> {
                    startedNodes.incrementAndGet();
                    return n;
                });
            }
        }

        // With zero servers and zero clients nothing was chained, so the result is a succeeded
        // future holding 0.
        if (previousNode == null) {
            previousNode = Future.succeededFuture();
        }
        if (startedNodes.get() != serverCount + clientCount) {
            // On this branch, a failure anywhere in the chain becomes a
            // PartiallyProcessedException carrying the number of nodes that had started.
            return previousNode.recover(t -> Future.failedFuture(new PartiallyProcessedException("Partial start", t, startedNodes.get())))
                    .map(n -> startedNodes.get());
        }
        return previousNode.map(n -> startedNodes.get());
    }

    @Override
    public Future<Integer> stopAll() {
        return stopAllInternal(nodeMap.values());
    }

    @Override
    public Future<Integer> stopAll(String dataCenter) {
        return stopAllInternal(nodeMap.values().stream().filter(n -> n.dataCenter().equals(dataCenter)).collect(Collectors.toList()));
    }

    /**
     * Completes with the number of nodes stopped, and with 0 for an empty collection.
     */
    private Future<Integer> stopAllInternal(Collection<ConsulTestNode> nodes) {
        AtomicInteger stoppedNodes = new AtomicInteger(0);
        Future<ConsulTestNode> previousNode = null;
        // Stops run one after another. Each node is removed, destroyed and counted once its own
        // stop has succeeded, then the next one is stopped.
        for (ConsulTestNode node : nodes) {
            if (previousNode == null) {
                previousNode = node.stop();
            } else {
                // Each lambda captures its own node; once any stop fails, compose skips every
                // later stop, so those nodes stay registered.
                previousNode = previousNode.compose(n -> node.stop());
            }
            previousNode = previousNode.map(n -> {
                nodeMap.remove(n.getNodeName());
                n.destroy();
                stoppedNodes.incrementAndGet();
                return n;
            });
        }
        if (previousNode == null) {
            previousNode = Future.succeededFuture();
        }
        if (stoppedNodes.get() != nodes.size()) {
            // On this branch, a failed stop is wrapped in a PartiallyProcessedException with the
            // count of nodes stopped before it.
            return previousNode.recover(t -> Future.failedFuture(new PartiallyProcessedException("Partial stop", t, stoppedNodes.get())))
                    .map(n -> stoppedNodes.get());
        }
        return previousNode.map(n -> stoppedNodes.get());
    }

    @Override
    public Future<ConsulClientOptions> clientOptionsForNode(ConsulTestNode node, String rules) {
        Future<ConsulTestNode> usedNode = Future.future();
        if (node != null && node.isRunning()) {
            usedNode.complete(node);
        } else {
            // Passing usedNode as the handler copies the server lookup's success or failure into
            // it.
            getServerNode().setHandler(usedNode);
        }
        // Token creation runs only after usedNode succeeds, so result() is already set when the
        // port is read below.
        return usedNode.compose(n -> createToken(n, rules)).compose(token -> Future.succeededFuture(new ConsulClientOptions()
                .setAclToken(token)
                .setDc(TEST_DC)
                .setHost(LOCALHOST)
                .setPort(usedNode.result().httpPort())
                .setSsl(false)));
    }

    @Override
    public Future<Void> stopOne(String nodeName) {
        // Removal and destroy happen only after the stop succeeds; a failed stop leaves the node
        // registered.
        return getNode(nodeName).stop().compose(n -> {
            nodeMap.remove(n.getNodeName());
            n.destroy();
            return Future.succeededFuture();
        });
    }

    @Override
    public void close(Handler<AsyncResult<Void>> closeHandler) {
        // vert.x is closed whether or not stopAll succeeded, since the handler ignores its result.
        stopAll().setHandler(stopped -> vertx.close(closeHandler));
    }

    @Override
    public Set<String> nodes() {
        // Returns the map's live key view, so it reflects nodes added or removed later.
        return nodeMap.keySet();
    }

    @Override
    public int nodeCount() {
        return nodeMap.size();
    }

    @Override
    public Vertx vertx() {
        return vertx;
    }

    /**
     * Asks Consul for a new client-type ACL token with the given rules, or DEFAULT_RULES when they
     * are null or empty, and completes with the string Consul returns for it.
     */
    private Future<String> createToken(ConsulTestNode node, String rules) {
        if (rules == null || rules.isEmpty()) {
            rules = DEFAULT_RULES;
        }
        // The master client is bound to the first node it is built for and is reused for later
        // calls until the timer clears it.
        if (masterClient == null) {
            createMasterClient(node);
        }
        Future<String> tokenFuture = Future.future();
        masterClient.createAclToken(new AclToken()
                .setType(AclTokenType.CLIENT)
                .setName("token" + aclTokenCount.getAndIncrement())
                .setRules(rules), tokenFuture);

        return tokenFuture;
    }

    /**
     * Connects to the node's HTTP port on localhost with the master token, which the ACL token
     * requests go through.
     */
    private void createMasterClient(ConsulTestNode node) {
        masterClient = ConsulClient.create(vertx, new ConsulClientOptions()
                .setAclToken(MASTER_TOKEN)
                .setDc(TEST_DC)
                .setHost(LOCALHOST)
                .setPort(node.httpPort())
                .setSsl(false));

        // This timer handles the disposal of the master client once its node is not running anymore,
        // then ends, so it can't close a master client created later for another node
        vertx.setPeriodic(5000, timerId -> {
            // Checked every 5000 ms; masterClient is a shared field, so once it is nulled the next
            // createToken builds a new client for whatever node it is given.
            if ((node == null || !node.isRunning()) && masterClient != null) {
                masterClient.close();
                masterClient = null;
                vertx.cancelTimer(timerId);
            }
        });
    }

}
