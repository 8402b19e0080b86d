/*
 * Sends RPC requests over a shared OkHttpClient and parses the JSON reply into an RpcResponse.
 * reportEvent and reportTrace both go through the private sendRequest extension, which turns
 * transport, HTTP and parsing failures into a TerminalException with its own error code.
 */
package com.stripe.stripeterminal.rpc

import com.google.gson.JsonSyntaxException
import com.stripe.stripeterminal.GsonProvider
import com.stripe.stripeterminal.model.external.TerminalException
import com.stripe.stripeterminal.model.external.TerminalException.TerminalErrorCode
import com.stripe.stripeterminal.model.internal.Base64Encoder
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Singleton
internal open class RpcService @Inject constructor(
  private val client: OkHttpClient,
  private val encoder: Base64Encoder
) {
  private fun RpcRequest.sendRequest(): RpcResponse {
    // The call runs synchronously and blocks the calling thread, and any IOException from execute
    // is reported as a timeout.
    val response = try {
      client.newCall(toRequest(encoder)).execute()
    } catch (e: IOException) {
      throw TerminalException(
        TerminalErrorCode.REQUEST_TIMED_OUT, "RPC request timed out."
      )
    }

    try {
      // The body is checked before the status, so a missing body gives the empty-response error
      // even when the status also failed.
      if (response.body == null) {
        throw TerminalException(
          TerminalErrorCode.STRIPE_API_ERROR, "Empty response received."
        )
      } else if (!response.isSuccessful) {
        response.close()
        throw TerminalException(
          TerminalErrorCode.STRIPE_API_ERROR, "RPC request failed"
        )
      }

      return GsonProvider.instance
        .fromJson(response.body!!.string(), RpcResponse::class.java)
    } catch (e: JsonSyntaxException) {
      throw TerminalException(
        TerminalErrorCode.STRIPE_API_RESPONSE_DECODING_ERROR, "Failed to decode RPC response."
      )
    } catch (e: IOException) {
      throw TerminalException(
        TerminalErrorCode.STRIPE_API_RESPONSE_DECODING_ERROR, "Failed to decode RPC response."
      )
    }
  }

  fun reportEvent(request: ReportEventRequest): RpcResponse = request.sendRequest()

  open fun reportTrace(request: ReportTraceRequest): RpcResponse = request.sendRequest()
}
