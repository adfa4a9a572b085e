// Stand-in for the Flutter engine's plugin API (the host program): only what the plugin calls.
// Calls cross the messenger as MethodCall objects, with no codec.
package io.flutter.plugin.common

/** Implemented by the host: routes a channel's calls to its handler and its outgoing calls to Dart. */
interface BinaryMessenger {
  fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

  fun send(channel: String, call: MethodCall)
}

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

  fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  /**
   * No error method, unlike the real Result.
   */
  interface Result {
    fun success(result: Any?)

    fun notImplemented()
  }
}

interface PluginRegistry {
  fun interface RequestPermissionsResultListener {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
  }
}
