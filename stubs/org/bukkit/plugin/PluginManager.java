// Stand-in for the Bukkit API: hands each event to the @EventHandler methods that take it, in priority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Handler(Listener listener, Method method, EventPriority priority) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here; Bukkit also registers private handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) handlers.add(new Handler(listener, method, annotation.priority()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public <T> T callEvent(T event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                // A failing handler stops the dispatch here; Bukkit logs it and goes on to the
                // next handler.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + h.method().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
