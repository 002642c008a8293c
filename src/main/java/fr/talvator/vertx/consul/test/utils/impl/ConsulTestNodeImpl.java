package fr.talvator.vertx.consul.test.utils.impl;

import com.pszymczyk.consul.ConsulProcess;
import com.pszymczyk.consul.ConsulStarter;
import com.pszymczyk.consul.ConsulStarterBuilder;
import com.pszymczyk.consul.LogLevel;

import fr.talvator.vertx.consul.test.utils.ConsulTestEnv;
import fr.talvator.vertx.consul.test.utils.ConsulTestNode;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

/**
 * Wraps the ConsulStarter of each start and the process it launches. The process field being
 * non-null means the node is running.
 */
public class ConsulTestNodeImpl implements ConsulTestNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsulTestNodeImpl.class);

    private final String config;
    private ConsulProcess process;
    private ConsulTestEnvImpl env;
    private Vertx vertx;
    private boolean server;
    private String nodeName;
    private String dataCenter;

    ConsulTestNodeImpl(Vertx vertx, ConsulTestEnvImpl env, JsonObject config, boolean server, String nodeName) {
        this.vertx = vertx;
        this.env = env;
        this.server = server;
        this.nodeName = nodeName;
        this.dataCenter = config.getString("datacenter");
        // The config is encoded here, so changes made to the JsonObject after construction do not
        // reach the agent.
        this.config = config.encode();
    }

    @Override
    public boolean isRunning() {
        return process != null;
    }

    @Override
    public boolean isServer() {
        return server;
    }

    @Override
    public String getNodeName() {
        return nodeName;
    }

    @Override
    public String dataCenter() {
        return dataCenter;
    }

    @Override
    public int serfLanPort() {
        // Returns -1 while no process is running.
        return process != null? process.getSerfLanPort() : -1;
    }

    @Override
    public int httpPort() {
        return process != null? process.getHttpPort() : -1;
    }

    @Override
    public Future<ConsulTestNode> start() {
        Future<Void> startedFuture = Future.future();
        // An existing process or a null vertx completes at once without starting anything.
        if (process == null && vertx != null) {
            // starter.start() launches an external process and blocks, so it runs on a worker
            // thread through executeBlocking. A ConsulStarter starts only once, so each start
            // builds its own.
            vertx.executeBlocking(v -> {
                LOGGER.info("Start a " + (server ? "server" : "client") + " node " + (env.nodeCount() != 0 ? "joining existing " + env.nodeCount() + " nodes sized" : "first in") + " cluster");
                ConsulStarter starter = ConsulStarterBuilder.consulStarter()
                        .withLogLevel(LogLevel.ERR)
                        .withConsulVersion(ConsulTestEnv.CONSUL_VERSION)
                        .withCustomConfig(config)
                        .build();
                process = starter.start();
                if (process != null) {
                    v.complete();
                } else {
                    v.fail("Consul process not started");
                }
            }, startedFuture);
        } else {
            startedFuture.complete();
        }
        // Completes with this node so callers can chain on it.
        return startedFuture.map(this);
    }

    @Override
    public Future<ConsulTestNode> stop() {
        Future<ConsulTestNode> future = Future.future();
        // Closing the process blocks, so it also runs as blocking work. Clearing process
        // afterwards makes isRunning() false and the ports -1. A node not running has nothing to close.
        vertx.executeBlocking(v -> {
            if (process != null) {
                process.close();
                process = null;
            }
            v.complete(this);
        }, future);
        return future;
    }

    @Override
    public void destroy() {
        // Only a vertx distinct from the environment's own is closed, so the shared instance stays
        // open for ConsulTestEnv.close.
        if (!vertx.equals(env.vertx())) {
            vertx.close(ar -> vertx = null);
        }
    }
}
