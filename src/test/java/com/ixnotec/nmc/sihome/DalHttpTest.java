package com.ixnotec.nmc.sihome;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DalHttpTest {
    @Test
    public void getPostFileAndCancelReachALocalServerAndTheEngineGetsHeadAndBody() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch slow = new CountDownLatch(1);
        server.createContext("/slow", exchange -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.createContext("/empty", exchange -> {
            // A length of -1 sends the 204 with no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/file.bin", exchange -> {
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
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
            // no username, a header value with ':' in it, and a response without a body
            assertTrue(home.m_dalHttp.JNI_DAL_RunHTTPRequest(17, "X-Nmc:at 12:30\r\n", null, null, "GET", url, null, 0));
            host.awaitEngine("data=GET at 12:30");
            assertTrue(home.m_dalHttp.JNI_DAL_RunHTTPRequest(18, "", "", "", "GET", url.replace("/x", "/empty"), null, 0));
            host.awaitEngine("DalHttp.CPPBodyGetCallback context=18 code=0 length=0");
            assertTrue(AndroidHost.engineLog().contains("DalHttp.CPPResponseHeadCallback context=18 code=204"));

            // a file comes whole, in more than one read
            assertTrue(home.m_dalHttp.JNI_DAL_RunHTTPRequest(15, "", "", "", "GET", url.replace("/x", "/file.bin"), null, 0));
            host.awaitEngine("DalHttp.CPPBodyGetCallback context=15 code=0 length=3000");
            // The test expects the downloaded file as prov_image.jpg under
            // JNI_GetSNAPinDefaultPath, and JNI_DAL_HttpIsFile to be false for its directory.
            File file = new File(home.m_dalFile.JNI_GetSNAPinDefaultPath(), "prov_image.jpg");
            assertTrue(home.m_dalHttp.JNI_DAL_HttpIsFile(file.getPath()));
            assertFalse(home.m_dalHttp.JNI_DAL_HttpIsFile(file.getParent()));

            // a cancelled request stops waiting and answers nothing; a header line without ':' fails at once
            assertTrue(home.m_dalHttp.JNI_DAL_RunHTTPRequest(14, "", "", "", "GET", url.replace("/x", "/slow"), null, 0));
            // The pause gives request 14 time to reach the blocked /slow handler before httpthread
            // is read and cancelled.
            Thread.sleep(300);
            Thread request = home.m_dalHttp.httpthread;
            home.m_dalHttp.JNI_DAL_CancelHTTPRequest(14);
            request.join(5000);
            assertFalse(request.isAlive());
            slow.countDown();
            // A header line without ':' makes both callbacks report code 0 and length 0 without a
            // response.
            assertTrue(home.m_dalHttp.JNI_DAL_RunHTTPRequest(16, "Bad\r\n", "", "", "GET", url, null, 0));
            host.awaitEngine("DalHttp.CPPBodyGetCallback context=16 code=0 length=0");
            host.awaitEngine("DalHttp.CPPResponseHeadCallback context=16 code=0 length=0");
            // Waiting and pumping give any late callback for request 14 the chance to show up
            // before checking that none did.
            Thread.sleep(500);
            host.pump();
            assertFalse(AndroidHost.engineLog().contains("context=14"));

            home.m_dalHttpupdate.JNI_DAL_HttpRequestUpdate(13);
            host.awaitEngine("DalHttpupdate.CPPHttpUpdateCallback context=13");
        } finally {
            // Releasing the latch again here stops a /slow handler still waiting if an assertion
            // failed before the earlier countDown.
            slow.countDown();
            server.stop(0);
        }
    }
}
