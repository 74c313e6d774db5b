package com.welbezo.bugtale.agent.a.i;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.welbezo.bugtale.agent.a.h.KH;
import com.welbezo.bugtale.agent.a.h.RO;
import host.HostRun;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

class CIHttpTest {

    @Test
    void theClientServerClassLoaderAndServletPassesRewriteTheirLibraryClassesWhichReachTheirHooks() throws Exception {
        String out = HostRun.run(jar(org.apache.catalina.connector.Response.class) + File.pathSeparator + jar(org.apache.felix.framework.Felix.class),
                "tt,BaseClass=target/classes/,SuperBaseClass=target/classes/,PackagePrefix=com/welbezo/bugtale/agent,Visitors=4:5:6:13",
                String.join(File.pathSeparator, "target/test-classes", jar(HttpClients.class), jar(org.apache.http.HttpRequest.class),
                        jar(GenericServlet.class), jar(org.apache.commons.logging.Log.class)),
                Run.class.getName(), "");
        assertTrue(out.contains("[host] visitor 4 on org/apache/http/protocol/HttpRequestExecutor: changed"), out);
        assertTrue(out.contains("got header 7") && out.contains("[host] response key 9"), out);
        assertTrue(out.contains("[host] visitor 5 on org/apache/catalina/connector/Response: changed") && out.contains("[host] sendError 404: gone"), out);
        assertTrue(out.contains("[host] visitor 6 on org/apache/felix/framework/BundleWiringImpl$BundleClassLoader: changed") && out.contains("agent class from null"), out);
        assertTrue(out.contains("[host] visitor 13 on javax/servlet/GenericServlet: changed") && out.contains("servlets {s1=true}"), out);
    }

    private static String jar(Class<?> c) {
        return c.getProtectionDomain().getCodeSource().getLocation().getPath();
    }

    // Runs each pass's target: an Apache client request to a local server, a Tomcat sendError,
    // a Felix bundle class loader asked for an agent class, and a servlet's init.
    static class Run {
        public static void main(String[] args) throws Exception {
            HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            s.createContext("/", x -> {
                byte[] b = ("got header " + x.getRequestHeaders().getFirst(KH.CYDER_HTTP_HEADER_KEY)).getBytes();
                x.getResponseHeaders().add(KH.CYDER_HTTP_HEADER_KEY, "9");
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            });
            s.start();
            try (CloseableHttpClient c = HttpClients.createDefault()) {
                System.out.println(EntityUtils.toString(c.execute(new HttpGet("http://localhost:" + s.getAddress().getPort() + "/")).getEntity()));
            }
            s.stop(0);
            try {
                new org.apache.catalina.connector.Response(new org.apache.coyote.Response()).sendError(404, "gone");
            } catch (RuntimeException e) { // a response with no connection under it
            }
            Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            ClassLoader l = (ClassLoader) ((sun.misc.Unsafe) f.get(null)).allocateInstance(Class.forName("org.apache.felix.framework.BundleWiringImpl$BundleClassLoader"));
            System.out.println("agent class from " + l.loadClass("com.welbezo.bugtale.agent.a.h.RO").getClassLoader());
            new GenericServlet() {
                public void service(ServletRequest q, ServletResponse r) {
                }
            }.init((ServletConfig) Proxy.newProxyInstance(Run.class.getClassLoader(), new Class<?>[] {ServletConfig.class},
                    (p, m, a) -> m.getName().equals("getServletName") ? "s1" : null));
            System.out.println("servlets " + RO.sm);
        }
    }
}
