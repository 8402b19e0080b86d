/*
 * Forwards each reader operation to one of three injected adapters, picked when discovery starts
 * from the configured device type and the simulated flag. The pick is stored in currentAdapter, so
 * discoverReaders must run before any other call. Collecting a payment method, connecting, reading
 * a reusable card and checking for updates throw UNEXPECTED_SDK_ERROR when no adapter has been
 * picked. Both cancels, disconnectReader and installUpdate quietly do nothing in that case.
 */
package com.stripe.stripeterminal.adapter

import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.callable.ReaderDisplayListener
import com.stripe.stripeterminal.callable.ReaderSoftwareUpdateListener
import com.stripe.stripeterminal.model.external.DeviceType
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderSoftwareUpdate
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.internal.PaymentMethodData

/**
 * A master adapter shared by all devices. Contains and routes calls to a device adapter selected via
 * [discoverReaders].
 */
internal class MasterAdapter(
  private val bbposBluetoothAdapter: BbposBluetoothAdapter,
  private val cotsAdapter: CotsProxyAdapter?,
  private val simulatedBbposAdapter: SimulatedBbposAdapter
) : Adapter() {
  /**
   * Null until the first discoverReaders call that selects an adapter, and replaced by each later
   * one, so every later call goes to the device type most recently discovered.
   */
  private var currentAdapter: Adapter? = null

  @Throws(TerminalException::class)
  override fun collectPaymentMethod(
    paymentIntent: PaymentIntent,
    listener: ReaderDisplayListener
  ): PaymentMethodData {
    return currentAdapter?.collectPaymentMethod(paymentIntent, listener)
      ?: throw TerminalException(
        TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
        "DiscoverReaders must be called before collectPaymentMethod"
      )
  }

  /**
   * Cancelling before any discovery does nothing and raises no error.
   */
  override fun cancelCollectPaymentMethod() {
    currentAdapter?.cancelCollectPaymentMethod()
  }

  @Throws(TerminalException::class)
  override fun discoverReaders(
    config: DiscoveryConfiguration,
    listener: DiscoveryListener
  ) {
    // The field is assigned only after the when finishes, so a COTS request without a COTS adapter
    // throws and leaves the previously selected adapter in place.
    currentAdapter =
      when (config.deviceType) {
        DeviceType.CHIPPER_2X ->
          if (config.isSimulated) simulatedBbposAdapter
          else bbposBluetoothAdapter
        DeviceType.COTS_DEVICE -> cotsAdapter
          ?: throw TerminalException(
            TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
            "The COTS SDK needs to be included"
          )
      }
    // This cannot be null here, because every branch of the when either yields an adapter or
    // throws.
    currentAdapter!!.discoverReaders(config, listener)
  }

  override fun cancelDiscoverReaders(cancelSilently: Boolean) {
    currentAdapter?.cancelDiscoverReaders(cancelSilently)
  }

  @Throws(TerminalException::class)
  override fun connectReader(reader: Reader): Reader {
    return currentAdapter?.connectReader(reader)
      ?: throw TerminalException(
        TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
        "DiscoverReaders must be called before connectReader"
      )
  }

  @Throws(TerminalException::class)
  override fun disconnectReader() {
    currentAdapter?.disconnectReader()
  }

  @Throws(TerminalException::class)
  override fun readReusableCard(listener: ReaderDisplayListener): PaymentMethodData {
    return currentAdapter?.readReusableCard(listener)
      ?: throw TerminalException(
        TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
        "DiscoverReaders must be called before readReusableCard"
      )
  }

  @Throws(TerminalException::class)
  override fun checkForUpdate(): ReaderSoftwareUpdate? {
    // The null check and the call are kept apart because checkForUpdate may legitimately return
    // null. Chaining it with ?: would turn that result into the not-discovered error.
    val adapter = currentAdapter
      ?: throw TerminalException(
        TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
        "DiscoverReaders must be called before checkForUpdate"
      )
    return adapter.checkForUpdate()
  }

  @Throws(TerminalException::class)
  override fun installUpdate(
    update: ReaderSoftwareUpdate,
    listener: ReaderSoftwareUpdateListener
  ) {
    currentAdapter?.installUpdate(update, listener)
  }
}
