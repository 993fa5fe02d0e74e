/*
 * Sends fake servlet requests through the agent's woven code and checks the trace context each
 * request gets. A request must be listed as an active service while it runs and cleared
 * afterwards, even when the servlet throws. Visits must count distinct addresses, and custom tags
 * and sub-calls must be picked up. The servlet records the thread's context in seen and runs the
 * test's callback held in during; both are static so the test can read them after the request
 * returns. The last test calls AgentTransformer directly to check which object type the first
 * Tomcat class seen selects.
 */
package argo.tie.agent.trace;

import static argo.tie.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import argo.tie.agent.AgentHarness;
import argo.tie.agent.AgentTransformer;
import argo.tie.agent.ObjTypeDetector;
import argo.tie.agent.counter.meter.VisitMeter;
import argo.tie.agent.util.LenaEventUtil;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TracingTest {
    /**
     * Set by request before each call, and run inside the servlet while the request's context is
     * open.
     */
    static Runnable during;
    /**
     * The context the last servlet call saw; a nested request overwrites it.
     */
    static TraceContext seen;

    /** Its classes load only when used, after the agent's transformer is in place, so they are woven. */
    static class Web {
        static class Api {
            /**
             * Once this class is woven, calling it inside a request is expected to record its name
             * as the context's subcall_name.
             */
            static void call() {
            }
        }

        static class Servlet extends HttpServlet {
            protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException {
                seen = TraceContextManager.getLocalContext();
                during.run();
                // URIs ending in fail throw after the callback has run.
                if (req.getRequestURI().endsWith("fail"))
                    throw new ServletException("fail");
            }
        }

        static void request(String uri, String address, Runnable inside) throws Exception {
            during = inside;
            // The request proxy answers only getRequestURI, getLocalPort (8080) and getRemoteAddr.
            // Every other method returns null, which would throw on unboxing if a method returning
            // a primitive were called.
            HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(TracingTest.class.getClassLoader(),
                    new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getRequestURI") ? uri
                            : m.getName().equals("getLocalPort") ? 8080 : m.getName().equals("getRemoteAddr") ? address : null);
            Object res = Proxy.newProxyInstance(TracingTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
                    (p, m, a) -> null);
            // Casting to ServletRequest picks HttpServlet's public service(ServletRequest,
            // ServletResponse), which casts the arguments back and calls the overridden protected
            // service.
            new Servlet().service((javax.servlet.ServletRequest) req, (HttpServletResponse) res);
        }
    }

    static List<?> activeServices() throws Exception {
        return (List<?>) ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("Argo:type=ActiveService"), "ActiveServiceList");
    }

    @BeforeAll
    static void startAgent() throws Exception {
        AgentHarness.start();
    }

    @Test
    void requestIsAnActiveServiceWhileItRuns() throws Exception {
        Object[] inside = new Object[1];
        // The callback reads the active services while /slow is open. A nested /included request
        // on the same thread must leave the outer context in place once it ends.
        Web.request("/slow", "10.1.1.1", () -> {
            try {
                inside[0] = activeServices();
                TraceContext outer = seen;
                Web.request("/included", "10.1.1.1", () -> {});
                assertSame(outer, TraceContextManager.getLocalContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Map<?, ?> row = (Map<?, ?>) ((List<?>) inside[0]).get(0);
        assertEquals("/slow", row.get("service"));
        assertEquals(String.valueOf(Thread.currentThread().getId()), row.get("id"));
        assertEquals(8080, seen.port);
        // After the request ends, no active service may remain, and a failing request must still
        // clear the thread's context.
        assertTrue(activeServices().isEmpty());
        assertThrows(ServletException.class, () -> Web.request("/fail", "10.1.1.1", () -> {}));
        assertNull(TraceContextManager.getLocalContext());
    }

    @Test
    void visitorsOfRequestsAreCounted() throws Exception {
        int before = VisitMeter.getVisitors();
        // Three requests from two addresses must raise the visitor count by 2.
        Web.request("/a", "10.2.2.1", () -> {});
        Web.request("/b", "10.2.2.2", () -> {});
        Web.request("/a", "10.2.2.1", () -> {});
        mark();
        awaitCounter("visit5m", String.valueOf(before + 2));
    }

    @Test
    void customTagsAndApiCallsMarkTheRequestsContext() throws Exception {
        // Called first outside any request, where no context exists to mark.
        Web.Api.call();
        Web.request("/tagged", "10.1.1.1", () -> {
            LenaEventUtil.createCustomEventKeyValueTag(Map.of("order", "42"), false);
            Web.Api.call();
        });
        assertEquals(Map.of("order", "42"), seen.customTag);
        assertEquals(Web.Api.class.getName(), seen.subcall_name);
    }

    @Test
    void objTypeIsTheFirstTomcatClassLoaded() {
        // ObjTypeDetector.objType is static and shared with the other tests, so it is saved here
        // and restored at the end.
        String type = ObjTypeDetector.objType;
        ObjTypeDetector.objType = null;
        AgentTransformer transformer = new AgentTransformer();
        // When Bootstrap is seen before Tomcat, the type becomes tomcat and stays tomcat; when
        // only Tomcat is seen, it becomes embeddedTomcat.
        transformer.transform(null, "org/apache/catalina/startup/Bootstrap", null, null, new byte[0]);
        transformer.transform(null, "org/apache/catalina/startup/Tomcat", null, null, new byte[0]);
        assertEquals("tomcat", ObjTypeDetector.objType);
        ObjTypeDetector.objType = null;
        transformer.transform(null, "org/apache/catalina/startup/Tomcat", null, null, new byte[0]);
        assertEquals("embeddedTomcat", ObjTypeDetector.objType);
        ObjTypeDetector.objType = type;
    }
}
