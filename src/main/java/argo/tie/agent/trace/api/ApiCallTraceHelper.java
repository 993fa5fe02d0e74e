/*
 * Passes every hooked API call to a single ForDefault helper through the IHelper interface and
 * returns whatever step that helper makes.
 */
package argo.tie.agent.trace.api;

import argo.common.data.step.SubCallStep;
import argo.tie.agent.trace.HookArgs;
import argo.tie.agent.trace.TraceContext;

/**
 * Hands a hooked API call to its helper.
 */
public class ApiCallTraceHelper {
    public interface IHelper {
        SubCallStep process(TraceContext ctx, HookArgs hookPoint);
    }

    private static final IHelper defaultHelper = new ForDefault();

    public static SubCallStep start(TraceContext ctx, HookArgs hookPoint) {
        return defaultHelper.process(ctx, hookPoint);
    }
}
