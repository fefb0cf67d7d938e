/*
 * Starts a Grizzly HTTP server that hosts AuthenticationApi with Jackson JSON support at the URI
 * from ibase.authentication.uri, or localhost:8080 by default, then joins its own thread so main
 * never returns.
 */
package ibase.rest.api.authentication.v2;

import java.net.URI;

import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Serves AuthenticationApi over HTTP at the base URI of the setting ibase.authentication.uri.
 */
public class Main {
    public static void main(String[] args) throws InterruptedException {
        URI uri = URI.create(System.getProperty("ibase.authentication.uri", "http://localhost:8080/"));
        GrizzlyHttpServerFactory.createHttpServer(uri, new ResourceConfig(AuthenticationApi.class).register(JacksonFeature.class));
        Thread.currentThread().join();
    }
}
