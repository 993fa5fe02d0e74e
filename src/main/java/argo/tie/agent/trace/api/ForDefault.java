/*
 * Builds an empty SubCallStep and records the hooked class name as the trace context's subcall
 * name, setting no step fields itself.
 */
package argo.tie.agent.trace.api;

import argo.common.data.step.SubCallStep;
import argo.tie.agent.trace.HookArgs;
import argo.tie.agent.trace.TraceContext;

public class ForDefault implements ApiCallTraceHelper.IHelper {
    @Override
    public SubCallStep process(TraceContext ctx, HookArgs hookPoint) {
        final SubCallStep step = new SubCallStep();
        ctx.subcall_name = hookPoint.className;
        return step;
    }
}
