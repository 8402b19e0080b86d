/*
 * Supplies RpcService objects for Dagger, pairing an OkHttp client with a Base64Encoder. Both come
 * from stored providers that are resolved on each get() call and passed through newInstance to the
 * RpcService constructor.
 */
package com.stripe.stripeterminal.rpc;

import com.stripe.stripeterminal.model.internal.Base64Encoder;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class RpcService_Factory implements Factory<RpcService> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Base64Encoder> encoderProvider;

  public RpcService_Factory(
      Provider<OkHttpClient> clientProvider, Provider<Base64Encoder> encoderProvider) {
    this.clientProvider = clientProvider;
    this.encoderProvider = encoderProvider;
  }

  @Override
  public RpcService get() {
    return newInstance(clientProvider.get(), encoderProvider.get());
  }

  public static RpcService_Factory create(
      Provider<OkHttpClient> clientProvider, Provider<Base64Encoder> encoderProvider) {
    return new RpcService_Factory(clientProvider, encoderProvider);
  }

  /**
   * Usable directly when the client and encoder are already in hand, since no provider lookup
   * happens here.
   */
  public static RpcService newInstance(OkHttpClient client, Base64Encoder encoder) {
    return new RpcService(client, encoder);
  }
}
