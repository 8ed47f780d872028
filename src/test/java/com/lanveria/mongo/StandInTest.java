/*
 * Starts one in-memory MongoDB server per test class on a free port chosen by bind() and stops it
 * after the class. tote() connects a fresh MongoTote to database "test" and the named collection,
 * so tests share a server but use separate collections.
 */
package com.lanveria.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the in-memory MongoDB stand-in on a free port for the tests that extend it.
 */
public abstract class StandInTest {

	protected static MongoServer server;
	protected static InetSocketAddress address;

	@BeforeAll
	static void startStandIn() {
		server = new MongoServer(new MemoryBackend());
		address = server.bind();
	}

	@AfterAll
	static void stopStandIn() {
		server.shutdownNow();
	}

	protected static MongoTote tote(String collection) {
		return new MongoTote().addMongoServer(address.getHostString() + ":" + address.getPort()).connect().db("test").collection(collection);
	}
}
