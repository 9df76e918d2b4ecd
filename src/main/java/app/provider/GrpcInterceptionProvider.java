/*
 * Single shared access point for gRPC interception dependencies held by
 * NetworkInterceptionExternalServiceLocator. createFactory wraps the locator's gRPC delegate
 * provider in an InterceptorCallFactory, while getNetworkLogProcessor returns the locator's
 * processor directly.
 */
package app.provider;

import ai.belmetor.library.factory.ParameterizedFactory;
import ai.belmetor.library.internal.servicelocator.Provider;
import ai.belmetor.library.networkinterception.NetworkInterceptionExternalServiceLocator;
import ai.belmetor.library.networkinterception.NetworkLogProcessor;

public final class GrpcInterceptionProvider {
    public static final GrpcInterceptionProvider instance = new GrpcInterceptionProvider();

    private GrpcInterceptionProvider() {
    }

    private final Provider getDelegateProvider() {
        return NetworkInterceptionExternalServiceLocator.getGrpcDelegateProvider();
    }

    public final NetworkLogProcessor getNetworkLogProcessor() {
        return NetworkInterceptionExternalServiceLocator.getNetworkLogProcessor();
    }

    /**
     * Builds a new factory and re-reads the delegate provider from the locator on every call.
     */
    public final ParameterizedFactory createFactory() {
        return new InterceptorCallFactory(getDelegateProvider());
    }
}
