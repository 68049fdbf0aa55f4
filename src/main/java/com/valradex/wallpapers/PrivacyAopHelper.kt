/*
 * Makes this process's queries for installed packages and applications return empty results.
 * hookPackageManager reads the IPackageManager held in ActivityThread.sPackageManager, wraps it in
 * a dynamic proxy and writes the proxy back. It then puts the same proxy into the mPM field of the
 * context's PackageManager, so both entry points share it. The proxy answers the names in
 * interceptedMethods with an empty value that matches the return type, and passes every other call
 * to the original object.
 */
package com.valradex.wallpapers

import android.content.Context
import android.util.Log

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * 隐私拦截：通过 Java 反射 Hook PackageManager，
 * 拦截 getInstalledPackages / getInstalledApplications 系列方法，
 * 确保上述 API 无条件返回空列表，用于隐私保护。
 */
object PrivacyAopHelper {
  private const val TAG = "PrivacyAop"
  /**
   * Set before any reflection runs, so a failed install is not retried by later calls.
   */
  private var hooked = false

  /** 需要 Hook 的目标方法名（均返回已安装包列表） */
  private val interceptedMethods = setOf(
    "getInstalledPackages",
    "getInstalledApplications",
    "getInstalledPackagesAsUser",
    "getInstalledApplicationsAsUser"
  )

  /**
   * 安装 PackageManager 的 AOP 代理拦截。
   * 多次调用只会执行一次。
   */
  @JvmStatic
  fun hookPackageManager(context: Context) {
    if (hooked) return
    hooked = true

    try {
      val myPackageName = context.packageName

      // 1. Hook ActivityThread.sPackageManager — 进程内访问系统 PM 的入口
      val proxy = hookActivityThreadPM(myPackageName)

      // 2. Hook ApplicationPackageManager.mPM — 当前 App 自身访问 PM 的入口
      if (proxy != null) {
        // The same proxy is installed in both places.
        hookApplicationPM(context, proxy)
      }
    } catch (t: Throwable) {
      Log.w(TAG, "PackageManager AOP hook 安装失败", t)
    }
  }

  private fun hookActivityThreadPM(myPackageName: String): Any? {
    val cls = Class.forName("android.app.ActivityThread")
    val methodCurrent = cls.getMethod("currentActivityThread")
    val instance = methodCurrent.invoke(null)

    val field = cls.getDeclaredField("sPackageManager")
    field.isAccessible = true
    // If ActivityThread holds no package manager yet, nothing is hooked, and null tells the caller
    // to skip the mPM step.
    val originalPM = field.get(instance) ?: return null

    val iPackageManager = Class.forName("android.content.pm.IPackageManager")
    val proxy = Proxy.newProxyInstance(
      iPackageManager.classLoader,
      arrayOf(iPackageManager),
      PackageManagerProxy(originalPM, myPackageName)
    )
    field.set(instance, proxy)
    return proxy
  }

  private fun hookApplicationPM(context: Context, proxy: Any) {
    try {
      val pm = context.packageManager
      // Errors here are caught locally, so the ActivityThread proxy stays in place even if this
      // field is missing.
      val field = pm.javaClass.getDeclaredField("mPM")
      field.isAccessible = true
      field.set(pm, proxy)
    } catch (t: Throwable) {
      Log.w(TAG, "Hook ApplicationPackageManager.mPM 失败", t)
    }
  }

  /**
   * IPackageManager 动态代理：
   * - "getInstalledPackages*" / "getInstalledApplications*" → 返回空列表
   * - 其余方法 → 透传到原始实现
   */
  private class PackageManagerProxy(
    private val original: Any,
    private val myPackageName: String
  ) : InvocationHandler {
    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
      val name = method.name

      // Matching is by name only, so every overload of these methods is intercepted, whatever its
      // flags argument.
      if (name in interceptedMethods) {
        Log.d(TAG, "拦截 → IPackageManager.$name()")
        return createEmptyReturnValue(method)
      }

      return try {
        if (args != null) method.invoke(original, *args) else method.invoke(original)
      } catch (e: InvocationTargetException) {
        // Unwraps the reflection wrapper, so callers see the same exception the original package
        // manager threw.
        throw e.targetException
      }
    }

    /**
     * 根据方法返回类型构造空返回值
     */
    private fun createEmptyReturnValue(method: Method): Any? {
      val returnType = method.returnType
      return when {
        // Matched by class name because ParceledListSlice is not public SDK API. A method that
        // returns it gets a slice wrapping an empty list, or null if building one fails.
        returnType.name == "android.content.pm.ParceledListSlice" -> {
          newEmptyParceledListSlice()
        }
        List::class.java.isAssignableFrom(returnType) -> emptyList<Any>()
        returnType.isArray -> java.lang.reflect.Array.newInstance(returnType.componentType, 0)
        returnType == Int::class.javaPrimitiveType -> 0
        returnType == Long::class.javaPrimitiveType -> 0L
        returnType == Boolean::class.javaPrimitiveType -> false
        else -> null
      }
    }

    private fun newEmptyParceledListSlice(): Any? {
      return try {
        val slice = Class.forName("android.content.pm.ParceledListSlice")
        val ctor = slice.getConstructor(List::class.java)
        ctor.newInstance(emptyList<Any>())
      } catch (t: Throwable) {
        Log.w(TAG, "创建空 ParceledListSlice 失败", t)
        null
      }
    }
  }
}
