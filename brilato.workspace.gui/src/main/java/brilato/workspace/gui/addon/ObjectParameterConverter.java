package brilato.workspace.gui.addon;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.commands.AbstractParameterValueConverter;
import org.eclipse.core.commands.ParameterValueConversionException;

/**
 * Lets command parameters carry any object. ParameterizedCommand stores parameter values as Strings:
 * convertToString hands out a unique key and remembers the object; EHandlerService.executeHandler calls
 * convertToObject with that key before it injects the @Named parameters into @Execute. The key String is
 * held by the ParameterizedCommand, so the entry goes away (WeakHashMap) once the command is garbage.
 */
public final class ObjectParameterConverter extends AbstractParameterValueConverter {
    private static final AtomicLong COUNTER = new AtomicLong();
    private final Map<String, Object> objects = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public String convertToString(Object value) {
        if (value == null) {
            return null;
        }
        String key = "object#" + COUNTER.incrementAndGet();
        objects.put(key, value);
        return key;
    }

    @Override
    public Object convertToObject(String key) throws ParameterValueConversionException {
        if (key == null) {
            return null;
        }
        Object value = objects.get(key);
        if (value == null) {
            throw new ParameterValueConversionException("no object for parameter value " + key);
        }
        return value;
    }
}
