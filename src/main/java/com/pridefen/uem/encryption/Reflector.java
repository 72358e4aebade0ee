/*
 * Calls a method by name on an object through reflection, using explicitly typed arguments. It
 * swallows every Throwable, so the caller never sees a failure or a return value.
 */
package com.pridefen.uem.encryption;

import java.lang.reflect.Method;

public class Reflector
{
    public static void invokeMethodExceptionSafe(Object target, String methodName, TypedObject... args)
    {
        if (target == null)
        {
            return;
        }
        Class<?>[] argsClasses = null;
        Object[] argsObjects = null;
        try
        {
            Method method;
            // A null varargs array calls the no-argument overload.
            if (args == null)
            {
                argsClasses = new Class[0];
            }
            else
            {
                argsClasses = new Class[args.length];
            }
            if (args == null)
            {
                argsObjects = new Object[0];
            }
            else
            {
                argsObjects = new Object[args.length];
            }
            if (args != null)
            {
                for (int ind = 0, argsLength = argsClasses.length; ind < argsLength; ind++)
                {
                    argsClasses[ind] = args[ind].getType();
                    argsObjects[ind] = args[ind].getObject();
                }
            }
            // getDeclaredMethod looks only at methods declared by the target's runtime class, not
            // inherited ones, and needs exact parameter types, so int.class and Integer.class are
            // not interchangeable; setAccessible then allows private methods.
            method = target.getClass().getDeclaredMethod(methodName, argsClasses);
            method.setAccessible(true);
            method.invoke(target, argsObjects);
        }
        catch (Throwable e)
        {
        }
    }

    public static final class TypedObject
    {
        private final Object object;
        /**
         * The declared parameter type used for lookup, kept apart from the value so that null
         * arguments can still be matched.
         */
        private final Class type;

        public TypedObject(Object object, Class type)
        {
            this.object = object;
            this.type = type;
        }

        Object getObject()
        {
            return object;
        }

        Class getType()
        {
            return type;
        }
    }
}
