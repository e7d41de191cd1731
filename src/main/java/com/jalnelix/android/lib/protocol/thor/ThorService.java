/*
 * Builds and caches dynamic proxies for request interfaces, so calling an interface method becomes
 * a call into ThorManager. On each call the handler checks for a ThorApi annotation and validates
 * the return type and declared exceptions. It then turns the arguments into one request payload,
 * either a lone argument sent as-is or a name-to-value map built from ThorParameter annotations. A
 * ThorResult return takes the synchronous execute path, while void, Void or Cancellable takes
 * executeAsync with an optional trailing ThorCallback. Proxies are kept per interface class in a
 * shared concurrent map.
 */
package com.jalnelix.android.lib.protocol.thor;

import com.jalnelix.android.lib.client.core.cancellable.Cancellable;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ThorService {

    /**
     * Maps each interface class to its proxy and is shared by every getService call; entries are
     * only ever added here.
     */
    private static Map<Class<?>, Object> serviceMap = new ConcurrentHashMap<Class<?>, Object>();

    /**
     * Returns false for the eight primitive types, their wrapper classes and String, and true for
     * any other class. True lets a lone argument go unchanged as the whole payload. False means a
     * simple value must be named through ThorParameter and wrapped in a map. Example: an Integer
     * argument gives false, so a method taking one int needs the annotation, while a custom
     * request object gives true.
     */
    static boolean shouldSendRequestParamDirect(Class<?> clazz) {
        if (boolean.class == clazz) {
            return false;
        }
        if (byte.class == clazz) {
            return false;
        }
        if (char.class == clazz) {
            return false;
        }
        if (double.class == clazz) {
            return false;
        }
        if (float.class == clazz) {
            return false;
        }
        if (int.class == clazz) {
            return false;
        }
        if (long.class == clazz) {
            return false;
        }
        if (short.class == clazz) {
            return false;
        }

        if (Boolean.class == clazz) {
            return false;
        }
        if (Byte.class == clazz) {
            return false;
        }
        if (Character.class == clazz) {
            return false;
        }
        if (Double.class == clazz) {
            return false;
        }
        if (Float.class == clazz) {
            return false;
        }
        if (Integer.class == clazz) {
            return false;
        }
        if (Long.class == clazz) {
            return false;
        }
        if (Short.class == clazz) {
            return false;
        }
        // String counts as a scalar too, so a lone String argument also needs a ThorParameter
        // name.
        if (String.class == clazz) {
            return false;
        }


        return true;
    }

    static Map<String, Object> getParamsByAnnotation(Method method, Object[] args, ThorApi thorApi) throws ThorException {
        Annotation[][] annotationsArray = method.getParameterAnnotations();
        int paramCount = annotationsArray.length;
        Map<String, Object> param = null;
        if (annotationsArray != null && paramCount > 0) {
            param = new HashMap<>();
            for (int i = 0; i < paramCount; ++i) {
                Annotation[] annotations = annotationsArray[i];
                if (annotations != null && annotations.length > 0) {
                    boolean find = false;
                    for (Annotation annotation : annotations) {
                        if (annotation instanceof ThorParameter) {
                            // getParameterAnnotations returns one entry per declared parameter in
                            // declaration order, so index i lines up with args[i].
                            param.put(((ThorParameter) annotation).value(), args[i]);
                            find = true;
                            break;
                        }
                    }
                    if (!find && ThorManager.getInstance().getAdapteeManager().isDebug()) {
                        ThorManager.getInstance().getAdapteeManager().log("find a paramter not annotated with ThorParameter");
                    }
                } else {
                    if (ThorManager.getInstance().getAdapteeManager().isDebug()) {
                        ThorManager.getInstance().getAdapteeManager().log("find a paramter not annotated with ThorParameter");
                    }
                }
            }
            // An empty map becomes null so callers have a single signal for no named parameters.
            if (param.size() <= 0) {
                param = null;
            }
        } else {
            if (ThorManager.getInstance().getAdapteeManager().isDebug()) {
                ThorManager.getInstance().getAdapteeManager().log("find paramters not annotated with ThorParameter");
            }
        }
        return param;
    }

    /**
     * Returns the cached proxy for clazz, creating and caching it on the first request. clazz must
     * be an interface, because Proxy.newProxyInstance rejects classes. All validation happens
     * inside the handler at call time, so a badly declared method fails only when it is invoked,
     * not when the proxy is made.
     */
    static final <T> T getService(ClassLoader classLoader, Class<T> clazz) {
        Object service = serviceMap.get(clazz);
        if (service == null) {
            service = Proxy.newProxyInstance(classLoader, new Class<?>[]{clazz}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Methods without ThorApi throw here, including toString, equals and hashCode,
                    // which proxies also route through this handler.
                    boolean has = method.isAnnotationPresent(ThorApi.class);
                    if (!has) {
                        throw new IllegalArgumentException("you must decalare annotation ThorApi on method");
                    }
                    ThorApi thorApi = method.getAnnotation(ThorApi.class);
                    Class<?> returnType = method.getReturnType();
                    if (returnType != null) {
                        // ThorResult or any subtype selects the synchronous path; the generic
                        // return type is passed to execute along with the payload.
                        if (ThorResult.class.isAssignableFrom(returnType)) {
                            Class<?>[] declareExceptions = method.getExceptionTypes();
                            // Exactly one declared exception is accepted and it must be
                            // ThorException or a subclass; declaring none, or two or more, throws
                            // IllegalArgumentException.
                            if (declareExceptions != null && declareExceptions.length != 0) {
                                if (declareExceptions.length != 1) {
                                    throw new IllegalArgumentException("you must decalare only one Exception named ThorException on method");
                                }
                                has = ThorException.class.isAssignableFrom(declareExceptions[0]);
                                if (!has) {
                                    throw new IllegalArgumentException("you must decalare throws ThorException on method");
                                }
                            } else {
                                throw new IllegalArgumentException("you must decalare throws ThorException on method");
                            }
                            if (args != null && args.length != 0) {
                                if (args.length == 1) {
                                    // A null or non-scalar lone argument, such as a request
                                    // object, is sent as the whole payload. A scalar such as an
                                    // int must carry ThorParameter so it can travel as a one-entry
                                    // map.
                                    if (args[0] == null || shouldSendRequestParamDirect(args[0].getClass())) {
                                        return ThorManager.getInstance().execute(method.getGenericReturnType(), thorApi, args[0]);
                                    }
                                    Map<String, Object> param = getParamsByAnnotation(method, args, thorApi);
                                    if (param == null) {
                                        throw new IllegalArgumentException("not support for 1 primary type param with sync method without ThorParameter Annotation");
                                    }
                                    return ThorManager.getInstance().execute(method.getGenericReturnType(), thorApi, param);
                                } else {
                                    // With two or more arguments the payload holds only the
                                    // annotated ones; if none is annotated the call throws.
                                    Map<String, Object> param = getParamsByAnnotation(method, args, thorApi);
                                    if (param == null) {
                                        throw new IllegalArgumentException("not support for more than 1 param with sync method without ThorParameter Annotation");
                                    }
                                    return ThorManager.getInstance().execute(method.getGenericReturnType(), thorApi, param);
                                }
                            } else {
                                // No arguments means the request is executed with a null payload.
                                return ThorManager.getInstance().execute(method.getGenericReturnType(), thorApi, null);
                            }
                        } else if (Cancellable.class.isAssignableFrom(returnType) || void.class.isAssignableFrom(returnType) || Void.class.isAssignableFrom(returnType)) {
                            Class<?>[] declareExceptions = method.getExceptionTypes();
                            // Any declared exception on an async method is rejected.
                            if (declareExceptions != null && declareExceptions.length > 0) {
                                throw new IllegalArgumentException("you should not decalare throws ThorException on method");
                            }
                            if (args != null && args.length != 0) {
                                if (args.length == 1) {
                                    Object arg = args[0];
                                    // A lone callback means no payload, so executeAsync gets null
                                    // params and that callback.
                                    if (arg instanceof ThorCallback) {
                                        return ThorManager.getInstance().executeAsync(thorApi, null, (ThorCallback) args[0]);
                                    } else if (args[0] == null || shouldSendRequestParamDirect(args[0].getClass())) {
                                        return ThorManager.getInstance().executeAsync(thorApi, arg, null);
                                    } else {//需要业务参数
                                        Map<String, Object> param = getParamsByAnnotation(method, args, thorApi);
                                        if (param == null) {
                                            throw new IllegalArgumentException("not support for 1 primary type param with async method without ThorParameter Annotation");
                                        }
                                        return ThorManager.getInstance().executeAsync(thorApi, param, null);
                                    }
                                } else if (args.length == 2) {
                                    // With two arguments, a ThorCallback in last place is taken as
                                    // the callback. The first argument is then handled like a lone
                                    // one: sent directly if null or non-scalar, otherwise taken
                                    // from its ThorParameter.
                                    Object lastObj = args[args.length - 1];
                                    boolean findCallback = false;
                                    if (lastObj instanceof ThorCallback) {
                                        findCallback = true;
                                    }
                                    if (findCallback) {//如果倒数第一个参数是callback
                                        if (args[0] == null || shouldSendRequestParamDirect(args[0].getClass())) {
                                            return ThorManager.getInstance().executeAsync(thorApi, args[0], (ThorCallback) lastObj);
                                        } else {//需要业务参数
                                            Map<String, Object> param = getParamsByAnnotation(method, args, thorApi);
                                            if (param == null) {
                                                throw new IllegalArgumentException("not support for 1 primary type param with async method without ThorParameter Annotation");
                                            }
                                            return ThorManager.getInstance().executeAsync(thorApi, param, (ThorCallback) lastObj);
                                        }
                                    }
                                    // Reached only when the second argument is not a callback;
                                    // annotated parameters form the payload and no callback is
                                    // passed.
                                    Map<String, Object> param = getParamsByAnnotation(method, args, thorApi);
                                    if (param != null) {
                                        return ThorManager.getInstance().executeAsync(thorApi, param, findCallback ? (ThorCallback) lastObj : null);
                                    }
                                    // With no annotations and a null second argument, the first
                                    // argument is sent directly, e.g. call(request, null) becomes
                                    // executeAsync(api, request, null); a non-null second argument
                                    // throws.
                                    if (lastObj != null) {
                                        throw new IllegalArgumentException("not support for 2 params with async method without ThorParameter Annotation");
                                    }
                                    return ThorManager.getInstance().executeAsync(thorApi, args[0], null);
                                } else {
                                    // Three or more arguments: the payload must come from
                                    // ThorParameter annotations, and a ThorCallback is recognized
                                    // only in last position.
                                    Object lastObj = args[args.length - 1];
                                    boolean findCallback = false;
                                    if (lastObj instanceof ThorCallback) {
                                        findCallback = true;
                                    }
                                    Map<String, Object> param = getParamsByAnnotation(method, args, thorApi);
                                    if (param == null) {
                                        throw new IllegalArgumentException("not support for more than 2 params with async method without ThorParameter Annotation");
                                    }
                                    return ThorManager.getInstance().executeAsync(thorApi, param, findCallback ? (ThorCallback) lastObj : null);
                                }
                            } else {
                                // No arguments: the request is fired with neither payload nor
                                // callback.
                                return ThorManager.getInstance().executeAsync(thorApi, null, null);
                            }
                        } else {
                            // Any other return type, such as String, is rejected.
                            throw new IllegalArgumentException("not support for return type " + returnType + " only support ThorResult, void and Cancellable");
                        }
                    }
                    return null;
                }
            });
            // The cache key is the class alone, so later calls for the same class get this same
            // proxy even when they pass a different classLoader.
            serviceMap.put(clazz, service);
        }
        // Unchecked cast; the proxy was built to implement clazz.
        return (T) service;
    }
}
