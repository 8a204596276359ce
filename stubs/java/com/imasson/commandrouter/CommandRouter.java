// Stand-in for the command router library: calls the handler method whose handler and command aliases match a command.
package com.imasson.commandrouter;

import com.imasson.commandrouter.annotation.CommandAlias;
import com.imasson.commandrouter.annotation.HandlerAlias;
import com.imasson.commandrouter.annotation.ParamAlias;
import com.imasson.commandrouter.driver.UriDriver;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandRouter {
    private final UriDriver mDriver;
    private final List<CommandHandler> mHandlers;
    private final boolean mGeneralConverters;

    CommandRouter(UriDriver driver, List<CommandHandler> handlers, boolean generalConverters) {
        mDriver = driver;
        mHandlers = handlers;
        mGeneralConverters = generalConverters;
    }

    /**
     * Runs the command on the first matching handler method and returns true, or returns false
     * when no handler and command alias match. Parameters without @ParamAlias get dataHolder.
     */
    public boolean executeCommand(Object dataHolder, String command) {
        Map<String, String> params = new HashMap<>();
        String[] aliases = command == null ? null : mDriver.parse(command, params);
        if (aliases == null) {
            return false;
        }
        for (CommandHandler handler : mHandlers) {
            HandlerAlias handlerAlias = handler.getClass().getAnnotation(HandlerAlias.class);
            if (handlerAlias == null || !Arrays.asList(handlerAlias.value()).contains(aliases[0])) {
                continue;
            }
            for (Method method : handler.getClass().getMethods()) {
                CommandAlias commandAlias = method.getAnnotation(CommandAlias.class);
                if (commandAlias != null && Arrays.asList(commandAlias.value()).contains(aliases[1])) {
                    invoke(handler, method, dataHolder, params);
                    return true;
                }
            }
        }
        return false;
    }

    private void invoke(CommandHandler handler, Method method, Object dataHolder, Map<String, String> params) {
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String name = null;
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof ParamAlias) {
                    name = ((ParamAlias) annotation).value();
                }
            }
            args[i] = name == null ? dataHolder : convert(params.get(name), types[i]);
        }
        try {
            method.invoke(handler, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }

    /** Missing or unreadable values give the type's default: 0, false or null. */
    private Object convert(String value, Class<?> type) {
        if (type == String.class) {
            return value;
        }
        BigDecimal number = null;
        if (mGeneralConverters && value != null) {
            try {
                number = new BigDecimal(value.trim());
            } catch (NumberFormatException e) {
                number = "true".equalsIgnoreCase(value.trim()) ? BigDecimal.ONE : null;
            }
        }
        if (number == null) {
            if (!type.isPrimitive()) {
                return null;
            }
            number = BigDecimal.ZERO;
        }
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        } else if (type == long.class || type == Long.class) {
            return number.longValue();
        } else if (type == float.class || type == Float.class) {
            return number.floatValue();
        } else if (type == double.class || type == Double.class) {
            return number.doubleValue();
        } else if (type == boolean.class || type == Boolean.class) {
            return number.signum() != 0;
        }
        return null;
    }
}
