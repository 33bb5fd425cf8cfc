package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DalHttpTest {
    @Test
    public void getAndPostReachALocalServerAndTheEngineGetsHeadAndBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream body = exchange.getRequestBody()) {
                body.transferTo(in);
            }
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Nmc")
                    + " " + in.toString(StandardCharsets.UTF_8.name());
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            AndroidHost host = new AndroidHost().start();
            SIHome home = host.service.get();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
            byte[] post = "a=1".getBytes(StandardCharsets.UTF_8);
            assertTrue(home.m_dalHttp.JNI_DAL_RunHTTPRequest(11, "X-Nmc:one\r\n", "", "", "GET", url, null, 0));
            host.awaitEngine("DalHttp.CPPResponseHeadCallback context=11 code=201");
            host.awaitEngine("context=11 code=0 length=8 data=GET one");
            assertTrue(home.m_dalHttp.JNI_DAL_RunHTTPRequest(12, "X-Nmc:two\r\n", "", "", "POST", url, post, post.length));
            host.awaitEngine("data=POST two a=1");

            home.m_dalHttpupdate.JNI_DAL_HttpRequestUpdate(13);
            host.awaitEngine("DalHttpupdate.CPPHttpUpdateCallback context=13");
        } finally {
            server.stop(0);
        }
    }
}
