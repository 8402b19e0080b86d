/*
 * Simulates a card reader without hardware. Discovery reports one fixed reader until it is
 * cancelled or times out, connecting returns a reader holding a built-in info table, and card
 * reads return fixed EMV data after timed prompts. Each long operation moves forward in
 * SLEEP_QUANTUM_MS steps that block the calling thread. Between steps it checks volatile
 * cancellation flags, which the cancel methods set from another thread. Connection changes are
 * reported to the TerminalStatusManager, and discovery measures its time with the injected Clock.
 */
package com.stripe.stripeterminal.adapter

import com.google.common.collect.Lists
import com.stripe.stripeterminal.TerminalStatusManager
import com.stripe.stripeterminal.callable.DiscoveryListener
import com.stripe.stripeterminal.callable.ReaderDisplayListener
import com.stripe.stripeterminal.callable.ReaderSoftwareUpdateListener
import com.stripe.stripeterminal.model.external.DeviceType
import com.stripe.stripeterminal.model.external.DiscoveryConfiguration
import com.stripe.stripeterminal.model.external.PaymentIntent
import com.stripe.stripeterminal.model.external.Reader
import com.stripe.stripeterminal.model.external.ReaderDisplayMessage
import com.stripe.stripeterminal.model.external.ReaderInputOptions
import com.stripe.stripeterminal.model.external.ReaderSoftwareUpdate
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.internal.Clock
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import com.stripe.stripeterminal.model.internal.ReaderInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class SimulatedBbposAdapter @Inject constructor(private val clock: Clock, private val statusManager: TerminalStatusManager) : Adapter() {
  /**
   * A silent cancel ends discovery normally, and CANCELED_WITH_ERROR makes it throw CANCELED. Card
   * reads treat both non-default states as a cancel.
   */
  private enum class CancellationState {
    NOT_CANCELED,
    CANCELED_SILENTLY,
    CANCELED_WITH_ERROR
  }

  /**
   * Volatile because cancelDiscoverReaders writes it from another thread while discoverReaders
   * keeps polling it in its loop.
   */
  @Volatile
  private var cancelDiscoverReaders = CancellationState.NOT_CANCELED

  @Volatile
  private var cancelCollectPayment = CancellationState.NOT_CANCELED

  /**
   * Both flags are reset whenever discovery or a card read starts. A cancel issued before an
   * operation begins is therefore lost, and starting one operation also clears a pending cancel of
   * the other.
   */
  private fun clearCancellationStates() {
    cancelCollectPayment =
      CancellationState.NOT_CANCELED
    cancelDiscoverReaders =
      CancellationState.NOT_CANCELED
  }

  /**
   * Takes about two quanta, 4000 ms, and checks for cancellation only after each sleep, so a
   * cancel takes effect at those two points. Reusable reads offer INSERT and SWIPE, and payment
   * collection adds TAP.
   */
  @Throws(TerminalException::class)
  private fun readCard(
    listener: ReaderDisplayListener,
    reusable: Boolean
  ): PaymentMethodData {
    clearCancellationStates()

    sleep(SLEEP_QUANTUM_MS)
    if (cancelCollectPayment != CancellationState.NOT_CANCELED) {
      throw TerminalException(
        TerminalException.TerminalErrorCode.CANCELED,
        "The operation was canceled by the user."
      )
    }

    val options =
      Lists.newArrayList<ReaderInputOptions.ReaderInputOption>(
        ReaderInputOptions.ReaderInputOption.INSERT,
        ReaderInputOptions.ReaderInputOption.SWIPE
      )
    if (!reusable) {
      options.add(ReaderInputOptions.ReaderInputOption.TAP)
    }
    listener.onRequestReaderInput(ReaderInputOptions(options))

    sleep(SLEEP_QUANTUM_MS)
    if (cancelCollectPayment != CancellationState.NOT_CANCELED) {
      throw TerminalException(
        TerminalException.TerminalErrorCode.CANCELED,
        "The operation was canceled by the user."
      )
    }

    listener.onRequestReaderDisplayMessage(ReaderDisplayMessage.REMOVE_CARD)

    return PaymentMethodData.newEmvData(TEST_CARD_TLV)
  }

  /**
   * Copied into the ReaderInfo of each reader returned by connectReader. The reader reported
   * during discovery carries null info.
   */
  private val readerInfo = Hashtable<String, String>()

  init {
    readerInfo["batteryPercentage"] = "80"
    readerInfo["terminalSettingVersion"] = "SZZZ_Generic_v36"
    readerInfo["firmwareVersion"] = "1.00.03.32"
    readerInfo["emvKsn"] = "30000888"
  }

  override fun cancelCollectPaymentMethod() {
    cancelCollectPayment =
      CancellationState.CANCELED_WITH_ERROR
  }

  @Throws(TerminalException::class)
  override fun collectPaymentMethod(
    paymentIntent: PaymentIntent,
    listener: ReaderDisplayListener
  ): PaymentMethodData {
    return readCard(listener, false)
  }

  override fun cancelDiscoverReaders(cancelSilently: Boolean) {
    cancelDiscoverReaders = if (cancelSilently) {
      CancellationState.CANCELED_SILENTLY
    } else {
      CancellationState.CANCELED_WITH_ERROR
    }
  }

  /**
   * Every simulated reader reports the same serial number, whatever reader was passed to
   * connectReader.
   */
  private inner class SimulatedReader(
    deviceType: DeviceType,
    info: ReaderInfo?
  ) : Reader(null, null, deviceType, info, true) {
    override val serialNumber: String = SERIAL_NUMBER
  }

  @Throws(TerminalException::class)
  override fun discoverReaders(
    config: DiscoveryConfiguration,
    listener: DiscoveryListener
  ) {
    clearCancellationStates()

    val readers =
      Lists.newArrayList<Reader>(SimulatedReader(config.deviceType, null))
    // The loop re-reads the Clock on every pass and does not sleep. Because lastNotifyMs starts at
    // the current time, the first reader update arrives after 2000 ms and later ones about every
    // 2000 ms.
    val startTimeMs = clock.currentTimeMillis()
    var lastNotifyMs = clock.currentTimeMillis()
    var cancelState: CancellationState

    while (true) {
      cancelState = cancelDiscoverReaders
      if (cancelState != CancellationState.NOT_CANCELED) {
        break
      }

      // If enough time has elapsed, fire the listener again
      if (clock.currentTimeMillis() - lastNotifyMs >= SLEEP_QUANTUM_MS) {
        listener.onUpdateDiscoveredReaders(readers)
        lastNotifyMs = clock.currentTimeMillis()
      }

      // timeout is in seconds, and 0 disables it. For example, with timeout 30 the scan throws
      // BLUETOOTH_SCAN_TIMED_OUT once 30000 ms have passed, unless it was cancelled first.
      if (config.timeout != 0 &&
        clock.currentTimeMillis() - startTimeMs >= config.timeout * 1000
      ) {
        throw TerminalException(
          TerminalException.TerminalErrorCode.BLUETOOTH_SCAN_TIMED_OUT,
          "Bluetooth scan timed out."
        )
      }
    }
    // Reached only through a cancel. After a silent cancel the method returns normally.
    if (cancelState == CancellationState.CANCELED_WITH_ERROR) {
      throw TerminalException(
        TerminalException.TerminalErrorCode.CANCELED,
        "DiscoverReaders was canceled by the user."
      )
    }
  }

  /**
   * An interrupted sleep turns into UNEXPECTED_SDK_ERROR, which also aborts whichever read,
   * connect, update check or install called it.
   */
  @Throws(TerminalException::class)
  private fun sleep(ms: Long) {
    try {
      Thread.sleep(ms)
    } catch (e: InterruptedException) {
      throw TerminalException(
        TerminalException.TerminalErrorCode.UNEXPECTED_SDK_ERROR,
        "Sleep failed"
      )
    }
  }

  @Throws(TerminalException::class)
  override fun connectReader(reader: Reader): Reader {
    // connecting is reported before the 2000 ms delay. If the sleep throws, connected is never
    // reported.
    statusManager.connecting(reader)
    sleep(SLEEP_QUANTUM_MS)
    // A new reader is returned instead of the argument. It keeps only the argument's device type
    // and gets a ReaderInfo built from readerInfo.
    val connected: Reader = SimulatedReader(reader.deviceType, ReaderInfo(readerInfo))
    statusManager.connected(connected)
    return connected
  }

  @Throws(TerminalException::class)
  override fun readReusableCard(listener: ReaderDisplayListener): PaymentMethodData {
    return readCard(listener, true)
  }

  @Throws(TerminalException::class)
  override fun checkForUpdate(): ReaderSoftwareUpdate? {
    // After one quantum an update is always returned and never null, so every check sees an
    // available update.
    sleep(SLEEP_QUANTUM_MS)
    return ReaderSoftwareUpdate(
      true,
      false,
      false,
      ReaderSoftwareUpdate.UpdateTimeEstimate.LESS_THAN_ONE_MINUTE,
      "1.00.03.32-SZZZ_Generic_v37-30000"
    )
  }

  @Throws(TerminalException::class)
  override fun installUpdate(
    update: ReaderSoftwareUpdate,
    listener: ReaderSoftwareUpdateListener
  ) {
    // 0..10 is inclusive, which gives 11 progress reports from 0.0 to 1.0 in steps of 0.1. Each is
    // followed by a 2000 ms sleep, about 22 s in all.
    for (i in 0..10) {
      listener.onReportReaderSoftwareUpdateProgress(i.toFloat() / 10.0f)
      sleep(SLEEP_QUANTUM_MS)
    }
  }

  override fun disconnectReader() {
    // This only tells the status manager that the disconnect was expected, because no connection
    // state is kept in this class.
    statusManager.expectedDisconnect()
  }

  private companion object {
    private const val SERIAL_NUMBER = "CHB20SIMULATOR"

    /**
     * The unit, in milliseconds, for every simulated delay and for the interval between discovery
     * notifications.
     */
    private const val SLEEP_QUANTUM_MS = 2000L
    /**
     * Built once when the companion object is initialised, so the embedded yyMMdd date is the date
     * of first use, not of each read. Locale.ROOT keeps its digits independent of the device
     * locale.
     */
    private val TEST_CARD_TLV =
      "C00A30000300000001A002AFC4084055" +
        "51FFFFFF9969C2820178ED628F7" +
        "4F21CC5F7019BF3B77AC1894464" +
        "570F45E522ADDAA4F12CE8AC800" +
        "592A7A4D0FCEB4686F08590" +
        "03D645D3B8B7C8EAC57F9D92EB9" +
        "225E77B87FB206F74C49E2BE35" +
        "664114A34FFF3056211B1D24F" +
        "29BA8CE002763482B9FD1AF5C43AC" +
        "9D8FF82EE9D649041AB980416" +
        "C215291A110669FE009E381429AD" +
        "71D3423DB0A992CFC88FC566A4" +
        "DEF42E035473889A57E6A70B380" +
        "98D27A888B7F42DEB9031A265B" +
        "DBDD52013BE725B305C70CB3" +
        "BDB8FB3D2EB9D615750738023" +
        "DD648A82085A5AA095E1307D" +
        "C793E744AA5523B8287F8E57B" +
        "2AB8818B3AF06928FC334F6E2" +
        "2804423EAF9FE63CF34F3D8" +
        "C58A5005BE6C700EED9FD03" +
        "B853564F1CF39AF2FEF222B8F" +
        "1847F57FA2CF61BDE0F79BB6" +
        "C455DF9B879BC766A655401D" +
        "CED61F66D92D15FC77DF5C" +
        "2E6785FB44B929861478F1DE" +
        "C8FFB31E77EF72E4D6BD4D" +
        "7C172FC5382B796249E9C84" +
        "E3D12587B18780881F2860" +
        "314D20D051362C3533561" +
        "A54D5CB6B0EA8E421DDC76" +
        "B2767B79CA8028B3C1542" +
        "55D4F1A300C70A30000200" +
        "000001A0027BC81804CE4" +
        "718EC2BA3F33687E9AA68C5" +
        "0A225525270F1E760DBC" +
        "4F07A0000000031010500B566" +
        "973612043726564697482021" +
        "C008407A00000000310108A0" +
        "25A338E0C0000000000000000" +
        "5E031F03950580800080009A03" +
        SimpleDateFormat(
          "yyMMdd",
          Locale.ROOT
        ).format(Date()) +
        "9B0268009C01005F200F4E414D452F4341524448" +
        "4F4C4445525F24032212315F250318090" +
        "15F2A0208405F3401009F0106000000000" +
        "0019F02060000000100009F030600" +
        "00000000009F0607A000000003101" +
        "09F07023D009F090200A09F0D05B0D" +
        "88098009F0E0500004000009F0F05B" +
        "0D88098009F100706310A03A0B0009" +
        "F120D53747269706520437265646974" +
        "9F160F3132333435363738393031323" +
        "334359F1A0208409F1C083030303030303" +
        "0319F1E0831323334353637389F21031406329F26080" +
        "4B10CA9646475979F2701809F33036020C89F34035" +
        "E03009F3501219F360200219F3704C4299DB69F3901" +
        "059F4005F00000B0019F4104000006879F4E0D546573" +
        "74204D65726368616E74DF826E0F434842323034373" +
        "434303033363530DF834F0F434842323034373434303" +
        "033363530DF83620101"
  }
}
