/*
 * Reads and writes Redis string keys through one JedisPool built from the redis.host and
 * redis.port properties; each call borrows a connection, and try-with-resources hands it back even
 * when the command throws.
 */
package com.renrirex.common.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

@Component
public class RedisUtils {

	private final JedisPool pool;

	public RedisUtils(@Value("${redis.host}") String host, @Value("${redis.port}") int port) {
		pool = new JedisPool(host, port);
	}

	public String get(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}

	public void set(String key, String value) {
		try (Jedis jedis = pool.getResource()) {
			jedis.set(key, value);
		}
	}
}
