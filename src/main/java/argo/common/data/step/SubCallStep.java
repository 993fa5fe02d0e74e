package argo.common.data.step;

/**
 * One API call made inside a traced request.
 */
public class SubCallStep {
}
