package com.valradex.wallpapers.ads

import java.lang.reflect.Method
import java.lang.reflect.Proxy

object TencentAdsReflection {

  fun classExists(name: String): Boolean {
    return try {
      Class.forName(name)
      true
    } catch (_: Throwable) {
      false
    }
  }

  fun forName(name: String): Class<*> = Class.forName(name)

  /**
   * Public methods, including inherited ones, are tried first. Next come declared non-public
   * methods, which are made accessible. If neither exists, this returns null.
   */
  fun findMethod(clazz: Class<*>, name: String, vararg params: Class<*>): Method? {
    return try {
      clazz.getMethod(name, *params)
    } catch (_: Throwable) {
      try {
        clazz.getDeclaredMethod(name, *params).apply { isAccessible = true }
      } catch (_: Throwable) {
        null
      }
    }
  }

  fun callStatic(className: String, method: String, vararg args: Any?): Any? {
    val clazz = forName(className)
    val candidates = clazz.methods.filter { it.name == method }
    // The first same-named method with a matching argument count wins, otherwise any same-named
    // one. Argument types are never checked.
    val m = candidates.firstOrNull { it.parameterTypes.size == args.size }
      ?: candidates.firstOrNull()
      ?: throw NoSuchMethodException("$className.$method")
    return m.invoke(null, *args)
  }

  fun callAny(receiver: Any, method: String, vararg args: Any?): Any? {
    val clazz = receiver.javaClass
    val candidates = clazz.methods.filter { it.name == method }
    val m = candidates.firstOrNull { it.parameterTypes.size == args.size }
      ?: candidates.firstOrNull()
      ?: throw NoSuchMethodException("${clazz.name}.$method")
    return m.invoke(receiver, *args)
  }

  fun newListener(interfaceName: String, handler: (method: String, args: Array<Any?>?) -> Unit): Any {
    val iface = forName(interfaceName)
    return Proxy.newProxyInstance(
      iface.classLoader,
      arrayOf(iface)
    ) { proxy, method, args ->
      handler(method.name, args)
      // Every proxied call is passed to handler by name. hashCode and equals answer for the proxy
      // itself, as null cannot stand for their primitive results; every other call returns null.
      // args is null for calls that take no arguments.
      when (method.name) {
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        else -> null
      }
    }
  }
}
