/*
 * Wires the library's object graph. initialize assigns one Provider per binding, and objects are
 * made when a getter first asks for them, with each singleton reused for the component's life. A
 * few singletons tie the graph together. The SessionTokenManager reaches the request factory, the
 * COTS adapter, the session and the log flusher. The TerminalStatusManager reaches the request
 * factory, the Bluetooth and simulated adapters, the adapter choice and the session. The listener
 * proxy reaches both the status manager and Terminal. The Builder requires the three modules that
 * take arguments and creates the others itself.
 */
package com.stripe.stripeterminal.dagger;

import android.content.Context;

import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.stripe.stripeterminal.ConnectionTokenManager;
import com.stripe.stripeterminal.LocationHandler;
import com.stripe.stripeterminal.LocationServicesValidator;
import com.stripe.stripeterminal.SessionTokenManager;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.TerminalListenerProxy;
import com.stripe.stripeterminal.TerminalSession;
import com.stripe.stripeterminal.TerminalStatusManager;
import com.stripe.stripeterminal.adapter.Adapter;
import com.stripe.stripeterminal.adapter.BbposBluetoothAdapter;
import com.stripe.stripeterminal.adapter.SimulatedBbposAdapter;
import com.stripe.stripeterminal.adapter.SimulatedBbposAdapter_Factory;
import com.stripe.stripeterminal.api.ApiClient;
import com.stripe.stripeterminal.api.ApiClient_Factory;
import com.stripe.stripeterminal.api.ApiRequestFactory;
import com.stripe.stripeterminal.api.ApiRequestFactory_Factory;
import com.stripe.stripeterminal.bbpos.BbposDeviceController;
import com.stripe.stripeterminal.bbpos.BbposDeviceControllerListener;
import com.stripe.stripeterminal.bbpos.BbposDeviceControllerListener_Factory;
import com.stripe.stripeterminal.bbpos.BbposDeviceOtaControllerListener;
import com.stripe.stripeterminal.bbpos.BbposDeviceOtaControllerListener_Factory;
import com.stripe.stripeterminal.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.log.EventFactory;
import com.stripe.stripeterminal.log.EventFactory_Factory;
import com.stripe.stripeterminal.log.LogFlusher;
import com.stripe.stripeterminal.log.LogFlusher_Factory;
import com.stripe.stripeterminal.log.TraceFactory;
import com.stripe.stripeterminal.log.TraceFactory_Factory;
import com.stripe.stripeterminal.model.internal.ApplicationInformation;
import com.stripe.stripeterminal.model.internal.Base64Encoder;
import com.stripe.stripeterminal.model.internal.Clock;
import com.stripe.stripeterminal.rpc.RpcService;
import com.stripe.stripeterminal.rpc.RpcService_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * The implementation of TerminalComponent, written by hand in the form Dagger would generate: the
 * committed factories where they exist, a provider calling the module where they don't, and
 * DoubleCheck for each @Singleton binding, so every singleton is built once per component.
 */
public final class DaggerTerminalComponent implements TerminalComponent {
    private Provider<Context> provideApplicationContextProvider;

    private Provider<Clock> provideClockProvider;

    private Provider<ApplicationInformation> provideApplicationInformationProvider;

    private Provider<OkHttpClient> provideOkHttpClientProvider;

    private Provider<ApiClient> apiClientProvider;

    private Provider<LocationHandler> provideLocationHandlerProvider;

    private Provider<LocationServicesValidator> provideLocationValidatorProvider;

    private Provider<SessionTokenManager> sessionTokenManagerProvider;

    private Provider<TerminalListenerProxy> provideListenerProxyProvider;

    private Provider<EventFactory> eventFactoryProvider;

    private Provider<TerminalStatusManager> provideStatusManagerProvider;

    private Provider<ApiRequestFactory> apiRequestFactoryProvider;

    private Provider<BbposDeviceControllerListener> bbposDeviceControllerListenerProvider;

    private Provider<BbposDeviceOtaControllerListener> bbposDeviceOtaControllerListenerProvider;

    private Provider<BBDeviceController> provideBBDeviceControllerProvider;

    private Provider<BBDeviceOTAController> provideBBDeviceOTAControllerProvider;

    private Provider<BbposDeviceController> provideBbposDeviceControllerProvider;

    private Provider<BbposBluetoothAdapter> provideBbposBluetoothAdapterProvider;

    /**
     * Typed Object because CotsModule creates the adapter by reflection and returns null when its
     * class is absent.
     */
    private Provider<Object> provideCotsAdapterProvider;

    private Provider<SimulatedBbposAdapter> simulatedBbposAdapterProvider;

    private Provider<Adapter> provideAdapterProvider;

    private Provider<ConnectionTokenManager> connectionTokenManagerProvider;

    private Provider<TerminalSession> terminalSessionProvider;

    private Provider<Terminal> terminalProvider;

    private Provider<TraceFactory> traceFactoryProvider;

    private Provider<Base64Encoder> provideBase64EncoderProvider;

    private Provider<RpcService> rpcServiceProvider;

    private Provider<LogFlusher> logFlusherProvider;

    /**
     * Private: only Builder.build constructs the component, and it supplies the argument-free
     * modules.
     */
    private DaggerTerminalComponent(TerminalModule terminalModule, ApiUrlModule apiUrlModule,
                                    ApplicationInfoModule applicationInfoModule, BbposModule bbposModule,
                                    CotsModule cotsModule, EncoderModule encoderModule,
                                    LocationServicesModule locationServicesModule) {
        initialize(terminalModule, apiUrlModule, applicationInfoModule, bbposModule, cotsModule,
                encoderModule, locationServicesModule);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters only where a provider field is passed as an object, as in the factory create
     * calls. Its value at that moment is captured, so it must already be assigned. Lambdas and
     * method references read fields when they run. For example, apiClientProvider takes
     * provideOkHttpClientProvider, which is assigned one statement earlier; swapping the two would
     * hand the factory null.
     */
    private void initialize(final TerminalModule terminalModule, final ApiUrlModule apiUrlModule,
                            final ApplicationInfoModule applicationInfoModule, final BbposModule bbposModule,
                            final CotsModule cotsModule, final EncoderModule encoderModule,
                            final LocationServicesModule locationServicesModule) {
        this.provideApplicationContextProvider =
                ApplicationInfoModule_ProvideApplicationContextFactory.create(applicationInfoModule);
        // Left unscoped, unlike the bindings around it, so the Clock is not held once per
        // component.
        this.provideClockProvider = ApplicationInfoModule_ProvideClockFactory.create(applicationInfoModule);
        this.provideApplicationInformationProvider = singleton(() ->
                applicationInfoModule.provideApplicationInformation(provideApplicationContextProvider.get()));
        // One OkHttpClient per component, shared by ApiClient and RpcService.
        this.provideOkHttpClientProvider = singleton(terminalModule::provideOkHttpClient);
        this.apiClientProvider = singleton(ApiClient_Factory.create(
                ApiUrlModule_ProvideApiUrlFactory.create(apiUrlModule), provideOkHttpClientProvider));
        this.provideLocationHandlerProvider = singleton(() ->
                locationServicesModule.provideLocationHandler(provideApplicationContextProvider.get()));
        this.provideLocationValidatorProvider = singleton(() ->
                locationServicesModule.provideLocationValidator(provideApplicationContextProvider.get()));
        // The single SessionTokenManager is injected into the request factory, the COTS adapter,
        // the session and the log flusher, so all four see the same tokens.
        this.sessionTokenManagerProvider = singleton(SessionTokenManager::new);
        // The same proxy goes to the status manager and to Terminal, so a listener set through
        // Terminal.setTerminalListener also receives the status manager's notifications.
        this.provideListenerProxyProvider = singleton(terminalModule::provideListenerProxy);
        this.eventFactoryProvider = singleton(EventFactory_Factory.create(provideClockProvider));
        this.provideStatusManagerProvider = singleton(() -> terminalModule.provideStatusManager(
                provideListenerProxyProvider.get(), eventFactoryProvider.get()));
        // The request factory draws on the app information, the location handler, the session
        // tokens and the status manager.
        this.apiRequestFactoryProvider = singleton(ApiRequestFactory_Factory.create(
                provideApplicationInformationProvider, provideLocationHandlerProvider,
                sessionTokenManagerProvider, provideStatusManagerProvider));
        // The two controller listeners are single instances. The device listener goes to
        // BBDeviceController, BbposDeviceController and the Bluetooth adapter, and the OTA
        // listener goes to the OTA controller and the Bluetooth adapter.
        this.bbposDeviceControllerListenerProvider =
                singleton(BbposDeviceControllerListener_Factory.create());
        this.bbposDeviceOtaControllerListenerProvider =
                singleton(BbposDeviceOtaControllerListener_Factory.create());
        this.provideBBDeviceControllerProvider = singleton(
                BbposModule_ProvideBBDeviceControllerFactory.create(bbposModule,
                        bbposDeviceControllerListenerProvider));
        // The OTA controller is built on the same BBDeviceController instance as
        // BbposDeviceController.
        this.provideBBDeviceOTAControllerProvider = singleton(
                BbposModule_ProvideBBDeviceOTAControllerFactory.create(bbposModule,
                        provideBBDeviceControllerProvider, bbposDeviceOtaControllerListenerProvider));
        this.provideBbposDeviceControllerProvider = singleton(
                BbposModule_ProvideBbposDeviceControllerFactory.create(bbposModule,
                        provideBBDeviceControllerProvider, bbposDeviceControllerListenerProvider));
        this.provideBbposBluetoothAdapterProvider = singleton(() ->
                terminalModule.provideBbposBluetoothAdapter(provideBbposDeviceControllerProvider.get(),
                        provideBBDeviceOTAControllerProvider.get(), provideStatusManagerProvider.get(),
                        bbposDeviceControllerListenerProvider.get(),
                        bbposDeviceOtaControllerListenerProvider.get()));
        // Yields null when CotsModule cannot load the COTS adapter class.
        this.provideCotsAdapterProvider = singleton(CotsModule_ProvideCotsAdapterFactory.create(
                cotsModule, provideApplicationContextProvider, sessionTokenManagerProvider));
        this.simulatedBbposAdapterProvider = singleton(SimulatedBbposAdapter_Factory.create(
                provideClockProvider, provideStatusManagerProvider));
        // The lambda calls get on every candidate, so the Bluetooth, COTS and simulated adapters
        // are all built when the adapter is first needed, whichever one provideAdapter uses.
        this.provideAdapterProvider = singleton(() -> terminalModule.provideAdapter(
                provideBbposBluetoothAdapterProvider.get(), provideCotsAdapterProvider.get(),
                simulatedBbposAdapterProvider.get(), provideStatusManagerProvider.get()));
        // Wraps the ConnectionTokenProvider that TerminalModule holds, which is the one passed to
        // initTerminal.
        this.connectionTokenManagerProvider = singleton(() ->
                new ConnectionTokenManager(terminalModule.provideConnectionTokenProvider()));
        // Building the session pulls in the adapter, the API client, the request factory, the
        // validator, the status manager and both token managers.
        this.terminalSessionProvider = singleton(() -> new TerminalSession(
                provideAdapterProvider.get(), apiClientProvider.get(), apiRequestFactoryProvider.get(),
                provideLocationValidatorProvider.get(), provideStatusManagerProvider.get(),
                connectionTokenManagerProvider.get(), sessionTokenManagerProvider.get()));
        this.terminalProvider = singleton(() ->
                new Terminal(terminalSessionProvider.get(), provideListenerProxyProvider.get()));
        // TraceFactory depends on the session, so asking for it first, as initTerminal does,
        // builds the whole session graph; Terminal later receives that same session.
        this.traceFactoryProvider = singleton(TraceFactory_Factory.create(
                provideClockProvider, terminalSessionProvider));
        this.provideBase64EncoderProvider = singleton(encoderModule::provideBase64Encoder);
        this.rpcServiceProvider = singleton(RpcService_Factory.create(
                provideOkHttpClientProvider, provideBase64EncoderProvider));
        // The flush delay is passed as a provider that calls terminalModule.provideFlushDelayMs,
        // not as a value taken now.
        this.logFlusherProvider = singleton(LogFlusher_Factory.create(
                provideApplicationInformationProvider, provideClockProvider, rpcServiceProvider,
                sessionTokenManagerProvider, terminalModule::provideFlushDelayMs));
    }

    @Override
    public Terminal getTerminal() {
        return terminalProvider.get();
    }

    @Override
    public TraceFactory getTraceFactory() {
        return traceFactoryProvider.get();
    }

    @Override
    public EventFactory getEventFactory() {
        return eventFactoryProvider.get();
    }

    /**
     * Of the getters here, this is the only one backed by an unscoped binding.
     */
    @Override
    public Clock getClock() {
        return provideClockProvider.get();
    }

    @Override
    public LocationHandler getLocationHandler() {
        return provideLocationHandlerProvider.get();
    }

    @Override
    public LocationServicesValidator getLocationValidator() {
        return provideLocationValidatorProvider.get();
    }

    @Override
    public LogFlusher getLogFlusher() {
        return logFlusherProvider.get();
    }

    /**
     * Every @Singleton binding goes through here, so its instance is built once.
     */
    private static <T> Provider<T> singleton(Provider<T> provider) {
        return DoubleCheck.provider(provider);
    }

    public static final class Builder {
        private TerminalModule terminalModule;

        private ApplicationInfoModule applicationInfoModule;

        private BbposModule bbposModule;

        private Builder() {
        }

        public Builder terminalModule(TerminalModule terminalModule) {
            // A null module fails here, at the setter, rather than in build.
            this.terminalModule = Preconditions.checkNotNull(terminalModule);
            return this;
        }

        public Builder applicationInfoModule(ApplicationInfoModule applicationInfoModule) {
            this.applicationInfoModule = Preconditions.checkNotNull(applicationInfoModule);
            return this;
        }

        public Builder bbposModule(BbposModule bbposModule) {
            this.bbposModule = Preconditions.checkNotNull(bbposModule);
            return this;
        }

        /**
         * The modules that take arguments must be given; the others have nothing to configure.
         */
        public TerminalComponent build() {
            // A module that was never set makes build throw an IllegalStateException.
            Preconditions.checkBuilderRequirement(terminalModule, TerminalModule.class);
            Preconditions.checkBuilderRequirement(applicationInfoModule, ApplicationInfoModule.class);
            Preconditions.checkBuilderRequirement(bbposModule, BbposModule.class);
            // The four argument-free modules are made fresh on each build, and each build yields a
            // separate component with its own singletons; this is how a repeated initTerminal gets
            // a fresh graph.
            return new DaggerTerminalComponent(terminalModule, new ApiUrlModule(), applicationInfoModule,
                    bbposModule, new CotsModule(), new EncoderModule(), new LocationServicesModule());
        }
    }
}
