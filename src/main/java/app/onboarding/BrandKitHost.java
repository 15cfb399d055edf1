/*
 * Declares the hook through which a brand kit screen runs a supplied action.
 */
package app.onboarding;

public interface BrandKitHost {
    void runAction(kotlin.jvm.functions.Function0<kotlin.Unit> action);
}
