package app.onboarding;

/**
 * Lets a brand kit screen run a given action. Both hosts here invoke it at once.
 */
public interface BrandKitHost {
    void runAction(b3.a_2<s2.k_2> action);
}
