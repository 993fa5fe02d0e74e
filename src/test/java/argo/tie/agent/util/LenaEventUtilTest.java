/*
 * Checks how LenaEventUtil writes custom tags into the current thread's trace context: it keeps at
 * most custom_event_tag_key_count_limit keys, a null map clears the tags, and a call with no
 * context open must not throw.
 */
package argo.tie.agent.util;

import static org.junit.jupiter.api.Assertions.*;

import argo.tie.agent.Configure;
import argo.tie.agent.trace.TraceContext;
import argo.tie.agent.trace.TraceContextManager;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LenaEventUtilTest {
    @Test
    void tagsTheThreadsContextWithTheFirstKeysInOrder() {
        TraceContext ctx = new TraceContext();
        TraceContextManager.start(ctx);
        int limit = Configure.getInstance().custom_event_tag_key_count_limit;
        // The limit is lowered to 2 and restored in finally.
        Configure.getInstance().custom_event_tag_key_count_limit = 2;
        try {
            // Map.of iterates in no fixed order, yet the expected tags are a and b, the first two
            // keys in sorted order.
            LenaEventUtil.createCustomEventKeyValueTag(Map.of("c", "3", "a", "1", "b", "2"), false);
            assertEquals(Map.of("a", "1", "b", "2"), ctx.customTag);
            LenaEventUtil.createCustomEventKeyValueTag(null, false);
            assertTrue(ctx.customTag.isEmpty());
        } finally {
            Configure.getInstance().custom_event_tag_key_count_limit = limit;
            TraceContextManager.end();
        }
        // After end() the thread has no context; this call is only expected not to throw.
        LenaEventUtil.createCustomEventKeyValueTag(Map.of("a", "1"), false);
    }
}
